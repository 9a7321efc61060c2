/*
 * Converts a Bitmap to Base64 text of its JPEG encoding, and decodes such text back into a Bitmap.
 */
package com.dorrivex.sofo.app2.control.Helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {//图片转64位

    /**
     * bitmap转为base64
     * @param bitmap
     * @param size //图片压缩质量
     * @return
     */
      public static String bitmaptoBase64(Bitmap bitmap,int size) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // size is the JPEG quality from 0 to 100 passed to compress; lower values give shorter
        // strings.
        bitmap.compress(Bitmap.CompressFormat.JPEG, size, baos);
        byte[] bitmapBytes = baos.toByteArray();
        return Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
    }



    /**
     * base64转为bitmap
     * @param base64Data base64 数据
     * @return
     */
    public static Bitmap stringtoBitmap(String base64Data) {
        Bitmap bitmap = null;

        try {
            // Malformed Base64 throws and is caught here, and bytes that BitmapFactory cannot
            // decode give null; either way the method returns null.
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
