package com.dorrivex.sofo.app2.control.Helper;

import android.widget.Toast;

/**
 * 提示辅助类
 */
public class ToastHelper {

    public static void showShort(String msg) {
        Toast.makeText(ContextHelper.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
