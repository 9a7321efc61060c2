package com.dorrivex.sofo.app2.control.ControlCenter.Massage;

import com.dorrivex.sofo.app2.control.Bluetooth.BluetoothManager;

/**
 * The view supplies the listeners that connection and status changes are reported to.
 */
public interface IMassageView {

    /**
     * 获取蓝牙连接状态监听器
     *
     * @return 蓝牙连接状态监听器
     */
    BluetoothManager.OnConnectionStateChangeListener getOnConnectionStateChangeListener();

    /**
     * 获取设备状态改变的监听器
     *
     * @return 设备状态改变的监听器
     */
    IMassageModel.OnChangeListener getOnChangeListener();

    /**
     * 检查版本后调用
     *
     * @param hasUpdate 是否需要更新固件
     */
    void onHasVersion(boolean hasUpdate);

    /**
     * 开始升级时调用
     *
     * @param updateTotalProgress 升级进度条总进度
     */
    void onStartUpdate(int updateTotalProgress);

    /**
     * 更新进度条
     *
     * @param progress 进度条进度
     * @param message  进度条描述
     */
    void refreshProgress(int progress, String message);

    /**
     * 检查固件更新失败时调用
     */
    void onCheckVersionError();

    /**
     * 升级失败
     *
     * @param message 错误提示
     */
    void onUpdateError(String message);
}
