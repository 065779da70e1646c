/*
 * Edits one video section of the blog item being edited, both read from the shared web-services
 * manager on creation. The user types a video URL in a text dialog. A URL on a youtube, vimeo or
 * dailymotion .com domain is stored and sent as an Embedly request; success fills the section URL
 * and its single image's thumbnail URL, and failure shows a retry dialog that reopens the URL
 * dialog. A video picked from another app instead stores its content URI and writes a local JPEG
 * thumbnail for the image. The done action saves the section, updates the cover choice and the
 * item's section list, and finishes the activity with the section position.
 */
package com.lanranor.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanranor.android.R;
import com.lanranor.android.model.LoginManager;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.Embedly;
import com.lanranor.android.model.objects.Image;
import com.lanranor.android.model.objects.VideoSection;

import fr.obdelor.webservices.observers.SimpleWebServiceObserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditVideoSectionFragment extends EditSectionFragment implements OnClickListener, EditTextFragment.EditTextListener {

	/**
	 * Request codes passed to EditTextFragment and handed back in onTextChange, which tells the
	 * description dialog apart from the URL dialog.
	 */
	private static final int					REQUEST_DESCRIPTION	= 0;
	private static final int					REQUEST_URL			= 1;

	private BlogItem							mBlogItem;
	/**
	 * The section's only image; once onActivityCreated has run it is not null, because setImage
	 * creates and adds one when it is missing.
	 */
	private Image								mFirstImage;
	private VideoSection						mSection;
	/**
	 * Index of this section in the blog item's section list; onDoneButton replaces that entry and
	 * returns the index to the caller.
	 */
	private int									mSectionPosition;

	private CheckedTextView						mCoverPicture;
	private ImageView							mImage;
	private ProgressBar							mProgress;
	private TextView							mDescription;
	private RelativeLayout						mDescriptionLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the section position
		Bundle bundle = getArguments();
		if (bundle != null) {
			mSectionPosition = bundle.getInt("com.lanranor.android.extra.section.position");
		}

		// The manager must already hold the editing blog item and section, and the cast requires
		// that section to be a VideoSection.
		mBlogItem = mWebServicesManager.getEditingBlogItem();
		// Get the section
		mSection = (VideoSection) mWebServicesManager.getEditingSection();
		// Get the first (only) image
		mFirstImage = mSection.getFirstImage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.edit_section_video_fragment, null);

		mImage = (ImageView) view.findViewById(R.id.image);
		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		mDescriptionLayout = (RelativeLayout) view.findViewById(R.id.description_layout);
		mDescription = (TextView) view.findViewById(R.id.description_value);
		mDescription.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		mCoverPicture = (CheckedTextView) view.findViewById(R.id.cover_picture);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setImage opens the URL dialog when there is no image or the image cannot be shown, so a
		// new section asks for its URL right away.
		setImage();
		setDescription();
		setCoverPicture();

		mImage.setOnClickListener(this);
		mDescriptionLayout.setOnClickListener(this);
		mCoverPicture.setOnClickListener(this);
	}

	@Override
	protected void setObserver() {
		super.setObserver();

		// Only request 21 updates this screen; any other request id is ignored here except for the
		// 401/403 logout.
		mObserver = new SimpleWebServiceObserver() {
			@Override
			public void onStart(int requestId) {
				// 21: Embedly request
				if (requestId == 21) {
					mImage.setImageResource(R.drawable.default_image_background);
					mProgress.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onSuccess(int requestId) {
				if (requestId == 21) {
					Embedly embedly = mWebServicesManager.getEmbedlyObject();
					mSection.setUrl(embedly.getUrl());
					// Creates the image only when none exists, so the section keeps a single
					// image.
					if (mFirstImage == null) {
						mFirstImage = new Image();
						mSection.addImage(mFirstImage);
					}
					mFirstImage.setUrl(embedly.getThumbnailUrl());
					mProgress.setVisibility(View.GONE);
					setImage();
				}
			}

			@Override
			public void onError(int requestId, int errorCode, int statusCode) {
				// Unauthorized or forbidden
				if (statusCode == 401 || statusCode == 403) {
					LoginManager.logoutAll(getActivity());
				} else if (requestId == 21) {
					mProgress.setVisibility(View.GONE);
					AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(
							R.string.dialog_title_invalid_url, R.string.dialog_message_invalid_url,
							mSection.getUrl(), EditVideoSectionFragment.this);
					dialogFragment.show(getActivity().getFragmentManager(), "alert_dialog");
				}
			}
		};
	}

	@Override
	protected void addObserver() {
		super.addObserver();

		mWebServicesManager.addGetEmbedlyObserver(mObserver);
	}

	@Override
	protected void removeObserver() {
		super.removeObserver();

		mWebServicesManager.removeGetEmbedlyObserver(mObserver);
	}

	@Override
	protected void cancelWebServices() {
		super.cancelWebServices();

		if (mWebServicesManager.isGettingEmbedly()) {
			mWebServicesManager.cancelGetEmbedly();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Writes the edited section back to the manager, so that onCreate after a recreation reads
		// the edited copy and not the original.
		mWebServicesManager.setEditingSection(mSection);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.image:
			onPickFromUrl();
			break;

		case R.id.description_layout:
			EditTextFragment editTextFragment = EditTextFragment.newInstance(R.string.dialog_title_section_description,
					0, R.string.section_description_hint, REQUEST_DESCRIPTION, mSection.getDescription());
			editTextFragment.setListener(this);
			editTextFragment.show(getActivity().getFragmentManager(), "edit_text_dialog");
			break;

		case R.id.cover_picture:
			// Only flips the check mark; the cover change is applied later in onDoneButton.
			mCoverPicture.toggle();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked: any OK result that carries a data URI is handled as a
		// picked video, and every non-OK result goes to the superclass.
		if (resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Uri imageUri = data.getData();
				if (imageUri != null) {
					// The thumbnail is written first; when one can be made, generateThumbnail
					// points mFirstImage at the new file and refreshes the view.
					generateThumbnail(imageUri);
					mSection.setUri(imageUri);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Disable the confirm button if the url is not set
		MenuItem item = menu.findItem(R.id.action_confirlm);
		// The confirm item stays disabled while the URL is null or empty; onTextChange calls
		// invalidateOptionsMenu so this runs again after a URL is set.
		item.setEnabled(!TextUtils.isEmpty(mSection.getUrl()));
	}

	@Override
	public void onTextChange(String text, int requestCode) {
		if (requestCode == REQUEST_DESCRIPTION) {
			mSection.setDescription(text);
			setDescription();
		} else if (requestCode == REQUEST_URL) {
			if (!text.startsWith("http://") && !text.startsWith("https://")) {
				text = "http://" + text;
			}
			// matches() needs the whole string to fit, but the leading and trailing ".*" let the
			// domain sit anywhere, so "m.youtube.com/..." also passes.
			Pattern pattern = Pattern.compile(".*(youtube|vimeo|dailymotion)\\.com.*");
			Matcher matcher = pattern.matcher(text);
			if (!matcher.matches()) {
				AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(R.string.dialog_title_invalid_url,
						R.string.dialog_message_invalid_url, text, this);
				dialogFragment.show(getActivity().getFragmentManager(), "alert_dialog");
			} else {
				// The URL is stored before the request, so the confirm item enables at once and
				// the error dialog can offer it for retry.
				mSection.setUrl(text);
				getActivity().invalidateOptionsMenu();
				mWebServicesManager.getEmbedly(text);
			}
		}
	}

	@Override
	public void onDoneButton() {
		// Save the cover picture (if needed); unchecked clears the cover only if it was this image
		// or there was none, as when the toggle started checked
		if (mCoverPicture.isChecked()) {
			mBlogItem.setCoverImage(mFirstImage);
		} else if (mBlogItem.getCoverId() == -1 || mBlogItem.getCoverId() == mFirstImage.getId()) {
			mBlogItem.removeCoverImage();
		}
		// Save the section
		mSection.setBlogItemId(mBlogItem.getId());
		mDatabaseManager.addSection(mSection);
		// Set the new section
		mBlogItem.getSections().set(mSectionPosition, mSection);
		// Set the result
		getActivity().setResult(Activity.RESULT_OK,
				new Intent().putExtra("com.lanranor.android.extra.section.position", mSectionPosition));
		// And finish
		getActivity().finish();
	}

	private void setImage() {
		if (mFirstImage != null) {
			// When the image cannot be shown, the URL dialog is opened again.
			if (!Image.setImage(mImage, mFirstImage)) {
				onPickFromUrl();
			}
		} else {
			// Add a new image
			mFirstImage = new Image();
			mSection.addImage(mFirstImage);
			// Ask for the video url
			onPickFromUrl();
		}
	}

	private void setDescription() {
		String description = mSection.getDescription();
		// A null or empty description shows the "optional" placeholder.
		if (description != null && description.length() > 0) {
			mDescription.setText(description);
		} else {
			mDescription.setText(R.string.optional);
		}

	}

	private void setCoverPicture() {
		// && binds tighter than ||, so the box is checked when the item has no cover (-1) or this
		// image is the cover.
		mCoverPicture.setChecked(mBlogItem.getCoverId() == -1 || mFirstImage != null
				&& mBlogItem.getCoverId() == mFirstImage.getId());
	}

	private String getVideoPath(Uri uri) {
		String[] projection = { MediaStore.Video.Media.DATA };
		// Reads the file path column from the first row of the query on the picked URI.
		Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
		cursor.moveToFirst();

		int column_index = cursor.getColumnIndex(projection[0]);
		// A provider without the file path column gives no path.
		String videoPath = column_index != -1 ? cursor.getString(column_index) : null;
		cursor.close();
		return videoPath;
	}

	private void generateThumbnail(Uri uri) {
		// Example: a URI whose provider has no file path column yields null here, so no thumbnail
		// is written and the displayed image stays unchanged.
		String videoPath = getVideoPath(uri);
		// Without a path, or for a video that cannot be decoded, there is no thumbnail and the
		// image is left as it was.
		Bitmap thumbnail = videoPath != null ? ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND) : null;
		if (thumbnail == null) {
			return;
		}
		long timestamp = System.currentTimeMillis();
		// The file name comes from the current time in milliseconds and the file sits at the root
		// of external storage.
		File file = new File(Environment.getExternalStorageDirectory(), timestamp + ".jpg");
		String path = file.getPath();
		try {
			FileOutputStream fos = new FileOutputStream(path);
			// JPEG at quality 100.
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();

			// The image now points at the local thumbnail file, and setImage shows it.
			mFirstImage.setUri(Uri.fromFile(file));
			setImage();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void onPickFromGallery() {
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// The picked video comes back through onActivityResult.
		startActivityForResult(intent, 7);
	}

	public void onPickFromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		startActivityForResult(intent, 8);
	}

	public void onPickFromUrl() {
		// Opens the URL dialog with empty text.
		onPickFromUrl("");
	}

	public void onPickFromUrl(String url) {
		// Open a dialog to input the url
		EditTextFragment editTextFragment = EditTextFragment.newInstance(R.string.dialog_title_url,
				R.string.dialog_message_video_url, R.string.section_url_hint, REQUEST_URL, url);
		editTextFragment.setListener(this);
		editTextFragment.show(getActivity().getFragmentManager(), "edit_text_dialog");
	}

	public static class ContextMenuDialogFragment extends android.support.v4.app.DialogFragment {

		/**
		 * Static, so it is shared by every instance; each newInstance call replaces it.
		 */
		private static EditVideoSectionFragment	mListener;

		public static ContextMenuDialogFragment newInstance(EditVideoSectionFragment listener) {
			mListener = listener;

			return new ContextMenuDialogFragment();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Without a camera a shorter item array is shown, and a click on index 1 falls through
			// to the URL branch, e.g. which == 1 with no camera opens the URL dialog.
			final boolean hasCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_title_section_video)
					.setItems(
							hasCamera ? R.array.dialog_section_video_items : R.array.dialog_section_video_items_no_camera,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == 0 && mListener != null) {
										// Gallery
										mListener.onPickFromGallery();
									} else if (which == 1 && mListener != null && hasCamera) {
										// Camera
										mListener.onPickFromCamera();
									} else if (mListener != null) {
										// URL
										mListener.onPickFromUrl();
									}
								}
							}).create();
		}
	}

	public static class AlertDialogFragment extends DialogFragment {

		private EditVideoSectionFragment	mListener;

		/**
		 * Uses the platform alert title.
		 */
		public static AlertDialogFragment newInstance(int messageId, String url, EditVideoSectionFragment listener) {
			return newInstance(android.R.drawable.ic_dialog_alert, android.R.string.dialog_alert_title, messageId, url, listener);
		}

		public static AlertDialogFragment newInstance(int titleId, int messageId, String url,
				EditVideoSectionFragment listener) {
			return newInstance(android.R.drawable.ic_dialog_alert, titleId, messageId, url, listener);
		}

		public static AlertDialogFragment newInstance(int iconId, int titleId, int messageId, String url,
				EditVideoSectionFragment listener) {
			// Icon, title, message and URL travel in the arguments so the dialog can be rebuilt
			// after recreation.
			Bundle args = new Bundle();

			args.putInt("iconId", iconId);
			args.putInt("titleId", titleId);
			args.putInt("messageId", messageId);
			args.putString("url", url);

			AlertDialogFragment fragment = new AlertDialogFragment();
			fragment.setArguments(args);
			// The target fragment is restored with the dialog, so the retry reaches the editor
			// on screen.
			fragment.setTargetFragment(listener, 0);

			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Taken from the target fragment; if it is null, Retry does nothing.
			mListener = (EditVideoSectionFragment) getTargetFragment();
			int iconId = getArguments().getInt("iconId");
			int titleId = getArguments().getInt("titleId");
			int messageId = getArguments().getInt("messageId");
			final String url = getArguments().getString("url");
			return new AlertDialog.Builder(getActivity()).setIcon(iconId).setTitle(titleId).setMessage(messageId)
					.setPositiveButton(R.string.dialog_button_retry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mListener != null) {
								// Retry !
								mListener.onPickFromUrl(url);
							}
						}
					}).setNegativeButton(android.R.string.cancel, null).create();
		}
	}
}
