/*
 * Loads a bitmap from an HTTP URL on a new thread for each request and hands the result to the
 * callback on the main looper. Without file caching it decodes straight from the connection. With
 * cache2File set, it saves the image to a file in cachedDir and decodes that file. The worker
 * reads cache2File and cachedDir when it runs, so set them before calling downloadImage.
 */
package com.dorrivex.sofo.app2.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步图片加载：后台下载，可缓存到文件，主线程回调
 */
public class AsyncImageLoader {
    private static final int TIMEOUT = 5000;

    private boolean cache2File;
    private String cachedDir;
    private Handler handler = new Handler(Looper.getMainLooper());

    public AsyncImageLoader(Context context) {
        this.cachedDir = context.getCacheDir().getAbsolutePath();
    }

    public void setCache2File(boolean cache2File) {
        this.cache2File = cache2File;
    }

    public void setCachedDir(String cachedDir) {
        this.cachedDir = cachedDir;
    }

    /**
     * 下载图片
     *
     * @param imageUrl  图片地址
     * @param useCached 缓存文件已存在时直接使用，不再下载
     * @param callback  主线程回调，下载失败时 bitmap 为 null
     */
    public void downloadImage(final String imageUrl, final boolean useCached, final ImageCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The cache file is named after the URL's hashCode in hex, e.g. a hash of 255
                // gives "ff", so different URLs with equal hashes share one file.
                File file = cache2File ? new File(cachedDir, Integer.toHexString(imageUrl.hashCode())) : null;
                Bitmap bitmap = null;
                try {
                    if (file == null) {
                        try (InputStream in = open(imageUrl)) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                    } else {
                        // With useCached false the image is fetched again and the existing file is
                        // overwritten.
                        if (!useCached || !file.exists())
                            download(imageUrl, file);
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    }
                } catch (IOException e) {
                    // An IOException leaves bitmap null, but the callback still runs; a decode
                    // failure also gives null.
                    e.printStackTrace();
                }
                final Bitmap result = bitmap;
                // The path is reported even when loading failed, so the callback can't assume the
                // file exists.
                final String imagePath = file == null ? null : file.getAbsolutePath();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onImageLoaded(result, imageUrl, imagePath);
                    }
                });
            }
        }).start();
    }

    private InputStream open(String imageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Any status other than 200 becomes an IOException, so an error body is never decoded or
        // cached.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + connection.getResponseCode() + " " + imageUrl);
        return connection.getInputStream();
    }

    private void download(String imageUrl, File file) throws IOException {
        // Creates cachedDir and any missing parents before the output file is opened.
        file.getParentFile().mkdirs();
        try (InputStream in = open(imageUrl); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1)
                out.write(buffer, 0, len);
        } catch (IOException e) {
            // The partial file is removed so that a later useCached call won't decode truncated
            // data; the exception still reaches the caller.
            file.delete();
            throw e;
        }
    }

    public interface ImageCallback {
        void onImageLoaded(Bitmap bitmap, String imageUrl, String imagePath);
    }
}
