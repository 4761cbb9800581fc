/*
 * Shows the products of one sub-category in a paged list filled from a JSON server API.
 * onCreateView binds the list to the sub-category's item list in Common.category. If that
 * sub-category was fetched before, it continues from the stored next-page path; otherwise it
 * builds a first-page query and calls get_data. Scrolling near the end while idle fetches the next
 * page, guarded by fetching_data. get_data runs a background task on nextUrl, and its reply goes
 * to update_data, which appends items, saves the next path and refreshes the adapter through
 * printdata_on_screen.
 */
package com.zennezo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obvivo.zennezo.adapter.Item_list_adapter;
import com.obvivo.zennezo.model.Item;
import com.obvivo.zennezo.model.Service;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubCatFragment extends Fragment {
	public static Activity activity;
	private int selected_sub_cat_id=0;
	private ListView mSearchNFilterLv;
	public static final String ARG_OBJECT = "object";
	private Item_list_adapter valueAdapter;
	View rootView;
	String json_data = "";
	static TextWatcher mSearchTw;
	SharedPreferences prefs;
	String nextUrl = "";
	ArrayList<Item> item_list = new ArrayList<Item>();
	public LayoutInflater inf;
	ProgressBar pb;
	View pag_pb;

	int pagination_check = 0;
	boolean fetching_data = false;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_subcat, container, false);
		inf = LayoutInflater.from(getActivity().getApplicationContext());
		Bundle args = getArguments();
		// The id passed under ARG_OBJECT is the key for every Common.category.get_sub_cat lookup
		// in this fragment.
		selected_sub_cat_id = args.getInt(ARG_OBJECT);
		activity=getActivity();
		

		mSearchNFilterLv = (ListView) rootView
				.findViewById(R.id.list_view_sub_cat);
		
		
	

		item_list = Common.category.get_sub_cat(selected_sub_cat_id).get_itemList();

		
		
		// The adapter is built over item_list, and update_data appends to that same list, so new
		// rows appear once the adapter is notified.
		valueAdapter = new Item_list_adapter(item_list,
				activity.getApplicationContext(),activity);

		// The footer is added before setAdapter, so the ListView wraps the adapter in a
		// HeaderViewListAdapter, which printdata_on_screen unwraps. It starts hidden and is only
		// shown for later pages.
		pag_pb = inf.inflate(R.layout.showing_more, null);
		mSearchNFilterLv.addFooterView(pag_pb);
		pag_pb.setVisibility(View.GONE);

		mSearchNFilterLv.setAdapter(valueAdapter);
		
		pb = (ProgressBar) rootView.findViewById(R.id.progressBar);
		
		
		if (Common.category.get_sub_cat(selected_sub_cat_id).get_isDataFetched()) {
			// Data already loaded: resume from the stored relative next-page path prefixed with
			// the host, and show the cached rows without a request.
			nextUrl = "https://api.shopserver.example" + Common.category.get_sub_cat(selected_sub_cat_id).get_next_url();
			printdata_on_screen();
		} else {
			
			// First visit: query the first page for the current location, this sub-category, the
			// current service and the app version.
			nextUrl = "https://api.shopserver.example/api/v2/get_store_product/?location="
					+ Common.location_id
					+ "&category="
					+ selected_sub_cat_id
					+ "&service="
					+ Common.service.get_id()
					+ "&version="+Common.current_version;
			
	
			get_data();

		}

		mSearchNFilterLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// getCount includes the footer. With 20 items the count is 21, so a fetch is
					// considered once position 19 or later is visible.
					if (mSearchNFilterLv.getLastVisiblePosition() >= mSearchNFilterLv
							.getCount() - 2) {
						// The text "null" is checked because org.json getString returns "null" for
						// a JSON null, and update_data stores that value unchanged.
						if (Common.category.get_sub_cat(selected_sub_cat_id).get_next_url() != null
								&& !Common.category.get_sub_cat(selected_sub_cat_id).get_next_url().equals("null")
								&& !Common.category.get_sub_cat(selected_sub_cat_id).get_next_url().isEmpty() && fetching_data == false) {
							// The flag blocks further idle events from starting a second fetch. It
							// is cleared once the reply is handled.
							fetching_data = true;
							get_data();
						} else {
							try {
								// With no further page, the footer is removed and the request
								// counter is reset. An exception from removeFooterView is ignored.
								pagination_check = 0;
								mSearchNFilterLv.removeFooterView(pag_pb);
							} catch (Exception e) {
							}
						}
					}

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});

		return rootView;
	}

		private void get_data() {
				      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				      StrictMode.setThreadPolicy(policy);
		/*
		 * ASYNC TASK TO FETCH THE NEXT PAGE OF PRODUCTS FROM THE SERVER
		 */
		class SendPostReqAsyncTask extends AsyncTask<String, Void, JSONObject> {

			@Override
			protected void onPreExecute() {
				pb.setVisibility(View.VISIBLE);
				// pagination_check counts started requests. The footer spinner shows only from the
				// second request on, so the first page shows only the main progress bar.
				if(pagination_check!=0){
					pag_pb.setVisibility(View.VISIBLE);
				}
				pagination_check++;
				
			}

			@Override
			protected JSONObject doInBackground(String... params) {

				if (Looper.myLooper() == null) {
					Looper.prepare();
				}

				// The field is read when the task runs, so it uses whatever update_data or
				// onCreateView last wrote.
				String url = nextUrl;

				JSONParser jParser = new JSONParser();
				JSONObject json = jParser.getJSONFromUrl(url);

				return json;

			}

			// this method will be executed when the server returns the request
			// data.
			@Override
			protected void onPostExecute(final JSONObject result) {
				
				super.onPostExecute(result);
				// With a null result, update_data is not called. Whatever the reply, both progress
				// bars go and scrolling may fetch the page again.
				if (result != null) {
					try {
						
						update_data(result);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				fetching_data = false;
				pb.setVisibility(View.GONE);
				if(pagination_check!=0){
					pag_pb.setVisibility(View.GONE);
				}

			}
		}
		;

		// Instantiate the Async Task Class and then execute the task which is
		// doing the background work.
		SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
		sendPostReqAsyncTask.execute();

	}

	public void update_data(JSONObject json) throws JSONException {
		// A reply missing "objects", "meta" or "next" throws before any item is added. A product
		// missing a key throws mid-loop, and earlier products of that page stay appended.
		JSONArray data = json.getJSONArray("objects");
	
		JSONObject meta = json.getJSONObject("meta");
		String url = meta.getString("next");
		
		Common.category.get_sub_cat(selected_sub_cat_id).set_next_url(url);
		
		

		nextUrl = "https://api.shopserver.example" + url;

		
		
		JSONObject product_object;
		for (int j = 0; j < data.length(); j++) {
			product_object = data.getJSONObject(j);

			String discount = product_object.getString("discount");
			int item_id = product_object.getInt("id");
			int max_stock = product_object.getInt("max_buy");
			String price = product_object.getString("price");

			String image = product_object.getString("image");
			String size = product_object.getString("size");
			String item_name = product_object.getString("name");

			int service_id= product_object.getInt("service_id");
			
			// The item gets a blank Service when no entry in Common.service_list matches
			// service_id. If several match, the last one wins.
			Service current_service=new Service();
			
			for(int k=0;k<Common.service_list.size();k++){
				if(Common.service_list.get(k).get_id()==service_id){
					current_service = Common.service_list.get(k);
				}
			}
			
			
			

			Item p = new Item(item_name, image, price, item_id, size, discount,current_service,max_stock);

			item_list.add(p);

		}

		// Only a non-empty list marks the sub-category as fetched. If the first page is empty,
		// isDataFetched stays false, and the next visit queries the first page again.
		if (item_list.size() > 0) {
			Common.category.get_sub_cat(selected_sub_cat_id).set_items(item_list);
			Common.category.get_sub_cat(selected_sub_cat_id).set_isDataFetched(true);
			fetching_data = false;
			printdata_on_screen();
		}

	}

	public void printdata_on_screen() {
		if (valueAdapter != null) {
			// The list's adapter is the footer wrapper, so the inner adapter is unwrapped and
			// notified. If that fails, the field is notified directly, and any error there is
			// ignored.
			try {
				((Item_list_adapter) ((HeaderViewListAdapter) mSearchNFilterLv
						.getAdapter()).getWrappedAdapter())
						.notifyDataSetChanged();
			} catch (Exception e) {
				try {
					valueAdapter.notifyDataSetChanged();
				} catch (Exception f) {
					
				}
			}
	
		}

	}

}
