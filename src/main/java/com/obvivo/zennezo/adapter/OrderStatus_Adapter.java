/*
 * Backs a ViewPager with one OrderFragment per OrderStatus entry, and each fragment gets its page
 * index under the "object" argument. getItem records every fragment it creates in the public
 * fragment_list, so callers can reach those fragments later.
 */
package com.obvivo.zennezo.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zennezo.OrderFragment;
import com.obvivo.zennezo.model.OrderStatus;

import java.util.ArrayList;

public class OrderStatus_Adapter extends FragmentPagerAdapter {

    ArrayList<OrderStatus> orderStatusList = new ArrayList<OrderStatus>();

    public ArrayList<OrderFragment> fragment_list=new  ArrayList<OrderFragment>();


    public  OrderStatus_Adapter(FragmentManager fm,ArrayList<OrderStatus> order ){
        super(fm);
        this.orderStatusList=order;
    }

    /**
     * FragmentPagerAdapter calls this only when it holds no fragment for the page yet, and each
     * call appends one entry to fragment_list.
     */
    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;
        fragment = new OrderFragment();
        Bundle args = new Bundle();
        int a=position;
        args.putInt("object",a);
        fragment.setArguments(args);
        fragment_list.add((OrderFragment) fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return orderStatusList.size();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }



}
