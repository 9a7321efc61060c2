/*
 * Base for receivers told of each discovered Bluetooth device.
 */
package com.dorrivex.sofo.app2.control2.Listener;

import android.bluetooth.BluetoothDevice;

public abstract class OnDeviceDiscoverListener {

	public abstract void onDiscover(BluetoothDevice device);

}
