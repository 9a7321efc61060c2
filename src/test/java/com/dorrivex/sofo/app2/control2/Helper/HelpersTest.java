/*
 * Runs the shared control helper checks against control2's helpers with the control ContextHelper
 * emptied. Whatever context control2's helpers use must then come from BleClient.open. The control
 * context is put back after each test so later tests that rely on it still work.
 */
package com.dorrivex.sofo.app2.control2.Helper;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import com.dorrivex.sofo.app2.control2.BleClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** control2 的助手：上下文只来自 BleClient.open（CameraHelper 用 control 的 FileHelper、ToastHelper） */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Activity activity;
    /**
     * Read when the test object is built, before setUp. It holds whatever context earlier tests
     * left in the control ContextHelper.
     */
    private Context controlContext = com.dorrivex.sofo.app2.control.Helper.ContextHelper.getContext();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no control context, a control2 helper that fell back on it would fail here.
        com.dorrivex.sofo.app2.control.Helper.ContextHelper.init(null); // no control caller here
        // Opening a BleClient is what gives the control2 helpers their context.
        BleClient.getClient("helpers").open(activity);
    }

    @After
    public void tearDown() {
        com.dorrivex.sofo.app2.control.Helper.ContextHelper.init(controlContext); // other tests' Massage keeps it
    }

    @Test
    public void addressHelperReadsRegionsDbInTheSavedLanguage() {
        AddressHelper.init(activity);
        com.dorrivex.sofo.app2.control.Helper.HelpersTest.checkAddress(ContextHelper::saveLanguage,
                AddressHelper.getInstance()::getAreaNames, name -> {
                    AddressHelper.Area a = AddressHelper.getInstance().getArea(name);
                    return a == null ? null : new String[]{a.id, a.name, a.zip, a.parentId};
                });
    }

    @Test
    public void addressHelperInitRunsAgainAfterAFailedCopyAndNamesNoAreasAsNull() {
        com.dorrivex.sofo.app2.control.Helper.HelpersTest.checkInitAgain(activity, AddressHelper.class,
                AddressHelper::init, () -> AddressHelper.getInstance().getAreaNames(null));
        // A lookup with no names gives null rather than throwing.
        assertNull(AddressHelper.getName(null, null));
    }

    @Test
    public void cameraHelperStartsCaptureAndPickAndDecodesThePickedFile() throws Exception {
        com.dorrivex.sofo.app2.control.Helper.HelpersTest.checkCamera(activity,
                CameraHelper::takePhoto, CameraHelper::openAlbum, CameraHelper::returnFromAlbum);
    }
}
