/*
 * Two callbacks: one gets a raw HashMap of command state, the other a boolean connection state.
 */
package com.dorrivex.sofo.app2.control.Listener;

import java.util.HashMap;

/**
 * 按摩椅状态监听
 */
public interface OnMassageStateListener {
    void onCommandStateChange(HashMap map);

    void onConnectionStateChange(boolean state);
}
