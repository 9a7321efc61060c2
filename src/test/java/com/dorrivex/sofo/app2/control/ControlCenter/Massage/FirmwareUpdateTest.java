/*
 * Runs a firmware update end to end. setUp clears the MassageManager singleton, serves a temporary
 * folder through VendorServer, starts a Chair that records every frame written to it, and connects
 * through ControlPlugin by scanning, stopping the scan and connecting to Chair.ADDRESS. The tests
 * then call the presenter's checkUpdate and update and wait for the view's logs under the tag
 * "Massage". With V1.2.bin served, all update steps must be logged in order, and the chair must
 * hold the file and report its version; with nothing served, the error must reach the view and no
 * frame may be written.
 */
package com.dorrivex.sofo.app2.control.ControlCenter.Massage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorrivex.sofo.app2.control.Helper.FileHelper;
import com.dorrivex.sofo.app2.control.MassageManager;
import com.dorrivex.sofo.app2.plugins.ControlPlugin;
import com.dorrivex.sofo.app2.stubs.Chair;
import com.dorrivex.sofo.app2.stubs.Page;
import com.dorrivex.sofo.app2.stubs.VendorServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

/** A Java caller's firmware update, after connecting to the chair through the Control plugin. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final byte[] bin = new byte[300]; // 5 frames of 64 bytes, the last one of 44
    private VendorServer server;
    private Chair chair;
    private final List<byte[]> frames = new ArrayList<>(); // written to the chair

    @Before
    public void setUp() throws Exception {
        // Clears the static singleton, so this test's connectDevice builds its own manager and
        // getPresenter returns that manager's presenter.
        Field instance = MassageManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The fixed seed gives the same 300 bytes on every run.
        new Random(6).nextBytes(bin);
        server = new VendorServer(folder.getRoot());
        // HttpHelper reads this property, so checkUpdate asks the local server.
        System.setProperty("sofo.server", server.start());
        chair = new Chair() {
            @Override
            protected byte[] answer(byte[] frame) {
                frames.add(frame);
                return super.answer(frame);
            }
        };
        chair.start();
        Page page = new Page(Robolectric.buildActivity(Activity.class).setup().get(), false);
        ControlPlugin plugin = new ControlPlugin();
        // 150 ms of looper time for the scan to find the chair before it is stopped and the
        // connection is made.
        plugin.startScanDevices(page, new JSONArray(List.of("scan")));
        idle(150);
        plugin.stopScanDevices(page, new JSONArray(List.of("scan")));
        plugin.connectDevice(page, new JSONArray(List.of("conn", Chair.ADDRESS)));
        idle(500);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("sofo.server");
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** runs the main looper until Massage (the view) logs `last`; returns what it logged */
    private static List<String> logsUntil(String last) throws InterruptedException {
        List<String> logs = List.of();
        // Waits up to 10 s of real time, sleeping 20 ms and idling 10 ms per round, and re-reads
        // every "Massage" log each round.
        for (long end = System.currentTimeMillis() + 10000; !logs.contains(last) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle(10);
            logs = ShadowLog.getLogsForTag("Massage").stream().map(log -> log.msg).collect(Collectors.toList());
        }
        // On failure the message is the log that never appeared.
        assertTrue(last, logs.contains(last));
        return logs;
    }

    @Test
    public void updateLeavesTheChairHoldingTheFileAndRunningItsVersion() throws Exception {
        // The file name gives the version: V1.2.bin is expected to end up as version "V1.2".
        Files.write(new File(folder.getRoot(), "V1.2.bin").toPath(), bin);
        MassageManager.getPresenter().checkUpdate();
        logsUntil("onHasVersion: true");
        MassageManager.getPresenter().update();
        // The sublist starts at onStartUpdate, so logs from connecting and from checkUpdate are
        // ignored.
        List<String> logs = logsUntil("refreshProgress: 14 重置进入AP");
        // 14 steps in all; the five send steps, 0 to 4, match 300 bytes cut into 64-byte frames,
        // since 4 × 64 = 256 leaves 44 for the last frame.
        assertEquals(List.of("onStartUpdate: 14", "refreshProgress: 2 蓝牙连线", "refreshProgress: 3 重置模式为IAP",
                "refreshProgress: 4 蓝牙连线", "refreshProgress: 5 擦除版本", "refreshProgress: 6 擦除AP",
                "refreshProgress: 7 发送升级文件(0)", "refreshProgress: 8 发送升级文件(1)", "refreshProgress: 9 发送升级文件(2)",
                "refreshProgress: 10 发送升级文件(3)", "refreshProgress: 11 发送升级文件(4)",
                "refreshProgress: 12 验证AP数据的CRC16", "refreshProgress: 13 验证AP版本", "refreshProgress: 14 重置进入AP"),
                logs.subList(logs.indexOf("onStartUpdate: 14"), logs.size()));
        assertArrayEquals(bin, chair.image());
        assertEquals("V1.2", chair.version());
        // The downloaded file is also kept under FileHelper's root directory, named by version
        // without ".bin".
        assertArrayEquals(bin, FileHelper.readFile(new File(FileHelper.getRootDir(), "V1.2")));
    }

    @Test
    public void withoutABinOnTheServerTheFailureReachesTheViewAndNothingIsSent() throws Exception {
        MassageManager.getPresenter().checkUpdate();
        logsUntil("onUpdateError: no firmware file");
        MassageManager.getPresenter().update();
        idle(100);
        // No frame was written to the chair at any point in this test.
        assertEquals(List.of(), frames);
    }
}
