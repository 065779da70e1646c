/*
 * Lets the user edit a list of tag strings passed in the arguments and returns the edited list to
 * the calling activity. The tags live in mTags, shown by TagsAdapter in a ListView with an add
 * button in a footer. Tapping a row or adding a tag opens EditTagDialogFragment, which calls
 * onEditTag or onDeleteTag back with the row position. The list survives recreation through the
 * saved state, and onDoneButton drops empty entries and finishes with the array in the result
 * intent.
 */
package com.lanranor.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanranor.android.R;

import java.util.ArrayList;
import java.util.Arrays;

public class TagsFragment extends AbstractFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView mListView;
	private Button mAddTagButton;

	/**
	 * Row positions index straight into this list, and the edit and delete callbacks use the
	 * position recorded when the dialog opened.
	 */
	private ArrayList<String> mTags;
	private TagsAdapter mAdapter;
	private LinearLayout mFooterView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null)
		{
			// Copied into an ArrayList so rows can be added and removed; a missing extra gives an
			// empty list.
			mTags = new ArrayList<String>();
			String[] tags =  args.getStringArray("com.lanranor.android.extra.tags");
			if(tags != null)
			{
				for(String tag: tags)
					mTags.add(tag);
			}
		}
		// After recreation the list is the one being edited, not the original tags.
		if(savedInstanceState != null)
			mTags = savedInstanceState.getStringArrayList("tags");
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("tags", mTags);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_confirm, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.action_confirlm)
			onDoneButton();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        // The layout's root is cast to ListView, so tags_fragment must have a ListView at its
        // root.
        mListView = (ListView) inflater.inflate(R.layout.tags_fragment, null);
        
        mFooterView = new LinearLayout(getActivity());
        // 20dp converted to pixels for the current density (40px at density 2.0), used as top and
        // bottom padding.
        int spaces = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, getResources().getDisplayMetrics());
        mFooterView.setPadding(0, spaces, 0, spaces);
        
		// Weights 1, 2 and 1 on zero widths centre the button at half the footer width, with a
		// quarter on each side.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		View emptyView = new View(getActivity());
        mFooterView.addView(emptyView, layoutParams);
        
        layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
        mAddTagButton = new Button(getActivity());
        // Fixed id that onClick compares against; it does not come from resources.
        mAddTagButton.setId(1000);
        mAddTagButton.setText(R.string.btn_add_tag);
        mFooterView.addView(mAddTagButton, layoutParams);
		
        layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        emptyView = new View(getActivity());
        mFooterView.addView(emptyView, layoutParams);
        
        return mListView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Added before setAdapter is called, the order older ListView releases require for
		// footers.
		mListView.addFooterView(mFooterView);
		
		mAdapter = new TagsAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(this);
		mAddTagButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		if(id == 1000)
		{
			// Adds an empty tag and opens the edit dialog on it at once; if the tag is left empty,
			// onDoneButton drops it.
			mTags.add("");
			mAdapter.notifyDataSetChanged();
			int position = mTags.size() - 1;
			// getChildAt counts only visible rows, so this view can be null; onItemClick uses only
			// the position.
			View view = mListView.getChildAt(position);
			onItemClick(mListView, view, position, mAdapter.getItemId(position));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// The position travels in the dialog's arguments and is handed back to onEditTag or
		// onDeleteTag.
		EditTagDialogFragment f = EditTagDialogFragment.newInstance(position, mTags.get(position), this);
		f.show(getActivity().getFragmentManager(), "edit_tag_dialog");
	}
		
	public void onDoneButton()
	{
		// Removes every empty string and null, so ["a", "", "b"] becomes ["a", "b"]; the resulting
		// array can be empty.
		mTags.removeAll(Arrays.asList("", null));
		String[] tagsArray = new String[mTags.size()];
		mTags.toArray(tagsArray);
		Intent i = new Intent();
		i.putExtra("com.lanranor.android.extra.tags", tagsArray);

		getActivity().setResult(Activity.RESULT_OK, i);
		getActivity().finish();
	}
	
	public void onEditTag(int position, String text)
	{
		// position is the row index from the dialog; set and remove throw if it is out of range.
		mTags.set(position, text);
		mAdapter.notifyDataSetChanged();
	}
	
	public void onDeleteTag(int position)
	{
		// Later rows shift down by one, so their positions change.
		mTags.remove(position);
		mAdapter.notifyDataSetChanged();
	}
	
	private class TagsAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public TagsAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// Zero rows when mTags is null.
			return mTags == null ? 0 : mTags.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mTags.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position doubles as the id, so ids shift after a delete.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Reuses recycled rows; the holder avoids a findViewById on each bind.
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.tag_list_item, null);
				
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.text.setText(mTags.get(position));

			return convertView;
		}

		private class ViewHolder 
		{
			public TextView text;
		}

	}
	
	public static class EditTagDialogFragment extends DialogFragment
	{
		private TagsFragment mListener;
		
		public static EditTagDialogFragment newInstance(int position, String text, TagsFragment listener)
		{
			Bundle args = new Bundle();
			args.putInt("position", position);
			args.putString("text", text);
			EditTagDialogFragment frag = new EditTagDialogFragment();
			frag.setArguments(args);
			frag.setTargetFragment(listener, 0);
			return frag;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			mListener = (TagsFragment) getTargetFragment();
			final int position = getArguments().getInt("position");
			String text = getArguments().getString("text");
	        // EditText built in code and pre-filled; its text is read only when OK is pressed.
	        final EditText view = new EditText(getActivity());
	        view.setText(text);
			return new AlertDialog.Builder(getActivity())
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.dialog_title_blog_item_tag)
            .setView(view)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	if(mListener != null)
                		mListener.onEditTag(position, view.getText().toString());
                }
            })
            .setNegativeButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	if(mListener != null)
                		mListener.onDeleteTag(position);
                }
            })
            .create();
		}	
	}
}
