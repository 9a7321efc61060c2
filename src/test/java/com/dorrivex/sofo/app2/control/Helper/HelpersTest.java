/*
 * Robolectric tests of the control package's helpers. The public static `check*` methods take the
 * helper calls as lambdas, so the control2 HelpersTest runs the same expectations on its own
 * helpers. BitmapUtils, CalendarHelper and BluetoothHelper are tested here for both packages at
 * once. Each test gets a fresh activity, which is handed to ContextHelper before any helper runs.
 */
package com.dorrivex.sofo.app2.control.Helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/** control 的助手（通用逻辑同时跑 control2 的同名助手） */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Activity activity;

    @Before
    public void setUp() {
        // A new activity per test, because Robolectric rebuilds the application and its shadows
        // for each test.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextHelper.init(activity); // as Massage.start does
    }

    /** regions.db in both languages: names under a parent, and one area with its zip as {id, name, zip, parentId} */
    public static void checkAddress(Consumer<Locale> saveLanguage, Function<String, String[]> names, Function<String, String[]> area) {
        // The default locale is swapped only for the first lookup and restored at once. After
        // that, which language comes back depends only on the saved language.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.CHINA); // a phone in Chinese, no language saved
        String[] provinces = names.apply(null);
        Locale.setDefault(locale);
        // With no language saved, a Chinese phone locale must give the Chinese names.
        assertArrayEquals(new String[]{"广东省"}, provinces);
        saveLanguage.accept(Locale.CHINESE);
        assertArrayEquals(new String[]{"广东省"}, names.apply(null));
        // A parent's name returns only its direct children, in database order.
        assertArrayEquals(new String[]{"广州市", "深圳市"}, names.apply("广东省"));
        assertArrayEquals(new String[]{"440300", "深圳市", "518000", "440000"}, area.apply("深圳市"));
        saveLanguage.accept(Locale.ENGLISH);
        // An empty parent, like null, asks for the top level. Here it comes back in English
        // because English was just saved.
        assertArrayEquals(new String[]{"Guangdong"}, names.apply(""));
        assertArrayEquals(new String[]{"Tianhe District"}, names.apply("Guangzhou"));
        assertArrayEquals(new String[]{"440100", "Guangzhou", "510000", "440000"}, area.apply("Guangzhou"));
        // In English mode a Chinese name matches no area, so the lookup gives null rather than the
        // Chinese row.
        assertNull(area.apply("广州市"));
    }

    @Test
    public void addressHelperReadsRegionsDbInTheSavedLanguage() {
        AddressHelper.init(activity);
        checkAddress(ContextHelper::saveLanguage, AddressHelper.getInstance()::getAreaNames, name -> {
            AddressHelper.Area a = AddressHelper.getInstance().getArea(name);
            return a == null ? null : new String[]{a.id, a.name, a.zip, a.parentId};
        });
    }

    /** a copy of regions.db that fails leaves no helper behind, so init runs again */
    public static void checkInitAgain(Activity activity, Class<?> helper, Consumer<Context> init, Supplier<String[]> provinces) {
        // Clears the helper's static singleton field so the next init starts from nothing.
        ReflectionHelpers.setStaticField(helper, "helper", null);
        // The files dir points at a folder that does not exist, so copying regions.db into it
        // fails.
        init.accept(new ContextWrapper(activity) {
            @Override
            public File getFilesDir() {
                return new File(activity.getCacheDir(), "missing"); // no such folder
            }
        });
        // This init only does any work if the failed one left the singleton null. The
        // single-province check below proves the database was then copied and opened.
        init.accept(activity);
        assertEquals(1, provinces.get().length);
    }

    @Test
    public void addressHelperInitRunsAgainAfterAFailedCopy() {
        checkInitAgain(activity, AddressHelper.class, AddressHelper::init, () -> AddressHelper.getInstance().getAreaNames(null));
    }

    /** capture and pick intents, the picked file decoded (sampled 1/5), a toast without storage */
    public static void checkCamera(Activity activity, Function<Activity, File> takePhoto, Consumer<Activity> openAlbum,
                                   BiFunction<Activity, Intent, Bitmap> returnFromAlbum) throws Exception {
        // Storage must read as mounted, or takePhoto returns null as in the last block.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = takePhoto.apply(activity);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The capture request code is 0x100 and the pick request code is 0x200. A caller's
        // onActivityResult must tell the two apart by these values.
        assertEquals(0x100, started.requestCode);
        assertEquals(Uri.fromFile(photo), started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(FileHelper.getRootDir(), photo.getParentFile());

        openAlbum.accept(activity);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());
        assertEquals("image/*", started.intent.getType());
        assertEquals(0x200, started.requestCode);

        // A 50x40 bitmap written over the photo file stands in for the picked image. Decoding at
        // 1/5 gives 50/5 = 10 by 40/5 = 8.
        Bitmap picked = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap bitmap = returnFromAlbum.apply(activity, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(10, bitmap.getWidth());
        assertEquals(8, bitmap.getHeight());

        // With storage unmounted, takePhoto must fail before starting any activity and show the
        // no-SD-card toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(takePhoto.apply(activity));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("没有发现SD卡", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraHelperStartsCaptureAndPickAndDecodesThePickedFile() throws Exception {
        checkCamera(activity, CameraHelper::takePhoto, CameraHelper::openAlbum, CameraHelper::returnFromAlbum);
    }

    @Test
    public void bitmapUtilsRoundTripsThroughBase64() {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Both packages' BitmapUtils encode and decode the same 20x10 red bitmap at quality 100.
        Bitmap[] decoded = {
                BitmapUtils.stringtoBitmap(BitmapUtils.bitmaptoBase64(bitmap, 100)),
                com.dorrivex.sofo.app2.control2.Helper.BitmapUtils.stringtoBitmap(
                        com.dorrivex.sofo.app2.control2.Helper.BitmapUtils.bitmaptoBase64(bitmap, 100))};
        for (Bitmap d : decoded) {
            assertEquals(20, d.getWidth());
            assertEquals(10, d.getHeight());
            // Checks a colour range rather than exact equality, so any loss in the encoding is
            // tolerated.
            assertTrue(Color.red(d.getPixel(5, 5)) > 240 && Color.green(d.getPixel(5, 5)) < 16);
        }
        // Text that is not valid Base64 decodes to null instead of throwing.
        assertNull(BitmapUtils.stringtoBitmap("not base64!"));
    }

    /**
     * java.util.Calendar reads the JVM's clock, which Robolectric's SystemClock does not set:
     * the values are checked against java.time's reading of the same clock (re-read if the hour turned).
     */
    @Test
    public void calendarHelperReadsTodayAndThisWeeksMonday() {
        // One row of six suppliers per package. The order matches the expected array below.
        IntSupplier[][] helpers = {
                {CalendarHelper::getYear, CalendarHelper::getMonth, CalendarHelper::getDay,
                        CalendarHelper::getMonthCount, CalendarHelper::getHour, CalendarHelper::getWeekStartDay},
                {com.dorrivex.sofo.app2.control2.Helper.CalendarHelper::getYear,
                        com.dorrivex.sofo.app2.control2.Helper.CalendarHelper::getMonth,
                        com.dorrivex.sofo.app2.control2.Helper.CalendarHelper::getDay,
                        com.dorrivex.sofo.app2.control2.Helper.CalendarHelper::getMonthCount,
                        com.dorrivex.sofo.app2.control2.Helper.CalendarHelper::getHour,
                        com.dorrivex.sofo.app2.control2.Helper.CalendarHelper::getWeekStartDay}};
        Locale locale = Locale.getDefault();
        try {
            // Under both week conventions the expected week start is this week's Monday. The
            // helper must not follow the locale's first weekday.
            for (Locale weekLocale : new Locale[]{Locale.US, Locale.FRANCE}) { // weeks from Sunday, from Monday
                Locale.setDefault(weekLocale);
                for (IntSupplier[] helper : helpers) {
                    LocalDateTime now;
                    int[] values = new int[helper.length];
                    // If the hour turns between reading `now` and calling the helpers, the whole
                    // reading is taken again. Otherwise the hour or even the day could differ.
                    do {
                        now = LocalDateTime.now();
                        for (int i = 0; i < helper.length; i++)
                            values[i] = helper[i].getAsInt();
                    } while (now.getHour() != LocalDateTime.now().getHour());
                    int day = now.getDayOfMonth();
                    // The month is zero-based, as in Calendar. The week start is not wrapped into
                    // the previous month: on Sunday the 2nd, 2 - 7 + 1 = -4 is expected.
                    assertArrayEquals(new int[]{now.getYear(), now.getMonthValue() - 1, day, now.toLocalDate().lengthOfMonth(),
                            now.getHour(), day - now.getDayOfWeek().getValue() + 1}, values);
                }
            }
        } finally {
            // Restores the JVM default locale so later tests do not run under US or France.
            Locale.setDefault(locale);
        }
    }

    /**
     * Starts and stops one LE scan through a helper, checking the adapter's registered callbacks
     * and the helper's scanning flag after each step.
     */
    static void checkScan(Class<?> helper, Runnable start, Runnable stop, BooleanSupplier isScanning,
                          BluetoothAdapter.LeScanCallback callback) {
        // the helper keeps the adapter of the test that first loaded it
        BluetoothAdapter adapter = ReflectionHelpers.getStaticField(helper, "mBluetoothAdapter");
        start.run();
        // Exactly the one callback is registered, and the helper reports that it is scanning.
        assertEquals(Collections.singleton(callback), shadowOf(adapter).getLeScanCallbacks());
        assertTrue(isScanning.getAsBoolean());
        stop.run();
        // Stopping must unregister that same callback and clear the flag.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertFalse(isScanning.getAsBoolean());
    }

    @Test
    public void bluetoothHelperStartsAndStopsLeScan() {
        BluetoothAdapter.LeScanCallback cb = (device, rssi, scanRecord) -> { };
        // Both packages' BluetoothHelper must pass with the same callback, one after the other.
        checkScan(BluetoothHelper.class, () -> BluetoothHelper.startScan(cb), () -> BluetoothHelper.stopScan(cb),
                BluetoothHelper::isScanning, cb);
        checkScan(com.dorrivex.sofo.app2.control2.Helper.BluetoothHelper.class,
                () -> com.dorrivex.sofo.app2.control2.Helper.BluetoothHelper.startScan(cb),
                () -> com.dorrivex.sofo.app2.control2.Helper.BluetoothHelper.stopScan(cb),
                com.dorrivex.sofo.app2.control2.Helper.BluetoothHelper::isScanning, cb);
    }
}
