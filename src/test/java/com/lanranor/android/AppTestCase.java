package com.lanranor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.lanranor.android.activities.SplashscreenActivity;
import com.lanranor.android.model.DatabaseManager;
import com.lanranor.android.model.LoginManager;
import com.lanranor.android.model.WebServicesManager;
import com.lanranor.stubs.server.BlogServer;
import com.lanranor.stubs.server.Records.Token;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests that run the app against the stand-in server: starts the server once, reseeds
 * it before each test and drops the app's singletons, which would otherwise outlive the test's
 * application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected BlogServer mServer;

    @Before
    public void resetApp() throws Exception {
        mServer = BlogServer.start();
        mServer.reset();
        for (Class<?> singleton : new Class<?>[] {WebServicesManager.class, DatabaseManager.class, LoginManager.class}) {
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Image builds its Picasso once per JVM: here, on the main thread, not in a late callback
        // of a finished test.
        Class.forName("com.lanranor.android.model.objects.Image");
    }

    /** Runs the main looper until the condition holds, as the app's callbacks come back on it. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a session for the user as sign-in does, so the app starts signed in. */
    protected Token storeSession(String username) {
        Token token = mServer.issueToken(username);
        LoginManager loginManager = LoginManager.getInstance(RuntimeEnvironment.getApplication());
        loginManager.setUserIdentifier(String.valueOf(token.mUserId));
        loginManager.setAccessTokenKey(token.mKey);
        loginManager.setAccessTokenSecret(token.mSecret);
        return token;
    }

    /** Signs alice in and goes from the launcher to the main screen, as the app starts. */
    protected ActivityController<OBActivity> startMainScreen() throws Exception {
        storeSession("alice");
        final SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        waitFor("main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(OBActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(OBActivity.class, next).setup();
    }

    /** The header button of the screen that opens the slide menu. */
    protected static MenuItem slideMenuButton(Activity screen) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(R.string.menu_section_settings).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no slide menu button");
    }

    /** Taps the header button of the screen that opens the slide menu. */
    protected static void tapSlideMenuButton(Activity screen) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(slideMenuButton(screen).getItemId(), 0);
    }

    /** Creates and shows the activity the given one started last. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        if (!expected.getName().equals(next.getComponent().getClassName())) {
            fail("started " + next.getComponent().getClassName() + " instead of " + expected.getName());
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /**
     * Pauses the activities a test leaves resumed, so their fragments stop observing: a request of
     * theirs still running would otherwise answer into the next test, where the reseeded server no
     * longer knows its token, and the 401 would sign that test's user out.
     */
    @After
    public void pauseActivities() {
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
    }
}
