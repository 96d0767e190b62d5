/*
 * Lists skin themes. Each row shows a preview image (Config.Theme_PATH plus the theme value and
 * ".png"), the display name, and a state chosen from the current skin preference and the item's
 * haveDownApk field. setSkinList must be called before the adapter is shown, because it caches the
 * count that getCount returns; later changes to the list go unseen until it is called again.
 * getView also writes back into each SkinInfo, caching whether its .apk file exists so that the
 * file check runs once per item.
 */
package com.ixvatro.miyin.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.bean.SkinInfo;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class ThemeListAdapter extends BaseAdapter {

    private ArrayList<SkinInfo> skinList;

    /**
     * Cached list size; getCount returns this rather than asking the list.
     */
    private int count=0;

    public void setSkinList(ArrayList<SkinInfo> skinList) {
        this.skinList = skinList;
        count=skinList.size();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public SkinInfo getItem(int position) {
        return skinList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;

        if (convertView==null){
            // Rows are inflated through Skin by name, so the layout and its view ids come from the
            // active skin.
            convertView=Skin.getLayout("theme_item");
            holder=new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder= (ViewHolder) convertView.getTag();
        }

        SkinInfo item = getItem(position);

        // One ImageLoader is kept per image view in its tag and pointed at the new path when the
        // row is recycled, instead of creating a loader on every bind.
        ImageLoader imageLoader = (ImageLoader) holder.theme_imageView.getTag();
        if (imageLoader == null) {
            imageLoader = new ImageLoader(holder.theme_imageView, false,
                    12);
            holder.theme_imageView.setTag(imageLoader);
        }
        imageLoader.mFilePath = Config.Theme_PATH
                + item.value + ".png";
        imageLoader.setImage();
        holder.theme_name_textview.setText(item.displayName);
        // All state views are reset first, so a recycled row shows only the state chosen below.
        holder.theme_downState_textView.setVisibility(View.GONE);
        holder.theme_selected_imageView.setVisibility(View.GONE);
        holder.theme_downloading_layout.setVisibility(View.GONE);
        holder.theme_state_info_layout.setVisibility(View.VISIBLE);

        String curSkin = MiyinPreference.getCurrentSkinPackageName();
        // A match on either packageName or value marks the current skin: the check mark is shown
        // and the name background is set to level 1.
        if (curSkin.equals(item.packageName)||curSkin.equals(item.value)) {
            holder.theme_selected_imageView.setVisibility(View.VISIBLE);
            holder.theme_name_textview.getBackground().setLevel(1);
        } else {
            // APK_UNKNOW is resolved once and stored on the item. "default" counts as downloaded
            // without a file check; otherwise the .apk beside the preview decides. Example: value
            // "blue" checks Theme_PATH + "blue.apk".
            if (item.haveDownApk == SkinInfo.APK_UNKNOW) {
                // 先判断皮肤包是不是已经下载, 这个值只需判断一次即可
                if (item.value.equalsIgnoreCase("default")) {
                    item.haveDownApk = SkinInfo.APK_DOWNED;
                } else {
                    File f = new File(Config.Theme_PATH
                            + item.value + ".apk");
                    if (f.exists()) {
                        item.haveDownApk = SkinInfo.APK_DOWNED;
                    } else {
                        item.haveDownApk = SkinInfo.APK_NOT_DOWN;
                    }
                }
            }

            // Downloaded themes hide the state info and use level 1; downloading themes show the
            // progress layout; everything else shows the download label. The last two use level 0.
            if (item.haveDownApk == SkinInfo.APK_DOWNED) {
                holder.theme_name_textview.getBackground().setLevel(1);
                holder.theme_state_info_layout.setVisibility(View.GONE);
            } else if (item.haveDownApk == SkinInfo.APK_DOWNING) {
                holder.theme_downloading_layout.setVisibility(View.VISIBLE);
                holder.theme_name_textview.getBackground().setLevel(0);
            } else {
                holder.theme_name_textview.getBackground().setLevel(0);
                holder.theme_downState_textView.setVisibility(View.VISIBLE);
                holder.theme_downState_textView.setText(R.string.download);
            }
        }

        return convertView;
    }

    /**
     * Holds the six skin-resolved child views so that getView skips repeated lookups on recycled
     * rows.
     */
    private class ViewHolder{
        public ImageView theme_imageView;
        public TextView theme_name_textview;
        public TextView theme_downState_textView;
        public ImageView theme_selected_imageView;
        public View theme_downloading_layout;
        public View theme_state_info_layout;

        public ViewHolder(View view) {
            theme_imageView= (ImageView) view.findViewById(Skin.getViewId("theme_imageView"));
            theme_name_textview= (TextView) view.findViewById(Skin.getViewId("theme_name_textview"));
            theme_downState_textView= (TextView) view.findViewById(Skin.getViewId("theme_downState_textView"));
            theme_selected_imageView= (ImageView) view.findViewById(Skin.getViewId("theme_selected_imageView"));
            theme_downloading_layout= view.findViewById(Skin.getViewId("theme_downloading_layout"));
            theme_state_info_layout= view.findViewById(Skin.getViewId("theme_state_info_layout"));
        }
    }
}
