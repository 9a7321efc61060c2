/*
 * Runs HTTP GETs against the vendor server, each on a new background thread, and delivers the
 * result to the listener on the main looper through one shared Handler. getServer reads the
 * sofo.server system property at every call and falls back to DEFAULT_SERVER. getBin asks for the
 * newest firmware information and downUpdateFile fetches a file's bytes. Each request gets a fresh
 * HttpClient from newClient with 5-second connect and read timeouts, and releases its connection
 * in finally whether the request succeeded or failed.
 */
package com.dorrivex.sofo.app2.control.Helper;

import android.os.Handler;
import android.os.Looper;

import com.android.http.RequestManager;
import com.dorrivex.sofo.app2.control2.Listener.OnDownloadCallBackListener;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * 网络请求辅助类：在后台线程请求，在主线程回调
 */
public class HttpHelper {
    /**
     * 服务器地址，可由系统属性 sofo.server 指定
     */
    public static final String DEFAULT_SERVER = "https://api.vendor.example";

    /**
     * Milliseconds, used by newClient for both the connection timeout and the socket read timeout.
     */
    private static final int TIMEOUT = 5000;

    /**
     * Bound to the main looper when the class loads; every success and failure callback is posted
     * through it, so listeners get results on the main thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String getServer() {
        // Read again at each call rather than cached, so a test can point requests at a local
        // server by setting the property before it calls.
        return System.getProperty("sofo.server", DEFAULT_SERVER);
    }

    /**
     * 获取最新固件信息
     */
    public static void getBin(final RequestManager.RequestListener listener) {
        final String url = getServer() + "/apis.php/Index/getBin";
        // Runs on the caller's thread, before the background thread starts, and so before any
        // onSuccess or onError.
        listener.onRequest();
        new Thread(new Runnable() {
            @Override
            public void run() {
                GetMethod method = new GetMethod(url);
                try {
                    // A non-200 status is not an exception here: it reaches onError on the main
                    // thread with its code, e.g. 404 becomes "HTTP 404" with code 404.
                    final int code = newClient().executeMethod(method);
                    final String body = method.getResponseBodyAsString();
                    final Map<String, String> headers = new HashMap<>();
                    // A header name that appears more than once keeps only its last value in the
                    // map.
                    for (Header header : method.getResponseHeaders())
                        headers.put(header.getName(), header.getValue());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (code == HttpStatus.SC_OK)
                                listener.onSuccess(body, headers, url, code);
                            else
                                listener.onError("HTTP " + code, url, code);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Network errors and timeouts arrive with code -1; String.valueOf
                            // turns a null message into the text "null".
                            listener.onError(String.valueOf(e.getMessage()), url, -1);
                        }
                    });
                } finally {
                    method.releaseConnection();
                }
            }
        }).start();
    }

    /**
     * 下载升级文件
     */
    public static void downUpdateFile(final String url, final OnDownloadCallBackListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GetMethod method = null;
                try {
                    method = new GetMethod(url);
                    int code = newClient().executeMethod(method);
                    // Unlike getBin, a non-200 status is thrown, so it reaches onFailure as "下载失败
                    // HTTP " plus the code.
                    if (code != HttpStatus.SC_OK)
                        throw new Exception("下载失败 HTTP " + code);
                    // The whole body is held in memory and handed to the listener in one piece.
                    final byte[] bytes = method.getResponseBody();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(bytes);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(String.valueOf(e.getMessage()));
                        }
                    });
                } finally {
                    // method is still null only if the GetMethod constructor threw, for example on
                    // a malformed url.
                    if (method != null)
                        method.releaseConnection();
                }
            }
        }).start();
    }

    /**
     * A new client per request, so the background threads share no connection state.
     */
    private static HttpClient newClient() {
        HttpClient client = new HttpClient();
        client.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT);
        client.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT);
        return client;
    }
}
