/*
 * Decides the first screen. With a saved login it requests user blogs and waits for the observer;
 * otherwise it hands over to SignInActivity and finishes. A blogs success with a current blog, or
 * any blogs error other than 401/403, opens OBActivity. A success without a blog shows an alert
 * and stays. On a 401 or 403 status it calls LoginManager.logoutAll and returns without hiding the
 * progress bar or navigating.
 */
package com.lanranor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.lanranor.android.OBActivity;
import com.lanranor.android.R;
import com.lanranor.android.model.LoginManager;

import fr.obdelor.webservices.observers.SimpleWebServiceObserver;

public class SplashscreenActivity extends AbstractActivity {

    /**
     * Bound to the splash layout's progress view in onCreate; the observer hides it whenever it
     * stops waiting without leaving the screen.
     */
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splashscreen);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        // check log in state
        LoginManager loginManager = LoginManager.getInstance(this);

        if (loginManager.isAuthentified()) {

            // get user blogs and more
            mWebServicesManager.getUserBlogs();

        } else {

            // start sign in activity
            Intent i = new Intent(this, SignInActivity.class);
            startActivity(i);
            // Finishing keeps the splash screen off the back stack, so back from sign in does not
            // return here.
            finish();
        }
    }

    @Override
    protected void setObserver() {
        mObserver = new SimpleWebServiceObserver() {

            @Override
            public void onSuccess(int requestId) {

                // get user blogs request
                if (requestId == 2) {

                    // if no blog found
                    if (mWebServicesManager.getCurrentBlog() == null) {

                        // hide progress bar
                        mProgressBar.setVisibility(View.GONE);

                        // display "no blog found" message
                        AlertDialogFragment fragment = AlertDialogFragment
                                .newInstance(R.string.dialog_message_no_blog_found);
                        fragment.show(getFragmentManager(), "error_dialog");

                    } else {

                        // start main activity
                        Intent i = new Intent(SplashscreenActivity.this, OBActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
            }

            @Override
            public void onError(int requestId, int errorCode, int statusCode) {

                // The status is checked before requestId, so a 401 or 403 from either registered
                // request logs out and stops further handling.
                if (statusCode == 401 || statusCode == 403) {
                    LoginManager.logoutAll(SplashscreenActivity.this);
                    return;
                }

                // hide progress bar
                mProgressBar.setVisibility(View.GONE);

                // get user blogs request
                if (requestId == 2) {

                    // start main activity
                    Intent i = new Intent(SplashscreenActivity.this, OBActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        };
    }

    @Override
    protected void addObserver() {
        super.addObserver();

        // removeObserver unregisters exactly these two so nothing stays attached to the shared
        // manager.
        mWebServicesManager.addAuthenticationObserver(mObserver);
        mWebServicesManager.addGetUserBlogsObserver(mObserver);
    }

    @Override
    protected void removeObserver() {
        super.removeObserver();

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
}
