/*
 * Supplies full-screen image pages to a ViewPager from one of two sources chosen by the
 * constructor: a list of conversation ids, whose image paths are resolved through
 * Conversation.nativeGetImagePath, or a plain list of file paths. getItem resolves the path for a
 * position and passes it to a new ImageDetailFragment in its arguments bundle. Each fragment reads
 * that path in onCreate. In onCreateView it finds the adapter through its pager container and
 * attaches the shared click listener. In onActivityCreated it starts an ImageViewAsyncTask with
 * the adapter's load callback, so the task relies on onCreateView having already set both the view
 * and the adapter.
 */
package com.ixvatro.miyin.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvatro.Conversation;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.ui.ShowPicActivity;
import com.ixvatro.miyin.util.async.ImageViewAsyncTask;

import java.util.ArrayList;

public class ShowPictureAdapter extends FragmentStatePagerAdapter {

	private ImageViewAsyncTask.ImagePageInterface mLoadImageCallback = null;
	private View.OnClickListener imageViewOnClickListener = null;

	private ArrayList<String> mImagePathList = null;
	private ArrayList<Integer> mConversationIds = null;

	/**
	 * Selects which list getItem and getCount read; the other list stays null.
	 */
	private boolean isConversationPic = false;
	private Conversation mConversation = null;

	public ShowPictureAdapter(FragmentManager fm,
			ArrayList<Integer> conversationIds, Conversation conversation,
			ImageViewAsyncTask.ImagePageInterface loadImageCallback) {
		super(fm);

		mLoadImageCallback = loadImageCallback;

		mConversationIds = conversationIds;
		mConversation = conversation;
		isConversationPic = true;
	}

	public ShowPictureAdapter(FragmentManager fm,
			ArrayList<String> imagePathList, ImageViewAsyncTask.ImagePageInterface loadImageCallback) {
		super(fm);

		mLoadImageCallback = loadImageCallback;

		mImagePathList = imagePathList;
		isConversationPic = false;
	}

	/**
	 * Pages read this listener only in onCreateView, so a page whose view already exists keeps the
	 * listener present at that time.
	 */
	public void setImageClickListener(View.OnClickListener clickListener) {
		imageViewOnClickListener = clickListener;
	}

	@Override
	public Fragment getItem(int position) {
		// Paths for conversation pages are resolved each time a page fragment is created, not
		// stored.
		String imagePath;
		if (isConversationPic) {
			int conversationId = mConversationIds.get(position);
			imagePath = mConversation.nativeGetImagePath(conversationId);
		} else {
			imagePath = mImagePathList.get(position);
		}

		ImageDetailFragment imageDetailFragment = new ImageDetailFragment();
		// The path travels in the arguments bundle so the framework can restore it along with the
		// fragment.
		Bundle args = new Bundle();
		args.putString(ImageDetailFragment.IMAGE_PATH_KEY, imagePath);
		imageDetailFragment.setArguments(args);

		return imageDetailFragment;
	}

	@Override
	public int getCount() {
		int count = 0;

		if (isConversationPic) {
			count = mConversationIds.size();
		} else {
			count = mImagePathList.size();
		}

		return count;
	}

	/**
	 * Static, so the framework can re-create a saved page after the activity is re-created; the
	 * page reads the listener and the loader from the pager's adapter.
	 */
	public static class ImageDetailFragment extends Fragment {
		private static final String IMAGE_PATH_KEY = "image_path_key";

		private String mPath = null;

		private ImageView mImageView = null;

		private ShowPictureAdapter mPagerAdapter = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mPath = getArguments().getString(IMAGE_PATH_KEY);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(
					Skin.getLayoutId("show_pic_image_page"), null);
			mImageView = (ImageView) view.findViewById(Skin
					.getViewId("pic_imageView"));
			// The container is the pager, also for a page re-created from saved state.
			mPagerAdapter = (ShowPictureAdapter) ((ViewPager) container).getAdapter();

			// Clickability is switched on only when the adapter has a listener.
			if (mPagerAdapter.imageViewOnClickListener != null) {
				mImageView.setClickable(true);
				mImageView.setOnClickListener(mPagerAdapter.imageViewOnClickListener);
			}

			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Loading starts only when the host is ShowPicActivity and cancelTask returns true for
			// this path and view; the 0 is passed through to execute.
			if (ShowPicActivity.class.isInstance(getActivity())
					&& ImageViewAsyncTask.cancelTask(mPath, mImageView)) {
				ImageViewAsyncTask loadTask = new ImageViewAsyncTask(
						mImageView, mPath, mPagerAdapter.mLoadImageCallback);

				loadTask.execute(0);
			}
		}

	}

}
