/*
 * Stand-in for the SOFO massage chair, a BLE device, on Robolectric's Bluetooth shadows.
 * Once started it advertises every 100 ms to the LE scan callbacks as NAME (the name also in the
 * scan record); it accepts a GATT connection with one service of 7 characteristics (UUIDs
 * 0000fff1..0000fff7; 5 is written by the app, 6 notifies and has the 0x2902 descriptor); it keeps
 * its own state, changed by the MassageCommand frames written to it, and answers each frame
 * (answer(frame)) through the app's onCharacteristicChanged on characteristic 6. For a firmware update it
 * keeps a flash with the AP image and its version record, and answers the IAP frames (firmware(frame)).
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
        /** as the platform: later, and never to a client closed by then (Robolectric calls back at once) */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (!shadowOf(g).isClosed())
                    app.onConnectionStateChange(g, status, newState);
            });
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
        if (frame.length > 4 && frame[2] < 0x0A)
            return firmware(frame);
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

    // firmware: 64 KB of flash, erased to 0xFF, with the AP image at AP_START and its record at VERSION_START:
    // the image's CRC16 and length (4 bytes each, low first), 0x08000000 (high first), the version's name, 4 zeros
    public static final int AP_START = 0x2C00, AP_END = 0xFBFF, VERSION_START = 0x2800;
    private final byte[] flash = new byte[0x10000];
    private boolean iap; // in the boot mode (IAP), after RESET_TO_IAP
    private String version;

    {
        Arrays.fill(flash, (byte) 0xFF);
        byte[] image = "SOFO AP V1.1".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(image, 0, flash, AP_START, image.length);
        ByteBuffer.wrap(flash, VERSION_START, 20).order(ByteOrder.LITTLE_ENDIAN).putInt(CRC16.check(image))
                .putInt(image.length).order(ByteOrder.BIG_ENDIAN).putInt(0x08000000).put("V1.1".getBytes()).putInt(0);
        version = recordedVersion();
    }

    /** the version it runs */
    public String version() {
        return version;
    }

    /** the AP image, as long as its record says */
    public byte[] image() {
        int length = ByteBuffer.wrap(flash).order(ByteOrder.LITTLE_ENDIAN).getInt(VERSION_START + 4);
        return Arrays.copyOfRange(flash, AP_START, AP_START + length);
    }

    private String recordedVersion() {
        int end = VERSION_START + 12;
        while (flash[end] != 0 && flash[end] != (byte) 0xFF)
            end++;
        return new String(flash, VERSION_START + 12, end - VERSION_START - 12, StandardCharsets.US_ASCII);
    }

    /**
     * The firmware frames: 0x55, length, group, command, checksum, [from, to (4 bytes each, low first), data,]
     * CRC16. Answered with 0x4F (done) or 0x46 and an error code (BluetoothManager.ERROR_MESSAGE[code - 1]);
     * a read is answered one 4-byte word a frame, the parameter counting the words.
     */
    private byte[] firmware(byte[] f) {
        int crc = CRC16.check(Arrays.copyOf(f, f.length - 2));
        if (f[1] != (byte) f.length || (byte) crc != f[f.length - 2] || (byte) (crc >> 8) != f[f.length - 1])
            return frame(0x46, 1); // 指令错误
        ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
        int from = f.length > 14 ? b.getInt(5) : 0, to = f.length > 14 ? b.getInt(9) : 0;
        switch (f[2] << 8 | f[3]) {
            case 0x0600: // LIGATURE
                return frame(0x4F, 0);
            case 0x0401: // RESET_TO_IAP
                if (iap)
                    return frame(0x46, 5); // Boot Mode不对: already in IAP
                iap = true;
                return frame(0x4F, 0);
            case 0x0400: // RESET_TO_AP: runs what the record names
                iap = false;
                version = recordedVersion();
                System.out.println("Chair: runs " + version);
                return frame(0x4F, 0);
            case 0x0300: // GET_INFORMATION: IAP start, AP start, AP end; then the record's address
                handler.post(() -> send(frame(0x4F, 1, words(VERSION_START))));
                return frame(0x4F, 0, words(0, AP_START, AP_END));
            case 0x0102: // read from..to
                for (int at = from + 4, i = 1; at <= to; at += 4, i++) {
                    byte[] word = frame(0x4F, i, bytes(at, Math.min(at + 3, to)));
                    handler.post(() -> send(word));
                }
                return frame(0x4F, 0, bytes(from, Math.min(from + 3, to)));
            case 0x0008: // erase from..to
                Arrays.fill(flash, from, to + 1, (byte) 0xFF);
                return frame(0x4F, 0);
            case 0x0101: // write from..to; at VERSION_START the record, which must match the kept image
                if (to - from + 1 != f.length - 15 || from < VERSION_START || to > AP_END)
                    return frame(0x46, 3); // 地址参数错误
                if (from == VERSION_START && b.getInt(13) != check(AP_START, b.getInt(17)))
                    return frame(0x46, 4); // 数据验证错误
                System.arraycopy(f, 13, flash, from, f.length - 15);
                return frame(0x4F, 0);
            case 0x0200: // the image check: from, length (as the app writes it); answers the image's CRC16
                return frame(0x4F, 0, words(check(from, to)));
            default:
                return frame(0x46, 1);
        }
    }

    /** CRC16 of the flash from `from`, `length` bytes; -1 past the AP */
    private int check(int from, int length) {
        return length < 0 || from + length > AP_END + 1 ? -1 : CRC16.check(Arrays.copyOfRange(flash, from, from + length));
    }

    private int[] bytes(int from, int to) {
        int[] data = new int[to - from + 1];
        for (int i = 0; i < data.length; i++)
            data[i] = flash[from + i];
        return data;
    }

    /** each value as 4 bytes, low first */
    private static int[] words(int... values) {
        int[] data = new int[values.length * 4];
        for (int i = 0; i < data.length; i++)
            data[i] = values[i / 4] >> (i % 4 * 8);
        return data;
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
