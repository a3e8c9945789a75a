/*
 * Full-screen image pager that takes image URLs, matching message ids, a start index, a load type,
 * a forward flag and an optional CollectShare from the launching intent. It shows one
 * ViewImageFragment per URL in a HackyViewPager and passes these values to each page. A text
 * indicator shows the one-based page number over the total, and the current page is saved across
 * recreation.
 */
package com.selmelia.weike.android.activity.viewimage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.selmelia.weike.android.R;
import com.selmelia.weike.android.entity.CollectShare;
import com.selmelia.weike.android.view.HackyViewPager;

public class ViewImageActivity extends FragmentActivity {
  
  	public static final String EXTRA_IMAGE_INDEX = "image_index";
  	public static final String EXTRA_IMAGE_URLS = "image_urls";
  	public static final String EXTRA_MSG_IDS = "msg_ids";
  	
  	/**
  	 * 是否允许转发
  	 */
  	private boolean forwardEnable = true;
  	
  	/**
  	 * Stays null unless the intent carries EXTRA_COLLECT_OBJ, and is handed unchanged to every
  	 * page fragment.
  	 */
  	private CollectShare collectShare = null;

  	/**
  	 * 图片加载类型, 由PARAM_LOADTYPE传入
  	 */
  	public static final int LOADTYPE_SHARE_SELECTED_IMAGE = 1;
  	public static final int LOADTYPE_SHARE_CLASSCIRCLE_IMAGE = 2;
  	public static final int LOADTYPE_SHARE_CLASSCIRCLE_LOCAL_IMAGE = 3;
  	public static final int LOADTYPE_CHAT = 4;
  	public static final String PARAM_LOADTYPE = "param.loadtype";
  	/**
  	 * Set from PARAM_LOADTYPE, or 0 when that extra is absent, which matches none of the LOADTYPE_
  	 * constants.
  	 */
  	private int loadType;

    private HackyViewPager viewPager;

    private int pagerPosition;
    private TextView indicator;
    
  	public static final String EXTRA_COLLECT_OBJ = "EXTRA_COLLECT_OBJ";
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_pager);

        Intent intent = getIntent();
        // Defaults to 0, the first image, when no index is given.
        pagerPosition = intent.getIntExtra(EXTRA_IMAGE_INDEX, 0);
        String[] urls = intent.getStringArrayExtra(EXTRA_IMAGE_URLS);
        String[] ids = intent.getStringArrayExtra(EXTRA_MSG_IDS);
        loadType = intent.getIntExtra(PARAM_LOADTYPE, 0);
        this.forwardEnable = intent.getBooleanExtra("forward_enable", true);
        if(intent.hasExtra(EXTRA_COLLECT_OBJ)){
        	this.collectShare = (CollectShare) intent.getSerializableExtra(EXTRA_COLLECT_OBJ);
        }

        viewPager = (HackyViewPager) findViewById(R.id.pager);
        indicator = (TextView) findViewById(R.id.indicator);

        PagerAdapter pagerAdapter = 
        		new ImagePagerAdapter(getSupportFragmentManager(), urls, ids);
        viewPager.setAdapter(pagerAdapter);
        // The format string gets a page number and a count, e.g. 1 and 5 for five images.
        indicator.setText(getString(R.string.viewpager_indicator, 1,
				viewPager.getAdapter().getCount()));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// position is zero-based, so position 2 of five images shows as 3 and 5.
				indicator.setText(getString(R.string.viewpager_indicator, position+1,
						viewPager.getAdapter().getCount()));
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

        if (savedInstanceState != null) {
            // A saved position overrides the intent's index, so recreating the activity keeps the
            // page the user was on.
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        viewPager.setCurrentItem(pagerPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, viewPager.getCurrentItem());
    }

    private static final String STATE_POSITION = "STATE_POSITION";

    /**
     * FragmentStatePagerAdapter keeps only the saved state of pages that move away, so a long list
     * does not hold every fragment in memory.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public String[] fileList;
        public String[] ids;

        public ImagePagerAdapter(FragmentManager fm, String[] fileList, String[] ids) {
            super(fm);
            this.fileList = fileList;
            this.ids = ids;
        }

        @Override
        public int getCount() {
            // A missing URL array gives zero pages instead of failing.
            return fileList == null ? 0 : fileList.length;
        }

		@Override
		public Fragment getItem(int position) {
        	String imageUrl = fileList[position];
        	String msgId = "";
        	// ids may be missing or shorter than the URLs; e.g. with 3 URLs and 2 ids, position 2
        	// gets an empty message id.
        	if(ids != null && ids.length > position){
        		msgId = ids[position];
        	}
			return ViewImageFragment.newInstance(imageUrl, msgId, loadType, collectShare, forwardEnable);
		}

    }

}
