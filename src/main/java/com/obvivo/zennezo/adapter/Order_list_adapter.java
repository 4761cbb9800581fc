/*
 * Lists past orders in a ListView. Each row shows the total, the date, the delivery address over
 * one or two lines, and a collapsible list of the ordered items. getView builds one view per
 * ordered item with buildView and places them in a hidden LinearLayout; a "View Items" link
 * toggles that list. buildView works out each item's discounted unit price and line total from its
 * price, discount and ordered quantity.
 */
package com.obvivo.zennezo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zennezo.R;
import com.obvivo.zennezo.model.Order;
import com.obvivo.zennezo.model.Ordered_item;

import java.io.File;
import java.util.ArrayList;

public class Order_list_adapter extends BaseAdapter {

    private ArrayList<Order> mStringList = new ArrayList<Order>();
    private ArrayList<Order> mStringList_full = new ArrayList<Order>();

    private LayoutInflater mInflater;
    Context context;

    /**
     * Both list fields refer to the passed list, so reset() points back at that same list.
     */
    public Order_list_adapter(ArrayList<Order> orderList, final Context context) {

        mStringList = orderList;
        mStringList_full = orderList;

        mInflater = LayoutInflater.from(context);
        this.context = context;
    }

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


    /**
     * Inflates a fresh item view on each call, with no recycling. A line_show of true hides the
     * divider line, which getView passes for the last item only.
     */
    public View buildView(Ordered_item item, boolean line_show) {


        View item_view = mInflater.inflate(R.layout.details_list_item, null);
        String sub = "";
        // Names of 32 or more characters are cut to the first 32 plus "...", so a 40-character
        // name shows 32 characters and the dots; shorter names stay whole.
        if (item.get_item().get_item_name().length() >= 32) {
            sub = item.get_item().get_item_name().substring(0, 32) + "...";

        } else {
            sub = item.get_item().get_item_name();
        }

        AQuery aq = new AQuery(item_view);
        aq.id(R.id.p_name).text(sub);
        // These parse as floats, so decimal prices work, but any text left after stripping "Rs. "
        // and "MRP: " that is not a number makes parseFloat throw.
        float item_price= Float.parseFloat(item.get_item().get_price().replace("Rs. ","").replace("MRP: ","").trim());
        float item_discount=Float.parseFloat(item.get_item().get_discount().replace("Rs. ","").replace("MRP: ","").trim());

        // A positive discount below the price strikes through the original and shows the reduced
        // price in green. Otherwise the original shows in green and the discounted view is made
        // INVISIBLE, which keeps its space in the layout.
        if ( item_discount>0 && item_discount<item_price)
        {
            aq.id(R.id.p_price).text(" ₹" + item.get_item().get_price().replace("Rs. ","").replace("MRP: ","").trim());
            ((TextView)item_view.findViewById(R.id.p_price)).setPaintFlags(((TextView)item_view.findViewById(R.id.p_price)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            ((TextView)item_view.findViewById(R.id.p_price)).setTextColor(Color.parseColor("#c3c3c3"));

            float final_price= item_price-item_discount;
            aq.id(R.id.p_price_discounted).visibility(View.VISIBLE).text(" ₹" + final_price);
            ((TextView)item_view.findViewById(R.id.p_price_discounted)).setTextColor(Color.parseColor("#629c44"));


        }
        else {
            ((TextView)item_view.findViewById(R.id.p_price)).setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            ((TextView)item_view.findViewById(R.id.p_price)).setTextColor(Color.parseColor("#629c44"));


            aq.id(R.id.p_price).text(" ₹" + item.get_item().get_price().replace("Rs. ","").replace("MRP: ","").trim());
            aq.id(R.id.p_price_discounted).visibility(View.INVISIBLE);
        }


        if (line_show) {
            item_view.findViewById(R.id.line).setVisibility(View.GONE);
        } else {
            item_view.findViewById(R.id.line).setVisibility(View.VISIBLE);
        }

        aq.id(R.id.p_size).text(item.get_item().get_quantity());
        aq.id(R.id.number_of_product).text("" + item.get_ordered_quantity());

        // build the small-image URL from the item's image path
        String link=item.get_item().get_image();
        link="http://images.example"+link.replace("zenneZoApp/", "/").replace("/m/", "/s/");

        File file = aq.getCachedFile(link);

        // A file AQuery already has cached is shown directly at width 200; otherwise the image is
        // fetched from the link with cart_icon2 as the fallback.
        if (file == null) {
            aq.id(R.id.p_image).visibility(View.VISIBLE).image(link, true,true, 0, R.drawable.cart_icon2).backgroundColor(Color.parseColor("#FFFFFF"));

        } else {
            aq.id(R.id.p_image).visibility(View.VISIBLE).image(file, 200).backgroundColor(Color.parseColor("#FFFFFF"));


        }
        float total_price;
        // Example: price 120, discount 20, quantity 3 gives 300; a discount outside that range takes nothing off.
        total_price = (item_discount>0 && item_discount<item_price ? item_price-item_discount : item_price) * item.get_ordered_quantity();

        // show whole totals without a decimal part
        int tp =(int) total_price ;
        // The cast drops any fraction; if nothing was lost the int is shown, so 300.0 prints as
        // "₹300" rather than "₹300.0", while 12.5 stays "₹12.5".
        if (tp == total_price)
        {
            aq.id(R.id.total_price).text("₹" + tp);
        }
        else {
            aq.id(R.id.total_price).text("₹" + total_price);
        }

        return item_view;

    }


    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Rows are recycled: the layout is inflated and its views looked up only when there is no
        // convertView, then cached on the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.order_list_item, null);
            holder = new ViewHolder();

            holder.total_amount_tv = (TextView) convertView.findViewById(R.id.total_amount_past_order);
            holder.date_of_order_tv = (TextView) convertView.findViewById(R.id.date_of_order);
            holder.address_tv = (TextView) convertView.findViewById(R.id.address);
            holder.address2_tv = (TextView) convertView.findViewById(R.id.address2);
            holder.view_items = (TextView) convertView.findViewById(R.id.view_all_items);
            holder.lv = (LinearLayout) convertView.findViewById(R.id.past_ordered_items_layout);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        AQuery aq = new AQuery(convertView);
        final Order item = mStringList.get(position);
        aq.id(holder.total_amount_tv).text(" ₹" + item.get_total_amount());
        aq.id(holder.date_of_order_tv).text(item.get_date());

        // first two address parts go on the first line, the rest on the second
        String[] addresses = item.get_address().split(",");
        String address1 = "";
        String address2 = "";

        for (int i = 0; i < addresses.length; i++) {
            if (i < 2) {
                if (address1.equals("")) {

                    address1 = addresses[i].trim();
                } else

                {
                    address1 = address1 + ", " + addresses[i].trim();
                }
            } else {
                if (address2.equals("")) {

                    address2 = addresses[i].trim();
                } else

                {
                    address2 = address2 + ", " + addresses[i].trim();
                }

            }
        }


        aq.id(holder.address_tv).text(address1);
        if (!address2.equals("")) {
            aq.id(holder.address2_tv).text(address2).visibility(View.VISIBLE);

        } else {
            aq.id(holder.address2_tv).gone();
        }

        // Clearing first matters because a recycled row still holds the previous order's item
        // views; without it, items from several orders would pile up.
        holder.lv.removeAllViews();
        for (int ii = 0; ii < item.get_items().size(); ii++) {
            // The second argument is true only for the last item, so only its divider is hidden.
            View item_view = buildView(item.get_items().get(ii), !(ii != (item.get_items().size() - 1)));
            holder.lv.addView(item_view);
        }
        // Every bind starts collapsed with the "View Items" label, so an expanded row does not
        // stay expanded after it is recycled.
        holder.lv.setVisibility(View.GONE);

        holder.view_items.setText("View Items");


        View.OnClickListener pb = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("" + item.get_items().size());
                // The list's current visibility is the toggle's only state: a visible list
                // collapses and any other state expands, with the label switched to match.
                boolean isVisible = (holder.lv.getVisibility() == View.VISIBLE) ? true : false;


                if (isVisible) {
                    holder.view_items.setText("View Items");
                    holder.lv.setVisibility(View.GONE);

                } else {
                    holder.view_items.setText("Hide Items");
                    holder.lv.setVisibility(View.VISIBLE);
                }
            }
        };


        holder.view_items.setOnClickListener(pb);


        return convertView;
    }


    private class ViewHolder {
        LinearLayout lv;
        TextView total_amount_tv, date_of_order_tv, address_tv, address2_tv, view_items;


    }
}
