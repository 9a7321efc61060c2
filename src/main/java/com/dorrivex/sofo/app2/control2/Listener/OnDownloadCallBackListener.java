/*
 * Callback delivering downloaded bytes, or an error message on failure.
 */
package com.dorrivex.sofo.app2.control2.Listener;

public interface OnDownloadCallBackListener {
    public void onSuccess(byte[] bytes);

    public void onFailure(String error);
}
