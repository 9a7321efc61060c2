/*
 * Shows a short toast, taking the context from control's ContextHelper and, when that one holds
 * none, from control2's ContextHelper.
 */
package com.dorrivex.sofo.app2.control.Helper;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示辅助类（control2 的 CameraHelper 也用它：其调用方只经 BleClient.open 给了 control2 的 ContextHelper）
 */
public class ToastHelper {

    public static void showShort(String msg) {
        Context context = ContextHelper.getContext();
        if (context == null)
            context = com.dorrivex.sofo.app2.control2.Helper.ContextHelper.getContext();
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
