/*
 * Tests push notifications under Robolectric by bringing the app to its main screen and then
 * running, by hand, the intent services it started, because Robolectric only records service
 * starts. Each test begins with openMainScreen, which runs the GCM service and then the server
 * service in that order. runNextService takes the next recorded start and checks its class, and
 * runService builds the service and calls its protected onHandleIntent on the test thread.
 * Assertions compare the stub server's device records and the app's recorded broadcasts with
 * values derived from the stored device id, hashed through md5.
 */
package com.lanranor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;
import com.lanranor.stubs.server.Records.Device;

import fr.obdelor.notifications.GCMHelper;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Push notifications: registration with GCM and the push manager when the main screen is reached,
 * unregistration, a received push, and the push manager's information broadcasts.
 */
public class PushNotificationsTest extends AppTestCase {

    /**
     * Package the app registers under: it is appended to the device id before hashing the
     * application udid, and it is the only entry expected among the registered applications.
     */
    private static final String PACKAGE = "com.lanranor.android";

    @Test
    public void reachingTheMainScreenRegistersTheDeviceWithGcmAndThePushManager() throws Exception {
        openMainScreen();

        Application app = RuntimeEnvironment.getApplication();
        String deviceId = deviceId();
        List<Device> devices = mServer.getDevices();
        assertEquals(1, devices.size());
        Device device = devices.get(0);
        // The server gets hashes, not the raw id. The MAC address field holds md5(id), and the
        // udid is the hash of the id followed by the package, so an id "abc" is hashed as
        // "abccom.lanranor.android".
        assertEquals(md5(deviceId), device.mMacAddress);
        assertEquals(md5(deviceId + PACKAGE), device.mApplicationUdid);
        assertEquals(PACKAGE, device.mApplicationBundleName);
        // The registration id sent to the server must be the one GCMRegistrar kept on the device.
        assertEquals(GCMRegistrar.getRegistrationId(app), device.mRegistrationId);
        assertEquals(Locale.getDefault().getLanguage(), device.mMessage.get("language"));
        assertEquals("Android", device.mMessage.get("deviceOs"));
        assertEquals(Build.MODEL, device.mMessage.get("deviceModel"));
        assertEquals("1.0", device.mMessage.get("applicationVersion"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
    }

    @Test
    public void unregisteringDropsTheDeviceFromThePushManager() throws Exception {
        OBActivity main = openMainScreen();

        // runNextService asserts each service's class, so unregistering must start the GCM service
        // first and the server service next; running both is what empties the server's device
        // list.
        GCMHelper.unregister(main);
        runNextService(GCMIntentService.class);
        runNextService(GCMServerIntentService.class);

        assertTrue(mServer.getDevices().isEmpty());
        assertFalse(GCMRegistrar.isRegistered(main));
        assertFalse(GCMRegistrar.isRegisteredOnServer(main));
    }

    @Test
    public void aPushShowsANotificationThatOpensItsAlertInTheApp() throws Exception {
        openMainScreen();
        Application app = RuntimeEnvironment.getApplication();
        // The push is handed straight to the GCM service as a RECEIVE intent, with no broadcast
        // receiver involved; the current time makes the collapse key unique.
        runService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("alert", "Bob commented on Spring in the garden")
                .putExtra("title", "New comment")
                .putExtra("collapse_key", String.valueOf(System.currentTimeMillis()))
                .putExtra("extras", "{\"post\":102}"));

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("New comment", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Bob commented on Spring in the garden",
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // Sending the notification's PendingIntent only records an activity start, so the test
        // builds OBActivity from that intent to see the alert it shows.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(OBActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(OBActivity.class, opened).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New comment", shadowOf(dialog).getTitle());
        assertEquals("Bob commented on Spring in the garden", shadowOf(dialog).getMessage());
    }

    @Test
    public void deviceInformationRegisteredApplicationsAndGcmErrorsAreBroadcast() throws Exception {
        OBActivity main = openMainScreen();

        // Each GCMHelper request starts one server service run, which must run before the next
        // request so that the queue order matches runNextService's checks.
        GCMHelper.getInformation(main);
        runNextService(GCMServerIntentService.class);
        GCMHelper.getRegisteredApplications(main);
        runNextService(GCMServerIntentService.class);
        // A registration error is delivered as a REGISTRATION intent carrying an "error" extra,
        // which should come back out as an UPDATE_INTENT broadcast.
        runService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("error", "SERVICE_NOT_AVAILABLE"));

        String deviceId = deviceId();
        Intent information = lastBroadcast(GCMHelper.GET_INFORMATION_INTENT);
        assertEquals(deviceId, information.getStringExtra(GCMHelper.EXTRA_DEVICE_ID));
        assertEquals(md5(deviceId), information.getStringExtra(GCMHelper.EXTRA_MD5_DEVICE_ID));
        assertEquals(md5(deviceId + PACKAGE), information.getStringExtra(GCMHelper.EXTRA_APPLICATION_UDID));
        assertArrayEquals(new String[] {PACKAGE}, lastBroadcast(GCMHelper.GET_REGISTERED_APPLICATIONS_INTENT)
                .getStringArrayExtra(GCMHelper.EXTRA_REGISTERED_APPLICATIONS));
        assertEquals("SERVICE_NOT_AVAILABLE", lastBroadcast(GCMHelper.UPDATE_INTENT).getStringExtra(GCMHelper.EXTRA_ERROR));
    }

    /** Signs alice in and reaches the main screen from the launcher, then runs the registration. */
    private OBActivity openMainScreen() throws Exception {
        OBActivity main = startMainScreen().get();
        // Registration runs after the main screen is up: the GCM service first, then the server
        // service, after which the stub server holds the device.
        runNextService(GCMIntentService.class);
        runNextService(GCMServerIntentService.class);
        return main;
    }

    /** Runs the service the app started last, as the system would. */
    private static void runNextService(Class<? extends IntentService> expected) throws Exception {
        // Takes the next recorded start off the queue, so each start is handled once; null means
        // the app started nothing more.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        runService(expected, intent);
    }

    private static void runService(Class<? extends IntentService> serviceClass, Intent intent) throws Exception {
        // Setting the component lets runService also accept a bare intent, such as the hand-made
        // push in the push test.
        intent.setClassName(RuntimeEnvironment.getApplication(), serviceClass.getName());
        IntentService service = Robolectric.buildService(serviceClass, intent).create().get();
        // onHandleIntent is protected, so it is looked up on IntentService and made accessible;
        // invoke still dispatches to the subclass's override and runs it synchronously, not on the
        // service's worker thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        idle();
    }

    private static Intent lastBroadcast(String action) {
        // Keeps the last match, so when an action was broadcast more than once, the newest intent
        // is the one checked.
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        assertNotNull("no broadcast " + action, last);
        return last;
    }

    /** The device identifier the push service keeps in the app's notification preferences. */
    private static String deviceId() {
        // Reads the preferences file named after the package plus ".notifications"; returns null
        // if the push service stored no id.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.lanranor.android.notifications",
                Context.MODE_PRIVATE).getString(GCMHelper.KEY_DEVICE_ID, null);
    }

    private static String md5(String text) throws Exception {
        // getBytes uses the platform's default charset, which must match what the app hashed for
        // non-ASCII ids to compare equal.
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        // Signum 1 reads the digest as a positive number, and %032x pads it to 32 hex digits, so a
        // digest whose first byte is 0x0a prints as "0a…" and not "a…".
        return String.format("%032x", new BigInteger(1, digest));
    }
}
