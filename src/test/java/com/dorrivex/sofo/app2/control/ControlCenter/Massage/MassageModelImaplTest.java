/*
 * Checks two things in MassageModelImapl under Robolectric. When a GATT connection fails with
 * status 133 while disconnected, the model retries on the BluetoothGatt it already has instead of
 * opening another. refreshData ignores a 7-byte command answer but turns a length-0x11 state frame
 * into a MassageBean for the change listener.
 */
package com.dorrivex.sofo.app2.control.ControlCenter.Massage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.dorrivex.sofo.app2.control.Bean.MassageBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MassageModelImaplTest {

    @Test
    public void aFailedConnectIsRetriedOnTheSameClient() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("12:34:56:78:9A:BC");
        new MassageModelImapl(RuntimeEnvironment.getApplication(), device, connected -> { });
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Invokes the registered callback directly; one BluetoothGatt afterwards means the retry
        // reused it rather than connecting anew.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void refreshDataReadsTheChairsStateFrameOnly() {
        MassageModelImapl model = new MassageModelImapl(null, null, null); // no device: nothing to connect
        List<MassageBean> beans = new ArrayList<>();
        model.setOnChangeListener(beans::add);
        // Length 0x07 marks a command answer, which gives no bean.
        model.refreshData(new byte[]{0x55, 0x07, 0x4F, 0x06, 0x00, 0x00, 0x00}); // a command answer
        assertTrue(beans.isEmpty());
        // 0x55, length 0x11, code, parameter, checksum, state, modes, air+0x20, intensity+0x30, bpLow, bpHigh, rate, status
        model.refreshData(new byte[]{0x55, 0x11, 0x0A, 0x00, (byte) 0x90, 0x09, 0x52, 0x23, 0x32, 0x50, (byte) 0xC8, 0x48,
                0x01, 0x00, 0x00, 0x00, 0x00});
        // Worked values: 0x23 − 0x20 = 3 air intensity, 0x32 − 0x30 = 2 intensity, 0x50 = 80, 0xC8
        // = 200, 0x48 = 72 and status 0x01 = 1.
        MassageBean bean = beans.get(0);
        // State byte 0x09 gives power and air on and foot off.
        assertEquals(List.of(true, true, false), List.of(bean.isPower(), bean.isAir(), bean.isFoot()));
        // 0x52 is binary 1010010; its bits 1, 4 and 6 line up with reading, kneading and shiatsu
        // in the order asserted, and the others are off.
        assertEquals(List.of(false, true, false, false, true, false, true), List.of(bean.isLeisurely(), bean.isReading(),
                bean.isBodyBuilding(), bean.isLunchBreak(), bean.isKneading(), bean.isTapping(), bean.isShiatsu()));
        assertEquals(List.of(3, 2, 80, 200, 72, 1), List.of(bean.getAirIntensity(), bean.getIntensity(), bean.getBpLow(),
                bean.getBpHigh(), bean.getHeartRate(), bean.getBpMonitorStatus()));
    }
}
