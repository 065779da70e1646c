package com.lanranor.android;

import fr.obdelor.notifications.GCMAbstractIntentService;

/**
 * Receives GCM's registration results and messages: passes the registration id on to the push
 * manager (through GCMServerIntentService) and shows each message as a notification that opens
 * OBActivity. GCMRegistrar delivers to it by name.
 */
public class GCMIntentService extends GCMAbstractIntentService {

	public GCMIntentService() {
		super(LanranorApplication.getContext().getString(R.string.gcm_sender_id));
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
