/*
 * Placeholder drawable binding an image view to its loading task, held weakly, plus the path being
 * loaded.
 */
package com.ixvatro.miyin.util.async;

import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class AsyncDrawable extends BitmapDrawable {
	private final WeakReference<ImageViewAsyncTask> bitmapWorkerTaskReference;
	private String mPath;

	public AsyncDrawable(String path, ImageViewAsyncTask imageWorkerTask) {
		bitmapWorkerTaskReference = new WeakReference<ImageViewAsyncTask>(imageWorkerTask);
		mPath = path;
		
	}

	public ImageViewAsyncTask getImageWorkerTask() {
		// Null once the task has been collected.
		return bitmapWorkerTaskReference.get();
	}
	
	public String getPath(){
		return mPath;
	}
}
