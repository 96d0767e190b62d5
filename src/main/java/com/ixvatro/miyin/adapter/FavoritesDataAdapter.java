/*
 * Lists the favorited messages behind a set of conversation ids, either as voice rows or as text
 * rows. The mode is fixed when the adapter is built. Each bind parses a MessageBean from the id
 * through the shared Conversation and stores the bean in the content layout's tag, where the click
 * and long-click listeners read it back. Voice rows share one PlayUIControl, which reports back
 * through excute; a stop state redraws the list. removeFavoriteItem marks an id deleted in
 * Conversation, drops it from the list and records it for getDeleteConversationIds.
 */
package com.ixvatro.miyin.adapter;

import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvatro.Conversation;
import com.ixvatro.HCAudioPlayer;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.MenuCode.ContentMenuCode;
import com.ixvatro.miyin.bean.MessageBean;
import com.ixvatro.miyin.customviews.PlayUIControl;
import com.ixvatro.miyin.customviews.RoundProgressBar;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.Face;
import com.ixvatro.miyin.util.SystemTools;
import com.ixvatro.miyin.viewholder.PlayButtonViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 收藏夹详情adapter
 */
public class FavoritesDataAdapter extends BaseAdapter implements ICallBackListener{
	private BaseActivity mBaseActivity = null;
	private boolean isVoiceMode = false;
	private boolean isReceive = false;
	/**
	 * Holds ids removed through removeFavoriteItem, in removal order; getDeleteConversationIds
	 * returns this same list object.
	 */
	private ArrayList<Integer> mDeleteConversationList = null;
	/**
	 * The caller's list is kept by reference, so removals made here also show in the caller's
	 * list.
	 */
	private ArrayList<Integer> mConversationList = null;
	private Conversation conversation = null;
	private Face mFace = null;
	/**
	 * Built by the first voice-mode ViewHolder and then shared by every row; it stays null in text
	 * mode, which the click handler and removePhoneCallEven both check.
	 */
	private PlayUIControl mPlayUIControl;
	/**
	 * Minute precision only: a time of 14:05:59 shows as 14:05 after the date part.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	public FavoritesDataAdapter(BaseActivity activity, ArrayList<Integer> conversationList, boolean isVoiceMode) {
		mBaseActivity = activity;
		this.isVoiceMode = isVoiceMode;
		mDeleteConversationList = new ArrayList<Integer>();
		mConversationList = conversationList;
		conversation = Conversation.getInstance(null);
		// Face is used only to render text content, so voice mode never creates it, and getView
		// reads mFace only in text mode.
		if (!isVoiceMode){
			mFace = Face.getInstance(mBaseActivity);
		}
	}
	
	@Override
	public int getCount() {
		int count = 0;
		if (mConversationList != null){
			count = mConversationList.size();
		}
		return count;
	}

	@Override
	public Integer getItem(int position) {
		return mConversationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null){
			convertView = LayoutInflater.from(mBaseActivity).inflate(R.layout.favorites_data_list_adapter, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The list holds only conversation ids, so the full message is parsed again on every bind.
		MessageBean bean = MessageBean.parseMessageBean(getItem(position), conversation);
		
		if (bean.isReceive){
			viewHolder.contentLayout.setBackgroundResource(R.drawable.detail_listitem_receive_click);
		} else {
			viewHolder.contentLayout.setBackgroundResource(R.drawable.detail_listitem_send_click);
		}
		// The bean rides on the view tag because the shared listeners receive only the View and
		// need it to know which message was touched.
		viewHolder.contentLayout.setTag(bean);
		viewHolder.contentLayout.setLongClickable(true);
		viewHolder.contentLayout.setOnLongClickListener(contentLongClickListener);
		viewHolder.contentLayout.setOnClickListener(contentClickListener);
		viewHolder.date.setText(dateFormat.format(new Date(bean.dateTime)));
		if (isVoiceMode){
			// In voice mode mPlayUIControl is made when the first ViewHolder is built. Because the
			// first row always inflates above, it is set before this call.
			mPlayUIControl.initUI(viewHolder, viewHolder.contentLayout, bean.conversationId, bean.msgLength, bean.isReceive);
			String reamrk = conversation.getFavoriteRemark(bean.conversationId);
			// Visibility is set on every bind because a recycled row may still carry the previous
			// row's remark.
			if (TextUtils.isEmpty(reamrk)){
				viewHolder.remark.setVisibility(View.GONE);
			} else {
				viewHolder.remark.setText(reamrk);
				viewHolder.remark.setVisibility(View.VISIBLE);
			}
		} else {
			// In text mode the message content goes through mFace before it is displayed.
			viewHolder.textContent.setText(mFace.getFaceString(bean.content));
		}
		
		return convertView;
	}
	
	private class ViewHolder extends PlayButtonViewHolder{
		private TextView remark = null;
		private TextView date = null;
		private View contentLayout = null;
		private TextView textContent = null;
		
		/**
		 * Mode-dependent visibility is set once here, since isVoiceMode never changes after
		 * construction, so recycled rows never need switching.
		 */
		public ViewHolder(View view){
			remark = (TextView) view.findViewById(R.id.favorites_data_remark);
			date = (TextView) view.findViewById(R.id.favorites_data_date);
			contentLayout = view.findViewById(R.id.message_content_layout);
			textContent = (TextView) view.findViewById(R.id.text_message_textView);
			record_message_play_layout = (FrameLayout) view.findViewById(R.id.record_play_layout);
			record_message_textView = (TextView) view.findViewById(R.id.record_message_textView);
			if (isVoiceMode){
				record_message_imageView = (ImageView) view.findViewById(R.id.record_normal_state);
				mRoundProgressBar = (RoundProgressBar) view.findViewById(R.id.record_play_progressbar);
				playBtn = (ToggleButton) view.findViewById(R.id.record_play_button);
				if (mPlayUIControl == null)
					mPlayUIControl = new PlayUIControl(mBaseActivity, FavoritesDataAdapter.this);
				remark.setVisibility(View.VISIBLE);
				record_message_play_layout.setVisibility(View.VISIBLE);
				record_message_textView.setVisibility(View.VISIBLE);
				textContent.setVisibility(View.GONE);
			} else {
				remark.setVisibility(View.GONE);
				record_message_play_layout.setVisibility(View.GONE);
				record_message_textView.setVisibility(View.GONE);
				textContent.setVisibility(View.VISIBLE);
				int screenWidth = SystemTools.getScreenWidth(mBaseActivity);
				// Caps text bubbles at three fifths of the screen width; for example, 1080 px wide
				// gives 1080 * 3 / 5 = 648 px.
				int maxText = screenWidth * 3 / 5;
				textContent.setMaxWidth(maxText);
			}
		}
	}
	
	/**
	 * 长按消息
	 */
	private View.OnLongClickListener contentLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// The menu listener is attached only on long press, so the context menu opens from
			// this gesture alone; returning true consumes the event, so no click also fires.
			v.setOnCreateContextMenuListener(contextMenuListener);
			v.showContextMenu();
			return true;    
		}
	};
	
	private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			MessageBean bean = (MessageBean)v.getTag();
			int converstaionId = bean.conversationId;
			// The conversation id goes in the group id slot, so whoever handles the selected menu
			// item can tell from the item alone which message to unfavorite.
			menu.add(converstaionId, ContentMenuCode.MENU_CANCEL_FAVORITES, 0, R.string.detail_longclick_menu_cancel_favorites); // groupid itemid order
			menu.setHeaderTitle(R.string.detail_longclick_menu_favorites);
		}
	};
	
	/**
	 * 点击消息
	 */
	private View.OnClickListener contentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MessageBean bean = (MessageBean) v.getTag();
			// mPlayUIControl is non-null only in voice mode, so text rows ignore clicks; the
			// refresh redraws every row's play button to show the new state.
			if (bean.msgType == MessageBean.MSG_TYPE_RECORD && mPlayUIControl != null) {
				mPlayUIControl.onRecordButtonClick(bean);
				notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * 删除收藏夹中的条目
	 * @param conversationId
	 */
	public void removeFavoriteItem(int conversationId){
		Conversation.setDeleteFavorite(conversationId);
		// Integer.valueOf makes this a removal by value; remove(int) would remove by position
		// instead.
		mConversationList.remove(Integer.valueOf(conversationId));
		mDeleteConversationList.add(conversationId);
		notifyDataSetChanged();
	}
	
	/**
	 * 获取被删除的ListItem的conversationId
	 * @return
	 */
	public ArrayList<Integer> getDeleteConversationIds(){
		return mDeleteConversationList;
	}

	/**
	 * Unregisters the play control's call listener; FavoritesDataActivity calls this when it is
	 * destroyed. Text mode has no play control.
	 */
	public void removePhoneCallEven(){
		if (mPlayUIControl != null)
			mPlayUIControl.removePhoneCallEven();
	}

	@Override
	public Object excute(int cmdCode, Object params) {
		switch (cmdCode) {
			case CMD_PLAY_STATE:
				Integer playState = (Integer)params;
				// Only a stop triggers a redraw, which returns the rows to their idle look; other
				// play states are left to PlayUIControl.
				if (playState == HCAudioPlayer.PLAY_STATE_STOP){
					notifyDataSetChanged();
				}
				break;

			default:
				break;
		}
		// No command produces a result, so this always returns null.
		return null;
	}

}
