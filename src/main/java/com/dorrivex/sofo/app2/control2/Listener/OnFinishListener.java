/*
 * Single-method callback invoked when some operation finishes.
 */
package com.dorrivex.sofo.app2.control2.Listener;

public interface OnFinishListener {
	public abstract void onFinish();
}
