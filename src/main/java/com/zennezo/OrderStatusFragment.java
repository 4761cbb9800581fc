/*
 * Shows the signed-in customer's current orders as swipeable pages, one page per order, with a row
 * of bullet indicators under the pager. onCreateView checks connectivity and either calls get_data
 * or shows a no-internet panel whose tap-to-retry link repeats the same check. get_data runs a
 * background request, and update_data turns its JSON into OrderStatus objects before building the
 * adapter, the bullets (set_bottom_layout) and the page listener (set_viewPager). The order list,
 * adapter, pager and several layouts are static, so refresh can reach the most recently created
 * view on the UI thread and switch each page between its popup and its status layout based on the
 * "popup" and "order_id" preferences.
 */
package com.zennezo;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennezo.Utils.PlayServiceUtils;
import com.obvivo.zennezo.adapter.OrderStatus_Adapter;
import com.obvivo.zennezo.model.Item;
import com.obvivo.zennezo.model.OrderStatus;
import com.obvivo.zennezo.model.Ordered_item;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderStatusFragment extends Fragment {
	/**
	 * Overwritten for each order parsed in update_data, so they hold the last order's values
	 * afterwards; only final_amount is passed into OrderStatus.
	 */
	int final_amount = 0,total_amount = 0;
	String status,id,address;
	/**
	 * Static views are rebound by every onCreateView, so refresh and the pager listener act on the
	 * newest inflated layout.
	 */
	static LinearLayout layout_bullet;
	static RelativeLayout no_current_orders, no_internet_layout;
	/**
	 * Replaced with an empty list by get_data before each request and filled by update_data; page
	 * positions in the pager, the bullets and refresh all index into this list.
	 */
	public static ArrayList<OrderStatus> orderStatus = new ArrayList<OrderStatus>();
	static ViewPager viewPager;

	ArrayList<Ordered_item> oItems = new ArrayList<Ordered_item>();
	/**
	 * Rebuilt per order: service_ids keeps cart order, while hmap maps service id to name, so a
	 * repeated id appears twice in the list but keeps only the last name in the map.
	 */
	ArrayList<Integer> service_ids;
	HashMap<Integer, String> hmap;
	ProgressBar pb;
	public static OrderStatus_Adapter mAdapter;

	/**
	 * Reassigned for every bullet in set_bottom_layout, so after it runs it refers to the last
	 * bullet only.
	 */
	Button imageButton;
	public OrderStatusFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_orderstatus, container, false);
		pb = (ProgressBar) rootView.findViewById(R.id.pb);
		
		no_current_orders = (RelativeLayout) rootView.findViewById(R.id.no_current_orders);
		no_internet_layout = (RelativeLayout) rootView.findViewById(R.id.no_internet_layout);
        
		layout_bullet = (LinearLayout) rootView.findViewById(R.id.layout_bullet);
		viewPager = (ViewPager) rootView.findViewById(R.id.status_pager);
		
		imageButton = new Button(getActivity().getApplicationContext());
		getActivity().invalidateOptionsMenu();
		
		final PlayServiceUtils playService = new PlayServiceUtils(getActivity().getApplicationContext(), getActivity());
		// With a connection the pager is shown and data fetched; otherwise a red "No Internet"
		// Crouton is shown inside rootView, and the next menu item, pager, bullets and spinner are
		// hidden behind the retry panel.
		if(playService.IsInternetActive()){
			get_data();
            viewPager.setVisibility(View.VISIBLE);
            no_internet_layout.setVisibility(View.GONE);
		}else{
			final Style error_style = new Style.Builder()
			.setBackgroundColorValue(Color.parseColor("#FF3D00"))
			.setGravity(Gravity.CENTER_HORIZONTAL)
			.setHeight(60)
			.setTextColorValue(Color.parseColor("#FFFFFF")).build();
			Crouton.showText(getActivity(), "No Internet", error_style,
					(ViewGroup) rootView);
	    		MainCategoryActivity.menuItem_next.setVisible(false);
			viewPager.setVisibility(View.GONE);
            no_internet_layout.setVisibility(View.VISIBLE);
            layout_bullet.setVisibility(View.GONE);
    		pb.setVisibility(View.GONE);
		}	
		
		TextView tap_to_retry = (TextView) rootView.findViewById(R.id.no_internet_tap_to_retry);
		tap_to_retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayServiceUtils playService = new PlayServiceUtils(getActivity().getApplicationContext(), getActivity());
				// Each successful retry calls get_data again, which discards the current order
				// list and starts a new request.
				if(playService.IsInternetActive()){
					get_data();
		            viewPager.setVisibility(View.VISIBLE);
		            no_internet_layout.setVisibility(View.GONE);
				}else{
					Style error_style = new Style.Builder()
					.setBackgroundColorValue(Color.parseColor("#FF3D00"))
					.setGravity(Gravity.CENTER_HORIZONTAL)
					.setHeight(60)
					.setTextColorValue(Color.parseColor("#FFFFFF")).build();
					Crouton.showText(getActivity(), "No Internet", error_style,
							(ViewGroup) rootView);
			    		viewPager.setVisibility(View.GONE);
			    		MainCategoryActivity.menuItem_next.setVisible(false);
			            no_internet_layout.setVisibility(View.VISIBLE);
			    		pb.setVisibility(View.GONE);
				}							
			}
		});
		return rootView;
	}

	/**
	 * Three outcomes: no saved user info shows the "no current orders" panel; saved info with an
	 * empty api key replaces this fragment in frame_container with ProfileFragment and retitles
	 * the screen; otherwise the lists are reset and the request is started.
	 */
	private void get_data() {
		if(!Common.isUserInfoSaved())
		{
			viewPager.setVisibility(View.GONE);
			pb.setVisibility(View.GONE);
			no_current_orders.setVisibility(View.VISIBLE);
		}
		else
		{
			if(!Common.prefs.getString("User_apikey","").equals("")){
				// Reset before the request so update_data appends into empty lists rather than
				// onto a previous result.
				oItems = new ArrayList<Ordered_item>();
				orderStatus = new ArrayList<OrderStatus>();
	
				// permitAll lifts every StrictMode thread check (disk and network included) for
				// the calling thread, which here is the UI thread.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				class SendPostReqAsyncTask extends AsyncTask<String, Void, JSONObject> {
	
					@Override
					protected void onPreExecute() {
						pb.setVisibility(View.VISIBLE);
						layout_bullet.setVisibility(View.GONE);
					}
	
					@Override
					protected JSONObject doInBackground(String... params) {
						// Looper.prepare throws if the thread already has a looper, so it is only
						// called when none exists.
						if (Looper.myLooper() == null) {
							Looper.prepare();
						}
						// Both query values come straight from Common.prefs; the api key is known
						// to be non-empty because get_data checked it before starting the task.
						String url = "https://api.shop.example/api/v2/order_status/?api_key=" +  (Common.prefs.getString("User_apikey","")) + "&username=" + Common.prefs.getString("ZenneZo_customer_contact","");
						JSONParser jParser = new JSONParser();
						JSONObject json = jParser.getJSONFromUrl(url);
						return json;
					}
	
					@Override
					protected void onPostExecute(JSONObject result) {
						super.onPostExecute(result);
						try {
							// A null result skips parsing and only hides the spinner; a
							// JSONException stops parsing partway, leaving earlier orders in
							// orderStatus without an adapter being set.
							if (result != null)
								update_data(result);
							pb.setVisibility(View.GONE);
	
						} catch (JSONException e) {
							pb.setVisibility(View.GONE);
							e.printStackTrace();
						}
					}
				}
				SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
				sendPostReqAsyncTask.execute();
			}else{
				MainCategoryActivity.menuItem_next.setVisible(true);
				pb.setVisibility(View.GONE);
				FragmentManager fragmentManager = getFragmentManager();
				Fragment fragment = new ProfileFragment();
				fragmentManager.beginTransaction()
				.replace(R.id.frame_container, fragment).commit();
				MainCategoryActivity.titleTextView.setText("Please Verify your Details");
			}
		}
	}

	/**
	 * Every getX call throws JSONException on a missing key or wrong type, so one malformed order
	 * aborts the rest; an empty "objects" array shows the "no current orders" panel instead of the
	 * pager.
	 */
	public void update_data(JSONObject result) throws JSONException{
		final JSONArray order_array = result.getJSONArray("objects");
		if(order_array.length() != 0){

		for (int i = 0; i < order_array.length(); i++) {
			// Fresh collections per order so each OrderStatus owns its own item list, name map and
			// id list.
			oItems = new ArrayList<Ordered_item>();
			final JSONObject okay_object = order_array.getJSONObject(i);
			final_amount = okay_object.getInt("final_amount");
			total_amount = okay_object.getInt("total_amount");
			status = okay_object.getString("status");
			id = okay_object.getString("id");
			boolean popup = okay_object.getBoolean("show_popup");
			String service_name; 
			hmap = new HashMap<Integer, String>();
			service_ids = new ArrayList<Integer>();
			
			JSONObject address_object = okay_object.getJSONObject("address");
			String address1 = address_object.getString("address");
			String address2 = address_object.getString("landmark");
			String address3 = address_object.getString("location_show");
			// Parts are joined by single spaces, e.g. "A", "B" and "C" give "A B C".
			address = address1 + " " +  address2 + " " + address3;
			
			JSONArray cart_array = okay_object.getJSONArray("carts");
			for(int c=0;c<cart_array.length();c++){
				JSONObject cart_object = cart_array.getJSONObject(c);
				int service_id = cart_object.getInt("service_id");
				service_name = cart_object.getString("service_name");
				service_ids.add(service_id);
				hmap.put(service_id, service_name);
		
				JSONArray product_array = cart_object.getJSONArray("products");
				for(int p=0;p<product_array.length();p++){
					JSONObject product_object = product_array.getJSONObject(p);
					int quantity = product_object.getInt("quantity");
					String price = product_object.getString("price");
					String discount = product_object.getString("discount");
					int spid = product_object.getInt("id");
					int max_stock = product_object.getInt("max_buy");
					String image = product_object.getString("image");
					String name  = product_object.getString("name");
					String size = product_object.getString("size");
					
					Item new_item = new Item(name, image, price, spid,size, discount, null,max_stock);
					Ordered_item ordered_item = new Ordered_item(new_item, quantity);
					// Products from all carts of an order go into one flat list; which service
					// each came from is not kept on the item.
					oItems.add(ordered_item);
					
				}
			}
			OrderStatus oStatus = new OrderStatus(id, address,final_amount, status,oItems, hmap, service_ids, popup);
			orderStatus.add(oStatus);
			
		}
		mAdapter = new OrderStatus_Adapter(getChildFragmentManager(),orderStatus);
		// The limit equals the order count, e.g. 3 for three orders, so pages within that distance
		// of the current one are kept alive rather than destroyed.
		viewPager.setOffscreenPageLimit(orderStatus.size());
		viewPager.setAdapter(mAdapter);
		viewPager.getAdapter().notifyDataSetChanged();
		// The adapter must be set before set_viewPager, since its setCurrentItem needs pages to
		// select.
		set_bottom_layout();
		set_viewPager();
		layout_bullet.setVisibility(View.VISIBLE);}
		else{
			viewPager.setVisibility(View.GONE);
			no_current_orders.setVisibility(View.VISIBLE);
		}
	}

	// one bullet per order, only when there is more than one order
	private void set_bottom_layout(){
		if(orderStatus.size() > 1){
			for(int i=0;i<orderStatus.size();i++){

				imageButton = new Button(getActivity().getApplicationContext());
				imageButton.setBackgroundResource(R.drawable.roundbuttonwhite);
				imageButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				// Each bullet is 20x20 pixels; setId(i) makes a bullet's id equal to its page
				// index.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20,20);
				imageButton.setLayoutParams(params);
				imageButton.setId(i);

				layout_bullet.addView(imageButton);
				// The margins are set on the same params object the button already holds, so they
				// apply when the row is laid out.
				params.setMargins(5, 0, 5, 0);

			}
		}
	}

	public void set_viewPager() {
		// If a stored order id matches a loaded order, the pager jumps to that page and the
		// "pop_up" and "order_id" preferences are cleared so the jump is not repeated.
		String orderId = Common.prefs.getString("order_id", "");

		for(int i=0;i<orderStatus.size();i++){
			if(orderId.equals(orderStatus.get(i).get_id())){
				viewPager.setCurrentItem(i);
				Common.editor.putString("pop_up", "");
				Common.editor.putString("order_id", "");
				Common.editor.commit();
			}
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				viewPager.setCurrentItem(position);				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Every bullet is reset to 20x20 white with 5px side margins, then the bullet at
				// position is enlarged to 25x25 with the highlighted drawable; position is the
				// leftmost visible page, e.g. dragging from page 2 towards page 1 reports 1.
				if(orderStatus.size()>1){
					for(int i=0;i<orderStatus.size();i++){

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20,20);
						layout_bullet.getChildAt(i).setLayoutParams(params);
						layout_bullet.getChildAt(i).setBackgroundResource(R.drawable.roundbuttonwhite);
						params.setMargins(5, 0, 5, 0);

					}
					layout_bullet.getChildAt(position).setLayoutParams(new LinearLayout.LayoutParams(25,25));
					layout_bullet.getChildAt(position).setBackgroundResource(R.drawable.round_image_orderstatus);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Posts to MainCategoryActivity.activity's UI thread; when "popup" is "1" the page whose id
	 * equals "order_id" is selected and shows its popup, while every other page shows its status
	 * layout, e.g. ids "41","42" with order_id "42" select page 1.
	 */
	public static void refresh(){
		
		MainCategoryActivity.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String check = Common.prefs.getString("popup", "");
				String order_id = Common.prefs.getString("order_id", "");
				for(int i=0; i<orderStatus.size();i++){
					if(check.equals("1") && order_id.equals(orderStatus.get(i).get_id())){
						viewPager.setCurrentItem(i);
						Common.editor.putString("pop_up", "");
						Common.editor.putString("order_id", "");
						Common.editor.commit();
						mAdapter.fragment_list.get(i).popup.setVisibility(View.VISIBLE);
						mAdapter.fragment_list.get(i).statusLayout.setVisibility(View.GONE);
					}else{
						mAdapter.fragment_list.get(i).popup.setVisibility(View.GONE);
						mAdapter.fragment_list.get(i).statusLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
}
