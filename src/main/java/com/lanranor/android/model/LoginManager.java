/*
 * Keeps the signed-in user's identity in one process-wide instance. Username and password live
 * only in memory. The user identifier and the access token key and secret are also written to
 * private SharedPreferences and reloaded when the instance is built. isAuthentified reports
 * whether all three stored values are present, and logout clears memory and storage together.
 * logoutAll chains this with the web-service and social-network logouts and returns to the sign-in
 * screen.
 */
package com.lanranor.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;
import com.lanranor.android.R;
import com.lanranor.android.activities.SignInActivity;

public class LoginManager {
	
	/***** ATTRIBUTES *****/
	
	private static LoginManager mInstance = null;
	private Context mContext = null;
	private SharedPreferences mPreferences = null;
	private SharedPreferences.Editor mPreferencesEditor = null;
	
	private String mUsername = null;
	private String mPassword = null;
	private String mUserIdentifier = null;
	private String mAccessTokenKey = null;
	private String mAccessTokenSecret = null;
	
	/***** CONSTRUCTOR *****/
	
	public static LoginManager getInstance(Context context) {
		if (mInstance == null) {
			// The application context is kept instead of the caller's, so the shared instance does
			// not hold on to an activity.
			mInstance = new LoginManager(context.getApplicationContext());
		}
		return mInstance;
	}
	
	private LoginManager(Context context) {
		mContext = context;
		// The preferences file is named after the app_name string resource, so changing that
		// string would leave earlier saved values unread.
		mPreferences = context.getSharedPreferences(context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		// This single editor is reused by every setter and by logout, and each of them calls
		// commit, which writes synchronously.
		mPreferencesEditor = mPreferences.edit();
		// Only these three values survive a restart; username and password always start as null.
		mUserIdentifier = mPreferences.getString("com.lanranor.android.preferences.user.identifier", null);
		mAccessTokenKey = mPreferences.getString("com.lanranor.android.preferences.access.token.key", null);
		mAccessTokenSecret = mPreferences.getString("com.lanranor.android.preferences.access.token.secret", null);
	}
	
	/***** METHODS *****/
	
	public void setUsername(String username) {
		mUsername = username;
	}
	
	public void setPassword(String password) {
		mPassword = password;
	}
	
	public void setUserIdentifier(String userIdentifier) {
		mUserIdentifier = userIdentifier;
		mPreferencesEditor.putString("com.lanranor.android.preferences.user.identifier", userIdentifier);
		mPreferencesEditor.commit();
	}
	
	/**
	 * Set access token key
	 * @param accessTokenKey
	 */
	public void setAccessTokenKey(String accessTokenKey) {
		mAccessTokenKey = accessTokenKey;
		mPreferencesEditor.putString("com.lanranor.android.preferences.access.token.key", accessTokenKey);
		mPreferencesEditor.commit();
	}
	
	/**
	 * Set access token secret
	 * @param accessTokenSecret
	 */
	public void setAccessTokenSecret(String accessTokenSecret) {
		mAccessTokenSecret = accessTokenSecret;
		mPreferencesEditor.putString("com.lanranor.android.preferences.access.token.secret", accessTokenSecret);
		mPreferencesEditor.commit();
	}
	
	public String getUsername() {
		return mUsername;
	}
	
	public String getPassword() {
		return mPassword;
	}
		
	public String getUserIdentifier() {
		return mUserIdentifier;
	}
		
	public String getAccessTokenKey() {
		return mAccessTokenKey;
	}
		
	public String getAccessTokenSecret() {
		return mAccessTokenSecret;
	}
		
	public boolean isAuthentified() {
		// Any one of identifier, key or secret missing, as after logout, gives false.
		return (mUserIdentifier != null && mAccessTokenKey != null && mAccessTokenSecret != null);
	}
		
	public void logout() {
		mUsername = null;
		mPassword = null;
		mUserIdentifier = null;
		mAccessTokenKey = null;
		mAccessTokenSecret = null;
		// Removing the keys means a later instance reads the null defaults in its constructor, so
		// isAuthentified stays false after a restart.
		mPreferencesEditor.remove("com.lanranor.android.preferences.user.identifier");
		mPreferencesEditor.remove("com.lanranor.android.preferences.access.token.key");
		mPreferencesEditor.remove("com.lanranor.android.preferences.access.token.secret");
		mPreferencesEditor.commit();
	}
	
	public static void logoutAll(Activity activity) {
		// A null activity makes the whole call do nothing, including the analytics event.
		if (activity != null) {
			FlurryAgent.logEvent("Menu_Logout_Click");
			LoginManager.getInstance(activity).logout();
	        WebServicesManager.getInstance(activity).logout();
			SocialNetworksManager.unlinkFacebook(activity);
			SocialNetworksManager.unlinkTwitter(activity);
			Intent intent = new Intent(activity, SignInActivity.class);
			// CLEAR_TOP closes any activities above an existing sign-in screen in its task, and
			// the calling activity is finished as well.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
		}
	}
			
}
