/*
 * Static wrapper around the default Bluetooth adapter for checking its state, turning Bluetooth
 * off and starting or stopping LE scans.
 */
package com.dorrivex.sofo.app2.control2.Helper;

import android.bluetooth.BluetoothAdapter;

/**
 * 蓝牙工具
 *
 */
public class BluetoothHelper {
    /**
     * Tracks only scans started and stopped through this class, not scans begun elsewhere on the
     * adapter.
     */
    private static boolean isScanning;
    private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private BluetoothHelper() {
    }

    /**
     * 关闭蓝牙
     *
     * @return true 蓝牙已打开且 mBluetoothAdapter.disable() 成功
     */
    public static boolean close() {
        // Returns false when Bluetooth is already off, the adapter is missing, or disable throws.
        try {
            if (isEnabled()) {
                return mBluetoothAdapter.disable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 蓝牙是否被打开
     */
    public static boolean isEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public static void startScan(BluetoothAdapter.LeScanCallback callback) {
        mBluetoothAdapter.startLeScan(callback);
        isScanning = true;
    }

    public static void stopScan(BluetoothAdapter.LeScanCallback callback) {
        mBluetoothAdapter.stopLeScan(callback);
        isScanning = false;
    }

    public static boolean isScanning() {
        return isScanning;
    }
}
