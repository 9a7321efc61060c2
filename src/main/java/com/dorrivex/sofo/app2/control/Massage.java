/*
 * Finds massage-chair Bluetooth devices, connects to one chosen device, and mirrors the chair's
 * state into a map. start runs classic discovery and a BLE scan side by side, and both paths add
 * devices whose name starts with a filter prefix to one address-keyed list. A
 * selectBluetoothDevice method hands the device to the presenter and posts this object as a
 * 30-second timeout; onConnectionStateChange(true) cancels it, or else run closes the presenter.
 * The presenter pulls this object as its change and connection listener through the two getters.
 * refreshView copies each update into state and forwards it. start(context) must come before any
 * select, and the control methods only forward to the presenter.
 */
package com.dorrivex.sofo.app2.control;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.dorrivex.sofo.app2.DebugLog;
import com.dorrivex.sofo.app2.control.Bean.MassageBean;
import com.dorrivex.sofo.app2.control.Bluetooth.BluetoothManager;
import com.dorrivex.sofo.app2.control.ControlCenter.Massage.IMassageModel;
import com.dorrivex.sofo.app2.control.ControlCenter.Massage.IMassagePresenter;
import com.dorrivex.sofo.app2.control.ControlCenter.Massage.IMassageView;
import com.dorrivex.sofo.app2.control.ControlCenter.Massage.MassagePresenterImpl;
import com.dorrivex.sofo.app2.control.Helper.ContextHelper;
import com.dorrivex.sofo.app2.control2.Listener.OnDeviceDiscoverListener;
import com.dorrivex.sofo.app2.control.Listener.OnMassageStateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements Runnable so that the object itself serves as the connect-timeout task posted by the
 * select methods.
 */
public class Massage implements IMassageView, BluetoothAdapter.LeScanCallback, BluetoothManager.OnConnectionStateChangeListener, Runnable, IMassageModel.OnChangeListener {
    private static final String TAG = "Massage";

    /**
     * 通过此变量获取按摩椅状态
     */
    private HashMap<String, Object> state;

    /**
     * 应用程序上下文
     */
    private Context context;

    /**
     * 扫描到的蓝牙设备
     */
    private List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();

    /**
     * 扫描到的设备名称，按地址（系统名称为空时取自广播数据）
     */
    private HashMap<String, String> deviceNames = new HashMap<>();

    /**
     * 过滤新设备条件
     */
    private String filters[] = {"SOFO", "AA"};

    /**
     * 如果30秒内没有连接成功，则关闭连接
     */
    private Handler deviceConnectTimoutHandler = new Handler();
    /**
     * Both listeners are optional; every callback checks for null before calling them.
     */
    private OnMassageStateListener massageStateListener;
    private OnDeviceDiscoverListener deviceDiscoverListener;


    /**
     * 蓝牙设备的连接状态
     */
    private boolean isConnected = false;

    /**
     * Called from onLeScan when the scan reports a null device; it does nothing.
     */
    public void onFailure() {
    }

    @Override
    public void onHasVersion(boolean hasNew) {
        DebugLog.debug(TAG, "onHasVersion: " + hasNew);
    }

    @Override
    public void onStartUpdate(int updateTotalProgress) {
        DebugLog.debug(TAG, "onStartUpdate: " + updateTotalProgress);
    }

    @Override
    public void refreshProgress(int progress, String message) {
        DebugLog.debug(TAG, "refreshProgress: " + progress + " " + message);
    }

    @Override
    public void onUpdateError(String message) {
        DebugLog.debug(TAG, "onUpdateError: " + message);
    }

    @Override
    public void onCheckVersionError() {
        DebugLog.debug(TAG, "onCheckVersionError");
    }

    /**
     * 自己检测蓝牙的时候使用
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Handles classic discovery. A found device with a prefix-matching name is added to the
        // list, while an unnamed device is skipped for the list.
        public void onReceive(Context context, Intent intent) {
            // Handle broadcast notifications
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 发现设备
                BluetoothDevice newDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = newDevice.getName();
                if (deviceName != null) {
                    for (String filter : filters) {
                        if (deviceName.startsWith(filter)) {
                            addBlueToothDevice(newDevice);
                            break;
                        }
                    }
                }

                // The discover listener receives every found device, whether or not it passed the
                // name filter.
                if (deviceDiscoverListener != null) {
                    deviceDiscoverListener.onDiscover(newDevice);
                }

                Log.e(TAG, "onReceive: " + newDevice.getName() + ":" + newDevice.getAddress() + " ：m\n");

                if (newDevice.getBondState() != BluetoothDevice.BOND_BONDED) {

                    Log.e(TAG, "onReceive: " + newDevice.getName() + ":" + newDevice.getAddress() + " ：m\n");
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                // 搜索完成
                Log.e(TAG, "onReceive: 搜索完成");
                // Restarting discovery as soon as it finishes keeps classic scanning running until
                // close cancels it.
                adapter.startDiscovery();
            } else {
                Log.e(TAG, "onReceive: " + action);

            }
        }
    };

    private BluetoothAdapter adapter;
    /**
     * 工作流
     */
    private IMassagePresenter massagePresenter;


    /**
     * 初始化状态、工作流和蓝牙适配器
     */
    public Massage() {

        // state stays empty until the first refreshView, so getState and getStateJson return an
        // empty map before then.
        state = new HashMap<>();
        // The presenter gets this object as its view and calls refreshView and the listener
        // getters on it.
        massagePresenter = new MassagePresenterImpl(this);
        adapter = BluetoothAdapter.getDefaultAdapter();


    }

    /**
     * 初始化上下文并开始扫描蓝牙设备
     */
    public void start(Context context) {
        // context has to be set before startDiscovery, which registers the receiver through it.
        ContextHelper.init(context);
        this.context = context;
        Log.d(TAG, "start");
        startDiscovery();
    }

    /**
     * Unregisters the one receiver that holds both filters. Failures, such as a receiver that was
     * never registered, are caught and logged.
     */
    public void close() {
        if (receiver != null)
            try {
                // unregister broadcast receiver
                context.getApplicationContext().unregisterReceiver(receiver);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

        if (adapter != null) {
            if (adapter.isDiscovering())
                adapter.cancelDiscovery();
            // stopLeScan has to be given the same callback object that startLeScan received, which
            // is this object.
            adapter.stopLeScan(this);
        }


    }

    public void stopScan() {
        close();
    }

    /**
     * Tears down the presenter only; scanning keeps running until close.
     */
    public void closeConnection() {
        if (massagePresenter != null) {
            massagePresenter.disconnect();
            massagePresenter.close();
        }
    }

    /**
     * 注册广播并开始扫描
     */
    private void startDiscovery() {
        // Register the broadcast receiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered under two filters, so the single unregister call in
        // close removes both.
        context.getApplicationContext().registerReceiver(receiver, filter);
        // Register for discovery finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.getApplicationContext().registerReceiver(receiver, filter);
        Log.e(TAG, "startDiscovery: 注册广播");
        // Classic and LE scans run together, so one device can be reported twice;
        // addBlueToothDevice drops duplicates by address.
        adapter.startDiscovery();
        adapter.startLeScan(this);
    }


    /**
     * 获取当前扫描到的蓝牙设备
     */
    public List<BluetoothDevice> getScanedBluetoothDevices() {

        DebugLog.debug(TAG, "getScanedBluetoothDevices: " + deviceList.toString());
        DebugLog.debug(TAG, "getScanedBluetoothDevices dump " + toString());
        // Returns the live list, so later scan results appear in it.
        return deviceList;
    }

    /**
     * 选择需要连接的蓝牙设备
     *
     * @param device 蓝牙设备mac地址
     */
    public boolean selectBluetoothDevice(String device) {
        DebugLog.debug(TAG, "select device: " + device);
        DebugLog.debug(TAG, "selectBluetoothDevice dump " + toString());

        // Linear search by MAC address; the first matching entry is used.
        Iterator<BluetoothDevice> it = deviceList.iterator();
        while (it.hasNext()) {
            BluetoothDevice bluetoothDevice = it.next();
            if (bluetoothDevice.getAddress().equals(device)) {
                DebugLog.debug(TAG, "selectBluetoothDevice: " + bluetoothDevice.getAddress());
                isConnected = false;
                // The timeout is posted before connecting. If 30000 ms pass without
                // onConnectionStateChange(true), run closes the presenter.
                deviceConnectTimoutHandler.postDelayed(this, 30 * 1000);
                DebugLog.debug(TAG, "setBluetoothDevice");

                // Errors from the presenter are only logged, so true here means the address was
                // found in the list, not that the connection succeeded.
                try {
                    massagePresenter.setBluetoothDevice(bluetoothDevice);
                    DebugLog.debug(TAG, "massagePresenter.setBluetoothDevice");

                } catch (Exception e) {
                    DebugLog.debug(TAG, "setBluetoothDevice Exception");
                    DebugLog.debug(TAG, e.getMessage());

                }
                DebugLog.debug(TAG, "setBluetoothDevice -------");
                massagePresenter.dump();
                return true;
            }
        }
        return false;
    }

    /**
     * 选择需要连接的蓝牙设备
     *
     * @param bluetoothDevice 蓝牙设备
     */
    public boolean selectBluetoothDevice(BluetoothDevice bluetoothDevice) {

        // Does no lookup, so the device need not have come from a scan.
        DebugLog.debug(TAG, "select device: " + bluetoothDevice.getName());

        DebugLog.debug(TAG, "setBluetoothDevice: " + bluetoothDevice.getName());
        isConnected = false;
        deviceConnectTimoutHandler.postDelayed(this, 30 * 1000);
        massagePresenter.setBluetoothDevice(bluetoothDevice);
        return true;
    }

    /**
     * 选择需要连接的蓝牙设备
     *
     * @param device 蓝牙设备名称
     */
    public boolean selectBluetoothDeviceByName(String device) {
        DebugLog.debug(TAG, "select deviceName: " + device);
        DebugLog.debug(TAG, "selectBluetoothDevice dump " + toString());

        Iterator<BluetoothDevice> it = deviceList.iterator();
        while (it.hasNext()) {
            BluetoothDevice bluetoothDevice = it.next();
            // the name may only be known from the scan record
            String name = bluetoothDevice.getName() != null ? bluetoothDevice.getName() : deviceNames.get(bluetoothDevice.getAddress());
            if (name != null && name.equals(device)) {
                return selectBluetoothDevice(bluetoothDevice);
            }
        }
        return false;
    }


    /**
     * 设备是否链接成功
     *
     * @return 返回true则代表蓝牙设备可用
     */
    public boolean isDeviceConnected() {
        // Reflects the last connection callback; it is reset to false by each select and by the
        // timeout.
        return isConnected;
    }


    /**
     * @return this is a hashMap<String,Object>
     * you could convert it to json string by fastjson
     * if you want send is to your server
     * or use gson to print to your console
     */
    public HashMap<String, Object> getState() {
        Log.d(TAG, "getState");
        return state;
    }

    /**
     * 将状态序列化为JSON
     */
    public String getStateJson() {
        Log.d(TAG, "getStateJson");
        // Serializes the current map on each call, so the JSON is a snapshot of the latest
        // refreshView.
        return new Gson().toJson(state);
    }

    /**
     * 获取工作流
     */
    public IMassagePresenter getPresenter() {
        return massagePresenter;
    }

    //-----------------------------------------------------------------------
    /**
     * 控制者
     */
    public void controlChairUpStart() {

        massagePresenter.chairUpStart();
    }

    public void controlChairDownStart() {
        massagePresenter.chairDownStart();
    }

    public void controlMassageUpStart() {
        massagePresenter.massageUpStart();
    }

    public void controlMassageDownStart() {
        massagePresenter.massageDownStart();
    }

    public void controlWidth() {
        massagePresenter.width();
    }

    public void controlChairUpStop() {
        massagePresenter.chairUpStop();
    }

    public void controlChairDownStop() {
        massagePresenter.chairDownStop();
    }

    public void controlMassageUpStop() {
        massagePresenter.massageUpStop();
    }

    public void controlMassageDownStop() {
        massagePresenter.massageDownStop();
    }

    public void controlPower() {
        massagePresenter.power();
    }

    public void controlBodyBuilding() {
        massagePresenter.bodyBuilding();
    }

    public void controlReading() {
        massagePresenter.reading();
    }

    public void controlLeisurely() {
        massagePresenter.leisurely();
    }

    public void controlLunchBreak() {
        massagePresenter.lunchBreak();
    }

    public void controlKneading() {
        massagePresenter.kneading();
    }

    public void controlTapping() {
        massagePresenter.tapping();
    }

    public void controlFoot() {
        massagePresenter.foot();
    }

    public void controlShiatsu() {
        massagePresenter.shiatsu();
    }

    public void controlAir() {
        massagePresenter.air();
    }

    public void controlIntensity() {
        massagePresenter.intensity();
    }

    public void controlAirIntensity() {
        massagePresenter.airIntensity();
    }

    public void controlStartBpMonitor() {
        massagePresenter.startBpMonitor();
    }

    public void controlStopBpMonitor() {
        massagePresenter.stopBpMonitor();
    }

    public void controlResetBpMonitor() {
        massagePresenter.resetBpMonitor();
    }

    //-----------------------------------------------------------------------
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device == null) {
            DebugLog.debug(TAG, "onLeScan no devices");
            onFailure();
        } else {
            // Parses the scan record so that an advertised complete name can stand in for a null
            // system name. For example, a null getName with an advertised "SOFO-1" gives "SOFO-1",
            // which matches the "SOFO" prefix.
            BleAdvertisedData data = BleUtil.parseAdertisedData(scanRecord);
            String name = device.getName();
            if (name == null) {
                name = data.getName();
            }
            DebugLog.debug(TAG, "onLeScan " + name + ":" + device.getAddress() + ":" + device.toString());

            if (name != null) {
                for (String filter : filters) {
                    if (name.startsWith(filter)) {
                        // Only names that pass the filter are saved, keyed by address, for
                        // selectBluetoothDeviceByName.
                        deviceNames.put(device.getAddress(), name);
                        addBlueToothDevice(device);
                        break;
                    }
                }
            }

            if (deviceDiscoverListener != null) {
                deviceDiscoverListener.onDiscover(device);
            }
        }

    }

    @Override
    public void onConnectionStateChange(boolean isConnected) {
        this.isConnected = isConnected;
        DebugLog.debug(TAG, "onConnectionStateChange: " + isConnected);
        if (isConnected) {
            // Cancels the pending 30-second timeout. A later false report only clears the flag and
            // notifies the listener; it does not post a new timeout.
            deviceConnectTimoutHandler.removeCallbacks(this);
        }
        if (massageStateListener != null) {
            massageStateListener.onConnectionStateChange(isConnected);
        }
    }

    @Override
    public void run() {
        // Timeout task: it closes the presenter and clears the flag, but it does not notify
        // massageStateListener.
        DebugLog.debug(TAG, "close connection: ");
        massagePresenter.close();
        isConnected = false;

    }

    private void addBlueToothDevice(BluetoothDevice device) {
        boolean add = true;

        // A device whose address is already listed leaves the list unchanged; the first object
        // stored for that address is kept.
        for (int i = 0; i < deviceList.size(); ++i) {
            if (deviceList.get(i).getAddress().equals(device.getAddress())) {
                //如果已经存在该设备，则更新
                DebugLog.debug(TAG, "update device: " + device.toString());
                add = false;
                break;
            }
        }
        if (add) {
            DebugLog.debug(TAG, "add device: " + device.toString());
            deviceList.add(device);
        }
    }

    @Override
    public void refreshView(MassageBean massageBean) {
        // Overwrites fixed keys in the same map, so the listener receives the same map instance on
        // every update.
        state.put("isPower", massageBean.isPower());
        state.put("isFoot", massageBean.isFoot());
        state.put("isLeisurely", massageBean.isLeisurely());
        state.put("isBodyBuilding", massageBean.isBodyBuilding());
        state.put("isReading", massageBean.isReading());
        state.put("isLunchBreak", massageBean.isLunchBreak());
        state.put("isKneading", massageBean.isKneading());
        state.put("isTapping", massageBean.isTapping());
        state.put("isShiatsu", massageBean.isShiatsu());
        state.put("isAir", massageBean.isAir());

        state.put("airIntensity", massageBean.getAirIntensity());
        state.put("intensity", massageBean.getIntensity());
        state.put("bpHigh", massageBean.getBpHigh());
        state.put("bpLow", massageBean.getBpLow());
        state.put("heartRate", massageBean.getHeartRate());
        state.put("bpMonitorStatus", massageBean.getBpMonitorStatus());

        if (massageStateListener != null) {
            massageStateListener.onCommandStateChange(state);
        }
    }

    public void setMassageStateListener(OnMassageStateListener listener) {
        this.massageStateListener = listener;
    }


    public void setDeviceDiscoverListener(OnDeviceDiscoverListener listener) {
        this.deviceDiscoverListener = listener;
    }

    /**
     * The presenter registers this object for model changes, which arrive through refreshView.
     */
    @Override
    public IMassageModel.OnChangeListener getOnChangeListener() {
        return this;
    }

    /**
     * The presenter reports connection changes to this object's onConnectionStateChange.
     */
    @Override
    public BluetoothManager.OnConnectionStateChangeListener getOnConnectionStateChangeListener() {
        return this;
    }

}
