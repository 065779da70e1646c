/*
 * Shows a dialog with a text field prefilled from its arguments and, when OK is pressed, reports
 * the value to an EditTextListener along with the request code it was created with, so one
 * listener can tell several dialogs apart. Title, message, hint, request code and text travel in
 * the arguments bundle; the listener is set afterwards through setListener.
 */
package com.lanranor.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

public class EditTextFragment extends DialogFragment {
	private EditTextListener mListener;

	public static EditTextFragment newInstance(int title, int textHint,
			String text) {
		// Shorter overloads pass 0 for the omitted message or request code; a title, message or
		// hint of 0 leaves that part out of the dialog.
		return newInstance(title, 0, textHint, 0, text);
	}

	public static EditTextFragment newInstance(int title, int message,
			int textHint, String text) {
		return newInstance(title, message, textHint, 0, text);
	}

	public static EditTextFragment newInstance(int title, int message,
			int textHint, int requestCode, String text) {
		Bundle args = new Bundle();
		args.putInt("titleId", title);
		args.putInt("messageId", message);
		args.putInt("textHintId", textHint);
		args.putInt("requestCode", requestCode);
		args.putString("text", text);

		EditTextFragment fragment = new EditTextFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Held only in this field, not in the arguments, so a dialog that the fragment manager
	 * rebuilds has no listener until one is set again, and OK then reports nothing.
	 */
	public void setListener(EditTextListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int title = getArguments().getInt("titleId");
		final int message = getArguments().getInt("messageId");
		final int textHint = getArguments().getInt("textHintId");
		final int requestCode = getArguments().getInt("requestCode");
		String text = getArguments().getString("text");

		final EditText view = new EditText(getActivity());
		if (textHint != 0) {
			view.setHint(textHint);
		}
		view.setText(text);
		view.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		if (text != null) {
			// Puts the cursor after the prefilled text; this step is skipped when no text was
			// given.
			view.setSelection(text.length());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (title != 0) {
			builder.setTitle(title);
		}
		if (message != 0) {
			builder.setMessage(message);
		}
		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mListener != null) {
							// The text is read at the moment OK is pressed; Cancel dismisses
							// without any callback.
							mListener.onTextChange(view.getText().toString(),
									requestCode);
						}
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
	
	public interface EditTextListener {
		public void onTextChange(String newValue, int requestCode);
	}
}
