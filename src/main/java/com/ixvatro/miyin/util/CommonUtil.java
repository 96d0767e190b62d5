/*
 * Bitmap helpers for avatars and thumbnails, plus a few app actions: resolving a photo path,
 * cropping, saving, and starting the update download. An avatar goes from a path or resource to
 * extractThumbnail, which decodes at a power-of-two sample size and scales to the target length.
 * roundAvatar then optionally greys it and rounds the corners. Each step of that chain recycles
 * the bitmap it received, so only the final bitmap reaches the caller.
 */
package com.ixvatro.miyin.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Selection;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvatro.Login;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.bean.ShowPictureBean;
import com.ixvatro.miyin.service.VersionUpdateService;
import com.ixvatro.miyin.ui.ShowPicActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class CommonUtil {
	private final static String TAG = "CommonUtil";

	/**
	 * 读取头像文件并圆角，enable 为 false 时显示为灰色；无法读取时返回 null
	 */
	public static Bitmap roundCornerAvatarLoad(Context ctx, String path, boolean enable) {
		// A null path skips decoding and yields null.
		return roundAvatar(path == null ? null : extractThumbnailForPath(path, Config.DETAIL_HEAD_TAGETLENGTH), enable);
	}

	public static Bitmap roundCornerAvatarLoad(Context ctx, int resId, boolean enable) {
		return roundAvatar(extractThumbnailForID(ctx.getResources(), resId, Config.DETAIL_HEAD_TAGETLENGTH), enable);
	}

	private static Bitmap roundAvatar(Bitmap bmp, boolean enable) {
		if (bmp == null) {
			return null;
		}
		if (!enable) {
			// Saturation 0 maps each pixel to grey, and the colour bitmap is recycled once the
			// grey copy is drawn.
			Bitmap gray = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(cm));
			new Canvas(gray).drawBitmap(bmp, 0, 0, paint);
			bmp.recycle();
			bmp = gray;
		}
		Bitmap round = toRoundCorner(bmp, Config.DEFAULT_AVATAR_CORNER);
		// toRoundCorner draws into a new bitmap, so the input is recycled here.
		bmp.recycle();
		return round;
	}

	/**
	 * 按最长边不超过 targetLength 缩小读取图片；无法读取时返回 null
	 */
	public static Bitmap extractThumbnailForPath(String path, int targetLength) {
		return extractThumbnail(path, null, 0, targetLength);
	}

	public static Bitmap extractThumbnailForID(Resources res, int resId, int targetLength) {
		return extractThumbnail(null, res, resId, targetLength);
	}

	private static Bitmap decode(String path, Resources res, int resId, BitmapFactory.Options opts) {
		return path != null ? BitmapFactory.decodeFile(path, opts) : BitmapFactory.decodeResource(res, resId, opts);
	}

	private static Bitmap extractThumbnail(String path, Resources res, int resId, int targetLength) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the size. When the source cannot be decoded, longest is not
		// positive and null is returned.
		opts.inJustDecodeBounds = true;
		decode(path, res, resId, opts);
		int longest = Math.max(opts.outWidth, opts.outHeight);
		if (longest <= 0) {
			return null;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		// The sample size doubles while the next halving still leaves the longest side at least
		// targetLength. For example, with longest 1000 and target 120, sizes 2, 4 and 8 give 500,
		// 250 and 125; 16 would give 62, so 8 is used.
		while (longest / (opts.inSampleSize * 2) >= targetLength) {
			opts.inSampleSize *= 2;
		}
		Bitmap bmp = decode(path, res, resId, opts);
		if (bmp == null) {
			return null;
		}
		// The sampled image is usually a little larger than the target. For example, 1000x600 at
		// sample size 8 decodes to about 125x75 and is then scaled to 120x72.
		longest = Math.max(bmp.getWidth(), bmp.getHeight());
		if (longest <= targetLength) {
			return bmp;
		}
		// Math.max keeps very thin images at least one pixel wide or high, since a zero size is
		// rejected.
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, bmp.getWidth() * targetLength / longest),
				Math.max(1, bmp.getHeight() * targetLength / longest), true);
		bmp.recycle();
		return scaled;
	}

	// 不回收 bmp，调用者自己回收
	public static byte[] getImageBytes(Bitmap bmp) {
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 85 drops any transparency.
		bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
		return out.toByteArray();
	}

	// 只读宽高，inJustDecodeBounds 保持 true
	public static BitmapFactory.Options getImageInfo(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// When the file cannot be read, outWidth and outHeight come back as -1.
		return opts;
	}

	// 返回新的圆角图片，src 由调用者回收
	public static Bitmap toRoundCorner(Bitmap src, int radius) {
		if (src == null) {
			return null;
		}
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The rounded rectangle acts as an opaque mask, and SRC_IN then keeps source pixels only
		// inside it, with anti-aliased corners.
		canvas.drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, 0, 0, paint);
		return out;
	}

	public static boolean saveBitmapToImageFile(Bitmap bmp, String path, Bitmap.CompressFormat format, int quality) {
		boolean isOk = false;
		try {
			File file = new File(path);
			// Parent folders are created first. Any exception, including one from a path with no
			// parent, is logged and the method returns false.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			isOk = bmp.compress(format, quality, out);
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "saveBitmapToImageFile error", e);
		}
		return isOk;
	}

	// 系统裁剪，结果在返回 Intent 的 extras "data" 中
	public static void startPhotoZoom(Uri uri, int outputX, int outputY, int aspectX, int aspectY, int requestCode,
			BaseActivity act) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("return-data", true);
		act.startActivityForResult(intent, requestCode);
	}

	public static void moveSelection(EditText edit, int index) {
		Selection.setSelection(edit.getText(), index);
	}

	/**
	 * 下载新版本：已在下载或已是最新版本时只提示
	 */
	public static void downloadNewVersionApp(Context appContext) {
		// The downloading check comes first, so a repeat tap during a download never starts a
		// second service.
		if (VersionUpdateService.IS_DOWNLOADING) {
			Toast.makeText(appContext, R.string.download_app_downloading, Toast.LENGTH_SHORT).show();
		} else if (!Login.HAVE_NEW_VERSION) {
			Toast.makeText(appContext, R.string.download_app_latest, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(appContext, VersionUpdateService.class);
			intent.putExtra(VersionUpdateService.URL_TAG, Login.DOWNLOAD_APP_URL);
			appContext.startService(intent);
		}
	}

	// 图库返回的 Uri 转为文件路径
	public static String getPhotoPath(Uri uri, BaseActivity act) {
		// File Uris already hold the path. Other Uris are looked up in the media store's DATA
		// column, and null comes back when no row is found.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = act.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null,
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	public static void showImage(ShowPictureBean bean, BaseActivity act) {
		ShowPicActivity.startMe(bean, act);
	}

	// 缩略图：有 path 时读文件，否则读资源 resId
	public static Bitmap breviaryBitmap(int width, int height, String path, int resId, Resources res) {
		// Null options decode at full size.
		Bitmap src = decode(path, res, resId, null);
		if (src == null) {
			return null;
		}
		Bitmap out = Bitmap.createScaledBitmap(src, width, height, true);
		// createScaledBitmap may return its input when the size already matches, so the source is
		// recycled only when a new bitmap was made.
		if (out != src) {
			src.recycle();
		}
		return out;
	}
}
