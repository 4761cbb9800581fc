package com.obvivo.zennezo.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zennezo.R;
import com.obvivo.zennezo.model.Service;

import java.io.File;
import java.util.ArrayList;

/**
 * Tiles of the home grid, one per service: its image and name, and a "Coming Soon" mark when the
 * service is not open yet (get_status() != 1). Taps are handled by HomeFragment.
 */
public class HomeAdapter extends BaseAdapter {

    private ArrayList<Service> mServiceList = new ArrayList<Service>();
    private LayoutInflater mInflater;

    /**
     * The list is kept as passed, not copied.
     */
    public HomeAdapter(ArrayList<Service> serviceList, Activity activity) {
        this.mServiceList = serviceList;
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return mServiceList.size();
    }

    @Override
    public Object getItem(int position) {
        return mServiceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.home_grid_item, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.home_item_name);
            holder.image = (ImageView) convertView.findViewById(R.id.home_item_image);
            holder.coming_soon = (TextView) convertView.findViewById(R.id.home_item_coming_soon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Service service = mServiceList.get(position);
        AQuery aq = new AQuery(convertView);
        aq.id(holder.name).text(service.get_name());

        // Set on every bind, since a recycled tile keeps the mark of the service it showed before.
        if (service.get_status() != 1) {
            holder.coming_soon.setVisibility(View.VISIBLE);
        } else {
            holder.coming_soon.setVisibility(View.GONE);
        }

        // Service images are paths on the shop's host, as HomeFragment loads the offer banner.
        String url = "http://shop-api.example" + service.get_image();
        File file = aq.getCachedFile(url);
        if (file == null) {
            aq.id(holder.image).visibility(View.VISIBLE).image(url, true, true, 0, R.drawable.cart_icon2).backgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            aq.id(holder.image).visibility(View.VISIBLE).image(file, 200).backgroundColor(Color.parseColor("#FFFFFF"));
        }

        return convertView;
    }

    private class ViewHolder {
        TextView name, coming_soon;
        ImageView image;
    }
}
