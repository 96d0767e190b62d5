/*
 * Backs a contact list with the ids returned by Contaction, minus any excluded ids. In selector
 * mode it lets the user tick up to a maximum number of receivers into a map shared with the
 * caller. Rows are bound from the id list on demand, while a background Runnable walks that list,
 * turns each stored coordinate pair into a place text and a distance from the user's own saved
 * location, and hands the finished map to the Handler, which redraws the list. Search results and
 * contact refreshes arrive through excute and go to the same Handler, which rebuilds the id list
 * and restarts the location pass.
 */
package com.ixvatro.miyin.adapter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amap.mapapi.core.GeoPoint;
import com.ixvatro.Contaction;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.bean.ContactBean;
import com.ixvatro.miyin.customviews.AvatarClickListener;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.ui.ContactContentActivity;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.Log;
import com.ixvatro.miyin.util.MapUtil;
import com.ixvatro.miyin.util.MiYinSearch;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactFavoritesAdapter extends BaseAdapter implements ICallBackListener
{
    /**
     * Message code the location pass posts once its map is published; the Handler only redraws on
     * it.
     */
    private final int LOCATION_OPT = 0;
    private BaseActivity mBaseActivity = null;
    private Contaction mContaction = null;
    private ICallBackListener mCallback = null;
    /**
     * Upper bound on entries in mSeletorReceiver, checked only when a box is ticked for a contact
     * not already in the map.
     */
    private int mMaxCount = 0;
    /**
     * Selected receivers keyed by contact id, handed in by the caller and changed in place by the
     * checkbox listener, so the caller sees each change.
     */
    private HashMap<Integer, ContactBean> mSeletorReceiver = null;
    /**
     * Map from id to place, built by the last finished location pass; while it is null getView
     * leaves the place and distance views untouched.
     */
    private HashMap<Integer, LocationBean> mLocationMap = null;
    /**
     * Ids dropped by refreshIds; null or empty keeps every id.
     */
    private ArrayList<Integer> mExcludeIds = null;
    /**
     * Ids shown in the list; refreshIds replaces the reference instead of editing it, so a
     * location pass holding the old list is unaffected.
     */
    private ArrayList<Integer> miyinUserContactIds = null;
    private boolean mIsSeletorMode = false;
    private boolean mIsSearchMode = false;
    /**
     * Loop guard for the location pass: closeLocationOpt clears it to stop a pass early and
     * suppress its redraw, and freshLocation sets it again.
     */
    private boolean canOptLocation = true;

    /**
     * Thread of the current location pass, written on the UI thread and read by the pass itself,
     * hence volatile; a pass compares it with itself to decide whether to publish.
     */
    private volatile Thread locationThread = null;
    private MapUtil mMapUtil = MapUtil.getInstance();
    private MiYinSearch mSearchForFliter = null;

    /**
     * Caches a row's child views, looked up once through Skin ids when the row view is first
     * inflated.
     */
    public class ViewHolder
    {
        public ImageView avatar = null;
        public TextView userName = null;
        public TextView signature = null;
        public TextView place = null;
        public TextView distance = null;
        public ToggleButton checkBox = null;

        public ViewHolder(View view)
        {
            avatar = (ImageView)view.findViewById(Skin.getViewId("contact_favorite_usericon"));
            userName = (TextView)view.findViewById(Skin.getViewId("name_textview"));
            signature = (TextView)view.findViewById(Skin.getViewId("signature_textview"));
            place = (TextView)view.findViewById(Skin.getViewId("place_textview"));
            distance = (TextView)view.findViewById(Skin.getViewId("distance_textview"));
            checkBox = (ToggleButton)view.findViewById(Skin.getViewId("isReceiver_button"));
        }
    }

    /**
     * One row's place text and formatted distance; either may be null, and getView hides the view
     * for an empty one.
     */
    private class LocationBean
    {
        public String location = null;
        public String distance = null;
    }
    /**
     * Built with the no-argument constructor, this Handler runs on the looper of the thread that
     * creates the adapter, so updates posted from the location thread or from excute reach the
     * views on that thread.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case LOCATION_OPT:
                notifyDataSetChanged();
                break;
            // Reloads the full id list with the same mode argument as the constructor, then
            // restarts the location pass for the new list.
            case CMD_UPDATE_CONTACT_OK: // 联系人刷新成功
                refreshIds(mContaction.getMiyinContactionTotalIds(mIsSeletorMode ? 0 : 1));
                freshLocation();
                notifyDataSetChanged();
                break;
            case CMD_SEARCH_MIYIN_CONTACTION: // 过滤结果
                // msg.obj carries the int[] of matching ids, and the exclude list still applies to
                // it. A result still queued when the filter was cleared is dropped.
                if (mIsSearchMode)
                {
                    refreshIds((int[])msg.obj);
                    freshLocation();
                    notifyDataSetChanged();
                }
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Loads the id list at once, passing 0 to getMiyinContactionTotalIds in selector mode and 1
     * otherwise; a location pass starts only when MiyinApplication.isConnectService is set, so
     * until one finishes mLocationMap stays null.
     */
    public ContactFavoritesAdapter(BaseActivity activity
            , ICallBackListener callback
            , boolean seletorMode
            , ArrayList<Integer> hasExcludeIds
            , HashMap<Integer, ContactBean> seletoredReceivers
            , int maxCount)
    {
        mBaseActivity = activity;
        mCallback = callback;
        mIsSeletorMode = seletorMode;
        mMaxCount = maxCount;
        mSeletorReceiver = seletoredReceivers;
        mExcludeIds = hasExcludeIds;
        mContaction = Contaction.getInstance(this, mBaseActivity);

        refreshIds(mContaction.getMiyinContactionTotalIds(seletorMode == true ? 0 : 1));

        mSearchForFliter = new MiYinSearch(mContaction, null, this);
        if (MiyinApplication.isConnectService)
        {
            locationThread = new Thread(new LocationOpt());
            locationThread.start();
        }
    }

    @Override
    public int getCount()
    {
        return miyinUserContactIds.size();
    }

    @Override
    public ContactBean getItem(int position)
    {
        // Builds a new ContactBean from Contaction on every call; nothing is cached per row.
        return ContactBean.parseContactBean(mContaction, miyinUserContactIds.get(position));
    }

    @Override
    public long getItemId(int position)
    {
        // The position, not the contact id, so ids are not stable across refreshes.
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        if(contentView == null)
        {
            contentView = Skin.getLayout("contact_favorite_item");
            viewHolder = new ViewHolder(contentView);
            contentView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) contentView.getTag();
        }
        ContactBean contactBean = getItem(position);//根据位置获得相应的联系人数据
        viewHolder.userName.setText(contactBean.name);
        viewHolder.userName.setTag(contactBean);
        if(mIsSeletorMode)
        { //是否显示复选框
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            //按联系人id查找是否已被选中
            ContactBean tempContactBean = mSeletorReceiver.get(contactBean.id);
            viewHolder.checkBox.setTag(contactBean); //将ContactBean存到checkBox中
            // The listener is attached before setChecked, so restoring a recycled row's state also
            // runs it: a selected contact is put back unchanged, an unselected one is removed as a
            // no-op, and mCallback is notified either way.
            viewHolder.checkBox.setOnCheckedChangeListener(checkboxChangeListener);
            viewHolder.checkBox.setChecked(tempContactBean != null);
        }
        else
        {
            viewHolder.checkBox.setVisibility(View.GONE);
        }
        int contactionId = miyinUserContactIds.get(position);
        String path = mContaction.nativeGetHeadiconPath(contactionId);
        //加载头像
        Bitmap avatarBitmap = CommonUtil.roundCornerAvatarLoad(mBaseActivity, path, true);
        viewHolder.avatar.setImageBitmap(avatarBitmap);
        //获取签名
        String signatureText = mContaction.getContactionSignature(contactionId);
        // Made visible first because a recycled row may have hidden it for an earlier contact.
        viewHolder.signature.setVisibility(View.VISIBLE);
        if(TextUtils.isEmpty(signatureText))
        {
            viewHolder.signature.setVisibility(View.INVISIBLE);
        }
        else
        {
            viewHolder.signature.setText(signatureText);
        }
        if (mLocationMap != null)
        {
            LocationBean locationBean = mLocationMap.get(contactionId);
            if(locationBean != null && !TextUtils.isEmpty(locationBean.location) ) //显示地址
            {
                viewHolder.place.setVisibility(View.VISIBLE);
                viewHolder.place.setText(locationBean.location); //显示城市
                if (TextUtils.isEmpty(locationBean.distance))
                {
                    viewHolder.distance.setVisibility(View.INVISIBLE);
                }
                else
                {
                    viewHolder.distance.setVisibility(View.VISIBLE);
                    viewHolder.distance.setText(locationBean.distance);
                }
            }
            else
            {
                viewHolder.place.setVisibility(View.INVISIBLE);
                viewHolder.distance.setVisibility(View.INVISIBLE);
            }
        }
        // Contacts for which contactionIsJQr returns 1 or more get a non-clickable avatar; the
        // location pass gives them no place either.
        if (!(mContaction.contactionIsJQr(miyinUserContactIds.get(position)) >= 1))
        {
            //用户点击头像响应事件
            viewHolder.avatar.setOnClickListener(new AvatarClickListener(contactBean.id, true, ContactContentActivity.MODEL_CONTACT_INFO, mBaseActivity));
        }
        else
        {
            viewHolder.avatar.setClickable(false);
        }
        return contentView;
    }

    /**
     * Runs on whatever thread calls it: list work is handed to mHandler, while
     * CMD_UPDATE_CONTACT_OK is passed on to mCallback directly on the calling thread. Always
     * returns null.
     */
    @Override
    public Object excute(int cmdcode, Object params)
    {
        switch (cmdcode)
        {
        case CMD_SEARCH_MIYIN_CONTACTION:
            // Results arriving after the filter was cleared are dropped here, and again in the
            // Handler if the filter is cleared while the message is queued.
            if (mIsSearchMode)
            {
                Message msg = mHandler.obtainMessage();
                msg.obj = params;
                msg.what = CMD_SEARCH_MIYIN_CONTACTION;
                mHandler.sendMessage(msg);
            }
            break;
        case CMD_UPDATE_CONTACT_OK:
            mHandler.sendEmptyMessage(CMD_UPDATE_CONTACT_OK);
            if (mCallback != null)
            {
                mCallback.excute(CMD_UPDATE_CONTACT_OK, null);
            }
            break;
        }
        return null;
    }

    //过滤联系人
    public void searchContact(String textfliter)
    {
        // An empty filter leaves search mode and reloads the full list at once. When a new pass
        // starts, a pass still running is not interrupted, but since locationThread no longer
        // names it, it does not publish its map.
        if (TextUtils.isEmpty(textfliter))
        {
            mIsSearchMode = false; //不在过滤的模式
            refreshIds(mContaction.getMiyinContactionTotalIds(mIsSeletorMode == true ? 0 : 1));
            notifyDataSetChanged();
            if (MiyinApplication.isConnectService)
            {
                locationThread = new Thread(new LocationOpt());
                locationThread.start();
            }
        }
        else
        {
            // Non-empty text only starts the filter; the list changes when the result reaches the
            // Handler.
            mIsSearchMode = true;
            mSearchForFliter.searchMiyinContactForFliter(textfliter);
        }
    }

    /**
     * Stops the running pass at its next loop check; its map is still published, but no redraw is
     * posted.
     */
    public void closeLocationOpt()
    {
        canOptLocation = false;
    }

    /**
     * Interrupts the running pass, which then ends at its next sleep, and starts a new one for the
     * current id list whatever isConnectService says; when that flag is clear, the pass gives each
     * located contact the failure text.
     */
    private void freshLocation()
    {
        if (locationThread != null)
        {
            locationThread.interrupt();
        }
        canOptLocation = true;
        locationThread = new Thread(new LocationOpt());
        locationThread.start();
    }

    /**
     * Example: ids {3, 7, 9} with exclude list [7] give [3, 9]; a null array gives an empty list,
     * so getCount returns 0.
     */
    private void refreshIds(int[] tempIds)
    {
        ArrayList<Integer> tempArray = new ArrayList<Integer>();
        if (tempIds != null)
        {
            for (int id : tempIds)
            {
                if (mExcludeIds == null)
                {
                    tempArray.add(id);
                }
                else
                {
                    if (mExcludeIds.size() > 0)
                    {
                        if (!mExcludeIds.contains(id))
                        {
                            tempArray.add(id);
                        }
                    }
                    else
                    {
                        tempArray.add(id);
                    }
                }
            }
        }
        miyinUserContactIds = tempArray;
    }
    
    /**
     * One pass over the id list that fills a fresh map and only at the end replaces mLocationMap
     * with it.
     */
    private class LocationOpt implements Runnable
    {
        public void run()
        {
            HashMap<Integer, LocationBean> locationInfo = new HashMap<Integer, LocationBean>();
            try
            {
                String myLocationStr = MiyinPreference.getSelfLocation();
                String failText = mBaseActivity.getString(R.string.location_fresh_fail);
                // Walks the id list as it was when the pass began: refreshIds replaces the list
                // on the UI thread, and the refresh starts a pass of its own.
                ArrayList<Integer> ids = miyinUserContactIds;
                for (int i = 0; i < ids.size() && canOptLocation; i++)
                {
                    String location = mContaction.getContactLocation(ids.get(i));
                    // Contacts flagged by contactionIsJQr, or with no stored location, get a null
                    // entry, which getView shows as hidden place and distance.
                    if (mContaction.contactionIsJQr(ids.get(i)) >= 1 || TextUtils.isEmpty(location))
                    {
                        locationInfo.put(ids.get(i), null);
                    }
                    else
                    {
                        LocationBean tempLocBean = new LocationBean();
                        // The stored string is latitude first: "30.5,114.3" gives dLat 30.5 and
                        // dLon 114.3.
                        String[] locationStrs = location.split(",");
                        double dLon = Double.parseDouble(locationStrs[1]);
                        double dLat = Double.parseDouble(locationStrs[0]);
                        
                        if (MiyinApplication.isConnectService)
                        {
                            String[] locationStatuss = mMapUtil.getLocationText(dLon, dLat, 3);
                            if (locationStatuss != null)
                            {
                                // The last element of the returned array becomes the place text.
                                tempLocBean.location = locationStatuss[locationStatuss.length - 1];
                            }
                            else
                            {
                                tempLocBean.location = failText;
                            }
                        }
                        else
                        {
                            tempLocBean.location = failText;
                        }
                        // Distance is computed only when the user's own location is stored and the
                        // lookup did not fail; otherwise it stays null and getView hides it.
                        if (!TextUtils.isEmpty(myLocationStr) && !tempLocBean.location.equals(failText))
                        {
                            GeoPoint startPoint = mMapUtil.getGeoPoint(myLocationStr);
                            GeoPoint endPoint = mMapUtil.getGeoPoint(dLon, dLat);
                            float result = mMapUtil.getDistance(startPoint, endPoint);
                            tempLocBean.distance = mMapUtil.getDistanceText(result);
                        }
                        if (i < ids.size())
                        {
                            locationInfo.put(ids.get(i), tempLocBean);
                        }
                    }
                    // Short pause between contacts; an interrupt from freshLocation surfaces here
                    // as InterruptedException, which ends the loop while still running the finally
                    // block.
                    Thread.sleep(20);
                }
            }
            catch (InterruptedException e)
            {
                Log.e("ContactFavoritesAdapter", e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                // Only the latest pass publishes its map and clears the field; a pass that a newer
                // one replaced (and freshLocation interrupted) leaves both to it.
                if (locationThread == Thread.currentThread())
                {
                    mLocationMap = locationInfo;
                    locationThread = null;
                    // After closeLocationOpt the map is kept, but no redraw is posted.
                    if (canOptLocation)
                    {
                        Message msg = mHandler.obtainMessage();
                        msg.what = LOCATION_OPT;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * 联系人被选中点击复选框的时候的监听，用于在点击屏幕下一步之时，进行复选处理
     */
    private CompoundButton.OnCheckedChangeListener checkboxChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked)
        {
            ContactBean bean = (ContactBean) buttonView.getTag();
            // Example with mMaxCount 5 and five entries: ticking a sixth contact shows the tip and
            // unticks the box, which runs this listener again with isChecked false; that removes
            // nothing and notifies mCallback before the first call returns. Ticking a contact
            // already in the map skips the cap.
            if(isChecked)
            {
                //判断要是发布的人数
                if(!mSeletorReceiver.containsKey(bean.id) && mSeletorReceiver.size() >= mMaxCount)
                {
                    Toast.makeText(mBaseActivity,
                            mBaseActivity.getString(R.string.receiveManCountTip1, mMaxCount), 
                            Toast.LENGTH_LONG).show();
                    buttonView.setChecked(false); //超过发布的人数时，取消当前所点击联系人的勾选
                    return;
                }
                mSeletorReceiver.put(bean.id, bean);
            }
            else
            {
                mSeletorReceiver.remove(bean.id);
            }
            if(mCallback != null)
            {
                mCallback.excute(CMD_CONTACT_CHECKBOX_SELECT, null);
            }
        }
    };
}
