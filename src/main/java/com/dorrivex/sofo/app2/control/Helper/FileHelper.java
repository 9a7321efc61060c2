/*
 * Static file helpers. getRootDir resolves the app's folder under external storage and creates it
 * if absent. readFile and saveByteArray move a whole file to or from a byte array. On IOException
 * they print the stack trace and return null or false instead of throwing.
 */
package com.dorrivex.sofo.app2.control.Helper;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件辅助类
 */
public class FileHelper {
    private static final String ROOT_DIR = "sofo";

    /**
     * 应用在存储卡上的根目录（照片、升级文件）
     */
    public static File getRootDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), ROOT_DIR);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static byte[] readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer size is taken from the file's length when reading starts.
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int len;
            // A single read may return fewer bytes than asked for, so this loops until the buffer
            // is full or the stream ends.
            while (offset < bytes.length && (len = in.read(bytes, offset, bytes.length - offset)) != -1)
                offset += len;
            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean saveByteArray(File file, byte[] bytes) {
        // FileOutputStream truncates an existing file, so the old content is replaced rather than
        // appended to.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
