package com.talvolix.aiservices;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "AisRenderGone";

    /** Window in which render-process deaths are counted. The counter is process-level. */
    static final long RENDER_GONE_WINDOW_MS = 60_000;

    /** More than this many render-process deaths inside the window close the screen. */
    static final int RENDER_GONE_LIMIT = 3;

    /**
     * Static, so the count survives recreate() and carries over to the next MainActivity; it is
     * lost only when the process ends.
     */
    private static long sWindowStartMs = 0L;
    private static int sGoneInWindow = 0;

    /**
     * Set when the counter reaches exactly RENDER_GONE_LIMIT: the next created
     * MainActivity (the recreated screen) loads the offline page. One-shot - cleared
     * as soon as the next MainActivity is created.
     */
    private static boolean sOpenOfflinePage = false;

    /**
     * Per-activity guard: onRenderProcessGone may be delivered more than once
     * for the same screen.
     */
    private boolean renderGoneHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The listener must be attached to the bridge builder before super.onCreate().
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(
                    WebView failedWebView,
                    RenderProcessGoneDetail detail
            ) {
                return handleRenderGone(failedWebView, detail);
            }
        });
        super.onCreate(savedInstanceState);

        // The screen was recreated after the limit was reached: switch to the
        // offline page. The flag is cleared right away.
        if (sOpenOfflinePage) {
            sOpenOfflinePage = false;
            showOfflinePage();
        }
    }

    /**
     * Handles a dead render process: the dead WebView is detached and destroyed, then
     * the screen is recreated, switched to the offline page, or closed, depending on
     * how many deaths happened inside the window.
     */
    private boolean handleRenderGone(
            WebView failedWebView,
            RenderProcessGoneDetail detail
    ) {
        // A crash is only reported on API >= 26; everything else is treated as killed.
        String cause = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && detail != null && detail.didCrash() ? "crash" : "killed";

        // Repeated render-gone events for this screen are only logged.
        if (renderGoneHandled || isFinishing() || isDestroyed()) {
            Log.w(TAG, "render process gone (" + cause + "): this screen is already being replaced");
            return true;
        }
        // Set before counting, so repeated events for this screen never raise the counter.
        renderGoneHandled = true;

        long now = SystemClock.elapsedRealtime();
        // Deaths are counted from the first death in the window, not a sliding span. Deaths at 0
        // s, 20 s and 50 s give 3 and open the offline page; a fourth at 55 s gives 4 and closes.
        // A death at 61 s or later restarts the count at 1.
        if (sGoneInWindow == 0 || now - sWindowStartMs > RENDER_GONE_WINDOW_MS) {
            // First death, or the window has expired: reset the counter and
            // open the window at this death.
            sWindowStartMs = now;
            sGoneInWindow = 0;
        }
        sGoneInWindow++;

        // Detach and destroy the dead WebView first.
        ViewParent parent = failedWebView != null ? failedWebView.getParent() : null;
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(failedWebView);
        }
        if (failedWebView != null) {
            // The WebView is unusable after destroy(); only the recreated screen gets a new one.
            failedWebView.destroy();
        }

        // Reached only at 4 or more deaths in the window.
        boolean closeScreen = sGoneInWindow > RENDER_GONE_LIMIT;
        if (closeScreen) {
            Log.w(TAG, "render process gone (" + cause + "), " + sGoneInWindow
                    + " in " + RENDER_GONE_WINDOW_MS + " ms: closing the screen");
        } else if (sGoneInWindow == RENDER_GONE_LIMIT) {
            // The recreated MainActivity will load the offline page.
            sOpenOfflinePage = true;
            Log.w(TAG, "render process gone (" + cause + "), " + sGoneInWindow
                    + " in " + RENDER_GONE_WINDOW_MS + " ms: opening the offline page");
        } else {
            Log.w(TAG, "render process gone (" + cause + "), " + sGoneInWindow
                    + " in " + RENDER_GONE_WINDOW_MS + " ms: recreating the screen");
        }

        // Deferred by one main-loop pass, outside the current callback.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isFinishing() || isDestroyed()) {
                // The screen is already going away: drop the pending offline page.
                sOpenOfflinePage = false;
                return;
            }
            if (closeScreen) {
                finish();
            } else {
                recreate();
            }
        });
        // Returning true reports the dead renderer as handled by this screen.
        return true;
    }

    /**
     * Loads the bridge's error URL into the WebView; closes the screen if there is none.
     */
    private void showOfflinePage() {
        if (bridge == null || bridge.getWebView() == null) {
            // With no bridge or WebView, the flag is already cleared, so this screen shows no
            // offline page.
            return;
        }
        String offlineUrl = bridge.getErrorUrl();
        if (offlineUrl == null) {
            finish();
            return;
        }
        bridge.getWebView().loadUrl(offlineUrl);
    }
}
