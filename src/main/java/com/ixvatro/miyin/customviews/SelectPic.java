/*
 * Lets an activity pick an image from the gallery or take one with the camera, then hands the
 * resulting file path to an ICallBackListener. getPicFromPhotoPick and getPicFromCameraPick launch
 * the requests, and the owning activity must forward its results to onActivityResult, which
 * returns false for request codes it does not own. When both output bounds are positive and the
 * image exceeds either one, a crop request is started instead, and its result arrives later under
 * REQUEST_CODE_CLIP_PICKED. pickedCode remembers which command to report at that point, and
 * tempFile is shared between the camera capture, the shrunk gallery copy and cleanup.
 */
package com.ixvatro.miyin.customviews;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.FileUtil;
import com.ixvatro.miyin.util.Log;

import java.io.File;

/**
 * 从图库或相机选取图片，超出尺寸时进行裁剪
 *
 */


public class SelectPic {
	public static final String TAG = "SelectPic";

	public static final int REQUEST_CODE_PHOTO_PICKED = 15000;// 图库选取图片标识请求码
	public static final int REQUEST_CODE_CAMERA_PICKED = 15001;// 照相机拍照标识请求码
	public static final int REQUEST_CODE_CLIP_PICKED = 15002;

	/**
	 * Holds the camera output or the shrunk gallery copy that is fed to the crop step;
	 * deleteTempPic removes the previous file before each new one is made.
	 */
	private File tempFile;
	/**
	 * Crop bounds in pixels; the two-argument constructor sets both to -1, which turns cropping
	 * off because both must be positive.
	 */
	private int mOutputX;
	private int mOutputY;

	/**
	 * Size passed to extractThumbnailForPath when a large gallery image is shrunk before cropping;
	 * setCropMinLength changes it.
	 */
	private int mOutSize = 255;
	BaseActivity mActivity = null;
	private ICallBackListener mCallBackListener;
	/**
	 * Command code reported when the crop result arrives; it is set just before each crop is
	 * started.
	 */
	private int pickedCode = Integer.MIN_VALUE;

	/**
	 * Note the argument order: outputY comes before outputX.
	 */
	public SelectPic(BaseActivity activity, ICallBackListener callBack, int outputY, int outputX) {
		mActivity = activity;
		mCallBackListener = callBack;
		mOutputY = outputY;
		mOutputX = outputX;
	}

	public SelectPic(BaseActivity activity, ICallBackListener callBack) {
		this(activity, callBack, -1, -1);
	}

	public void setCropMinLength(int minLength) {
		mOutSize = minLength;
	}

	/**
	 * Returns true when the request code belongs to this class, so the caller can skip its own
	 * handling of the result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean isDeal = true;

		switch (requestCode) {
		case REQUEST_CODE_PHOTO_PICKED:// 图库选择
			if (resultCode == Activity.RESULT_OK) {
				Uri mImageCaptureUri = data.getData();
				String imgPath = CommonUtil.getPhotoPath(mImageCaptureUri, mActivity);

				BitmapFactory.Options tempOptions = CommonUtil.getImageInfo(imgPath);
				// 如果图片的宽或高超过定义的宽高就裁剪，否则直接返回文件路径
				if (mOutputX > 0 && mOutputY > 0 && (tempOptions.outHeight > mOutputY || tempOptions.outWidth > mOutputX)) {
					pickedCode = ICallBackListener.CMD_GET_SELECT_PHOTO;
					// The gallery image is first reduced by mOutSize and written as a JPEG at
					// quality 85 into the cache directory, so the crop works on a local file.
					Bitmap tempBit = CommonUtil.extractThumbnailForPath(imgPath, mOutSize);
					deleteTempPic();// 切图前删除截图的文件
					String tempFilePath = Config.DIR_EXTERNAL_CACHE + System.currentTimeMillis() + ".jpg";
					CommonUtil.saveBitmapToImageFile(tempBit, tempFilePath, Bitmap.CompressFormat.JPEG, 85);
					tempFile = new File(tempFilePath);
					// The bitmap is recycled only after it has been written to the file.
					tempBit.recycle();
					Uri file = Uri.fromFile(tempFile);
					CommonUtil.startPhotoZoom(file, mOutputX, mOutputY, 1, 1, REQUEST_CODE_CLIP_PICKED, mActivity);
				} else {
					mCallBackListener.excute(ICallBackListener.CMD_GET_SELECT_PHOTO, imgPath);
				}

			} else {
				// 图库选取取消
				mCallBackListener.excute(ICallBackListener.CMD_NOT_SELECT_PHOTO, null);
			}
			break;
		case REQUEST_CODE_CAMERA_PICKED:// 照相机
			if (resultCode == Activity.RESULT_OK) {
				// The camera wrote into tempFile, which getPicFromCameraPick set, so that call
				// must come first on this same instance.
				BitmapFactory.Options tempOptions = CommonUtil.getImageInfo(tempFile.getAbsolutePath());
				// 如果图片的宽或高超过定义的宽高就裁剪，否则直接返回临时文件的文件路径
				if (mOutputX > 0 && mOutputY > 0 && (tempOptions.outHeight > mOutputY || tempOptions.outWidth > mOutputX)) {
					pickedCode = ICallBackListener.CMD_GET_TAKE_PHOTO;
					Uri file = Uri.fromFile(tempFile);
					CommonUtil.startPhotoZoom(file, mOutputX, mOutputY, 1, 1, REQUEST_CODE_CLIP_PICKED, mActivity);
				} else {
					// A photo small enough to skip cropping is copied to the fixed
					// TEMP_PHOTO_FILE_NAME and its temp file is deleted, so callers always get the
					// same path for camera results.
					FileUtil.copyFile(tempFile.getAbsolutePath(), Config.TEMP_PHOTO_FILE_NAME);
					deleteTempPic();
					mCallBackListener.excute(ICallBackListener.CMD_GET_TAKE_PHOTO, Config.TEMP_PHOTO_FILE_NAME);
				}
			} else {
				// 拍照取消
				mCallBackListener.excute(ICallBackListener.CMD_NOT_TAKE_PHOTO, null);
			}
			break;
		case REQUEST_CODE_CLIP_PICKED:// 图库或者拍 照后裁剪的结果
			// The temp file is deleted whatever the crop outcome; if the crop returns no data or
			// no extras, the callback is not called.
			deleteTempPic();
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// The cropped bitmap comes from the "data" extra and is saved to
					// TEMP_PHOTO_FILE_NAME, so gallery crops and camera crops overwrite the same
					// file.
					Bitmap photo = extras.getParcelable("data");
					String path = Config.TEMP_PHOTO_FILE_NAME;
					CommonUtil.saveBitmapToImageFile(photo, path, Bitmap.CompressFormat.JPEG, 85);
					photo.recycle();
					mCallBackListener.excute(pickedCode, path);
				}
			}
			break;
		default:
			isDeal = false;
			break;

		}
		return isDeal;
	}

	private void deleteTempPic() {
		if (tempFile != null && tempFile.exists()) {
			tempFile.delete();
		}
	}

	public void getPicFromPhotoPick() {
		Intent intent_photo = new Intent();
		/* 开启Pictures画面Type设定为image */
		intent_photo.setType("image/*");
		/* 使用Intent.ACTION_GET_CONTENT这个Action */
		intent_photo.setAction(Intent.ACTION_GET_CONTENT);
		/* 取得相片后返回本画面 */
		mActivity.startActivityForResult(intent_photo, REQUEST_CODE_PHOTO_PICKED);
	}

	public void getPicFromCameraPick() {
		Log.d(TAG, "拍照");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		deleteTempPic();
		// A timestamped name under the external cache gives each capture a new file, and the
		// previous one is deleted first.
		tempFile = new File(Config.DIR_EXTERNAL_CACHE + System.currentTimeMillis() + ".jpg"); // 将要保存图片的路径

		Uri uri = Uri.fromFile(tempFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		mActivity.startActivityForResult(intent, REQUEST_CODE_CAMERA_PICKED);
	}

}
