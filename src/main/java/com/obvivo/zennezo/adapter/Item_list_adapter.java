/*
 * Lists products in a ListView. Each row shows the name, size, price with any discount, the
 * quantity already in the cart and an image, plus buttons that change that quantity. getView binds
 * a row from mStringList and reads the current quantity from Common.mycarts. Its click handlers
 * write each change back to the cart, then ask CategoryActivity, SubCategoryActivity and
 * OfferActivity to refresh. The quantity text on the row is the working value: each click parses
 * it, adjusts it and writes it back.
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
import android.widget.Toast;

import com.androidquery.AQuery;
import com.zennezo.CategoryActivity;
import com.zennezo.Common;
import com.zennezo.OfferActivity;
import com.zennezo.R;
import com.zennezo.SubCategoryActivity;
import com.obvivo.zennezo.model.Item;

import java.io.File;
import java.util.ArrayList;

public class Item_list_adapter extends BaseAdapter {

    private ArrayList<Item> mStringList = new ArrayList<Item>();
    private ArrayList<Item> mStringList_full = new ArrayList<Item>();
    private ArrayList<Item> mStringFilterList = new ArrayList<Item>();

    private LayoutInflater mInflater;
    Context context;
    Activity activity;

    /**
     * The passed list itself is stored in all three list fields, so they refer to one object and a
     * change to it shows through every field.
     */
    public Item_list_adapter(ArrayList<Item> itemlist, final Context context,Activity act) {
        // Take the item passed to us and copy them to our dataset
        mStringList = itemlist;
        mStringFilterList = itemlist;
        mStringList_full = itemlist;

        // Save the LayoutInflater
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = act;
    }

    /**
     * Points the visible list back at mStringList_full and redraws; given the constructor's
     * assignments, this is the same list that was passed in.
     */
    public void reset() {
        mStringList = mStringList_full;


        notifyDataSetChanged();
    }


    public int getCount() {
        return mStringList.size();
    }

    public Object getItem(int position) {
        return mStringList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Rows are recycled: a new row is inflated and its child views looked up once, then kept
        // in a ViewHolder tag that later binds reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.product_list_item, null);
            holder = new ViewHolder();

            holder.pr_name = (TextView) convertView.findViewById(R.id.pr_name);
            holder.pr_size = (TextView) convertView.findViewById(R.id.pr_quantity);
            holder.pr_price = (TextView) convertView.findViewById(R.id.pr_price);
            holder.pr_discounted_price = (TextView) convertView.findViewById(R.id.pr_discounted_price);
            holder.pr_qn = (TextView) convertView.findViewById(R.id.order_quantity);
            holder.pr_image = (ImageView) convertView.findViewById(R.id.pr_image);
            holder.plus = (Button) convertView.findViewById(R.id.plus_button_b);
            holder.plus_layout = (RelativeLayout) convertView.findViewById(R.id.plus_button);
            holder.minus = (Button) convertView.findViewById(R.id.minus_button_b);
            holder.minus_layout = (RelativeLayout) convertView.findViewById(R.id.minus_button);



            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        AQuery aq = new AQuery(convertView);
        final Item  item = mStringList.get(position);

        aq.id(holder.pr_name).text(item.get_item_name());
        aq.id(holder.pr_size).text(item.get_quantity());

        // Seeds the counter from the cart, keyed by item id, so a row scrolled back into view
        // shows what was already added.
        int pre_qn_number = Common.mycarts.get_item_qn(item.get_item_id());
        holder.pr_qn.setText("" + pre_qn_number);

        int item_price_float,item_price_float_temp;
        // Price and discount are strings that may carry a "Rs. " or "MRP: " prefix; after
        // stripping they must parse as whole numbers or parseInt throws NumberFormatException.
        item_price_float_temp  = Integer.parseInt(item.get_price().replace("Rs. ", "").replace("MRP: ", "").trim());
        int item_discount_float = Integer.parseInt(item.get_discount().replace("Rs. ", "").replace("MRP: ", "").trim());
        // A discount counts only when it is positive and below the price. Example: price 120 and
        // discount 20 strike through " ₹120", show " ₹100", and make 100 the unit price sent to
        // the cart; a discount of 0 or 120 leaves the plain price.
        if (item_discount_float > 0 && item_discount_float < item_price_float_temp) {
            aq.id(holder.pr_price).text(" ₹" + item.get_price().replace("Rs. ", "").replace("MRP: ", "").trim());
            holder.pr_price.setPaintFlags(holder.pr_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.pr_price.setTextColor(Color.parseColor("#c3c3c3"));
            int final_price = item_price_float_temp - item_discount_float;
            aq.id(holder.pr_discounted_price).visibility(View.VISIBLE).text(" ₹" + final_price);
            item_price_float = final_price;

        } else {
            item_price_float=item_price_float_temp;
            // Resetting the paint flags and colour matters because a recycled row may still carry
            // the strike-through from a discounted item.
            holder.pr_price.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            holder.pr_price.setTextColor(Color.parseColor("#000000"));
            aq.id(holder.pr_price).text(" ₹" + item.get_price().replace("Rs. ", "").replace("MRP: ", "").trim());
            aq.id(holder.pr_discounted_price).visibility(View.GONE);

        }


        // Copied to a final local so the listeners below can capture it.
        final int item_id = item.get_item_id();
        View.OnClickListener mb=new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the count from the row's text rather than from the cart, so it builds on
                // the value the last click wrote; the count never drops below 0.
                int qn_numbers = Integer.parseInt(holder.pr_qn.getText().toString());
                if (qn_numbers > 0) {
                    qn_numbers = qn_numbers - 1;

                    // Passes the unit price, item id and new quantity; the cart is updated before
                    // the screens refresh, so they see the new totals.
                    Common.mycarts.minus_amount(item_price_float, item_id, qn_numbers, item);
                    // Each refresh sits in its own try, so a failure in one does not skip the
                    // others; exceptions are dropped.
                    try {
                        CategoryActivity.update_layout();

                    } catch (Exception e) {

                    }


                    try {
                        SubCategoryActivity.update_layout();

                    } catch (Exception e) {

                    }

                    try {
                        OfferActivity.update_layout();

                    } catch (Exception e) {

                    }

                    holder.pr_qn.setText("" + qn_numbers);
                }

            }
        };

        View.OnClickListener pb=new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int qn_numbers = Integer.parseInt(holder.pr_qn.getText().toString());
                // Increments are allowed only while the count is below get_max_stock(); at the
                // limit a toast reports the maximum and nothing changes.
                if (qn_numbers < item.get_max_stock()) {
                    qn_numbers = qn_numbers + 1;

                    Common.mycarts.add_amount(item_price_float, item_id, qn_numbers, item);
                    try {
                        CategoryActivity.update_layout();

                    } catch (Exception e) {

                    }
                    try {
                        SubCategoryActivity.update_layout();

                    } catch (Exception e) {

                    }

                    try {
                        OfferActivity.update_layout();

                    } catch (Exception e) {

                    }

                    holder.pr_qn.setText("" + qn_numbers);
                } else {
                    Toast.makeText(context, "Maximum " + item.get_max_stock() + " quantity allowed.", Toast.LENGTH_SHORT).show();

                }

            }
        };


        // The button and the layout around it share one listener, so a tap on either acts the
        // same. Listeners are replaced on every bind, so a recycled row acts on its current item.
        holder.plus_layout.setOnClickListener(pb);
        holder.plus.setOnClickListener(pb);
        holder.minus_layout.setOnClickListener(mb);
        holder.minus.setOnClickListener(mb);

        // build the small-image URL from the item's image path
        String link=item.get_image();
        // A path like "zenneZoApp/m/a.jpg" becomes "/s/a.jpg" and is appended to the host
        // prefix.
        link="http://images.example"+link.replace("zenneZoApp/", "/").replace("/m/", "/s/");

        // A file AQuery already has cached is shown directly at width 200; otherwise the image is
        // fetched from the link with cart_icon2 as the fallback.
        File file = aq.getCachedFile(link);

        if (file == null) {
            aq.id(holder.pr_image).visibility(View.VISIBLE).image(link, false,true,0, R.drawable.cart_icon2).backgroundColor(Color.parseColor("#FFFFFF"));

        } else {
            aq.id(holder.pr_image).visibility(View.VISIBLE).image(file,200).backgroundColor(Color.parseColor("#FFFFFF"));


        }


        return convertView;
    }


    /**
     * Child views of one row, looked up once and held on the row's tag.
     */
    private class ViewHolder {
        Button plus, minus;
        RelativeLayout plus_layout, minus_layout;
        TextView pr_name, pr_size, pr_price, pr_discounted_price, pr_qn;
        ImageView pr_image;
    }
}
