/*
 * Shows one scheduled message: its recipient, creation and send times, and its body as text, voice
 * or image, with a button that cancels the scheduled send. initData reads a DelayedDeliverBean
 * from the "MessageBean" extra, loads the full MessageBean through Conversation, fills the header
 * views and then has initMessageView draw the body into CommonMessageViewHolder. Voice playback
 * goes through PlayUIControl; play-state changes come into excute and redraw the body when
 * playback stops, and onStop halts a voice message that is still playing.
 */
package com.ixvatro.miyin.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.Conversation;
import com.ixvatro.HCAudioPlayer;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.bean.DelayedDeliverBean;
import com.ixvatro.miyin.bean.MessageBean;
import com.ixvatro.miyin.bean.ShowPictureBean;
import com.ixvatro.miyin.customviews.PlayUIControl;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.Face;
import com.ixvatro.miyin.viewholder.CommonMessageViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DelayDeliverContentActivity  extends BaseActivity implements ICallBackListener{
	public static final String TAG = "DelayDeliverContentActivity";
	private DelayedDeliverBean dataBean = null;
	/**
	 * Formats in the device's default time zone, e.g. "2020-01-31 14:05".
	 */
	private SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private TextView cancelButton = null;
	private MessageBean mMessageBean;
	private Conversation mConversation = null;
	private Face mFace = null;  
	private CommonMessageViewHolder commonMessageViewHolder;
	private View contentView;
	private PlayUIControl mPlayUIControl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = Skin.getLayout("delaydeliver_content_layout");
		setContentView(contentView);
		mPlayUIControl = new PlayUIControl(this, this);
		commonMessageViewHolder = new CommonMessageViewHolder();
		
		commonMessageViewHolder.init(contentView, this.getResources());
		commonMessageViewHolder.initViewState();
		
		// Must follow the holder setup, because initData attaches a listener to
		// message_content_layout and draws into the holder's views.
		initData();
	}

	@Override
	protected void onStop() {
		// 语音消息
		if(mMessageBean.msgType == MessageBean.MSG_TYPE_RECORD){
			if(HCAudioPlayer.GetPlayerState() == HCAudioPlayer.PLAY_STATE_PLAYING){
				HCAudioPlayer.Stop();  
			}
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Releases what PlayUIControl set up when it was built in onCreate.
		mPlayUIControl.removePhoneCallEven();
		super.onDestroy();
	}

	private void initMessageView() {
		// Types other than text, voice and image leave the body views unchanged.
		switch (mMessageBean.msgType) {
		// 文本消息
		case MessageBean.MSG_TYPE_TEXT:
			commonMessageViewHolder.text_message_textView
					.setVisibility(View.VISIBLE);

			commonMessageViewHolder.text_message_textView.setText(mFace
					.getFaceString(mMessageBean.content));

			break;
		// 语音消息
		case MessageBean.MSG_TYPE_RECORD: {
			mPlayUIControl.initUI(
							commonMessageViewHolder,
							commonMessageViewHolder.message_content_layout,
							mMessageBean.conversationId,
							mMessageBean.msgLength, mMessageBean.isReceive);

			break;
		}
		// 图片消息
		case MessageBean.MSG_TYPE_IMAGE:
			commonMessageViewHolder.picture_Layout
					.setVisibility(View.VISIBLE);

			// Loads a thumbnail from the content path with a size bound of 960; a null result
			// shows the default picture instead.
			Bitmap bit = CommonUtil.extractThumbnailForPath(
					mMessageBean.content, 960);
			if (bit == null) {
				commonMessageViewHolder.image_message_imageView
						.setImageResource(Skin
								.getDrawableId("reg_defaultface_big"));
			} else {
				commonMessageViewHolder.image_message_imageView
						.setImageBitmap(bit);
			}

			break;

		default:
			break;
		}

	}

	@Override
	protected void initData() {
		mFace = Face.getInstance(this);
		dataBean = (DelayedDeliverBean) this.getIntent().getSerializableExtra("MessageBean");
		mConversation = Conversation.getInstance(this);
		mMessageBean = MessageBean.parseMessageBean(dataBean.conversationId, mConversation);
		
		cancelButton = (TextView)findViewById(Skin.getViewId("delayeddeliver_cancel_button"));
		cancelButton.setOnClickListener(this.mOnClickListener);
		
		TextView dataView = (TextView) this.findViewById(Skin.getViewId("delay_content_username"));
		String nameInfo = "";
		// The name is preferred, then the nick; if both are empty, the recipient text gets an
		// empty name.
		if(!TextUtils.isEmpty(dataBean.name)){
			nameInfo += dataBean.name;
		}else if(!TextUtils.isEmpty(dataBean.nick)){
			nameInfo += dataBean.nick;
		}
		dataView.setText(getString(R.string.receiveMan, nameInfo));
		

		TextView buildDateView =(TextView) this.findViewById(Skin.getViewId("delay_content_build_date"));
		String dateText = this.getResources().getString(R.string.delay_content_build_date);
		// Times in the bean are seconds, so they are scaled to milliseconds; a buildTime of 60
		// becomes 60000 ms.
		dateText +=sdf.format(new Date(dataBean.buildTime * 1000L));
		buildDateView.setText(dateText);
		
		TextView sendDateView =(TextView) this.findViewById(Skin.getViewId("delay_content_send_date"));
		dateText = this.getResources().getString(R.string.delay_content_send_date);
		dateText += sdf.format(new Date(dataBean.delayedTime * 1000L));
		sendDateView.setText(dateText);
		
		//判断是否需要隐藏按钮
		switch(dataBean.sendState){
		case MessageBean.MSG_STATE_CANNEL:
		case MessageBean.MSG_STATE_RECEIVE:
		case MessageBean.MSG_STATE_SEND_READED:
			cancelButton.setVisibility(View.GONE);
			break;
		}
		
		commonMessageViewHolder.message_content_layout.setOnClickListener(new ContentLayoutClickListener());
		initMessageView();
		
	}

	@Override
	protected void onViewClick(View v) {
		int vId = v.getId();
		if(vId == Skin.getViewId("delayeddeliver_cancel_button")){
			//取消定时发送
			mConversation.deleteScheduledConverssationIds(dataBean.conversationId);
			dataBean.sendState = MessageBean.MSG_STATE_CANNEL;
			cancelButton.setVisibility(View.GONE);
		}
		
	}

	@Override
	public Object excute(int cmd, Object obj) {
		switch (cmd) {
			// 语音播放状态变化
			case CMD_PLAY_STATE:
				// The notice carries the player state as an Integer.
				Integer result = (Integer) obj;
				if (result.intValue() == HCAudioPlayer.PLAY_STATE_STOP) {
					initMessageView();
				}
				break;
		}
		return null;
	}
	
	private  class ContentLayoutClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (mMessageBean.msgType) {
			// 语音消息
			case MessageBean.MSG_TYPE_RECORD:
				mPlayUIControl
						.onRecordButtonClick(mMessageBean);
				// Redraws the body so it shows the play state just changed by the click.
				initMessageView();
				break;
			// 图片消息
			case MessageBean.MSG_TYPE_IMAGE: {
				// 查看图片（图片预览）
				ShowPictureBean showPictureBean = new ShowPictureBean();
				// The preview gets a list holding only this message's image path.
				showPictureBean.pathList
						.add(mMessageBean.content);
				CommonUtil.showImage(showPictureBean,
						DelayDeliverContentActivity.this);
				break;
			}
			}
		}
	}

}
