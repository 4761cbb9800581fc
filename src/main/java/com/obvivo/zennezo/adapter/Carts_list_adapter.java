/*
 * Builds the rows of a cart screen, one row per store cart, each with a header showing the store
 * name and total and a nested list of item rows built by buildView. getView binds a new or
 * recycled row through a ViewHolder kept in the view's tag. It then looks up the service from
 * Common.mycarts at the same position and styles the header by whether the cart total reaches that
 * service's minimum delivery amount. Plus and minus buttons on each item row change quantities in
 * the shared Common.mycarts, refresh totals on other screens through their static members, and
 * restyle the parent row through its captured holder.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.zennezo.CartActivity;
import com.zennezo.CategoryActivity;
import com.zennezo.Common;
import com.zennezo.OfferActivity;
import com.zennezo.R;
import com.zennezo.SearchActivity;
import com.zennezo.SubCategoryActivity;
import com.obvivo.zennezo.model.Cart;
import com.obvivo.zennezo.model.Item;
import com.obvivo.zennezo.model.Service;

import java.io.File;
import java.util.ArrayList;

public class Carts_list_adapter extends BaseAdapter {

    /**
     * The constructor replaces this empty list with the caller's list reference, so later changes
     * the caller makes to that list show up in getCount and getView.
     */
    private ArrayList<Cart> mStringList = new ArrayList<>();
    private LayoutInflater mInflater;
    Context context;
    Activity activity;

    /**
     * Screen density, used to turn a 19dp top margin into pixels when the minimum-order alert is
     * shown.
     */
    float scale;

    /**
     * Density is read once here, so a density change needs a new adapter instance.
     */
    public Carts_list_adapter(ArrayList<Cart> apps, Context context, Activity activity) {
        mStringList = apps;
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = activity;

        scale = context.getResources().getDisplayMetrics().density;

    }

    @Override
    public int getCount() {
        return mStringList.size();
    }

    @Override
    public Object getItem(int i) {
        return mStringList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across changes to the list.
        return i;
    }

    /**
     * Inflates a fresh item row on every call instead of recycling one; view is the parent store
     * row, whose tagged holder the item's button handlers use to restyle that store's header.
     */
    public View buildView(final Item item, View view, final Cart cart, final Service service) {

        // The holder must already be set as the tag of view, which getView does before calling
        // this method.
        final ViewHolder holder = (ViewHolder) view.getTag();

        final View item_view = mInflater.inflate(R.layout.product_list_item, null);

        AQuery aq = new AQuery(item_view);

        aq.id(R.id.pr_name).text(item.get_item_name());

        aq.id(R.id.pr_price).text(" \u20B9" + item.get_price().replace("Rs. ", "").replace("MRP: ", "").trim());
        aq.id(R.id.pr_quantity).text(item.get_quantity());

        // Starts the quantity field from the count already stored in the shared cart for this item
        // id, so rebuilding the rows keeps the chosen quantities.
        int pre_qn_number = Common.mycarts.get_item_qn(item.get_item_id());

        ((TextView) item_view.findViewById(R.id.order_quantity)).setText("" + pre_qn_number);

        // Both strings drop the "Rs. " and "MRP: " prefixes before parsing, and the cast truncates
        // any decimals: "Rs. 120.50" becomes 120.5 and then 120. A value that is not numeric after
        // stripping makes parseFloat throw.
        int item_price_float_temp = (int) Float.parseFloat(item.get_price().replace("Rs. ", "").replace("MRP: ", "").trim());
        int item_discount_float = (int) Float.parseFloat(item.get_discount().replace("Rs. ", "").replace("MRP: ", "").trim());

        final int item_price_float;

        // The discount is an absolute amount subtracted from the price, and it is applied only
        // when it is above zero and below the price. Example: price 120 with discount 20 shows 120
        // struck through in grey and 100 as the discounted price. A discount of 0 or 120 takes the
        // else branch.
        if (item_discount_float > 0 && item_discount_float < item_price_float_temp) {
            aq.id(R.id.pr_price).text(" \u20B9" + item.get_price().replace("Rs. ", "").replace("MRP: ", "").trim());
            ((TextView) item_view.findViewById(R.id.pr_price)).setPaintFlags(((TextView) item_view.findViewById(R.id.pr_price)).getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
            ((TextView) item_view.findViewById(R.id.pr_price)).setTextColor(Color.parseColor("#c3c3c3"));


            // This discounted value becomes item_price_float, the unit price that the plus and
            // minus handlers pass to the shared cart.
            int final_price = item_price_float_temp - item_discount_float;
            aq.id(R.id.pr_discounted_price).visibility(View.VISIBLE).text(" \u20B9" + final_price);
            item_price_float = final_price;
        } else {
            // No valid discount, so the full price is used and the strike-through flag and grey
            // colour from any earlier styling are reset.
            item_price_float = item_price_float_temp;

            ((TextView) item_view.findViewById(R.id.pr_price)).setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            ((TextView) item_view.findViewById(R.id.pr_price)).setTextColor(Color.parseColor("#000000"));
            aq.id(R.id.pr_price).text(" \u20B9" + item.get_price().replace("Rs. ", "").replace("MRP: ", "").trim());
            aq.id(R.id.pr_discounted_price).visibility(View.GONE);
        }

        final int item_id = item.get_item_id();

        // Shared by the RelativeLayout and the Button plus controls, so tapping either area adds
        // one unit.
        View.OnClickListener pb = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The current quantity is read back from the on-screen text rather than from the
                // cart, so this field and Common.mycarts must stay in step.
                int qn_numbers = Integer.parseInt(((TextView) item_view.findViewById(R.id.order_quantity)).getText().toString());
                // Stops at the item's max stock: with a quantity of 3 and a max stock of 3, the
                // toast is shown and nothing changes.
                if (qn_numbers < item.get_max_stock()) {

                    qn_numbers++;
                    ((TextView) item_view.findViewById(R.id.order_quantity)).setText("" + qn_numbers);
                    // The new total quantity and the unit price go to the shared cart, which keeps
                    // the amounts that the refreshes below read.
                    Common.mycarts.add_amount(item_price_float, item_id, qn_numbers, item);
                    // Each screen refresh is in its own try block with an empty catch, so a
                    // failure in one, for example a screen whose static views are not set, is
                    // swallowed and the remaining refreshes still run.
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

                    try {
                        SearchActivity.update_layout();
                    } catch (Exception e) {

                    }

                    // Updates the cart screen's static total and item-count views directly; any
                    // exception here is ignored.
                    try {
                        CartActivity.total_amount_tv.setText(" \u20B9" + Common.mycarts.get_total_amount());
                        CartActivity.total_number_of_items.setText("" + Common.mycarts.get_total_items());
                    } catch (Exception e) {

                    }

                    // Restyles the header of the store row this item belongs to, using the holder
                    // captured from that row when buildView ran.
                    holder.store_total.setText("\u20B9" + cart.get_total_amount());
                    // Remaining amount needed to reach the service's minimum, truncated to int.
                    // Example: minimum 200 and total 150 give 50, which shows the alert style; a
                    // total of 200 or more gives 0 or less, which shows the normal style.
                    int shop_more = (int) (service.get_delivery_min_amount() - cart.get_total_amount());
                    if (shop_more > 0) {
                        holder.add_item.setBackgroundResource(R.drawable.button_shape_light_green);
                        holder.store_name.setTextColor(Color.parseColor("#acacac"));
                        holder.store_name.setBackgroundColor(Color.parseColor("#f5f5f5"));
                        holder.store_total.setTextColor(Color.parseColor("#acacac"));
                        holder.down_arrow.setBackgroundResource(R.drawable.green_light_down_arrow);
                        holder.view_item_tv.setTextColor(Color.parseColor("#8cc34b"));
                        holder.store_name_layout.setBackgroundColor(Color.parseColor("#f5f5f5"));
                        holder.full_layout.setBackgroundResource(R.drawable.alert_border);
                        holder.alertText.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) holder.full_layout.getLayoutParams();
                        // 19dp converted to pixels and rounded: a scale of 2.0 gives 38.5, which
                        // truncates to 38. The params object is changed in place, and no layout
                        // request follows here.
                        layout_params.setMargins(0, (int) (19 * scale + 0.5f), 0, 0);
                    } else {
                        holder.add_item.setBackgroundResource(R.drawable.buttonshape);
                        holder.store_name.setTextColor(Color.parseColor("#4c4c4c"));
                        holder.store_name.setBackgroundColor(Color.parseColor("#f5f5f5"));
                        holder.store_total.setTextColor(Color.parseColor("#4c4c4c"));
                        holder.down_arrow.setBackgroundResource(R.drawable.green_down_arrow);
                        holder.view_item_tv.setTextColor(Color.parseColor("#629c44"));
                        holder.store_name_layout.setBackgroundColor(Color.parseColor("#f5f5f5"));
                        holder.full_layout.setBackgroundColor(Color.parseColor("#ffffff"));
                        holder.alertText.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) holder.full_layout.getLayoutParams();
                        layout_params.setMargins(0, 0, 0, 0);

                    }

                } else {
                    // Reached only when the quantity is already at max stock.
                    Toast.makeText(context, "Can't add more", Toast.LENGTH_SHORT).show();
                }

            }
        };

        // Shared by the two minus controls; it does nothing when the quantity is already 0.
        View.OnClickListener mb = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int qn_numbers = Integer.parseInt(((TextView) item_view.findViewById(R.id.order_quantity)).getText().toString());
                if (qn_numbers > 0) {
                    qn_numbers--;
                    // When the last unit is removed, the list is asked to rebuild its rows. The
                    // rebuild runs on a later layout pass, after minus_amount below has updated
                    // the cart.
                    if(qn_numbers==0){
                        notifyDataSetChanged();
                    }
                    ((TextView) item_view.findViewById(R.id.order_quantity)).setText("" + qn_numbers);
                    // Receives the new, lower quantity; at 0 this is what lets the rebuilt list
                    // reflect the item's removal.
                    Common.mycarts.minus_amount(item_price_float, item_id, qn_numbers, item);
                    try {
                        CartActivity.total_amount_tv.setText(" \u20B9" + Common.mycarts.get_total_amount());
                        CartActivity.total_number_of_items.setText("" + Common.mycarts.get_total_items());

                        // An empty cart closes the hosting activity with a slide transition.
                        if(Common.mycarts.get_total_amount()==0){
                            activity.finish();
                            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        }


                        // This refresh shares one try block with the cart-screen updates above, so
                        // an exception there also skips it.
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

                    try {
                        SearchActivity.update_layout();
                    } catch (Exception e) {

                    }

                    holder.store_total.setText("\u20B9" + cart.get_total_amount());
                    // Same threshold rule as in the plus handler: a positive remainder switches
                    // the header to the alert style.
                    int shop_more = (int) (service.get_delivery_min_amount() - cart.get_total_amount());
                    if (shop_more > 0) {
                        holder.add_item.setBackgroundResource(R.drawable.button_shape_light_green);
                        holder.store_name.setTextColor(Color.parseColor("#acacac"));
                        holder.store_name.setBackgroundColor(Color.parseColor("#f5f5f5"));
                        holder.store_total.setTextColor(Color.parseColor("#acacac"));
                        holder.down_arrow.setBackgroundResource(R.drawable.green_light_down_arrow);
                        holder.view_item_tv.setTextColor(Color.parseColor("#8cc34b"));
                        holder.store_name_layout.setBackgroundColor(Color.parseColor("#f5f5f5"));
                        holder.full_layout.setBackgroundResource(R.drawable.alert_border);
                        holder.alertText.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) holder.full_layout.getLayoutParams();
                        layout_params.setMargins(0, (int) (19 * scale + 0.5f), 0, 0);
                    } else {
                        holder.add_item.setBackgroundResource(R.drawable.buttonshape);
                        holder.store_name.setTextColor(Color.parseColor("#4c4c4c"));
                        holder.store_name.setBackgroundColor(Color.parseColor("#f5f5f5"));
                        holder.store_total.setTextColor(Color.parseColor("#4c4c4c"));
                        holder.down_arrow.setBackgroundResource(R.drawable.green_down_arrow);
                        holder.view_item_tv.setTextColor(Color.parseColor("#629c44"));
                        holder.store_name_layout.setBackgroundColor(Color.parseColor("#f5f5f5"));
                        holder.full_layout.setBackgroundColor(Color.parseColor("#ffffff"));
                        holder.alertText.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) holder.full_layout.getLayoutParams();
                        layout_params.setMargins(0, 0, 0, 0);
                    }
                }

            }
        };


        ((RelativeLayout) item_view.findViewById(R.id.plus_button)).setOnClickListener(pb);
        ((Button) item_view.findViewById(R.id.plus_button_b)).setOnClickListener(pb);

        ((RelativeLayout) item_view.findViewById(R.id.minus_button)).setOnClickListener(mb);
        ((Button) item_view.findViewById(R.id.minus_button_b)).setOnClickListener(mb);

        // Rewrites the path; a null image path throws here. For example, "zenneZoApp/m/a.jpg"
        // becomes "/s/a.jpg".
        String link = item.get_image();

        // switch the image path to its small-size variant
        String url = "http://images.example" + link.replace("zenneZoApp/", "/").replace("/m/", "/s/");

        // Uses a file already in AQuery's cache when there is one. Otherwise it fetches the URL
        // with memory and file caching on and no target width, showing cart_icon2 if the load
        // fails.
        File file = aq.getCachedFile(url);
        if (file == null) {
            aq.id(R.id.pr_image).visibility(View.VISIBLE).image(url, true, true, 0, R.drawable.cart_icon2).backgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            // A cached file is decoded with a target width of 200 pixels.
            aq.id(R.id.pr_image).image(file, 200).backgroundColor(Color.parseColor("#FFFFFF"));
        }
        return item_view;
    }

    /**
     * Binds one store cart: the header, a freshly built list of item rows, the add-items button,
     * the minimum-order styling and the expand/collapse behaviour.
     */
    @Override
    public View getView(int i, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated and its child views are looked up once into a holder, which
        // buildView and the click handlers later read back from the tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.cart_list_item, null);
            holder = new ViewHolder();
            holder.store_name = (TextView) view.findViewById(R.id.store_name);
            holder.items_lv = (LinearLayout) view.findViewById(R.id.list_view_cart_items);
            holder.store_total = (TextView) view.findViewById(R.id.store_total);
            holder.add_item = (Button) view.findViewById(R.id.add_item_button);
            holder.view_items = (RelativeLayout) view.findViewById(R.id.view_item_layout);
            holder.store_name_layout = (RelativeLayout) view.findViewById(R.id.store_name_layout);
            holder.down_arrow = (ImageView) view.findViewById(R.id.down_arrow);
            holder.view_item_tv = (TextView) view.findViewById(R.id.view_item_tv);
            holder.items_layout = (RelativeLayout) view.findViewById(R.id.item_layout);
            holder.full_layout = (RelativeLayout) view.findViewById(R.id.full_layout);
            holder.alertText = (TextView) view.findViewById(R.id.alert_tv);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Final copy of the holder so the anonymous click listeners below can capture it.
        final ViewHolder cachedHolder = holder;

        // Toggles the item list on each tap of the view-items area, comparing only the item list's
        // own visibility.
        holder.view_items.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (cachedHolder.items_layout.getVisibility() == View.VISIBLE) {
                    cachedHolder.items_layout.setVisibility(View.GONE);
                } else {
                    cachedHolder.items_layout.setVisibility(View.VISIBLE);
                }
            }
        });

        AQuery aq = new AQuery(view);

        Cart cart = mStringList.get(i);

        // The service is fetched by the same position i, so the services in Common.mycarts must
        // line up with the order of mStringList.
        final Service service = Common.mycarts.get_service(i);

        final String service_name = service.get_name();

        aq.id(holder.store_name).text(service_name.trim());

        // A recycled row still holds the previous cart's item views, so they are cleared before
        // this cart's items are added.
        holder.items_lv.removeAllViews();


        for (int ii = 0; ii < cart.get_items_list().size(); ii++) {
            View item_view = buildView(cart.get_items_list().get(ii), view, cart, service);

            holder.items_lv.addView(item_view);

            // Adds a 1-pixel grey divider between items but not after the last: three items give
            // item, line, item, line, item.
            if (ii != (cart.get_items_list().size() - 1)) {
                View v1 = new View(activity);
                LinearLayout.LayoutParams line_params1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
                v1.setLayoutParams(line_params1);
                v1.setBackgroundColor(Color.parseColor("#cccccc"));
                holder.items_lv.addView(v1);
            }

        }

        // Common.service is set before the next activity is started, and the current activity is
        // then finished.
        holder.add_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Common.service = service;
                // Any service whose name contains "offer" in any letter case opens OfferActivity;
                // every other service opens CategoryActivity.
                if (!service.get_name().toLowerCase().contains("offer")) {
                    Intent intent = new Intent(activity, CategoryActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } else {
                    Intent intent = new Intent(activity, OfferActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }
        });

        // Same shortfall rule the item handlers use, applied here on every bind so a recycled row
        // never keeps the previous cart's styling.
        int shop_more = (int) (service.get_delivery_min_amount() - cart.get_total_amount());
        holder.store_total.setText("\u20B9" + cart.get_total_amount());

        // The alert text is always set, but it is visible only in the shortfall branch below.
        holder.alertText.setText("Min order of \u20B9"+service.get_delivery_min_amount()+" required for this category");

        if (shop_more > 0) {
            holder.add_item.setBackgroundResource(R.drawable.button_shape_light_green);
            holder.store_name.setTextColor(Color.parseColor("#acacac"));
            holder.store_name.setBackgroundColor(Color.parseColor("#f5f5f5"));
            holder.store_total.setTextColor(Color.parseColor("#acacac"));
            holder.down_arrow.setBackgroundResource(R.drawable.green_light_down_arrow);
            holder.view_item_tv.setTextColor(Color.parseColor("#8cc34b"));
            holder.store_name_layout.setBackgroundColor(Color.parseColor("#f5f5f5"));
            holder.full_layout.setBackgroundResource(R.drawable.alert_border);
            holder.alertText.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) holder.full_layout.getLayoutParams();
            // The 19dp top margin leaves room for the alert text when it is shown; the else branch
            // resets it to 0.
            layout_params.setMargins(0, (int) (19 * scale + 0.5f), 0, 0);
        } else {
            holder.add_item.setBackgroundResource(R.drawable.buttonshape);
            holder.store_name.setTextColor(Color.parseColor("#4c4c4c"));
            holder.store_name.setBackgroundColor(Color.parseColor("#f5f5f5"));
            holder.store_total.setTextColor(Color.parseColor("#4c4c4c"));
            holder.down_arrow.setBackgroundResource(R.drawable.green_down_arrow);
            holder.view_item_tv.setTextColor(Color.parseColor("#629c44"));
            holder.store_name_layout.setBackgroundColor(Color.parseColor("#f5f5f5"));

            RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) holder.full_layout.getLayoutParams();
            layout_params.setMargins(0, 0, 0, 0);

            holder.full_layout.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.alertText.setVisibility(View.GONE);
        }

        // With a single store cart, its items are always expanded and the view-items toggle is
        // hidden.
        if (mStringList.size() == 1) {
            holder.items_layout.setVisibility(View.VISIBLE);
            holder.view_items.setVisibility(View.GONE);
        } else {
            // With several carts, tapping the store header also toggles the item list.
            holder.store_name_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isShown also counts ancestor visibility, unlike the getVisibility check in
                    // the view-items listener.
                    if (!cachedHolder.items_layout.isShown()) {
                        cachedHolder.items_layout.setVisibility(View.VISIBLE);
                    } else {
                        cachedHolder.items_layout.setVisibility(View.GONE);
                    }


                }
            });
        }

        return view;
    }

    /**
     * Caches a row's child views. buildView reaches the holder through the row's tag, and so do
     * the item handlers through the captured reference, to restyle the store header after quantity
     * changes.
     */
    private class ViewHolder {
        TextView store_name, store_total, view_item_tv;
        TextView alertText;
        Button add_item;
        LinearLayout items_lv;
        RelativeLayout view_items;
        RelativeLayout store_name_layout;
        ImageView down_arrow;
        RelativeLayout items_layout, full_layout;
    }
}
