/*
 * Searches store products as the user types and shows them in a paged list, with a bar that
 * summarises the shared cart. Every edit clears the shown items. If the connectivity check passes
 * and the query is long enough, get_search_data puts a first-page path into nextUrl and starts a
 * SendPostReqAsyncTask. The task's background step fetches JSON, and onPostExecute hands it to
 * print_search_result_on_screen, which appends items, stores the server's next-page path back into
 * nextUrl and clears fetching_data. Scrolling to the end reuses nextUrl for further pages, and the
 * static cart methods let other screens change the cart in Common and refresh the bar.
 */
package com.zennezo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.zennezo.Utils.PlayServiceUtils;
import com.obvivo.zennezo.adapter.Item_list_adapter;
import com.obvivo.zennezo.adapter.Search_mainCat_list_adapter;
import com.obvivo.zennezo.model.Item;
import com.obvivo.zennezo.model.Service;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity {

	/**
	 * Wraps items_list, which is changed in place, so each change must be followed by
	 * notifyDataSetChanged.
	 */
	private Search_mainCat_list_adapter valueAdapter;
	private ArrayList<Item> items_list = new ArrayList<Item>();
	/**
	 * These views are static so the static cart methods can reach them without an instance; they
	 * hold the views of the most recently created SearchActivity.
	 */
	static RelativeLayout cart_layout;
	static TextView total_amount_tv, total_number_of_items;
	private ListView search_list;
	EditText search_et;
	TextView no_item_found;
	private TextWatcher mSearchTw;
	public LayoutInflater inf;
	Intent searchIntent;
	public static int update_flag = 1;
	/**
	 * Set in onCreate and passed to PlayServiceUtils for each connectivity check.
	 */
	public static Activity activity;
	JSONParser jParser;
	/**
	 * Relative path of the next request, joined to the host in doInBackground; the scroll listener
	 * treats null, "null" or empty as having no further page.
	 */
	String nextUrl = "";
	/**
	 * Only one task reference is kept, and each new search or page load replaces it.
	 */
	SendPostReqAsyncTask sendPostReqAsyncTask;
	static Animation bottomDown;
	Animation bottomUp;
	View pag_pb;
	/**
	 * Counts task starts since the last reset. At zero the next start is a fresh search, so the
	 * footer spinner stays hidden for it; from one on it is shown.
	 */
	int pagination_check = 0;
	/**
	 * True while a page load started by scrolling runs, so repeated idle scroll events don't start
	 * the same page twice.
	 */
	boolean fetching_data = false;
	RelativeLayout search_layout,no_internet_layout;
	ProgressBar progressd;
	static Button clear_box;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		// Reports this screen view to the tracker held in Common.
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put("&t", "ActivityView");
		hitParameters.put("&cd", "SearchActivity");
		Common.easyTracker.send(hitParameters);

		activity = this;
		inf = LayoutInflater.from(getApplicationContext());
		bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
		Common.curr_activity = 3;
		jParser = new JSONParser();
		// Created up front so the first cancel in the text watcher or scroll listener has a task
		// to call on.
		sendPostReqAsyncTask = new SendPostReqAsyncTask();
		bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
		
		search_list = (ListView) findViewById(R.id.list_view_search);
		search_et = (EditText) findViewById(R.id.search_et);
		no_item_found = (TextView) findViewById(R.id.no_item_found);
		progressd = (ProgressBar) findViewById(R.id.progressBar1);
		progressd.setVisibility(View.GONE);
		clear_box = (Button) findViewById(R.id.clear_box);
		clear_box.setVisibility(View.GONE);
		total_amount_tv = (TextView) findViewById(R.id.total_amount);
		total_number_of_items = (TextView) findViewById(R.id.show_total_number_cart);
		cart_layout = (RelativeLayout) findViewById(R.id.cat_mycart);
		search_layout = (RelativeLayout) findViewById(R.id.search_layout);
		no_internet_layout = (RelativeLayout) findViewById(R.id.no_internet_layout);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		valueAdapter = new Search_mainCat_list_adapter(items_list, SearchActivity.this,
				SearchActivity.this);
		// The footer shows either loading or end-of-results. It is added before setAdapter, so
		// ListView wraps the adapter in a HeaderViewListAdapter, which the casts below rely on.
		pag_pb = inf.inflate(R.layout.showing_more, null);
		search_list.addFooterView(pag_pb);
		pag_pb.setVisibility(View.GONE);

		search_list.setAdapter(valueAdapter);
		// Hidden until a search returns at least one item.
		search_list.setVisibility(View.INVISIBLE);

		ImageView backButton = (ImageView) findViewById(R.id.imageView12);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
		});

		clear_box.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher, which empties the list; with a connection
				// it also hides the list and this button through its short-query branch.
				search_et.setText("");
				search_et.setHint("  Search items, Eg. Butter, Wheat etc.");
				search_et.addTextChangedListener(mSearchTw);
				clear_box.setVisibility(View.GONE);;
			}
		});
		
		search_list.setOnScrollListener(new OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //what is the bottom item that is visible
                if (scrollState == SCROLL_STATE_IDLE)
                {
                    //last item
                	if(search_list.getLastVisiblePosition() >= search_list.getCount()-2 && fetching_data == false) {
                    	if (nextUrl != null && ! nextUrl.equals("null") && !nextUrl.isEmpty()) {
                    		// A next path exists, so mark the load busy, cancel any running task
                    		// and start one that reads nextUrl.
                    		fetching_data = true;
                			sendPostReqAsyncTask.cancel(true);
                			// An AsyncTask instance runs only once, so each request needs a new
                			// one.
                			sendPostReqAsyncTask = new SendPostReqAsyncTask();
                			sendPostReqAsyncTask.execute();						
						}
                        else {
                        	try {
                        		// No more pages: reset the counter and switch the footer to the
                        		// no-more-items message, ignoring any failure to find its child
                        		// views.
                        		pagination_check = 0;
                        		pag_pb.setVisibility(View.VISIBLE);
                            	((TextView)pag_pb.findViewById(R.id.no_more_item_tv)).setVisibility(View.VISIBLE);
                            	((TextView)pag_pb.findViewById(R.id.show_more_tv)).setVisibility(View.GONE);
                            	((ProgressBar)pag_pb.findViewById(R.id.pb)).setVisibility(View.GONE);
							} catch (Exception e) {
							}
                        }
                	}
                } 
            }
            
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

		
		// Touching the list hides the soft keyboard; returning false lets the list still handle
		// the touch.
		search_list.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				View view = getCurrentFocus();
				if (view != null) {
					hiddenKeyboard(view);
				}
				return false;
			}
		});

		// Brings the cart bar in line with the shared cart before any search.
		update_layout();

		// Each edit restarts the search: results are cleared, the page counter reset and the
		// footer restored to its loading look before any new request.
		mSearchTw = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				search_list.setVisibility(View.INVISIBLE);
				no_item_found.setVisibility(View.GONE);
				
				// Empties the list in place, keeping the same list object that was given to the
				// adapter.
				items_list.removeAll(items_list);
				
				pagination_check = 0;
        		pag_pb.setVisibility(View.GONE);
            	((TextView)pag_pb.findViewById(R.id.no_more_item_tv)).setVisibility(View.GONE);
            	((TextView)pag_pb.findViewById(R.id.show_more_tv)).setVisibility(View.VISIBLE);
            	((ProgressBar)pag_pb.findViewById(R.id.pb)).setVisibility(View.VISIBLE);
				
				if(valueAdapter != null){
					search_list.setVisibility(View.GONE);
					// If the wrapped adapter is not an Item_list_adapter the cast throws, and the
					// catch still refreshes valueAdapter; on success the keyboard-hiding touch
					// listener is also removed.
					try
					{
						((Item_list_adapter) ((HeaderViewListAdapter)search_list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
						valueAdapter.notifyDataSetChanged();
						search_list.setOnTouchListener(null);
					}
					catch(Exception e)
					{
						try
						{
							valueAdapter.notifyDataSetChanged();
						}catch(Exception ee){}
					}
				}

				PlayServiceUtils psu = new PlayServiceUtils(
						getApplicationContext(), activity);
				if (psu.IsInternetActive()) {
					// A cancelled AsyncTask skips onPostExecute, so the previous query's reply is
					// not appended.
					sendPostReqAsyncTask.cancel(true);
					// Length is checked before trimming. For example "mi" searches and "m" does
					// not, while " a" searches with the key "a". Shorter input only hides the
					// list, spinner and clear button.
					if(s.length() > 1)
					{
						no_internet_layout.setVisibility(View.GONE);
						progressd.setVisibility(View.VISIBLE);
						search_list.setVisibility(View.GONE);
						clear_box.setVisibility(View.VISIBLE);
					get_search_data(s.toString().trim());
					}
					else
					{
						search_list.setOnTouchListener(null);
						clear_box.setVisibility(View.GONE);
						progressd.setVisibility(View.INVISIBLE);
						search_list.setVisibility(View.GONE);
					//not showing list at all
					}
				} else {
					// Offline: hide the search area and show the retry screen instead.
					progressd.setVisibility(View.GONE);
					search_layout.setVisibility(View.GONE);
					no_internet_layout.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		search_et.addTextChangedListener(mSearchTw);

		// The keyboard's Done action only hides the keyboard, since the search already runs from
		// the text watcher.
		search_et.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					View view = getCurrentFocus();
					if (view != null) {
						hiddenKeyboard(view);
					}
					handled = true;
				}
				return handled;
			}
		});
		
		
		TextView no_internet_tap_to_retry = (TextView) findViewById(R.id.no_internet_tap_to_retry);
		// Retry checks the connection again. When online it restores the search area and forces
		// the keyboard up on the search field; otherwise it keeps the no-internet screen.
		no_internet_tap_to_retry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PlayServiceUtils psu = new PlayServiceUtils(
						getApplicationContext(), activity);
				if (psu.IsInternetActive()) {
					
					search_et.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
					
					Toast.makeText(getApplicationContext(), "Internet Active", Toast.LENGTH_SHORT).show();;						
					progressd.setVisibility(View.GONE);
					search_layout.setVisibility(View.VISIBLE);
					no_internet_layout.setVisibility(View.GONE);
				} else {
					Toast.makeText(getApplicationContext(), "No internet", Toast.LENGTH_SHORT).show();
					progressd.setVisibility(View.GONE);
					search_layout.setVisibility(View.GONE);
					no_internet_layout.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// The first connectivity check chooses between the search area with the keyboard shown and
		// the no-internet screen.
		PlayServiceUtils psu = new PlayServiceUtils(
				getApplicationContext(), activity);
		if (psu.IsInternetActive()) {
			
			search_et.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
			
			progressd.setVisibility(View.GONE);
			search_layout.setVisibility(View.VISIBLE);
			no_internet_layout.setVisibility(View.GONE);
		} else {
			progressd.setVisibility(View.GONE);
			search_layout.setVisibility(View.GONE);
			no_internet_layout.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Adds to the shared cart in Common, refreshes the bar text and shows the bar once the total
	 * is positive. It needs the static views that onCreate sets.
	 */
	public static void add_amount_to_cart(int amount, int item_id, int qn,
			Item item, int flag) {
		Common.mycarts.add_amount(amount, item_id, qn, item);
		UpdateOnCartBar();
		if (Common.mycarts.get_total_amount() > 0) {
			cart_layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Works like add_amount_to_cart in reverse: the bar hides only when the total reaches exactly
	 * zero.
	 */
	public static void minus_amount_to_cart(int amount, int item_id, int qn,
			Item item, int flag) {
		Common.mycarts.minus_amount(amount, item_id, qn, item);
		UpdateOnCartBar();
		if (Common.mycarts.get_total_amount() == 0) {
			cart_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the bar's visibility from the current cart total, then refreshes its text.
	 */
	public static void update_layout() {
		if (Common.mycarts.get_total_amount() > 0) {
			cart_layout.setVisibility(View.VISIBLE);
		}
		if (Common.mycarts.get_total_amount() == 0) {
			cart_layout.setVisibility(View.GONE);
		}
		UpdateOnCartBar();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the rows and the bar on return, so changes made to the shared cart while away
		// are shown.
		valueAdapter.notifyDataSetChanged();
		update_layout();
	}

	public void go_to_cart_activity(View v) {
		Intent cartActivity = new Intent(SearchActivity.this,
				CartActivity.class);
		startActivity(cartActivity);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Writes the cart total, after a currency sign, and the item count into the bar.
	 */
	private static void UpdateOnCartBar() {
		total_amount_tv.setText(" \u20b9" + Common.mycarts.get_total_amount());
		total_number_of_items.setText(Common.mycarts.get_total_items() + "");
	}

	private void hiddenKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void get_search_data(String key) {
		// Lifts StrictMode checks for the calling thread before the request is started.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		nextUrl = "";
		// Starts from a fresh first-page path for the current location. URLEncoder turns "brown
		// bread" into "brown+bread".
		nextUrl += "/api/v2/get_store_product/?location=" + Common.location_id
				+ "&keyword=" + URLEncoder.encode(key);

		sendPostReqAsyncTask = new SendPostReqAsyncTask();
		sendPostReqAsyncTask.execute();
	}

	/**
	 * Parses one page. The getters throw JSONException on a missing or mistyped key, which
	 * onPostExecute catches; items already added before the throw stay in the list.
	 */
	public void print_search_result_on_screen(JSONObject json, String keyword)
			throws JSONException {
		JSONArray data = json.getJSONArray("objects");

		// An empty page shows the no-items message, but items from earlier pages stay, and the
		// check below makes the list visible again if there are any.
		if (data.length() == 0) {
			search_list.setVisibility(View.INVISIBLE);
			no_item_found.setVisibility(View.VISIBLE);
		}
		JSONObject meta = json.getJSONObject("meta");

		// Kept for the scroll listener's next page load.
		nextUrl = meta.getString("next");
		
		for (int j = 0; j < data.length(); j++) {
			JSONObject product_object = data.getJSONObject(j);

			String discount = product_object.getString("discount");
			int item_id = product_object.getInt("id");
			int max_stock = product_object.getInt("max_buy");
			String price = product_object.getString("price");
			String image = product_object.getString("image");
			String size = product_object.getString("size");
			String item_name = product_object.getString("name");
			int service_id = product_object.getInt("service_id");

			// Matches service_id against the shared service list. If several entries match, the
			// last one wins; if none match, currentService stays null.
			Service currentService = null;
			for (int i = 0; i < Common.service_list.size(); i++) {
				if (Common.service_list.get(i).get_id() == service_id) {
					currentService = Common.service_list.get(i);
				}
			}

			Item p = new Item(item_name, image, price, item_id, size, discount,
					currentService, max_stock);
			items_list.add(p);
		}

		if(valueAdapter != null){
			try
			{
				((Item_list_adapter) ((HeaderViewListAdapter)search_list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				valueAdapter.notifyDataSetChanged();
				// Puts back the keyboard-hiding touch listener that the text watcher removed.
				search_list.setOnTouchListener(new OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						View view = getCurrentFocus();
						if (view != null) {
							hiddenKeyboard(view);
						}
						return false;
					}
				});
			}
			catch(Exception e)
			{
				try
				{
					valueAdapter.notifyDataSetChanged();
				}catch(Exception ee){}
			}
		}
		// Counts the items of all pages loaded so far, not just this one.
		if (items_list.size() > 0) {
			search_list.setVisibility(View.VISIBLE);
			search_list.setOnTouchListener(new OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					View view = getCurrentFocus();
					if (view != null) {
						hiddenKeyboard(view);
					}
					return false;
				}
			});
			no_item_found.setVisibility(View.GONE);
		}
 
		fetching_data = false;
		progressd.setVisibility(View.GONE);
	}

	/**
	 * Runs one fetch of nextUrl off the main thread and passes the JSON to
	 * print_search_result_on_screen on the main thread.
	 */
	class SendPostReqAsyncTask extends AsyncTask<String, Void, JSONObject> {
		
		String keyword = "";

		@Override
		protected void onPreExecute() {
			// The centre spinner shows only while the list is empty, as on a first page; later
			// pages use the footer spinner.
			if (valueAdapter.getCount() == 0) {
				progressd.setVisibility(View.VISIBLE);
			}
			else {
				progressd.setVisibility(View.INVISIBLE);
			}
			// Skipped for the first request after a reset, so a fresh search shows only the centre
			// spinner.
			if(pagination_check != 0)
			{
				((TextView)pag_pb.findViewById(R.id.no_more_item_tv)).setVisibility(View.GONE);
            	((TextView)pag_pb.findViewById(R.id.show_more_tv)).setVisibility(View.VISIBLE);
            	((ProgressBar)pag_pb.findViewById(R.id.pb)).setVisibility(View.VISIBLE);
            	pag_pb.setVisibility(View.VISIBLE);
			}
			pagination_check++;
		}

		protected JSONObject doInBackground(String... params) {
			// Looper.prepare throws if the thread already has a Looper, hence the check.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}

			// nextUrl is read when the task runs, so it holds whatever get_search_data or the
			// previous page set last.
			String url = "http://shop-backend.example" + nextUrl;

			JSONObject json = jParser.getJSONFromUrl(url);
			return json;
		}

		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// A null result appends nothing and leaves nextUrl as it was.
			if (result != null) {
				try {
					print_search_result_on_screen(result, keyword);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Whatever the reply, the spinner goes and scrolling may fetch the page again.
			fetching_data = false;
			progressd.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	}
	
}
