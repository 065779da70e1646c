/*
 * Edits a quote section of the blog item being edited. The text, link and author fields are filled
 * from the section, Confirm stays enabled only while the text is non-empty, and onDoneButton
 * copies all three fields into the section, saves it and finishes the activity. The blog item and
 * section are shared through mWebServicesManager, as in EditImagesSectionFragment.
 */
package com.lanranor.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanranor.android.R;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.QuoteSection;

public class EditQuoteSectionFragment extends EditSectionFragment implements
		TextWatcher {
	private BlogItem mBlogItem;
	private QuoteSection mSection;

	private EditText mText;
	private EditText mLink;
	private EditText mAuthor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBlogItem = mWebServicesManager.getEditingBlogItem();
		mSection = (QuoteSection) mWebServicesManager.getEditingSection();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.edit_section_quote_fragment, null);
		mText = (EditText) view.findViewById(R.id.text);
		mLink = (EditText) view.findViewById(R.id.link);
		mAuthor = (EditText) view.findViewById(R.id.author);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mText.setText(mSection.getText());
		// Attached after the text is filled in, so the initial setText does not trigger it; it
		// watches only the quote text, the one field Confirm depends on.
		mText.addTextChangedListener(this);
		mLink.setText(mSection.getLink());
		mAuthor.setText(mSection.getAuthor());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the section object is handed back; the typed values stay in the views until
		// onDoneButton copies them.
		mWebServicesManager.setEditingSection(mSection);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Link and author may be left empty; only the quote text is required.
		menu.findItem(R.id.action_confirlm).setEnabled(
				!TextUtils.isEmpty(mText.getText()));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each edit re-runs onPrepareOptionsMenu, so Confirm follows whether the text is empty.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onDoneButton() {
		mSection.setText(mText.getText().toString());
		mSection.setLink(mLink.getText().toString());
		mSection.setAuthor(mAuthor.getText().toString());
		// Stores the section and replaces the entry at mSectionPosition in the blog item's section
		// list, then returns RESULT_OK.
		mSection.setBlogItemId(mBlogItem.getId());
		mDatabaseManager.addSection(mSection);
		mBlogItem.getSections().set(mSectionPosition, mSection);
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}
}
