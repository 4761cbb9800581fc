/*
 * Shows cart items as list rows with name, size, price, a quantity counter and a thumbnail, and
 * lets the user change quantities in place. Prices arrive as strings with currency prefixes; these
 * are stripped and the rest parsed as whole numbers, and a positive discount below the price is
 * subtracted to give the unit price used for cart updates. The plus and minus handlers read the
 * count from the row's own TextView, update the shared Common.mycarts, and refresh whichever
 * screen Common.curr_activity names (1, 2 or 3). Images come from the AQuery file cache when
 * present, otherwise from the server.
 */
package com.obvivo.zennezo.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zennezo.CategoryActivity;
import com.zennezo.Common;
import com.zennezo.R;
import com.zennezo.SearchActivity;
import com.zennezo.Utils.Constant;
import com.obvivo.zennezo.model.Item;

import java.io.File;
import java.util.ArrayList;

public class Cart_item_list_adapter extends BaseAdapter {
    private ArrayList<Item> mStringList = new ArrayList<Item>();
    private LayoutInflater mInflater;
    Context context;
    Activity activity;

    public Cart_item_list_adapter(ArrayList<Item> data, Context _context, Activity _activity) {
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

    public View getView(int position, View row, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is given; its ten child views are found
        // once and stored in the tag.
        if (row == null) {
            row = this.mInflater.inflate(R.layout.product_list_item, null);
            holder = new ViewHolder();
            holder.pr_name = (TextView) row.findViewById(R.id.pr_name);
            holder.pr_size = (TextView) row.findViewById(R.id.pr_quantity);
            holder.pr_price = (TextView) row.findViewById(R.id.pr_price);
            holder.pr_discounted_price = (TextView) row.findViewById(R.id.pr_discounted_price);
            holder.pr_qn = (TextView) row.findViewById(R.id.order_quantity);
            holder.pr_image = (ImageView) row.findViewById(R.id.pr_image);
            holder.plus = (Button) row.findViewById(R.id.plus_button_b);
            holder.plus_layout = (RelativeLayout) row.findViewById(R.id.plus_button);
            holder.minus = (Button) row.findViewById(R.id.minus_button_b);
            holder.minus_layout = (RelativeLayout) row.findViewById(R.id.minus_button);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        AQuery aq = new AQuery(row);
        final Item item = mStringList.get(position);
        aq.id(holder.pr_name).text(item.get_item_name());
        aq.id(holder.pr_price).text(" \u20B9"+item.get_price().replace("Rs. ","").replace("MRP: ","").trim());
        aq.id(holder.pr_size).text(item.get_quantity());
        // The starting count comes from the shared cart rather than from the Item, so it matches
        // whatever Common.mycarts holds when the row is bound.
        int pre_qn_number = Common.mycarts.get_item_qn(item.get_item_id());
        holder.pr_qn.setText(""+pre_qn_number);
        // Both strings must reduce to plain integers once the "Rs. " and "MRP: " prefixes are
        // removed; a decimal or empty value makes parseInt throw NumberFormatException here.
        final int item_price_float_temp = Integer.parseInt(item.get_price().replace("Rs. ","").replace("MRP: ","").trim());
        final int item_discount_float = Integer.parseInt(item.get_discount().replace("Rs. ","").replace("MRP: ","").trim());
        int final_price;
        // The discount is an absolute amount: price 120 with discount 20 strikes out 120 and shows
        // 100, while a discount of 0, or of 120 or more, shows the plain price.
        if(item_discount_float>0&&item_discount_float<item_price_float_temp){
            aq.id(holder.pr_price).text(" \u20B9"+item.get_price().replace("Rs. ","").replace("MRP: ","").trim());
            holder.pr_price.setPaintFlags(holder.pr_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.pr_price.setTextColor(Color.parseColor("#c3c3c3"));
            final_price= item_price_float_temp-item_discount_float;
            aq.id(holder.pr_discounted_price).visibility(View.VISIBLE).text(" \u20B9"+final_price);
        }
        else{
            final_price = item_price_float_temp;
            // Setting the flags outright, rather than clearing one bit, removes any strike-through
            // left on a recycled row by a discounted item, and the color line resets its grey.
            holder.pr_price.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            holder.pr_price.setTextColor(Color.parseColor("#000000"));
            aq.id(holder.pr_price).text(" \u20B9"+item.get_price().replace("Rs. ","").replace("MRP: ","").trim());
            aq.id(holder.pr_discounted_price).visibility(View.GONE);
        }

        // The discounted unit price, not the list price, is what both handlers add to or subtract
        // from the cart.
        final int item_price_float = final_price;

        final int item_id = item.get_item_id();

        final ViewHolder holder1 = holder;

        View.OnClickListener pb = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is read back from the displayed text, so the view holds the current
                // quantity between binds.
                int qn_numbers = Integer.parseInt(holder1.pr_qn.getText().toString());
                // Increments stop at the item's max stock; with a maximum of 5, a press at 5 does
                // nothing.
                if (qn_numbers < item.get_max_stock()) {
                    qn_numbers++;
                    holder1.pr_qn.setText("" + qn_numbers);
                    // Values 3, 1 and 2 pick the screen to update; with any other value only the
                    // displayed count changes.
                    if (Common.curr_activity == 3) {
                        SearchActivity.add_amount_to_cart(item_price_float, item_id, qn_numbers, item, 0);
                    } else if (Common.curr_activity == 1) {
                        CategoryActivity.valueAdapter.notifyDataSetChanged();
                        Common.mycarts.add_amount(item_price_float, item_id, qn_numbers, item);
                        CategoryActivity.UpdateOnCartBar();
                        if (Common.mycarts.get_total_amount() > 0)
                            CategoryActivity.cart_layout.setVisibility(View.VISIBLE);
                    } else if (Common.curr_activity == 2) {
                        Common.mycarts.add_amount(item_price_float, item_id, qn_numbers, item);
                        CategoryActivity.update_layout();

                    }
                }
            }
        };
        View.OnClickListener mb = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int qn_numbers = Integer.parseInt(holder1.pr_qn.getText().toString());
                // A press at zero is ignored, so the count never goes below zero.
                if (qn_numbers > 0) {
                    qn_numbers--;
                    // Reaching zero rebinds the whole list through notifyDataSetChanged.
                    if(qn_numbers==0){
                        notifyDataSetChanged();
                    }
                    holder1.pr_qn.setText("" + qn_numbers);
                    if (Common.curr_activity == 3) {
                        SearchActivity.minus_amount_to_cart(item_price_float, item_id, qn_numbers, item, 0);
                    } else if (Common.curr_activity == 1) {
                        CategoryActivity.valueAdapter.notifyDataSetChanged();
                        CategoryActivity.mSearchNFilterLv.setAdapter(CategoryActivity.valueAdapter);
                        Common.mycarts.minus_amount(item_price_float, item_id, qn_numbers, item);
                        CategoryActivity.UpdateOnCartBar();

                    } else if (Common.curr_activity == 2) {
                        Common.mycarts.minus_amount(item_price_float, item_id, qn_numbers, item);
                        CategoryActivity.update_layout();
                    }
                }
            }
        };

        // The button and its surrounding layout share each handler, so a tap on either area makes
        // the same change.
        holder.plus_layout.setOnClickListener(pb);
        holder.plus.setOnClickListener(pb);
        holder.minus_layout.setOnClickListener(mb);
        holder.minus.setOnClickListener(mb);

        String link = item.get_image();

        // The stored image path has "zenneZoApp/" replaced by "/" and "/m/" by "/s/", then is
        // appended to the server base address.
        String url = Constant.SERVER_URL+(link.replace("zenneZoApp/","/").replace("/m/","/s/"));

        // A file already in the AQuery cache lets the image load without a network request.
        File file = aq.getCachedFile(url);

        if (file == null) {
            // Loads with memory and file caching on, target width 0, and cart_icon2 as the
            // fallback when the download fails.
            aq.id(holder.pr_image).visibility(View.VISIBLE).image(url, true, true, 0, R.drawable.cart_icon2).backgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            // The cached file is decoded with a target width of 200.
            aq.id(holder.pr_image).image(file, 200).backgroundColor(Color.parseColor("#FFFFFF"));
        }
        return row;
    }

    private class ViewHolder {
        TextView pr_name, pr_size, pr_price, pr_qn,pr_discounted_price;
        ImageView pr_image;
        Button plus, minus;
        RelativeLayout minus_layout, plus_layout;
    }
}
