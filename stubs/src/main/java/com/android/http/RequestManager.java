/*
 * Stand-in for the RequestManager HTTP library's listener type (not served by any registry):
 * only the RequestListener that the project's OnCallBackListener implements.
 */
package com.android.http;

import java.util.Map;

public class RequestManager {

    public interface RequestListener {
        void onRequest();

        void onSuccess(String response, Map<String, String> headers, String url, int statusCode);

        void onError(String errorMsg, String url, int statusCode);
    }
}
