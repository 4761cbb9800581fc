/*
 * Binds stored address strings to list rows, turning each ':::'-separated value into one readable
 * line with an edit button. Rows are recycled through a ViewHolder kept in the view tag, so every
 * getView call rebinds both the text and the click handler. On click, the split fields and the
 * untouched stored string go to either the profile screen or the checkout screen, chosen by
 * Common.curr_activity at that moment.
 */
package com.obvivo.zennezo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zennezo.CheckoutActivity;
import com.zennezo.Common;
import com.zennezo.ProfileFragment;
import com.zennezo.R;

import java.util.ArrayList;
import java.util.Arrays;

public class Address_list_adapter extends BaseAdapter {
    private ArrayList<String> mStringList = new ArrayList<String>();
    private LayoutInflater mInflater;
    Context context;
    Activity activity;

    public Address_list_adapter(ArrayList<String> data, Context _context, Activity _activity) {
        this.mStringList = data;
        this.mInflater = LayoutInflater.from(_context);
        this.context = _context;
        this.activity = _activity;
    }

    public int getCount() {
        return this.mStringList.size();
    }

    public Object getItem(int location) {
        return this.mStringList.get(location);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View row, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is passed in, and its child views are
        // looked up once and cached in the tag.
        if (row == null) {
            row = this.mInflater.inflate(R.layout.address_list_item, null);
            holder = new ViewHolder();
            holder.address_tv = (TextView) row.findViewById(R.id.address);
            holder.edit = (RelativeLayout) row.findViewById(R.id.edit_address);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        AQuery aq = new AQuery(row);

        String address = mStringList.get(position);
        // keep trailing empty parts so an address always yields all its fields
        String[] address_parts = address.split(":::", -1);
        // Only a three-part address is joined with commas, and blank later parts are skipped; e.g.
        // "12 Main St:::Block B:::" gives "12 Main St, Block B".
        if(address_parts.length == 3){
            address = address_parts[0];
            for(int i=1;i<3;i++){
                if(!address_parts[i].trim().equals(""))
                    address = address+", "+address_parts[i];
            }
        }

        // With any other part count the separators are simply deleted, so "A:::B" shows as "AB"; a
        // joined address can no longer contain them, so for it this only trims.
        address = address.replaceAll(":::","").trim();

        final int final_pos = position;
        // a missing part is passed as null, which the form shows empty
        final String[] edit_parts = Arrays.copyOf(address_parts, 3);

        // The listener is set on every bind because a recycled row would otherwise keep the
        // handler, and the position, of the item it showed before.
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Value 0 routes to the profile screen and any other value to checkout; the full
                // stored string is passed as the fourth argument next to the three fields.
                if(Common.curr_activity==0) {
                    ProfileFragment.edit_address(edit_parts[0],edit_parts[1],edit_parts[2],mStringList.get(final_pos));
                }
                else{
                    CheckoutActivity.edit_address(edit_parts[0],edit_parts[1],edit_parts[2],mStringList.get(final_pos));
                }
            }
        });
        aq.id(holder.address_tv).text(address);
        return row;
    }

    private class ViewHolder {
        TextView address_tv;
        RelativeLayout edit;
    }
}
