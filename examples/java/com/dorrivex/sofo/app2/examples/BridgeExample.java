/*
 * The start: does the DCloud runtime's part under Robolectric. It makes an Activity and a page
 * (IWebview) on it, one instance of each feature, starts the stand-ins, then runs the bridge calls
 * in the file named by -Dcalls=FILE, one a line:
 *   Feature action [json args]   calls feature.action(page, args) and prints what it returns
 *   wait MS                      runs the main looper and lets background threads work for MS
 *   # ...                        a comment
 * Each callback to the page is printed as it arrives. Without -Dcalls it does nothing.
 *   mvn -q test -Dtest=BridgeExample -Dcalls=examples/chair.calls
 * With -Dsplash=MILLIS it also does the app's Activity part for the start-up picture (splash()).
 */
package com.dorrivex.sofo.app2.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorrivex.sofo.app2.SplashScreen;
import com.dorrivex.sofo.app2.plugins.Control2Plugin;
import com.dorrivex.sofo.app2.plugins.ControlPlugin;
import com.dorrivex.sofo.app2.plugins.FoundationPlugin;
import com.dorrivex.sofo.app2.stubs.Chair;
import com.dorrivex.sofo.app2.stubs.Page;
import com.dorrivex.sofo.app2.stubs.VendorServer;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BridgeExample {

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null)
            return;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IWebview page = new Page(activity, true);
        Map<String, Object> features = new HashMap<>();
        features.put("Foundation", new FoundationPlugin());
        features.put("Control", new ControlPlugin());
        features.put("Control2", new Control2Plugin());
        new Chair().start();

        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] words = line.split("\\s+", 3);
            if (words[0].equals("wait")) {
                waitFor(Long.parseLong(words[1]));
                continue;
            }
            Object feature = features.get(words[0]);
            Method action = feature.getClass().getMethod(words[1], IWebview.class, JSONArray.class);
            System.out.println("call " + line);
            Object result = action.invoke(feature, page, new JSONArray(words.length > 2 ? words[2] : "[]"));
            System.out.println("  => " + (action.getReturnType() == void.class ? "(void)" : result));
        }
    }

    /**
     * With -Dsplash=MILLIS, the app's Activity part: SplashScreen.getInstance(activity).load(millis) against the
     * vendor server stand-in on examples/server; prints when the dialog is shown (with its picture) and dismissed.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // ImageView.setImageURI decodes the picture's file only with native graphics
    public void splash() throws Exception {
        String splash = System.getProperty("splash");
        if (splash == null)
            return;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VendorServer server = new VendorServer(new File("examples/server"));
        System.setProperty("sofo.server", server.start());
        ShadowLog.stream = System.out;
        int millis = Integer.parseInt(splash);
        System.out.println("SplashScreen load(" + millis + ") at " + SystemClock.uptimeMillis() + " ms");
        SplashScreen.getInstance(activity).load(millis);
        Dialog shown = null;
        for (long t = 0; t < 10000 + millis && (shown == null || shown.isShowing()); t += 10) {
            waitFor(10);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (shown == null && dialog != null && dialog.isShowing()) {
                shown = dialog;
                ImageView image = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
                System.out.println("splash dialog shown at " + SystemClock.uptimeMillis() + " ms: "
                        + ReflectionHelpers.getField(image, "mUri") + " (" + image.getDrawable().getIntrinsicWidth()
                        + "x" + image.getDrawable().getIntrinsicHeight() + ")");
            }
        }
        System.out.println(shown == null ? "no splash dialog"
                : shown.isShowing() ? "splash dialog still shown" : "splash dialog dismissed at " + SystemClock.uptimeMillis() + " ms");
        ShadowLog.stream = null;
        server.stop();
    }

    /** runs the main looper for ms (its clock moving with it), sleeping in small steps */
    static void waitFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
