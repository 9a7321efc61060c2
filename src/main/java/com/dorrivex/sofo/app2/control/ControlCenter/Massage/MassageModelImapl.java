/*
 * Parses incoming status frames into one shared MassageBean and notifies the change listener. It
 * also builds the Bluetooth command threads for reading the firmware version and for each
 * firmware-update step. Every command runnable sends through the overridden sendCommand, which
 * records the step label as the progress message. The get-information step stores the AP and
 * version start addresses in fields. The chunk and verify runnables read those fields only when
 * they run, so they can be built early but must run after that step has succeeded. Update files
 * are fetched over HTTP and cached on disk under the version name.
 */
package com.dorrivex.sofo.app2.control.ControlCenter.Massage;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.dorrivex.sofo.app2.control.Bean.MassageBean;
import com.dorrivex.sofo.app2.control.Bean.UpdateFileBean;
import com.dorrivex.sofo.app2.control.Bluetooth.BluetoothCommandThread;
import com.dorrivex.sofo.app2.control.Bluetooth.BluetoothManager;
import com.dorrivex.sofo.app2.control.Bluetooth.MassageCommand;
import com.dorrivex.sofo.app2.control.Helper.ByteHelper;
import com.dorrivex.sofo.app2.control.Helper.FileHelper;
import com.dorrivex.sofo.app2.control.Helper.HttpHelper;
import com.dorrivex.sofo.app2.control.Helper.ThreadHelper;
import com.dorrivex.sofo.app2.control.Listener.OnBluetoothListener;
import com.dorrivex.sofo.app2.control2.Listener.OnBluetoothVersionListener;
import com.dorrivex.sofo.app2.control2.Listener.OnDownloadCallBackListener;
import com.dorrivex.sofo.app2.control2.Listener.OnObjectCallBackListener;

import java.io.File;
import java.util.ArrayList;

public class MassageModelImapl extends BluetoothManager implements IMassageModel {
    /**
     * Null until setOnChangeListener is called; refreshData then parses but notifies no one.
     */
    private IMassageModel.OnChangeListener onChangeListener;

    /**
     * Stays 0 until a get-information reply with id 0x13 sets it. It is the base address for every
     * file chunk and for the CRC16 check.
     */
    private int AP_START_ADDRESS = 0;
    /**
     * Stays 0 until a get-information reply with id 0x0B sets it from bytes 6 and 7.
     */
    private int VERSION_START_ADDRESS = 0;
    /**
     * Serves both as the slice length and as the address step between chunks, so both stay
     * consistent if it changes.
     */
    private int MAX_DATA_COUNT = 64;

    /**
     * 当前按摩器状态
     */
    private MassageBean massageBean = new MassageBean();

    /**
     * 进度条消息
     */
    private String progressMessage;

    public MassageModelImapl(Context context, BluetoothDevice bluetoothDevice, OnConnectionStateChangeListener onConnectionStateChangeListener) {
        super(context, bluetoothDevice, onConnectionStateChangeListener);
    }

    @Override
    public void refreshData(byte[] data) {
        // Only frames whose second byte is 0x11 are parsed. The frame must then be at least 13
        // bytes long, or the reads below throw.
        if (data[1] != 0x11) return;

        // Byte 5 carries flags: bit 0 is power, bit 3 is air and bit 4 is foot.
        massageBean.setPower((data[5] & 1) == 0x01);
        massageBean.setAir((data[5] & 0x08) == 0x08);
        massageBean.setFoot((data[5] & 0x10) == 0x10);

        // Bits 0 to 6 of byte 6 map, in order, to the seven mode flags.
        massageBean.setLeisurely((data[6] & 0x01) == 0x01);
        massageBean.setReading((data[6] & 0x02) == 0x02);
        massageBean.setBodyBuilding((data[6] & 0x04) == 0x04);
        massageBean.setLunchBreak((data[6] & 0x08) == 0x08);
        massageBean.setKneading((data[6] & 0x10) == 0x10);
        massageBean.setTapping((data[6] & 0x20) == 0x20);
        massageBean.setShiatsu((data[6] & 0x40) == 0x40);

        // The level is offset by 0x20, so a byte of 0x23 stores 3.
        massageBean.setAirIntensity(data[7] - 0x20);

        // The level is offset by 0x30, so a byte of 0x32 stores 2.
        massageBean.setIntensity(data[8] - 0x30);

        // 血压和心率按无符号字节读取
        massageBean.setBpLow(data[9] & 0xFF);
        // Masking with 0xFF gives the unsigned value, so the byte 0xB4 stores 180 and not -76.
        massageBean.setBpHigh(data[10] & 0xFF);
        massageBean.setHeartRate(data[11] & 0xFF);
        // The status byte is stored as the raw signed value.
        massageBean.setBpMonitorStatus(data[12]);

        if (onChangeListener != null)
            onChangeListener.refreshView(massageBean);
    }

    @Override
    public void setOnChangeListener(IMassageModel.OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * Takes the 3 bytes that start 5 from the end, decodes them as UTF-8, and prefixes "0" before
     * parsing. A tail of "1.2" gives "01.2", which is 1.2, and ".5" gives 0.5. Any exception
     * during this returns 0.
     */
    public double extractVersion(byte[] bytes) {
        try {
            byte[] subArray = ByteHelper.subArray(bytes, bytes.length - 5, 3);
            String version = new String(subArray, "UTF-8");

            return Double.parseDouble("0" + version);
        } catch (Exception ignored) {
        }
        return 0;
    }

    @Override
    public void getVersion(OnBluetoothVersionListener listener) {
        // One listener is shared by both chained threads. The version from the 0x00 reply is kept
        // in the listener until the 0x01 reply arrives.
        OnBluetoothListener l = new OnBluetoothListener() {
            // -1 means no version has been read yet.
            private double version = -1;

            @Override
            public boolean onSuccess(BluetoothCommandThread thread, byte[] data) {
                // A byte 3 of 0x00 carries the version text. A byte 3 of 0x01 ends the exchange,
                // and any other value returns false.
                if (data[3] == 0x00) {
                    version = extractVersion(data);
                    return true;
                } else if (data[3] == 0x01) {
                    if (listener != null) {
                        // A version of 0 or less means none was stored or it failed to parse, so
                        // this reports an error instead of success.
                        if (version <= 0) listener.onError();
                        else listener.onSuccess(version);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean onError(BluetoothCommandThread thread, byte[] data, String message) {
                if (listener != null) listener.onError();
                return false;
            }
        };
        BluetoothCommandThread thread1 = getReadVersionLengthThread(l);
        BluetoothCommandThread thread2 = getReadVersionThread(l);
        // Only the length thread is started. The version thread is linked after it.
        thread1.setNextThread(thread2);
        startBluetoothCommandThread(thread1);
    }

    @Override
    public BluetoothCommandThread getLigatureThread(OnBluetoothListener listener) {
        // Each fixed-command step pairs a MassageCommand value with a label. The label becomes the
        // progress message when the step runs.
        return getBluetoothCommandThread(MassageCommand.LIGATURE.getValue(), "蓝牙连线", listener);
    }

    @Override
    public BluetoothCommandThread getReadVersionLengthThread(OnBluetoothListener listener) {
        return getBluetoothCommandThread(MassageCommand.READ_VERSION_LENGTH.getValue(), "获取蓝牙版本长度", listener);
    }

    @Override
    public BluetoothCommandThread getReadVersionThread(OnBluetoothListener listener) {
        return getBluetoothCommandThread(MassageCommand.READ_VERSION.getValue(), "获取蓝牙版本", listener, 2);
    }

    @Override
    public BluetoothCommandThread getResetToIAPThread(OnBluetoothListener listener) {
        return getBluetoothCommandThread(MassageCommand.RESET_TO_IAP.getValue(), "重置模式为IAP", listener);
    }

    @Override
    public BluetoothCommandThread getGetInformationThread(OnBluetoothListener listener) {
        // The caller's listener receives only errors. Successes are handled here to capture the
        // two start addresses.
        return getBluetoothCommandThread(MassageCommand.GET_INFORMATION.getValue(), "获取信息", new OnBluetoothListener() {
            @Override
            public boolean onSuccess(BluetoothCommandThread thread, byte[] data) {
                // In a reply with id 0x13, bytes 10 and 11 hold the AP start address. A zero
                // address is not accepted.
                if (data[1] == 0x13) {

                    byte[] ADDR = ByteHelper.subArray(data, 0x0A, 2);
                    AP_START_ADDRESS = ByteHelper.toInt(ADDR);
                    ByteHelper.printByteArray("AP_START_ADDRESS", ByteHelper.toByte(AP_START_ADDRESS));
                    if (AP_START_ADDRESS != 0) return true;

                } else if (data[1] == 0x0B) {
                    byte[] VERSION_ADDR = ByteHelper.subArray(data, 0x06, 2);
                    VERSION_START_ADDRESS = ByteHelper.toInt(VERSION_ADDR);
                    ByteHelper.printByteArray("VERSION_START_ADDRESS", ByteHelper.toByte(VERSION_START_ADDRESS));
                    if (VERSION_START_ADDRESS != 0) return true;
                }
                // Returns false for any other reply id, or when the address read is zero.
                return false;
            }

            @Override
            public boolean onError(BluetoothCommandThread thread, byte[] data, String message) {
                if (listener != null) listener.onError(thread, data, message);
                return false;
            }
        }, 2);
    }

    @Override
    public BluetoothCommandThread getEraseVersionThread(OnBluetoothListener listener) {
        return getBluetoothCommandThread(MassageCommand.ERASE_VERSION.getValue(), "擦除版本", listener);
    }

    @Override
    public BluetoothCommandThread getEraseAPThread(OnBluetoothListener listener) {
        return getBluetoothCommandThread(MassageCommand.ERASE_AP.getValue(), "擦除AP", listener);
    }

    @Override
    public ArrayList<BluetoothCommandThread> getSendBinFileThread(byte[] bytes, OnBluetoothListener listener) {
        ArrayList<BluetoothCommandThread> threads = new ArrayList<>();

        int RESPONSE_COUNT = (bytes.length + MAX_DATA_COUNT - 1) / MAX_DATA_COUNT;
        for (int i = 0; i < RESPONSE_COUNT; i++) {
            String name = "发送升级文件(" + i + ")";
            // Slice i starts at i × 64. For 130 bytes the slices start at 0, 64 and 128.
            byte[] subArray = ByteHelper.subArray(bytes, i * MAX_DATA_COUNT, MAX_DATA_COUNT);
            // The index is kept so the runnable can compute the target address when it sends.
            UpdateFileCommandRunnable fileCommand = new UpdateFileCommandRunnable(i, subArray, name);
            // The threads are not linked here, so the caller decides their order.
            BluetoothCommandThread thread = new BluetoothCommandThread(fileCommand, listener, 1);
            threads.add(thread);
        }
        return threads;
    }

    @Override
    public void downUpdateFile(UpdateFileBean updateFileBean, OnDownloadCallBackListener listener) {
        // A null bean or an empty link returns without calling the listener at all.
        if (updateFileBean != null && !TextUtils.isEmpty(updateFileBean.link)) {

            // The cache file is named after the version, so an existing file is reused whatever
            // the link is.
            File file = new File(FileHelper.getRootDir(), updateFileBean.version);
            // 如果存在该文件，直接读取
            if (file.exists()) {
                byte[] fileData = FileHelper.readFile(file);
                listener.onSuccess(fileData);
            } else {
                HttpHelper.downUpdateFile(updateFileBean.link, new OnDownloadCallBackListener() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        // The download is saved before being passed on, so a later call for the
                        // same version reads it from disk.
                        FileHelper.saveByteArray(file, bytes);
                        listener.onSuccess(bytes);
                    }

                    @Override
                    public void onFailure(String message) {
                        listener.onFailure(message);
                    }
                });
            }
        }
    }

    /**
     * 指令
     */
    public class UpdateFileCommandRunnable extends BluetoothRunnable {
        private static final byte COMMAND = 0x01;
        private static final byte PARAMETER = 0x01;

        /**
         * Index of this chunk within the update file.
         */
        private int position;

        public UpdateFileCommandRunnable(int position, byte[] command, String threadName) {
            super(command, threadName);
            this.position = position;
        }

        @Override
        protected byte[] getCommand() {
            // The parent returns the raw slice, which is wrapped here with its target address.
            // With AP_START_ADDRESS 0x1000, chunk 2 goes to 0x1080.
            byte[] command = super.getCommand();
            return ByteHelper.makeData(COMMAND, PARAMETER, AP_START_ADDRESS + MAX_DATA_COUNT * position, command);
        }
    }


    @Override
    public void sendCommand(String progressMessage, byte[] data) {
        System.out.println("MassageModelImapl sendCommand:" + progressMessage);
        this.progressMessage = progressMessage;
        super.sendCommand(progressMessage, data);
    }

    @Override
    public void sendCommand(String progressMessage, MassageCommand command) {
        // A null command is ignored without any callback.
        if (command == null) return;
        this.sendCommand(progressMessage, command.getValue());
    }

    @Override
    public String getProgressMessage() {
        return progressMessage;
    }

    /**********************************************************
     * 验证AP数据的指令
     **********************************************************/
    @Override
    public BluetoothCommandThread getVerifyApImageThread(int dataLength, OnBluetoothListener listener) {
        // This runnable has no fixed command. The CRC16 request is computed when it runs, using
        // the AP start address current at that time.
        BluetoothRunnable verifyRunnable = new BluetoothRunnable("验证AP数据的CRC16") {
            @Override
            protected byte[] getCommand() {
                return ByteHelper.getVerifyApImageCRC16(AP_START_ADDRESS, dataLength);
            }
        };
        return new BluetoothCommandThread(verifyRunnable, listener, 1);
    }

    @Override
    public BluetoothCommandThread getVerifyAPVersionThread(byte[] bytes, String version, OnBluetoothListener listener) {
        BluetoothRunnable verifyRunnable = new BluetoothRunnable("验证AP版本") {
            @Override
            protected byte[] getCommand() {
                // The payload is rebuilt on each getCommand call, and VERSION_START_ADDRESS is
                // read at send time.
                byte[] verifyAPVersion = ByteHelper.makeVerifyAPVersionPayload(version, bytes);
                return ByteHelper.getVerifyAPVersion(verifyAPVersion, VERSION_START_ADDRESS);
            }
        };
        return new BluetoothCommandThread(verifyRunnable, listener, 1);
    }

    @Override
    public BluetoothCommandThread getResetToAPThread(OnBluetoothListener listener) {
        return getBluetoothCommandThread(MassageCommand.RESET_TO_AP.getValue(), "重置进入AP", listener);
    }

    /**
     * 生产蓝牙指令线程
     */
    private BluetoothCommandThread getBluetoothCommandThread(byte[] command, String name, OnBluetoothListener listener) {
        // Uses a count of 1, which the read-version and get-information steps raise to 2.
        return getBluetoothCommandThread(command, name, listener, 1);
    }

    /**
     * 生产蓝牙指令线程
     */
    private BluetoothCommandThread getBluetoothCommandThread(byte[] command, String name, OnBluetoothListener listener, int count) {
        BluetoothRunnable runnable = new BluetoothRunnable(command, name);
        return new BluetoothCommandThread(runnable, listener, count);
    }

    /**
     * 指令
     */
    public class BluetoothRunnable implements Runnable {
        /**
         * Null when built with the label-only constructor. Such runnables must override
         * getCommand.
         */
        private byte[] command;
        private String threadName;
        /**
         * Nothing changes this from 0, so run skips the sleep.
         */
        private int time = 0;

        public BluetoothRunnable(String threadName) {
            this.threadName = threadName;
        }

        public BluetoothRunnable(byte[] command, String threadName) {
            this.command = command;
            this.threadName = threadName;
        }

        @Override
        public void run() {
            if (time > 0) ThreadHelper.sleep(time);
            // getCommand is called at send time, so overrides see the current address fields.
            sendCommand(threadName, getCommand());
        }

        protected byte[] getCommand() {
            return command;
        }
    }

    /**
     * Delegates the update query to HttpHelper.getBin, which reports an UpdateFileBean to the
     * listener.
     */
    @Override
    public void checkVersion(OnObjectCallBackListener<UpdateFileBean> listener) {
        // 获取最新固件版本
        HttpHelper.getBin(listener);
    }
}
