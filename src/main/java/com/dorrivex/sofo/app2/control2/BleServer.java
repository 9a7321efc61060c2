/*
 * A single process-wide LE scanner whose callback hands each found device to every BleClient, and
 * a client without a listener drops it. Clients share one scan: it starts on the first request and
 * stops only when no client is still listening.
 */
package com.dorrivex.sofo.app2.control2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dorrivex.sofo.app2.control2.Helper.BluetoothHelper;

/**
 * 蓝牙扫描：一次扫描，把发现的外设分发给所有客户端
 */
public class BleServer implements BluetoothAdapter.LeScanCallback {
    private static BleServer instance;

    public static synchronized BleServer getInstance() {
        if (instance == null)
            instance = new BleServer();
        return instance;
    }

    public void startScan(Context context) {
        // Skips the start while a scan is already running, so several clients asking to scan share
        // one scan.
        if (!BluetoothHelper.isScanning())
            BluetoothHelper.startScan(this);
    }

    /**
     * 所有客户端都不再监听时才停止扫描
     */
    public void stopScan() {
        // Any client still holding a listener keeps the scan alive. For example, with clients A
        // and B listening, A removes its listener and calls stopScan, and this returns because B
        // still listens.
        for (BleClient client : BleClient.getClients())
            if (client.isDiscovering())
                return;
        BluetoothHelper.stopScan(this);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        for (BleClient client : BleClient.getClients())
            client.onDiscover(device);
    }
}
