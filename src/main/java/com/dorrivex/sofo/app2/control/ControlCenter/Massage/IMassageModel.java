/*
 * Declares the model contract for a Bluetooth massage device. It covers state-change notification,
 * a firmware version query, builders for the command thread of each firmware-update step, sending
 * a single command, and fetching and downloading the update file from the network. In
 * MassageModelImapl, getVersion builds the read-version-length thread, links the read-version
 * thread after it with setNextThread, and starts only the first. That class also shares the two
 * device addresses learned by the get-information step with the chunk-sending and verify steps.
 */
package com.dorrivex.sofo.app2.control.ControlCenter.Massage;

import com.dorrivex.sofo.app2.control.Bean.MassageBean;
import com.dorrivex.sofo.app2.control.Bean.UpdateFileBean;
import com.dorrivex.sofo.app2.control.Bluetooth.BluetoothCommandThread;
import com.dorrivex.sofo.app2.control.Bluetooth.MassageCommand;
import com.dorrivex.sofo.app2.control.Listener.OnBluetoothListener;
import com.dorrivex.sofo.app2.control2.Listener.OnBluetoothVersionListener;
import com.dorrivex.sofo.app2.control2.Listener.OnDownloadCallBackListener;
import com.dorrivex.sofo.app2.control2.Listener.OnObjectCallBackListener;

import java.util.ArrayList;

public interface IMassageModel {

    /**
     * MassageModelImapl calls this after each status frame is parsed. It passes its single
     * MassageBean instance every time, so the listener sees that object change between calls.
     */
    interface OnChangeListener {
        void refreshView(MassageBean massageBean);
    }

    /**
     * 设置监听器
     *
     * @param onChangeListener 设备状态改变回调
     */
    void setOnChangeListener(OnChangeListener onChangeListener);

    /**
     * 获取固件版本
     */
    void getVersion(OnBluetoothVersionListener listener);

    /**
     * Each get...Thread method returns a thread for one protocol step, wrapping a fixed command
     * and the given listener. Threads are started with startBluetoothCommandThread.
     */
    BluetoothCommandThread getLigatureThread(OnBluetoothListener listener);

    BluetoothCommandThread getReadVersionLengthThread(OnBluetoothListener listener);

    BluetoothCommandThread getReadVersionThread(OnBluetoothListener listener);

    BluetoothCommandThread getResetToIAPThread(OnBluetoothListener listener);

    BluetoothCommandThread getGetInformationThread(OnBluetoothListener listener);

    BluetoothCommandThread getEraseVersionThread(OnBluetoothListener listener);

    BluetoothCommandThread getEraseAPThread(OnBluetoothListener listener);

    void startBluetoothCommandThread(BluetoothCommandThread thread);

    /**
     * MassageModelImapl returns one thread per 64-byte slice using ceiling division. 130 bytes
     * gives 3 threads, and an empty array gives an empty list.
     */
    ArrayList<BluetoothCommandThread> getSendBinFileThread(byte[] data, OnBluetoothListener listener);

    /**
     * 请求更新地址
     */
    void checkVersion(OnObjectCallBackListener<UpdateFileBean> listener);

    /**
     * 下载升级文件
     */
    void downUpdateFile(UpdateFileBean updateFileBean, OnDownloadCallBackListener listener);

    /**
     * dataLength is the image length covered by the CRC16 check, which starts at the AP start
     * address.
     */
    BluetoothCommandThread getVerifyApImageThread(int dataLength, OnBluetoothListener listener);

    /**
     * The version string and data are combined into one payload, which is sent with the version
     * start address.
     */
    BluetoothCommandThread getVerifyAPVersionThread(byte[] data, String version, OnBluetoothListener listener);

    BluetoothCommandThread getResetToAPThread(OnBluetoothListener listener);

    /**
     * 发送指令，并设置进度条的描述文字
     *
     * @param name    进度条描述
     * @param command 指令
     */
    void sendCommand(String name, MassageCommand command);

    /**
     * Returns the label given to the most recent sendCommand call, or null before the first.
     */
    String getProgressMessage();

    /**
     * 断开连接
     */
    void disconnect();

    /**
     * 释放资源
     */
    void close();
}
