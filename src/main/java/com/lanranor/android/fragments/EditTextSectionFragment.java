/*
 * Edits one text section of a blog item as styled text and turns it back into HTML when the user
 * confirms. The section's HTML is loaded as spans into a SelectableEditText. Toolbar buttons hold
 * the active styles: onSelectionChanged reads the spans under the selection back into those
 * buttons, and afterTextChanged runs after each edit and each style click. It removes spans whose
 * button is off and adds spans for the buttons that are on, between mStyleStart and the selection
 * end. The image dialog works on mTempImage, filled from the gallery, the camera or a typed URL,
 * and OK copies it to mImage. onDoneButton converts the spans with toHtml, stores text and image
 * in the section, saves it to the database, puts it in the blog item's section list and finishes
 * the activity.
 */
package com.lanranor.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.ParcelableSpan;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanranor.android.R;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.Image;
import com.lanranor.android.model.objects.TextSection;

import fr.obdelor.widget.SelectableEditText;
import fr.obdelor.widget.SoftKeyboardLayout;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Acts as its own listener for toolbar clicks, keyboard height changes, selection changes, text
 * edits and the URL input dialog, so all editing state lives in the fields below; mStyleStart is
 * shared between onTextChanged, the toolbar clicks and afterTextChanged.
 */
public class EditTextSectionFragment extends EditSectionFragment implements
        View.OnClickListener, SoftKeyboardLayout.SoftKeyboardListener,
        SelectableEditText.SelectionChangedListener, TextWatcher,
        EditTextFragment.EditTextListener {
    /**
     * Lists where a new image can come from and forwards the choice to the editing fragment. The
     * item array depends on whether the device reports a camera, so the meaning of an index
     * changes with it.
     */
    public static class ContextMenuDialogFragment extends DialogFragment {
        /**
         * The listener is the target fragment, not stored in the arguments. A dialog recreated by
         * the system gets it back from the fragment manager.
         */
        private EditTextSectionFragment mListener;

        /**
         * Only the target fragment is set and no arguments are stored, so onCreateDialog reads
         * everything it needs from the target and the package manager.
         */
        public static ContextMenuDialogFragment newInstance(
                EditTextSectionFragment listener) {
            ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
            fragment.setTargetFragment(listener, 0);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Null when the dialog was shown without a target; each click branch checks it, so a
            // click then does nothing.
            mListener = (EditTextSectionFragment) getTargetFragment();
            final boolean hasCamera = getActivity().getPackageManager()
                                                   .hasSystemFeature(PackageManager.FEATURE_CAMERA);

            return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_section_images)
                .setItems(hasCamera
                        ? R.array.dialog_section_images_items
                        : R.array.dialog_section_images_items_no_camera,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 0 picks the gallery. With a camera, index 1 is the camera and
                            // any later index opens URL entry; without one, every index after 0
                            // opens URL entry, so index 1 then means URL.
                            if ((which == 0)
                                    && (mListener != null)) {
                                mListener.onPickFromGallery();
                            } else if ((which == 1)
                                    && (mListener != null) && hasCamera) {
                                mListener.onPickFromCamera();
                            } else if (mListener != null) {
                                mListener.onPickFromUrl();
                            }
                        }
                    }).create();
        }
    }

    /**
     * Reports a rejected image URL and offers a retry that reopens URL entry holding the same
     * text.
     */
    public static class AlertDialogFragment extends DialogFragment {
        /**
         * The target fragment, as in ContextMenuDialogFragment.
         */
        private EditTextSectionFragment mListener;

        /**
         * Uses the platform alert icon and alert title; only the message varies.
         */
        public static AlertDialogFragment newInstance(
                int messageId, String url, EditTextSectionFragment listener) {
            return newInstance(android.R.drawable.ic_dialog_alert,
                    android.R.string.dialog_alert_title, messageId, url, listener);
        }

        /**
         * Uses the platform alert icon with a title chosen by the caller.
         */
        public static AlertDialogFragment newInstance(
                int titleId, int messageId, String url, EditTextSectionFragment listener) {
            return newInstance(android.R.drawable.ic_dialog_alert,
                    titleId, messageId, url, listener);
        }

        /**
         * Keeps the icon, title, message and URL in the arguments bundle, so a dialog recreated by
         * the system rebuilds the same content in onCreateDialog.
         */
        public static AlertDialogFragment newInstance(
                int iconId, int titleId, int messageId, String url, EditTextSectionFragment listener) {
            Bundle args = new Bundle();
            args.putInt("iconId", iconId);
            args.putInt("titleId", titleId);
            args.putInt("messageId", messageId);
            args.putString("url", url);

            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setArguments(args);
            fragment.setTargetFragment(listener, 0);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mListener = (EditTextSectionFragment) getTargetFragment();
            int iconId = getArguments().getInt("iconId");
            int titleId = getArguments().getInt("titleId");
            int messageId = getArguments().getInt("messageId");
            final String url = getArguments().getString("url");

            return new AlertDialog.Builder(getActivity())
                .setIcon(iconId)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.dialog_button_retry,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null) {
                                // Reopens the URL input with the rejected text so the user can
                                // correct it instead of retyping; Cancel has no listener and only
                                // closes the dialog.
                                mListener.onPickFromUrl(url);
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create();
        }
    }

    /**
     * Request code handed to the URL input dialog and checked in onTextChange to recognise its
     * answer.
     */
    private static final int REQUEST_URL = 1;

    /**
     * The section and its blog item both come from the web services manager in onCreate;
     * onSaveInstanceState writes mSection back there so a recreated fragment finds it again.
     */
    private TextSection mSection;
    private BlogItem mBlogItem;
    private SelectableEditText mEditText;
    private RelativeLayout mButtons;
    /**
     * File uri the camera writes to; set in onPickFromCamera before launch and kept across
     * recreation through the saved state.
     */
    private Uri mImageUri;
    /**
     * The committed image, written into the section by onDoneButton; it changes only through
     * setImage when OK is pressed.
     */
    private Image mImage;
    /**
     * The image shown in the dialog while it is open; delete sets it to null and a new pick
     * replaces it, but neither touches mImage until OK.
     */
    private Image mTempImage;
    /**
     * Built once per view in onCreateView, hidden and shown again on each use, dismissed in
     * onDestroyView.
     */
    private Dialog mImageDialog;
    private RadioGroup mSizeImageDialog;
    private RadioGroup mAlignmentImageDialog;
    private ImageView mImageView;
    private Button mOkButtonImageDialog;
    private Button mCancelButtonImageDialog;
    private Button mDeleteButtonImageDialog;
    private Button mBoldButton;
    private Button mItalicButton;
    private Button mStrikeButton;
    private Button mLinkButton;
    private Button mImageButton;
    private Button mNormalButton;
    private Button mHeading1Button;
    private Button mHeading2Button;
    private Button mHeading3Button;
    private Button mPreformattedButton;
    private Button mSwitchButton;
    /**
     * Start offset of the range afterTextChanged styles; the range ends at the selection end.
     * onTextChanged sets it to where an edit begins and the toolbar clicks set it to the selection
     * start.
     */
    private int mStyleStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBlogItem = mWebServicesManager.getEditingBlogItem();
        // The cast requires the editing section to be a TextSection; any other type throws
        // ClassCastException here.
        mSection = (TextSection) mWebServicesManager.getEditingSection();
        // The camera's output uri, when the activity was recreated while the camera was in front.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("imageUri");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout root must be a SoftKeyboardLayout, which reports keyboard shows and hides to
        // this fragment.
        final SoftKeyboardLayout root = (SoftKeyboardLayout) inflater
                .inflate(R.layout.edit_section_text_fragment, null);
        root.setListener(this);

        mEditText = (SelectableEditText) root.findViewById(R.id.text);
        mSwitchButton = (Button) root.findViewById(R.id.switch_button);
        mBoldButton = (Button) root.findViewById(R.id.bold_button);
        mLinkButton = (Button) root.findViewById(R.id.link_button);
        mImageButton = (Button) root.findViewById(R.id.image_button);
        mItalicButton = (Button) root.findViewById(R.id.italic_button);
        mStrikeButton = (Button) root.findViewById(R.id.strike_button);
        mNormalButton = (Button) root.findViewById(R.id.format_normal_button);
        // Normal is the default block format, matching the state onSelectionChanged resets to when
        // no heading or colour span is found.
        mNormalButton.setSelected(true);
        mHeading1Button = (Button) root.findViewById(R.id.format_heading1_button);
        mHeading2Button = (Button) root.findViewById(R.id.format_heading2_button);
        mHeading3Button = (Button) root.findViewById(R.id.format_heading3_button);
        mPreformattedButton = (Button) root.findViewById(R.id.format_preformatted_button);
        mButtons = (RelativeLayout) root.findViewById(R.id.buttons);
        // The image button shows as selected while the section already has an image.
        mImage = mSection.getFirstImage();

        if (mImage != null) {
            mImageButton.setSelected(true);
        }

        // A plain Dialog rather than a DialogFragment, so the fragment manager does not manage it;
        // it is tied to this view's lifetime instead.
        mImageDialog = new Dialog(getActivity());
        mImageDialog.setContentView(R.layout.edit_section_text_image_dialog);
        mImageDialog.setTitle(R.string.text_section_image);

        mOkButtonImageDialog = (Button) mImageDialog
                .findViewById(R.id.text_section_image_ok_button);
        mCancelButtonImageDialog = (Button) mImageDialog
                .findViewById(R.id.text_section_image_cancel_button);
        mAlignmentImageDialog = (RadioGroup) mImageDialog
                .findViewById(R.id.text_section_image_position_choice);
        mSizeImageDialog = (RadioGroup) mImageDialog
                .findViewById(R.id.text_section_image_size_choice);
        mImageView = (ImageView) mImageDialog.findViewById(R.id.text_section_image_view);
        mDeleteButtonImageDialog = (Button) mImageDialog.findViewById(R.id.text_section_delete_button);

        // Delete stays disabled until refreshImageView receives an image. Deleting clears only
        // mTempImage and shows the add placeholder; mImage becomes null only once OK commits it.
        mDeleteButtonImageDialog.setEnabled(false);
        mDeleteButtonImageDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refreshImageView(null);
            }
        });

        // Cancel leaves mImage as it was; the next image button click reloads the dialog from
        // mImage, discarding whatever mTempImage held.
        mCancelButtonImageDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mImageDialog.hide();
            }
        });

        // OK hides the dialog and commits the dialog's image and radio choices through setImage.
        mOkButtonImageDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mImageDialog.hide();

                // set the image button as selected or not depending of the mImage object
                setImage();
            }
        });

        return root;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Confirm is enabled only when the editor holds text; afterTextChanged calls
        // invalidateOptionsMenu so this check runs again after each edit. The null check covers a
        // menu prepared before the view exists.
        menu.findItem(R.id.action_confirlm).setEnabled(
                (mEditText != null) && !TextUtils.isEmpty(mEditText.getText()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The text watcher and selection listener are attached after setText, so loading the saved
        // text does not run afterTextChanged over it.
        mEditText.setText(mSection.getHtmlSpannedText(), TextView.BufferType.SPANNABLE);
        mEditText.setListener(this);
        mEditText.addTextChangedListener(this);

        mSwitchButton.setOnClickListener(this);
        mBoldButton.setOnClickListener(this);
        mLinkButton.setOnClickListener(this);
        mImageButton.setOnClickListener(this);
        mItalicButton.setOnClickListener(this);
        mStrikeButton.setOnClickListener(this);
        mNormalButton.setOnClickListener(this);
        mHeading1Button.setOnClickListener(this);
        mHeading2Button.setOnClickListener(this);
        mHeading3Button.setOnClickListener(this);
        mPreformattedButton.setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Hands the section back to the manager, where onCreate reads it after recreation; the
        // camera uri goes into the bundle.
        mWebServicesManager.setEditingSection(mSection);
        outState.putParcelable("imageUri", mImageUri);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog belongs to the activity window, so it is dismissed together with the view
        // rather than left open.
        mImageDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result builds an image; cancelled or failed results go to the
        // superclass and leave the dialog unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Image image = new Image();

            // 7: picked from the gallery, 8: taken with the camera
            if ((requestCode == 7) && (data != null)) {
                Uri uri = data.getData();

                // A gallery result without a uri leaves the image without one, and it is still
                // shown in the dialog.
                if (uri != null) {
                    image.setUri(uri);
                }
            } else if (requestCode == 8) {
                // The camera writes to the EXTRA_OUTPUT uri stored before launch, so the returned
                // intent is not read here. The file exists now, so it can be scanned.
                image.setUri(mImageUri);
                getActivity().sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mImageUri));
            }

            // The result goes into the dialog as mTempImage; it becomes the section's image only
            // when OK is pressed.
            refreshImageView(image);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ---------
    // WIDGETS CALLBACK
    // ---------
    public void onClick(View v) {
        // Each style button follows the same steps. It flips its selected state, sets mStyleStart
        // to the selection start (0 when there is no selection, which reports -1), then runs
        // afterTextChanged so the selected text is restyled at once. With text 4 to 9 selected and
        // bold turned on, a bold span covers 4 to 9. With a bare cursor the range is empty,
        // nothing changes, and the new state applies to text typed next.
        int viewId = v.getId();

        if (viewId == R.id.switch_button) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            Animation a;

            // The switch button toggles between the toolbar and the keyboard, which
            // onKeyboardShown makes the same height.
            if (mButtons.getVisibility() == View.GONE) {
                // The toolbar slides up from one of its own heights below into place over 250 ms.
                // The keyboard is hidden because the toolbar takes its place.
                a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                a.setDuration(250);
                inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                mSwitchButton.setBackgroundResource(R.drawable.btn_switch_keyboard_pressed);
                mButtons.startAnimation(a);
                // Visibility is set right after the animation starts; the animation only moves the
                // drawing, and setVisibility decides the layout.
                mButtons.setVisibility(View.VISIBLE);
            } else {
                // Slides the toolbar down by its own height before hiding it, and asks for the
                // keyboard back.
                a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                a.setDuration(250);
                inputMethodManager.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
                mSwitchButton.setBackgroundResource(R.drawable.btn_switch_keyboard_normal);
                mButtons.startAnimation(a);
                mButtons.setVisibility(View.GONE);
            }
        } else if (viewId == R.id.bold_button) {
            mBoldButton.setSelected(!mBoldButton.isSelected());
            mStyleStart = Math.max(0, mEditText.getSelectionStart());
            afterTextChanged(mEditText.getText());
        } else if (viewId == R.id.link_button) {
            mLinkButton.setSelected(!mLinkButton.isSelected());
            mStyleStart = Math.max(0, mEditText.getSelectionStart());
            afterTextChanged(mEditText.getText());
        } else if (viewId == R.id.image_button) {
            // The dialog is reset to the committed image each time, so edits dropped by Cancel do
            // not return. When there is no image the source menu opens as well, above the dialog.
            refreshImageView(mImage);

            if (mImage == null) {
                ContextMenuDialogFragment fragment = ContextMenuDialogFragment.newInstance(this);
                fragment.show(getActivity().getFragmentManager(), "context_menu_dialog");
            }
            mImageDialog.show();
        } else if (viewId == R.id.italic_button) {
            mItalicButton.setSelected(!mItalicButton.isSelected());
            mStyleStart = Math.max(0, mEditText.getSelectionStart());
            afterTextChanged(mEditText.getText());
        } else if (viewId == R.id.strike_button) {
            mStrikeButton.setSelected(!mStrikeButton.isSelected());
            mStyleStart = Math.max(0, mEditText.getSelectionStart());
            afterTextChanged(mEditText.getText());
        } else if ((viewId == R.id.format_normal_button)
                || (viewId == R.id.format_heading1_button)
                || (viewId == R.id.format_heading2_button)
                || (viewId == R.id.format_heading3_button)
                || (viewId == R.id.format_preformatted_button)) {
            // The five block formats are mutually exclusive: only the clicked one ends up
            // selected.
            mNormalButton.setSelected(viewId == R.id.format_normal_button);
            mHeading1Button.setSelected(viewId == R.id.format_heading1_button);
            mHeading2Button.setSelected(viewId == R.id.format_heading2_button);
            mHeading3Button.setSelected(viewId == R.id.format_heading3_button);
            mPreformattedButton.setSelected(viewId == R.id.format_preformatted_button);
            mStyleStart = Math.max(0, mEditText.getSelectionStart());
            afterTextChanged(mEditText.getText());
        }
    }

    // -----------------------
    // KEYBOARD LAYOUT CALLBACK
    // -----------------------

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        // Match the buttons layout to the keyboard height and hide it
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mButtons
                .getLayoutParams();
        // The toolbar takes the keyboard's height so swapping one for the other keeps the editor
        // the same size. The cast requires the toolbar's parent to be a LinearLayout.
        layoutParams.height = keyboardHeight;
        mButtons.setLayoutParams(layoutParams);
        // A shown keyboard means the toolbar is hidden, so the switch button goes back to its
        // normal keyboard look.
        mButtons.setVisibility(View.GONE);
        mSwitchButton.setBackgroundResource(R.drawable.btn_switch_keyboard_normal);
    }

    @Override
    public void onKeyboardHidden() {
    }

    @Override
    public void onDoneButton() {
        // Set the modified text to the section
        mSection.setText(StringEscapeUtils.unescapeHtml4(toHtml(mEditText.getText())));
        // The text is stored after unescapeHtml4 because Html.toHtml writes special and non-ASCII
        // characters as entities. The image stored is the committed mImage, which may be null.
        mSection.setImage(mImage);
        mBlogItem.setCoverImage();

        // Save the section in the database
        mSection.setBlogItemId(mBlogItem.getId());
        // The blog item's id is set on the section first, so the saved row is linked to that item.
        mDatabaseManager.addSection(mSection);

        // Store in the blog item
        mBlogItem.getSections().set(mSectionPosition, mSection);

        // RESULT_OK tells the calling activity the blog item changed; finish closes the editor.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    // ---------
    // EDIT TEXT
    // ---------
    @Override
    public void onSelectionChanged(Editable s, int selStart, int selEnd) {
        // Every button is first reset, with Normal on and the rest off; then any span overlapping
        // the selection turns its button on. One matching span is enough, so a selection that is
        // only partly bold still shows Bold as selected.
        mBoldButton.setSelected(false);
        mItalicButton.setSelected(false);
        mStrikeButton.setSelected(false);
        mLinkButton.setSelected(false);
        mNormalButton.setSelected(true);
        mHeading1Button.setSelected(false);
        mHeading2Button.setSelected(false);
        mHeading3Button.setSelected(false);
        mPreformattedButton.setSelected(false);

        ParcelableSpan[] spans;
        spans = s.getSpans(selStart, selEnd, ParcelableSpan.class);

        for (ParcelableSpan currentSpan : spans) {
            if (currentSpan instanceof StyleSpan) {
                StyleSpan span = (StyleSpan) currentSpan;

                // BOLD_ITALIC turns on both buttons; afterTextChanged removes such a span only
                // when both are off.
                if (span.getStyle() == Typeface.BOLD) {
                    mBoldButton.setSelected(true);
                } else if (span.getStyle() == Typeface.ITALIC) {
                    mItalicButton.setSelected(true);
                } else if (span.getStyle() == Typeface.BOLD_ITALIC) {
                    mBoldButton.setSelected(true);
                    mItalicButton.setSelected(true);
                }
            } else if (currentSpan instanceof StrikethroughSpan) {
                mStrikeButton.setSelected(true);
            } else if (currentSpan instanceof URLSpan) {
                mLinkButton.setSelected(true);
            } else if (currentSpan instanceof AbsoluteSizeSpan) {
                AbsoluteSizeSpan span = (AbsoluteSizeSpan) currentSpan;
                int size = span.getSize();

                // The three size checks are independent, so nested spans of different heading
                // sizes can select more than one heading button.
                if (size == TextSection.SIZE_HEADING1) {
                    mHeading1Button.setSelected(true);
                    mNormalButton.setSelected(false);
                }

                if (size == TextSection.SIZE_HEADING2) {
                    mHeading2Button.setSelected(true);
                    mNormalButton.setSelected(false);
                }

                if (size == TextSection.SIZE_HEADING3) {
                    mHeading3Button.setSelected(true);
                    mNormalButton.setSelected(false);
                }
            } else if (currentSpan instanceof ForegroundColorSpan) {
                // Any foreground colour span counts as preformatted, because the editor marks
                // preformatted text with a grey ForegroundColorSpan.
                mPreformattedButton.setSelected(true);
                mNormalButton.setSelected(false);
            }
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Runs before afterTextChanged for the same edit. Typing one character at offset 5 sets
     * mStyleStart to 5; the cursor then sits at 6, so afterTextChanged styles 5 to 6.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Remember where the changed text starts so the active styles are applied from there
        mStyleStart = start;
    }

    /**
     * Also called directly by the toolbar clicks after they set mStyleStart. Spans in the range
     * whose button is off are removed first. Then the selected block format and styles are added
     * over the range, and finally the menu is refreshed.
     */
    public void afterTextChanged(Editable s) {
        int selEnd = Selection.getSelectionEnd(mEditText.getText());
        // No selection gives -1, which is clamped to 0 so the range test below fails.
        selEnd = (selEnd < 0) ? 0 : selEnd;

        // Apply styles only to a non-empty range
        if (mStyleStart < selEnd) {
            ParcelableSpan[] spans;
            spans = s.getSpans(mStyleStart, selEnd, ParcelableSpan.class);

            // Whether existing spans should be removed
            boolean remove = false;

            for (ParcelableSpan currentSpan : spans) {
                // The flag is reset for each span, so only the current span's own check decides
                // whether it goes.
                remove = false;
                if (currentSpan instanceof StyleSpan) {
                    StyleSpan span = (StyleSpan) currentSpan;

                    if ((span.getStyle() == Typeface.BOLD) && !mBoldButton.isSelected()) {
                        remove = true;
                    } else if ((span.getStyle() == Typeface.ITALIC) && !mItalicButton.isSelected()) {
                        remove = true;
                    } else if ((span.getStyle() == Typeface.BOLD_ITALIC)
                            && !mBoldButton.isSelected() && !mItalicButton.isSelected()) {
                        remove = true;
                    }
                } else if ((currentSpan instanceof StrikethroughSpan) && !mStrikeButton.isSelected()) {
                    remove = true;
                } else if ((currentSpan instanceof URLSpan) && !mLinkButton.isSelected()) {
                    remove = true;
                } else if (currentSpan instanceof AbsoluteSizeSpan) {
                    AbsoluteSizeSpan span = (AbsoluteSizeSpan) currentSpan;
                    int size = span.getSize();

                    // Size spans other than the three heading constants are kept whatever the
                    // buttons say.
                    if ((size == TextSection.SIZE_HEADING1) && !mHeading1Button.isSelected()) {
                        remove = true;
                    }

                    if ((size == TextSection.SIZE_HEADING2) && !mHeading2Button.isSelected()) {
                        remove = true;
                    }

                    if ((size == TextSection.SIZE_HEADING3) && !mHeading3Button.isSelected()) {
                        remove = true;
                    }
                } else if ((currentSpan instanceof ForegroundColorSpan)
                        && !mPreformattedButton.isSelected()) {
                    remove = true;
                }

                if (remove) {
                    s.removeSpan(currentSpan);
                }
            }

            // Heading
            if (mHeading1Button.isSelected()) {
                // A heading also switches Bold on, so a bold span is added over the same range
                // below; toHtml expects heading text to be wrapped in <b> inside the size tag.
                s.setSpan(new AbsoluteSizeSpan(TextSection.SIZE_HEADING1), mStyleStart, selEnd,
                        Spanned.SPAN_INTERMEDIATE);
                mBoldButton.setSelected(true);
            } else if (mHeading2Button.isSelected()) {
                s.setSpan(new AbsoluteSizeSpan(TextSection.SIZE_HEADING2), mStyleStart, selEnd,
                        Spanned.SPAN_INTERMEDIATE);
                mBoldButton.setSelected(true);
            } else if (mHeading3Button.isSelected()) {
                s.setSpan(new AbsoluteSizeSpan(TextSection.SIZE_HEADING3), mStyleStart, selEnd,
                        Spanned.SPAN_INTERMEDIATE);
                mBoldButton.setSelected(true);
            } else if (mPreformattedButton.isSelected()) {
                s.setSpan(new ForegroundColorSpan(Color.GRAY), mStyleStart, selEnd,
                        Spanned.SPAN_INTERMEDIATE);
                // Preformatted switches Bold off, so grey text gets no bold span and toHtml can
                // turn it into <pre>.
                mBoldButton.setSelected(false);
            }

            // Style
            if (mBoldButton.isSelected()) {
                // Exclusive spans do not grow when text is typed at their edges. Each typed range
                // gets its own new spans from this method, which is why toHtml merges adjacent
                // runs such as </b><b>.
                s.setSpan(new StyleSpan(Typeface.BOLD), mStyleStart, selEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (mItalicButton.isSelected()) {
                s.setSpan(new StyleSpan(Typeface.ITALIC), mStyleStart, selEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (mStrikeButton.isSelected()) {
                s.setSpan(new StrikethroughSpan(), mStyleStart, selEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Link
            if (mLinkButton.isSelected()) {
                // The link dialog opens whenever this method runs with the link button selected
                // and a non-empty range.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                alert.setTitle(R.string.section_link);
                alert.setMessage(R.string.section_url_hint);

                // Set an EditText view to get user input
                final LinearLayout layout = new LinearLayout(getActivity());
                layout.setPadding(10, 0, 10, 0);
                final EditText input = new EditText(getActivity());

                LinearLayout.LayoutParams sizeParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(sizeParams);
                input.setInputType(EditorInfo.TYPE_TEXT_VARIATION_URI);
                input.setText("http://");
                input.setSelection(7);

                layout.addView(input);
                alert.setView(layout);

                alert.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String linkUrl = input.getText().toString();

                            // An empty field or the untouched prefix adds no link.
                            if (!linkUrl.equals("") && !linkUrl.equals("http://")) {
                                // The selection end and mStyleStart are both read when OK is
                                // clicked, so the span uses their values at that moment.
                                int selEnd = Selection.getSelectionEnd(mEditText.getText());

                                if (mStyleStart != selEnd) {
                                    // The pair is swapped so the span runs from the smaller
                                    // offset, and the swap also writes into mStyleStart. A start
                                    // of 9 and an end of 4 give a span from 4 to 9.
                                    if (mStyleStart > selEnd) {
                                        int swap = selEnd;
                                        selEnd = mStyleStart;
                                        mStyleStart = swap;
                                    }

                                    mEditText.getText().setSpan(new URLSpan(linkUrl), mStyleStart,
                                            selEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                        }
                    });
                alert.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The canceled click, so we do nothing
                        }
                    });
                alert.show();
            }
        }

        // Runs for every edit, even when no styles were applied, so the confirm item keeps
        // tracking whether the text is empty.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Commits the dialog's state: mTempImage becomes mImage and, when not null, takes the chosen
     * alignment and size. With no radio button checked, the alignment is left and the size medium.
     */
    private void setImage() {
        mImage = mTempImage;
        if (mImage == null) {
            mImageButton.setSelected(false);
        } else {
            mImageButton.setSelected(true);

            switch (mAlignmentImageDialog.getCheckedRadioButtonId()) {
                case R.id.image_position_right:
                    mImage.setAlignment("right");
                    break;
                case R.id.image_position_left:
                default:
                    mImage.setAlignment("left");
                    break;
            }

            switch (mSizeImageDialog.getCheckedRadioButtonId()) {
                case R.id.image_size_small:
                    mImage.setSize(Image.SIZE_SMALL);
                    break;
                case R.id.image_size_large:
                    mImage.setSize(Image.SIZE_LARGE);
                    break;
                case R.id.image_size_original:
                    mImage.setSize(Image.SIZE_ORIGINAL);
                    break;
                default:
                    mImage.setSize(Image.SIZE_MEDIUM);
                    break;
            }
        }
    }

    /**
     * Loads an image, or none, into the dialog and makes it the dialog's working image. With null
     * the view shows the add placeholder, and clicking it opens the source menu. Otherwise the
     * image is displayed and its alignment and size are copied into the radio groups, so OK writes
     * them back unchanged unless the user picks others.
     */
    private void refreshImageView(Image image) {
        if (image == null) {
            mTempImage = null;
            mDeleteButtonImageDialog.setEnabled(false);
            mImageView.setImageResource(R.drawable.empty_image_add);
            mImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ContextMenuDialogFragment fragment =
                        ContextMenuDialogFragment.newInstance(EditTextSectionFragment.this);
                    fragment.show(getActivity().getFragmentManager(), "context_menu_dialog");
                }
            });
        } else {
            Image.setImage(mImageView, image);
            mImageView.setOnClickListener(null);

            // Only the exact string right selects right; null or any other value shows left.
            if ((image.getAlignment() != null) && image.getAlignment().equals("right")) {
                mAlignmentImageDialog.check(R.id.image_position_right);
            } else {
                mAlignmentImageDialog.check(R.id.image_position_left);
            }

            // A size outside the three named constants shows as medium, which setImage stores if
            // OK is pressed.
            switch (image.getSize()) {
                case Image.SIZE_ORIGINAL:
                    mSizeImageDialog.check(R.id.image_size_original);
                    break;
                case Image.SIZE_SMALL:
                    mSizeImageDialog.check(R.id.image_size_small);
                    break;
                case Image.SIZE_LARGE:
                    mSizeImageDialog.check(R.id.image_size_large);
                    break;
                default:
                    mSizeImageDialog.check(R.id.image_size_medium);
                    break;
            }

            mTempImage = image;
            mDeleteButtonImageDialog.setEnabled(true);
        }
    }

    public void onTextChange(String text, int requestCode) {
        if (requestCode == REQUEST_URL) {
            // Add http:// if not already present
            if (!text.startsWith("http://") && !text.startsWith("https://")) {
                text = "http://" + text;
            }

            // Matcher to check for correct image URLs
            Pattern pattern = Pattern.compile("(http|https)://.*\\.(png|jpg|jpeg|gif)");
            Matcher matcher = pattern.matcher(text);

            // Check for correct URL
            if (!matcher.matches()) {
                // A rejected URL opens the alert, whose retry button reopens the input with the
                // prefixed text.
                AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                        R.string.dialog_title_invalid_url, R.string.dialog_message_invalid_url,
                        text, this);
                fragment.show(getActivity().getFragmentManager(), "alert_dialog");
            } else {
                // An accepted URL becomes a new image in the dialog, waiting for OK like the other
                // sources.
                Image image = new Image();
                image.setUrl(text);
                refreshImageView(image);
            }
        }
    }

    // CONTEXT MENU CALLBACKS
    public void onPickFromGallery() {
        // Asks any app that can supply image content to return one; the result comes back under
        // request code 7.
        Intent photoGalleryIntent = new Intent();
        photoGalleryIntent.setType("image/*");
        photoGalleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(photoGalleryIntent, 7);
    }

    public void onPickFromCamera() {
        // The output uri is chosen and stored before launch, because the camera writes to it and
        // onActivityResult reads it back. onSaveInstanceState keeps it if the activity is
        // recreated in the meantime.
        mImageUri = createImageFile();

        Intent intentPicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentPicture.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(intentPicture, 8);
    }

    public void onPickFromUrl() {
        // Prefills the input with the committed image's URL, or leaves it empty when there is no
        // image.
        if (mImage != null) {
            onPickFromUrl(mImage.getUrl());
        } else {
            onPickFromUrl("");
        }
    }

    public void onPickFromUrl(String url) {
        // The input dialog reports through setListener rather than a target fragment, and
        // REQUEST_URL tags its answer for onTextChange.
        EditTextFragment fragment = EditTextFragment.newInstance(
                R.string.dialog_title_url, 0,
                R.string.section_url_hint, REQUEST_URL, url);
        fragment.setListener(this);
        fragment.show(getActivity().getFragmentManager(), "edit_text_dialog");
    }

    // ----
    // MISC
    // ----
    private Uri createImageFile() {
        // Names the file after the current time in milliseconds inside the public Pictures
        // directory. The file is not created here; the camera creates it at that path.
        long timeStamp = System.currentTimeMillis();
        File result = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            timeStamp + ".jpg");

        return Uri.fromFile(result);
    }

    private String toHtml(Spanned text) {
        // Since Android 7, Html writes a size as <span style="font-size:(size in dp)px";> and a
        // colour as <span style="color:#RRGGBB;">, so the heading and preformatted spans are first
        // put back into the <font> tags the rewrites below expect.
        String html = Html.toHtml(text).replaceAll("<p dir=\"ltr\">", "<p dir=ltr>")
                .replaceAll("<span style=\"color:#888888;\">(.+?)</span>", "<font color =\"#888888\">$1</font>");
        // Dividing each heading size by the screen density and rounding rebuilds the number Html
        // wrote for it. For example, a size of 42 at density 2.0 appears as font-size:21px.
        float density = getResources().getDisplayMetrics().density;
        for (int size : new int[] {TextSection.SIZE_HEADING1, TextSection.SIZE_HEADING2, TextSection.SIZE_HEADING3}) {
            // The pattern needs <b> directly inside the span, which holds because afterTextChanged
            // switches Bold on with every heading. The new size is size / 6 with integer division,
            // so 42 gives 7.
            html = html.replaceAll("<span style=\"font-size:" + Math.round(size / density) + "px\";><b>(.+?)</b></span>",
                    "<font size =\"" + size / 6 + "\"><b>$1</b></font>");
        }

        // The order of these rewrites matters. The heading and preformatted rewrites run while the
        // <b> tags are still present, because their patterns expect "<font size =\"N\"><b>". Sizes
        // 7, 6 and 5 become h3, h4 and h5, and the grey colour #888888 (Color.GRAY) becomes pre.
        // Merging adjacent runs must also happen before <b>, <i> and <strike> are renamed. Within
        // each group the longer merge patterns come first: "</b></b><b>" becomes empty, but if
        // "</b><b>" ran first it would leave a stray "</b>". Since "." does not match a newline,
        // captured heading and pre text never spans lines. The newline after a <br> goes with it,
        // so a later line's tag directly follows its <p>; other newlines are stripped at the end.
        return html
                   .replaceAll("<br>\n?", "</p><p>")
                   .replaceAll("<p dir=ltr>", "<p>")
                   .replaceAll("</b></font><font size =\"\\d\"><b><font size =\"\\d\"><b>", "")
                   .replaceAll("</b></font></b></font><font size =\"\\d\"><b>", "")
                   .replaceAll("<p><font size =\"7\"><b>(.+?)</b></font></p>", "<h3>$1</h3>")
                   .replaceAll("<p><font size =\"6\"><b>(.+?)</b></font></p>", "<h4>$1</h4>")
                   .replaceAll("<p><font size =\"5\"><b>(.+?)</b></font></p>", "<h5>$1</h5>")
                   .replaceAll("<p><font color =\"#888888\">(.+?)</font></p>", "<pre>$1</pre>")
                   .replaceAll("</b></b><b>", "")
                   .replaceAll("</b><b><b>", "")
                   .replaceAll("</b><b>", "")
                   .replaceAll("<b>", "<strong>")
                   .replaceAll("</b>", "</strong>")
                   .replaceAll("</i></i><i>", "")
                   .replaceAll("</i><i><i>", "")
                   .replaceAll("</i><i>", "")
                   .replaceAll("<i>", "<em>")
                   .replaceAll("</i>", "</em>")
                   .replaceAll("</strike></strike><strike>", "")
                   .replaceAll("</strike><strike><strike>", "")
                   .replaceAll("</strike><strike>", "")
                   .replaceAll("<strike>", "<del>")
                   .replaceAll("</strike>", "</del>")
                   .replaceAll("\n", "");
    }
}
