/*
 * Starts the system camera or gallery for a result and turns what comes back into a downsampled
 * Bitmap. The caller keeps the File from takePhoto and passes it, with the result Intent, to
 * returnFromCamera when the result arrives with CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE. openAlbum
 * pairs with returnFromAlbum in the same way under PICK_IMAGE_ACTIVITY_REQUEST_CODE. Every
 * non-null Bitmap returned comes from setOptions, and a null result means no image.
 */
package com.dorrivex.sofo.app2.control2.Helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.dorrivex.sofo.app2.control.Helper.FileHelper;
import com.dorrivex.sofo.app2.control.Helper.ToastHelper;

import java.io.File;

public class CameraHelper {

	/**拍照**/
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 256;
	/**选择相册**/
	public static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 512;
	
	
	/**
	 * 拍照
	 * @param mActivity
	 * @return
	 */
	public static File takePhoto(Activity mActivity){
		String status = Environment.getExternalStorageState();
		File file = null;
		// Returns null unless external storage is mounted. The File is also returned if no camera
		// activity was found, so a non-null result does not show that the camera started.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			try {
				String file_name = System.currentTimeMillis() + ".jpg";
				
				file = new File(FileHelper.getRootDir(), file_name);
				Uri outputFileUri = Uri.fromFile(file);
				
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra("orientation", 0);
				// Asks the camera to write the full image into file, which the return path then
				// reads.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				mActivity.startActivityForResult(cameraIntent,
						CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			} catch (ActivityNotFoundException e) {
				ToastHelper.showShort("没有发现存储路径");
			}
		} else {
			ToastHelper.showShort("没有发现SD卡");
		}
		return file;
	}
	/**
	 * 打开相册
	 * 
	 * @param mActivity
	 */
	public static void openAlbum(Activity mActivity) {
		Intent gallery_intent = new Intent();
		gallery_intent.setAction(Intent.ACTION_PICK);
		gallery_intent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		mActivity.startActivityForResult(gallery_intent,PICK_IMAGE_ACTIVITY_REQUEST_CODE);
	}
	/**
	 * 从摄像头中返回
	 * @param mActivity
	 * @param data
	 * @param file
	 */
	public static Bitmap returnFromCamera(Context mActivity,Intent data, File file) {
		Bitmap bitmap = null;
		if (data != null) {
			Uri imageUri = data.getData();
			if (imageUri != null) {
				// This full-size decode only tests whether the returned path is readable. The
				// image kept is always re-read from file through setOptions, not from this Uri.
				bitmap = BitmapFactory.decodeFile(imageUri.getPath());
				if (bitmap != null) {
					bitmap = setOptions(file);
				} else {
					ToastHelper.showShort("拍照失败");
				}
			}
			if (bitmap == null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// The "data" extra is only checked for presence, and the image still comes
					// from file.
					bitmap = (Bitmap) bundle.get("data");
					if (bitmap != null) {
						bitmap = setOptions(file);
					}else{
						ToastHelper.showShort("拍照失败");
					}
				} else {
					ToastHelper.showShort("拍照失败");
				}
			}
		} else {
			// With no result Intent, the photo is taken to be in file.
			Uri imageUri = Uri.fromFile(file);
			if(imageUri != null){
				bitmap = BitmapFactory.decodeFile(imageUri.getPath());
				if (bitmap != null) {
					bitmap = setOptions(file);
				}else{
					ToastHelper.showShort("拍照失败");
				}
			}else{
				ToastHelper.showShort("拍照失败");
			}
		}
		return bitmap;
	}
	
	/**
	 * 返回相册
	 * @param mActivity
	 * @param data
	 * @return
	 */
	public static Bitmap returnFromAlbum(Activity mActivity, Intent data){
		// data must not be null.
		Uri uri = data.getData();
		if(uri != null){
			String path = null;
			String scheme = uri.getScheme();
			// A content: Uri is resolved through MediaStore, while any other scheme uses its path
			// directly.
			if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
				path = getRealPathFromURI(mActivity, uri);
			} else {
				path = uri.getPath();
			}
			if(path != null){
				return setOptions(new File(path));
			}else{
				ToastHelper.showShort("获取失败");
			}
		}
		return null;
	}
	
	/**
	 * 压缩
	 * @param src
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap setOptions(File src){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The decoder rounds 5 down to a power of two, so a 4000x3000 photo decodes at about
		// 1000x750.
		options.inSampleSize = 5;
		Bitmap mBitmap = BitmapFactory.decodeFile(src.getAbsolutePath(), options);
		return mBitmap;
	}
	
	 /**
     * 根据Uri获取真实路径
     * @param context 上下文
     * @param uri uri
     * @return 真实路径
     */
    public static String getRealPathFromURI(Activity context, Uri uri) {
        Uri.parse(uri.getPath());
        try{
            String[] proj = {MediaStore.Images.Media.DATA};
            @SuppressWarnings("deprecation")
            Cursor cursor = context.managedQuery(uri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // An empty cursor or a missing column throws here, and the catch then falls back to
            // the Uri's path.
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }catch(Exception e){
            return uri.getPath();
        }
    }
	
    public static void destoryBimap(Bitmap bitmap){
    	if(bitmap != null){
    		 // After recycle the bitmap must not be drawn again.
    		 if( !bitmap.isRecycled() ){ 
    			 bitmap.recycle(); 
    		 } 
		}
	  }
}
