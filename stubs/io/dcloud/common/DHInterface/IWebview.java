// Stand-in for the hybrid runtime's page (io.dcloud), which can't be had here: it receives the
// callbacks that JSUtil hands on for its JavaScript.
package io.dcloud.common.DHInterface;

import org.json.JSONObject;

public interface IWebview {
    void execCallback(String callbackId, int status, JSONObject payload, boolean keepCallback);
}
