/*
 * Serves a fixed array of already-built page views to a ViewPager, adding a page when it is shown
 * and removing it when it leaves, with no state saved.
 */
package com.ixvatro.miyin.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ContactPagerAdapter extends PagerAdapter
{
    /**
     * Pages are reused by index for the adapter's whole life, and getCount follows the array
     * length.
     */
    View[] mPagers;

    public ContactPagerAdapter(View[] pagers)
    {
        mPagers = pagers;
    }

    @Override
    public void destroyItem(View container, int position, Object object)
    {
        ((ViewPager) container).removeView(mPagers[position]);
    }

    @Override
    public void finishUpdate(View container)
    {
        
    }

    @Override
    public int getCount()
    {
        return mPagers.length;
    }

    @Override
    public Object instantiateItem(View container, int position)
    {
        ((ViewPager) container).addView(mPagers[position], 0);
        return mPagers[position];
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // An identity check is enough because instantiateItem returns the page view itself as its
        // key.
        return view==object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
        
    }

    @Override
    public Parcelable saveState()
    {
        return null;
    }

    @Override
    public void startUpdate(View container)
    {
        
    }
}
