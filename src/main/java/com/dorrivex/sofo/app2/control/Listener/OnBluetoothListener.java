/*
 * Reply callbacks for Bluetooth commands: both receive the command thread and the reply bytes, and
 * onError also gets a message text.
 */
package com.dorrivex.sofo.app2.control.Listener;

import com.dorrivex.sofo.app2.control.Bluetooth.BluetoothCommandThread;

/**
 * 蓝牙指令应答监听，返回 true 则继续执行下一条指令
 */
public interface OnBluetoothListener {
    boolean onSuccess(BluetoothCommandThread commandThread, byte[] data);

    boolean onError(BluetoothCommandThread commandThread, byte[] data, String msg);
}
