package com.lanranor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.lanranor.android.AppTestCase;
import com.lanranor.android.OBActivity;
import com.lanranor.android.model.WebServicesManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

    @Test
    public void storedSessionOpensMainScreenWithTheUsersBlog() throws Exception {
        storeSession("alice");
        final SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        waitFor("main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        OBActivity main = startNext(splash, OBActivity.class);
        assertEquals("alice.localhost", WebServicesManager.getInstance(main).getCurrentBlog().getHostname());
    }
}
