package com.talvolix.aiservices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String APP = "https://localhost/";

    /** MainActivity's counters outlive a test, the clock doesn't: each test runs a day later. */
    private static long sClock;

    private ActivityController<MainActivity> screen;

    @Before
    public void launch() {
        SystemClock.setCurrentTimeMillis(sClock += 86_400_000);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static WebView webView(ActivityController<MainActivity> screen) {
        return (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String url(ActivityController<MainActivity> screen) {
        return shadowOf(webView(screen)).getLastLoadedUrl();
    }

    private static boolean renderGone(WebView webView, RenderProcessGoneDetail detail) {
        return shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, detail);
    }

    @Test
    public void startLoadsTheWebAppAndHandsRenderGoneToMainActivity() {
        assertEquals(APP, url(screen));
        assertTrue(renderGone(webView(screen), null));
    }
}
