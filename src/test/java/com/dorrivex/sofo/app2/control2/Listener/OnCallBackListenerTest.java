/*
 * Drives the callback listener's raw onSuccess with server JSON and reads which typed callback
 * fired. The listener stores the last outcome in `heard`. The main looper is drained before
 * reading, because the typed result is delivered there. The error-code map is shared static state
 * and is reset after use.
 */
package com.dorrivex.sofo.app2.control2.Listener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrivex.sofo.app2.control.Bean.UpdateFileBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OnCallBackListenerTest {
    /**
     * A failure response whose code, 404, can be mapped to a local message.
     */
    private static final String NO_BIN = "{\"status\":0,\"errorCode\":\"404\",\"errorMsg\":\"no firmware file\"}";
    private String heard;
    private final OnObjectCallBackListener<UpdateFileBean> listener = new OnObjectCallBackListener<UpdateFileBean>() {
        @Override
        public void onSuccess(UpdateFileBean bean) {
            heard = bean.version + " " + bean.link;
        }

        @Override
        public void onFailure(String error) {
            heard = error;
        }
    };

    private String answer(String response) {
        // Calls the raw response entry point with an empty header map, a URL and HTTP 200.
        listener.onSuccess(response, Map.of(), "http://127.0.0.1/apis.php/Index/getBin", 200);
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    @Test
    public void statusOneGivesTheDataMinusOneBusyZeroTheServersError() {
        assertEquals("V1.2 http://127.0.0.1/V1.2.bin",
                answer("{\"status\":1,\"data\":{\"version\":\"V1.2\",\"link\":\"http://127.0.0.1/V1.2.bin\"}}"));
        // Status -1 gives the fixed busy message, with no data or errorMsg read.
        assertEquals("系统繁忙,请稍候重试", answer("{\"status\":-1}"));
        // Status 0 with an unmapped code passes the server's errorMsg through.
        assertEquals("no firmware file", answer(NO_BIN));
        // Once 404 is mapped, its local text replaces the server's message.
        OnCallBackListener.initErrorCodeMap(new HashMap<>(Map.of("404", "没有新固件")));
        try {
            assertEquals("没有新固件", answer(NO_BIN));
        } finally {
            // Resets the map so other tests see the server's messages again.
            OnCallBackListener.initErrorCodeMap(new HashMap<>());
        }
    }
}
