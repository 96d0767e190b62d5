/*
 * A full-screen picture viewer started with a ShowPictureBean. If the bean's conversationIdList is
 * non-empty, pages are conversation images whose paths and senders come from Conversation;
 * otherwise pages are the files in pathList. A ViewPager shows the pages through
 * ShowPictureAdapter, which receives this activity as the ImagePageInterface that supplies
 * loadBitmap. Page changes update selectedIndex and the info text, and the save, rotate and zoom
 * buttons act on that index. Tapping the picture toggles the info panel.
 */
package com.ixvatro.miyin.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.Contaction;
import com.ixvatro.Conversation;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.adapter.ShowPictureAdapter;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.bean.ShowPictureBean;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.FileUtil;
import com.ixvatro.miyin.util.async.ImageViewAsyncTask;

import java.io.File;

public class ShowPicActivity extends FragmentActivity implements ImageViewAsyncTask.ImagePageInterface {
	
	public static final String KEY_PIC_BEAN = "picBean";

	private ShowPictureBean showPicBean;
	private View mPicInfoLayout;
	private boolean isConversationPic = false;
	private ShowPictureAdapter mAdapter = null;
	private int selectedIndex = 0;
	private boolean mIsShowInfo = false;
	private Conversation mConversation = null;
	private Toast imageIndexToast = null;

	/**
	 * The bean travels as a Serializable extra and is read back in initPager.
	 */
	public static void startMe(ShowPictureBean showPicBean,
			BaseActivity activity) {

		Intent intent = new Intent();
		intent.putExtra(KEY_PIC_BEAN, showPicBean);
		intent.setClass(activity, ShowPicActivity.class);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android does not allow window features to be requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.show_pic);
		initData();
		initPager();
	}

	/**
	 * Returns null when the file is missing or when both decode attempts run out of memory.
	 */
	@Override
	public Bitmap loadBitmap(String path) {

		Bitmap bitmap = null;
		if (FileUtil.fileExists(path)) {

			BitmapFactory.Options opts = CommonUtil.getImageInfo(path);
			opts.inJustDecodeBounds = false;

			// 图片远大于屏幕时按比例缩小采样
			int screen_width = getWindowManager().getDefaultDisplay().getWidth();
			int screen_height = getWindowManager().getDefaultDisplay().getHeight();
			// Subsamples when either side is at least 1.7 times the screen. For a 3000x2000 image
			// on a 720x1280 screen, 3000 >= 1224, so the sample is max(3000/720, 2000/1280) =
			// max(4, 1) = 4. A 1300x1300 image gives 1, which is raised to 2.
			if(opts.outHeight>=screen_height*1.7 ||opts.outWidth>=screen_width*1.7){
				int scaleWidth = opts.outWidth / screen_width;
				int scaleHeight = opts.outHeight / screen_height;
				opts.inSampleSize =  scaleHeight > scaleWidth ? scaleHeight : scaleWidth;
				if(opts.inSampleSize == 1){
					opts.inSampleSize = 2;
				}
			}
			try{
			  bitmap = BitmapFactory.decodeFile(path, opts);
			}catch(OutOfMemoryError e){
				// The retry decodes at a lower resolution: a sample of 4 becomes 5, and any sample
				// of 2 or less becomes 3.
				opts.inSampleSize = (opts.inSampleSize > 2 ?  opts.inSampleSize +1 : 3);
				try{
					 bitmap = BitmapFactory.decodeFile(path, opts);
				}catch(OutOfMemoryError e1){
					Toast.makeText(this, R.string.Pic_OutOfMemoryError,Toast.LENGTH_LONG).show();
				}
			}
		}
		return bitmap;
	}

	private void initData() {
		mPicInfoLayout = findViewById(R.id.picInfo_layout);
		findViewById(R.id.picSave_button).setOnClickListener(
				onViewClickListener);
		findViewById(R.id.rotate_button).setOnClickListener(
				onViewClickListener);
		findViewById(R.id.zoomIn_button).setOnClickListener(
				onViewClickListener);
		findViewById(R.id.zoomOut_button).setOnClickListener(
				onViewClickListener);
	}

	private void initPager() {
		Intent intent = getIntent();

		showPicBean = (ShowPictureBean) intent
				.getSerializableExtra(KEY_PIC_BEAN);

		if (showPicBean != null) {

			// conversationIdList must not be null, even when pathList is the source.
			if (showPicBean.conversationIdList.size() > 0) {
				isConversationPic = true;
				mConversation = Conversation.getInstance(null);
				mAdapter = new ShowPictureAdapter(getSupportFragmentManager(),
						showPicBean.conversationIdList, mConversation, this);
            } else {
                isConversationPic = false;
				mAdapter = new ShowPictureAdapter(getSupportFragmentManager(),
						showPicBean.pathList, this);
			}
			mAdapter.setImageClickListener(onViewClickListener);

			ViewPager imageViewPager = (ViewPager) findViewById(Skin
					.getViewId("viewpager_layout"));
			imageViewPager.setAdapter(mAdapter);
			imageViewPager.setOnPageChangeListener(pageChangeListener);
			imageViewPager.setCurrentItem(showPicBean.selectedPicIndex);
			// Called directly because ViewPager does not report onPageSelected when the requested
			// item is already current, as with index 0.
			setImageInfo(showPicBean.selectedPicIndex);
			// Cancels a first-image or last-image toast that setCurrentItem may have raised, so
			// opening the viewer does not show one.
			if (imageIndexToast != null) {
				imageIndexToast.cancel();
			}
		}
	}

	private void setImageInfo(int position) {

		String path = null;
		String contactName = null;
		if (isConversationPic) {
			int conversationId = showPicBean.conversationIdList.get(position);
			int contactionId = mConversation.getContactionId(conversationId);
			contactName = Contaction.getCaption(contactionId);
			path = mConversation.nativeGetImagePath(conversationId);
		} else {
			path = showPicBean.pathList.get(position);
		}

		if (path != null && FileUtil.fileExists(path)) {
			File file = new File(path);
			// Size in whole kilobytes by integer division: a 1500-byte file shows as 1.
			long size = file.length() / 1024;
			BitmapFactory.Options opts = CommonUtil.getImageInfo(path);
			int width = opts.outWidth;
			int height = opts.outHeight;
			String picInfo = getString(R.string.pic_info, size, width, height);
			if (contactName != null) {
				picInfo = contactName + "\n" + picInfo;
			}
			TextView textView = (TextView) findViewById(R.id.picInfo_textView);
			textView.setText(picInfo);
		} else {
			// A missing file shows no size or dimensions, only the sender when known.
			((TextView) findViewById(R.id.picInfo_textView)).setText(contactName);
		}

		// Remembered for the save, rotate and zoom buttons, which act on the current page.
		selectedIndex = position;
	}

	public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {
			setImageInfo(index);
			String imageIndex = null;
			// Index 0 is checked first, so a single-picture pager shows the first-image tip.
			if (index == 0) {
				imageIndex = getString(R.string.pic_first_image);
			} else if (index == mAdapter.getCount() - 1) {
				imageIndex = getString(R.string.pic_last_image);
			}

			if (!TextUtils.isEmpty(imageIndex)) {
				imageIndexToast = Toast.makeText(getApplicationContext(),
						imageIndex, Toast.LENGTH_SHORT);
				imageIndexToast.show();
			}			
		}
	};

	private View.OnClickListener onViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String path;
			String[] str;
			String savePath;
			int id = v.getId();

			switch (id) {
			case R.id.picSave_button:

				if (isConversationPic) {
					int conversationId = showPicBean.conversationIdList
							.get(selectedIndex);
					path = mConversation.nativeGetImagePath(conversationId);
				} else {
					path = showPicBean.pathList.get(selectedIndex);
				}

				// The last piece of the path after the separator is the file name, which is saved
				// under Config.USER_PATH. If a file with that name already exists there, its path
				// is shown and nothing is copied.
				str = path.split(File.separator);
				savePath = Config.USER_PATH + str[str.length - 1];
				if (FileUtil.fileExists(savePath)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.pic_save_path, savePath),
							Toast.LENGTH_LONG).show();
				} else if (FileUtil.fileExists(path)) {
					if (FileUtil.copyFile(path, savePath)) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.pic_save_path, savePath),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.pic_save_fail, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.pic_save_fail, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.rotate_button:
			case R.id.zoomIn_button:
			case R.id.zoomOut_button:
				// 当前页的图片转 90 度，或放大、缩小
				View pic = ((Fragment) mAdapter.instantiateItem((ViewGroup) findViewById(Skin
						.getViewId("viewpager_layout")), selectedIndex)).getView().findViewById(R.id.pic_imageView);
				// Rotate adds 90 degrees and keeps the scale. Zoom in multiplies by 1.25 and zoom
				// out by 0.8, so one of each returns to the same size (1.25 x 0.8 = 1).
				float scale = id == R.id.zoomIn_button ? 1.25f : id == R.id.zoomOut_button ? 0.8f : 1;
				pic.setRotation(pic.getRotation() + (id == R.id.rotate_button ? 90 : 0));
				pic.setScaleX(pic.getScaleX() * scale);
				pic.setScaleY(pic.getScaleY() * scale);
				break;
			// The adapter was given this listener as its image click listener, so taps on the
			// picture arrive here.
			case R.id.pic_imageView:
				mIsShowInfo = !mIsShowInfo;
				mPicInfoLayout.setVisibility(mIsShowInfo ? View.VISIBLE : View.GONE);
				break;
			}
		}
	};
}
