/*
 * Static wrapper around the default Bluetooth adapter for enabling checks, turning Bluetooth off
 * and running LE scans. It keeps a scanning flag that is set only by this class's own start and
 * stop calls.
 */
package com.dorrivex.sofo.app2.control.Helper;

import android.bluetooth.BluetoothAdapter;

/**
 * 蓝牙助手
 */

public class BluetoothHelper {
    /**
     * getDefaultAdapter returns null on devices without Bluetooth; isEnabled and close allow for
     * that.
     */
    private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private static boolean isScanning;

    private BluetoothHelper() {
    }

    /**
     * Returns the result of disable() only when the adapter is on; an adapter that is already off,
     * or any exception, gives false.
     */
    public static boolean close() {
        try {
            if (isEnabled())
                return mBluetoothAdapter.disable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public static void startScan(BluetoothAdapter.LeScanCallback mLeScanCallback) {
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        // The flag changes only through startScan and stopScan, so scans started or stopped
        // elsewhere are not reflected here.
        isScanning = true;
    }

    public static void stopScan(BluetoothAdapter.LeScanCallback mLeScanCallback) {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        isScanning = false;
    }

    public static boolean isScanning() {
        return isScanning;
    }
}
