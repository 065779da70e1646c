/*
 * Stand-in for com.google.android.gcm.GCMBaseIntentService (the legacy gcm.jar of Google Cloud
 * Messaging), which no registry here serves. As in the library, the application's subclass,
 * <package>.GCMIntentService, receives the push service's intents and turns them into callbacks:
 * a com.google.android.c2dm.intent.REGISTRATION intent becomes onRegistered (extra
 * registration_id), onUnregistered (extra unregistered) or onError (extra error), and a
 * com.google.android.c2dm.intent.RECEIVE intent becomes onMessage. Here the intents come from
 * the GCMRegistrar stand-in, or from whoever delivers a message.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + TextUtils.join(",", senderIds));
    }

    /**
     * Called when the device has been registered.
     * @param registrationId the registration id.
     */
    protected abstract void onRegistered(Context context, String registrationId);

    /**
     * Called when the device has been unregistered.
     * @param registrationId the registration id it had.
     */
    protected abstract void onUnregistered(Context context, String registrationId);

    /**
     * Called when a message arrives.
     * @param intent the message; its extras hold the data.
     */
    protected abstract void onMessage(Context context, Intent intent);

    /**
     * Called when registration or unregistration failed.
     * @param errorId the error reported by the push service.
     */
    protected abstract void onError(Context context, String errorId);

    /**
     * Called on an error that a retry may solve.
     * @return true to retry.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            handleRegistration(context, intent);
        } else if (GCMRegistrar.ACTION_MESSAGE.equals(action)) {
            onMessage(context, intent);
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
        String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
        if (error != null) {
            onError(context, error);
        } else if (unregistered != null) {
            onUnregistered(context, GCMRegistrar.clearRegistrationId(context));
        } else if (registrationId != null) {
            onRegistered(context, registrationId);
        }
    }
}
