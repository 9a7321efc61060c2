/*
 * Owns one BLE GATT connection to a single device: connecting, reconnecting after drops, locating
 * the write and notify characteristics, writing command frames and dispatching notifications. When
 * Android reports a connection, onConnectionStateChange schedules service discovery after 400 ms,
 * and onServicesDiscovered then picks the characteristics and reports the link as connected.
 * startBluetoothCommandThread runs a command, replies arriving in onCharacteristicChanged go to
 * manipulationData, and that method asks the thread's listener before starting the next one. The
 * live GATT is also kept in a static field so other code can reach it.
 */
package com.dorrivex.sofo.app2.control.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dorrivex.sofo.app2.control.Listener.OnBluetoothListener;

import java.util.List;
import java.util.UUID;

public class BluetoothManager extends BluetoothGattCallback {
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private Context context;
    private BluetoothDevice device;
    private BluetoothGattCharacteristic writeCharacteristics;
    private BluetoothGattCharacteristic readCharacteristics;
    private OnConnectionStateChangeListener connectionStateChangeListener;
    private BluetoothCommandThread commandThread;
    private boolean isConnected;
    /**
     * Reconnect budget after a drop, reset to MAX_TRY on every connected event. With 16, the
     * manager makes 17 reconnect attempts (tryCount 16 down to 0) before giving up.
     */
    private int tryCount = MAX_TRY;
    public static final int MAX_TRY = 16;

    /**
     * Indexed by the device's error code minus one, so code 1 maps to entry 0. The last entry is
     * the fallback for codes outside 1..9.
     */
    public static final String[] ERROR_MESSAGE = {
            "指令错误",
            "流程错误",
            "地址参数错误",
            "数据验证错误",
            "Boot Mode不对",
            "AP无效",
            "版本无效",
            "数据发送失败",
            "未知原因",
    };
    /**
     * Standard Client Characteristic Configuration descriptor; writing it tells the peripheral to
     * push notifications.
     */
    protected final static UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates the manager, and that thread must have one.
     */
    private Handler discoverServicesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mBluetoothGatt != null)
                mBluetoothGatt.discoverServices();
        }
    };
    /**
     * Static copy of the live GATT, used by MassageManager.disconnectGatt. It is set on a
     * successful connect and cleared on failure, on give-up, or on close of the matching instance.
     */
    private static BluetoothGatt shareBluetoothGatt;
    public final static byte[] POVER_OFF = {(byte) 0x55, (byte) 0xaa, 0x03, 0x05, 0x00, 0x00, 0x12, 0x00, 0x00, 0x00, 0x01, 0x03, 0x07};

    /**
     * Starts connecting at once, so no separate call to connect() is needed.
     */
    public BluetoothManager(Context context, BluetoothDevice bluetoothDevice, OnConnectionStateChangeListener onConnectionStateChangeListener) {
        super();
        connectionStateChangeListener = onConnectionStateChangeListener;
        this.context = context;
        device = bluetoothDevice;
        connect();
    }

    /**
     * Returns false only when the context or device is missing. A fresh connectGatt with
     * autoConnect false returns true without waiting, and the outcome arrives later in
     * onConnectionStateChange.
     */
    public boolean connect() {
        if (context != null && device != null) {
            // 同一设备且已有 gatt 时直接重连
            if (mBluetoothDeviceAddress != null
                    && device.getAddress().equals(mBluetoothDeviceAddress)
                    && mBluetoothGatt != null) {
                return mBluetoothGatt.connect();
            } else {
                mBluetoothGatt = device.connectGatt(context, false, this);
                mBluetoothDeviceAddress = device.getAddress();
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        System.out.println("BluetoothManager.onConnectionStateChange ==> gatt = [" + gatt + "], status = [" + status + "], newState = [" + newState + "]");
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // onStartConnect ＝> onConnectionStateChange ＝> onServicesDiscovered
            // 延迟 400 毫秒搜索该设备的 services
            tryCount = MAX_TRY ;
            // A connect event with a failing status is treated as final: the GATT is closed and
            // the listener is told, with no reconnect attempt.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBluetoothGatt = gatt;
                shareBluetoothGatt = mBluetoothGatt;
                discoverServicesHandler.sendEmptyMessageDelayed(0, 400);
            } else {
                isConnected = false;
                gatt.close();
                mBluetoothGatt = null;
                shareBluetoothGatt = null;
                connectionStateChangeListener.onConnectionStateChange(false);
            }

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            discoverServicesHandler.removeMessages(0);
            // 连接后断开：先通知断开，再按下面重连
            if (isConnected)
                connectionStateChangeListener.onConnectionStateChange(isConnected = false);
            // 断开后重连，并记录重连次数，超过 MAX_TRY 次仍无法重连则视为断开
            if (tryCount >= 0) {
                connect();
                tryCount--;
            } else {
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
        // Takes the last service and needs at least seven characteristics on it, using index 5 for
        // writes and index 6 for notified replies. With fewer, both stay unset and write() returns
        // false, but the link is still reported as connected.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> gattServices = gatt.getServices();
            BluetoothGattService bluetoothGattService = null;
            if (gattServices != null && !gattServices.isEmpty()) {
                bluetoothGattService = gattServices.get(gattServices.size() - 1);
            }
            if (bluetoothGattService != null) {
                List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = bluetoothGattService.getCharacteristics();
                if (bluetoothGattCharacteristics != null && bluetoothGattCharacteristics.size() >= 7) {
                    writeCharacteristics = bluetoothGattCharacteristics.get(5);
                    readCharacteristics = bluetoothGattCharacteristics.get(6);
                    writeCharacteristics.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // Notification is enabled before the explicit read, so later replies come
                    // through onCharacteristicChanged.
                    setCharacteristicNotification(readCharacteristics, true);
                    mBluetoothGatt.readCharacteristic(readCharacteristics);//直接读取Characteristic
                }
            }
            connectionStateChangeListener.onConnectionStateChange(isConnected = true);
        }
    }

    /**
     * The thread is stored even while disconnected, so a reply that comes later still finds it.
     * run() executes on the calling thread.
     */
    public void startBluetoothCommandThread(BluetoothCommandThread thread) {
        commandThread = thread;
        if (commandThread != null && isConnected)
            commandThread.run();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        byte[] data = characteristic.getValue();
        // A third byte of 0x4F goes to the success path and 0x46 to the error path, but only while
        // a command thread is set. Every other frame, or any frame with no command pending, goes
        // to refreshData.
        if (((data[2] == 0x46) || (data[2] == 0x4F)) && commandThread != null) {
            // 命令应答，需要进行数据处理
            manipulationData(data);
        } else {
            refreshData(data);
        }
    }

    /**
     * Empty hook for frames that are not command replies; a subclass can override it to parse
     * them.
     */
    protected void refreshData(byte[] data) {

    }

    /**
     * Needs commandThread to be non-null, which onCharacteristicChanged checks before calling.
     */
    public void manipulationData(byte[] bytes) {
        boolean isContinue;
        OnBluetoothListener listener = commandThread.getListener();
        if (bytes[2] == 0x4F) {
            isContinue = listener.onSuccess(commandThread, bytes);
        } else {

            String msg;
            try {
                // An error byte of 3 gives index 2. A byte of 0 gives index -1 and a byte above 9
                // runs past the end; both land in the catch and use the last entry.
                msg = ERROR_MESSAGE[bytes[3] - 1];
            } catch (Exception e) {
                msg = ERROR_MESSAGE[ERROR_MESSAGE.length - 1];
            }
            isContinue = listener.onError(commandThread, bytes, msg);

        }
        if (!isContinue) return;
        // getNextThread() returns the same thread while it is retrying and its successor
        // otherwise. A null successor clears commandThread and ends the chain.
        startBluetoothCommandThread(commandThread.getNextThread());
    }


    /**
     * Enable or disable notification on given characteristic.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Enabling locally only routes callbacks; the descriptor write is what makes the
        // peripheral send notifications. The returned boolean only says the write was initiated.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Returns false without writing until services are discovered and the write characteristic is
     * set. A true result means the write was initiated, and a read of the reply characteristic
     * follows.
     */
    public boolean write(byte[] commandBytes) {
        boolean written = false;
        if (writeCharacteristics != null && commandBytes != null && mBluetoothGatt != null) {
            writeCharacteristics.setValue(commandBytes);
            written = mBluetoothGatt.writeCharacteristic(writeCharacteristics);
            if (written) {
                // 写入该数据成功后，立即读取数据
                mBluetoothGatt.readCharacteristic(readCharacteristics);
            }
        }
        return written;
    }

    public void disconnect() {
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
    }

    /**
     * The static GATT is cleared only while it still points at this instance's, so closing an
     * older manager leaves a newer connection's reference intact. Pending discovery is cancelled
     * as well.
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

    /**
     * The tag is not used: the bytes go straight to write() and its result is dropped.
     */
    public void sendCommand(String commandTag, byte[] command) {
        // 向硬件发送命令
        write(command);
    }

    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(boolean isConnected); //true:连接的通Bluetooth，false:断开的通Bluetooth
    }

    /**
     * Null before the first successful connection and after a matching close or give-up.
     */
    public static BluetoothGatt getBluetoothGatt() {
        return shareBluetoothGatt;
    }
}
