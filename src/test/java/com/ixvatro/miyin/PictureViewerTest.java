/*
 * Opens ShowPicActivity on the second of three generated pictures and drives it by touch and
 * buttons. Each step changes state the next one relies on: the swipe brings the third picture into
 * view, and the tap, rotate, zoom and save steps act on it. The pictures differ only in width, so
 * the info text tells which one is showing. shown() finds the image of the page in view by its
 * position, which keeps working after recreate() rebuilds the pager from saved state.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.bean.ShowPictureBean;
import com.ixvatro.miyin.ui.ShowPicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The picture viewer opened on the second of three pictures: swipe, info bar, rotate, zoom, save a copy. */
@RunWith(RobolectricTestRunner.class)
public class PictureViewerTest {
	@Test
	public void swipeRotateZoomAndSave() throws Exception {
		// External storage is reported as mounted for the saving step.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShowPictureBean bean = new ShowPictureBean();
		new File(Config.CAMERA_PATH).mkdirs();
		for (int i = 1; i <= 3; i++) {
			String path = Config.CAMERA_PATH + "pic" + i + ".png";
			try (FileOutputStream out = new FileOutputStream(path)) {
				// The pictures measure 100x50, 200x50 and 300x50, so "200×50" names the second and
				// "300×50" the third.
				Bitmap.createBitmap(100 * i, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			bean.pathList.add(path);
		}
		// Index 1 is the second picture, the one the pager has to open on.
		bean.selectedPicIndex = 1;
		ActivityController<ShowPicActivity> viewer = Robolectric.buildActivity(ShowPicActivity.class,
				new Intent().putExtra(ShowPicActivity.KEY_PIC_BEAN, bean)).setup();
		Activity a = viewer.get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager_layout);
		TextView info = (TextView) a.findViewById(R.id.picInfo_textView);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(info.getText().toString().contains("200×50"));

		// swipe to the left: the third picture
		long t = SystemClock.uptimeMillis();
		float w = pager.getWidth(), y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		// The finger goes down at 0.9 of the width and moves 0.1 of the width every 10 ms; move 8
		// lands at 0.9 - 0.8 = 0.1 of the width, where it lifts at 90 ms.
		for (int i = 1; i <= 8; i++) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// idleFor only advances the clock, and this call lets the scroller finish so that the
		// pager settles on page 2.
		pager.computeScroll(); // a frame after the scroll animation's time
		assertEquals(2, pager.getCurrentItem());
		assertTrue(info.getText().toString().contains("300×50"));

		// a tap on the picture shows the info bar; rotate, zoom in twice, zoom out once
		View pic = shown(pager);
		pic.performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.picInfo_layout).getVisibility());
		a.findViewById(R.id.rotate_button).performClick();
		a.findViewById(R.id.zoomIn_button).performClick();
		a.findViewById(R.id.zoomIn_button).performClick();
		a.findViewById(R.id.zoomOut_button).performClick();
		assertEquals(90f, pic.getRotation(), 0.01f);
		// One rotate leaves 90 degrees, and two zoom-ins followed by one zoom-out leave a scale of
		// 1.25 on both axes.
		assertEquals(1.25f, pic.getScaleX(), 0.01f);
		assertEquals(1.25f, pic.getScaleY(), 0.01f);

		a.findViewById(R.id.picSave_button).performClick();
		File copy = new File(Config.USER_PATH + "pic3.png");
		assertTrue(copy.exists());
		// The copy goes to Config.USER_PATH under the same file name with the same length, and the
		// toast names its path.
		assertEquals(new File(bean.pathList.get(2)).length(), copy.length());
		assertTrue(ShadowToast.getTextOfLatestToast().contains(copy.getPath()));

		// turning the device re-creates the viewer with its saved pages; a tap still shows the info bar
		Activity turned = viewer.recreate().get();
		// The rebuilt pager's pages are created only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		shown((ViewPager) turned.findViewById(R.id.viewpager_layout)).performClick();
		assertEquals(View.VISIBLE, turned.findViewById(R.id.picInfo_layout).getVisibility());
	}

	/** The picture of the page that lies in view. */
	private static View shown(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// Pages sit side by side, so the page in view is the one whose left edge equals the
			// pager's scroll offset.
			if (page.getLeft() == pager.getScrollX()) return page.findViewById(R.id.pic_imageView);
		}
		throw new AssertionError("no page in view");
	}
}
