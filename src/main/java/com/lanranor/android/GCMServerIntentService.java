package com.lanranor.android;

import fr.obdelor.notifications.GCMAbstractServerIntentService;

/**
 * Talks to the push manager: registers and unregisters the device's GCM registration id there,
 * and displays the notifications the app asks for. GCMHelper starts it by name.
 */
public class GCMServerIntentService extends GCMAbstractServerIntentService {

	private static final String PREFERENCES_FILE_NAME = "com.lanranor.android.notifications";

	@Override
	public void onCreate() {
		super.onCreate();
		setBaseUrl(getString(R.string.push_manager_url));
	}

	@Override
	protected String getPreferencesFileName() {
		return PREFERENCES_FILE_NAME;
	}

	@Override
	protected String getApplicationBundleName() {
		return getPackageName();
	}

	@Override
	protected String getNotificationTitle() {
		return getString(R.string.app_name);
	}

	@Override
	protected int getNotificationIconId() {
		return android.R.drawable.stat_notify_chat;
	}

	@Override
	protected Class<?> getNotificationActivityClass() {
		return OBActivity.class;
	}
}
