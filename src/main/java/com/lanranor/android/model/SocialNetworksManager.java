package com.lanranor.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanranor.android.R;
import com.lanranor.android.model.objects.BlogItem;
import com.nostra13.socialsharing.common.AuthListener;

/**
 * Links the user's Facebook and Twitter accounts and shares blog items on them. The networks'
 * own sign-in cannot be reached from here: authorizing records the link in the preferences, and
 * publishing hands the item's title and URL to the system's share chooser.
 */
public class SocialNetworksManager {

	private static final String KEY_FACEBOOK_AUTHORIZED = "com.lanranor.android.preferences.facebook.authorized";
	private static final String KEY_TWITTER_AUTHORIZED = "com.lanranor.android.preferences.twitter.authorized";

	public static boolean isFacebookAuthorized(Context context) {
		return getPreferences(context).getBoolean(KEY_FACEBOOK_AUTHORIZED, false);
	}

	public static boolean isTwitterAuthorized(Context context) {
		return getPreferences(context).getBoolean(KEY_TWITTER_AUTHORIZED, false);
	}

	public static void authorizeFacebook(Activity activity, AuthListener listener) {
		authorize(activity, KEY_FACEBOOK_AUTHORIZED, listener);
	}

	public static void authorizeTwitter(Activity activity, AuthListener listener) {
		authorize(activity, KEY_TWITTER_AUTHORIZED, listener);
	}

	public static void publishMessageOnFacebook(Activity activity, BlogItem blogItem) {
		publishMessage(activity, blogItem);
	}

	public static void publishMessageOnTwitter(Activity activity, BlogItem blogItem) {
		publishMessage(activity, blogItem);
	}

	public static void unlinkFacebook(Context context) {
		getPreferences(context).edit().remove(KEY_FACEBOOK_AUTHORIZED).commit();
	}

	public static void unlinkTwitter(Context context) {
		getPreferences(context).edit().remove(KEY_TWITTER_AUTHORIZED).commit();
	}

	private static void authorize(Activity activity, String key, AuthListener listener) {
		// Recorded before the listener runs: it shares at once, and asks again while the network
		// is not authorized.
		getPreferences(activity).edit().putBoolean(key, true).commit();
		listener.onAuthSucceed();
	}

	private static void publishMessage(Activity activity, BlogItem blogItem) {
		String title = TextUtils.isEmpty(blogItem.getTitle()) ? null : blogItem.getTitle();

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, title == null ? blogItem.getUrl() : title + " " + blogItem.getUrl());
		activity.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * The preferences file LoginManager uses.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
	}
}
