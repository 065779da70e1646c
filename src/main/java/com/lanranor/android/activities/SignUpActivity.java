/*
 * Shows the remote sign-up page in a JavaScript-enabled WebView loaded with a Basic Authorization
 * header. A Java object exposed to the page as "Authentication" collects values. Whenever a page
 * starts loading, the form's email and password values are copied into it. Whenever a page
 * finishes, the whole document text is passed in, and text beginning with "key=" is treated as
 * credentials: authentication starts, RESULT_OK is set and the activity finishes, which
 * SignInActivity's onActivityResult picks up.
 */
package com.lanranor.android.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanranor.android.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class SignUpActivity extends AbstractActivity {

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_up);

        // init web view
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "Authentication");
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // get entered username and password
                view.loadUrl("javascript:window.Authentication.setUsername(document.getElementById('Signup_email').value);");
                view.loadUrl("javascript:window.Authentication.setPassword(document.getElementById('Signup_password').value);");

                // show progress bar
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // hide progress bar
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // hide progress bar
                mProgressBar.setVisibility(View.GONE);

                // get authentication response from page textContent
                view.loadUrl("javascript:window.Authentication.setAuthentication(document.documentElement.textContent);");
            }
        });

        String url = getString(R.string.sign_up_production_url);

        // Load authentication
        Map<String, String> header = new HashMap<String, String>();
        try {
            // NO_WRAP keeps the encoded value on a single line, as a line break inside a header
            // value would corrupt the header.
            String oauth = "Basic " + Base64.encodeToString("<BASIC_AUTH_USER>:<BASIC_AUTH_PASSWORD>".getBytes("UTF-8"), Base64.NO_WRAP);
            header.put("Authorization", oauth);
            mWebView.loadUrl(url, header);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private class JavaScriptInterface {

        private String mUsername;
        private String mPassword;

        @JavascriptInterface
        public void setUsername(String username) {
            // Null or empty input leaves the previously captured value in place.
            if (username != null && username.length() > 0) {
                mUsername = username;
            }
        }

        @JavascriptInterface
        public void setPassword(String password) {
            if (password != null && password.length() > 0) {
                mPassword = password;
            }
        }

        @JavascriptInterface
        public void setAuthentication(String response) {

            // if response contains authentication credentials
            if (response.startsWith("key=")) {
                mWebServicesManager.authenticate(mUsername, mPassword, response);
                // RESULT_OK is what makes SignInActivity open OBActivity after this activity
                // finishes.
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
