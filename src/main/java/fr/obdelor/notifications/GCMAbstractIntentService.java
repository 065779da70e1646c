/*
 * Receives GCM callbacks and turns them into local effects: registration and unregistration ids
 * are passed to GCMHelper, incoming messages become system notifications, and errors are logged
 * and rebroadcast. Subclasses supply the notification title, the icon and the activity opened on
 * tap. The debug flag only controls logging and stack traces, never what is done.
 */
package fr.obdelor.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Set;

public abstract class GCMAbstractIntentService extends GCMBaseIntentService {
	
	protected boolean mDebug = false;
	
	public GCMAbstractIntentService(String senderID) {
		this(senderID, false);
	}

	public GCMAbstractIntentService(String senderID, boolean debug) {
		super(senderID);
		mDebug = debug;
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		if (mDebug) {
			Log.d(getClass().getName(), "Registration on GCM completed with registration identifier "+registrationId);
		}
		// Clears the registered-on-server flag before handing the new id on, so the app reads as
		// not registered until something sets the flag again; the server service in this package
		// sets it true only after a 200 reply.
		GCMRegistrar.setRegisteredOnServer(context, false);
		GCMHelper.registerOnServer(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		if (mDebug) {
			Log.d(getClass().getName(), "Unegistration on GCM completed with registration identifier "+registrationId);
		}
		GCMHelper.unregisterFromServer(context, registrationId);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		// Extras are dumped only in debug mode, one "key: value" line each; a null bundle is
		// skipped here and is also ignored by displayNotification.
		if (mDebug) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				StringBuilder messageExtra = new StringBuilder();
				Set<String> keys = extras.keySet();
				for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
					String key = iterator.next();
					messageExtra.append(key);
					messageExtra.append(": ");
					messageExtra.append(extras.get(key));
					messageExtra.append("\n");
				}
				Log.d(getClass().getName(), "Received message with extras "+messageExtra.toString());
			}
		}
		displayNotification(context, intent);
	}

	@Override
	protected void onError(Context context, String errorId) {
		if (mDebug) {
			Log.d(getClass().getName(), "Received error "+errorId);
		}
		processError(context, errorId);
		// UPDATE receivers get the GCM error code in the ERROR extra; the server service
		// broadcasts the same action without it after register and unregister.
		Intent errorIntent = new Intent("fr.obdelor.notifications.intent.UPDATE");
		errorIntent.putExtra("fr.obdelor.notifications.extra.ERROR", errorId);	
		sendBroadcast(errorIntent);
	}

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the add-account screen is started from a service
	 * rather than from an activity.
	 */
	protected void addGoogleAccount() {
		Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
		intent.putExtra(Settings.EXTRA_AUTHORITIES, new String[] { "gmail-ls" });
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * NewApi is suppressed because Notification.Builder is reached only when SDK_INT is 11 or
	 * more; older releases use the deprecated constructor and field assignments.
	 */
	@SuppressLint("NewApi")
	protected void displayNotification(Context context, Intent intent) {
		Bundle params = intent.getExtras();
		if (params != null) {
			String notificationMessage = params.getString("alert");
			String notificationTitle = params.getString("title");
			if (notificationTitle == null) {
				notificationTitle = getNotificationTitle();
			}
			// Stays 0 when collapse_key is missing or not numeric, so such messages replace one
			// another. A numeric key is read as milliseconds: 86,400,000 ms past local 1 January
			// of this year gives 864,000; a key at or before that moment takes the else branch,
			// where adding the year start back restores the parsed value before the int cast.
			int notificationId = 0;
			try {
				long notificationTimestamp = Long.parseLong(params.getString("collapse_key"));
				GregorianCalendar calendar = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), 0, 1);
				notificationTimestamp -= calendar.getTimeInMillis();
				if (notificationTimestamp > 0) {
					notificationId = (int) (notificationTimestamp / 100);
				} else {
					notificationId = (int) (calendar.getTimeInMillis() + notificationTimestamp);
				}
			} catch (NumberFormatException ne) {
				if (mDebug) {
					ne.printStackTrace();
				}
			} catch (Exception e) {
				if (mDebug) {
					e.printStackTrace();
				}
			}
			if (mDebug) {
				Log.d(getClass().getName(), "Displaying notification with identifier "+notificationId);
			}
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Intent targetIntent = new Intent(this, getNotificationActivityClass());
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			targetIntent.putExtra("alert", notificationMessage);
			targetIntent.putExtra("title", notificationTitle);
			targetIntent.putExtra("extras", params);
			// The id is also the PendingIntent request code, so notifications with different ids
			// keep separate intents; a repeated id reuses the intent, FLAG_UPDATE_CURRENT replaces
			// its extras, and notify replaces the shown notification.
			PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification notification;
			if (Build.VERSION.SDK_INT < 11) {
				notification = new Notification(getNotificationIconId(), notificationMessage, System.currentTimeMillis());
				notification.contentIntent = contentIntent;
				notification.defaults = Notification.DEFAULT_SOUND;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			} else {
				notification = new Notification.Builder(this)
		        .setAutoCancel(true)
		        .setContentTitle(notificationTitle)
		        .setContentText(notificationMessage)
		        .setContentIntent(contentIntent)
		        .setDefaults(Notification.DEFAULT_SOUND)
		        .setSmallIcon(getNotificationIconId())
		        .setWhen(System.currentTimeMillis())
		        .build();
			}
			
			notificationManager.notify(notificationId, notification);
		}
	}
	
	/**
	 * Logs only in debug mode and only for six known GCM error codes; any other code is ignored.
	 * Subclasses can override it, and onError still broadcasts afterwards.
	 */
	protected void processError(Context context, String errorId) {
		if (mDebug) {
			if (errorId.equals("SERVICE_NOT_AVAILABLE")) {
				Log.e(getClass().getName(), "Service is not available");
			} else if (errorId.equals("ACCOUNT_MISSING")) {
				Log.e(getClass().getName(), "Account missing");
			} else if (errorId.equals("AUTHENTICATION_FAILED")) {
				Log.e(getClass().getName(), "Authentication failed");
			} else if (errorId.equals("INVALID_SENDER")) {
				Log.e(getClass().getName(), "Invalid sender");
			} else if (errorId.equals("PHONE_REGISTRATION_ERROR")) {
				Log.e(getClass().getName(), "Phone registration error");
			} else if (errorId.equals("INVALID_PARAMETERS")) {
				Log.e(getClass().getName(), "Invalid parameters");
			}
		}
	}
	
	/**
	 * Subclass hooks: the title used when a message has none, the small icon resource and the
	 * activity launched on tap.
	 */
	protected abstract String getNotificationTitle();
	protected abstract int getNotificationIconId();
	protected abstract Class<?> getNotificationActivityClass();
}
