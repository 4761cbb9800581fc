/*
 * Lists the customer's past orders in a ListView. onCreateView checks connectivity and either
 * calls get_prev_order or shows a Crouton alert and a no-internet panel, whose tap-to-retry link
 * fetches only when the saved customer contact is non-empty. get_prev_order chooses between a "no
 * past orders" message, a redirect to ProfileFragment, or a background request whose JSON
 * update_data turns into Order objects. update_data hands the list to Order_list_adapter and
 * switches between the list layout and the empty-state layout.
 */
package com.zennezo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennezo.Utils.PlayServiceUtils;
import com.obvivo.zennezo.adapter.Order_list_adapter;
import com.obvivo.zennezo.model.Item;
import com.obvivo.zennezo.model.Order;
import com.obvivo.zennezo.model.Ordered_item;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PastOrdersFragment extends Fragment {
	Context mContext;
	ArrayList<Order> mOrderList;
	RelativeLayout past_order_layout, no_past_order_layout;
	/**
	 * Static, so each onCreateView rebinds it to the newest layout.
	 */
	static RelativeLayout no_internet_layout;
	/**
	 * Replaced by a new adapter on every successful parse in update_data.
	 */
	private static Order_list_adapter valueAdapter;
	ListView order_list;
	TextView no_past_order_tv;
	ProgressBar pgb;

	public PastOrdersFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_pastorders,
				container, false);
		// The application context is kept for building the list adapter in update_data.
		mContext = getActivity().getApplicationContext();
		no_past_order_layout = (RelativeLayout) rootView
				.findViewById(R.id.no_past_order_layout);
		past_order_layout = (RelativeLayout) rootView
				.findViewById(R.id.past_order_layout);
		no_internet_layout = (RelativeLayout) rootView
				.findViewById(R.id.no_internet_layout);
		no_past_order_tv = (TextView) rootView
				.findViewById(R.id.no_past_order_tv);

		order_list = (ListView) rootView.findViewById(R.id.list_view_past_order);
		pgb = (ProgressBar) rootView.findViewById(R.id.past_order_progressBar);

		TextView tap_to_retry = (TextView) rootView.findViewById(R.id.no_internet_tap_to_retry);
		tap_to_retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PlayServiceUtils playService = new PlayServiceUtils(getActivity().getApplicationContext(), getActivity());
				if(playService.IsInternetActive()){
					Toast.makeText(getActivity().getApplicationContext(), "Internet Active", Toast.LENGTH_SHORT).show();
					no_internet_layout.setVisibility(View.GONE);

					// An empty contact shows the empty-state panel without starting a request.
					String phonenumber = Common.get_customer_user_contact();
					if (phonenumber.equals("")) {
						no_past_order_layout.setVisibility(View.VISIBLE);
						pgb.setVisibility(View.GONE);
					} else {
						no_past_order_layout.setVisibility(View.GONE);
						get_prev_order();
					}
				}else{
					Crouton.showText(getActivity(), "No Internet", Style.ALERT,
							(ViewGroup) rootView);
					no_internet_layout.setVisibility(View.VISIBLE);
					MainCategoryActivity.menuItem_next.setVisible(false);
					pgb.setVisibility(View.GONE);
				}
			}
		});

		final PlayServiceUtils playService = new PlayServiceUtils(getActivity()
				.getApplicationContext(), getActivity());
		if (playService.IsInternetActive()) {
			no_internet_layout.setVisibility(View.GONE);
			// The returned contact is discarded here, so the startup path calls get_prev_order
			// whatever the contact is; get_prev_order then decides from saved info and the api
			// key.
			Common.get_customer_user_contact();
			no_past_order_layout.setVisibility(View.GONE);
			get_prev_order();
		} else {
			Crouton.showText(getActivity(), "No Internet",
					Style.ALERT, (ViewGroup) rootView);
			no_internet_layout.setVisibility(View.VISIBLE);
			MainCategoryActivity.menuItem_next.setVisible(false);
			pgb.setVisibility(View.GONE);
			
			// These texts are only set on the startup branch; the retry branch leaves the panel's
			// text as it is.
			TextView no_internet_text1 = (TextView) rootView.findViewById(R.id.no_internet_text1);
			no_internet_text1.setText("Unable to fetch your past orders");
			
			TextView no_internet_text = (TextView) rootView.findViewById(R.id.no_internet_text);
			no_internet_text.setText("No internet connection");
		}

		return rootView;
	}

	public void get_prev_order() {
		
		// No saved user info shows "Sorry,No Past Orders"; an empty api key replaces this fragment
		// with ProfileFragment and retitles the screen; otherwise the request runs.
		if(!Common.isUserInfoSaved())
		{
			past_order_layout.setVisibility(View.GONE);
			no_past_order_layout.setVisibility(View.VISIBLE);
			no_past_order_tv.setText("Sorry,No Past Orders");
			pgb.setVisibility(View.GONE);
		}
		else
		{
			if(!Common.prefs.getString("User_apikey","").equals("")){
				final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
				// permitAll lifts every StrictMode thread check for the calling thread, which here
				// is the UI thread.
				StrictMode.setThreadPolicy(policy);
				class SendPostReqAsyncTask extends AsyncTask<String, Void, JSONObject> {
	
					@Override
					protected void onPreExecute() {
						pgb.setVisibility(View.VISIBLE);
					}
	
					@Override
					protected JSONObject doInBackground(String... params) {
						// Looper.prepare throws if a looper already exists on the thread, hence
						// the guard.
						if (Looper.myLooper() == null) {
							Looper.prepare();
						}
						String url = "https://api.shop.example/api/v2/get_past_orders/?username="
								+ Common.prefs.getString("ZenneZo_customer_contact", "") + "&api_key=" + Common.prefs.getString("User_apikey","");
						JSONParser jParser = new JSONParser();
						JSONObject json = jParser.getJSONFromUrl(url);
						return json;
					}
	
					@Override
					protected void onPostExecute(JSONObject result) {
						super.onPostExecute(result);
						// A null result shows the same "Sorry,No Past Orders" panel used when
						// parsing fails.
						if (result != null) {
							update_data(result);
						} else {
							past_order_layout.setVisibility(View.GONE);
							no_past_order_layout.setVisibility(View.VISIBLE);
							no_past_order_tv.setText("Sorry,No Past Orders");
							pgb.setVisibility(View.GONE);
						}
					}
				}
				SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
				sendPostReqAsyncTask.execute();
			}else{
				MainCategoryActivity.menuItem_next.setVisible(true);
				pgb.setVisibility(View.GONE);
				FragmentManager fragmentManager = getFragmentManager();
				Fragment fragment = new ProfileFragment();
				fragmentManager.beginTransaction()
				.replace(R.id.frame_container, fragment).commit();
				MainCategoryActivity.titleTextView.setText("Please Verify your Details");
			}
}
	}

	public void update_data(JSONObject result) {
		// A new list per call, so repeated fetches never accumulate duplicate orders.
		mOrderList = new ArrayList<Order>();
		try {
			int total_items = 0;
			String address = "";

			JSONArray main_array = result.getJSONArray("objects");
			for (int i = 0; i < main_array.length(); i++) {

				JSONObject obj = main_array.getJSONObject(i);

				// The value is discarded, but getInt still throws if "status" is missing or not an
				// integer, which sends the whole response to the catch block.
				obj.getInt("status");
				
				JSONObject address_obj = obj.getJSONObject("address");
				String addr1 = address_obj.getString("address");
				String addr2 = address_obj.getString("landmark");
				String addr3 = address_obj.getString("location_show");
				// Parts are joined with ", ", e.g. "A", "B" and "C" give "A, B, C".
				address = addr1 + ", " + addr2 + ", " + addr3;

				int total_amount = obj.getInt("final_amount");
				String date = obj.getString("order_status");
				// Counts product entries, not quantities: two carts with 2 and 3 products of
				// quantity 5 each give 5, not 25.
				total_items = 0;

				ArrayList<Ordered_item> oItems = new ArrayList<Ordered_item>();
				JSONArray cart_array = obj.getJSONArray("carts");
				for (int c = 0; c < cart_array.length(); c++) {
					JSONObject cart_object = cart_array.getJSONObject(c);
					JSONArray product_array = cart_object.getJSONArray("products");
					for (int p = 0; p < product_array.length(); p++) {
						total_items++;
						JSONObject product_object = product_array.getJSONObject(p);

						int quantity = product_object.getInt("quantity");
						// Data is nested three levels: price, discount, id and max_buy sit on
						// product; image and size on product.product; the name on
						// product.product.product.
						JSONObject product_detail = product_object
								.getJSONObject("product");
						String price = product_detail.getString("price");
						String discount = product_detail.getString("discount");
						int spid = product_detail.getInt("id");
						int max_stock = product_detail.getInt("max_buy");
						product_detail.getInt("display_order");

						JSONObject product_image = product_detail
								.getJSONObject("product");
						String image = product_image.getString("image");

						JSONObject product_inner = product_image
								.getJSONObject("product");
						String name = product_inner.getString("name");

						JSONObject sizeObject = product_image
								.getJSONObject("size");
						String unit = sizeObject.getString("unit");
						String magnitude = sizeObject.getString("magnitude");
						// Magnitude comes first, e.g. "500" and "g" give "500 g".
						String size = magnitude + " " + unit;

						Item new_item = new Item(name, image, price, spid, size,
								discount, null, max_stock);
						Ordered_item ordered_item = new Ordered_item(new_item,
								quantity);
						oItems.add(ordered_item);

					} // product loop

				} // cart loop

				Order order = new Order(total_amount, date, total_items,
						oItems, address);
				mOrderList.add(order);

			} // order loop

			valueAdapter = new Order_list_adapter(mOrderList, mContext);
			order_list.setAdapter(valueAdapter);
			pgb.setVisibility(View.GONE);
			
			// An empty "objects" array still sets an adapter, then shows "No Past Orders", a
			// different text from the "Sorry,No Past Orders" shown on failures.
			if (mOrderList.size() == 0) {
				past_order_layout.setVisibility(View.GONE);
				no_past_order_layout.setVisibility(View.VISIBLE);
				no_past_order_tv.setText("No Past Orders");
			} else {
				past_order_layout.setVisibility(View.VISIBLE);
				no_past_order_layout.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			// Any parse error discards the orders parsed so far; the old adapter stays on the list
			// but is hidden behind the empty-state panel.
			e.printStackTrace();
			past_order_layout.setVisibility(View.GONE);
			no_past_order_layout.setVisibility(View.VISIBLE);
			no_past_order_tv.setText("Sorry,No Past Orders");
			pgb.setVisibility(View.GONE);
		}

	}


}
