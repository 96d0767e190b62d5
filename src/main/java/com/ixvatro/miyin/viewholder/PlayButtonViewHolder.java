/*
 * Holds the record playback views; CommonMessageViewHolder.init fills them and its initViewState
 * hides the layout, icon and label.
 */
package com.ixvatro.miyin.viewholder;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvatro.miyin.customviews.RoundProgressBar;

public class PlayButtonViewHolder {
	public FrameLayout record_message_play_layout;
	public ToggleButton playBtn;
	public RoundProgressBar mRoundProgressBar;
	public ImageView record_message_imageView;
	public TextView record_message_textView;
}
