/*
 * Manages one BLE GATT link to a single device and serves as its own GATT callback. connect opens
 * a new gatt or reuses the current one. Once the link is up, service discovery is posted with a
 * 400 ms delay. onServicesDiscovered then picks a service and its write and read characteristics
 * from the BluetoothGattConfig, enables notifications and reports success to the connection
 * listener. write sends bytes and then requests a read, and notifications pass through
 * onCharacteristicChanged to the data listener. Dropped links are retried through connect until
 * the retry budget runs out, and each successful gatt is also published in a static field shared
 * by all instances.
 */
package com.dorrivex.sofo.app2.control2.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class BluetoothManager extends BluetoothGattCallback {
    /** 最大重连次数 **/
    public final static int MAX_TRY = 16;

    /** 错误信息列表 **/
    public final static String[] ERROR_MESSAGE = {
            "指令错误"
            , "流程错误"
            , "地址参数错误"
            , "数据验证错误"
            , "Boot Mode不对"
            , "AP无效"
            , "版本无效"
            , "数据发送失败"
            , "未知原因"
    };
    /**
     * Standard client characteristic configuration descriptor; writing it turns notifications on
     * the peer on or off.
     */
    protected final static UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Static, so it holds the gatt of whichever instance connected most recently; close clears it
     * only when it still points at this instance's gatt.
     */
    private static BluetoothGatt shareBluetoothGatt;
    private OnConnectionStateChangeListener connectionStateChangeListener;
    private OnDataReceivedListener dataReceivedListener;
    private BluetoothDevice device;
    private BluetoothGatt mBluetoothGatt;
    private Context context;
    /**
     * Becomes true only after service discovery succeeds, not at link-up; a disconnect is reported
     * to the listener only while it is true.
     */
    private boolean isConnected;
    /**
     * Remaining reconnect attempts, refilled to MAX_TRY on every link-up. With the >= 0 check, a
     * full budget gives 17 attempts (16 down to 0) before the link is closed.
     */
    private int tryCount = MAX_TRY;
    /**
     * Address the current gatt was opened for; while it matches the device, connect reuses that
     * gatt instead of opening a new one.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGattCharacteristic writeCharacteristics;
    private BluetoothGattCharacteristic readCharacteristics;

    private BluetoothGattConfig gattConfig;

    /**
     * Runs discoverServices after the link-up delay. Message code 0 is the only one used, so
     * removeMessages(0) on disconnect and in close cancels a discovery that is still pending.
     */
    private Handler discoverServicesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mBluetoothGatt != null)
                mBluetoothGatt.discoverServices();
        }
    };

    public BluetoothManager(Context context, BluetoothDevice device, BluetoothGattConfig bluetoothGattConfig, OnConnectionStateChangeListener listener) {
        this.connectionStateChangeListener = listener;
        this.context = context;
        this.device = device;
        this.gattConfig = bluetoothGattConfig;
    }

    /**
     * Returns false when context or device is missing, or when the stack refuses to reconnect an
     * existing gatt. A fresh connectGatt always returns true here, and its outcome arrives later
     * in onConnectionStateChange.
     */
    public boolean connect() {
        if (context != null && device != null) {
            if (mBluetoothDeviceAddress != null && device.getAddress().equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
                return mBluetoothGatt.connect();
            } else {
                // autoConnect is false and this manager is the callback, so a failed attempt comes
                // back as a disconnect event that drives the retry logic below.
                mBluetoothGatt = device.connectGatt(context, false, this);
                mBluetoothDeviceAddress = device.getAddress();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        System.out.println("BluetoothManager.onConnectionStateChange ==> gatt = [" + gatt + "], status = [" + status + "], newState = [" + newState + "]");
        if (newState == BluetoothGatt.STATE_CONNECTED) {//连接成功
            // Any link-up refills the retry budget, even when status reports an error.
            tryCount = MAX_TRY;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBluetoothGatt = gatt;
                shareBluetoothGatt = gatt;
                // Discovery starts 400 ms later through the handler; the listener hears of success
                // only once discovery completes.
                discoverServicesHandler.sendEmptyMessageDelayed(0, 400l);

            } else {
                // A connected state with a failure status is final: the gatt is closed and failure
                // is reported without any retry.
                isConnected = false;
                gatt.close();
                mBluetoothGatt = null;
                shareBluetoothGatt = null;
                connectionStateChangeListener.onConnectionStateChange(false);
            }
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {//断开连接
            // Cancels a discovery still queued from the last link-up so it does not run against
            // the dropped connection.
            discoverServicesHandler.removeMessages(0);
            // 连接后断开：先通知断开，再按下面重连
            if (isConnected)
                connectionStateChangeListener.onConnectionStateChange(isConnected = false);
            /** 重新连接 **/
            if (tryCount >= 0) {
                // Reconnects through the same gatt, because the address still matches. The
                // decrement comes after the call: at tryCount 0 one last attempt is made, and the
                // next disconnect finds -1 and takes the else branch.
                connect();

                tryCount--;
            } else {
                // Budget spent: the gatt is released and failure reported. tryCount stays
                // negative, so a later connect opens a new gatt, and that link must come up to
                // refill the budget before any retry.
                isConnected = false;
                gatt.close();
                mBluetoothGatt = null;
                shareBluetoothGatt = null;
                connectionStateChangeListener.onConnectionStateChange(false);
            }

        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        System.out.println("BluetoothManager.onServicesDiscovered ==> gatt = [" + gatt + "], status = [" + status + "]");
        // A failed discovery reports nothing, so the listener hears neither success nor failure
        // for that attempt.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = gatt.getServices();
            BluetoothGattService service = null;
            if (services != null && !services.isEmpty()) {
                // Negative indices count from the end. With 5 services, -1 picks index 4 and -5
                // picks index 0; an index outside the list throws IndexOutOfBoundsException.
                if (gattConfig.serviceIndex < 0) {//补加支持负数
                    service = services.get(services.size() + gattConfig.serviceIndex);
                } else {
                    service = services.get(gattConfig.serviceIndex);
                }
            }
            if (service != null) {
                // UUID mode needs both UUID strings set, because UUID.fromString throws on null or
                // malformed text.
                if (gattConfig.isGetCharacteristicByUUID) {//如果选择按照 UUID 获取
                    writeCharacteristics = service.getCharacteristic(UUID.fromString(gattConfig.writeCharacteristicUUID));
                    readCharacteristics = service.getCharacteristic(UUID.fromString(gattConfig.readCharacteristicUUID));
                } else {
                    List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
                    if (characteristicList != null) {
                        // Index mode uses positions in the service's characteristic list; when
                        // both indices are equal, writes and reads use the same characteristic.
                        writeCharacteristics = characteristicList.get(gattConfig.writeCharacteristicIndex);
                        readCharacteristics = characteristicList.get(gattConfig.readCharacteristicIndex);
                    }
                }
                if (writeCharacteristics != null)
                    writeCharacteristics.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                if (readCharacteristics != null) {
                    // Notifications are enabled before the first read; both calls use
                    // mBluetoothGatt, which was assigned at link-up.
                    setCharacteristicNotification(readCharacteristics, true);
                    mBluetoothGatt.readCharacteristic(readCharacteristics);
                }
            }
            // Success is reported whenever discovery succeeds, even if no service or
            // characteristic was resolved. In that case write returns false unless characteristics
            // remain from an earlier discovery.
            connectionStateChangeListener.onConnectionStateChange(isConnected = true);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.e("BluetoothManager", "发送成功");
        }
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Notification payloads reach the data listener through refreshData; with no listener set,
        // they are dropped.
        refreshData(characteristic.getValue());
    }


    protected void refreshData(byte[] value) {
        if (dataReceivedListener != null) {
            dataReceivedListener.onDataReceived(value);
        }
    }


    /**
     * Needs a live mBluetoothGatt. The local notification flag is always set, but the result
     * reflects only the descriptor write. It is false when the characteristic has no configuration
     * descriptor, in which case the peer is never asked to notify.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor clientConfig = characteristic
                .getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        if (clientConfig != null) {
            byte[] value;
            if (enable) {
                value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            } else {
                value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            }
            clientConfig.setValue(value);
            return mBluetoothGatt.writeDescriptor(clientConfig);
        } else
            return false;
    }

    /**
     * Returns false when no write characteristic is resolved, data is null, or the stack refuses
     * the write. True means only that the write was queued, with completion reported in
     * onCharacteristicWrite; a read of the read characteristic is also requested.
     */
    public boolean write(byte[] data) {
        if (writeCharacteristics != null && data != null) {
            writeCharacteristics.setValue(data);
            boolean result = mBluetoothGatt.writeCharacteristic(writeCharacteristics);
            if (result) {
                if (readCharacteristics != null)
                    mBluetoothGatt.readCharacteristic(readCharacteristics);
                return true;
            } else
                return false;
        } else {
            return false;
        }
    }


    /**
     * Only requests a disconnect and keeps the gatt open, so the resulting disconnect callback
     * still reconnects while the retry budget lasts.
     */
    public void disconnect() {
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
    }


    /**
     * After close the gatt delivers no more callbacks, so no reconnect follows; isConnected and
     * tryCount are left unchanged.
     */
    public void close() {

        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        if (shareBluetoothGatt == mBluetoothGatt)
            shareBluetoothGatt = null;
        discoverServicesHandler.removeMessages(0);
        mBluetoothGatt = null;
    }

    public void sendCommand(String command, byte[] data) {
        write(data);
    }


    /**
     * Returns the gatt of the latest successful link-up of any instance, or null after that
     * instance failed or was closed.
     */
    public static BluetoothGatt getBluetoothGatt() {
        return shareBluetoothGatt;
    }

    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(boolean isSuccess);
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data);
    }

    /**
     * Only one data listener is kept; setting a new one replaces the old.
     */
    public void setOnDataReceivedListner(OnDataReceivedListener listener) {
        this.dataReceivedListener = listener;
    }

    public void manipulationData(byte[] data) {
    }
}
