/*
 * Bridges JavaScript calls from a DCloud webview to the static MassageManager, with the JS
 * callback id at argument index 0 and an address or command name at index 1. startScanDevices
 * starts the manager with the webview's activity and installs a discovery listener that reports
 * each device to the callback held in the scan fields; stopScanDevices stops the scan and removes
 * that listener. connectDevice selects a device by address and, only on success, installs a state
 * listener that forwards command-state maps and connection changes to the stored connect fields.
 * sendCommand maps a command name to one MassageManager control call, and getCommandState returns
 * the current state map synchronously.
 */
package com.dorrivex.sofo.app2.plugins;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.dorrivex.sofo.app2.control2.Listener.OnDeviceDiscoverListener;
import com.dorrivex.sofo.app2.control.Listener.OnMassageStateListener;
import com.dorrivex.sofo.app2.control.MassageManager;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlPlugin extends StandardFeature {
    /**
     * The discovery listener reads these each time a device is found, so they decide where scan
     * results go; stopScanDevices clears them.
     */
    private IWebview ScanDevicesWebview;
    private String ScanDevicesCallBackID;

    /**
     * The state listener reads these when an event fires; they are set only when
     * selectBluetoothDevice succeeds and are cleared by disconnectDevice.
     */
    private IWebview connectingDeviceWebview;
    private String connectingDeviceAddress;
    private String connectingDeviceCallBackID;

    public void startScanDevices(final IWebview pWebview, JSONArray array) {
        // 回调id
        final String callBackID = array.optString(0);
        ScanDevicesWebview = pWebview;
        ScanDevicesCallBackID = callBackID;
        MassageManager.start(pWebview.getActivity());
        //扫描蓝牙设备，先设置回调方法
        MassageManager.setDeviceDiscoverListener(new OnDeviceDiscoverListener() {
            @Override
            public void onDiscover(BluetoothDevice device) {
                Log.d("Massage", "OnDeviceDiscoverListener onDiscover name = " + device.getName() + " " + device.getAddress());
                try {
                    String name = device.getName();
                    JSONObject jsonObject = new JSONObject();
                    // A null or empty name is reported as "未知", so JS always gets a non-empty
                    // name.
                    jsonObject.putOpt("name",name == null || name.equals("") ? "未知":name);
                    jsonObject.putOpt("address",device.getAddress());
                    // The two true flags send the text as JSON and keep the callback registered,
                    // so each later device reaches the same JS callback.
                    JSUtil.execCallback(ScanDevicesWebview, ScanDevicesCallBackID, jsonObject.toString(),
                            JSUtil.OK, true, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public String stopScanDevices(IWebview pWebview, JSONArray array) {
        // 回调id
        String callBackID = array.optString(0);
        ScanDevicesWebview = null;
        ScanDevicesCallBackID = null;

        MassageManager.stopScan();
        MassageManager.setDeviceDiscoverListener(null);
        return JSUtil.wrapJsVar(true);
    }

    public String connectDevice(final IWebview pWebview, JSONArray array) {
        // 回调id
        String callBackID = array.optString(0);
        // 要连接的设备的mac地址
        String address = array.optString(1);

        // JS receives this boolean synchronously; later connection changes come through the
        // listener's connection_state_change events.
        boolean res = MassageManager.selectBluetoothDevice(address);

        // On false nothing is stored and the listener is left unchanged, so an earlier
        // connection's listener and callback fields remain in place.
        if (res) {
            connectingDeviceAddress = address;
            connectingDeviceWebview = pWebview;
            connectingDeviceCallBackID = callBackID;
            MassageManager.setMassageStateListener(new OnMassageStateListener() {
                @Override
                public void onCommandStateChange(HashMap map) {
                    try {
                        JSONObject reJson = new JSONObject();
                        // The HashMap becomes a JSON object with whatever keys MassageManager put
                        // in it, nested under state next to the event name.
                        JSONObject stateJson = new JSONObject(map);
                        reJson.putOpt("event", "command_state_change");
                        reJson.putOpt("state", stateJson);
                        JSUtil.execCallback(connectingDeviceWebview, connectingDeviceCallBackID, reJson.toString(),
                                JSUtil.OK, true, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConnectionStateChange(boolean state) {
                    try {
                        JSONObject reJson = new JSONObject();
                        reJson.putOpt("event", "connection_state_change");
                        reJson.putOpt("state", state);
                        // Both events share one callback id, so JS tells them apart by the event
                        // field.
                        JSUtil.execCallback(connectingDeviceWebview, connectingDeviceCallBackID, reJson.toString(),
                                JSUtil.OK, true, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        return JSUtil.wrapJsVar(res);

    }

    public void disconnectDevice(final IWebview pWebview, JSONArray array) {
        Log.d("ControlPlugin","disconnectDevice");
        // The connection is closed before the stored target is cleared and the state listener is
        // set to null; nothing is returned to JS.
        MassageManager.closeConnection();
        connectingDeviceAddress = null;
        connectingDeviceWebview = null;
        connectingDeviceCallBackID = null;
        MassageManager.setMassageStateListener(null);
    }

    public void sendCommand(IWebview pWebview, JSONArray array) {
        // 回调id
        String callBackID = array.optString(0);
        // optString gives "" for a missing entry, so the switch below never sees null; an empty or
        // unknown name matches no case and does nothing.
        String command = array.optString(1);
        Log.v("ControlPlugin", "command:" + command);
        // Names must match exactly, including case: "power" is ignored while "Power" calls
        // controlPower.
        switch (command) {
            case "Leisurely":
                MassageManager.controlLeisurely();
                break;
            case "Power":
                MassageManager.controlPower();
                break;
            case "MassageUpStart":
                MassageManager.controlMassageUpStart();
                break;
            case "MassageUpStop":
                MassageManager.controlMassageUpStop();
                break;
            case "MassageDownStart":
                MassageManager.controlMassageDownStart();
                break;
            case "MassageDownStop":
                MassageManager.controlMassageDownStop();
                break;
            case "ChairUpStart":
                MassageManager.controlChairUpStart();
                break;
            case "ChairUpStop":
                MassageManager.controlChairUpStop();
                break;
            case "ChairDownStart":
                MassageManager.controlChairDownStart();
                break;
            case "ChairDownStop":
                MassageManager.controlChairDownStop();
                break;
            case "Foot":
                MassageManager.controlFoot();
                break;
            case "LunchBreak":
                MassageManager.controlLunchBreak();
                break;
            case "Width":
                MassageManager.controlWidth();
                break;
            case "Kneading":
                MassageManager.controlKneading();
                break;
            case "Shiatsu":
                MassageManager.controlShiatsu();
                break;
            case "Tapping":
                MassageManager.controlTapping();
                break;
            case "Reading":
                MassageManager.controlReading();
                break;
            case "BodyBuilding":
                MassageManager.controlBodyBuilding();
                break;
            case "Intensity":
                MassageManager.controlIntensity();
                break;
            case "StartBpMonitor":
                MassageManager.controlStartBpMonitor();
                break;
            case "ResetBpMonitor":
                MassageManager.controlResetBpMonitor();
                break;
            case "StopBpMonitor":
                MassageManager.controlStopBpMonitor();
                break;
            case "Air":
                MassageManager.controlAir();
                break;
            case "AirIntensity":
                MassageManager.controlAirIntensity();
                break;

        }
    }

    public String getCommandState(IWebview pWebview, JSONArray array) {
        // 回调id
        String callBackID = array.optString(0);
        // The state map is turned into a JSONObject and returned synchronously, so no callback is
        // used here.
        HashMap<String, Object> state = MassageManager.getState();
        return JSUtil.wrapJsVar(new JSONObject(state));
    }

    public void disconnectGatt(IWebview pWebview, JSONArray array) {
        // Goes straight to MassageManager.disconnectGatt and, unlike disconnectDevice, leaves the
        // stored connect fields and the state listener untouched.
        MassageManager.disconnectGatt();
    }

}
