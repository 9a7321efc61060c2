/*
 * Converts bitmaps to and from Base64 text, encoding them as JPEG at a quality the caller picks.
 */
package com.dorrivex.sofo.app2.control2.Helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * bitmap转换utils;
 * base64转Bitmap
 * bitmap转base64
 *
 */
public class BitmapUtils {
    /**
     * 压缩图片回String 图片编码成base64图片字符串。
     *
     * @param quality 0-100 指定数值来压缩图片。
     */
    public static String bitmaptoBase64(Bitmap bitmap, int quality) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG is always used, so any transparency is lost; Base64.DEFAULT output contains line
        // breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap stringtoBitmap(String string) {
        Bitmap bitmap = null;
        try {
            // Returns null instead of throwing when the text is not valid Base64 or the bytes are
            // not a decodable image.
            byte[] bitmapArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
