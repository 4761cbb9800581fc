/*
 * Binds each category to a row that shows its name, a "view more" button and up to six item tiles.
 * Each tile shows the item's image, name, size, price (struck through when a valid discount
 * applies) and a badge with the quantity already held in the shared cart, Common.mycarts. Tapping
 * a tile fills the static popup views of CategoryActivity and rewires that popup's plus, minus and
 * add buttons for the tapped item. The add button writes the quantity change into the cart and
 * then refreshes the activity's cart bar and layout, so CategoryActivity's static views must exist
 * before any tile is tapped.
 */
package com.obvivo.zennezo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.zennezo.CategoryActivity;
import com.zennezo.Common;
import com.zennezo.R;
import com.zennezo.SubCategoryActivity;
import com.obvivo.zennezo.model.Category;
import com.obvivo.zennezo.model.Item;

import java.io.File;
import java.util.ArrayList;

/**
 * Row views are looked up again on every bind, and every bind installs fresh click listeners that
 * capture that row's category and items.
 */
public class Category_list_adapter extends BaseAdapter {

    /**
     * The context serves the input-method service, Toasts and Intent creation, while the activity
     * supplies window focus, navigation and transition animations.
     */
    Context context;
    Activity activity;
    /**
     * The constructor replaces this initializer with the caller's own list reference, so later
     * changes to that list appear once the adapter is asked to redraw.
     */
    private ArrayList<Category> mStringList = new ArrayList<Category>();
    private LayoutInflater mInflater;

    public Category_list_adapter(ArrayList<Category> mStringList, Context context,Activity activity) {
        this.mStringList = mStringList;
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = activity;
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
     * Flag value 0 hides the keyboard of the given view's window with no extra conditions.
     */
    private void hiddenKeyboard( View v){
        InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * convertView may be a recycled row, so each visibility, paint flag and listener below is set
     * in both branches of every condition; otherwise a row would keep the previous category's
     * state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item, null);
        }

        final AQuery aq = new AQuery(convertView);

        aq.id(R.id.txt_listitem).text(mStringList.get(position).get_name());
        mStringList.get(position).get_name();

        // The button hands the category over through the static Common.category, opens the
        // sub-category screen with a slide animation and finishes the current activity.
        final Category category;
        category=mStringList.get(position);
        RelativeLayout tv  = (RelativeLayout) convertView.findViewById(R.id.view_more_button);
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, SubCategoryActivity.class);
                Common.category = category;
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                activity.finish();
            }
        });

        final ArrayList<Item> cat_items = mStringList.get(position).get_itemList();

        // These arrays are parallel: index i in each one addresses slot i of the same tile, so all
        // of them must keep one order and hold six entries.
        int[] rl_list = new int[]{R.id.item1_layout,R.id.item2_layout,R.id.item3_layout,R.id.item4_layout,R.id.item5_layout,R.id.item6_layout};
        int[] image_list = new int[]{R.id.image6_item1,R.id.image6_item2,R.id.image6_item3,R.id.image6_item4,R.id.image6_item5,R.id.image6_item6};
        int[] item_name_list = new int[]{R.id.item_name_item1,R.id.item_name_item2,R.id.item_name_item3,R.id.item_name_item4,R.id.item_name_item5,R.id.item_name_item6};
        int[] item_price_list = new int[]{R.id.item_price_item1,R.id.item_price_item2,R.id.item_price_item3,R.id.item_price_item4,R.id.item_price_item5,R.id.item_price_item6};
        int[] item_discounted_price_list = new int[]{R.id.item_discounted_price_item1,R.id.item_discounted_price_item2,R.id.item_discounted_price_item3,R.id.item_discounted_price_item4,R.id.item_discounted_price_item5,R.id.item_discounted_price_item6};
        int[] item_quantity_list = new int[]{R.id.item_quantity_item1,R.id.item_quantity_item2,R.id.item_quantity_item3,R.id.item_quantity_item4,R.id.item_quantity_item5,R.id.item_quantity_item6};
        // Placeholder views fill a slot that has no item, so each is the opposite of its tile's
        // visibility.
        int[] fake_item_list = new int[]{R.id.fake_item1,R.id.fake_item2,R.id.fake_item3,R.id.fake_item4,R.id.fake_item5,R.id.fake_item6};

        final int[] number_on_image = new int[]{R.id.number_item1,R.id.number_item2,R.id.number_item3,R.id.number_item4,R.id.number_item5,R.id.number_item6};

        int i;
        // At most six slots are filled; with 4 items slots 0 to 3 are shown and the loop at the
        // end hides 4 and 5, while with 9 items only the first six appear.
        for(i=0; i < cat_items.size() && i < 6 ;i++){
            RelativeLayout rl = (RelativeLayout) convertView.findViewById(rl_list[i]);
            rl.setVisibility(View.VISIBLE);
            convertView.findViewById(fake_item_list[i]).setVisibility(View.GONE);

            final Item item;
            item = cat_items.get(i);

            String link = item.get_image();
            // Use the small-size variant of the product image
            final String url = "http://images.example" +link.replace("zenneZoApp/","/").replace("/m/","/s/");
            // A file already in the AQuery file cache is decoded directly at a target width of
            // 200; otherwise the URL is fetched with memory and file caching on, and cart_icon2 is
            // used as the fallback image.
            File file = aq.getCachedFile(url  );
            if(file == null){

                aq.id(image_list[i]).visibility(View.VISIBLE).image(url, true, true, 0, R.drawable.cart_icon2)
                        .backgroundColor(Color.parseColor("#FFFFFF"));


            } else {
                aq.id(image_list[i]).visibility(View.VISIBLE).image(file,200)
                        .backgroundColor(Color.parseColor("#FFFFFF"));

            }

            String name = item.get_item_name();
            aq.id(item_name_list[i]).text(name);
            aq.id(item_quantity_list[i]).text(item.get_quantity());

            // Both labels are stripped of their prefixes and parsed, then truncated to int; for
            // example "Rs. 120.50" becomes 120, and with a discount of "Rs. 20" the shown final
            // price is 100.
            int item_price_float_temp = (int)Float.parseFloat(item.get_price().replace("Rs. ","").replace("MRP: ","").trim());

            int item_discount_float = (int)Float.parseFloat(item.get_discount().replace("Rs. ","").replace("MRP: ","").trim());


            // A discount counts only when it is positive and below the price; a discount of 0, or
            // one equal to or above the price, shows the plain price instead.
            if( item_discount_float >0 && item_discount_float < item_price_float_temp){

                aq.id(item_price_list[i]).text(" ₹"+item.get_price().replace("Rs. ","").replace("MRP: ","").trim());
                ((TextView)convertView.findViewById(item_price_list[i])).setPaintFlags(((TextView)convertView.findViewById(item_price_list[i])).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                ((TextView)convertView.findViewById(item_price_list[i])).setTextColor(Color.parseColor("#c3c3c3"));

                int final_price = item_price_float_temp  - item_discount_float;
                aq.id(item_discounted_price_list[i]).visibility(View.VISIBLE).text(" ₹"+final_price);

            }
            else{
                ((TextView)convertView.findViewById(item_price_list[i])).setPaintFlags(Paint.ANTI_ALIAS_FLAG);
                ((TextView)convertView.findViewById(item_price_list[i])).setTextColor(Color.parseColor("#629c44"));
                // Setting the paint flags to ANTI_ALIAS_FLAG alone, just above, clears any
                // strike-through that a recycled view still carried.
                aq.id(item_price_list[i]).text(" ₹"+item.get_price().replace("Rs. ","").replace("MRP: ","").trim());
                aq.id(item_discounted_price_list[i]).visibility(View.GONE);
            }

            // The badge shows the cart quantity, and a quantity of 0 hides it.
            final int pre_qn_number = Common.mycarts.get_item_qn(item.get_item_id());


            TextView qn_tv = (TextView) convertView.findViewById(number_on_image[i]);
            if(pre_qn_number > 0){
                qn_tv.setVisibility(View.VISIBLE);
                qn_tv.setText(""+pre_qn_number);
            }
            else if(pre_qn_number == 0){
                qn_tv.setVisibility(View.GONE);
            }



            // A final copy of the loop index lets the listener find this tile's badge later.
            final int index = i;

            // A tile tap shows the shared popup in place of the list and cart bar, then binds the
            // popup's controls to this item.
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden only when some view in the activity has focus.
                    View view = activity.getCurrentFocus();
                    if (view != null) {
                        hiddenKeyboard(view);
                    }

                    // The cart quantity is read again at tap time, so the popup starts from the
                    // current cart quantity and not the one seen when the row was bound.
                    final int cart_qn_number = Common.mycarts.get_item_qn(item.get_item_id());
                    CategoryActivity.popup_layout.setVisibility(View.VISIBLE);
                    CategoryActivity.cart_layout.setVisibility(View.GONE);
                    CategoryActivity.mSearchNFilterLv.setVisibility(View.GONE);

                    CategoryActivity.aq.id(CategoryActivity.popup_image.getId()).image(url);

                    CategoryActivity.popup_price.setText(item.get_price());
                    CategoryActivity.popup_order_qn.setText(""+cart_qn_number);

                    // This overwrites the raw price set above with the stripped, rupee-prefixed
                    // form.
                    CategoryActivity.popup_price.setText(" ₹"+item.get_price().replace("Rs. ", "").replace("MRP: ", "").trim());

                    CategoryActivity.popup_size.setText(item.get_quantity());

                    CategoryActivity.popup_name.setText(item.get_item_name());

                    // This repeats the row's price calculation; with no valid discount,
                    // final_price stays at the full price.
                    int item_price_float_temp = (int)Float.parseFloat(item.get_price().replace("Rs. ","").replace("MRP: ","").trim());

                    int final_price = item_price_float_temp;
                    int item_discount_float = (int)Float.parseFloat(item.get_discount().replace("Rs. ","").replace("MRP: ","").trim());

                    if( item_discount_float > 0 && item_discount_float < item_price_float_temp){

                        CategoryActivity.popup_price.setText(" ₹"+item.get_price().replace("Rs. ","").replace("MRP: ","").trim());
                        CategoryActivity.popup_price.setPaintFlags(CategoryActivity.popup_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        CategoryActivity.popup_price.setTextColor(Color.parseColor("#c3c3c3"));
                        final_price =item_price_float_temp - item_discount_float;
                        CategoryActivity.popup_discounted_price.setVisibility(View.VISIBLE);
                        CategoryActivity.popup_discounted_price.setText(" ₹"+final_price);

                    }
                    else{
                        CategoryActivity.popup_price.setText(" ₹"+item.get_price().replace("Rs. ","").replace("MRP: ","").trim());
                        // The popup uses black for an undiscounted price, while the list rows use
                        // green.
                        CategoryActivity.popup_price.setTextColor(Color.parseColor("#000000"));
                        CategoryActivity.popup_price.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
                        CategoryActivity.popup_discounted_price.setVisibility(View.GONE);
                    }

                    // The unit price sent to the cart is the discounted price, for example 100
                    // rather than 120.
                    final int item_price_float = final_price;
                    final int item_id = item.get_item_id();

                    // The plus, minus and add buttons are static popup views, so every tile tap
                    // replaces their listeners and they always act on the item tapped last.
                    CategoryActivity.popup_plus_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int qn_numbers = Integer.parseInt(CategoryActivity.popup_order_qn.getText().toString());
                            // The count rises only while it is below the item's maximum stock; at
                            // the limit a Toast states the maximum instead.
                            if(qn_numbers < item.get_max_stock() && qn_numbers >= 0){
                                qn_numbers = qn_numbers + 1;
                                CategoryActivity.popup_order_qn.setText("" + qn_numbers);

                                // The label compares the new count with the cart quantity read
                                // when the popup opened: with an empty cart, 0 to 1 gives "Add To
                                // Cart"; with 2 in the cart, 2 to 3 gives "Change Quantity"; and
                                // with 2 in the cart, 1 to 2 gives the disabled "In Cart".
                                if(qn_numbers != 0 && cart_qn_number == 0) {
                                    CategoryActivity.popup_add_to_cart_button.setText("Add To Cart");
                                    CategoryActivity.popup_add_to_cart_button.setBackgroundResource(R.drawable.buttonshape);
                                }
                                else if(qn_numbers != 0 && cart_qn_number != qn_numbers){
                                    CategoryActivity.popup_add_to_cart_button.setText("Change Quantity");
                                    CategoryActivity.popup_add_to_cart_button.setBackgroundResource(R.drawable.buttonshape);
                                }else if(cart_qn_number == qn_numbers && cart_qn_number != 0){
                                    CategoryActivity.popup_add_to_cart_button.setText("In Cart");
                                    CategoryActivity.popup_add_to_cart_button.setBackgroundResource(R.drawable.disable_button);
                                }

                            }
                            else{
                                Toast.makeText(context, "Maximum " + item.get_max_stock() + " quantity allowed.", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    CategoryActivity.popup_minus_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int qn_numbers = Integer.parseInt(CategoryActivity.popup_order_qn.getText().toString());
                            // The count never goes below 0.
                            if(qn_numbers > 0){
                                qn_numbers = qn_numbers - 1;
                                CategoryActivity.popup_order_qn.setText(""+qn_numbers);

                                // Reaching 0 with nothing in the cart disables the button, while
                                // reaching 0 with a cart quantity offers "Remove" in orange.
                                if(qn_numbers == 0 && cart_qn_number == 0){
                                    CategoryActivity.popup_add_to_cart_button.setText("Add To Cart");
                                    CategoryActivity.popup_add_to_cart_button.setBackgroundResource(R.drawable.disable_button);
                                }
                                else if (qn_numbers == 0 && cart_qn_number != 0){
                                    CategoryActivity.popup_add_to_cart_button.setText("Remove");
                                    CategoryActivity.popup_add_to_cart_button.setBackgroundResource(R.drawable.orange_buttonshape);
                                }
                                else if(cart_qn_number != qn_numbers && cart_qn_number != 0){
                                    CategoryActivity.popup_add_to_cart_button.setText("Change Quantity");
                                    CategoryActivity.popup_add_to_cart_button.setBackgroundResource(R.drawable.buttonshape);
                                }else if(cart_qn_number == qn_numbers && cart_qn_number != 0){
                                    CategoryActivity.popup_add_to_cart_button.setText("In Cart");
                                    CategoryActivity.popup_add_to_cart_button.setBackgroundResource(R.drawable.disable_button);
                                }
                            }
                        }
                    });

                    // The initial label depends on the quantity read when the row was bound; both
                    // cases start with the disabled shape until plus or minus changes the count.
                    if(pre_qn_number > 0){
                        CategoryActivity.popup_add_to_cart_button.setText("In Cart");
                        CategoryActivity.popup_add_to_cart_button.setBackgroundResource(R.drawable.disable_button);
                    }
                    else{
                        CategoryActivity.popup_add_to_cart_button.setText("Add To Cart");
                        CategoryActivity.popup_add_to_cart_button.setBackgroundResource(R.drawable.disable_button);
                    }

                    CategoryActivity.popup_add_to_cart_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The tile's badge on the row is updated directly from the popup
                            // count, with no need to rebind the list.
                            int qn_numbers = Integer.parseInt(CategoryActivity.popup_order_qn.getText().toString());
                            if(qn_numbers == 0){
                                aq.id(number_on_image[index]).visibility(View.GONE);

                            }
                            else {
                                aq.id(number_on_image[index]).visibility(View.VISIBLE).text("" + qn_numbers);
                            }

                            // Only the difference decides the cart action: a higher count calls
                            // add_amount and a lower one calls minus_amount, each with the final
                            // count and the discounted unit price, while an equal count does
                            // neither.
                            if(qn_numbers > cart_qn_number){
                                Common.mycarts.add_amount(item_price_float, item_id, qn_numbers, item);
                                CategoryActivity.UpdateOnCartBar();
                                // The cart bar is shown again only when the cart total is above
                                // zero.
                                if(Common.mycarts.get_total_amount() > 0) {
                                    CategoryActivity.cart_layout.setVisibility(View.VISIBLE);
                                }
                            }
                            else if(qn_numbers < cart_qn_number){
                                Common.mycarts.minus_amount(item_price_float,item_id,qn_numbers,item);
                                CategoryActivity.UpdateOnCartBar();

                            }

                            // The popup closes and the list returns only when the count differs
                            // from the cart quantity at opening, so an unchanged count leaves the
                            // popup open.
                            if(cart_qn_number != qn_numbers) {
                                CategoryActivity.mSearchNFilterLv.setVisibility(View.VISIBLE);
                                CategoryActivity.popup_layout.setVisibility(View.GONE);
                                CategoryActivity.update_layout();
                            }




                        }
                    });



                }
            });

        }

        // Slots from the item count up to 5 are hidden and their placeholders shown; with 6 or
        // more items this loop does not run.
        for(i=cat_items.size();i < 6;i++){
            RelativeLayout rl = (RelativeLayout) convertView.findViewById(rl_list[i]);
            rl.setVisibility(View.GONE);
            convertView.findViewById(fake_item_list[i]).setVisibility(View.VISIBLE);
        }

        return convertView;
    }

}
