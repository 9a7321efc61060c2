/*
 * Keeps one BleClient per string id in a shared static map, and each client wraps its own
 * BleConnector. Call open first: it stores the Context and initialises ContextHelper, and
 * connectDevice returns false while no context is set. A client counts as discovering while it
 * holds a listener; BleServer checks this and passes scan results in through onDiscover. close
 * disconnects, drops the listener and clears the context, but leaves the client in the map, so
 * getClient with the same id returns that instance again.
 */
package com.dorrivex.sofo.app2.control2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dorrivex.sofo.app2.control2.Bluetooth.BluetoothGattConfig;
import com.dorrivex.sofo.app2.control2.Helper.ContextHelper;
import com.dorrivex.sofo.app2.control2.Listener.OnDeviceDiscoverListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 蓝牙客户端：按 id 区分，每个客户端连接一个外设
 */
public class BleClient {
    private static final Map<String, BleClient> clients = new HashMap<>();

    private Context context;
    private OnDeviceDiscoverListener deviceDiscoverListener;
    private BleConnector connector = new BleConnector();

    /**
     * 获取客户端，不存在时创建
     */
    public static synchronized BleClient getClient(String clientId) {
        // Synchronized together with getClients, so two callers asking for a new id at the same
        // time can't create two clients.
        BleClient client = clients.get(clientId);
        if (client == null) {
            client = new BleClient();
            clients.put(clientId, client);
        }
        return client;
    }

    static synchronized List<BleClient> getClients() {
        // Returns a copy, so BleServer can loop over it without holding the lock while other
        // clients are added.
        return new ArrayList<>(clients.values());
    }

    public void open(Context context) {
        this.context = context;
        ContextHelper.init(context);
    }

    public void close() {
        disconnectDevice();
        removeDeviceDiscoverListener();
        context = null;
    }

    public void setDeviceDiscoverListener(OnDeviceDiscoverListener listener) {
        this.deviceDiscoverListener = listener;
    }

    public void removeDeviceDiscoverListener() {
        this.deviceDiscoverListener = null;
    }

    boolean isDiscovering() {
        return deviceDiscoverListener != null;
    }

    void onDiscover(BluetoothDevice device) {
        // The listener is read once into a local, so a concurrent removeDeviceDiscoverListener
        // can't null it between the check and the call.
        OnDeviceDiscoverListener listener = deviceDiscoverListener;
        if (listener != null)
            listener.onDiscover(device);
    }

    public void setConnectorEventListener(BleConnector.OnBleConnectorEventListener listener) {
        connector.setEventListener(listener);
    }

    public int getConnectState() {
        return connector.getConnectState();
    }

    public boolean connectDevice(String address, BluetoothGattConfig gattConfig) {
        if (context == null)
            return false;
        return connector.connect(context, address, gattConfig);
    }

    public void disconnectDevice() {
        connector.disconnect();
    }

    public void sendCommand(String command, byte[] data) {
        connector.sendCommand(command, data);
    }

    public byte[] getDataReceived() {
        return connector.getDataReceived();
    }
}
