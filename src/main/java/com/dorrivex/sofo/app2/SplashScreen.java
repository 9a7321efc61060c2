/*
 * Fetches a splash image address from the server, downloads that image into the app cache, and
 * shows it in a full-screen dialog that closes itself after a set time. load stores the duration
 * and starts callSplashApi, which posts a request on a background thread and reads an image URL
 * from the JSON reply. loadSplashImage then moves to the UI thread and starts an AsyncImageLoader,
 * whose callback stores the file path and calls show. show builds the view on the UI thread and
 * schedules removeSplash after millis. If any step fails, the failure is logged and no splash
 * appears.
 */
package com.dorrivex.sofo.app2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorrivex.sofo.app2.control.Helper.HttpHelper;
import com.dorrivex.sofo.app2.imageloader.AsyncImageLoader;

import java.io.File;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SplashScreen {
    /**
     * Shared object reused across calls; getInstance rebuilds it whenever a different activity is
     * passed.
     */
    private static SplashScreen instance;

    private final String server = HttpHelper.getServer();
    private Activity activity;
    private Dialog splashDialog;
    private int millis;
    private String imagePath;

    public static SplashScreen getInstance(Activity act) {
        // Calls that pass the same activity get the same object, with its dialog and path. Passing
        // another activity creates a fresh object bound to that activity.
        if (instance == null || instance.activity != act) {
            instance = new SplashScreen(act);
        }
        return instance;
    }


    public SplashScreen(Activity context) {
        this.activity = context;
    }


    /**
     * millis is the display time in milliseconds, read later by show's delayed dismiss. load
     * returns at once; the splash appears only after the request and the download both succeed.
     */
    public void load(int millis) {
        this.millis = millis;
        callSplashApi();
    }

    /**
     * Needs imagePath to be set first; the download callback sets it before it calls show.
     */
    public void show() {

        Runnable runnable = new Runnable() {
            public void run() {
                // This is where we build the splash screen dynamically
                // with a width/height that matches the device

                // create a new image view
                DisplayMetrics metrics = new DisplayMetrics();
                // The screen size becomes the image view's minimum size, so the image covers the
                // whole display.
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                ImageView splashImageView = new ImageView(activity);
                splashImageView.setMinimumHeight(metrics.heightPixels);
                splashImageView.setMinimumWidth(metrics.widthPixels);
                LinearLayout.LayoutParams linearLayoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0F);
                splashImageView.setLayoutParams(linearLayoutParameters);
                // FIT_XY stretches the image to fill the view without keeping its aspect ratio.
                splashImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                splashImageView.setImageURI(Uri.fromFile(new File(imagePath)));

                // create and show the dialog
                splashDialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
                splashDialog.getWindow();
                splashDialog.setContentView(splashImageView);
                // The back key cannot close the dialog, so removeSplash is the only way it closes.
                splashDialog.setCancelable(false);
                splashDialog.show();

                // set the handler to automatically dismiss the dialog
                Handler handler = new Handler();
                // This handler is created inside the UI-thread runnable, so removeSplash runs on
                // the main thread. For example, load(3000) keeps the splash up about three seconds
                // after it appears.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        removeSplash();
                    }
                }, millis);
            }
        };
        activity.runOnUiThread(runnable);
    }


    public void removeSplash() {

        Log.v("SplashScreen", "removeSplash");

        // The null and isShowing checks make early or repeated calls do nothing. Clearing the
        // reference stops a second dismiss.
        if (splashDialog != null && splashDialog.isShowing()) {
            splashDialog.dismiss();
            splashDialog = null;
        }
    }

    private void callSplashApi() {
        String url = server + "/apis" + ".php/Index/getStartingUpPic";

        Log.v("loadSplashView url", url);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                PostMethod method = new PostMethod(url);
                HttpClient client = new HttpClient();
                // Both the connect timeout and the read timeout are 5000 ms, so a dead server
                // fails within seconds.
                client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
                client.getHttpConnectionManager().getParams().setSoTimeout(5000);

                method.setRequestHeader("Content-type", "application/json; charset=UTF-8");
                method.setRequestHeader("Accept", "application/json; charset=UTF-8");
                method.getParams().setParameter(
                        HttpMethodParams.HTTP_CONTENT_CHARSET, "utf-8");

                try {
                    int rspCode = client.executeMethod(method);
                    String body = method.getResponseBodyAsString();

                    Log.v("loadSplashView rspCode:", rspCode + "");
                    Log.v("loadSplashView body:", body);

                    // Success needs HTTP 200 and also a "result" field of "200" or "1" in the JSON
                    // body.
                    if (rspCode == HttpStatus.SC_OK) { //网络连接成功
                        JSONTokener jsonParser = new JSONTokener(body);
                        JSONObject jsonObject = (JSONObject) jsonParser.nextValue();

                        String result = jsonObject.getString("result");
                        Log.v("loadSplashViewResult", result);
                        if (result.equals("200") || result.equals("1")) {
                            JSONObject contentJsonObject = jsonObject.getJSONObject("content");
                            JSONObject dataJsonObject = contentJsonObject.getJSONObject("data");
                            // Uses only the "2160*3840" entry under content.data. A missing key
                            // throws JSONException, which the catch below logs.
                            String img2160_3840 = dataJsonObject.getString("2160*3840");

                            Log.v("loadSplashViewImage", img2160_3840);
                            loadSplashImage(img2160_3840);

                        } else {

                            // Throwing sends every non-success reply to the same catch that logs
                            // errors.
                            throw new Exception();
                        }
                    } else {
                        throw new Exception();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v("loadSplashViewError:", "");
                } finally {
                    // Runs on every path, so the connection is released after success, a bad reply
                    // or an exception.
                    method.releaseConnection();
                }
            }
        });

        thread.start();
    }

    private void loadSplashImage(final String imgUrl) {
        // The loader is created and started on the UI thread, not on the request thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                AsyncImageLoader asyncImageLoader = new AsyncImageLoader(activity.getApplicationContext());
                // Turns on file caching in the app's cache directory, because show loads the
                // splash from a file path, not from the bitmap.
                asyncImageLoader.setCache2File(true);
                asyncImageLoader.setCachedDir(activity.getCacheDir().getAbsolutePath());

                asyncImageLoader.downloadImage(imgUrl,

                        true, new AsyncImageLoader.ImageCallback() {
                            @Override

                            public void onImageLoaded(Bitmap bitmap, String imageUrl, String imagePath) {

                                // Both a bitmap and an existing file are required, since show
                                // reads the image from the file by URI.
                                if (bitmap != null) {
                                    Log.v("loadSplashImage", "onImageLoaded: " + imagePath);
                                    if (new File(imagePath).exists()) {
                                        Log.v("loadSplashImage", "onImageLoaded: " + imagePath + "存在");

                                        // Sets the outer field before show runs, because show
                                        // reads imagePath.
                                        SplashScreen.this.imagePath = imagePath;
                                        show();

                                    } else {
                                        Log.v("loadSplashImage", "onImageLoaded: " + imagePath + "不存在");
                                    }

                                } else {
                                    Log.v("loadSplashImage", "下载失败");
                                }
                            }

                        });

            }

        });

    }

}
