/*
 * Renders a list of MessageBean items as text, voice or image rows, using one recycled row layout
 * from Skin. Each bind first hides every part through viewInit and then shows only the part
 * matching msgType. An image row also starts an asynchronous thumbnail load and shows the file's
 * size in kilobytes.
 */
package com.ixvatro.miyin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.bean.MessageBean;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.Face;
import com.ixvatro.miyin.util.SystemTools;
import com.ixvatro.miyin.util.async.ImageViewAsyncTask;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class DelayContentAdapter extends ArrayAdapter<MessageBean>
{
    private Context context = null;
    /**
     * Two fixed decimal places for the image size label.
     */
    private DecimalFormat df = new DecimalFormat("#.00");
    private Face mFace = null;
    
    public DelayContentAdapter(Context context, ArrayList<MessageBean> entityArrayList)
    {
        super(context, 0 ,entityArrayList);
        this.context = context;
        mFace = Face.getInstance(context);
    }

    public class ViewHolder
    {
        public TextView text = null;
        public LinearLayout imageLayout = null;
        public ImageView imageView = null;
        public TextView imageSize = null;
        public FrameLayout recordLayout = null;
        public ImageView recordNormal = null;
        public TextView recordLength = null;
        
        public ViewHolder(View view)
        {
            text = (TextView)view.findViewById(Skin.getViewId("delay_content_adapter_text"));
            imageLayout = (LinearLayout)view.findViewById(Skin.getViewId("delay_content_adapter_image_layout"));
            imageView = (ImageView)view.findViewById(Skin.getViewId("delay_content_adapter_image"));
            imageSize = (TextView)view.findViewById(Skin.getViewId("delay_content_adapter_image_size"));
            recordLayout = (FrameLayout)view.findViewById(Skin.getViewId("record_play_layout"));
            recordNormal = (ImageView)view.findViewById(Skin.getViewId("record_normal_state"));
            recordLength = (TextView)view.findViewById(Skin.getViewId("delay_record_length"));
            // Caps widths from the screen width: at 1080 px the text may span 810 px and the image
            // 405 px.
            int width = SystemTools.getScreenWidth(context.getResources());
            int maxWidth = width * 3 / 4;
            int maxIMGWidth = maxWidth / 2;
            text.setMaxWidth(maxWidth);
            imageView.setMaxWidth(maxIMGWidth);
        }
        
        /**
         * Returns a recycled row to the all-hidden state, so a row reused for another message type
         * keeps nothing from its last item.
         */
        public void viewInit()
        {
            text.setVisibility(View.GONE);
            text.setText("");
            imageView.setImageBitmap(null);
            imageLayout.setVisibility(View.GONE);
            recordLayout.setVisibility(View.GONE);
            recordNormal.setVisibility(View.GONE);
            recordLength.setVisibility(View.GONE);
        }
    }
    
    @Override
    public View getView(int position, View contentView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        if(contentView == null)
        {
            contentView = Skin.getLayout("delaydeliver_content_list_adapter");
            viewHolder = new ViewHolder(contentView);
            contentView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) contentView.getTag();
        }
        viewHolder.viewInit();
        MessageBean bean = getItem(position);
        // A msgType outside the three cases leaves the row fully hidden.
        switch (bean.msgType)
        {
        case MessageBean.MSG_TYPE_TEXT: //文字显示
            viewHolder.text.setVisibility(View.VISIBLE);
            viewHolder.text.setText(mFace.getFaceString(bean.content));
            break;
        case MessageBean.MSG_TYPE_RECORD:
            // 语音显示
            viewHolder.recordNormal.setVisibility(View.VISIBLE);
            viewHolder.recordLength.setVisibility(View.VISIBLE);
            break;
        case MessageBean.MSG_TYPE_IMAGE:
            //图片显示
            viewHolder.imageLayout.setVisibility(View.VISIBLE);
            // A new load starts only when cancelTask returns true for this path and view; the
            // thumbnail is scaled by CommonUtil to Config.DEFAULT_PREVIEW_IMAGE_MAX_LENGTH.
            if(ImageViewAsyncTask.cancelTask(bean.content, viewHolder.imageView))
            {
                ImageViewAsyncTask task=new ImageViewAsyncTask(viewHolder.imageView, bean.content, new ImageViewAsyncTask.ImagePageInterface(){
                    @Override
                    public Bitmap loadBitmap(String path)
                    {
                        return CommonUtil.extractThumbnailForPath(path, Config.DEFAULT_PREVIEW_IMAGE_MAX_LENGTH);
                    }
                });
                task.execute(0);
            }
            // The size is bytes divided by 1024, so a 1536-byte file shows 1.50KB; a missing file
            // or a directory keeps the size at 0.
            float fileSize = 0;
            File file = new File(bean.content);
            if (file.exists() && file.isFile())
            {
                fileSize = file.length() / 1024f;
            }
            viewHolder.imageSize.setText(df.format(fileSize) + "KB");
            break;
        }
        return contentView;
    }
}
