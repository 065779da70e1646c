/*
 * Walks the app from its launcher screen as a user would and prints each screen reached instead of
 * asserting. It starts the splash activity, polls the main looper until that activity has started
 * another, and moves on with next. On the sign-in screen it fills in credentials, taps the button,
 * and either prints an alert's message and stops or moves on. On the main screen it prints the
 * toolbar and timeline rows, flattened by rowText.
 */
package com.lanranor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanranor.android.activities.SignInActivity;
import com.lanranor.android.activities.SplashscreenActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the stand-in server and the app's launcher activity under Robolectric, as the host does,
 * and prints the screens it reaches: on the sign-in screen it signs in (system properties user and
 * password, default alice / alice-pass), then prints the main screen's toolbar and the timeline's
 * rows. Not a test (the suite runs *Test classes only):
 * {@code mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Duser=bob -Dpassword=bob-pass]}
 */
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        // setup drives the activity through create, start and resume, so the launcher's own
        // start-up work begins here.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(SplashscreenActivity.class).setup();
        print(screen.get());
        // The wait uses peek, so the started intent stays queued for next to take.
        waitFor("the screen after the launcher", () -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        ActivityController<? extends Activity> next = next(screen);
        print(next.get());

        if (next.get() instanceof SignInActivity) {
            String user = System.getProperty("user", "alice");
            String password = System.getProperty("password", "alice-pass");
            System.out.println("  signing in as " + user);
            Activity signIn = next.get();
            ((EditText) signIn.findViewById(R.id.username)).setText(user);
            ((EditText) signIn.findViewById(R.id.password)).setText(password);
            ArrayList<View> buttons = new ArrayList<View>();
            // The button is found by its visible label rather than an id; get(0) takes the first
            // match.
            signIn.getWindow().getDecorView().findViewsWithText(buttons, signIn.getString(R.string.btn_sign_in),
                    View.FIND_VIEWS_WITH_TEXT);
            buttons.get(0).performClick();
            // Sign-in ends by either starting a screen or showing an alert, so either one ends the
            // wait.
            waitFor("the main screen or a dialog", () -> shadowOf(signIn).peekNextStartedActivity() != null
                    || alert() != null);
            if (alert() != null) {
                System.out.println("  dialog: " + shadowOf(alert()).getMessage());
                return;
            }
            next = next(next);
            print(next.get());
        }

        if (next.get() instanceof OBActivity) {
            OBActivity main = (OBActivity) next.get();
            System.out.println("  toolbar: " + rowText(main.findViewById(R.id.toolbar)));
            // Rows arrive asynchronously, so the wait needs the list present and non-empty before
            // it is read.
            waitFor("the timeline", () -> timeline(main) != null && timeline(main).getAdapter().getCount() > 0);
            ListView list = timeline(main);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  row: " + rowText(list.getAdapter().getView(i, null, list)));
            }
        }
    }

    /** Shows the activity the screen started, after stopping the screen (destroyed if it finished). */
    private static ActivityController<? extends Activity> next(ActivityController<? extends Activity> screen)
            throws Exception {
        // Unlike peek, get removes the intent from the queue, so a later wait sees only newer
        // starts.
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        screen.pause().stop();
        // Only a screen that finished is destroyed; one that did not stays stopped behind the
        // next.
        if (screen.get().isFinishing()) {
            screen.destroy();
        }
        // The class comes from the intent's component name, so any target is built with the intent
        // it was started with.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static ListView timeline(OBActivity main) {
        return (ListView) main.findViewById(R.id.container).findViewById(android.R.id.list);
    }

    private static void print(Activity screen) {
        System.out.println("screen: " + screen.getClass().getSimpleName());
    }

    private static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so it is excluded here; a dialog no longer showing
        // also counts as none.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                ? (AlertDialog) dialog : null;
    }

    /** The texts the row shows, separated by " | ". */
    private static String rowText(View view) {
        // Views that are not visible add nothing, so the output matches what is on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are flattened recursively and empty results are skipped, so no stray
                // separators appear; for example, child texts A, empty and B give "A | B".
                String child = rowText(group.getChildAt(i));
                if (child.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
