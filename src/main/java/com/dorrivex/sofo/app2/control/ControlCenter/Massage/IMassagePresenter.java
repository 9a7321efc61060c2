/*
 * Declares the actions a massage screen can trigger. There is one no-argument method per toggle or
 * setting, and start/stop pairs for moving the massage unit and the chair up and down. It also
 * covers blood-pressure monitor start, stop and reset, choosing the Bluetooth device, checking for
 * and applying a firmware update, and disconnecting and releasing resources.
 */
package com.dorrivex.sofo.app2.control.ControlCenter.Massage;

import android.bluetooth.BluetoothDevice;

public interface IMassagePresenter {

    void power();

    void air();

    void foot();

    void leisurely();

    void reading();

    void bodyBuilding();

    void lunchBreak();

    void kneading();

    void tapping();

    void shiatsu();

    void dump();

    void width();

    void intensity();

    void airIntensity();

    void massageUpStart();

    void massageUpStop();

    void massageDownStart();

    void massageDownStop();

    void chairUpStart();

    void chairUpStop();

    void chairDownStart();

    void chairDownStop();

    /**
     * 开始血压心率检测
     */
    void startBpMonitor();

    /**
     * 结束血压心率检测
     */
    void stopBpMonitor();

    /**
     * 清零血压心率数值
     */
    void resetBpMonitor();

    void setBluetoothDevice(BluetoothDevice device);

    /**
     * 检查更新
     */
    void checkUpdate();

    /**
     * 更新
     */
    void update();

    /**
     * 断开连接
     */
    void disconnect();

    /**
     * 释放资源
     */
    void close();
}
