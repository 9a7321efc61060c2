/*
 * Feeds Massage's LE scan callback a mix of devices and checks two results. Only devices named
 * like the chair, either by the system name or by the name in the scan record, enter the
 * selectable list, once each. The discover listener hears every scan result, repeats included.
 */
package com.dorrivex.sofo.app2.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dorrivex.sofo.app2.control2.Listener.OnDeviceDiscoverListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MassageTest {

    /**
     * Builds a remote device from the default adapter and sets its name through the shadow. A null
     * name means the device has only what its scan record says.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void keepsSofoAndAaNamesForSelectionButReportsEveryDevice() {
        Massage massage = new Massage();
        List<String> reported = new ArrayList<>();
        massage.setDeviceDiscoverListener(new OnDeviceDiscoverListener() {
            @Override
            public void onDiscover(BluetoothDevice device) {
                reported.add(device.getAddress());
            }
        });
        BluetoothDevice sofo = device("00:00:00:00:00:01", "SOFO-1");
        massage.onLeScan(sofo, -60, null);
        // A scan record with one AD structure: length 5, type 0x09 (complete local name), then
        // "AA-2". This is the only source of the name for this device.
        massage.onLeScan(device("00:00:00:00:00:02", null), -60, new byte[]{5, 0x09, 'A', 'A', '-', '2'});
        massage.onLeScan(device("00:00:00:00:00:03", "Headset"), -60, null);
        // Only a flags structure (type 0x01) with no name, so this device is reported but not
        // kept.
        massage.onLeScan(device("00:00:00:00:00:04", null), -60, new byte[]{2, 0x01, 0x06});
        // A second sighting of the first device: reported again but not kept twice.
        massage.onLeScan(sofo, -60, null);
        List<String> kept = new ArrayList<>();
        for (BluetoothDevice device : massage.getScanedBluetoothDevices())
            kept.add(device.getAddress());
        assertEquals(List.of("00:00:00:00:00:01", "00:00:00:00:00:02"), kept);
        assertEquals(List.of("00:00:00:00:00:01", "00:00:00:00:00:02", "00:00:00:00:00:03", "00:00:00:00:00:04",
                "00:00:00:00:00:01"), reported);
        assertTrue(massage.selectBluetoothDeviceByName("AA-2")); // its name only in the scan record
    }
}
