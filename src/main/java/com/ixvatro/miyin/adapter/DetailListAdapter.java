/*
 * Adapts a chat session's stored messages to a two-type list (sent and received), loading message
 * ids one page at a time from the Conversation and parsing each row's MessageBean on demand.
 * getCount reports the session's total, getItemId maps a position to a page and offset and
 * refetches that page's ids when the page changes, and getItem builds the bean from the resulting
 * id. notifyDataSetChanged first reloads the total, the current page and the set of day-start ids,
 * so every refresh path goes through initData. Playback and bottom-bar events come back through
 * excute, and multi-select deletion runs on a worker thread whose Handler message returns the
 * screen to normal mode.
 */
package com.ixvatro.miyin.adapter;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.ixvatro.Contaction;
import com.ixvatro.Conversation;
import com.ixvatro.HCAudioPlayer;
import com.ixvatro.Setting;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MenuCode.ContentMenuCode;
import com.ixvatro.miyin.bean.ChatInfoBean;
import com.ixvatro.miyin.bean.ContactBean;
import com.ixvatro.miyin.bean.MessageBean;
import com.ixvatro.miyin.bean.ShowPictureBean;
import com.ixvatro.miyin.customviews.AvatarClickListener;
import com.ixvatro.miyin.customviews.InputPart;
import com.ixvatro.miyin.customviews.MultipleDeletePart;
import com.ixvatro.miyin.customviews.PlayUIControl;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.ui.ContactContentActivity;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.Face;
import com.ixvatro.miyin.util.Log;
import com.ixvatro.miyin.util.SystemTools;
import com.ixvatro.miyin.util.TimeUtil;
import com.ixvatro.miyin.util.async.ImageViewAsyncTask;
import com.ixvatro.miyin.viewholder.ChatMessageViewHolder;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DetailListAdapter extends BaseAdapter implements ICallBackListener {

	public final static String TAG = "DetailListAdapter";

	private Resources res = null;
	private BaseActivity mParentActivity = null;
	private ICallBackListener mCallBackListener = null;
	private InputPart mInputPart = null;
	private MultipleDeletePart mMultipleDeletePart = null;

	private Conversation mConversation = null;
	private Contaction mContaction = null;
	private Setting mSetting = null;
	private ProgressDialog progressDialog = null;

	/**
	 * Ids of the page numbered mCurrentPageIndex; getItemId replaces the array whenever a position
	 * falls on a different page.
	 */
	private int[] mConversationIds;
	/**
	 * Conversation ids that begin a new day; only the keys are read, and getView shows a date
	 * divider above those rows.
	 */
	private HashMap<Integer, Boolean> mDateConversationIds_map;

	/**
	 * The value 1 means keep the layout's own color; any other value is applied to the time label
	 * and the voice length text.
	 */
	private int mTimeLableColor = 1;

	private int mSessionId = -1;
	/**
	 * Rows per page, used as the divisor in getItemId, so it must not be zero.
	 */
	private int mPageRowNum = 1;
	private int mTotalMsgNum = 0;
	/**
	 * Starts at -1 so the first getItemId call always differs from it and fetches a page.
	 */
	private int mCurrentPageIndex = -1;

	/**
	 * The two view type values must stay within 0..getViewTypeCount()-1, which is 2 here.
	 */
	private final int ViewType_send = 0;
	private final int ViewType_receive = 1;
	private int chatType = -1;

	private boolean isMultipleMode = false;// 多选模式变量
	private HashMap<Integer, Integer> multipleDeleteMap = new HashMap<Integer, Integer>();// 多选模式要删除的项的键值对

	/**
	 * Soft references let the system reclaim thumbnails under memory pressure; loadCacheData
	 * treats a cleared or recycled entry as a miss.
	 */
	public HashMap<String, SoftReference<Bitmap>> imageCache = null;

	private Face mFace;

	private PlayUIControl mPlayUIControl;

	/**
	 * Every field initData reads (mConversation, mSessionId) and the page size getItemId divides
	 * by are assigned before initData runs at the end.
	 */
	public DetailListAdapter(BaseActivity parent, ICallBackListener back, Setting setting, Conversation conversation,
							 Contaction contaction, InputPart part, int chatType, int sessionId) {
		super();
		res = parent.getResources();
		mConversation = conversation;
		mContaction = contaction;
		mSetting = setting;
		mParentActivity = parent;
		mCallBackListener = back;
		this.chatType = chatType;
		mInputPart = part;
		mTimeLableColor = 1;
		mPlayUIControl = new PlayUIControl(mParentActivity, this);
		// The bottom bar is attached to the activity's parent_layout view and sends its button
		// events back to this adapter's excute.
		mMultipleDeletePart = new MultipleDeletePart(parent.findViewById(Skin.getViewId("parent_layout")), this);
		mSessionId = sessionId;
		mPageRowNum = mConversation.getConversationPageRowsCount();
		mFace = Face.getInstance(parent);

		imageCache = new HashMap<String, SoftReference<Bitmap>>();

		initData();

	}

	/**
	 * 根据当前SessionId，初始化数据，包括总数据量和当前页数据id列表
	 */
	private void initData() {
		// getCount returns this value, so the list shows every message in the session, not just
		// one page.
		mTotalMsgNum = mConversation.getConversationTotalCount(mSessionId);
		// Refetching the current page keeps the cached ids in step after messages are added or
		// deleted.
		mConversationIds = mConversation.getConversationPageConversationIds(mSessionId, mCurrentPageIndex);
		int[] dateConversationIds = mConversation.getConversationsAllShowDateIds(mSessionId);
		mDateConversationIds_map = new HashMap<Integer, Boolean>();
		// Iteration order doesn't matter; only membership is checked later.
		for (int i = dateConversationIds.length - 1; i >= 0; i--) {
			mDateConversationIds_map.put(dateConversationIds[i], true);
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		MessageBean bean = getItem(position);
		// Each call parses a full MessageBean through getItem just to pick the layout direction.
		return bean.isReceive == true ? ViewType_receive : ViewType_send;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChatMessageViewHolder viewHolder = null;
		final MessageBean messageBean = getItem(position);
		// The list only hands back a recycled view of the same view type, so a layout built for
		// one direction is never reused for the other.
		if (convertView == null) {
			viewHolder = new ChatMessageViewHolder();
			convertView = viewHolder.init(messageBean, mParentActivity);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChatMessageViewHolder) convertView.getTag();
		}
		// Runs on every bind before the steps below; the date divider and collect icon are only
		// ever made visible in this method, so a recycled row must be reset here.
		viewHolder.initViewState();

		if (mTimeLableColor != 1) {
			viewHolder.time_textView.setTextColor(mTimeLableColor);
		}
		viewHolder.time_textView.setText(TimeUtil.getDatetimeCustom(messageBean.dateTime));
		// Example: if the ids for the first message of each day are 3 and 17, only rows for those
		// two messages get a yyyy-MM-dd divider.
		if (mDateConversationIds_map.containsKey(messageBean.conversationId)) {
			viewHolder.date_split_TextView.setText(TimeUtil.getDatetimeCustom("yyyy-MM-dd", messageBean.dateTime));
			viewHolder.date_split_TextView.setVisibility(View.VISIBLE);
		}

		// 8: 名片消息
		if (messageBean.msgType == MessageBean.MSG_TYPE_CARD) {
			viewHolder.cardLayout.setVisibility(View.VISIBLE);
		} else {
			viewHolder.mainView.setVisibility(View.VISIBLE);
		}
		// 设置用户头像
		if (chatType == ChatInfoBean.CHAT_TYPE_GROUP) {
			viewHolder.avatar_imageView.setVisibility(View.VISIBLE);

			String headiconPath = null;
			if (messageBean.isReceive) {
				viewHolder.username_textView.setText(messageBean.contactName);
				viewHolder.username_textView.setVisibility(View.VISIBLE);
				headiconPath = mContaction.nativeGetHeadiconPath(messageBean.contactId);
			} else {
				headiconPath = mSetting.nativeGetSelfHeadiconPath();
				viewHolder.username_textView.setText("");
			}
			Bitmap bit = CommonUtil.roundCornerAvatarLoad(mParentActivity, headiconPath, true);
			// When the avatar path yields no bitmap, the default face drawable is loaded with the
			// same rounding.
			if (bit != null)
				viewHolder.avatar_imageView.setImageBitmap(bit);
			else
				viewHolder.avatar_imageView.setImageBitmap(CommonUtil.roundCornerAvatarLoad(mParentActivity,
						Skin.getDrawableId("reg_defaultface_big"), true));
		} else {
			viewHolder.avatar_imageView.setVisibility(View.GONE);
			viewHolder.username_textView.setVisibility(View.GONE);
		}

		// 消息发送状态
		if (!messageBean.isReceive)
			viewHolder.setMsgState(messageBean.msgState);
		if (messageBean.isCollect)
			viewHolder.collect_imageView.setVisibility(View.VISIBLE);
		// 设置消息内容
		switch (messageBean.msgType) {
			case MessageBean.MSG_TYPE_TEXT:
				viewHolder.text_message_textView.setVisibility(View.VISIBLE);
				viewHolder.text_message_textView.setText(mFace.getFaceString(messageBean.content));
				break;

			case MessageBean.MSG_TYPE_RECORD:
				if (mTimeLableColor != 1)
					viewHolder.record_message_textView.setTextColor(mTimeLableColor);
				mPlayUIControl.initUI(viewHolder, viewHolder.message_content_layout, messageBean.conversationId,
						messageBean.msgLength, messageBean.isReceive);
				break;

			case MessageBean.MSG_TYPE_IMAGE:
				viewHolder.picture_Layout.setVisibility(View.VISIBLE);
				// A cache hit is shown at once; on a miss, a decode task is started only when
				// cancelTask returns true for this path and image view.
				Bitmap image = loadCacheData(messageBean.content);
				if (image != null) {
					viewHolder.image_message_imageView.setImageBitmap(image);
				} else {
					if (ImageViewAsyncTask.cancelTask(messageBean.content, viewHolder.image_message_imageView)) {
						ImageViewAsyncTask task = new ImageViewAsyncTask(viewHolder.image_message_imageView,
								messageBean.content, new ImageViewAsyncTask.ImagePageInterface() {
							@Override
							public Bitmap loadBitmap(String imagePath) {
								// Runs inside the async task; the decoded thumbnail is stored
								// under its path so later binds of the same image hit the cache.
								Bitmap bitmap = CommonUtil.extractThumbnailForPath(imagePath, Config.DEFAULT_PREVIEW_IMAGE_MAX_LENGTH);
								SoftReference<Bitmap> sf = new SoftReference<Bitmap>(bitmap);
								imageCache.put(imagePath, sf);
								return sf.get();
							}
						});
						task.execute(0);
					}
				}
				// The sending overlay stays over the picture until the message leaves the not-sent
				// state.
				if (messageBean.msgState == MessageBean.MSG_STATE_NOT_SEND) {
					viewHolder.sending_pic_Layout.setVisibility(View.VISIBLE);
				} else {
					viewHolder.sending_pic_Layout.setVisibility(View.GONE);
				}
				break;
			case MessageBean.MSG_TYPE_CARD:
				String contactPhoneNum = ContactBean.formatPhoneNumber(messageBean.content);
				String title = res.getString(R.string.msg_card_title, Contaction.getCaption(messageBean.contactId));
				String signature = mContaction.getContactionSignature(messageBean.contactId);
				String tempNick = mContaction.getNickName(messageBean.contactId);
				// A missing nickname becomes an empty string so the format resource still fills
				// its argument.
				String nick = res.getString(R.string.preference_nick,
						tempNick == null ? "" : tempNick);
				viewHolder.cardTitle.setText(title);
				viewHolder.cardPhoneNum.setText(contactPhoneNum);
				viewHolder.cardSignature.setText(signature);
				viewHolder.cardContactName.setText(nick);
				// 设置用户头像

				String avatarPath = mContaction.nativeGetHeadiconPath(messageBean.contactId);
				viewHolder.cardAvatar.setImageBitmap(CommonUtil.roundCornerAvatarLoad(mParentActivity, avatarPath, true));
				break;
			default:
				break;
		}
		// In multi-select mode the checkbox tag carries the row position for the shared
		// checkBoxClickListener, and avatar, row and content handlers are removed so taps only
		// toggle selection.
		if (this.isMultipleMode) {
			viewHolder.multiple_choice_checkbox.setVisibility(View.VISIBLE);
			viewHolder.multiple_choice_checkbox.setTag(position);
			viewHolder.multiple_choice_checkbox.setOnClickListener(checkBoxClickListener);
			// Selection is keyed by position, so checked state follows the row index across
			// rebinds.
			if (multipleDeleteMap.containsKey(position)) {
				viewHolder.multiple_choice_checkbox.setChecked(true);
			} else {
				viewHolder.multiple_choice_checkbox.setChecked(false);
			}
			viewHolder.avatar_imageView.setOnClickListener(null);
			viewHolder.itemLayoutView.setOnClickListener(null);
			// 多选模式下，清除卡片和语音条上的事件
			if (messageBean.msgType == MessageBean.MSG_TYPE_CARD) {
				viewHolder.cardLayout.setLongClickable(false);
				viewHolder.cardLayout.setOnLongClickListener(null);
				viewHolder.cardLayout.setOnClickListener(null);
			} else {//添加对语音条的操作
				viewHolder.message_content_layout.setLongClickable(false);
				viewHolder.message_content_layout.setOnLongClickListener(null);
				viewHolder.message_content_layout.setOnClickListener(null);
			}

		} else {
			// In normal mode new listeners are made on each bind so they capture this row's
			// position and message type.
			viewHolder.multiple_choice_checkbox.setOnClickListener(null);
			viewHolder.avatar_imageView.setOnClickListener(new AvatarClickListener(messageBean.contactId, true, ContactContentActivity.MODEL_CONTACT_INFO,
					mParentActivity));
			viewHolder.itemLayoutView.setOnClickListener(itemClickListener);
			if (messageBean.msgType == MessageBean.MSG_TYPE_CARD) {
				viewHolder.cardLayout.setLongClickable(true);
				viewHolder.cardLayout.setOnLongClickListener(new ItemOnLongClick(position));
				viewHolder.cardLayout.setOnClickListener(new ContentLayoutClickListener(position, messageBean.msgType));
			} else {//添加语音条的操作
				viewHolder.message_content_layout.setLongClickable(true);
				viewHolder.message_content_layout.setOnLongClickListener(new ItemOnLongClick(position));
				viewHolder.message_content_layout.setOnClickListener(new ContentLayoutClickListener(position, messageBean
						.msgType));
			}
		}

		return convertView;
	}

	/**
	 * @param cmdCode
	 * 操作命令
	 * @param params
	 * 可从params来拿参数
	 * @return 操作结果，也可以为null
	 */
	@Override
	public Object excute(int cmdCode, Object params) {
		// Callback from PlayUIControl, MultipleDeletePart and others; always returns null.
		Log.d(TAG, "excute,cmdCode:" + cmdCode + ",params:" + params);
		Object result = null;
		switch (cmdCode) {
			case CMD_PLAY_STATE:
				Integer playState = (Integer)params;
				// A stopped recording triggers a refresh so the voice row redraws in its idle
				// state.
				if(playState == HCAudioPlayer.PLAY_STATE_STOP){
					Log.d(TAG, "HCAudioPlayer.PLAY_STATE_STOP");
					this.notifyDataSetChanged();
				}
				break;
			case CMD_MULTIPLE_DELETE:
				// deleteMultiple only starts the worker thread, so the bar is hidden and the owner
				// notified while deletion is still running.
				deleteMultiple();
				mMultipleDeletePart.setVisibility(View.GONE);
				mCallBackListener.excute(CMD_MULTIPLE_DELETE, null);
				break;
			case CMD_MULTIPLE_ALL_SELECT:
				// Walking every position through getItemId pages through the whole session; with
				// 45 messages and 20 per page it loads pages 0, 1 and 2 in turn.
				for (int i = 0; i < getCount(); i++) {
					int conversationId = (int) getItemId(i);
					multipleDeleteMap.put(i, conversationId);
				}
				mMultipleDeletePart.updateBottomTools(mParentActivity, multipleDeleteMap.size(), getCount());
				notifyDataSetChanged();
				break;
			case CMD_MULTIPLE_CANEL:
				// cancelSelectAll already refreshes when in multi mode; the bar is then updated
				// with a count of 0.
				cancelSelectAll();
				mMultipleDeletePart.updateBottomTools(mParentActivity, multipleDeleteMap.size(), getCount());
				notifyDataSetChanged();
				break;

		}
		return result;
	}

	/**
	 * 从软引用中获取图片
	 */
	private Bitmap loadCacheData(String path) {
		Bitmap cacheBitmap = null;
		if (imageCache.containsKey(path)) {
			SoftReference<Bitmap> softReference = imageCache.get(path);
			cacheBitmap = softReference.get();
			if (cacheBitmap == null || cacheBitmap.isRecycled()) {
				cacheBitmap = null;
			}
		}
		return cacheBitmap;
	}

	/**
	 * Unregisters the play control's call listener; DetailListAct calls this when it is destroyed.
	 */
	public void removePhoneCallEven() {
		mPlayUIControl.removePhoneCallEven();
	}

	public void clearImageCache() {
		// Each cached bitmap is recycled before its reference is cleared, then the map is emptied,
		// so later binds decode thumbnails again.
		Iterator<Map.Entry<String, SoftReference<Bitmap>>> iter = imageCache.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, SoftReference<Bitmap>> entry = iter.next();
			SoftReference<Bitmap> sr = entry.getValue();
			if (sr != null) {
				Bitmap bit = sr.get();
				if (bit != null && !bit.isRecycled())
					bit.recycle();
				sr.clear();
			}
		}
		imageCache.clear();
	}
	@Override
	public int getCount() {
		// The session's total, not the page size; rows are fetched lazily through getItemId.
		return mTotalMsgNum;
	}

	@Override
	public MessageBean getItem(int position) {
		int conversationId = (int) getItemId(position);
		// Each call builds a new bean from storage, so it reflects the current state of the
		// message.
		return MessageBean.parseMessageBean(conversationId, mConversation);
	}

	@Override
	public long getItemId(int position) {
		// Example: with 20 rows per page, position 45 gives page 2 and offset 5; moving back to
		// page 0 refetches page 0.
		int pageIndex = position / mPageRowNum;
		if (mCurrentPageIndex != pageIndex) {
			mCurrentPageIndex = pageIndex;
			mConversationIds = mConversation.getConversationPageConversationIds(mSessionId, mCurrentPageIndex);
		}
		int subPosition = position % mPageRowNum;
		return mConversationIds[subPosition];
	}

	@Override
	public void notifyDataSetChanged() {
		// Data is reloaded before super notifies observers, so the list reads the new total in
		// getCount.
		initData();
		super.notifyDataSetChanged();
	}

	/**
	 * 切换session
	 */
	public void changeSession(int newSession) {
		// Only the id changes; nothing is reloaded until the next notifyDataSetChanged.
		mSessionId = newSession;
	}

	/**
	 * 停止播放录音
	 */
	public void stopPlayRecord(MessageBean bean) {
		// Stops playback only if this bean is a voice message and is the one currently playing.
		if(mPlayUIControl.getPlayRecordConversationId() == bean.conversationId && bean.msgType == MessageBean.MSG_TYPE_RECORD){
			mPlayUIControl.stopPlayRecord();
		}


	}

	/**
	 * 设置多选删除模式
	 */
	public void setMultipleDeleteMode(boolean isShow) {
		// Entering the mode closes the input area and shows the delete bar with the current count;
		// leaving reopens input and drops all selections.
		this.isMultipleMode = isShow;
		if (isShow) {
			mInputPart.openInputPart(false);
			mMultipleDeletePart.setVisibility(View.VISIBLE);
			mMultipleDeletePart.updateBottomTools(mParentActivity, multipleDeleteMap.size(), getCount());
		} else {
			mInputPart.openInputPart(true);
			mMultipleDeletePart.setVisibility(View.GONE);
			multipleDeleteMap.clear();
		}
		this.notifyDataSetChanged();
	}

	/**
	 * 是否处于多选模式
	 */
	public boolean getMultipleDeleteMode() {
		return isMultipleMode;
	}

	/**
	 * 全部取消
	 */
	public void cancelSelectAll() {
		// Does nothing outside multi-select mode.
		if (isMultipleMode) {
			multipleDeleteMap.clear();
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Holds the row's position and message type from bind time; the bean is parsed again from the
	 * position when tapped.
	 */
	private class ContentLayoutClickListener implements View.OnClickListener {

		private int mCurrentIndex;
		private int mData_type;

		public ContentLayoutClickListener(int currentIndex, int data_type) {
			this.mCurrentIndex = currentIndex;
			this.mData_type = data_type;
		}

		@Override
		public void onClick(View v) {
			// The keyboard is hidden before any content action.
			mInputPart.hideAllKeybord();
			switch (mData_type) {
				case MessageBean.MSG_TYPE_RECORD:
					// Toggles playback for this voice message, then refreshes so the row shows the
					// new play state.
					mPlayUIControl.onRecordButtonClick(getItem(mCurrentIndex));
					DetailListAdapter.this.notifyDataSetChanged();
					break;
				case MessageBean.MSG_TYPE_IMAGE:
					ShowPictureBean bean = new ShowPictureBean();
					// The viewer gets a list holding only this one image path.
					bean.pathList.add(getItem(mCurrentIndex).content);
					CommonUtil.showImage(bean, mParentActivity);
					break;
				case MessageBean.MSG_TYPE_CARD:
					ContactContentActivity.startMe(getItem(mCurrentIndex).contactId, true, ContactContentActivity.MODEL_CONTACT_INFO, mParentActivity);
					break;
			}

		}

	}
	/**
	 * ContentLayout长按事件
	 */
	private class ItemOnLongClick implements View.OnLongClickListener {

		private int index = Integer.MIN_VALUE;

		public ItemOnLongClick(int index) {
			this.index = index;
		}

		@Override
		public boolean onLongClick(View v) {
			mInputPart.hideAllKeybord();
			// The menu listener is set at long-press time so the menu is built for this row, and
			// returning true consumes the press.
			v.setOnCreateContextMenuListener(new ListContextMenu(index));
			v.showContextMenu();
			return true;
		}

	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mInputPart.hideAllKeybord();
		}
	};

	private View.OnClickListener checkBoxClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the position set in getView; by the time onClick runs the CheckBox has
			// already toggled, so isChecked is the new state.
			int position = (Integer) v.getTag();
			int conversationId = (int) DetailListAdapter.this.getItemId(position);

			CheckBox curBox = (CheckBox) v;
			if (curBox.isChecked()) {
				multipleDeleteMap.put(position, conversationId);
			} else {
				multipleDeleteMap.remove(position);
			}
			mMultipleDeletePart.updateBottomTools(mParentActivity, multipleDeleteMap.size(), getCount());
			DetailListAdapter.this.notifyDataSetChanged();

		}
	};

	/**
	 * The row index is used as each item's group id, so whoever handles the chosen item can find
	 * the message.
	 */
	public class ListContextMenu implements View.OnCreateContextMenuListener {

		private int index = Integer.MIN_VALUE;

		public ListContextMenu(int index) {
			this.index = index;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			MessageBean bean = getItem(index);
			// Only text messages get a copy entry, and their header is the message text itself.
			if (bean.msgType == MessageBean.MSG_TYPE_IMAGE)
				menu.setHeaderTitle(res.getString(R.string.detail_longclick_menu_title_image));
			else if(bean.msgType == MessageBean.MSG_TYPE_RECORD)
				menu.setHeaderTitle(res.getString(R.string.detail_longclick_menu_title_record));
			else if (bean.msgType == MessageBean.MSG_TYPE_TEXT) {
				menu.setHeaderTitle(bean.content);
				// 添加消息的copy功能
				menu.add(index, ContentMenuCode.MENU_COPY, 0, res.getString(R.string.copy_text));
			}
			// Collected messages offer only cancel-favorite; uncollected messages other than cards
			// offer favorite and transmit; delete is always added.
			if (bean.isCollect) {
				menu.add(index, ContentMenuCode.MENU_CANCEL_FAVORITES, 0, res.getString(R.string.detail_longclick_menu_cancel_favorites));
			} else {
				if (bean.msgType != MessageBean.MSG_TYPE_CARD) {
					menu.add(index, ContentMenuCode.MENU_FAVORITES, 0, res.getString(R.string.detail_longclick_menu_favorites));
					menu.add(index, ContentMenuCode.MENU_TRANSMIT, 0, res.getString(R.string.detail_longclick_menu_transmit));
				}
			}
			menu.add(index, ContentMenuCode.MENU_DELETE, 0, res.getString(R.string.delete_text));
		}

	}

	/**
	 * Deletes the given conversation ids off the UI thread and then posts one message to mHandler.
	 */
	private class DeleteMultipleThread extends Thread {

		private Integer[] conversationIds = null;

		public DeleteMultipleThread(Integer[] conversationIds) {
			this.conversationIds = conversationIds;
		}

		@Override
		public void run() {
			for (int conversationId : conversationIds) {
				// Each message is stopped if playing before its stored item is deleted.
				stopPlayRecord(MessageBean.parseMessageBean(conversationId, mConversation));
				mConversation.deleteConversationItem(conversationId);
			}

			// Sent only after every selected item is deleted, so the list refreshes once.
			Message msg = mHandler.obtainMessage();
			mHandler.sendMessage(msg);
		}

	}

	/**
	 * Any message it receives leaves multi-select mode, which clears the selection and refreshes
	 * the list, then closes the progress dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setMultipleDeleteMode(false);
			progressDialog.dismiss();
			super.handleMessage(msg);
		}
	};

	/**
	 * 删除会话记录
	 */
	public void deleteConversation(Integer position) {
		// The position is mapped through the current page to a conversation id; the list is not
		// refreshed here.
		MessageBean bean = getItem(position);
		this.stopPlayRecord(bean);
		mConversation.deleteConversationItem(bean.conversationId);

	}

	/**
	 * 多选删除项目
	 */
	private void deleteMultiple() {
		// The dialog is shown before the worker starts; mHandler dismisses it once the thread
		// finishes.
		progressDialog = SystemTools.openProgressDialog(mParentActivity,
				mParentActivity.getString(R.string.multiple_title), mParentActivity.getString(R.string.multiple_message)
				, false);
		progressDialog.show();

		// Values are the selected conversation ids: positions shift as items are deleted.
		DeleteMultipleThread deleteMultipleThread = new DeleteMultipleThread(multipleDeleteMap.values().toArray(
				new Integer[multipleDeleteMap.size()]));
		deleteMultipleThread.start();
	}

}
