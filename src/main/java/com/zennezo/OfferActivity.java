/*
 * Fetches the current service's offer items from a remote endpoint, lists them, and shows a cart
 * summary bar. onCreate stores views in static fields, sets the cart bar, and then either calls
 * get_data or shows a tap-to-retry layout when offline. get_data runs an AsyncTask that builds the
 * query, downloads JSON off the UI thread and passes it to update_data on the UI thread.
 * update_data replaces Common.service's categories with one offer category and binds the adapter.
 * The public static update_layout refreshes the list and cart bar through the static fields, so
 * those fields must already be set by onCreate.
 */
package com.zennezo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.zennezo.Utils.PlayServiceUtils;
import com.obvivo.zennezo.adapter.Item_list_adapter;
import com.obvivo.zennezo.model.Category;
import com.obvivo.zennezo.model.Item;
import com.obvivo.zennezo.model.Service;
import com.obvivo.zennezo.model.SubCategory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferActivity extends Activity  {

	/**
	 * Holds the most recently created instance; the retry listener and the background task use it
	 * as their Context.
	 */
	public static Activity activity;
	private static ActionBar actionBar;
	/**
	 * These static views point at the latest instance's layout, so update_layout and
	 * UpdateOnCartBar throw NullPointerException if they run before any onCreate.
	 */
	private static ListView mSearchNFilterLv;
	private static Item_list_adapter valueAdapter;
	ProgressBar progressd;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	RelativeLayout no_internet_layout;
	static RelativeLayout cart_layout;
	static Animation bottomUp ;
	static Animation bottomDown;
	static TextView total_amount_tv;
	static TextView total_number_of_items;
	static TextView no_offer_tv;
	static RelativeLayout no_offer_layout;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offer);
	
		// Must be set before get_data runs, because doInBackground reads it.
		activity = this;
		actionBar = getActionBar();
	
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Inflated with no parent and installed as the custom action bar view, which carries the
		// title text.
		View v = LayoutInflater.from(this).inflate(R.layout.custom_action_bar, null);
		TextView tv = (TextView) v.findViewById(R.id.action_bar_title);
		tv.setText("ZenneZo Offers");
		getActionBar().setCustomView(v);
	
		// Get ListView object from xml
		mSearchNFilterLv = (ListView) findViewById(R.id.list_view_offers);
	
		progressd = (ProgressBar) findViewById(R.id.progressBar1);
	
		
		bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
		bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);

		total_amount_tv = (TextView)findViewById(R.id.total_amount);
		cart_layout = (RelativeLayout)findViewById(R.id.mycart);
		no_offer_tv = (TextView)findViewById(R.id.no_offer_tv);
		no_offer_layout = (RelativeLayout)findViewById(R.id.no_offer_layout);
		total_number_of_items = (TextView)findViewById(R.id.show_total_number_cart);
		
		
		
		// An analytics event is sent each time the activity is created, not on a click.
		Common.easyTracker.send(MapBuilder.createEvent("Offer Page",  // Event category (required)
                "OnClick",  // Event action (required)
                "btnAdd",   // Event label
                null)            // Event value
                .build());
		
		no_internet_layout = (RelativeLayout)findViewById(R.id.no_internet_layout);
		TextView tap_to_retry = (TextView) findViewById(R.id.no_internet_tap_to_retry);
		tap_to_retry.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {

				// Retry checks connectivity again: when online it hides the offline layout and
				// fetches; otherwise it keeps the layout and hides the spinner.
				PlayServiceUtils play_obj = new PlayServiceUtils(getApplicationContext(),activity);
				if (play_obj.IsInternetActive()) {
					Toast.makeText(
							getApplicationContext(),
							"Internet Active",
							Toast.LENGTH_SHORT).show();
					no_internet_layout.setVisibility(View.GONE);
					get_data();
				} else {
					Toast.makeText(
							getApplicationContext(),
							"No internet",
							Toast.LENGTH_SHORT).show();
					no_internet_layout.setVisibility(View.VISIBLE);
					progressd.setVisibility(View.GONE);
				}

			}});

		// A positive total shows the bar and zero hides it; a negative total matches neither
		// branch, so the bar keeps its layout default and the texts are not refreshed.
		if(Common.mycarts.get_total_amount() >0) {
			cart_layout.setVisibility(View.VISIBLE);
			UpdateCartBar();
		}
		if(Common.mycarts.get_total_amount() == 0) {
			cart_layout.setVisibility(View.GONE);
			UpdateCartBar();
		}
		
		PlayServiceUtils play_obj = new PlayServiceUtils(getApplicationContext(),
				OfferActivity.this);
		if (play_obj.IsInternetActive()) {
			get_data();
		} else {
			no_internet_layout.setVisibility(View.VISIBLE);
			progressd.setVisibility(View.GONE);
		}
	
		
	}
		
	private void get_data(){
		
		// Enable Strict Mode
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        // Declared locally, so it reads progressd and calls update_data on the enclosing activity.
        class SendPostReqAsyncTask extends AsyncTask<String, Void, JSONObject> {

        	public SendPostReqAsyncTask(){
        		
        	}
        	
        	
        	@Override
    		protected void onPreExecute() {
    			progressd.setVisibility(View.VISIBLE);
    			
    		}
        	
            @Override
            protected JSONObject doInBackground(String... strings) {
            	// Looper.prepare throws if the thread already has a Looper, and pooled AsyncTask
            	// threads are reused, so it is only called when none exists.
            	if(Looper.myLooper()==null){
            		Looper.prepare();
            	}
                PlayServiceUtils play_obj = new PlayServiceUtils(activity.getApplicationContext(),activity);
                // The query carries the stored customer contact (empty if unset), the device id,
                // Common.service's id as offer_id, and the app version.
                String URl="https://api.offers.example/api/v2/offer_product/?username="
                		+Common.prefs.getString("ZenneZo_customer_contact", "")+
                		"&device_id="+Common.get_device_id()+
                		"&offer_id="+Common.service.get_id()+
                		"&version="+Common.current_version;
                JSONParser jParser = new JSONParser();

        		// Getting JSON from URL
        		JSONObject json = jParser.getJSONFromUrl(URl);
        		return json;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
               
                // The spinner is hidden before parsing, so it also disappears when the response is
                // null or malformed.
                progressd.setVisibility(View.GONE);
                try {
					// This runs on the UI thread, which is why update_data can touch views. A
					// failed request (null) or a JSONException shows nothing, and the previous
					// list remains.
					if (result != null) update_data(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }

        }

        SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
        sendPostReqAsyncTask.execute();

	}
	
	/**
	 * Throws if "object" or "status" is missing, before any view or Common.service is changed.
	 */
	public void update_data(JSONObject json) throws JSONException {
		
		JSONArray json_items = json.getJSONArray("object");
		
		String status = json.getString("status");

		ArrayList<Item> item_list = new ArrayList<Item>();
		// Every element must have all seven keys. If the second of three items lacks "price",
		// getString throws, the local list is discarded, and nothing is shown.
		for(int j=0;j<json_items.length();j++)
		{
			JSONObject json_item = json_items.getJSONObject(j);
			
			
			String discount = json_item.getString("discount");
			int item_id = json_item.getInt("id");
			int max_stock =  json_item.getInt("max_buy");
			String price = json_item.getString("price");
			String image = json_item.getString("image");
			String size = json_item.getString("size");
			String item_name = json_item.getString("name");
			
			// Each item is bound to Common.service, and max_buy becomes its stock limit.
			Item p = new Item(item_name,image,price,item_id,size,discount,Common.service,max_stock);
			item_list.add(p);
			
		}
		
		// The items are wrapped in one subcategory and one category, both id 0, because the
		// adapter below reads them through index 0 at each level.
		ArrayList<SubCategory> subcat_list = new ArrayList<SubCategory>();
		subcat_list.add(new SubCategory("offer",0));
		subcat_list.get(0).set_items(item_list);

		Category category = new Category("offer", 0,subcat_list, null );	
		ArrayList<Category> cat_list = new ArrayList<Category>();  
		cat_list.add(category);
		
	
		// This replaces the service's whole category list with the single "offer" category.
		// Anything reading Common.service afterwards sees only these items.
		Common.service.set_categoryList(cat_list);
		
		
		

		
		// The message appears only when there are no items and status is non-empty. With items []
		// and status "No offers", the message shows and the list is hidden. With an empty status,
		// the empty list stays visible.
		if(Common.service.get_categoryList().get(0).get_subCatList().get(0).get_itemList().size()==0 && !status.equals("")) {
			no_offer_layout.setVisibility(View.VISIBLE);
			no_offer_tv.setText(status);
			
			mSearchNFilterLv.setVisibility(View.GONE);
		}
		else {
			no_offer_layout.setVisibility(View.GONE);
			mSearchNFilterLv.setVisibility(View.VISIBLE);
		}

		no_internet_layout = (RelativeLayout)findViewById(R.id.no_internet_layout);
			
		// Pass results to ListViewAdapter Class
		valueAdapter = new Item_list_adapter(Common.service.get_categoryList().get(0).get_subCatList().
				get(0).get_itemList(),getApplicationContext(),OfferActivity.this);
		
		
		// Binds the Adapter to the ListView
		mSearchNFilterLv.setAdapter(valueAdapter);
		valueAdapter.notifyDataSetChanged();
		progressd.setVisibility(View.GONE);

		
	}
	
 
	@Override
	public void onBackPressed() {
		goback();
	}
	
	/**
	 * Both the back key and the action bar home button end here, closing the screen with a slide
	 * toward the right.
	 */
	public void goback(){
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	 
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		int itemId_ = item.getItemId();
		// Returns true for every item, including ones other than home, so all menu selections are
		// treated as handled.
		switch (itemId_) {
		case android.R.id.home:
			// do your back action here
			goback();
			break;


		}
		return true;
	}
	
	/**
	 * Opens the cart with the opposite slide pair to goback.
	 */
	public void go_to_cart_activity(View v) {
		Intent i = new Intent(this,CartActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

	}

	/**
	 * Refreshes the texts and can show the bar, but never hides it. Hiding is left to the callers'
	 * zero check.
	 */
	private static void UpdateCartBar() {
		UpdateOnCartBar();
		if(Common.mycarts.get_total_amount() >0) {
			cart_layout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Redraws the list rows, for example after their quantities change, and syncs the bar's
	 * visibility and texts with the cart total.
	 */
	public static void update_layout() {
		if(valueAdapter!= null)
			valueAdapter.notifyDataSetChanged();	
		if(Common.mycarts.get_total_amount() >0) {
			cart_layout.setVisibility(View.VISIBLE);
		}
		if(Common.mycarts.get_total_amount() == 0) {
			cart_layout.setVisibility(View.GONE);
		}
		
	
		UpdateOnCartBar();
	}
	
	private static void UpdateOnCartBar() {
	
		// A total of 250 renders as " ₹250". The count is converted to text by concatenating it
		// with an empty string.
		total_amount_tv.setText(" ₹"+Common.mycarts.get_total_amount());
		total_number_of_items.setText(""+Common.mycarts.get_total_items());
	}
	
	

}
