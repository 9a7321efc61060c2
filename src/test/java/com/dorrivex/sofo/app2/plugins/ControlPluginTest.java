/*
 * Tests ControlPlugin, which drives one chair through a single shared Massage with no client ids.
 * A device can be connected only after a scan has seen it. Commands are sent by name and must
 * write that name's MassageCommand frame. The command state is returned as JSON and also pushed to
 * the connect callback. The stub chair answers, and time moves only as the main looper is idled.
 */
package com.dorrivex.sofo.app2.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.dorrivex.sofo.app2.control.Bluetooth.BluetoothManager;
import com.dorrivex.sofo.app2.control.Bluetooth.MassageCommand;
import com.dorrivex.sofo.app2.control.MassageManager;
import com.dorrivex.sofo.app2.stubs.Chair;
import com.dorrivex.sofo.app2.stubs.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlPluginTest {
    private static final String CHAIR_SEEN = "scan {\"name\":\"SOFO-0001\",\"address\":\"C0:FE:50:F0:00:01\"}";
    private final ControlPlugin plugin = new ControlPlugin();
    private Page page;

    @Before
    public void setUp() throws Exception {
        // MassageManager keeps one Massage (and its adapter) for the JVM; Robolectric gives each test new shadows
        Field instance = MassageManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        page = new Page(Robolectric.buildActivity(Activity.class).setup().get(), false);
        new Chair().start();
    }

    private static JSONArray args(String... values) {
        return new JSONArray(List.of(values));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String last() {
        return page.callbacks.get(page.callbacks.size() - 1);
    }

    private BluetoothGatt connect() {
        // 150 ms of scanning puts the stub chair in the scanned list that connectDevice checks.
        plugin.startScanDevices(page, args("scan"));
        idle(150);
        plugin.stopScanDevices(page, args("scan"));
        assertEquals("true", plugin.connectDevice(page, args("conn", Chair.ADDRESS)));
        idle(500);
        return BluetoothManager.getBluetoothGatt();
    }

    private void send(String command) {
        plugin.sendCommand(page, args("cmd", command));
        idle(10);
    }

    @Test
    public void scanCallsBackForTheChairUntilStopped() {
        plugin.startScanDevices(page, args("scan"));
        idle(250);
        assertTrue(page.callbacks.contains(CHAIR_SEEN));
        // Reading the state must not stop a running scan.
        plugin.getCommandState(page, args("state")); // mid-scan: the scan goes on calling back
        int seen = page.callbacks.size();
        idle(150);
        assertTrue(page.callbacks.size() > seen);
        assertEquals("true", plugin.stopScanDevices(page, args("scan")));
        seen = page.callbacks.size();
        // Once stopped, no more scan callbacks arrive, even after 300 ms.
        idle(300);
        assertEquals(seen, page.callbacks.size());
    }

    @Test
    public void connectDeviceIsTrueForTheScannedChairOnly() {
        // An address the scan never saw is refused before any connection is tried.
        assertEquals("false", plugin.connectDevice(page, args("conn", "12:34:56:78:9A:BC")));
        connect();
        assertEquals("conn {\"event\":\"connection_state_change\",\"state\":true}", last());
    }

    @Test
    public void aDroppedLinkIsReportedThenReconnectedAndConnectingAgainClosesTheOldLink() {
        BluetoothGatt gatt = connect();
        shadowOf(gatt).notifyDisconnection(Chair.ADDRESS);
        idle(10);
        assertEquals("conn {\"event\":\"connection_state_change\",\"state\":false}", last());
        idle(500);
        assertEquals("conn {\"event\":\"connection_state_change\",\"state\":true}", last());
        // Connecting again while reconnected closes the old gatt.
        assertEquals("true", plugin.connectDevice(page, args("conn", Chair.ADDRESS)));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void sendCommandWritesEachNamesFrame() {
        BluetoothGatt gatt = connect();
        // Each name is paired with the frame it must write. The Up/Down stop names share one frame
        // per pair.
        Object[][] frames = {
                {"Power", MassageCommand.开启电源}, {"Leisurely", MassageCommand.开启舒缓},
                {"Reading", MassageCommand.开启阅读}, {"BodyBuilding", MassageCommand.开启美体},
                {"LunchBreak", MassageCommand.开启午休}, {"Kneading", MassageCommand.开启揉捏},
                {"Tapping", MassageCommand.开启捶打}, {"Foot", MassageCommand.开启脚部电机},
                {"Width", MassageCommand.按摩幅度}, {"Intensity", MassageCommand.按摩力度},
                {"Air", MassageCommand.开启气压}, {"AirIntensity", MassageCommand.气压力度},
                {"MassageUpStart", MassageCommand.指压上}, {"MassageUpStop", MassageCommand.关闭指压},
                {"MassageDownStart", MassageCommand.指压下}, {"MassageDownStop", MassageCommand.关闭指压},
                {"ChairUpStart", MassageCommand.背部上升}, {"ChairUpStop", MassageCommand.关闭背部},
                {"ChairDownStart", MassageCommand.背部下降}, {"ChairDownStop", MassageCommand.关闭背部},
                {"StartBpMonitor", MassageCommand.开启血压心率检测}, {"StopBpMonitor", MassageCommand.关闭血压心率检测},
                {"ResetBpMonitor", MassageCommand.清零血压心率数值}, {"Shiatsu", MassageCommand.开启指压},
        };
        for (Object[] frame : frames) {
            send((String) frame[0]);
            assertArrayEquals((String) frame[0], ((MassageCommand) frame[1]).getValue(), shadowOf(gatt).getLatestWrittenBytes());
        }
    }

    @Test
    public void commandStateFollowsWhatWasSent() throws Exception {
        connect();
        send("Power");
        send("Kneading");
        send("Intensity");
        JSONObject state = new JSONObject(plugin.getCommandState(page, args("state")));
        assertTrue(state.getBoolean("isPower"));
        assertTrue(state.getBoolean("isKneading"));
        assertFalse(state.getBoolean("isTapping"));
        // One Intensity command leaves intensity at 2.
        assertEquals(2, state.getInt("intensity"));
        assertEquals("conn {\"event\":\"command_state_change\",\"state\":" + state + "}", last());
        // Power toggles, so a second Power turns isPower off.
        send("Power");
        assertFalse(new JSONObject(plugin.getCommandState(page, args("state"))).getBoolean("isPower"));
    }

    @Test
    public void disconnectDeviceClosesTheConnection() {
        BluetoothGatt gatt = connect();
        plugin.disconnectDevice(page, args("conn"));
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
        send("Power"); // nothing to write to now, and no exception to the page
    }

    @Test
    public void disconnectGattClosesTheLastGatt() {
        BluetoothGatt gatt = connect();
        // Takes no arguments and closes the gatt that BluetoothManager holds last.
        plugin.disconnectGatt(page, args());
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
    }
}
