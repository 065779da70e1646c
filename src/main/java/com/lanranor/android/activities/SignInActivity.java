/*
 * Collects a username and password, rejects empty input, and starts authentication through the
 * inherited web services manager. One observer handles two request ids: 0 (authentication) and 2
 * (user blogs). A successful authentication saves credentials and tokens in LoginManager and
 * chains a user blogs request. A blogs result with a current blog opens OBActivity; without one,
 * the user stays here with an alert. Cancelling progress dialog 0 cancels whichever request is
 * running, and sign-up runs as a result-returning activity whose OK result also opens OBActivity.
 */
package com.lanranor.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanranor.android.OBActivity;
import com.lanranor.android.R;
import com.lanranor.android.model.LoginManager;

import fr.obdelor.webservices.observers.SimpleWebServiceObserver;
import fr.obdelor.webservices.observers.WebServiceObserver;

public class SignInActivity extends AbstractActivity {

    /**
     * Only this dialog id is built locally in showDialogFragment; ids 0 (shown on request start)
     * and 1 (shown on NO_NETWORK) go to the superclass.
     */
    private static final int AUTHENTICATION_FAILED_DIALOG = 2;

    private EditText mUsername;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_in);

        mUsername = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);

        // Any editor action on the password field, such as the keyboard's done key, takes the same
        // path as the sign in button; returning false keeps the default action handling.
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onSignInButton(v);
                return false;
            }
        });
    }

    @Override
    protected void setObserver() {
        // The same observer is registered for both authentication and user blogs requests in
        // addObserver, so requestId is what tells the two responses apart.
        mObserver = new SimpleWebServiceObserver() {

            @Override
            public void onStart(int requestId) {

                // show progress dialog
                showDialogFragment(0);
            }

            @Override
            public void onSuccess(int requestId) {

                // authentication request
                if (requestId == 0) {

                    // save login data
                    LoginManager loginManager = LoginManager.getInstance(SignInActivity.this);
                    // Stores what the fields hold when the response arrives, not what was sent, so
                    // edits made during the request would be saved.
                    loginManager.setUsername(mUsername.getText().toString());
                    loginManager.setPassword(mPassword.getText().toString());
                    loginManager.setUserIdentifier(mWebServicesManager.getUserIdentifier());
                    loginManager.setAccessTokenKey(mWebServicesManager.getAccessTokenKey());
                    loginManager.setAccessTokenSecret(mWebServicesManager.getAccessTokenSecret());

                    // get user blogs and more
                    mWebServicesManager.getUserBlogs();

                // get user blogs request
                } else if (requestId == 2) {

                    // dismiss progress dialog
                    dismissDialogFragment(0);

                    // if no blog found
                    if (mWebServicesManager.getCurrentBlog() == null) {

                        // display "no blog found" message and stay on sign in screen
                        AlertDialogFragment fragment = AlertDialogFragment
                                .newInstance(R.string.dialog_message_no_blog_found);
                        fragment.show(getFragmentManager(), "error_dialog");

                    } else {

                        // start main activity
                        Intent i = new Intent(SignInActivity.this, OBActivity.class);
                        startActivity(i);
                        // Finishing keeps the sign in screen off the back stack, so back from
                        // OBActivity does not return here.
                        finish();
                    }
                }
            }

            @Override
            public void onError(int requestId, int errorCode, int statusCode) {

                // dismiss progress dialog
                dismissDialogFragment(0);

                // authentication request
                if (requestId == 0) {

                    if (errorCode == WebServiceObserver.NO_NETWORK) {
                        showDialogFragment(1);
                    } else if (errorCode == WebServiceObserver.STATUS_ERROR
                            || errorCode == WebServiceObserver.RESPONSE_ERROR) {
                        showDialogFragment(AUTHENTICATION_FAILED_DIALOG);
                    }
                }
            }
        };
    }

    @Override
    protected void addObserver() {
        super.addObserver();

        // Both registrations are needed because authentication success chains into getUserBlogs;
        // without the second, the blogs result would never reach the observer and the progress
        // dialog would stay open.
        mWebServicesManager.addAuthenticationObserver(mObserver);
        mWebServicesManager.addGetUserBlogsObserver(mObserver);
    }

    @Override
    protected void removeObserver() {
        super.removeObserver();

        // Must mirror addObserver so the observer is not left registered on the shared manager.
        mWebServicesManager.removeAuthenticationObserver(mObserver);
        mWebServicesManager.removeGetUserBlogsObserver(mObserver);
    }

    @Override
    protected void cancelWebServices() {
        super.cancelWebServices();

        // get authentication
        if (mWebServicesManager.isAuthenticating()) {
            mWebServicesManager.cancelAuthentication();
        }

        // get user blogs
        if (mWebServicesManager.isGettingUserBlogs()) {
            mWebServicesManager.cancelGetUserBlogs();
        }
    }

    @Override
    protected void showDialogFragment(int id) {
        // Uses the "error_dialog" tag, the same one as the no-blog alert, but offers the lost
        // password button instead of a plain alert.
        if (id == AUTHENTICATION_FAILED_DIALOG) {
            AuthenticationFailedDialogFragment fragment = AuthenticationFailedDialogFragment
                    .newInstance(R.string.dialog_message_authentication_failed);
            fragment.show(getFragmentManager(), "error_dialog");
        } else {
            super.showDialogFragment(id);
        }
    }

    @Override
    protected void onCancelDialogFragment(int id) {
        super.onCancelDialogFragment(id);

        // progress dialog cancelled
        if (id == 0) {
            // Cancelling the progress dialog aborts whichever of the two requests is in flight, so
            // the chain stops.
            cancelWebServices();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 matches onSignUpButton; SignUpActivity sets RESULT_OK only after it has
        // received credentials and started authentication, so the main activity can open directly.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            // start main activity
            Intent i = new Intent(this, OBActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * onClick method for sign in button.
     * 
     * @param view
     */
    public void onSignInButton(View view) {

        String username = mUsername.getText().toString();
        String password = mPassword.getText().toString();

        // Username is checked first, so with both fields empty only the username toast appears;
        // input is not trimmed, so spaces count as content.
        if (username.length() == 0) {
            // display toast
            Toast.makeText(this, R.string.username_required, Toast.LENGTH_SHORT).show();
        } else if (password.length() == 0) {
            // display toast
            Toast.makeText(this, R.string.password_required, Toast.LENGTH_SHORT).show();
        } else {
            // start authentication
            mWebServicesManager.authenticate(username, password);
        }
    }

    /**
     * onClick method for sign up button.
     * 
     * @param view
     */
    public void onSignUpButton(View view) {
        Intent i = new Intent(this, SignUpActivity.class);
        startActivityForResult(i, 1);
    }

    /**
     * Simple DialogFragment with two buttons: OK and LostPassword.
     */
    public static class AuthenticationFailedDialogFragment extends DialogFragment {

        /**
         * The shorter overloads fill in defaults, the system alert icon and alert title, and all
         * delegate to the three-argument version.
         */
        public static AuthenticationFailedDialogFragment newInstance(int messageId) {
            return newInstance(android.R.drawable.ic_dialog_alert, android.R.string.dialog_alert_title, messageId);
        }

        public static AuthenticationFailedDialogFragment newInstance(int titleId, int messageId) {
            return newInstance(android.R.drawable.ic_dialog_alert, titleId, messageId);
        }

        public static AuthenticationFailedDialogFragment newInstance(int iconId, int titleId, int messageId) {
            // The ids live in the arguments Bundle so they survive the fragment being recreated;
            // onCreateDialog reads them back by the same keys.
            Bundle args = new Bundle();
            args.putInt("iconId", iconId);
            args.putInt("titleId", titleId);
            args.putInt("messageId", messageId);

            AuthenticationFailedDialogFragment fragment = new AuthenticationFailedDialogFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // get args
            int iconId = getArguments().getInt("iconId");
            int titleId = getArguments().getInt("titleId");
            int messageId = getArguments().getInt("messageId");

            // A null listener on OK only dismisses the dialog; the negative button opens
            // LostPasswordActivity on top without finishing the sign in screen.
            return new AlertDialog.Builder(getActivity()).setIcon(iconId).setTitle(titleId)
                    .setMessage(messageId).setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.dialog_button_lost_password, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // launch lost password activity
                            Intent i = new Intent(getActivity(), LostPasswordActivity.class);
                            startActivity(i);
                        }
                    }).create();
        }
    }
}
