package com.ixvatro.miyin.util.async;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * provide ImageView load imageView async task like BitmapWorkerTask
 * 
 */
public class ImageViewAsyncTask extends AsyncTask<Integer, Integer, Bitmap> {

	private String bitmapPath = null;
	private final WeakReference<ImageView> imageViewReference;
	private ImagePageInterface mBackgroundExecute = null;

	/**
	 * 
	 * @param imageView
	 *            target view, gets an AsyncDrawable bound to this task
	 * @param path
	 *            bitmap path
	 * @see ImagePageInterface#loadBitmap(String)
	 */
	public ImageViewAsyncTask(ImageView imageView, String path,
			ImagePageInterface backgroundExecute) {
		// The view's drawable is swapped here, so getImageViewWorkerTask on this view returns this
		// task until another drawable replaces it.
		final AsyncDrawable asycDrawable = new AsyncDrawable(path,this);
		imageView.setImageDrawable(asycDrawable);
		// Held weakly so a pending load does not keep a discarded view alive.
		imageViewReference = new WeakReference<ImageView>(imageView);
		bitmapPath = path;
		mBackgroundExecute = backgroundExecute;
	}

	@Override
	protected Bitmap doInBackground(Integer... params) {
		Bitmap bitmap = null;
		if (mBackgroundExecute != null) {
			bitmap = mBackgroundExecute.loadBitmap(bitmapPath);
		}
		return bitmap;
	}

	// Once complete, see if ImageView is still around and set bitmap.
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A null result, including when no loader was given, leaves the view's current drawable
		// untouched.
		if (bitmap == null) {
			return;
		}

		// A cancelled task's bitmap is never shown, so it is recycled here.
		if (isCancelled()) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			return;
		}
		if (imageViewReference != null) {
			final ImageView imageView = imageViewReference.get();
			if (imageView != null) {
				final ImageViewAsyncTask bitmapWorkerTask = getImageViewWorkerTask(imageView);
				// Only the task still bound to the view may set the bitmap; a view reused for
				// another path holds that path's task instead.
				if (this == bitmapWorkerTask && !bitmap.isRecycled()) {
					imageView.setImageBitmap(bitmap);
				}
			} else {
				// ImageView is gone, release the bitmap
				bitmap.recycle();
			}
		} else {
			bitmap.recycle();
		}
	}

	public String getBitmapPath() {
		return bitmapPath;
	}

	public static ImageViewAsyncTask getImageViewWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable != null && drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getImageWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Returns true when no task is bound, or when the bound task loads another path and is
	 * cancelled; returns false when it already loads this path, which keeps running.
	 */
	public static boolean cancelTask(String path, ImageView imageView) {
		final ImageViewAsyncTask bitmapWorkerTask = getImageViewWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final String bitmapPath = bitmapWorkerTask.getBitmapPath();
			// The running task loads another path
			if (!bitmapPath.equals(path)) {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
				return true;
			} else {
				return false;
			}
		}
		return true;
		// No task associated with the ImageView
	}

	public interface ImagePageInterface {
		public Bitmap loadBitmap(String path);
	}
}
