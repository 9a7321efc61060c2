/*
 * Wraps one BluetoothManager per connection and keeps a three-value connect state that the
 * manager's callbacks update. connect looks the device up by address, releases any earlier manager
 * and marks CONNECTING until onConnectionStateChange sets CONNECTED or NONE. sendCommand goes
 * through only while CONNECTED. Each received frame replaces the last one kept, and both state
 * changes and data are forwarded to the optional event listener.
 */
package com.dorrivex.sofo.app2.control2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dorrivex.sofo.app2.control2.Bluetooth.BluetoothGattConfig;
import com.dorrivex.sofo.app2.control2.Bluetooth.BluetoothManager;

/**
 * 一个外设的连接：连接状态、收到的数据
 */
public class BleConnector implements BluetoothManager.OnConnectionStateChangeListener, BluetoothManager.OnDataReceivedListener {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private BluetoothManager bluetoothManager;
    private OnBleConnectorEventListener eventListener;
    private int connectState = STATE_NONE;
    private byte[] dataReceived = new byte[0];

    public boolean connect(Context context, String address, BluetoothGattConfig gattConfig) {
        BluetoothDevice device;
        try {
            // An address getRemoteDevice rejects makes connect return false, and the current
            // connection is left as it was.
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        disconnect(); // 上一次的连接（已断开或失败）先释放
        bluetoothManager = new BluetoothManager(context, device, gattConfig, this);
        bluetoothManager.setOnDataReceivedListner(this);
        // Set before connect() runs, so a state callback that arrives during the call is not
        // overwritten afterwards.
        connectState = STATE_CONNECTING;
        if (!bluetoothManager.connect()) {
            // An immediate failure drops the manager without calling disconnect or close, and
            // leaves the state at NONE.
            connectState = STATE_NONE;
            bluetoothManager = null;
            return false;
        }
        return true;
    }

    public void disconnect() {
        if (bluetoothManager != null) {
            bluetoothManager.disconnect();
            bluetoothManager.close();
            bluetoothManager = null;
        }
        // Reset even when there was no manager.
        connectState = STATE_NONE;
    }

    public void sendCommand(String command, byte[] data) {
        // Commands sent while connecting, or after a drop, are discarded without notice.
        if (bluetoothManager != null && connectState == STATE_CONNECTED)
            bluetoothManager.sendCommand(command, data);
    }

    public int getConnectState() {
        return connectState;
    }

    public byte[] getDataReceived() {
        // An empty array until the first data arrives; each onDataReceived replaces the array
        // rather than appending to it.
        return dataReceived;
    }

    public void setEventListener(OnBleConnectorEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public void onConnectionStateChange(boolean isSuccess) {
        // On false the manager is kept, so the next connect or disconnect is what releases it.
        connectState = isSuccess ? STATE_CONNECTED : STATE_NONE;
        if (eventListener != null)
            eventListener.onConnectionStateChange(isSuccess);
    }

    @Override
    public void onDataReceived(byte[] data) {
        dataReceived = data;
        if (eventListener != null)
            eventListener.onCommandStateChange(data);
    }

    public interface OnBleConnectorEventListener {
        void onConnectionStateChange(boolean state);

        void onCommandStateChange(byte[] command);
    }
}
