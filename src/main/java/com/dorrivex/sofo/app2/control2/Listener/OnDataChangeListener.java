/*
 * Callback reporting, as a flag, whether some data has changed.
 */
package com.dorrivex.sofo.app2.control2.Listener;

public interface OnDataChangeListener {
	public abstract void onDataChagne(boolean change);
}
