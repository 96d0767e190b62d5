/*
 * Lets the user compose one message (text, photo or voice recording), or forward an existing one,
 * to chosen receivers, optionally at a delayed time. The static starters put flags in the Intent.
 * onCreate reads them, builds the input, playback, preview and contact-selection helpers, then
 * initData wires the views and applies forward or delay layout. The helpers call back into excute,
 * which builds mMessageBean and swaps the input area for the send area. The send button runs
 * sendData, which encodes the bean and hands it to the Conversation singleton; on success the
 * activity finishes with RESULT_OK.
 */
package com.ixvatro.miyin.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ixvatro.Conversation;
import com.ixvatro.HCAudioPlayer;
import com.ixvatro.HCAudioRecord;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.ActivityRequestCode;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MenuCode;
import com.ixvatro.miyin.bean.MessageBean;
import com.ixvatro.miyin.bean.ShowPictureBean;
import com.ixvatro.miyin.customviews.InputPart;
import com.ixvatro.miyin.customviews.PlayUIControl;
import com.ixvatro.miyin.customviews.SelectContactPart;
import com.ixvatro.miyin.customviews.SettingDelayTimeControl;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.AsyncImageLoader;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.Face;
import com.ixvatro.miyin.util.FileUtil;
import com.ixvatro.miyin.util.Log;
import com.ixvatro.miyin.viewholder.CommonMessageViewHolder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SendActivity extends BaseActivity implements ICallBackListener {

	public static final String TAG = "SendActivity";

	/**
	 * Set by the delay button and cleared by callback code 2; together with mIsDelay it decides
	 * whether sendData enforces the minimum delay.
	 */
	private boolean openDelayMode = false;
	/**
	 * Overwritten in onCreate from the intent extra, which defaults to false, so this initial
	 * value never takes effect.
	 */
	private boolean mIsDelay = true;
	/**
	 * Forward mode: the bean comes from the intent, long press shows no menu, and sendData
	 * forwards by conversationId instead of encoding content.
	 */
	private boolean mIsTurn = false;
	/**
	 * Receiver limit passed to SelectContactPart; read from the intent with a default of 1.
	 */
	private int contactMaxNum = 0;

	public static final String KEY_IS_TURN = "isTurn";
	public static final String KEY_MESSAGEBEAN = "message";
	public static final String KEY_CONTACT_MAX_NUM = "contactMaxNum";
	public static final String KEY_IS_DELAY = "isDelay";


	/**
	 * Request code for the contact picker, matched in onActivityResult.
	 */
	private final int mRequestCode_selectReceiver = 1;
	private View inputLayout = null;
	private View sendMsgLayout = null;
	private View delayTipLayout = null;
	private View delayFunctionTipe = null;

	private Button mSettingDelayButton = null;
	private SettingDelayTimeControl mSettingDelayTime = null;
	private InputPart mInputPart = null;

	private Conversation mConversation = null;

	private PlayUIControl mPlayUIControl;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	
	private Face mFace = null;
	
	private MessageBean mMessageBean = null;

	private SelectContactPart mSelectContactPart;

	private CommonMessageViewHolder commonMessageViewHolder;
	
	/**
	 * Starts a compose or forward screen capped at Config.MAX_RECEIVER_NUM receivers; the caller
	 * receives the result under BUILD_NEW_MSG_REQUEST_CODE.
	 */
	public static void startMeForNewMessage(
			MessageBean messageBean, BaseActivity activity, boolean isTurn) {

		Intent intent = new Intent();
		intent.putExtra(KEY_MESSAGEBEAN, messageBean);
		intent.putExtra(KEY_IS_TURN, isTurn);
        intent.putExtra(KEY_CONTACT_MAX_NUM, Config.MAX_RECEIVER_NUM);
		activity.simpleStartActivityForResult(SendActivity.class, ActivityRequestCode.BUILD_NEW_MSG_REQUEST_CODE, intent);
	}

	/**
	 * Starts an empty screen already in delay mode, capped at Config.MAX_DELAY_USER_NUM receivers.
	 */
	public static void startMeForBuildDelay(BaseActivity activity) {
		Intent intent = new Intent();
		intent.putExtra(KEY_IS_DELAY, true);
		intent.putExtra(KEY_CONTACT_MAX_NUM, Config.MAX_DELAY_USER_NUM);
		activity.simpleStartActivityForResult(SendActivity.class, ActivityRequestCode.REQUEST_BUILE_DELAY_CODE, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View contentView = Skin.getLayout("send_layout");
		setContentView(contentView);

		Intent intent = getIntent();
		mIsTurn = intent.getBooleanExtra(KEY_IS_TURN, false);
		mIsDelay = intent.getBooleanExtra(KEY_IS_DELAY, false);
		contactMaxNum = intent.getIntExtra(KEY_CONTACT_MAX_NUM, 1);

		// InputPart gets this activity as its listener, so text, photo and recording actions
		// arrive in excute.
		mInputPart = new InputPart(this, contentView, this, HCAudioRecord.RECORD_TYPE_FILE, 0);

		mPlayUIControl = new PlayUIControl(this, this);

		commonMessageViewHolder = new CommonMessageViewHolder();
		commonMessageViewHolder.init(contentView, getResources());
		commonMessageViewHolder.initViewState();
		// The preview stays invisible until a message exists.
		commonMessageViewHolder.mainView.setVisibility(View.INVISIBLE);

		// Must be built before initData, which calls initMiniReceiverLayout in delay mode.
		mSelectContactPart = new SelectContactPart(this, mRequestCode_selectReceiver, contactMaxNum);

		initData();
	}

	@Override
	protected void onResume() {
		mInputPart.onResume();
		super.onResume();
	}

	@Override
	protected void onStop() {
		mInputPart.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mPlayUIControl.removePhoneCallEven();
		super.onDestroy();
	}

	@Override
	protected void initData() {
		findViewById(Skin.getViewId("send_data_button"))
				.setOnClickListener(mOnClickListener);
		inputLayout = findViewById(Skin.getViewId("input_layout"));
		sendMsgLayout = findViewById(Skin.getViewId("send_msg_layout"));
		delayTipLayout = findViewById(Skin
				.getViewId("setting_delay_tip_layout"));
		delayFunctionTipe = findViewById(Skin.getViewId("delay_function_tip"));

		mSettingDelayButton = (Button) delayTipLayout.findViewById(Skin
				.getViewId("set_delay_button"));
		mSettingDelayButton.setOnClickListener(mOnClickListener);
		mSettingDelayTime = new SettingDelayTimeControl(this, this,
				findViewById(Skin.getViewId("setting_delay_time_layout")));
		
		mFace = Face.getInstance(this);
		mConversation = Conversation.getInstance(this);
		
		commonMessageViewHolder.message_content_layout
				.setOnClickListener(new ContentLayoutClickListener());
		commonMessageViewHolder.message_content_layout
				.setOnLongClickListener(new ContentLayoutLongClickListener());
		
		// Forward mode shows the passed message and the send area at once, hiding the delay tip.
		if (mIsTurn) {
			delayTipLayout.setVisibility(View.GONE);
			mMessageBean = (MessageBean) getIntent().getSerializableExtra(KEY_MESSAGEBEAN);
			initMessageView();
			sendMsgReady(true);
		}

		// Delay mode opens the delay setting immediately and hides its cancel button.
		if (mIsDelay) {
			mSelectContactPart.initMiniReceiverLayout();
			delayTipLayout.setVisibility(View.GONE);
			mSettingDelayTime.openDelaySetting(true);
			findViewById(Skin.getViewId("cannel_setting_delay_button"))
					.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing while mMessageBean is null; otherwise it fills the preview part for the message
	 * type and makes the preview visible.
	 */
	private void initMessageView(){
		if(mMessageBean != null){
			switch (mMessageBean.msgType) {
			case MessageBean.MSG_TYPE_TEXT:
				commonMessageViewHolder.text_message_textView.setText(mFace.getFaceString(mMessageBean.content));
				commonMessageViewHolder.text_message_textView.setVisibility(View.VISIBLE);
				break;
			case MessageBean.MSG_TYPE_RECORD:
				mPlayUIControl.initUI(commonMessageViewHolder, commonMessageViewHolder.message_content_layout, mMessageBean.conversationId, mMessageBean.msgLength, mMessageBean.isReceive);
				break;

			case MessageBean.MSG_TYPE_IMAGE:
				// A non-null return is shown directly; on null the default drawable is used, and
				// the callback sets the image whenever the loader reports a non-null bitmap.
				Bitmap bit = asyncImageLoader.loadPhotoByPath(mMessageBean.content, Config.DETAIL_IMAGE_TAGETLENGTH,new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap image) {
						if (image != null) 
							commonMessageViewHolder.image_message_imageView.setImageBitmap(image);
					}
	
					@Override
					public Bitmap imageSpecialOpertion(Bitmap image) {
						return image;
					}
				});
				
				if(bit == null){
					commonMessageViewHolder.image_message_imageView.setImageResource(R.drawable.reg_defaultface_big);
				}else{
					commonMessageViewHolder.image_message_imageView.setImageBitmap(bit);
				}
				commonMessageViewHolder.picture_Layout.setVisibility(View.VISIBLE);
				break;
			}
			commonMessageViewHolder.mainView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// InputPart gets the result first; when it returns true, neither the contact branch nor
		// super runs.
		if (!mInputPart.onActivityResult(requestCode, resultCode, data)) {
			switch (requestCode) {
			case mRequestCode_selectReceiver:
				if (resultCode == RESULT_OK) {
					// Replaces the whole selection map with the "selector" extra, then redraws the
					// receiver list.
					mSelectContactPart.mSeletorReceiver = (HashMap) data
							.getSerializableExtra("selector");
					mSelectContactPart.initReceiverLayout(true);
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onViewClick(View v) {
		Log.w(TAG, "onViewClick");
		int viewId = v.getId();
		// The activity finishes only when sendData returns 1; otherwise it stays open with the
		// message kept.
		if (viewId == Skin.getViewId("send_data_button")) {
			if(sendData() == 1){
				setResult(RESULT_OK);
				finish();
			}
		} else if (viewId == Skin.getViewId("set_delay_button")) {
			// Same steps as delay mode in initData, but the mode is recorded in openDelayMode so a
			// later cancel can undo it.
			mSelectContactPart.initMiniReceiverLayout();
			delayTipLayout.setVisibility(View.GONE);
			mSettingDelayTime.openDelaySetting(true);
			openDelayMode = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch-down while a view holds focus collapses the receiver list to its mini form.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.w(TAG, "onTouchEvent");
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				mSelectContactPart.initMiniReceiverLayout();
			}

		}
		return super.onTouchEvent(event);
	}

	/**
	 * Delete stops playback and removes the recording file, or clears the image cache for photos.
	 * It then drops the bean, restores the input area and hides the preview.
	 */
	public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case MenuCode.ContentMenuCode.MENU_DELETE:
	        	if(mMessageBean.msgType == MessageBean.MSG_TYPE_RECORD){
	        		mPlayUIControl.stopPlayRecord();
	        		FileUtil.deleteAllFile(mMessageBean.content);
	        	}else if(mMessageBean.msgType == MessageBean.MSG_TYPE_IMAGE){
	        		asyncImageLoader.clearAllCache();
	        	}
	        	mMessageBean = null;
	        	sendMsgReady(false);
	        	commonMessageViewHolder.initViewState();
	        	commonMessageViewHolder.mainView.setVisibility(View.INVISIBLE);
	        	delayFunctionTipe.setVisibility(View.VISIBLE);
	        	break;
        }
        return super.onContextItemSelected(item);
    }
	
	/**
	 * Returns 1 when the message was handed to Conversation and 0 otherwise. An empty receiver
	 * list shows a toast and returns 0.
	 */
	private int sendData() {
		int sendResult = 0;
		if (mSelectContactPart.getCount() == 0) {
			Toast.makeText(SendActivity.this, R.string.noSelectReceiveMan,
					Toast.LENGTH_SHORT).show();
		} else {
			int[] contactionIds = mSelectContactPart.getContactIds();
			String[] accounts = mSelectContactPart.getContactAccount();

			// Forwarding sends by ids and by accounts separately, each only when its array is
			// non-empty, and reports success in every case.
			if (mIsTurn) {
				if (contactionIds != null && contactionIds.length > 0)
					mConversation.setTurnConversationItem(contactionIds,
							mMessageBean.conversationId);
				if (accounts != null && accounts.length > 0)
					mConversation.setTurnConversationItemByAccounts(accounts,
							mMessageBean.conversationId);
				sendResult = 1;
			} else {
				long delayTime = mSettingDelayTime.getDelatTime();
				// The delay time is in seconds, compared with the current time in seconds. On a
				// screen opened for delay building, or once delay mode is opened with the button,
				// the chosen time must be at least 60 s ahead: with now at 1000, 1059 is rejected
				// and 1060 passes.
				if ((mIsDelay || openDelayMode)
						&& (delayTime - System.currentTimeMillis() / 1000) < 60)
					Toast.makeText(SendActivity.this, R.string.DelayTimeMinTip,
							Toast.LENGTH_SHORT).show();
				else {
					byte[] dataBytes = null;
					switch (mMessageBean.msgType) {
					case MessageBean.MSG_TYPE_TEXT:
						// The NUL terminator makes the bytes one longer than the text: "hi"
						// becomes 3 UTF-8 bytes.
						String sendStr = mMessageBean.content + "\0";
						try {
							if (!TextUtils.isEmpty(sendStr)) {
								dataBytes = sendStr.getBytes("UTF-8");
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						break;
					case MessageBean.MSG_TYPE_RECORD:
						dataBytes = FileUtil.getFileToByte(mMessageBean.content);
						break;
					case MessageBean.MSG_TYPE_IMAGE:
						// The photo is scaled down to DEFAULT_SEND_IMAGE_MAX_LENGTH before
						// encoding, and the bitmap is recycled once its bytes are taken.
						Bitmap bitmap = CommonUtil.extractThumbnailForPath(mMessageBean.content,Config.DEFAULT_SEND_IMAGE_MAX_LENGTH);
						dataBytes = CommonUtil.getImageBytes(bitmap);
						bitmap.recycle();
						break;
					}
					// Only non-null bytes count as success. Ids and accounts each get their own
					// call, and isDelayMode picks the overload that carries delayTime.
					if (dataBytes != null) {
						sendResult = 1;
						if (contactionIds != null) {
							if (mSettingDelayTime.isDelayMode())
								mConversation.setNewContactionConversationItem(
										mMessageBean.msgType, contactionIds,
										dataBytes, delayTime);
							else
								mConversation.setNewContactionConversationItem(
										mMessageBean.msgType, contactionIds,
										dataBytes);
						}
						if (accounts != null) {
							if (mSettingDelayTime.isDelayMode())
								mConversation.setNewAccountConversationItem(
										mMessageBean.msgType, accounts,
										dataBytes, delayTime);
							else
								mConversation.setNewAccountConversationItem(
										mMessageBean.msgType, accounts,
										dataBytes);
						}
					}
				}
			}
		}
		return sendResult;
	}

	/**
	 * Callback entry shared by InputPart, PlayUIControl and SettingDelayTimeControl, which all
	 * received this activity as listener. The message commands rebuild or fill mMessageBean and
	 * then show the send area and preview. It always returns null.
	 */
	public Object excute(int cmdCode, Object params) {
		boolean isSendMsgReady = false;
		switch (cmdCode) {
		// Text and photo build a fresh bean whose content is the string passed in.
		case CMD_SEND_TEXT:
			isSendMsgReady = true;
			initMessageBean(MessageBean.MSG_TYPE_TEXT, (String) params);
			hideSoftKeyboard(commonMessageViewHolder.mainView);
			break;
		case CMD_SEND_PHOTO:
			isSendMsgReady = true;
			initMessageBean(MessageBean.MSG_TYPE_IMAGE, (String) params);
			break;
		// Creates the bean with empty content so that CMD_SEND_RECORD can fill it; the two must
		// arrive in this order.
		case CMD_SEND_RECORD_PRE:
			isSendMsgReady = true;
			initMessageBean(MessageBean.MSG_TYPE_RECORD, "");
			break;
		// Reads the recorded file to compute the play length, then stores the file path as the
		// content.
		case CMD_SEND_RECORD:
			isSendMsgReady = true;
			byte[] data = FileUtil.getFileToByte((String) params);
			mMessageBean.msgLength = Conversation.getAudioDataPlayLen(data);
			mMessageBean.content = (String)params;
			break;
		// When playback stops, the preview is redrawn to reset its play state.
		case CMD_PLAY_STATE:
			Integer playState = (Integer) params;
			if (playState.intValue() == HCAudioPlayer.PLAY_STATE_STOP) {
				initMessageView();
			}
			break;
		// Closes the delay setting, shows the tip again and clears openDelayMode, so sendData
		// drops the minimum-delay check unless mIsDelay is set.
		case 2:
			mSettingDelayTime.openDelaySetting(false);
			delayTipLayout.setVisibility(View.VISIBLE);
			openDelayMode = false;
			break;
		default:
			break;
		}
		if(isSendMsgReady){
			sendMsgReady(true);
			initMessageView();
			commonMessageViewHolder.mainView.setVisibility(View.VISIBLE);
			delayFunctionTipe.setVisibility(View.GONE);
		}
		return null;
	}
	
	/**
	 * Each call replaces the previous bean; isCollect always starts false.
	 */
	private void initMessageBean(int msgType, String conent){
		mMessageBean = new MessageBean();
		mMessageBean.msgType = msgType;
		mMessageBean.content = conent;
		mMessageBean.isCollect = false;
	}
	
	/**
	 * Shows exactly one of the input area and the send area.
	 */
	private void sendMsgReady(boolean isReady){
		if(isReady){
			inputLayout.setVisibility(View.GONE);
			sendMsgLayout.setVisibility(View.VISIBLE);
		}else{
			sendMsgLayout.setVisibility(View.GONE);
			inputLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A tap does nothing for text, toggles playback and redraws for a recording, and opens the
	 * image viewer with this single path for a photo.
	 */
	private class ContentLayoutClickListener implements View.OnClickListener {
		public void onClick(View v) {
			switch (mMessageBean.msgType) {
			case MessageBean.MSG_TYPE_TEXT:
				break;
			case MessageBean.MSG_TYPE_RECORD:
				mPlayUIControl.onRecordButtonClick(mMessageBean);
				initMessageView();
				break;
			case MessageBean.MSG_TYPE_IMAGE:
				ShowPictureBean bean = new ShowPictureBean();
				bean.pathList.add(mMessageBean.content);
				CommonUtil.showImage(bean, SendActivity.this);
				break;
			}
		}
	}
	
	/**
	 * In forward mode it returns false, so no menu appears; otherwise it hides the keyboards and
	 * shows the delete menu.
	 */
	private class ContentLayoutLongClickListener implements View.OnLongClickListener{

		public boolean onLongClick(View v) {
			boolean result = true;
			if (!mIsTurn) {
				mInputPart.hideAllKeybord();
				v.setOnCreateContextMenuListener(new MessageContextMenu());
				v.showContextMenu();
			}else {
				result = false;
			}
			return result;
		}
		
	}
	
	/**
	 *显示消息内容区域的长按菜单
	 */
	public class MessageContextMenu implements View.OnCreateContextMenuListener{
		
		/**
		 * The single delete item is handled in onContextItemSelected.
		 */
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.add(0, MenuCode.ContentMenuCode.MENU_DELETE, 0, getString(R.string.delete_text));
		}
	}
}
