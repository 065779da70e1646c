package com.lanranor.android;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context for code that has none at hand, such as Image's shared
 * Picasso instance, built when Image loads.
 */
public class LanranorApplication extends Application {

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();

		sContext = getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}
}
