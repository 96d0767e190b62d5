/*
 * Shows a five-page swipeable introduction before entering the app. initData builds one page view
 * per index with its own image and title, and initPager gives those views to a ViewPager. Swiping
 * updates the title, checks only the matching indicator toggle, and shows the enter button only on
 * the last page. Pressing the enter button finishes the screen, first opening MainTabActivity when
 * the screen was started as a first entry.
 */
package com.ixvatro.miyin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.adapter.ContactPagerAdapter;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.customviews.Skin;

/**
 * @Description:蜜音引导界面
 */
public class MiYinIntroduceActivity extends BaseActivity {
    /**
     * Extra read in initData; absent means true.
     */
    public static final String FLAG_INTO = "first";
    
    private TextView introduceTitle = null;//引导软件功能特征
    /**
     * One toggle per page, indexed the same as mPagers and introdeceTitleStr.
     */
    private ToggleButton[] mPagersSelector = null;
    private Button intoMiyinButton = null;
    private View[] mPagers = null;
    /**
     * Title for each page index, read in onPageSelected.
     */
    String[] introdeceTitleStr = null;
    /**
     * Index of the selected page; 0 until the first swipe.
     */
    private int pageIndex = 0;
    
    private boolean isFirstInto = true;

    public static void startMe(BaseActivity activity, boolean isFirstInto) {
        Intent intent = new Intent(activity, MiYinIntroduceActivity.class);
        intent.putExtra(FLAG_INTO, isFirstInto);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Skin.getLayout("introduce_main_layout"));
        initData();
        initPager();
    }

    @Override
    protected void initData() {
        // Defaults to true, so a launch that skips startMe behaves like a first entry and leads to
        // the tab screen.
        isFirstInto=getIntent().getBooleanExtra(FLAG_INTO, true);
        findViewById(Skin.getViewId("introduce_parent_layout")).setOnClickListener(mOnClickListener);
        
        // Every array here has length 5, and onPageSelected indexes all of them by the same
        // position.
        mPagersSelector = new ToggleButton[5];
        mPagersSelector[0] = (ToggleButton) findViewById(Skin.getViewId("introduce_index0"));
        mPagersSelector[1] = (ToggleButton) findViewById(Skin.getViewId("introduce_index1"));
        mPagersSelector[2] = (ToggleButton) findViewById(Skin.getViewId("introduce_index2"));
        mPagersSelector[3] = (ToggleButton) findViewById(Skin.getViewId("introduce_index3"));
        mPagersSelector[4] = (ToggleButton) findViewById(Skin.getViewId("introduce_index4"));
        introduceTitle=(TextView) findViewById(Skin.getViewId("introduce_title"));
        
        intoMiyinButton=(Button) findViewById(Skin.getViewId("into_miyin_button"));
        intoMiyinButton.setOnClickListener(mOnClickListener);
        
        mPagers = new View[5];
        introdeceTitleStr=new String[5];
        // Both bounds are checked so a size mismatch cannot overrun either array.
        for (int i = 0; i < mPagers.length && i < introdeceTitleStr.length; i++) {
            // Every page comes from the same layout; only the image and title set in the switch
            // differ.
            mPagers[i] = Skin.getLayout("introdece_page_layout");
            ImageView imageView=(ImageView) mPagers[i].findViewById(Skin.getViewId("introduce_image"));
            switch (i) {
            case 0:

                introdeceTitleStr[i]=getString(R.string.introduce_title1);
                imageView.setImageResource(Skin.getDrawableId("startintro_1"));
                break;
            case 1:

                introdeceTitleStr[i]=getString(R.string.introduce_title2);
                imageView.setImageResource(Skin.getDrawableId("startintro_2"));
                break;
            case 2:

                introdeceTitleStr[i]=getString(R.string.introduce_title3);
                imageView.setImageResource(Skin.getDrawableId("startintro_3"));
                break;
            case 3:

                introdeceTitleStr[i]=getString(R.string.introduce_title4);
                imageView.setImageResource(Skin.getDrawableId("startintro_4"));
                break;
            case 4:

                introdeceTitleStr[i]=getString(R.string.introduce_title5);
                imageView.setImageResource(Skin.getDrawableId("startintro_5"));
                break;

            default:
                break;
            }
        }
        // Matches the initial title to page 0, where the pager starts.
        introduceTitle.setText(introdeceTitleStr[0]);
    }

    @Override
    protected void onViewClick(View v) {
        int viewId=v.getId();
        if (viewId==Skin.getViewId("into_miyin_button")) {
            // When false, finish simply returns to whichever screen opened the introduction.
            if (isFirstInto) {
                simpleStartActivity(MainTabActivity.class);
            }
            finish();
        }
        
    }
    
    private void initPager() {
        ViewPager myViewPager = (ViewPager) findViewById(Skin.getViewId("viewpagerLayout"));
        // The adapter shows the page views built in initData, in array order.
        myViewPager.setAdapter(new ContactPagerAdapter(mPagers));
        myViewPager.setCurrentItem(0);
        // pageIndex is still 0 here, so the first toggle starts checked.
        mPagersSelector[pageIndex].setChecked(true);

        myViewPager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                //当页面切换后,且动画执行完成,当前的界面Title内容作相应修改
                introduceTitle.setText(introdeceTitleStr[position]);
                // Checks only the toggle at position and unchecks the rest.
                for (int i = 0; i < mPagersSelector.length; i++) {
                    if (i == position) {
                        mPagersSelector[i].setChecked(true);
                    } else {
                        mPagersSelector[i].setChecked(false);
                    }
                    pageIndex = position;
                    // The enter button appears only on the last page. For example, position 4
                    // equals length 5 minus 1 and shows it; swiping back to 2 hides it again.
                    if (pageIndex==mPagersSelector.length-1) {
                        intoMiyinButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        intoMiyinButton.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }
}
