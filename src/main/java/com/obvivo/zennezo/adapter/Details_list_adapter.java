/*
 * Binds cart items to read-only rows, each showing the item's image, a shortened name, its size
 * and its unit price (struck through with the discounted price beside it when a valid discount
 * applies). Each row also shows the quantity held in Common.mycarts and the line total. Found
 * views are cached in a ViewHolder stored as the row's tag, and each row is disabled with no click
 * listener.
 */
package com.obvivo.zennezo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zennezo.Common;
import com.zennezo.R;
import com.obvivo.zennezo.model.Item;

import java.io.File;
import java.util.ArrayList;

public class Details_list_adapter extends BaseAdapter {

    private ArrayList<Item> mStringList = new ArrayList<Item>();
    private LayoutInflater mInflater;


    public Details_list_adapter(ArrayList<Item> mStringList, Context context) {
        this.mStringList = mStringList;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mStringList.size();
    }

    @Override
    public Object getItem(int position) {
        return mStringList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the row's views so that a recycled row skips the findViewById lookups.
     */
    private class ViewHolder{

        ImageView p_image;
        TextView p_name, p_price, p_size, total_price, number_of_product;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.details_list_item, null);
            holder = new ViewHolder();
            holder.p_image = (ImageView) convertView.findViewById(R.id.p_image);
            holder.p_name = (TextView) convertView.findViewById(R.id.p_name);
            holder.p_price = (TextView) convertView.findViewById(R.id.p_price);
            holder.p_size = (TextView) convertView.findViewById(R.id.p_size);
            holder.total_price = (TextView) convertView.findViewById(R.id.total_price);
            holder.number_of_product  = (TextView) convertView.findViewById(R.id.number_of_product);
            convertView.setTag(holder);
        }
        else
            holder= (ViewHolder) convertView.getTag();

        // Rows are disabled and their click listener cleared, so a tap on a row does nothing.
        convertView.setEnabled(false);
        convertView.setOnClickListener(null);
        final AQuery aq = new AQuery(convertView);

        final Item item;
        item = mStringList.get(position);

        String sub;
        // Names of 32 or more characters are cut to the first 32 and followed by "..."; a name of
        // exactly 32 characters also gets the "...".
        if(item.get_item_name().length() >= 32){
            sub = item.get_item_name().substring(0,32) + "...";
        }
        else{
            sub = item.get_item_name();
        }

        // Prices stay as floats here, unlike the category tiles, so "Rs. 120.50" with a discount
        // of 20 gives a final price of 100.5.
        float item_price_float_temp = Float.parseFloat(item.get_price().replace("Rs. ","").replace("MRP: ","").trim());

        float final_price = item_price_float_temp;
        float item_discount_float = Float.parseFloat(item.get_discount().replace("Rs. ","").replace("MRP: ","").trim());

        // A discount counts only when it is positive and below the price.
        if( item_discount_float >0 && item_discount_float < item_price_float_temp){
            aq.id(R.id.p_price).text(" ₹" + item.get_price().replace("Rs. ", "").replace("MRP: ", "").trim());
            ((TextView) convertView.findViewById(R.id.p_price)).setPaintFlags(((TextView) convertView.findViewById(R.id.p_price)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            ((TextView) convertView.findViewById(R.id.p_price)).setTextColor(Color.parseColor("#c3c3c3"));

            final_price =item_price_float_temp - item_discount_float;
            aq.id(R.id.p_price_discounted).visibility(View.VISIBLE).text(" ₹"+final_price);
            ((TextView) convertView.findViewById(R.id.p_price_discounted)).setTextColor(Color.parseColor("#629c44"));

        }
        else{
            ((TextView) convertView.findViewById(R.id.p_price)).setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            ((TextView) convertView.findViewById(R.id.p_price)).setTextColor(Color.parseColor("#629c44"));

            aq.id(R.id.p_price).text(" ₹" + item.get_price().replace("Rs. ", "").replace("MRP: ", "").trim());
            // INVISIBLE, unlike GONE, keeps the discounted label's space, so row layout stays the
            // same whether or not a discount applies.
            aq.id(R.id.p_price_discounted).visibility(View.INVISIBLE);
        }

        final float item_price_float = final_price;

        aq.id(holder.p_name).text(sub);
        aq.id(holder.p_size).text(item.get_quantity());
        // The displayed quantity is read from the cart on every bind, so it follows cart changes
        // once the list is redrawn.
        aq.id(holder.number_of_product).text("" + Common.mycarts.get_item_qn(item.get_item_id()));

        String link = item.get_image();
        // Use the small-size variant of the product image
        String url = "http://images.example" + link.replace("zenneZoApp/","/").replace("/m/","/s/");

        File file = aq.getCachedFile(url);
        if(file == null){


            aq.id(holder.p_image).visibility(View.VISIBLE).image(url, true, true, 0, R.drawable.cart_icon2)
                    .backgroundColor(Color.parseColor("#FFFFFF"));

        } else {
            aq.id(holder.p_image).visibility(View.VISIBLE).image(file,200)
                    .backgroundColor(Color.parseColor("#FFFFFF"));

        }

        // The line total is the discounted unit price times the cart quantity; a whole value such
        // as 100.0 × 3 shows as "₹300", while 12.5 × 3 shows as "₹37.5".
        float total_price = item_price_float * Common.mycarts.get_item_qn(item.get_item_id());
        int tp = (int)total_price;
        if(tp == total_price){
            aq.id(holder.total_price).text("₹" + tp);
        }
        else {
            aq.id(holder.total_price).text("₹" + total_price);
        }

        return convertView;
    }

}
