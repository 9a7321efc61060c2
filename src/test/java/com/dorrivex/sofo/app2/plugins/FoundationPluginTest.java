/*
 * Checks, under Robolectric, that FoundationPlugin.getVersion, called from a Page on a real
 * activity with the arguments ["cb1"], returns the version as a quoted string.
 */
package com.dorrivex.sofo.app2.plugins;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dorrivex.sofo.app2.stubs.Page;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoundationPluginTest {

    @Test
    public void getVersionReturnsTheVersionInFoundationXml() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With print false, the Page keeps any callback in its callbacks list without printing it.
        String result = new FoundationPlugin().getVersion(new Page(activity, false), new JSONArray("[\"cb1\"]"));
        assertEquals("\"2.0.1\"", result);
    }
}
