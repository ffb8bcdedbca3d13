/*
 * Drives MainActivity through Robolectric by firing WebView render-process-gone events by hand,
 * then running the main looper to carry out the step the activity defers. The tests check how the
 * deaths counted within MainActivity.RENDER_GONE_WINDOW_MS lead to an outcome: the first two
 * recreate the screen, the third shows the offline page once, and a fourth finishes the screen.
 * Those counts carry over from one activity instance to the next, so each test moves the clock
 * forward in launch() before it builds a fresh screen.
 */
package com.talvolix.aiservices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String APP = "https://localhost/";
    private static final String OFFLINE = APP + "offline.html";

    /** MainActivity's counters outlive a test, the clock doesn't: each test runs a day later. */
    private static long sClock;

    private ActivityController<MainActivity> screen;

    @Before
    public void launch() {
        // A step of 86,400,000 ms is one day, far beyond the counting window, so no earlier test's
        // deaths are still counted.
        SystemClock.setCurrentTimeMillis(sClock += 86_400_000);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static WebView webView(ActivityController<MainActivity> screen) {
        // The content view's first child is the WebView only because the Bridge stub passes the
        // WebView itself to setContentView.
        return (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String url(ActivityController<MainActivity> screen) {
        return shadowOf(webView(screen)).getLastLoadedUrl();
    }

    private static boolean renderGone(WebView webView, RenderProcessGoneDetail detail) {
        // Calls the client directly, so the result is whatever the Bridge's listeners return for
        // this view.
        return shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, detail);
    }

    /** Kills the current screen's render process, then runs the deferred step. */
    private void die(int times) {
        for (int i = 0; i < times; i++) {
            // A null detail stands for a death with no details.
            assertTrue(renderGone(webView(screen), null));
            // Recreation or finishing is posted to the main looper, so nothing changes until it is
            // idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startLoadsTheWebAppAndHandsRenderGoneToMainActivity() {
        assertEquals(APP, url(screen));
        assertTrue(renderGone(webView(screen), null));
    }

    @Test
    public void firstAndSecondDeathDestroyTheWebViewAndRecreateTheScreen() {
        for (boolean crashed : new boolean[] {true, false}) {
            WebView deadView = webView(screen);
            assertTrue(renderGone(deadView, new RenderProcessGoneDetail() {
                public boolean didCrash() {
                    return crashed;
                }

                public int rendererPriorityAtExit() {
                    return 0;
                }
            }));
            // The dead view is detached and destroyed before the looper runs, so only the new
            // screen is deferred.
            assertNull(deadView.getParent());
            assertTrue(shadowOf(deadView).wasDestroyCalled());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(APP, url(screen));
        }
        // The first event is logged as "(crash)" and the second as "(killed)", following
        // didCrash().
        assertTrue(ShadowLog.getLogsForTag("AisRenderGone").get(0).msg.contains("(crash)"));
        assertTrue(ShadowLog.getLogsForTag("AisRenderGone").get(1).msg.contains("(killed)"));
    }

    @Test
    public void thirdDeathOpensTheOfflinePageOnce() {
        die(3);
        assertEquals(OFFLINE, url(screen));
        // The new screen loads the app again, so the offline page appears only for the third
        // death.
        screen.recreate();
        assertEquals(APP, url(screen));
    }

    @Test
    public void fourthDeathClosesTheScreen() {
        die(3);
        MainActivity last = screen.get();
        die(1);
        // The fourth death leaves the same instance in place, finishing rather than recreated.
        assertSame(last, screen.get());
        assertTrue(last.isFinishing());
    }

    @Test
    public void deathsCountFromTheFirstInTheWindow() {
        long first = SystemClock.elapsedRealtime();
        die(1);
        SystemClock.setCurrentTimeMillis(first + MainActivity.RENDER_GONE_WINDOW_MS);
        // The second death, at 60 s, still counts; the third, just after it, counts 1 again.
        die(3);
        assertEquals(APP, url(screen));
        // Counts go 1, 2, 1, 2, and this death makes 3, which opens the offline page.
        die(1);
        assertEquals(OFFLINE, url(screen));
    }

    @Test
    public void eventsForAHandledFinishingOrDestroyedScreenAreNotCounted() {
        WebView first = webView(screen);
        assertTrue(renderGone(first, null));
        // A second event for a screen already handled is still claimed but is not counted.
        assertTrue(renderGone(first, null));
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().finish();
        die(1);
        // A destroyed screen still claims the event, but it is not counted.
        assertTrue(renderGone(webView(Robolectric.buildActivity(MainActivity.class).setup().destroy()), null));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        die(2);
        assertEquals(OFFLINE, url(screen));
    }

    @Test
    public void lateStepOnAFinishingScreenDoesNothingAndDropsTheOfflinePage() {
        die(2);
        MainActivity third = screen.get();
        assertTrue(renderGone(webView(screen), null));
        third.finish();
        // The deferred step finds the screen finishing, so no new screen is made.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(third, screen.get());
        // The next screen loads the app, not the offline page.
        assertEquals(APP, url(Robolectric.buildActivity(MainActivity.class).setup()));
    }
}
