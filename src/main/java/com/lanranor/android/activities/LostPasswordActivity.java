/*
 * Asks the server to send a forgotten password for the e-mail typed in. The field is prefilled
 * with the stored username. Submitting it, by the button or by the keyboard action, starts the
 * request through the shared WebServicesManager, and a web service observer shows a loading dialog
 * during the request and a success or error dialog afterwards. Cancelling the loading dialog
 * cancels the request.
 */
package com.lanranor.android.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanranor.android.R;
import com.lanranor.android.model.LoginManager;

import fr.obdelor.webservices.observers.SimpleWebServiceObserver;
import fr.obdelor.webservices.observers.WebServiceObserver;

public class LostPasswordActivity extends AbstractActivity {
	/**
	 * Handled here in showDialogFragment; all other ids go to the superclass.
	 */
	private static final int RETRIEVE_PASSWORD_SUCCEED_DIALOG = 2;

	private EditText mEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lost_password);

		mEmail = (EditText) findViewById(R.id.email);
		mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				onRetrieveLostPasswordButton(v);
				// Returning false lets the editor's default handling of the action go on after the
				// request starts.
				return false;
			}
		});

		mEmail.setText(LoginManager.getInstance(this).getUsername());
	}

	// Dialog ids: 0 loading, 1 error; web service id 1 is the lost password request
	@Override
	protected void setObserver() {
		mObserver = new SimpleWebServiceObserver() {
			@Override
			public void onStart(int id) {
				showDialogFragment(0);
			}

			@Override
			public void onSuccess(int id) {
				dismissDialogFragment(0);

				// Success on any other service id only dismisses the loading dialog.
				if (id == 1) {
					showDialogFragment(RETRIEVE_PASSWORD_SUCCEED_DIALOG);
				}
			}

			@Override
			public void onError(int id, int error, int status) {
				dismissDialogFragment(0);

				if (id == 1) {
					// Error 0: no network; error 2: the server refused the e-mail.
					if (error == WebServiceObserver.NO_NETWORK) {
						showDialogFragment(1);
					} else if (error == WebServiceObserver.STATUS_ERROR) {
						// Any other error code only dismisses the loading dialog and shows
						// nothing.
						AlertDialogFragment.newInstance(R.string.dialog_message_retrieve_password_failed)
								.show(getFragmentManager(), "error_dialog");
					}
				}
			}
		};
	}

	@Override
	protected void addObserver() {
		super.addObserver();
		// Paired with removeObserver, so the lost-password observer is registered and unregistered
		// together with the superclass observers.
		mWebServicesManager.addRetrieveLostPasswordObserver(mObserver);
	}

	@Override
	protected void removeObserver() {
		super.removeObserver();
		mWebServicesManager.removeRetrieveLostPasswordObserver(mObserver);
	}

	@Override
	protected void cancelWebServices() {
		super.cancelWebServices();

		// The cancel is sent only while the request is running.
		if (mWebServicesManager.isRetrievingLostPassword()) {
			mWebServicesManager.cancelRetrieveLostPassword();
		}
	}

	@Override
	protected void showDialogFragment(int id) {
		if (id == RETRIEVE_PASSWORD_SUCCEED_DIALOG) {

			AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(
					android.R.drawable.ic_dialog_info,
					R.string.dialog_title_info,
					R.string.dialog_message_retrieve_password_succeed);

			dialogFragment.show(getFragmentManager(), "info_dialog");
		} else {
			super.showDialogFragment(id);
		}
	}

	@Override
	protected void onCancelDialogFragment(int id) {
		super.onCancelDialogFragment(id);

		// Cancelling the loading dialog cancels the pending request.
		if (id == 0) {
			cancelWebServices();
		}
	}

	public void onRetrieveLostPasswordButton(View view) {
		String email = mEmail.getText().toString();

		// An empty field shows a toast instead of sending a request; any other text is sent as it
		// is.
		if (email.length() == 0) {
			Toast.makeText(this, R.string.email_required, Toast.LENGTH_SHORT)
					.show();

		} else {
			mWebServicesManager.retrieveLostPassword(email);
		}
	}
}
