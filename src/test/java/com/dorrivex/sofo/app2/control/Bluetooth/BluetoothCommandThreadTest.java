/*
 * Subclasses Chair so that each written frame is recorded and answered from the answers queue, and
 * with nothing once the queue is empty. ligature runs one LIGATURE command through
 * MassageModelImapl and returns what its listener heard; the tests compare that with the number of
 * frames written. The chair answers error code 1 with resends, other error codes with a named
 * message at once, and silence with resends until a timeout message.
 */
package com.dorrivex.sofo.app2.control.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrivex.sofo.app2.control.ControlCenter.Massage.MassageModelImapl;
import com.dorrivex.sofo.app2.control.Listener.OnBluetoothListener;
import com.dorrivex.sofo.app2.stubs.Chair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/** A command's answers: 0x4F done; 0x46 with an error code, retried for code 1; none, resent until it times out. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothCommandThreadTest {
    private static final byte[] OK = {0x55, 0x07, 0x4F, 0x00, 0x00, 0x00, 0x00}; // the app reads bytes 2 and 3 only
    private final Queue<byte[]> answers = new ArrayDeque<>(); // the chair's next answers; then none
    /**
     * These lists are filled from callbacks that may run off the test thread while the test reads
     * them.
     */
    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private MassageModelImapl model;

    @Before
    public void setUp() {
        Chair chair = new Chair() {
            @Override
            protected byte[] answer(byte[] frame) {
                written.add(frame);
                return answers.poll();
            }
        };
        // The connection listener does nothing; the 500 ms of looper time lets the connection
        // finish before a test sends.
        model = new MassageModelImapl(RuntimeEnvironment.getApplication(), chair.device, connected -> { });
        idle(500);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static byte[] error(int code) {
        return new byte[]{0x55, 0x07, 0x46, (byte) code, 0x00, 0x00, 0x00};
    }

    /** sends LIGATURE, answered as queued; returns what the listener heard */
    private List<String> ligature(byte[]... queued) {
        Collections.addAll(answers, queued);
        written.clear();
        heard.clear();
        model.startBluetoothCommandThread(model.getLigatureThread(new OnBluetoothListener() {
            @Override
            public boolean onSuccess(BluetoothCommandThread thread, byte[] data) {
                heard.add("done");
                return true;
            }

            @Override
            public boolean onError(BluetoothCommandThread thread, byte[] data, String message) {
                heard.add(message);
                return false;
            }
        }));
        // 10 ms of looper time is enough when answers are queued; the unanswered case waits
        // separately.
        idle(10);
        return heard;
    }

    @Test
    public void code1IsRetriedFiveTimesOtherCodesAreNamedAtOnce() {
        // Two code-1 answers and then OK: three frames are written and one "done" is heard.
        assertEquals(List.of("done"), ligature(error(1), error(1), OK));
        assertEquals(3, written.size());
        // Six code-1 answers: the first send plus five resends, and then "指令错误".
        assertEquals(List.of("指令错误"), ligature(error(1), error(1), error(1), error(1), error(1), error(1)));
        assertEquals(6, written.size());
        assertEquals(List.of("数据验证错误"), ligature(error(4)));
        // Code 0 is named "未知原因" after a single frame, with no resend.
        assertEquals(List.of("未知原因"), ligature(error(0)));
        assertEquals(1, written.size());
    }

    @Test
    public void anUnansweredCommandIsResentEveryTwoSecondsThenTimesOut() throws InterruptedException {
        ligature();
        // The resends are timed in real time, so the test sleeps and idles the looper only to
        // deliver what was posted, for up to 15 s.
        for (long end = System.currentTimeMillis() + 15000; heard.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            idle(0);
        }
        assertEquals(List.of("发送命令超时"), heard);
        // Six frames in all: the first send and five resends before the timeout.
        assertEquals(6, written.size());
    }
}
