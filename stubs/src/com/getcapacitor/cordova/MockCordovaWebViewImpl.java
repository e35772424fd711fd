// Stand-in for Capacitor's Cordova web view shim; only its eval bridge mode is used.
package com.getcapacitor.cordova;

import android.webkit.WebView;

import org.apache.cordova.NativeToJsMessageQueue;

public class MockCordovaWebViewImpl {

    /** Bridge mode that evaluates queued scripts in a WebView. */
    public static class CapacitorEvalBridgeMode {
        public WebView webView;

        /** Evaluates the script the queue hands out, if any. */
        public static void a(CapacitorEvalBridgeMode mode, NativeToJsMessageQueue queue) {
            String js = queue.popAndEncodeAsJs();
            if (js != null) {
                mode.webView.evaluateJavascript(js, null);
            }
        }
    }
}
