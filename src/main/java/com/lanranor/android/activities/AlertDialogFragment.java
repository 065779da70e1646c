package com.lanranor.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Alert with an icon, a title, a message and an OK button. The icon and title default to the
 * platform's alert ones.
 */
public class AlertDialogFragment extends DialogFragment {

    public static AlertDialogFragment newInstance(int messageId) {
        return newInstance(android.R.drawable.ic_dialog_alert, android.R.string.dialog_alert_title, messageId);
    }

    public static AlertDialogFragment newInstance(int titleId, int messageId) {
        return newInstance(android.R.drawable.ic_dialog_alert, titleId, messageId);
    }

    public static AlertDialogFragment newInstance(int iconId, int titleId, int messageId) {
        Bundle args = new Bundle();
        args.putInt("iconId", iconId);
        args.putInt("titleId", titleId);
        args.putInt("messageId", messageId);

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int iconId = getArguments().getInt("iconId");
        int titleId = getArguments().getInt("titleId");
        int messageId = getArguments().getInt("messageId");

        return new AlertDialog.Builder(getActivity()).setIcon(iconId).setTitle(titleId)
                .setMessage(messageId).setPositiveButton(android.R.string.ok, null).create();
    }
}
