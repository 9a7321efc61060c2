/*
 * Tests Control2Plugin against a stub chair and a page that records each callback as "callbackId
 * json". Each test opens a fresh client id, since BleClient keeps its clients for the JVM. Time
 * moves only when the main looper is idled, which is what lets the scanning, connection, service
 * discovery and the chair's answers happen. The tests cover connection states, reconnection,
 * retries, how characteristics are chosen by index or UUID, closing, and two clients at once.
 */
package com.dorrivex.sofo.app2.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.dorrivex.sofo.app2.control.Bluetooth.MassageCommand;
import com.dorrivex.sofo.app2.control2.BleClient;
import com.dorrivex.sofo.app2.control2.Bluetooth.BluetoothManager;
import com.dorrivex.sofo.app2.control2.Helper.BluetoothHelper;
import com.dorrivex.sofo.app2.stubs.Chair;
import com.dorrivex.sofo.app2.stubs.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class Control2PluginTest {
    /**
     * Relaxed JSON with unquoted keys, which org.json accepts. Service -1 is the last service;
     * characteristic 5 is written and characteristic 6 is read.
     */
    private static final String BY_INDEX = "{isGetCharacteristicByUUID:false, serviceIndex:-1, writeCharacteristicIndex:5, readCharacteristicIndex:6}";
    /**
     * Starts with a space because a callback is the callback id, a space, then the JSON.
     */
    private static final String CHAIR_SEEN = " {\"name\":\"SOFO-0001\",\"address\":\"C0:FE:50:F0:00:01\"}";
    private static final String CONNECTED = "conn {\"event\":\"connection_state_change\",\"state\":true}";
    private static final String DISCONNECTED = "conn {\"event\":\"connection_state_change\",\"state\":false}";
    private static final byte[] POWER_ON = MassageCommand.开启电源.getValue();
    /**
     * Static so ids stay unique across the tests of one JVM run.
     */
    private static int clients;
    private final Control2Plugin plugin = new Control2Plugin();
    private Page page;
    private String id;

    @Before
    public void setUp() {
        // a phone has one default adapter for good, Robolectric a new one per test: BluetoothHelper keeps the first
        ReflectionHelpers.setStaticField(BluetoothHelper.class, "mBluetoothAdapter", BluetoothAdapter.getDefaultAdapter());
        page = new Page(Robolectric.buildActivity(Activity.class).setup().get(), false);
        new Chair().start();
        id = "client" + ++clients; // BleClient keeps its clients for the JVM: a new one per test
        // Open takes a blank callback id and the client id; every later call on this client needs
        // it.
        plugin.open(page, args("", id));
    }

    private static JSONArray args(Object... values) {
        return new JSONArray(Arrays.asList(values));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String last() {
        return page.callbacks.get(page.callbacks.size() - 1);
    }

    private String connect(String client, String address, String config) throws Exception {
        return plugin.connectDevice(page, args("conn", client, address, new JSONObject(config)));
    }

    /** the chair's power-on frame as raw bytes; returns getCommandState */
    private String sendPowerOn() {
        plugin.sendCommand(page, args("", id, "power", POWER_ON));
        idle(10);
        return plugin.getCommandState(page, args("", id));
    }

    @Test
    public void scanCallsBackPerDeviceUntilStopped() {
        plugin.startScanDevices(page, args("scan", id));
        // 250 ms lets the stub chair be seen at least once.
        idle(250);
        assertTrue(page.callbacks.contains("scan" + CHAIR_SEEN));
        assertEquals("true", plugin.stopScanDevices(page, args("", id)));
        // Stopping must unregister the adapter callback, not just silence the page.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectDeviceByIndexGoesConnectingConnectedAndDisconnectDeviceBackToNone() throws Exception {
        BleClient client = BleClient.getClient(id);
        // States as used here: 0 none, 1 connecting, 2 connected.
        assertEquals(0, client.getConnectState());
        assertEquals("true", connect(id, Chair.ADDRESS, BY_INDEX));
        assertEquals(1, client.getConnectState());
        // A second connect while one is in progress is refused.
        assertEquals("false", connect(id, Chair.ADDRESS, BY_INDEX));
        idle(500);
        assertEquals(2, client.getConnectState());
        assertEquals(CONNECTED, last());
        assertEquals("false", connect(id, Chair.ADDRESS, BY_INDEX));
        // Kept before disconnecting, so the closed flag can still be checked afterwards.
        BluetoothGatt gatt = BluetoothManager.getBluetoothGatt();
        plugin.disconnectDevice(page, args("", id));
        assertEquals(0, client.getConnectState());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aDroppedLinkIsReportedThenReconnectedAndConnectingAgainClosesTheOldLink() throws Exception {
        BleClient client = BleClient.getClient(id);
        connect(id, Chair.ADDRESS, BY_INDEX);
        idle(500);
        BluetoothGatt gatt = BluetoothManager.getBluetoothGatt();
        // Simulates the link dropping: state false is reported and the state falls to 0.
        shadowOf(gatt).notifyDisconnection(Chair.ADDRESS);
        idle(10);
        assertEquals(DISCONNECTED, last());
        assertEquals(0, client.getConnectState());
        idle(500);
        // Within 500 ms the client connects again without being asked.
        assertEquals(CONNECTED, last()); // reconnected by itself
        shadowOf(gatt).notifyDisconnection(Chair.ADDRESS);
        idle(10);
        // After another drop, an explicit connect is accepted and closes the old gatt first.
        assertEquals("true", connect(id, Chair.ADDRESS, BY_INDEX));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aFailedConnectIsRetriedOnTheSameClientThenClosed() throws Exception {
        // An address no stub answers, so the failure statuses come from the test.
        String nobody = "12:34:56:78:9A:BC";
        assertEquals("true", connect(id, nobody, BY_INDEX));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(nobody);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Status 133 on disconnect is retried on the same gatt; no second gatt is opened for the
        // device.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        // A second failure status, here together with STATE_CONNECTED, ends the retries: the gatt
        // is closed and state false is reported.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_CONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(DISCONNECTED, last());
    }

    @Test
    public void sendCommandsAnswerIsCommandStateChangeAndGetCommandState() throws Exception {
        connect(id, Chair.ADDRESS, BY_INDEX);
        idle(500);
        String state = sendPowerOn();
        assertArrayEquals(POWER_ON, shadowOf(BluetoothManager.getBluetoothGatt()).getLatestWrittenBytes());
        // The answer is pushed as a command_state_change callback carrying the same array that
        // getCommandState returns.
        assertEquals("conn {\"event\":\"command_state_change\",\"state\":" + state + "}", last());
        JSONArray frame = new JSONArray(state);
        // The chair's answer is a 17-byte frame with 0x0A as its third byte.
        assertEquals(17, frame.length());
        assertEquals(0x0A, frame.getInt(2));
        assertEquals(1, frame.getInt(5)); // the chair's power bit
    }

    @Test
    public void connectDeviceByUuidUsesTheNamedCharacteristics() throws Exception {
        // With UUID lookup on, the zero indexes are ignored and the characteristics are found by
        // the UUIDs given.
        connect(id, Chair.ADDRESS, "{isGetCharacteristicByUUID:true, serviceIndex:0, writeCharacteristicIndex:0, readCharacteristicIndex:0,"
                + "writeCharacteristicUUID:'" + Chair.WRITE + "', readCharacteristicUUID:'" + Chair.NOTIFY + "'}");
        idle(500);
        assertEquals(17, new JSONArray(sendPowerOn()).length());
        BluetoothGattService service = BluetoothManager.getBluetoothGatt().getService(Chair.SERVICE);
        assertArrayEquals(POWER_ON, service.getCharacteristic(Chair.WRITE).getValue());
    }

    @Test
    public void negativeServiceIndexCountsFromTheLastService() throws Exception {
        connect(id, Chair.ADDRESS, BY_INDEX);
        // Only 100 ms, so the extra service is added before discovery finishes.
        idle(100);
        BluetoothGatt gatt = BluetoothManager.getBluetoothGatt();
        BluetoothGattService other = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < 7; i++)
            other.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(other); // discovered 400 ms after the connection, in either order
        idle(500);
        sendPowerOn();
        List<BluetoothGattService> services = gatt.getServices();
        // The write goes to characteristic 5 of the last service, index 1 of 2, and leaves the
        // same index in service 0 untouched.
        assertArrayEquals(POWER_ON, services.get(1).getCharacteristics().get(5).getValue());
        assertNull(services.get(0).getCharacteristics().get(5).getValue());
    }

    @Test
    public void gattConfigFailingToParseLeavesTheDefaults() throws Exception {
        // isGetCharacteristicByUUID is read first: without it nothing is set, so write and read are characteristic 0
        assertEquals("true", connect(id, Chair.ADDRESS, "{serviceIndex:-1, writeCharacteristicIndex:5, readCharacteristicIndex:6}"));
        idle(500);
        assertEquals(CONNECTED, last());
        // An empty state: nothing was written, so no answer came back.
        assertEquals("[]", sendPowerOn());
        assertNull(shadowOf(BluetoothManager.getBluetoothGatt()).getLatestWrittenBytes()); // characteristic 0 is read-only
    }

    @Test
    public void connectFailingAtOnceSendsConnectionStateFalse() throws Exception {
        // A malformed address fails at once: the call returns false and state false is reported.
        assertEquals("false", connect(id, "not an address", BY_INDEX));
        assertEquals(DISCONNECTED, last());
        page.callbacks.clear();
        // A client id that was never opened fails the same way.
        assertEquals("false", connect(id + "-never-opened", Chair.ADDRESS, BY_INDEX));
        assertEquals(DISCONNECTED, last());
    }

    @Test
    public void closeDisconnectsAndTheClientNeedsOpeningAgain() throws Exception {
        connect(id, Chair.ADDRESS, BY_INDEX);
        idle(500);
        BluetoothGatt gatt = BluetoothManager.getBluetoothGatt();
        // Close also disconnects, closes the gatt and resets the state to 0.
        assertEquals("true", plugin.close(page, args("", id)));
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(0, BleClient.getClient(id).getConnectState());
        // A closed client refuses to connect until it is opened again.
        assertEquals("false", connect(id, Chair.ADDRESS, BY_INDEX));
    }

    /**
     * Counts callbacks for one callback id; the space keeps "scanA" from matching a longer id.
     */
    private long count(String callbackId) {
        return page.callbacks.stream().filter(c -> c.startsWith(callbackId + " ")).count();
    }

    @Test
    public void twoClientsEachGetTheirOwnCallbacks() throws Exception {
        String other = id + "b";
        plugin.open(page, args("", other));
        plugin.startScanDevices(page, args("scanA", id));
        plugin.startScanDevices(page, args("scanB", other));
        idle(150);
        assertTrue(page.callbacks.containsAll(List.of("scanA" + CHAIR_SEEN, "scanB" + CHAIR_SEEN)));
        plugin.stopScanDevices(page, args("", id));
        long seenA = count("scanA"), seenB = count("scanB");
        // Stopping A's scan must not stop B's; only A's callbacks stop.
        idle(250); // B's scan goes on, A hears no more
        assertEquals(seenA, count("scanA"));
        assertTrue(count("scanB") > seenB);
        plugin.stopScanDevices(page, args("", other));

        plugin.connectDevice(page, args("connA", id, Chair.ADDRESS, new JSONObject(BY_INDEX)));
        plugin.connectDevice(page, args("connB", other, "not an address", new JSONObject(BY_INDEX)));
        idle(500);
        sendPowerOn();
        // B's failed connect reports once. sendPowerOn targets client A, so only A hears connected
        // and then the answer.
        assertEquals(1, count("connB"));
        assertEquals(2, count("connA")); // connected, then the answer
    }
}
