/*
 * Callback receiving a Bluetooth version as a double, or an error.
 */
package com.dorrivex.sofo.app2.control2.Listener;

public interface OnBluetoothVersionListener {
	public void onSuccess(double version);

	public void onError();

}
