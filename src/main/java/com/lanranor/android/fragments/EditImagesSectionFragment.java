/*
 * Lets the user edit an images section of the blog item being edited, working only on the
 * section's first image. The user can pick that image from the gallery, the camera or a typed URL,
 * give the section a description, and mark the image as the blog item's cover. The blog item and
 * section come from mWebServicesManager in onCreate, and the section is handed back there on every
 * save, so a recreated fragment resumes the same edits. Tapping the image opens
 * ContextMenuDialogFragment, whose choices call onPickFromGallery, onPickFromCamera or
 * onPickFromUrl. Their results return through onActivityResult or onTextChange, which update
 * mFirstImage and invalidate the options menu so Confirm is checked again; onDoneButton then
 * applies the cover choice, stores the section and finishes the activity.
 */
package com.lanranor.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanranor.android.R;
import com.lanranor.android.UIUtils;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.Image;
import com.lanranor.android.model.objects.ImagesSection;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditImagesSectionFragment extends EditSectionFragment implements
		View.OnClickListener, EditTextFragment.EditTextListener {
	private BlogItem mBlogItem;
	private ImagesSection mSection;
	/**
	 * First image of the section. It is null here for a section without images until setImage
	 * creates an empty one; after that, the click and result handlers rely on it being set.
	 */
	private Image mFirstImage;
	/**
	 * Output file Uri handed to the camera in onPickFromCamera and read back when the request 8
	 * result arrives.
	 */
	private Uri mImageUri;

	private ImageView mImage;
	private CheckedTextView mCoverPicture;
	private RelativeLayout mDescriptionLayout;
	private TextView mDescription;

	/**
	 * Request codes tagged onto EditTextFragment dialogs and handed back to onTextChange to tell
	 * the description edit from the URL edit; they are separate from the 7 and 8 passed to
	 * startActivityForResult.
	 */
	private static final int REQUEST_DESCRIPTION = 0;
	private static final int REQUEST_URL = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBlogItem = mWebServicesManager.getEditingBlogItem();
		mSection = (ImagesSection) mWebServicesManager.getEditingSection();
		mFirstImage = mSection.getFirstImage();
		// The camera's output Uri, when the activity was recreated while the camera was in front.
		if (savedInstanceState != null) {
			mImageUri = savedInstanceState.getParcelable("imageUri");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.edit_section_images_fragment,
				null);
		mImage = (ImageView) view.findViewById(R.id.image);
		mDescriptionLayout = (RelativeLayout) view
				.findViewById(R.id.description_layout);
		mDescription = (TextView) view.findViewById(R.id.description_value);
		mCoverPicture = (CheckedTextView) view
				.findViewById(R.id.cover_picture);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setImage runs first: for a section with no image it adds an empty Image and opens the
		// picker, so setCoverPicture and the click handlers then find mFirstImage set.
		setImage();
		setDescription();
		setCoverPicture();

		mImage.setOnClickListener(this);
		mDescriptionLayout.setOnClickListener(this);
		mCoverPicture.setOnClickListener(this);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Confirm is enabled only once the first image has a remote URL, a local Uri or, read
		// from the server, a file path.
		menu.findItem(R.id.action_confirlm).setEnabled(
				mFirstImage != null
						&& (!TextUtils.isEmpty(mFirstImage.getUrl()) || mFirstImage
								.getUri() != null || !TextUtils.isEmpty(mFirstImage.getFilepath())));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Hands the section, including any Uri or URL chosen so far, back to the manager so that
		// onCreate reads it after recreation.
		mWebServicesManager.setEditingSection(mSection);
		outState.putParcelable("imageUri", mImageUri);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.image) {
			ContextMenuDialogFragment fragment = ContextMenuDialogFragment
					.newInstance(this);
			fragment.show(getActivity().getFragmentManager(),
					"context_menu_dialog");
		} else if (id == R.id.description_layout) {
			EditTextFragment dialog = EditTextFragment.newInstance(
					R.string.dialog_title_section_description, 0,
					R.string.section_description_hint, REQUEST_DESCRIPTION,
					mSection.getDescription());
			dialog.setListener(this);
			dialog.show(getActivity().getFragmentManager(), "edit_text_dialog");
		} else if (id == R.id.cover_picture) {
			// Only the checkbox changes here; the blog item's cover is updated from it in
			// onDoneButton.
			mCoverPicture.toggle();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results from either picker go to the superclass and change nothing
		// here.
		if (resultCode == Activity.RESULT_OK) {
			// 7 is the request code onPickFromGallery uses. The returned Uri becomes the first
			// image's Uri only after it decodes into a preview, so a missing file leaves the image
			// unchanged and shows an alert instead.
			if (requestCode == 7 && data != null) {
				Uri imageUri = data.getData();
				if (imageUri != null) {
					try {
						Bitmap bitmap = Image.decodeUri(getActivity(),
								imageUri, 240);
						mImage.setImageBitmap(bitmap);
						mFirstImage.setUri(imageUri);
						getActivity().invalidateOptionsMenu();
					} catch (FileNotFoundException e) {
						FileNotFoundAlertDialogFragment f = FileNotFoundAlertDialogFragment
								.newInstance();
						f.show(getActivity().getFragmentManager(),
								"alert_dialog");
					}
				}
			} else if (requestCode == 8) {
				// The camera has written the file now, so it can be scanned.
				getActivity().sendBroadcast(
						new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								mImageUri));
				// Same steps as the gallery branch, but with the Uri saved by onPickFromCamera,
				// since request 8 is the camera's and the picture arrives in that file rather than
				// through data.
				try {
					Bitmap bitmap = Image.decodeUri(getActivity(), mImageUri,
							240);
					mImage.setImageBitmap(bitmap);
					mFirstImage.setUri(mImageUri);
					getActivity().invalidateOptionsMenu();
				} catch (FileNotFoundException e) {
					FileNotFoundAlertDialogFragment f = FileNotFoundAlertDialogFragment
							.newInstance();
					f.show(getActivity().getFragmentManager(), "alert_dialog");
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onTextChange(String newValue, int requestCode) {
		if (requestCode == REQUEST_DESCRIPTION) {
			mSection.setDescription(newValue);
			setDescription();
		} else if (requestCode == REQUEST_URL) {
			if (!newValue.startsWith("http://")
					&& !newValue.startsWith("https://")) {
				newValue = "http://" + newValue;
			}

			Pattern pattern = Pattern
					.compile("(http|https)://.*\\.(png|jpg|jpeg|gif)");
			Matcher matcher = pattern.matcher(newValue);
			if (!matcher.matches()) {
				// The rejected, already prefixed value goes into the alert so that its Retry
				// button reopens the URL dialog prefilled with it through onPickFromUrl(String).
				AlertDialogFragment dialog = AlertDialogFragment.newInstance(
						R.string.dialog_title_invalid_url,
						R.string.dialog_message_invalid_url, newValue, this);
				dialog.show(getActivity().getFragmentManager(), "alert_dialog");
			} else {
				mFirstImage.setUrl(newValue);
				getActivity().invalidateOptionsMenu();
				setImage();
			}
		}
	}

	@Override
	public void onDoneButton() {
		// Checked makes the first image the cover. Unchecked clears the cover only if it was this
		// image or there was none, as when the toggle started checked.
		if (mCoverPicture.isChecked()) {
			mBlogItem.setCoverImage(mFirstImage);
		} else if (mBlogItem.getCoverId() == -1 || mBlogItem.getCoverId() == mFirstImage.getId()) {
			mBlogItem.removeCoverImage();
		}
		// Ties the section to the blog item, stores it, and replaces the entry at mSectionPosition
		// in the blog item's section list before returning RESULT_OK to the calling activity.
		mSection.setBlogItemId(mBlogItem.getId());
		mDatabaseManager.addSection(mSection);
		mBlogItem.getSections().set(mSectionPosition, mSection);
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}

	private void setImage() {
		if (mFirstImage != null) {
			// The preview fills the display width at a 4:3 ratio; for example, 1080 wide gives 810
			// high.
			int width = UIUtils.getDisplaySize(getActivity()).x;
			Image.setImage(mImage, mFirstImage, width, width * 3 / 4);
		} else {
			// A section without images gets an empty Image added to it, and the source picker
			// opens straight away.
			mFirstImage = new Image();
			mSection.addImage(mFirstImage);
			ContextMenuDialogFragment fragment = ContextMenuDialogFragment
					.newInstance(this);
			fragment.show(getActivity().getFragmentManager(),
					"context_menu_dialog");
		}
	}

	private void setDescription() {
		String desc = mSection.getDescription();
		// A null or empty description shows the optional placeholder string instead.
		if (desc != null && desc.length() > 0) {
			mDescription.setText(desc);
		} else {
			mDescription.setText(R.string.optional);
		}
	}

	private void setCoverPicture() {
		// Checked when the blog item has no cover (id -1) or its cover is this image, so the first
		// image of a blog item without a cover starts out proposed as the cover.
		mCoverPicture.setChecked(mBlogItem.getCoverId() == -1
				|| (mFirstImage != null && mBlogItem.getCoverId() == mFirstImage
						.getId()));
	}

	private Uri createImageFile() {
		// Names the file after the current time in milliseconds, with a .jpg extension, in the
		// public Pictures directory; only the Uri is built here, and the camera app writes the
		// picture to it.
		long currentTimeMillis = System.currentTimeMillis();
		File imageFile = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				currentTimeMillis + ".jpg");
		return Uri.fromFile(imageFile);
	}

	public void onPickFromGallery() {
		Intent pickPhotoIntent = new Intent();
		pickPhotoIntent.setType("image/*");
		pickPhotoIntent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(pickPhotoIntent, 7);
	}

	public void onPickFromCamera() {
		// Kept in a field and in the saved state, because onActivityResult needs it to find the
		// picture after the camera returns.
		mImageUri = createImageFile();
		Intent takePictureFromCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				mImageUri);
		startActivityForResult(takePictureFromCameraIntent, 8);
	}

	public void onPickFromUrl() {
		// Prefills the URL dialog with the first image's current URL.
		onPickFromUrl(mFirstImage.getUrl());
	}

	public void onPickFromUrl(String url) {
		EditTextFragment dialog = EditTextFragment.newInstance(
				R.string.dialog_title_url, 0, R.string.section_url_hint,
				REQUEST_URL, url);
		dialog.setListener(this);
		dialog.show(getActivity().getFragmentManager(), "edit_text_dialog");
	}

	/**
	 * Alert shown for a rejected URL; Retry reopens the URL dialog with that URL, and Cancel only
	 * dismisses.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		/**
		 * The target fragment rather than the arguments, so the fragment manager restores it
		 * with the dialog.
		 */
		private EditImagesSectionFragment mListener;

		/**
		 * Overloads fill in defaults: this one uses the platform alert title, and every overload
		 * uses the platform alert icon.
		 */
		public static AlertDialogFragment newInstance(int message, String url,
				EditImagesSectionFragment listener) {
			return newInstance(android.R.drawable.ic_dialog_alert,
					android.R.string.dialog_alert_title, message, url, listener);
		}

		public static AlertDialogFragment newInstance(int title, int message,
				String url, EditImagesSectionFragment listener) {
			return newInstance(android.R.drawable.ic_dialog_alert, title,
					message, url, listener);
		}

		public static AlertDialogFragment newInstance(int icon, int title,
				int message, String url, EditImagesSectionFragment listener) {
			Bundle args = new Bundle();
			args.putInt("iconId", icon);
			args.putInt("titleId", title);
			args.putInt("messageId", message);
			args.putString("url", url);

			AlertDialogFragment fragment = new AlertDialogFragment();
			fragment.setArguments(args);
			fragment.setTargetFragment(listener, 0);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mListener = (EditImagesSectionFragment) getTargetFragment();
			final int iconId = getArguments().getInt("iconId");
			final int titleId = getArguments().getInt("titleId");
			final int messageId = getArguments().getInt("messageId");
			final String url = getArguments().getString("url");

			return new AlertDialog.Builder(getActivity())
					.setIcon(iconId)
					.setTitle(titleId)
					.setMessage(messageId)
					.setPositiveButton(R.string.dialog_button_retry,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (mListener != null) {
										mListener.onPickFromUrl(url);
									}
								}
							}).setNegativeButton(android.R.string.cancel, null)
					.create();
		}
	}

	/**
	 * Lists the image sources and forwards the tapped position to the target fragment.
	 */
	public static class ContextMenuDialogFragment extends DialogFragment {
		private EditImagesSectionFragment mListener;

		public static ContextMenuDialogFragment newInstance(
				EditImagesSectionFragment listener) {
			ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
			fragment.setTargetFragment(listener, 0);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mListener = (EditImagesSectionFragment) getTargetFragment();
			// With a camera, position 1 opens the camera. Without one, the shorter item array is
			// shown and every position other than 0 goes to the URL choice.
			final boolean hasCamera = getActivity().getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_CAMERA);
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_title_section_images)
					.setItems(
							hasCamera ? R.array.dialog_section_images_items
									: R.array.dialog_section_images_items_no_camera,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int position) {
									if (position == 0 && mListener != null) {
										mListener.onPickFromGallery();
									} else if (position == 1
											&& mListener != null && hasCamera) {
										mListener.onPickFromCamera();
									} else
									if (mListener != null) {
										mListener.onPickFromUrl();
									}
								}
							}).create();
		}
	}
}
