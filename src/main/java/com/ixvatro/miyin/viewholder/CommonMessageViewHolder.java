/*
 * Binds and resets the content views every message row shares: text, picture, and the record
 * playback views inherited from PlayButtonViewHolder. init looks each view up by name through Skin
 * and, when Resources is given, caps text and image width from the screen width. initViewState
 * hides all of them, clears the image bitmap and resets the content layout to wrap content, giving
 * subclasses a blank state to build on.
 */
package com.ixvatro.miyin.viewholder;

import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvatro.miyin.customviews.RoundProgressBar;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.util.SystemTools;

/**
 * general ViewHolder shared by record, picture and text messages
 *
 */
public class CommonMessageViewHolder extends PlayButtonViewHolder {

    public View mainView;
    public LinearLayout message_content_layout;
    public FrameLayout picture_Layout;
    public ImageView image_message_imageView;
    public LinearLayout sending_pic_Layout;
    public TextView text_message_textView;

    /**
     * Also fills the fields declared in PlayButtonViewHolder, so those stay null until this runs.
     */
    public void init(View view, Resources res) {
    	mainView = view.findViewById(Skin.getViewId("message_main_layout"));
        message_content_layout = (LinearLayout) view
                .findViewById(Skin.getViewId("message_content_layout"));
        record_message_play_layout = (FrameLayout) view
                .findViewById(Skin.getViewId("record_play_layout"));
        playBtn = (ToggleButton) view
                .findViewById(Skin.getViewId("record_play_button"));
        mRoundProgressBar = (RoundProgressBar) view
                .findViewById(Skin.getViewId("record_play_progressbar"));
        record_message_imageView = (ImageView) view
                .findViewById(Skin.getViewId("record_normal_state"));
        record_message_textView = (TextView) view
                .findViewById(Skin.getViewId("record_message_textView"));
        text_message_textView = (TextView) view
                .findViewById(Skin.getViewId("text_message_textView"));
        picture_Layout = (FrameLayout) view
                .findViewById(Skin.getViewId("picture_layout"));
        image_message_imageView = (ImageView) view
                .findViewById(Skin.getViewId("image_message_imageView"));
        sending_pic_Layout = (LinearLayout) view
                .findViewById(Skin.getViewId("sending_pic_layout"));
        // With null Resources the widths stay uncapped.
        if (res != null) {
            int screenWidth = SystemTools.getScreenWidth(res);
            // Text is capped at three fifths of the screen and images at three fifths of that: for
            // 1080 wide, 648 and 1944 / 5 = 388 after integer division.
            int maxWidth = (screenWidth * 3) / 5;
            int imgWidth = (maxWidth * 3) / 5;
            text_message_textView.setMaxWidth(maxWidth);
            image_message_imageView.setMaxWidth(imgWidth);
        }
    }

    public void initViewState() {
        text_message_textView.setVisibility(View.GONE);
        record_message_play_layout.setVisibility(View.GONE);
        record_message_imageView.setVisibility(View.GONE);
        record_message_textView.setVisibility(View.INVISIBLE);
        picture_Layout.setVisibility(View.GONE);
        sending_pic_Layout.setVisibility(View.GONE);
        // Drops the previously shown bitmap from the image view.
        image_message_imageView.setImageBitmap(null);
        mainView.setVisibility(View.GONE);
        // Replaces any earlier layout params with wrap content in both directions.
        message_content_layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

}
