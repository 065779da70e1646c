/*
 * Stand-in for com.google.android.gcm.GCMRegistrar (the legacy gcm.jar of Google Cloud Messaging),
 * which no registry here serves and whose push service these machines cannot reach. Registration
 * happens on the device: register() makes a registration id, keeps it in preferences and delivers
 * it to the application's <package>.GCMIntentService the way the push service does (a
 * com.google.android.c2dm.intent.REGISTRATION intent), and unregister() delivers the matching
 * "unregistered" intent. The registered-on-server flag is kept in the same preferences.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Checks that the device can use GCM.
     * @throws UnsupportedOperationException if the API level is below 8.
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * Checks that the application declares the service the registration results are delivered to.
     * @throws IllegalStateException if <package>.GCMIntentService is not in the manifest.
     */
    public static void checkManifest(Context context) {
        String className = getIntentServiceClassName(context);
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, className), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("No service " + className + " declared in the manifest");
        }
    }

    /**
     * Releases what registration holds. The stand-in registers no receiver, so nothing is left
     * to release.
     */
    public static void onDestroy(Context context) {
    }

    /**
     * Registers the application and delivers the new registration id to its GCMIntentService.
     * @param senderIds the sender ids allowed to send messages to the application.
     */
    public static void register(Context context, String... senderIds) {
        String registrationId = UUID.randomUUID().toString();
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        startIntentService(context, intent);
    }

    /**
     * Unregisters the application; its GCMIntentService then receives the old registration id.
     */
    public static void unregister(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        startIntentService(context, intent);
    }

    /**
     * @return the registration id, or "" when the application is not registered.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    /**
     * Forgets the registration id.
     * @return the id it had.
     */
    static String clearRegistrationId(Context context) {
        String registrationId = getRegistrationId(context);
        getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
        return registrationId;
    }

    private static void startIntentService(Context context, Intent intent) {
        intent.setClassName(context, getIntentServiceClassName(context));
        context.startService(intent);
    }

    private static String getIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
