/*
 * Offers a static facade for the massage chair: each public method gets the one shared Massage
 * object, creating it on first use, and forwards the call, returning its result unchanged. Callers
 * start it with a Context, register state and discovery listeners, pick a scanned device by
 * address, object or name, then send control commands and read state as a map or JSON.
 * disconnectGatt alone bypasses Massage and acts on the GATT that BluetoothManager keeps
 * statically.
 */
package com.dorrivex.sofo.app2.control;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

import com.dorrivex.sofo.app2.DebugLog;
import com.dorrivex.sofo.app2.control.Bluetooth.BluetoothManager;
import com.dorrivex.sofo.app2.control.ControlCenter.Massage.IMassagePresenter;
import com.dorrivex.sofo.app2.control2.Listener.OnDeviceDiscoverListener;
import com.dorrivex.sofo.app2.control.Listener.OnMassageStateListener;

import java.util.HashMap;
import java.util.List;

/**
 * 理疗仪 管理类 业务 + 蓝牙
 * 对外提供的静态方法均委托给 {@link Massage} 单例实现
 */
public class MassageManager {

    private static Massage instance = null;

    /**
     * Creates the instance on first use by any static method below and returns that same one
     * afterwards.
     */
    public static Massage getInstance() {
        if (instance == null) {
            instance = new Massage();
        }
        return instance;
    }

    /**
     * The parameter is named activity but is typed as Context, so any Context is accepted.
     */
    public static void start(Context activity) {
        getInstance().start(activity);
    }

    public static void setMassageStateListener(OnMassageStateListener listener) {
        getInstance().setMassageStateListener(listener);
    }

    public static void setDeviceDiscoverListener(OnDeviceDiscoverListener deviceDiscoverListener) {
        getInstance().setDeviceDiscoverListener(deviceDiscoverListener);
    }

    /**
     * 获得扫描到的蓝牙列表
     */
    public static List<BluetoothDevice> getScanedBluetoothDevices() {
        // Logs through DebugLog before delegating; the list comes directly from Massage.
        DebugLog.debug("Massage", "getScanedBluetoothDevices");
        return getInstance().getScanedBluetoothDevices();
    }

    /**
     * Three overloads choose a device by address, by BluetoothDevice or by name. All three log the
     * same tag and message, so the log does not tell them apart.
     */
    public static boolean selectBluetoothDevice(String address) {
        DebugLog.debug("Massage", "selectBluetoothDevice");
        return getInstance().selectBluetoothDevice(address);
    }

    public static boolean selectBluetoothDevice(BluetoothDevice device) {
        DebugLog.debug("Massage", "selectBluetoothDevice");
        return getInstance().selectBluetoothDevice(device);
    }

    public static boolean selectBluetoothDeviceByName(String deviceName) {
        DebugLog.debug("Massage", "selectBluetoothDevice");
        return getInstance().selectBluetoothDeviceByName(deviceName);
    }

    /**
     * Reports only what Massage reports; the facade keeps no connection flag of its own.
     */
    public static boolean isDeviceConnected() {

        return getInstance().isDeviceConnected();
    }

    /**
     * Gives the same state as a map here and as a JSON string in getStateJson.
     */
    public static HashMap<String, Object> getState() {
        return getInstance().getState();
    }

    public static String getStateJson() {
        return getInstance().getStateJson();
    }

    public static IMassagePresenter getPresenter() {
        return getInstance().getPresenter();
    }


    /**
     * 开始 - 靠背调节
     */
    public static void controlChairUpStart() {
        // Paired with controlChairUpStop. The facade records no running adjustment, so the caller
        // must send the stop itself.
        getInstance().controlChairUpStart();
    }

    /**
     * 停止 - 靠背调节
     */
    public static void controlChairUpStop() {
        getInstance().controlChairUpStop();
    }

    /**
     * 开始 - 小腿板调节
     */
    public static void controlMassageUpStart() {
        getInstance().controlMassageUpStart();
    }

    /**
     * 停止 - 小腿板调节
     */
    public static void controlMassageUpStop() {
        getInstance().controlMassageUpStop();
    }

    /**
     * 开始 - 脚板调节
     */
    public static void controlMassageDownStart() {
        getInstance().controlMassageDownStart();
    }

    /**
     * 停止 - 脚板调节
     */
    public static void controlMassageDownStop() {
        getInstance().controlMassageDownStop();
    }

    /**
     * 控制宽出入
     */
    public static void controlWidth() {
        // A single call with no start/stop pair, unlike the adjustment methods around it.
        getInstance().controlWidth();
    }

    /**
     * 开始 - 后移调节
     */
    public static void controlChairDownStart() {
        getInstance().controlChairDownStart();
    }

    /**
     * 停止 - 后移调节
     */
    public static void controlChairDownStop() {
        getInstance().controlChairDownStop();
    }

    /**
     * 控制电源
     */
    public static void controlPower() {
        // This and the mode and technique calls below take no argument, so the value to send is
        // decided inside Massage, not here.
        getInstance().controlPower();
    }


    /**
     * 控制健身
     */
    public static void controlBodyBuilding() {
        getInstance().controlBodyBuilding();
    }

    /**
     * 控制阅读
     */
    public static void controlReading() {
        getInstance().controlReading();
    }

    /**
     * 控制悠闲
     */
    public static void controlLeisurely() {
        getInstance().controlLeisurely();
    }

    /**
     * 控制午休
     */
    public static void controlLunchBreak() {
        getInstance().controlLunchBreak();
    }

    /**
     * 控制捶捏
     */
    public static void controlKneading() {
        getInstance().controlKneading();
    }

    /**
     * 控制敲击
     */
    public static void controlTapping() {
        getInstance().controlTapping();
    }

    /**
     * 控制足底
     */
    public static void controlFoot() {
        getInstance().controlFoot();
    }


    /**
     * 控制指压
     */
    public static void controlShiatsu() {
        getInstance().controlShiatsu();
    }


    /**
     * 控制气囊
     */
    public static void controlAir() {
        getInstance().controlAir();
    }


    /**
     * 控制按摩强度
     */
    public static void controlIntensity() {
        // Like the air-bag intensity call below, this passes no level.
        getInstance().controlIntensity();
    }


    /**
     * 控制气囊强度
     */
    public static void controlAirIntensity() {
        getInstance().controlAirIntensity();
    }


    /**
     * 开始血压监测
     */
    public static void controlStartBpMonitor() {
        // Start, stop and reset of blood-pressure monitoring are separate calls, and no order
        // among them is enforced here.
        getInstance().controlStartBpMonitor();
    }

    /**
     * 停止血压监测
     */
    public static void controlStopBpMonitor() {
        getInstance().controlStopBpMonitor();
    }


    /**
     * 复位血压监测
     */
    public static void controlResetBpMonitor() {
        getInstance().controlResetBpMonitor();
    }


    /**
     * 关闭蓝牙扫描
     */
    public static void stopScan() {
        getInstance().stopScan();
    }


    /**
     * 关闭蓝牙连接
     */
    public static void closeConnection() {
        getInstance().closeConnection();
    }

    /**
     * Disconnects and then closes the static GATT directly, without going through Massage, and
     * prints any exception instead of throwing it.
     */
    public static void disconnectGatt() {
        Log.v("disconnectGatt", "disconnectGatt");
        try {
            BluetoothGatt bluetoothGatt = BluetoothManager.getBluetoothGatt();
            Log.v("disconnectGatt", "gatt " + (bluetoothGatt == null ? "null" : "not null"));
            // Nothing happens when no connection has been made yet or the last one was closed.
            if (bluetoothGatt != null) {

                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                Log.v("disconnectGatt", "disconnect");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
