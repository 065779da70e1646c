package com.lanranor.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.lanranor.android.R;

/**
 * Base of the section editors hosted by EditActivity. The position of the edited section in the
 * editing blog item comes from the arguments; the host calls onDoneButton on confirm.
 */
public abstract class EditSectionFragment extends AbstractFragment {
	protected int mSectionPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSectionPosition = getArguments().getInt(
				"com.lanranor.android.extra.section.position");
		// The subclasses enable or disable the host's confirm item in onPrepareOptionsMenu.
		setHasOptionsMenu(true);
	}

	/**
	 * Stores the edited section, sets RESULT_OK and finishes the host activity.
	 */
	public abstract void onDoneButton();

	/**
	 * Tells that a picked image file cannot be opened.
	 */
	public static class FileNotFoundAlertDialogFragment extends DialogFragment {

		public static FileNotFoundAlertDialogFragment newInstance() {
			return new FileNotFoundAlertDialogFragment();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(android.R.string.dialog_alert_title)
					.setMessage(R.string.dialog_message_file_not_found)
					.setPositiveButton(android.R.string.ok, null).create();
		}
	}
}
