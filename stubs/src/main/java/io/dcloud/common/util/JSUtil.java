/*
 * Stand-in for the DCloud 5+ runtime's JSUtil: wraps a plugin's result as the page's value,
 * and hands each callback to the IWebview it is given.
 */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;

    public static String wrapJsVar(boolean value) {
        return String.valueOf(value);
    }

    public static String wrapJsVar(String value, boolean isString) {
        return isString ? JSONObject.quote(value) : value;
    }

    public static String wrapJsVar(JSONObject value) {
        return value.toString();
    }

    public static String wrapJsVar(JSONArray value) {
        return value.toString();
    }

    public static void execCallback(IWebview webview, String callbackId, String message, int status,
                                    boolean isJson, boolean keepCallback) {
        if (webview != null) {
            webview.onCallback(callbackId, message, status, isJson, keepCallback);
        }
    }
}
