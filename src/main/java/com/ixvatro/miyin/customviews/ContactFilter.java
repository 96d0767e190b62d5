package com.ixvatro.miyin.customviews;

import android.widget.Filter;

import com.ixvatro.Contaction;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.Log;

/**
 * Filters contacts by a pinyin query string and hands the matching contact ids to the callback.
 */
public class ContactFilter extends Filter {
    private static final String TAG = "ContactFilter";

    Contaction mContaction ;
    ICallBackListener mCallBackListener;
    int mIsDistinct;
    /**
     * 创建一个新的ContactFilter。
     * @param contaction
     */
    public ContactFilter (Contaction contaction , ICallBackListener callBackListener , int isDistinct)
    {
        mContaction = contaction;
        mCallBackListener = callBackListener;
        mIsDistinct = isDistinct;
    }

    /**
     * 获取搜索结果
     * 
     * @param constraint
     *            搜索字符串
     * @return 搜索结果集合
     */
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // NOTE: this function is *always* called from a background thread, and
        // not the UI thread.
        Log.d(TAG, "performFiltering:"+constraint);
        final FilterResults filterResults = new FilterResults();
        // The id array must not be null, since its length becomes the count.
        final int[] matchContactId = mContaction.getContactionIdsByPingYin(constraint == null ? null : constraint.toString(), mIsDistinct);
        filterResults.count = matchContactId.length;
        filterResults.values = matchContactId;
        return filterResults;
    }

    /**
     * 得到搜索的结果，然后根据搜索的结果去改变原来的数据与界面
     * 
     * @param constraint
     *            搜索的字符串
     */
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Log.d(TAG, "publishResults count:"+results.count);
        // Runs on the UI thread. It sends code 200 with the id array, then code 202 with the query
        // text; a null constraint sends only 200.
        if(mCallBackListener != null)
        {
            mCallBackListener.excute(ICallBackListener.CMD_CONTACT_FILTER, results.values);
            
            if(constraint != null)
            {
                mCallBackListener.excute(ICallBackListener.CMD_CONTACT_FILTER_STRING, constraint.toString());
            }
        }
    }

}
