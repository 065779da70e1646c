/*
 * Tests the account screens under Robolectric by walking them as a user would. show builds each
 * screen and pauses, stops or destroys the ones under it, roughly like the system's back stack,
 * and next follows the intent the previous screen recorded. mScreens keeps every screen shown and
 * mStopped the ones already stopped, so each lifecycle step runs at most once per screen. Requests
 * to the stub server finish in the background, so tests poll with waitFor before checking dialogs,
 * toasts and stored session state, which they find by their resource text.
 */
package com.lanranor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.lanranor.android.AppTestCase;
import com.lanranor.android.OBActivity;
import com.lanranor.android.R;
import com.lanranor.android.model.LoginManager;
import com.lanranor.android.model.WebServicesManager;
import com.lanranor.stubs.server.Records.User;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the app and the account screens: splash, sign in, sign up, lost password, sign out.
 */
public class AccountTest extends AppTestCase {

    /** The screens shown so far, and those of them stopped. */
    private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<ActivityController<? extends Activity>>();
    /**
     * Set.add returns false for an activity already present, which is what keeps show from pausing
     * and stopping the same screen twice.
     */
    private final Set<Activity> mStopped = new HashSet<Activity>();

    // 1 start

    @Test
    public void storedSessionOpensMainScreenWithTheUsersBlog() throws Exception {
        storeSession("alice");
        // launch waits until the splash has started a screen; next then requires that screen to be
        // the main one.
        OBActivity main = next(launch(), OBActivity.class);
        assertEquals("alice.localhost", WebServicesManager.getInstance(main).getCurrentBlog().getHostname());
    }

    @Test
    public void startWithoutSessionOpensSignInAndWithoutBlogSaysSo() throws Exception {
        next(launch(), SignInActivity.class);

        // the app starts again, with a session for a user without blog
        resetApp();
        // An owner id of -1 matches no user, so bob is left without a blog.
        mServer.getBlog("bob.localhost").mUserId = -1;
        storeSession("bob");
        show(SplashscreenActivity.class, null);
        waitFor("no blog dialog", () -> dialogMessages().contains(text(R.string.dialog_message_no_blog_found)));
        // The application recorded no activity start, so the splash stays on its dialog and opens
        // nothing.
        assertNull(nextStarted());
    }

    @Test
    public void revokedTokenAtStartOpensSignInOnlyAndClearsSession() throws Exception {
        storeSession("alice");
        mServer.revokeTokens("alice");
        SplashscreenActivity splash = show(SplashscreenActivity.class, null);
        // The test waits both for the splash to finish and for the blog request to end, so that
        // the sign-out is complete before idle and the checks.
        waitFor("sign out", () -> splash.isFinishing() && !WebServicesManager.getInstance(splash).isGettingUserBlogs());
        idle();
        next(splash, SignInActivity.class);
        // Only sign-in was opened: no main screen was started before or after it.
        assertNull(nextStarted());
        assertSignedOut();
    }

    // 2 sign in

    @Test
    public void signInStoresSessionAndOpensMainScreen() throws Exception {
        SignInActivity signIn = next(launch(), SignInActivity.class);
        OBActivity main = signIn(signIn, "alice", "alice-pass");
        LoginManager login = LoginManager.getInstance(main);
        assertTrue(login.isAuthentified());
        assertEquals(String.valueOf(mServer.getUser("alice").mId), login.getUserIdentifier());
        // get(0) assumes the sign-in created the server's only token; it must belong to alice, and
        // its key must be the one stored on the device.
        assertEquals(mServer.getUser("alice").mId, mServer.getTokens().get(0).mUserId);
        assertEquals(mServer.getTokens().get(0).mKey, login.getAccessTokenKey());
        assertEquals("alice.localhost", WebServicesManager.getInstance(main).getCurrentBlog().getHostname());
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPassword() throws Exception {
        SignInActivity signIn = next(launch(), SignInActivity.class);
        // Each empty field is refused with its own toast, username first: with both empty, the
        // username message is the one shown.
        clickSignIn(signIn, "", "");
        assertEquals(text(R.string.username_required), ShadowToast.getTextOfLatestToast());
        clickSignIn(signIn, "alice", "");
        assertEquals(text(R.string.password_required), ShadowToast.getTextOfLatestToast());

        clickSignIn(signIn, "alice", "wrong");
        String failed = text(R.string.dialog_message_authentication_failed);
        waitFor("authentication failed dialog", () -> dialogMessages().contains(failed));
        // After the request ends, idle lets any posted work run, so the count below would catch
        // the failure dialog being shown twice.
        waitFor("request done", () -> !WebServicesManager.getInstance(signIn).isAuthenticating());
        idle();
        assertEquals(1, dialogMessages().stream().filter(failed::equals).count());
        assertFalse(LoginManager.getInstance(signIn).isAuthentified());

        // The negative button of the failure dialog leads to the lost-password screen.
        alert(failed).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        next(signIn, LostPasswordActivity.class);
    }

    // 3 sign up

    @Test
    public void signUpPageResultSignsInTheNewUser() throws Exception {
        SignInActivity signIn = next(launch(), SignInActivity.class);
        clickView(signIn, R.string.btn_sign_up);
        // peek leaves the intent queued for next; the intent is kept so the sign-up result can
        // later be delivered against it.
        Intent request = shadowOf(signIn).peekNextStartedActivity();
        SignUpActivity signUp = next(signIn, SignUpActivity.class);

        WebView webView = (WebView) signUp.findViewById(R.id.webview);
        assertEquals(text(R.string.sign_up_production_url), shadowOf(webView).getLastLoadedUrl());
        Object bridge = shadowOf(webView).getJavascriptInterface("Authentication");
        for (String name : new String[] {"setUsername", "setPassword", "setAuthentication"}) {
            // The bridge methods need @JavascriptInterface, or a WebView on recent Android
            // versions would not expose them to the page.
            assertTrue(name, bridge.getClass().getMethod(name, String.class).isAnnotationPresent(JavascriptInterface.class));
        }

        // What the page does: its form posts to the server; the bridge then gets the form's values
        // (page started) and the text of the result page (page finished).
        String page = post(text(R.string.sign_up_production_url),
                "Signup_email=carol%40lanranor.test&Signup_password=carol-pass");
        // Removing the tags and unescaping &amp; gives the page's visible text, so
        // "<p>key=k&amp;x</p>" becomes "key=k&x".
        String pageText = page.replaceAll("<[^>]*>", "").replace("&amp;", "&");
        call(bridge, "setUsername", "carol@lanranor.test");
        call(bridge, "setPassword", "carol-pass");
        call(bridge, "setAuthentication", pageText);

        assertTrue(signUp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        User carol = mServer.getUser("carol@lanranor.test");
        LoginManager login = LoginManager.getInstance(signUp);
        assertEquals(String.valueOf(carol.mId), login.getUserIdentifier());
        // The result page begins with "key=<token>&", which shows that the stored token is the one
        // the page reported.
        assertTrue(pageText.startsWith("key=" + login.getAccessTokenKey() + "&"));

        // Handing RESULT_OK to sign-in as its activity result is what should make it start the
        // main screen.
        shadowOf(signIn).receiveResult(request, Activity.RESULT_OK, null);
        OBActivity main = next(signIn, OBActivity.class);
        // The new user's blog is fetched in the background, so it can still be null right after
        // the main screen appears.
        waitFor("the new user's blog", () -> WebServicesManager.getInstance(main).getCurrentBlog() != null);
        String hostname = WebServicesManager.getInstance(main).getCurrentBlog().getHostname();
        assertEquals(carol.mId, mServer.getBlog(hostname).mUserId);
    }

    // 4 lost password

    @Test
    public void lostPasswordForKnownEmailShowsSuccess() throws Exception {
        LostPasswordActivity lostPassword = show(LostPasswordActivity.class, null);
        sendLostPassword(lostPassword, "alice@lanranor.test");
        waitFor("success dialog", () -> dialogMessages().contains(text(R.string.dialog_message_retrieve_password_succeed)));
        // The server recorded exactly one reset, for alice's address.
        assertEquals("[alice@lanranor.test]", mServer.getPasswordResets().toString());
    }

    @Test
    public void lostPasswordRefusesEmptyAndUnknownEmail() throws Exception {
        LostPasswordActivity lostPassword = show(LostPasswordActivity.class, null);
        sendLostPassword(lostPassword, "");
        assertEquals(text(R.string.email_required), ShadowToast.getTextOfLatestToast());

        sendLostPassword(lostPassword, "nobody@lanranor.test");
        waitFor("request done", () -> !WebServicesManager.getInstance(lostPassword).isRetrievingLostPassword());
        idle();
        // Exactly one alert is showing, and it is the failure message, not success.
        assertEquals("[" + text(R.string.dialog_message_retrieve_password_failed) + "]", dialogMessages().toString());
        assertTrue(mServer.getPasswordResets().isEmpty());
    }

    // 5 sign out

    @Test
    public void signOutFromSlideMenuReturnsToSignInAndBackLeaves() throws Exception {
        OBActivity main = signIn(next(launch(), SignInActivity.class), "alice", "alice-pass");

        // the slide menu's logout row
        tapSlideMenuButton(main);
        MenuActivity menu = next(main, MenuActivity.class);
        // Moving the main looper's clock forward lets the menu's delayed work run before its list
        // is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the menu slides open
        // The row is found by its label, entry 1 of the settings section's string array.
        clickRow(menu.getFragmentManager().findFragmentByTag("menu").getView(), text(R.array.menu_section_settings_items, 1));
        assertTrue(menu.isFinishing());
        SignInActivity signIn = next(menu, SignInActivity.class);
        assertSignedOut();

        // Back leaves the app: no signed-out main screen under sign-in
        signIn.onBackPressed();
        // Every screen shown, sign-in included, must be finishing once Back is pressed.
        for (ActivityController<? extends Activity> screen : mScreens) {
            assertTrue(screen.get().isFinishing());
        }
    }

    @Test
    public void refusedBlogOnMainScreenSignsOutToSignIn() throws Exception {
        storeSession("alice");
        SplashscreenActivity splash = launch();
        // alice.localhost now belongs to bob: alice's token gets 403 for it
        mServer.getBlog("alice.localhost").mUserId = mServer.getUser("bob").mId;
        OBActivity main = next(splash, OBActivity.class);
        waitFor("sign out", () -> main.isFinishing());
        next(main, SignInActivity.class);
        assertSignedOut();
    }

    /***** helpers *****/

    /**
     * Shows an activity as the system does: the screens under it are paused and stopped, those
     * that finished, or all for a CLEAR_TASK intent, destroyed.
     */
    private <T extends Activity> T show(Class<T> type, Intent intent) {
        // Runs over every screen shown before, including ones already destroyed; those fall
        // through both branches once they are stopped.
        for (ActivityController<? extends Activity> screen : mScreens) {
            Activity activity = screen.get();
            // A CLEAR_TASK intent finishes every screen below, so the next check destroys them
            // all.
            if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                activity.finish();
            }
            // A finishing screen is stopped first if it has not been, then destroyed; the
            // isDestroyed check stops a second destroy on later calls.
            if (activity.isFinishing() && !activity.isDestroyed()) {
                if (mStopped.add(activity)) {
                    screen.pause().stop();
                }
                screen.destroy();
            } else if (mStopped.add(activity)) {
                screen.pause().stop();
            }
        }
        // setup drives the new screen through create, start and resume, and makes it visible.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        mScreens.add(screen);
        return screen.get();
    }

    /** Shows the activity the given one started last. */
    private <T extends Activity> T next(Activity from, Class<T> expected) {
        // Taking the intent removes it from that activity's record, and showing with that same
        // intent keeps its extras and flags, CLEAR_TASK included.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return show(expected, next);
    }

    private static Intent nextStarted() {
        // Reads the application's record, which catches a start from any activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the launcher and waits for the screen it opens. */
    private SplashscreenActivity launch() throws Exception {
        SplashscreenActivity splash = show(SplashscreenActivity.class, null);
        // peek, not get, so that the caller's next can still take the intent.
        waitFor("next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    /** Signs in on the sign-in screen and returns the main screen it opens. */
    private OBActivity signIn(SignInActivity signIn, String username, String password) throws Exception {
        clickSignIn(signIn, username, password);
        waitFor("main screen", () -> shadowOf(signIn).peekNextStartedActivity() != null);
        return next(signIn, OBActivity.class);
    }

    private static void clickSignIn(SignInActivity signIn, String username, String password) {
        ((EditText) signIn.findViewById(R.id.username)).setText(username);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        clickView(signIn, R.string.btn_sign_in);
    }

    private static void sendLostPassword(LostPasswordActivity lostPassword, String email) {
        ((EditText) lostPassword.findViewById(R.id.email)).setText(email);
        clickView(lostPassword, R.string.btn_retrieve_password);
    }

    /** Clicks the view showing the text. */
    private static void clickView(Activity activity, int textId) {
        ArrayList<View> views = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(views, text(textId), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view must match, so an ambiguous label fails the test instead of clicking
        // the wrong view.
        assertEquals(1, views.size());
        views.get(0).performClick();
    }

    /** Clicks the row showing the text in the list of the view. */
    private static void clickRow(View view, String row) {
        ListView list = (ListView) view.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared with equals, so the adapter must hold the row labels as strings;
            // the click passes i as both the position and the id.
            if (row.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        fail("no row " + row);
    }

    private static void assertSignedOut() {
        assertFalse(LoginManager.getInstance(RuntimeEnvironment.getApplication()).isAuthentified());
        // The preferences file named after the app must be left with no entries at all.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(text(R.string.app_name), 0).getAll().isEmpty());
        assertNull(WebServicesManager.getInstance(RuntimeEnvironment.getApplication()).getAccessTokenKey());
    }

    /** The alert dialogs showing. */
    private static List<AlertDialog> alerts() {
        List<AlertDialog> alerts = new ArrayList<AlertDialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it is excluded to keep spinners out; dialogs
            // no longer showing are skipped too.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                alerts.add((AlertDialog) dialog);
            }
        }
        return alerts;
    }

    private static List<String> dialogMessages() {
        List<String> messages = new ArrayList<String>();
        for (AlertDialog dialog : alerts()) {
            messages.add(String.valueOf(shadowOf(dialog).getMessage()));
        }
        return messages;
    }

    private static AlertDialog alert(String message) {
        // Both lists come from the same walk over the shown dialogs, so their indexes line up; a
        // missing message gives index -1, and get then throws.
        return alerts().get(dialogMessages().indexOf(message));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(int arrayId, int index) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(arrayId)[index];
    }

    /** Calls a method of the page's bridge, as the WebView does. */
    private static void call(Object bridge, String name, String argument) throws Exception {
        Method method = bridge.getClass().getMethod(name, String.class);
        // Making the method accessible lets invoke work even when the bridge class itself isn't
        // public.
        method.setAccessible(true);
        method.invoke(bridge, argument);
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            // The body is decoded as UTF-8 whatever charset the response declares.
            return bytes.toString("UTF-8");
        }
    }
}
