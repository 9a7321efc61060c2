/*
 * Exposes BLE operations to JavaScript in a DCloud webview. Each call finds a BleClient by the
 * client id at argument index 1, and index 0 carries the JS callback id. Scanning puts a discovery
 * listener on the client that forwards each device's name and address to the callback, then starts
 * the scan through the shared BleServer; stopScanDevices removes that listener and stops the scan.
 * connectDevice installs a connector listener that sends connection-state and command-state events
 * to one callback id, then starts a connection unless one is already up or in progress.
 * sendCommand and getCommandState pass raw bytes between JS arrays and the client.
 */
package com.dorrivex.sofo.app2.plugins;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.dorrivex.sofo.app2.control2.BleClient;
import com.dorrivex.sofo.app2.control2.BleConnector;
import com.dorrivex.sofo.app2.control2.BleServer;
import com.dorrivex.sofo.app2.control2.Bluetooth.BluetoothGattConfig;
import com.dorrivex.sofo.app2.control2.Listener.OnDeviceDiscoverListener;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Control2Plugin extends StandardFeature {
    /**
     * Webview and callback id of the latest scan request; startScanDevices sets them, and
     * stopScanDevices and getCommandState clear them.
     */
    private IWebview ScanDevicesWebview;
    private String ScanDevicesCallBackID;

    /**
     * Target address, webview and callback id of the latest connect request; connectDevice sets
     * them before trying to connect and disconnectDevice clears them.
     */
    private IWebview connectingDeviceWebview;
    private String connectingDeviceAddress;
    private String connectingDeviceCallBackID;

    //初始化客户端
    public String open(IWebview pWebview, JSONArray array) {
        // 客户端id
        String clientId = array.optString(1);
        Context context = pWebview.getContext();
        BleClient client = BleClient.getClient(clientId);
        // The application context is passed so the client is not bound to the webview's activity
        // context.
        client.open(context.getApplicationContext());
        return JSUtil.wrapJsVar(true);
    }

    public String close(IWebview pWebview, JSONArray array) {
        // 客户端id
        String clientId = array.optString(1);
        BleClient client = BleClient.getClient(clientId);
        // If the lookup yields null, nothing is closed but true is still returned to JS.
        if (client != null) {
            client.close();
        }
        return JSUtil.wrapJsVar(true);
    }

    //扫描外设
    public void startScanDevices(final IWebview pWebview, JSONArray array) {
        // 回调id
        final String callBackID = array.optString(0);
        // 客户端id
        String clientId = array.optString(1);
        ScanDevicesWebview = pWebview;
        ScanDevicesCallBackID = callBackID;

        Context context = pWebview.getContext();

        BleClient client = BleClient.getClient(clientId);
        // Replaces any earlier discovery listener on this client; the listener captures this
        // call's webview and callback id, so results go to the caller that started this scan, not
        // to the stored fields.
        client.setDeviceDiscoverListener(new OnDeviceDiscoverListener() {
            @Override
            public void onDiscover(BluetoothDevice device) {
                try {
                    String name = device.getName();
                    JSONObject jsonObject = new JSONObject();
                    // A null or empty device name is reported as "未知", so JS always gets a
                    // non-empty name string.
                    jsonObject.putOpt("name",name == null || name.equals("") ? "未知":name);
                    jsonObject.putOpt("address",device.getAddress());
                    // The two true flags send the string as JSON and keep the callback registered,
                    // so every later discovery reaches the same JS callback.
                    JSUtil.execCallback(pWebview, callBackID, jsonObject.toString(),
                            JSUtil.OK, true, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        // The scan itself is started on the BleServer singleton rather than on the client, using
        // the application context.
        BleServer.getInstance().startScan(context.getApplicationContext());

    }

    //停止扫描外设
    public String stopScanDevices(IWebview pWebview, JSONArray array) {
        // 回调id
        String callBackID = array.optString(0);
        // 客户端id
        String clientId = array.optString(1);

        ScanDevicesWebview = null;
        ScanDevicesCallBackID = null;

        BleClient client = BleClient.getClient(clientId);
        // Only this client's listener is removed; the scan stopped next is the shared BleServer
        // one.
        client.removeDeviceDiscoverListener();

        BleServer.getInstance().stopScan();

        return JSUtil.wrapJsVar(true);
    }

    //连接外设
    public String connectDevice(final IWebview pWebview, JSONArray array) {
        // 回调id
        final String callBackID = array.optString(0);
        // 客户端id
        String clientId = array.optString(1);
        // 要连接的设备的mac地址
        String address = array.optString(2);
        // 设备的 特征号配置
        JSONObject GATTConfig = array.optJSONObject(3);
        // If GATTConfig is absent or lacks a key, the exception is caught after the fields already
        // set, so later fields keep whatever a new BluetoothGattConfig holds and the connection
        // attempt still goes ahead.
        BluetoothGattConfig gattConfig = new BluetoothGattConfig();
        try {
            gattConfig.isGetCharacteristicByUUID = GATTConfig.getBoolean("isGetCharacteristicByUUID");
            gattConfig.serviceIndex = GATTConfig.getInt("serviceIndex");
            gattConfig.writeCharacteristicIndex = GATTConfig.getInt("writeCharacteristicIndex");
            gattConfig.readCharacteristicIndex = GATTConfig.getInt("readCharacteristicIndex");
            gattConfig.writeCharacteristicUUID = GATTConfig.getString("writeCharacteristicUUID");
            gattConfig.readCharacteristicUUID = GATTConfig.getString("readCharacteristicUUID");
        } catch (Exception e) {
            e.printStackTrace();
        }

        connectingDeviceAddress = address;
        connectingDeviceWebview = pWebview;
        connectingDeviceCallBackID = callBackID;
        BleClient client = BleClient.getClient(clientId);
        // 监听 connectDevice -》onConnectionStateChange
        client.setConnectorEventListener(new BleConnector.OnBleConnectorEventListener() {
            @Override
            public void onConnectionStateChange(boolean state) {
                try {
                    JSONObject reJson = new JSONObject();
                    reJson.putOpt("event", "connection_state_change");
                    reJson.putOpt("state", state);
                    JSUtil.execCallback(pWebview, callBackID, reJson.toString(),
                            JSUtil.OK, true, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCommandStateChange(byte[] command) {
                try {
                    JSONObject reJson = new JSONObject();
                    reJson.putOpt("event", "command_state_change");
                    JSONArray stateArray = new JSONArray();
                    // Each byte is added as a signed Java byte, so a command of {0x01, 0xA5}
                    // reaches JS as [1,-91].
                    for (int i = 0; i < command.length; i++) {
                        stateArray.put(command[i]);
                    }
                    reJson.putOpt("state", stateArray);
                    JSUtil.execCallback(pWebview, callBackID, reJson.toString(),
                            JSUtil.OK, true, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 已经连接成功了 直接返回
        int connectState = client.getConnectState();
        // Both connected and connecting return false without starting a new attempt, so false
        // means either that the attempt failed to start or that a connection already exists.
        if (connectState == BleConnector.STATE_CONNECTED) {
            return JSUtil.wrapJsVar(false);
        } else if (connectState == BleConnector.STATE_CONNECTING) {
            // 正在连接中
            return JSUtil.wrapJsVar(false);
        }

        //注意区分 方法成功执行返回和连接成功监听
        boolean res = client.connectDevice(address, gattConfig);

        // 执行失败直接 监听触发连接失败
        if (!res) {
            // A false result means the attempt never started, so the callback gets a
            // connection_state_change with state false right away, in addition to the false
            // returned synchronously.
            try {
                JSONObject reJson = new JSONObject();
                reJson.putOpt("event", "connection_state_change");
                reJson.putOpt("state", false);
                // These fields were just set from pWebview and callBackID, so this reaches the
                // same callback as the listener.
                JSUtil.execCallback(connectingDeviceWebview, connectingDeviceCallBackID, reJson.toString(),
                        JSUtil.OK, true, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // true only means the attempt was started; the real outcome arrives later through the
        // connection_state_change event.
        return JSUtil.wrapJsVar(res);

    }

    public void disconnectDevice(final IWebview pWebview, JSONArray array) {
        // 回调id
        String callBackID = array.optString(0);
        // 客户端id
        String clientId = array.optString(1);

        BleClient client = BleClient.getClient(clientId);
        if (client!=null){
            client.disconnectDevice();
        }

        // The stored connect fields are cleared whether or not a client was found.
        connectingDeviceAddress = null;
        connectingDeviceWebview = null;
        connectingDeviceCallBackID = null;
    }

    public void sendCommand(IWebview pWebview, JSONArray array) {
        // 回调id
        String callBackID = array.optString(0);
        // 客户端id
        String clientId = array.optString(1);

        String command = array.optString(2);

        JSONArray binArray = array.optJSONArray(3);
        byte[] bin;
        // A missing or non-array entry at index 3 sends an empty byte payload instead of failing.
        if (binArray == null) {
            bin = new byte[0];
        } else {
            bin = new byte[binArray.length()];
            for (int i = 0; i < binArray.length(); i++) {
                // Each element is cut to its low 8 bits: 165 becomes -91, 256 becomes 0, and a
                // non-numeric element becomes 0 through optInt.
                bin[i] = (byte) binArray.optInt(i);
            }
        }
        Log.d("Control2Plugin", "Control2Plugin 接收到命令 command = " + command + " bin=" + bin);
        BleClient client = BleClient.getClient(clientId);
        // The command name from index 2 is passed as text alongside the bytes; an absent name
        // arrives as an empty string because optString defaults to "".
        client.sendCommand(command, bin);
    }

    public String getCommandState(IWebview pWebview, JSONArray array) {
        // 回调id
        String callBackID = array.optString(0);
        // 客户端id
        String clientId = array.optString(1);

        ScanDevicesWebview = null;
        ScanDevicesCallBackID = null;

        BleClient client = BleClient.getClient(clientId);
        byte[] data = client.getDataReceived();

        JSONArray result = new JSONArray();
        // Bytes are copied as signed values, so a received 0xFF is returned as -1, and the array
        // goes back synchronously rather than through a callback.
        for (int i = 0; i < data.length; i++) {
            result.put(data[i]);
        }

        return JSUtil.wrapJsVar(result);
    }

}
