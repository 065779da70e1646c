/*
 * Edits the publish options of the blog item that mWebServicesManager holds as the editing item:
 * post-date status, tags, and Facebook and Twitter sharing. onCreate copies status, tags and share
 * flags from that item. The share toggles write straight back into its social object, while status
 * and tags stay in fields until onConfirmButton stores them and finishes the activity with
 * RESULT_OK. Tags come back from TagsActivity through onActivityResult, the post date through
 * PostdateDialogFragment calling onPostdatePicked, and deletion through AlertDialogFragment
 * calling onDeleteBlogItem.
 */
package com.lanranor.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanranor.android.OBActivity;
import com.lanranor.android.R;
import com.lanranor.android.activities.TagsActivity;
import com.lanranor.android.model.objects.BlogItem;

public class PublishOptionsFragment extends AbstractFragment implements View.OnClickListener {

	/**
	 * Stays null unless the arguments carry a position other than -1.
	 */
	private BlogItem mBlogItem;
	/**
	 * Working copy from mWebServicesManager; share flags change on it at once, status and tags
	 * only on confirm.
	 */
	private BlogItem mEditingBlogItem;
	/**
	 * -1 means there is no source item in the list, so onDeleteBlogItem skips removing one.
	 */
	private int mBlogItemPosition;
	
	private RelativeLayout mPostdateLayout;
	private RelativeLayout mTagsLayout;
	private TextView mPostdateText;
	private TextView mTagsText;
	private CheckedTextView mShareOnFacebook;
	private CheckedTextView mShareOnTwitter;
	
	/**
	 * Read in onCreate and applied to the checkboxes in onActivityCreated, once the views exist.
	 */
	private boolean mLastShareOnFacebookState;
	private boolean mLastShareOnTwitterState;
	/**
	 * Pending status and tags; this fragment writes them to the editing item only in
	 * onConfirmButton.
	 */
	private int mStatus;
	private String[] mTags;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null)
		{
			mBlogItemPosition = args.getInt("com.lanranor.android.extra.blog.item.position");
			if(mBlogItemPosition != -1)
				mBlogItem = mWebServicesManager.getBlogItem(mBlogItemPosition);
		}
		
		// getEditingBlogItem must return an item here, since its getters are called right away.
		mEditingBlogItem = mWebServicesManager.getEditingBlogItem();
		mStatus = mEditingBlogItem.getStatus();
		mTags = mEditingBlogItem.getTags();
		mLastShareOnFacebookState = mEditingBlogItem.getSocial().facebook;
		mLastShareOnTwitterState = mEditingBlogItem.getSocial().twitter;
		
		// Without this, onCreateOptionsMenu is not called and the confirm action never appears.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.publish_options_fragment, null);
		
		mShareOnFacebook = (CheckedTextView) view.findViewById(R.id.share_on_facebook);
		mShareOnTwitter = (CheckedTextView) view.findViewById(R.id.share_on_twitter);
		
		mPostdateLayout = (RelativeLayout) view.findViewById(R.id.postdate_layout);
		mTagsLayout = (RelativeLayout) view.findViewById(R.id.tags_layout);
		
		mPostdateText = (TextView) view.findViewById(R.id.postdate_value);
		mTagsText = (TextView) view.findViewById(R.id.tags_value);
		
		return view;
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
			onConfirmButton();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The views from onCreateView exist by now; setChecked runs before the listeners are
		// attached and does not trigger onClick.
		mShareOnFacebook.setChecked(mLastShareOnFacebookState);
		mShareOnTwitter.setChecked(mLastShareOnTwitterState);
		setPostdate();
		setTags();
		
		mShareOnFacebook.setOnClickListener(this);
		mShareOnTwitter.setOnClickListener(this);
		mPostdateLayout.setOnClickListener(this);
		mTagsLayout.setOnClickListener(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the working copy back so that onCreate reads it again after the fragment is
		// recreated.
		mWebServicesManager.setEditingBlogItem(mEditingBlogItem);
	}

	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		if(id == R.id.share_on_facebook)
		{
			// toggle flips the check mark, and the new state goes into the item's social flags
			// immediately rather than waiting for confirm.
			mShareOnFacebook.toggle();
			mEditingBlogItem.getSocial().facebook = mShareOnFacebook.isChecked();
		}
		else if(id == R.id.share_on_twitter)
		{
			mShareOnTwitter.toggle();
			mEditingBlogItem.getSocial().twitter = mShareOnTwitter.isChecked();
		}
		else if(id == R.id.postdate_layout)
		{
			// Maps status to the dialog's choice index: draft is item 1 and any other status is
			// item 0, the same order setPostdate reads from the string array and onPostdatePicked
			// maps back.
			boolean checkedItem = mStatus == BlogItem.STATUS_DRAFT; 
			PostdateDialogFragment f = PostdateDialogFragment.newInstance(checkedItem ? 1 : 0, this);
			f.show(getActivity().getFragmentManager(), "postdage_dialog");
		}
		else if(id == R.id.tags_layout)
		{
			Intent intent = new Intent(getActivity(), TagsActivity.class);
			intent.putExtra("com.lanranor.android.extra.tags", mTags);
			// Started from the activity, so the hosting activity receives the result; this
			// fragment's onActivityResult sees it only when that activity passes it on, matched by
			// request code 6.
			getActivity().startActivityForResult(intent, 6);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only an OK result with request code 6 replaces mTags; the new array is shown but not
		// stored on the item until confirm.
		if(requestCode == 6 && resultCode == Activity.RESULT_OK)
		{
			mTags = data.getStringArrayExtra("com.lanranor.android.extra.tags");
			setTags();
		}
	}
	
	private void setPostdate()
	{
		// Array entry 1 is shown for a draft and entry 0 for any other status, matching the
		// dialog's choice order.
		if(mStatus == BlogItem.STATUS_DRAFT)
			mPostdateText.setText(getResources().getStringArray(R.array.publish_options_postdate)[1]);
		else
			mPostdateText.setText(getResources().getStringArray(R.array.publish_options_postdate)[0]);
	}
	
	private void setTags()
	{
		// Joins the tags with ", ", so {"a","b"} shows "a, b"; null or empty shows the no-tags
		// string.
		if(mTags != null && mTags.length > 0)
		{
			StringBuilder tagsText = new StringBuilder();
			for(int i = 0 ; i < mTags.length ; ++i)
			{
				if(i > 0)
					tagsText.append(", ");
				tagsText.append(mTags[i]);
			}
			mTagsText.setText(tagsText.toString());
		}
		else
		{
			mTagsText.setText(R.string.no_blog_item_tags);
		}
	}
	
	public void onConfirmButton()
	{
		// Commits the pending status and tags; the share flags were already written on click.
		mEditingBlogItem.setStatus(mStatus);
		mEditingBlogItem.setTags(mTags);
		
		// No data intent is attached, so the changes reach the caller only through the shared
		// editing item.
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}

	public void onPostdatePicked(int checkedItem)
	{
		// Inverse of the mapping in onClick: choice 1 becomes draft and any other index becomes
		// published. Only the field changes until confirm.
		mStatus = (checkedItem == 1) ? BlogItem.STATUS_DRAFT : BlogItem.STATUS_PUBLISHED;
		setPostdate();
	}
	
	public void onDeleteBlogItem()
	{
		/* Delete blog item */
		if(mEditingBlogItem.getIdentifier() != -1)
		{
			if(mEditingBlogItem.isBlogPost())
				mWebServicesManager.deleteBlogPost(mWebServicesManager.getCurrentBlog(), mEditingBlogItem);
			else
				mWebServicesManager.deleteBlogPage(mWebServicesManager.getCurrentBlog(), mEditingBlogItem);
		}
		mDatabaseManager.deleteBlogItem(mEditingBlogItem);
		
		/* Delete source blog item */
		if(mBlogItemPosition != -1)
		{
			mWebServicesManager.removeBlogItem(mBlogItemPosition);
			mDatabaseManager.deleteBlogItem(mBlogItem);
	
		}
		
		// Returns to OBActivity with the timeline extra; FLAG_ACTIVITY_CLEAR_TOP finishes the
		// activities above an existing OBActivity in the task.
		Intent intent = new Intent(getActivity(), OBActivity.class);
		intent.putExtra("com.lanranor.android.extra.timeline", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * The current choice is held in a static field shared by all instances, and the listener is
	 * the target fragment. newInstance must run before the dialog is shown.
	 */
	public static class PostdateDialogFragment extends DialogFragment
	{
		/**
		 * Updated on every radio tap and reported on OK; the bundle copy only seeds the initial
		 * selection.
		 */
		private static int mCheckedItem;
		private PublishOptionsFragment mListener;
		
		public static PostdateDialogFragment newInstance(int checkedItem, PublishOptionsFragment listener)
		{
			mCheckedItem = checkedItem;
			Bundle args = new Bundle();
			args.putInt("checkedItem", checkedItem);
			PostdateDialogFragment frag = new PostdateDialogFragment();
			frag.setArguments(args);
			frag.setTargetFragment(listener, 0);
			return frag;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			// Read from the target fragment rather than from newInstance, so the listener is found
			// again after the framework recreates the dialog.
			mListener = (PublishOptionsFragment) getTargetFragment();
			int checkedItem = getArguments().getInt("checkedItem");
			return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.publish_options_postdate)
            .setSingleChoiceItems(R.array.publish_options_postdate, checkedItem, new DialogInterface.OnClickListener() {
            	@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only records the choice; nothing is reported until OK, and cancel discards
					// it.
					mCheckedItem = which;
				}
            	
            })
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	if(mListener != null)
                		mListener.onPostdatePicked(mCheckedItem);
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
		}	
	}
	

	/**
	 * Confirmation dialog whose positive button, labelled delete, calls onDeleteBlogItem on the
	 * target fragment.
	 */
	public static class AlertDialogFragment extends DialogFragment 
	{
		private PublishOptionsFragment mListener;
		
		public static AlertDialogFragment newInstance(int messageId, PublishOptionsFragment listener)
		{
			// Defaults to the alert icon and the platform alert title.
			return newInstance(android.R.drawable.ic_dialog_alert, android.R.string.dialog_alert_title, messageId, listener);
		}
		
		public static AlertDialogFragment newInstance(int titleId, int messageId, PublishOptionsFragment listener)
		{
			return newInstance(android.R.drawable.ic_dialog_alert, titleId, messageId, listener);
		}
		
	    public static AlertDialogFragment newInstance(int iconId, int titleId, int messageId, PublishOptionsFragment listener) 
	    {
	        Bundle args = new Bundle();
	        args.putInt("iconId", iconId);
	        args.putInt("titleId", titleId);
	        args.putInt("messageId", messageId);
	        AlertDialogFragment frag = new AlertDialogFragment();
	        frag.setArguments(args);
	        frag.setTargetFragment(listener, 0);
	        return frag;
	    }

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
	    {
	        mListener = (PublishOptionsFragment) getTargetFragment();
	        int iconId = getArguments().getInt("iconId");
	        int titleId = getArguments().getInt("titleId");
	        int messageId = getArguments().getInt("messageId");

	        return new AlertDialog.Builder(getActivity())
	                .setIcon(iconId)
	                .setTitle(titleId)
	                .setMessage(messageId)
	                .setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	// With no target fragment the delete button does nothing.
	                    	if(mListener != null)
	                    		mListener.onDeleteBlogItem();
	                    }
	                }
	                )
	                .setNegativeButton(android.R.string.cancel, null)
	                .create();
	    }
	}
}
