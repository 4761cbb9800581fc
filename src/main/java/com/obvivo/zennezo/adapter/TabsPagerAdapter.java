/*
 * Supplies one SubCatFragment per subcategory of the category in Common.category, passing each
 * subcategory's id in the fragment arguments under "object". getCount reads the same list, so the
 * number of pages follows Common.category.
 */
package com.obvivo.zennezo.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.google.analytics.tracking.android.MapBuilder;
import com.zennezo.Common;
import com.zennezo.SubCatFragment;
import com.obvivo.zennezo.model.SubCategory;

import java.util.ArrayList;

public class TabsPagerAdapter extends FragmentPagerAdapter {
	 
    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }
 
    @Override
    public Fragment getItem(int index) {
    	ArrayList<SubCategory> cat_list = Common.category.get_subCatList();
    	// Positions outside the list give null. Each fragment created here also sends an analytics
    	// event named after its subcategory.
    	if(index < cat_list.size() && index >= 0){
    		SubCategory sub_cat = cat_list.get(index);
    		Fragment fragment = new SubCatFragment();
            Bundle args = new Bundle();
            args.putInt("object", sub_cat.get_id());
            Common.easyTracker.send(MapBuilder
            	      .createEvent(sub_cat.get_name()+" Page", "OnClick",
            	          "btnAdd", null)
            	      .build());
            fragment.setArguments(args);
    		return fragment;
    	}else{
    		return null;
    	}
    }
 
    @Override
    public int getCount() {
        // get item count - equal to number of tabs
        return Common.category.get_subCatList().size();
    }
 
}
