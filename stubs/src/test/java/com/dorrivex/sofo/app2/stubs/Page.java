/*
 * Stand-in for the page of a DCloud 5+ app (the host's IWebview): the bridge calls come from it,
 * and it keeps each callback that the plugins send back, printing it when asked to.
 */
package com.dorrivex.sofo.app2.stubs;

import android.app.Activity;
import android.content.Context;

import io.dcloud.common.DHInterface.IWebview;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Page implements IWebview {
    public final List<String> callbacks = new CopyOnWriteArrayList<>();
    private final Activity activity;
    private final boolean print;

    public Page(Activity activity, boolean print) {
        this.activity = activity;
        this.print = print;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public void onCallback(String callbackId, String message, int status, boolean isJson, boolean keepCallback) {
        String line = callbackId + " " + message;
        callbacks.add(line);
        if (print)
            System.out.println("callback " + line);
    }
}
