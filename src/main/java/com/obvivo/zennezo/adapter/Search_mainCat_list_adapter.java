/*
 * Fills a product list from Item objects and lets each row change that product's quantity in the
 * shared cart in Common.mycarts. getView shows the name, size, price and current cart quantity,
 * and works out a discounted price when the discount is valid. It attaches plus and minus
 * listeners that push the new absolute quantity into the cart, then refresh the search screen and,
 * depending on Common.prev_activity, the category or subcategory screen. Rows are recycled through
 * a ViewHolder kept in the view's tag, so every shown property is set again on each call.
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
import com.zennezo.R;
import com.zennezo.SearchActivity;
import com.zennezo.SubCategoryActivity;
import com.obvivo.zennezo.model.Item;

import java.io.File;
import java.util.ArrayList;

public class Search_mainCat_list_adapter extends BaseAdapter
{
  /**
   * Holds the caller's list itself, not a copy, because the constructor assigns the reference it
   * is given.
   */
  private ArrayList<Item> mStringList = new ArrayList<Item>();
  private ArrayList<Item> mStringFilterList = new ArrayList<Item>();
  private LayoutInflater mInflater;
  Context context;
  Activity activity;
  
  public Search_mainCat_list_adapter(ArrayList<Item> arr, Context c, Activity a){
    this.mStringList = arr;
    this.mStringFilterList = arr;
    mInflater = LayoutInflater.from(c);
    this.context=c;
    this.activity=a;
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

  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
  	if (convertView == null) {
      convertView = mInflater.inflate(R.layout.product_list_item, null);
      holder = new ViewHolder();
      holder.pr_name = (TextView) convertView.findViewById(R.id.pr_name);
      holder.pr_size = (TextView) convertView.findViewById(R.id.pr_quantity);
      holder.pr_price = (TextView) convertView.findViewById(R.id.pr_price);
      holder.pr_discounted_price = (TextView) convertView.findViewById(R.id.pr_discounted_price);
      holder.pr_qn = (TextView) convertView.findViewById(R.id.order_quantity);
      holder.pr_image = (ImageView) convertView.findViewById(R.id.pr_image);
      holder.plus=(Button) convertView.findViewById(R.id.plus_button_b);
      holder.plus_layout=(RelativeLayout) convertView.findViewById(R.id.plus_button);
      holder.minus=(Button) convertView.findViewById(R.id.minus_button_b);
      holder.minus_layout=(RelativeLayout) convertView.findViewById(R.id.minus_button);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    
  	AQuery aq = new AQuery(convertView);
  	final Item item = mStringList.get(position);
    aq.id(holder.pr_name).text(item.get_item_name());
    aq.id(holder.pr_price).text(" \u20B9"+item.get_price().replace("Rs. ", "").replace("MRP: ", "").trim());
    aq.id(holder.pr_size).text(item.get_quantity());
    int pre_qn_number = Common.mycarts.get_item_qn(item.get_item_id());
    holder.pr_qn.setText(""+pre_qn_number);
    // After "Rs. " and "MRP: " are stripped, price and discount must be plain integers or parseInt
    // throws. The discount is an amount, not a percent: price "Rs. 120" with discount "20" shows
    // 120 struck through and 100 as the offer.
    int item_price_float_temp = Integer.parseInt(item.get_price().replace("Rs. ", "").replace("MRP: ", "").trim());
    int item_discount_float = Integer.parseInt(item.get_discount().replace("Rs. ", "").replace("MRP: ", "").trim());
    // A discount of zero or less, or one not below the price, counts as none; for example, price
    // 100 with discount 100 shows only 100.
    if(item_discount_float>0 && item_discount_float<item_price_float_temp){
    	aq.id(holder.pr_price).text(" \u20B9"+item.get_price().replace("Rs. ", "").replace("MRP: ", "").trim());
    	holder.pr_price.setPaintFlags(holder.pr_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		holder.pr_price.setTextColor(Color.parseColor("#c3c3c3"));
    	// This reduced value becomes the unit price the listeners send to the cart, so cart totals
    	// use the discounted price.
    	item_price_float_temp=item_price_float_temp-item_discount_float;
    	aq.id(holder.pr_discounted_price).visibility(View.VISIBLE).text(" \u20B9"+item_price_float_temp);
    }else{
    	// A recycled row may still carry the strikethrough and grey of an earlier discounted item;
    	// setting the flags to ANTI_ALIAS_FLAG alone removes the strikethrough.
    	holder.pr_price.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
    	holder.pr_price.setTextColor(Color.parseColor("#000000"));
    	aq.id(holder.pr_price).text(" \u20B9"+item.get_price().replace("Rs. ", "").replace("MRP: ", "").trim());
    	aq.id(holder.pr_discounted_price).visibility(View.GONE);
    }
    // The temp is reassigned above, so the anonymous listeners capture these final copies instead.
    final int item_price_float = item_price_float_temp;
    final int item_id = item.get_item_id();
    final ViewHolder holder1 = holder;
    
    // The listeners are rebuilt on each getView, so a recycled row's buttons act on the item it
    // now shows; setting them replaces the earlier ones.
    View.OnClickListener pb =new View.OnClickListener() {
        public void onClick(View v) {
        	// The count is read back from the row's text, which getView seeded from the cart.
        	// Below max_stock it rises by one: at a max of 10, 9 becomes 10, and the next tap only
        	// shows the toast.
        	int qn_numbers = Integer.parseInt(holder1.pr_qn.getText().toString());
        	if(qn_numbers < item.get_max_stock()){
        		qn_numbers++;
        		holder1.pr_qn.setText(""+qn_numbers);
        		Common.mycarts.add_amount(item_price_float, item_id, qn_numbers, item);
        		SearchActivity.update_layout();
        		// A prev_activity of 1 refreshes the category screen and 2 the subcategory screen;
        		// any other value refreshes only the search screen.
        		if(Common.prev_activity == 1)
        			CategoryActivity.update_layout();
        		else if(Common.prev_activity == 2)
        			SubCategoryActivity.update_layout();
        	}else{
        		Toast.makeText(context, "Maximum "+item.get_max_stock()+" quantity allowed.", Toast.LENGTH_SHORT).show();
        	}
        }
    };
    
    View.OnClickListener mb =new View.OnClickListener() {
        public void onClick(View v) {
        	int qn_numbers = Integer.parseInt(holder1.pr_qn.getText().toString());
        	// The count stops at zero. Reaching zero makes the cart drop the item and, if it was
        	// the last one for its service, that service's cart.
        	if(qn_numbers > 0){
        		qn_numbers--;
        		holder1.pr_qn.setText(""+qn_numbers);
        		Common.mycarts.minus_amount(item_price_float, item_id, qn_numbers, item);
        		SearchActivity.update_layout();
        		if(Common.prev_activity == 1)
        			CategoryActivity.update_layout();
        		else if(Common.prev_activity == 2)
        			SubCategoryActivity.update_layout();
        	}
        }
    };
    
    holder.plus_layout.setOnClickListener(pb);
    holder.plus.setOnClickListener(pb);
    holder.minus_layout.setOnClickListener(mb);
    holder.minus.setOnClickListener(mb);
	// For example, "zenneZoApp/m/a.jpg" becomes "/m/a.jpg" and then "/s/a.jpg" before the host
	// is added.
	String url, link = item.get_image();
	// switch the image path to its small-size variant
	url = "http://images.example"+link.replace("zenneZoApp/", "/").replace("/m/", "/s/");
	// A file already in AQuery's cache is loaded directly with a target width of 200. Otherwise
	// the URL is fetched with memory and file caching on, and cart_icon2 is the fallback image.
	File file = aq.getCachedFile(url);
    if(file == null){
    	aq.id(holder.pr_image).visibility(View.VISIBLE).image(url, true, true, 0, R.drawable.cart_icon2).backgroundColor(Color.parseColor("#FFFFFF"));
  	}else{
  		aq.id(holder.pr_image).visibility(View.VISIBLE).image(file, 200).backgroundColor(Color.parseColor("#FFFFFF"));
  	}
    return convertView;
  }

  private class ViewHolder {
    TextView pr_name,pr_size,pr_price,pr_discounted_price,pr_qn;
    ImageView pr_image;
    RelativeLayout plus_layout,minus_layout;
    Button plus,minus;
  }
}
