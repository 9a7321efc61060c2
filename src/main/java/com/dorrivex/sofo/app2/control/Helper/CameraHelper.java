/*
 * Starts camera capture or gallery picking through startActivityForResult with the two request
 * codes below. The caller keeps the File that takePhoto returns and passes it, together with the
 * result Intent, to returnFromCamera. Gallery results go to returnFromAlbum. Every successful
 * result is decoded by setOptions, which downsamples the image. Failures show a short toast and
 * return null.
 */
package com.dorrivex.sofo.app2.control.Helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * 相机助手
 */
public class CameraHelper {

    /**
     * The caller's onActivityResult tells the two flows apart by these request codes.
     */
    public final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0x100;
    public final static int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 0x200;

    //拍照
    public static File takePhoto(Activity activity) {
        // The File is returned even when no camera activity exists, in which case no photo is ever
        // written to it. null is returned only when external storage is not mounted.
        File file = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                String name = System.currentTimeMillis() + ".jpg";
                file = new File(FileHelper.getRootDir(), name);
                Uri fileUri = Uri.fromFile(file);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("orientation", 0);
                // EXTRA_OUTPUT makes the camera write the full image to this file, which is why
                // the file must be kept for returnFromCamera.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                activity.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                ToastHelper.showShort("没有发现存储路径");
            }
        } else
            ToastHelper.showShort("没有发现SD卡");

        return file;
    }

    //打开相册
    public static void openAlbum(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    //处理拍照返回数据
    public static Bitmap returnFromCamera(Context context, Intent data, File file) {
        // Every successful branch re-decodes the saved file through setOptions. The bitmap decoded
        // from the URI or the extras only shows that the capture worked and is then discarded.
        Bitmap bitmap = null;
        if (data != null) {

            Uri uri = data.getData();
            if (uri != null){
                bitmap = BitmapFactory.decodeFile(uri.getPath());
                if (bitmap != null)
                    bitmap = setOptions(file);
                else
                    ToastHelper.showShort("拍照失败");
            }

            // When the URI is missing or fails to decode, the thumbnail in the "data" extra serves
            // as the fallback check. If both fail, two toasts can appear.
            if (bitmap == null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    bitmap = (Bitmap) bundle.get("data");
                    if (bitmap != null)
                        bitmap = setOptions(file);
                    else
                        ToastHelper.showShort("拍照失败");
                } else
                    ToastHelper.showShort("拍照失败");
            }
        } else {
            // With EXTRA_OUTPUT set, the result Intent may be null, so the kept file is decoded
            // directly.
            Uri uri = Uri.fromFile(file);
            if (uri != null) {
                bitmap = BitmapFactory.decodeFile(uri.getPath());
                if (bitmap != null)
                    bitmap = setOptions(file);
                else
                    ToastHelper.showShort("拍照失败");
            } else
                ToastHelper.showShort("拍照失败");
        }

        return bitmap;
    }

    //处理打开相册返回数据
    public static Bitmap returnFromAlbum(Activity activity, Intent data) {
        // data must not be null. A null URI returns null without a toast.
        Bitmap bitmap = null;
        Uri uri = data.getData();
        if (uri != null) {
            String path;
            // A content URI is resolved to a file path through MediaStore; any other scheme uses
            // the URI path directly.
            if ("content".equals(uri.getScheme())) {
                path = getRealPathFromURI(activity, uri);
            } else {
                path = uri.getPath();
            }
            if (path != null) {
                bitmap = setOptions(new File(path));
            } else {
                ToastHelper.showShort("获取失败");
            }
        }

        return bitmap;
    }

    //根据路径生成图片，并压缩
    public static Bitmap setOptions(File file) {
        Bitmap bitmap = null;
        BitmapFactory.Options option = new BitmapFactory.Options();
        // The decoder rounds inSampleSize down to a power of two, so 5 acts as 4, giving a quarter
        // of the width and height. Returns null when the file cannot be decoded.
        option.inSampleSize = 5;
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), option);

        return bitmap;
    }

    //获得路径
    public static String getRealPathFromURI(Activity activity, Uri contentUri) {
        Uri.parse(contentUri.getPath());
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            // managedQuery ties the cursor to the Activity's lifecycle, so the cursor is not
            // closed here.
            Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
            int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(index);
        } catch (Exception e) {
            // Any failure here, such as a null cursor or a missing column, falls back to the raw
            // URI path.
            return contentUri.getPath();
        }

    }

    /**
     * Skips null bitmaps and bitmaps that are already recycled, so calling it twice is harmless.
     */
    public static void destoryBimap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }
}
