// Stand-in for Capacitor's WebViewListener, which can't be had here: only what MainActivity calls.
package com.getcapacitor;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

public abstract class WebViewListener {

    /** Returns true when the listener handled the dead render process. */
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        return false;
    }
}
