/*
 * Builds and resets the views of one chat list row. init inflates the receive or send layout
 * according to the message direction, lets CommonMessageViewHolder.init bind the shared content
 * views, then binds the card views and the row chrome. init must run first: initViewState and
 * setMsgState use the fields it fills and would throw on a holder that was never initialised.
 * initViewState sets the hidden default state, and setMsgState shows the send-state label for one
 * state code.
 */
package com.ixvatro.miyin.viewholder;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.bean.MessageBean;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.util.SystemTools;

public class ChatMessageViewHolder extends CommonMessageViewHolder {
	// com_card
	public LinearLayout cardLayout;
	public ImageView cardAvatar;
	public TextView cardTitle;
	public TextView cardContactName;
	public TextView cardPhoneNum;
	public TextView cardSignature;

	public TextView group_member_change_TextView;
	public TextView send_state_textView;
	public ImageView collect_imageView;
	public LinearLayout content_area_layout;
	public View itemLayoutView;

	public TextView date_split_TextView;
	public TextView time_textView;
	public ImageView avatar_imageView;
	public TextView username_textView;

	public CheckBox multiple_choice_checkbox;

	public View init(MessageBean msgBean, Context context) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// isReceive picks the layout; both layouts must contain every view bound below, since each
		// found view is used without a null check.
		View view = layoutInflater.inflate(msgBean.isReceive ? Skin
				.getLayoutId("message_list_item_receive") : Skin
				.getLayoutId("message_list_item_send"), null);
		Resources res = context.getResources();
		// A non-null Resources is passed, so the parent always applies its text and image width
		// caps.
		super.init(view, res);
		cardLayout = (LinearLayout) view
				.findViewById(Skin.getViewId("msg_info_card_layout"));
		cardAvatar = (ImageView) view
				.findViewById(Skin.getViewId("card_avatar_imageView"));
		cardTitle = (TextView) view.findViewById(Skin
				.getViewId("card_title"));
		cardContactName = (TextView) view
				.findViewById(Skin.getViewId("card_username_textView"));
		cardPhoneNum = (TextView) view
				.findViewById(Skin.getViewId("card_contact_phonenum"));
		cardSignature = (TextView) view
				.findViewById(Skin.getViewId("card_contact_signature"));
		// The card is fixed at four fifths of the screen width; multiplying before dividing keeps
		// integer precision, e.g. 1080 * 4 / 5 = 864.
		int screenWidth = SystemTools
				.getScreenWidth(context.getResources());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				screenWidth * 4 / 5, LinearLayout.LayoutParams.WRAP_CONTENT);
		cardLayout.setLayoutParams(layoutParams);
		// The views from here on are looked up by R.id directly, not by name through Skin like
		// those above.
		group_member_change_TextView = (TextView) view
				.findViewById(R.id.group_member_change_TextView);
		send_state_textView = (TextView) view
				.findViewById(R.id.send_state_textView);
		collect_imageView = (ImageView) view
				.findViewById(R.id.collect_imageView);
		content_area_layout = (LinearLayout) view
				.findViewById(R.id.content_area_layout);
		itemLayoutView = view.findViewById(R.id.msg_item_layout);
		date_split_TextView = (TextView) view
				.findViewById(R.id.date_split_TextView);
		time_textView = (TextView) view.findViewById(R.id.time_textView);
		avatar_imageView = (ImageView) view
				.findViewById(R.id.avatar_imageView);
		username_textView = (TextView) view
				.findViewById(R.id.username_textView);
		multiple_choice_checkbox = (CheckBox) view
				.findViewById(R.id.multiple_choice_checkbox);
		return view;
	}

	@Override
	public void initViewState() {
		// The parent resets the shared content views first, then this method hides the
		// row-specific ones.
		super.initViewState();
		collect_imageView.setVisibility(View.GONE);
		// INVISIBLE, unlike GONE, keeps the username, send state and avatar taking up space, so
		// the row keeps its layout.
		username_textView.setVisibility(View.INVISIBLE);
		send_state_textView.setVisibility(View.INVISIBLE);
		group_member_change_TextView.setVisibility(View.GONE);
		avatar_imageView.setVisibility(View.INVISIBLE);
		cardLayout.setVisibility(View.GONE);
		multiple_choice_checkbox.setVisibility(View.GONE);
		date_split_TextView.setVisibility(View.GONE);
	}

	public void setMsgState(int sendState) {
		// Shown first; only the default branch hides it again.
		send_state_textView.setVisibility(View.VISIBLE);
		switch (sendState) {
		// SENT and SENDING fall through to the same label and background.
		case MessageBean.MSG_STATE_SENT:
		case MessageBean.MSG_STATE_SENDING:
			send_state_textView.setText(R.string.msg_send_state_send);
			send_state_textView
					.setBackgroundResource(R.drawable.conversation_state_send_on);
			break;
		case MessageBean.MSG_STATE_RECEIVE:
			send_state_textView.setText(R.string.msg_send_state_receive);
			send_state_textView
					.setBackgroundResource(R.drawable.conversation_state_arrive_on);
			break;
		// No text, only the talk_unsend background.
		case MessageBean.MSG_STATE_CANNEL:
			send_state_textView.setText(null);
			send_state_textView
					.setBackgroundResource(R.drawable.talk_unsend);
			break;
		case MessageBean.MSG_STATE_SEND_READED:
			send_state_textView.setText(R.string.msg_send_state_readed);
			send_state_textView
					.setBackgroundResource(R.drawable.conversation_state_read_on);
			break;
		default:
			// Any unknown code clears both text and background and hides the label.
			send_state_textView.setText(null);
			send_state_textView.setBackgroundDrawable(null);
			send_state_textView.setVisibility(View.INVISIBLE);
			break;
		}
	} 
}
