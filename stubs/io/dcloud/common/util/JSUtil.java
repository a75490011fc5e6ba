// Stand-in for the hybrid runtime's JS bridge helper (io.dcloud), which can't be had here: it hands
// each callback on to the page that the call came from.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public final class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    private JSUtil() {
    }

    public static void execCallback(
            IWebview webview, String callbackId, JSONObject payload, int status, boolean keepCallback) {
        webview.execCallback(callbackId, status, payload, keepCallback);
    }
}
