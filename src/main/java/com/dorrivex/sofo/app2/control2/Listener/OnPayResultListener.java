/*
 * Callback invoked when a payment result arrives, carrying no data.
 */
package com.dorrivex.sofo.app2.control2.Listener;

public interface OnPayResultListener {
	public abstract void onResult();
}
