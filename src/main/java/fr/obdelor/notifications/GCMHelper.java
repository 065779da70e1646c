package fr.obdelor.notifications;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

/**
 * Helper class to manage GCM notifications.
 */
public class GCMHelper {

    /**
     * Extra key for the error.
     */
    public static final String EXTRA_ERROR = "fr.obdelor.notifications.extra.ERROR";

    /**
     * Extra key for the registration id.
     */
    public static final String EXTRA_REGISTRATION_ID = "fr.obdelor.notifications.extra.REGISTRATION_ID";

    /**
     * Extra key for the device id.
     */
    public static final String EXTRA_DEVICE_ID = "fr.obdelor.notifications.extra.DEVICE_ID";

    /**
     * Extra key for the MD5 device id.
     */
    public static final String EXTRA_MD5_DEVICE_ID = "fr.obdelor.notifications.extra.MD5_DEVICE_ID";

    /**
     * Extra key for the application UDID.
     */
    public static final String EXTRA_APPLICATION_UDID = "fr.obdelor.notifications.extra.APPLICATION_UDID";

    /**
     * Extra key for the registered applications.
     */
    public static final String EXTRA_REGISTERED_APPLICATIONS = "fr.obdelor.notifications.extra.REGISTERED_APPLICATIONS";

    /**
     * Extra key for the notification id.
     */
    public static final String EXTRA_NOTIFICATION_ID = "id";

    /**
     * Extra key for the notifications text.
     */
    public static final String EXTRA_NOTIFICATION_TEXT = "alert";

    /**
     * Extra key for the notification title.
     */
    public static final String EXTRA_NOTIFICATION_TITLE = "title";

    /**
     * Extra key for the collapse key.
     */
    public static final String EXTRA_NOTIFICATION_COLLAPSE_KEY = "collapse_key";

    /**
     * Extra key for the extra data.
     */
    public static final String EXTRA_NOTIFICATION_EXTRAS = "extras";

    /**
     * Preferences key for the device id.
     */
    public static final String KEY_DEVICE_ID = "fr.obdelor.notifications.preferences.DEVICE_ID";

    /**
     * Intent for registering to the notification server.
     */
    public static final String REGISTER_INTENT = "fr.obdelor.notifications.intent.REGISTER";

    /**
     * Intent for updating to the notification server.
     */
    public static final String UPDATE_INTENT = "fr.obdelor.notifications.intent.UPDATE";

    /**
     * Intent for unregistering from the notification server.
     */
    public static final String UNREGISTER_INTENT = "fr.obdelor.notifications.intent.UNREGISTER";

    /**
     * Intent for getting information from the notification server.
     */
    public static final String GET_INFORMATION_INTENT = "fr.obdelor.notifications.intent.GET_INFORMATION";

    /**
     * Intent for getting all applications registered in the notification server.
     */
    public static final String GET_REGISTERED_APPLICATIONS_INTENT =
            "fr.obdelor.notifications.intent.GET_REGISTERED_APPLICATIONS";

    /**
     * Intent for displaying a notification.
     */
    public static final String DISPLAY_NOTIFICATION_INTENT =
            "fr.obdelor.notifications.intent.DISPLAY_NOTIFICATION";

    /**
     * Methods that need to be called in the onCreate method. Performs GCM registration if necessary.
     * @param context the current context.
     * @param senderId the sender ID.
     */
    public static void onCreate(Context context, String senderId) {
        // Debug is off here, so the device and manifest checks are skipped.
        onCreate(context, senderId, false);
    }

    /**
     * Methods that need to be called in the onCreate method. Performs GCM registration if necessary.
     * @param context the current context.
     * @param senderId the sender ID.
     * @param debug enable debug mode.
     */
    public static void onCreate(Context context, String senderId, boolean debug) {
        // The device and manifest checks run only in debug mode; otherwise callers go straight to
        // registration.
        if (debug) {
            GCMRegistrar.checkDevice(context);
        }
        if (debug) {
            GCMRegistrar.checkManifest(context);
        }
        // Registration runs whether or not debug is set.
        register(context, senderId, debug);
    }

    /**
     * Methods that need to be called in the onDestroy method. Performs the cleanup if necessary.
     * @param context the current context.
     */
    public static void onDestroy(Context context) {
        // Pair this with onCreate by calling it from the same component's onDestroy.
        GCMRegistrar.onDestroy(context);
    }

    /**
     * Checks if the device is registered on GCM.
     * @param context the current context.
     */
    public static boolean isRegistered(Context context) {
        return GCMRegistrar.isRegistered(context);
    }

    /**
     * Checks if the device is registered on server.
     * @param context the current context.
     */
    public static boolean isRegisteredOnServer(Context context) {
        return GCMRegistrar.isRegisteredOnServer(context);
    }

    /**
     * Registers GCM notification if necessary.
     * @param context the current context.
     * @param senderId the sender ID.
     */
    public static void register(Context context, String senderId) {
        register(context, senderId, false);
    }

    /**
     * Registers GCM notification if necessary.
     * @param context the current context.
     * @param senderId the sender ID.
     * @param debug enable debug mode.
     */
    public static void register(Context context, String senderId, boolean debug) {
        String registrationId = GCMRegistrar.getRegistrationId(context);
        // An empty id means no GCM registration is stored on the device.
        if (registrationId.equals("")) {
            // Only GCM registration is requested here; this branch never contacts the notification
            // server.
            GCMRegistrar.register(context, senderId);
        } else {
            if (debug) {
                Log.d(context.getClass().getName(), "The device is already registered on GCM");
            }
            // An id already exists, so only the server step can be missing, and the id is sent
            // only when it is not yet marked as registered on the server.
            if (GCMRegistrar.isRegisteredOnServer(context)) {
                if (debug) {
                    Log.d(context.getClass().getName(), "The device is already registered on server");
                }
            } else {
                registerOnServer(context, registrationId);
            }
        }
    }

    /**
     * Registers the device on the notification server if necessary.
     * @param context the current context.
     */
    public static void registerOnServer(Context context) {
        String registrationId = GCMRegistrar.getRegistrationId(context);
        // Without a stored id there is nothing to send, so no service is started.
        if (!registrationId.equals("")) {
            registerOnServer(context, registrationId);
        }
    }

    /**
     * Registers the registrationId on the notification server.
     * @param context the current context.
     * @param registrationId the registration id.
     */
    public static void registerOnServer(Context context, String registrationId) {
        Intent intent = new Intent(REGISTER_INTENT);
        // The target is built from the application's package, so every app must provide and
        // declare a GCMServerIntentService class at its package root; the other server requests
        // below use the same rule.
        String classname = context.getPackageName() + ".GCMServerIntentService";
        intent.setClassName(context, classname);
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.startService(intent);
    }

    /**
     * Unregisters the device from the notifications server and GCM.
     * @param context the current context.
     */
    public static void unregister(Context context) {
        unregister(context, false);
    }

    /**
     * Unregisters the device from the notifications server and GCM.
     * @param context the current context.
     * @param debug enable debug mode.
     */
    public static void unregister(Context context, boolean debug) {
        // While still registered on GCM, only GCM unregistration is requested; the server is
        // contacted only in the other branch.
        if (GCMRegistrar.isRegistered(context)) {
            GCMRegistrar.unregister(context);
        } else {
            if (debug) {
                Log.d(context.getClass().getName(), "The device is already unregistered from GCM");
            }
            // Reached when GCM holds no registration but the server is still marked as registered.
            if (GCMRegistrar.isRegisteredOnServer(context)) {
                unregisterFromServer(context);
            } else {
                if (debug) {
                    Log.d(context.getClass().getName(), "The device is already unregistered from server");
                }
            }
        }
    }

    /**
     * Unregisters the device from the notification server.
     * @param context the current context.
     */
    public static void unregisterFromServer(Context context) {
        String registrationId = GCMRegistrar.getRegistrationId(context);
        // With no stored id, nothing is sent to the server.
        if (!registrationId.equals("")) {
            unregisterFromServer(context, registrationId);
        }
    }

    /**
     * Unregisters the device from the notification server.
     * @param context the current context.
     * @param registrationId the registration id.
     */
    public static void unregisterFromServer(Context context, String registrationId) {
        Intent intent = new Intent(UNREGISTER_INTENT);
        String classname = context.getPackageName() + ".GCMServerIntentService";
        intent.setClassName(context, classname);
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.startService(intent);
    }

    /**
     * Gets the device information from the notification server.
     * @param context the current context.
     */
    public static void getInformation(Context context) {
        Intent intent = new Intent(GET_INFORMATION_INTENT);
        String classname = context.getPackageName() + ".GCMServerIntentService";
        intent.setClassName(context, classname);
        context.startService(intent);
    }

    /**
     * Gets the registered applications available on a specified notification server.
     * @param context the current context.
     */
    public static void getRegisteredApplications(Context context) {
        Intent intent = new Intent(GET_REGISTERED_APPLICATIONS_INTENT);
        String classname = context.getPackageName() + ".GCMServerIntentService";
        intent.setClassName(context, classname);
        context.startService(intent);
    }

    /**
     * Displays a notification.
     * @param context the current context.
     * @param resid the string resource id.
     */
    public static void displayNotification(Context context, int resid) {
        Intent displayNotificationIntent = new Intent(DISPLAY_NOTIFICATION_INTENT);
        String classname = context.getPackageName() + ".GCMServerIntentService";
        displayNotificationIntent.setClassName(context, classname);
        // The string is resolved here, so the service receives text rather than a resource id; an
        // unknown id throws Resources.NotFoundException.
        displayNotificationIntent.putExtra(EXTRA_NOTIFICATION_TEXT, context.getString(resid));
        context.startService(displayNotificationIntent);
    }

    /**
     * Handles the received intent.
     * @param context the application context.
     * @param intent the received intent.
     */
    public static void handleIntent(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Intents without extras, or without notification text, show nothing.
        if (extras != null) {
            if (extras.getString(EXTRA_NOTIFICATION_TEXT) != null) {
                // A dialog needs a window, so the context must be an Activity; an application
                // context fails when the dialog is shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The title may be absent, in which case the dialog has no title.
                builder.setTitle(extras.getString(EXTRA_NOTIFICATION_TITLE));
                builder.setMessage(extras.getString(EXTRA_NOTIFICATION_TEXT));
                // With a null listener the button only dismisses the dialog.
                builder.setNeutralButton(android.R.string.ok, (DialogInterface.OnClickListener) null);
                Dialog dialog = builder.create();
                dialog.show();
            }
        }
    }
}
