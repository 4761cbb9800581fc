/*
 * Shows the products of Common.service grouped by category, fetching them in the background over
 * HTTP when the service has not been fetched, and keeps a cart bar in step with Common.mycarts.
 * The four layouts in rl are switched so one is visible at a time, after which update_layout
 * restores the cart bar whenever the cart has an amount. Many fields are static so other screens
 * can call update_layout or finish this activity; they hold nothing until onCreate assigns them. A
 * fetch runs through get_data, update_data and printdata_on_screen, and try_get_data caps
 * automatic retries at three requests.
 */
package com.zennezo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.MapBuilder;
import com.zennezo.Utils.PlayServiceUtils;
import com.obvivo.zennezo.adapter.Category_list_adapter;
import com.obvivo.zennezo.model.Category;
import com.obvivo.zennezo.model.Item;
import com.obvivo.zennezo.model.Service;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends Activity implements OnClickListener{

	/**
	 * Set to the newest instance in onCreate; CartActivity finishes this screen through it.
	 */
	public static Activity activity;
	public static RelativeLayout cart_layout;
	RelativeLayout category_layout;
	static TextView total_amount_tv,shop_more_for;
	ProgressBar progressd;
	private static ArrayList<Category> mCategoryList = new ArrayList<Category>();
	static RelativeLayout no_internet_layout;
	SharedPreferences prefs;
	static TextView total_number_of_items;

	public static AQuery aq;

	private static ActionBar actionBar;
	/**
	 * Incremented in onPreExecute for every request. Retries from update_data and
	 * printdata_on_screen stop once it reaches three, while onResume and the retry tap call
	 * get_data without checking it. It is reset only in onCreate.
	 */
	int try_get_data=0;

	/**
	 * The four layouts set_layout_visibility switches between, matched by reference.
	 */
	RelativeLayout[] rl=new RelativeLayout[4];
	public static RelativeLayout popup_layout;

	public static Category_list_adapter valueAdapter;
	public static ListView mSearchNFilterLv;
	static Animation bottomDown,bottomUp;

	public static Button popup_add_to_cart_button;
	public static Button popup_minus_button;
	public static Button popup_plus_button;
	public static TextView popup_discounted_price;
	public static TextView popup_price;
	public static TextView popup_size;
	public static TextView popup_order_qn;
	public static TextView popup_name;
	public static ImageView popup_image;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		activity=this;
		Common.curr_activity = 1;
		Common.prev_activity = 0;
		try_get_data=0;
		actionBar = getActionBar();
		// Wrapped so a failing analytics call cannot stop screen setup.
		try{
			Common.easyTracker.send(MapBuilder.createEvent(Common.service.get_name()+" Page", "OnClick",
					"btnAdd", null).build());
		}catch(Exception e){}
		
		bottomDown=AnimationUtils.loadAnimation(CategoryActivity.this,R.anim.bottom_down);
		bottomUp=AnimationUtils.loadAnimation(CategoryActivity.this,R.anim.bottom_up);
		progressd = (ProgressBar)findViewById(R.id.progressBar1);
		
		total_amount_tv=(TextView)findViewById(R.id.total_amount);
		total_number_of_items = (TextView) findViewById(R.id.show_total_number_cart);
		cart_layout=(RelativeLayout)findViewById(R.id.cat_mycart);


		category_layout=(RelativeLayout)findViewById(R.id.category_layout);
	
		no_internet_layout=(RelativeLayout)findViewById(R.id.no_internet_layout);


		popup_layout=(RelativeLayout)findViewById(R.id.hidden_papup);
	
		rl[0] = category_layout;
		rl[1] = cart_layout;
		rl[2] = no_internet_layout;
		rl[3] = popup_layout;

		// popup related ids
		popup_name = (TextView) findViewById(R.id.popup_item_name);
		popup_price = (TextView) findViewById(R.id.popup_price);
		popup_discounted_price = (TextView) findViewById(R.id.popup_discounted_price);
		popup_size = (TextView) findViewById(R.id.popup_quantity);
		popup_order_qn = (TextView) findViewById(R.id.popup_order_quantity);
		popup_plus_button = (Button) findViewById(R.id.popup_plus_button);
		popup_minus_button = (Button) findViewById(R.id.popup_minus_button);
		popup_image = (ImageView) findViewById(R.id.popup_image);
		popup_add_to_cart_button = (Button) findViewById(R.id.add_to_cart_button);
		
        aq=new AQuery(CategoryActivity.this);
        
        // Rebuilt the same way in onResume, so the title follows Common.service each time the
        // screen returns.
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        View v = LayoutInflater.from(this).inflate(R.layout.custom_action_bar, null);
        TextView titleTextView = (TextView) v.findViewById(R.id.action_bar_title);
        titleTextView.setText(Common.service.get_name());
        getActionBar().setCustomView(v);
        
        
		mSearchNFilterLv = (ListView)findViewById(R.id.list_view_cat);
		TextView no_internet_tap_to_retry=(TextView)findViewById(R.id.no_internet_tap_to_retry);
		no_internet_tap_to_retry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a connection, the list is shown again and a new fetch starts; the request
				// counter keeps counting from earlier attempts.
				PlayServiceUtils playService = new PlayServiceUtils(getApplicationContext(),activity);
				if(playService.IsInternetActive()){
					set_layout_visibility(category_layout);
					mSearchNFilterLv.setVisibility(View.VISIBLE);
					get_data();
				}else{
					set_layout_visibility(no_internet_layout);
					progressd.setVisibility(View.GONE);
				}
			}
		});
		
		// Runs last because update_layout reads cart_layout, mSearchNFilterLv and actionBar, all
		// assigned above.
		update_layout();

	}

	@Override
	protected void onResume() {
		super.onResume();
		getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        View v = LayoutInflater.from(this).inflate(R.layout.custom_action_bar, null);
        TextView titleTextView = (TextView) v.findViewById(R.id.action_bar_title);
        titleTextView.setText(Common.service.get_name());
        getActionBar().setCustomView(v);
		
		
		PlayServiceUtils playService = new PlayServiceUtils(getApplicationContext(),activity);
		// Data already fetched is shown from memory; only a service not yet fetched triggers a
		// request.
		if(playService.IsInternetActive()){
			if(Common.service.get_isDataFetched())
			{	
				printdata_on_screen();
			}
			else{
				get_data();
			}


		}else{
			set_layout_visibility(no_internet_layout);
		}


		// Returning here closes any open subcategory, search or offer screen; each call is wrapped
		// separately so one failure does not skip the rest.
		try{
			SubCategoryActivity.activity.finish();
		}catch(Exception e){}
	
		try{
			SearchActivity.activity.finish();
		}catch(Exception e){}
		
		try{
			OfferActivity.activity.finish();
		}catch(Exception e){}
		

	}

	
	/**
	 * Any layout not stored in rl hides all four. The closing update_layout can undo part of the
	 * choice: showing category_layout hides cart_layout in the loop, but a cart total above zero
	 * makes it visible again.
	 */
	public void set_layout_visibility(RelativeLayout layout)
	{
		for(int i=0;i<rl.length;i++)
		{
			if(layout==rl[i])
				rl[i].setVisibility(View.VISIBLE);
			else
				rl[i].setVisibility(View.GONE);


			if(layout==no_internet_layout){
				progressd.setVisibility(View.GONE);
			}
		}
		update_layout();
	}

	// fetch the products of the current service's categories

	private void get_data() {

		// Installs a policy that permits all operations on the calling thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		class SendPostReqAsyncTask extends AsyncTask<String, Void, JSONObject> {
			@Override
			protected void onPreExecute() {
				// Counted before the request is sent, so after the third request try_get_data is 3
				// and automatic retries stop.
				try_get_data++;
				progressd.setVisibility(View.VISIBLE);
			}

			@Override
			protected JSONObject doInBackground(String... params) {

				// Prepared only when absent, because Looper.prepare throws if the thread already
				// has a Looper.
				if (Looper.myLooper() == null)
				{
					Looper.prepare();
				}


				ArrayList<Category> cat = Common.service.get_categoryList();
				String set ="";
				// Joins the category ids with commas and no trailing comma; for example, ids 3, 7
				// and 9 give 3,7,9, and an empty category list gives an empty parameter.
				for(int i=0; i<cat.size(); i++)
				{
					set += Integer.toString(cat.get(i).get_id());
					if(i!= cat.size()-1)
					{
						set+=",";
					}
				}
				String url = "http://api.example/api/v2/products_per_cat/?category_ids="+ set +"&location="+
						Common.location_id +"&service="+Common.service.get_id()+"&version="+Common.current_version;		

				JSONParser jParser = new JSONParser();

				// get JSON data from URL
				JSONObject json = jParser.getJSONFromUrl(url);

				return json;

			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);

				// The progress bar goes before update_data, which may start a retry that shows it
				// again. A failed request (null) or a reply update_data cannot read shows nothing.
				try {
					progressd.setVisibility(View.GONE);
					if (result != null) update_data(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();

		sendPostReqAsyncTask.execute();

	}

	public void go_to_cart_activity(View v) {
		Intent intent = new Intent(this, CartActivity.class);
		startActivity(intent);
		CategoryActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void update_data(JSONObject json) throws JSONException{
		// Expects an objects array whose entries each carry a category id and a products array; a
		// missing key throws JSONException, which onPostExecute catches.
		JSONArray data = json.getJSONArray("objects");
		boolean found_products = false;

		if(data.length()!= 0 && data !=null)
		{

			for(int j=0; j<data.length();j++)
			{	
				JSONObject cat_obj = data.getJSONObject(j);

				int category_id = cat_obj.getInt("id");
				JSONArray products = cat_obj.getJSONArray("products");
				ArrayList<Item> item_list = new ArrayList<Item>();

				for (int i = 0; i < products.length(); i++) {

					JSONObject product = products.getJSONObject(i);

					String discount = product.getString("discount");
					int item_id = product.getInt("id");
					int max_stock=product.getInt("max_buy");
					int service_id = product.getInt("service_id");
					String price = product.getString("price");
					String image = product.getString("image");
					String size = product.getString("size");
					String item_name = product.getString("name");

					// The product's service is looked up by id in Common.service_list. With
					// several matches the last one wins; with none, the item keeps this newly
					// constructed Service.
					Service one = new Service();

					for( int k =0; k<Common.service_list.size()  ; k++)
					{					
						if(Common.service_list.get(k).get_id() == service_id)
						{	
							one = Common.service_list.get(k);

						}
					}
					final Item p = new Item(item_name, image, price,item_id, size, discount,one,max_stock);
					item_list.add(p);

				}
				// The category is found by the id in the reply, not by position, and its item list
				// is replaced as a whole.
				Common.service.get_category_id(category_id).set_items(item_list);
				Common.service.get_category_id(category_id).set_isDataFetched(true);
				// Set for every category entry, even one with an empty products array, so a reply
				// with only empty lists still reaches printdata_on_screen, which then decides on a
				// retry.
				found_products = true;
			}
			Common.service.set_isDataFetched(true);		
		}

		if(Common.service.get_categoryList().size() > 0 ){

			if(!found_products && try_get_data <3){
				get_data();
			}else if(found_products){
				printdata_on_screen();
			}
		}
	}
	/**
	 * The list is shown once any category has items. With none, another fetch starts while fewer
	 * than three requests have been made.
	 */
	public void printdata_on_screen() {
		mCategoryList = Common.service.get_categoryList();
		boolean has_items = false;
		for(int i=0; i<mCategoryList.size(); i++)
			has_items |= mCategoryList.get(i).get_itemList().size()!=0;

			if(has_items){
				// A new adapter is built on every call and stored statically so update_layout can
				// notify it.
				valueAdapter = new Category_list_adapter(mCategoryList, getApplicationContext(),CategoryActivity.this);
				mSearchNFilterLv.setAdapter(valueAdapter);
			}else{
				if(try_get_data<3){
					get_data();
				}
			}
	}


	/**
	 * Writes to the views of the last created instance, putting the rupee sign before the amount.
	 */
	public static void UpdateOnCartBar() {

		total_amount_tv.setText(" \u20B9"+Common.mycarts.get_total_amount());
		total_number_of_items.setText(""+Common.mycarts.get_total_items());
	}

	

	@Override
	public void onClick(View v){

	}
	
	@Override
	public void onBackPressed(){
		goback();
	}

	/**
	 * Back first closes the product popup if it is showing, choosing the category or no-internet
	 * layout by current connectivity; only with no popup does it leave the screen.
	 */
	public void goback(){
		actionBar.show();
		View focus=this.getCurrentFocus();
		if(focus!=null){
			hiddenKeyboard(focus);
		}

		
		update_layout();
		if (popup_layout.getVisibility() ==View.VISIBLE)
		{
			PlayServiceUtils playService = new PlayServiceUtils(getApplicationContext(),activity);
			if(playService.IsInternetActive()){
				set_layout_visibility(category_layout);
				mSearchNFilterLv.setVisibility(View.VISIBLE);
			}else{
				set_layout_visibility(no_internet_layout);
				progressd.setVisibility(View.GONE);
			}		
		}
		else
		{
			finish();
			CategoryActivity.this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
			
		            // Returns true for every item without calling super, so each selection is
		            // consumed here.
		            switch (item.getItemId())
		            {
		                case android.R.id.home: //Up Button
		                       goback();
		                       break;
		                case R.id.menu_search:
		                		Intent intent = new Intent(this, SearchActivity.class);
		                		startActivity(intent);
		                		// Records this screen, whose curr_activity is 1, as the previous
		                		// one before search opens.
		                		Common.prev_activity = 1;
		            			this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		                		break;
		            }
		        
		    
		   

		    return true;
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.category, menu);
	    return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on the action bar items
	    boolean result = true;

	    switch (item.getItemId()) {
	        case R.id.menu_search:
	        	Intent intent = new Intent(this, SearchActivity.class);
        		startActivity(intent);
        		Common.prev_activity = 1;
    			this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	            break;

	        default:
	            result = super.onOptionsItemSelected(item);
	    }

	    return result;
	}
	
	private void hiddenKeyboard(View v) {
		InputMethodManager mInputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

	}
	/**
	 * Throws if no instance has run onCreate yet, since cart_layout, mSearchNFilterLv and
	 * actionBar would still be null; CartActivity wraps its call for that reason.
	 */
	public static void update_layout() {
		if(valueAdapter!=null)
			valueAdapter.notifyDataSetChanged();

		if(Common.mycarts.get_total_amount()>0){
			cart_layout.setVisibility(View.VISIBLE);
			CategoryActivity.UpdateOnCartBar();
		}
		// At exactly zero the bar is hidden and the list and action bar are shown again; a
		// negative total matches neither check, so the bar's visibility and text stay as they
		// were.
		if(Common.mycarts.get_total_amount()==0f){
			cart_layout.setVisibility(View.GONE);
			CategoryActivity.UpdateOnCartBar();
			mSearchNFilterLv.setVisibility(View.VISIBLE);
			actionBar.show();
		}
	}
}
