/*
 * Wraps one command send in a Thread object that BluetoothManager runs synchronously. Each run
 * arms a 2-second timeout, and a chain of commands is built through setNextThread. Replies are
 * routed through getListener(), whose wrapper resets or increments tryCount, and getNextThread()
 * then decides whether the same command is resent or the chain moves on. A timeout reruns the
 * command up to MAX_TRY_NUMBER times before it reports an error straight to the caller's listener.
 */
package com.dorrivex.sofo.app2.control.Bluetooth;

import com.dorrivex.sofo.app2.control.ControlCenter.Massage.MassageModelImapl;
import com.dorrivex.sofo.app2.control.Listener.OnBluetoothListener;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothCommandThread extends Thread {

    private final static int TIMEOUT = 2000;

    private final static int MAX_TRY_NUMBER = 5;
    private Timer timer;
    private int tryCount = 0;
    private BluetoothCommandThread nextThread;
    private int count = 0;
    private OnBluetoothListener listener;
    private OnBluetoothListener onBluetoothListener = new OnBluetoothListener() {
        @Override
        public boolean onSuccess(BluetoothCommandThread commandThread, byte[] data) {
            cancelTimer();
            tryCount = 0;
            boolean isContinue = true;
            if (listener != null) {
                isContinue = listener.onSuccess(commandThread, data);
            }
            // The chain continues only once the caller's listener agrees and count replies have
            // arrived. With count 2, the first success drops count to 1 and returns false, and the
            // second drops it to 0 and returns true.
            return isContinue && --count <= 0;
        }

        @Override
        public boolean onError(BluetoothCommandThread commandThread, byte[] data, String msg) {
            cancelTimer();
            // 指令错误时重试
            if (data[3] == 0x01 && tryCount < MAX_TRY_NUMBER) {
                tryCount++;
                return true;
            } else if (listener != null) {
                return listener.onError(commandThread, data, msg);
            }
            return false;
        }
    };

    public BluetoothCommandThread(MassageModelImapl.BluetoothRunnable runnable, OnBluetoothListener listener, int count) {
        super(runnable);
        this.count = count;
        this.listener = listener;
    }

    public BluetoothCommandThread setNextThread(BluetoothCommandThread nextThread) {
        this.nextThread = nextThread;
        return this;
    }

    public OnBluetoothListener getListener() {

        return onBluetoothListener;
    }

    public BluetoothCommandThread getNextThread() {

        return tryCount > 0 ? this : nextThread;
    }


    @Override
    public void run() {
        // Calling run() directly executes the runnable on the caller's thread. When a timeout
        // retries, it runs on the Timer thread instead.
        super.run();
        startTimer();
        System.out.println("BluetoothCommandThread.run");

    }

    private void startTimer() {
        cancelTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (tryCount < MAX_TRY_NUMBER) {
                    tryCount++;
                    BluetoothCommandThread.this.run();
                } else if (listener != null) {
                    cancelTimer();
                    listener.onError(BluetoothCommandThread.this, null, "发送命令超时");
                }

            }
        }, TIMEOUT);
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
