// Stand-in for Capacitor's Bridge, which can't be had here: only what MainActivity calls.
package com.getcapacitor;

import android.app.Activity;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Bridge {

    private static final String APP_URL = "https://localhost/";

    private final WebView webView;
    private String errorUrl;

    private Bridge(Activity activity, List<WebViewListener> listeners) {
        webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                boolean handled = false;
                for (WebViewListener listener : listeners) {
                    handled |= listener.onRenderProcessGone(view, detail);
                }
                return handled;
            }
        });
        // Here the WebView is the direct content view, whereas Capacitor's BridgeActivity inflates
        // its own layout that holds the WebView.
        activity.setContentView(webView);
        try (InputStream config = activity.getAssets().open("capacitor.config.json")) {
            JSONObject server = new JSONObject(new String(config.readAllBytes())).optJSONObject("server");
            String errorPath = server == null ? null : server.optString("errorPath", null);
            errorUrl = errorPath == null ? null : APP_URL + errorPath;
        } catch (Exception e) {
            // No config: no error page.
        }
        Log.i("Capacitor", "Loading app at " + APP_URL);
        webView.loadUrl(APP_URL);
    }

    public WebView getWebView() {
        return webView;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    public static class Builder {

        private final Activity activity;
        private final List<WebViewListener> listeners = new ArrayList<>();

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder addWebViewListener(WebViewListener listener) {
            listeners.add(listener);
            return this;
        }

        public Bridge create() {
            return new Bridge(activity, new ArrayList<>(listeners));
        }
    }
}
