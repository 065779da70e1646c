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
import com.lanranor.android.model.objects.LinkSection;

/**
 * Edits a link section's link and text. Only the link is required.
 */
public class EditLinkSectionFragment extends EditSectionFragment implements
		TextWatcher {
	private BlogItem mBlogItem;
	private LinkSection mSection;

	private EditText mLink;
	private EditText mText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBlogItem = mWebServicesManager.getEditingBlogItem();
		mSection = (LinkSection) mWebServicesManager.getEditingSection();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.edit_section_link_fragment, null);
		mLink = (EditText) view.findViewById(R.id.link);
		mText = (EditText) view.findViewById(R.id.text);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mLink.setText(mSection.getLink());
		// The watcher is added after setText, so the initial fill does not trigger a menu refresh.
		// Only the link field is watched because only it gates confirm.
		mLink.addTextChangedListener(this);
		mText.setText(mSection.getText());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebServicesManager.setEditingSection(mSection);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The text may stay empty. Confirm depends on the link alone.
		menu.findItem(R.id.action_confirlm).setEnabled(
				!TextUtils.isEmpty(mLink.getText()));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Re-evaluates the confirm item on every edit.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onDoneButton() {
		// The views are copied into the section only here, so the section holds the old values
		// until done.
		mSection.setLink(mLink.getText().toString());
		mSection.setText(mText.getText().toString());
		mSection.setBlogItemId(mBlogItem.getId());
		mDatabaseManager.addSection(mSection);
		mBlogItem.getSections().set(mSectionPosition, mSection);
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}
}
