/*
 * Checks SplashScreen against a local VendorServer. With a picture served, load shows a dialog on
 * the current Activity holding the downloaded, cached picture and dismisses it after the
 * milliseconds given. With an empty folder served, the answer is an error: no dialog appears and
 * something is logged under "loadSplashViewError:". serve starts each test's server and sets
 * sofo.server to it; stopServer stops it and clears the property after each test.
 */
package com.dorrivex.sofo.app2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorrivex.sofo.app2.stubs.VendorServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // ImageView.setImageURI decodes the file only with native graphics
public class SplashScreenTest {
    @Rule
    public TemporaryFolder emptyFolder = new TemporaryFolder();

    /**
     * A fresh, set-up Activity for each test; the splash is expected on this one.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private VendorServer server;

    private void serve(File folder) throws Exception {
        server = new VendorServer(folder);
        // start returns the base address that HttpHelper.getServer then returns.
        System.setProperty("sofo.server", server.start());
    }

    @After
    public void stopServer() {
        // Every test calls serve, so server is set here.
        server.stop();
        System.clearProperty("sofo.server");
    }

    /** Runs the main looper until a dialog shows or the API call fails (at most 10 s). */
    private Dialog waitForDialog() throws InterruptedException {
        // 500 rounds of about 20 ms give the 10 s limit; the loop ends early once the error tag is
        // logged, so the failing case returns null without waiting out the limit.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("loadSplashViewError:").isEmpty(); i++) {
            // Runs whatever has been posted to the main looper; the sleep gives background work
            // real time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() != null)
                break;
            Thread.sleep(20);
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void loadShowsTheDownloadedPictureThenDismissesItAfterMillis() throws Exception {
        File picture = new File("examples/server/splash.png");
        serve(picture.getParentFile());
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        SplashScreen.getInstance(first.get());
        first.destroy(); // recreated: the splash is loaded again on the new Activity
        SplashScreen.getInstance(activity).load(1000);

        Dialog dialog = waitForDialog();
        assertTrue(dialog.isShowing());
        // The dialog wraps its context, so its base context is compared with the Activity.
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        File[] cached = activity.getCacheDir().listFiles();
        // Exactly one file in the cache: the downloaded picture, compared byte for byte with the
        // served file.
        assertEquals(1, cached.length);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(cached[0].toPath()));
        ViewGroup content = dialog.findViewById(android.R.id.content);
        Drawable shown = ((ImageView) content.getChildAt(0)).getDrawable();
        assertEquals(4, shown.getIntrinsicWidth()); // splash.png is 4x3
        assertEquals(3, shown.getIntrinsicHeight());

        // 900 ms of looper time is short of the 1000 given to load, and 200 more pass it, so the
        // dismissal must fall within those last 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anErrorAnswerShowsNothing() throws Exception {
        serve(emptyFolder.getRoot());
        // Made with the constructor rather than getInstance; no picture exists in the served
        // folder.
        new SplashScreen(activity).load(1000);

        assertNull(waitForDialog());
        assertFalse(ShadowLog.getLogsForTag("loadSplashViewError:").isEmpty());
    }
}
