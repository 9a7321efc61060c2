/*
 * Stand-in for the SOFO massage chair, a BLE device, on Robolectric's Bluetooth shadows.
 * Once started it advertises every 100 ms to the LE scan callbacks as NAME (the name also in the
 * scan record); it accepts a GATT connection with one service of 7 characteristics (UUIDs
 * 0000fff1..0000fff7; 5 is written by the app, 6 notifies and has the 0x2902 descriptor); it keeps
 * its own state, changed by the MassageCommand frames written to it, and answers each frame
 * (answer(frame)) through the app's onCharacteristicChanged on characteristic 6.
 * Everything it does runs on the main looper, so it moves only when the looper is idled.
 */
package com.dorrivex.sofo.app2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.dorrivex.sofo.app2.control.Helper.CRC16;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class Chair {
    public static final String ADDRESS = "C0:FE:50:F0:00:01";
    public static final String NAME = "SOFO-0001";
    public static final UUID SERVICE = uuid(0xfff0);
    /** characteristic i of the service has the UUID uuid(0xfff1 + i) */
    public static final UUID WRITE = uuid(0xfff6);
    public static final UUID NOTIFY = uuid(0xfff7);
    static final UUID CLIENT_CONFIG = uuid(0x2902);

    public final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    // the chair's own state
    private boolean power, leisurely, reading, bodyBuilding, lunchBreak, kneading, tapping, shiatsu, air, foot;
    private int intensity = 1, airIntensity = 1;
    private int back, leg; // motors: 0 stopped, 1 up, 2 down
    private int bpStatus, bpHigh, bpLow, heartRate;

    public Chair() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public void start() {
        handler.post(advertise);
    }

    public void stop() {
        handler.removeCallbacks(advertise);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
                callback.onLeScan(device, -60, scanRecord());
            handler.postDelayed(this, 100);
        }
    };

    /** flags, the service's 16-bit UUID, the complete local name */
    private static byte[] scanRecord() {
        byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xf0, (byte) 0xff, (byte) (name.length + 1), 0x09});
        record.writeBytes(name);
        return record.toByteArray();
    }

    /** a new GATT connection from the app: offer the service, connect soon after */
    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < 7; i++) {
            int properties = i == 5 ? BluetoothGattCharacteristic.PROPERTY_WRITE
                    : i == 6 ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : BluetoothGattCharacteristic.PROPERTY_READ;
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(0xfff1 + i), properties,
                    i == 5 ? BluetoothGattCharacteristic.PERMISSION_WRITE : BluetoothGattCharacteristic.PERMISSION_READ);
            service.addCharacteristic(characteristic);
        }
        notify = service.getCharacteristic(NOTIFY);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        handler.post(() -> shadow.notifyConnection(ADDRESS));
    }

    /** stands between the GATT shadow and the app's callback, so that the chair sees each write */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
            byte[] frame = characteristic.getValue().clone();
            handler.post(() -> send(answer(frame)));
        }
    }

    /** a frame on characteristic 6, as the platform hands a notification to the app */
    private void send(byte[] value) {
        if (value == null)
            return;
        notify.setValue(value);
        app.onCharacteristicChanged(gatt, notify, value);
    }

    /**
     * The chair's handling of one frame written to it: a MassageCommand (0x55, 0x07, command,
     * parameter, checksum, CRC16) changes the state and is answered with the state frame.
     * Returns the frame to notify, or null for none.
     */
    protected byte[] answer(byte[] frame) {
        if (frame.length != 7 || frame[0] != 0x55 || frame[1] != 0x07)
            return null;
        switch (frame[2]) {
            case 0x0A: power = true; break;
            case 0x0B:
                power = leisurely = reading = bodyBuilding = lunchBreak = kneading = tapping = shiatsu = air = foot = false;
                back = leg = 0;
                break;
            case 0x0C: leisurely = true; break;
            case 0x0D: leisurely = false; break;
            case 0x0E: reading = true; break;
            case 0x0F: reading = false; break;
            case 0x10: bodyBuilding = true; break;
            case 0x11: bodyBuilding = false; break;
            case 0x12: lunchBreak = true; break;
            case 0x13: lunchBreak = false; break;
            case 0x14: tapping = true; break;
            case 0x15: tapping = false; break;
            case 0x16: kneading = true; break;
            case 0x17: kneading = false; break;
            case 0x18: shiatsu = true; break;
            case 0x19: shiatsu = false; leg = 0; break; // 关闭指压 also stops the leg motor
            case 0x1A: leg = 1; break;
            case 0x1B: leg = 2; break;
            case 0x1C: intensity = intensity % 3 + 1; break;
            case 0x1E: air = true; break;
            case 0x1F: air = false; break;
            case 0x20: airIntensity = airIntensity % 3 + 1; break;
            case 0x21: foot = true; break;
            case 0x22: foot = false; break;
            case 0x23: back = 1; break;
            case 0x24: back = 2; break;
            case 0x25: back = 0; break;
            case 0x26: bpStatus = 1; bpHigh = 118; bpLow = 76; heartRate = 72; break; // a measurement
            case 0x27: bpStatus = 0; break;
            case 0x28: bpHigh = bpLow = heartRate = 0; break;
            default: break; // 0x1D (width) has no state here
        }
        return frame(frame[2], frame[3], stateBits(), modeBits(), 0x20 + airIntensity, 0x30 + intensity,
                bpLow, bpHigh, heartRate, bpStatus, back, leg);
    }

    private int stateBits() {
        return (power ? 0x01 : 0) | (air ? 0x08 : 0) | (foot ? 0x10 : 0);
    }

    private int modeBits() {
        return (leisurely ? 0x01 : 0) | (reading ? 0x02 : 0) | (bodyBuilding ? 0x04 : 0) | (lunchBreak ? 0x08 : 0)
                | (kneading ? 0x10 : 0) | (tapping ? 0x20 : 0) | (shiatsu ? 0x40 : 0);
    }

    /** 0x55, length, code, parameter, header checksum, data, CRC16 (low byte first) */
    static byte[] frame(int code, int parameter, int... data) {
        byte[] frame = new byte[7 + data.length];
        frame[0] = 0x55;
        frame[1] = (byte) frame.length;
        frame[2] = (byte) code;
        frame[3] = (byte) parameter;
        frame[4] = (byte) -(frame[0] + frame[1] + frame[2] + frame[3]);
        for (int i = 0; i < data.length; i++)
            frame[5 + i] = (byte) data[i];
        int crc = CRC16.check(Arrays.copyOf(frame, frame.length - 2));
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    static UUID uuid(int short16) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short16));
    }
}
