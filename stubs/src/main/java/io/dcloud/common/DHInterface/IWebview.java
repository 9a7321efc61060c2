/*
 * Stand-in for the DCloud 5+ runtime's IWebview (the host is not served by any registry):
 * the page that a bridge call came from. Whoever runs the plugins makes it, and sees in
 * onCallback each callback that JSUtil.execCallback sends to the page.
 */
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

public interface IWebview {
    Activity getActivity();

    Context getContext();

    void onCallback(String callbackId, String message, int status, boolean isJson, boolean keepCallback);
}
