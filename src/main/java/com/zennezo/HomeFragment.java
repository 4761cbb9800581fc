/*
 * Builds the home screen that lists the stores offered at the user's current location. On creation
 * it either redraws the services already cached in Common.service_list or, when
 * playService.IsInternetActive() returns true, fetches them from the available_services endpoint
 * on a background task. update_data parses that reply into Service, Category and SubCategory
 * objects and stores them, the offer and the settings in Common; printdata_on_screen then binds
 * them to the grid, the offer banner and the suggestion button. set_layoutVisibility switches
 * among the five status panels, and every handler reaches other screens through the static
 * activity field.
 */
package com.zennezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zennezo.Utils.PlayServiceUtils;
import com.obvivo.zennezo.adapter.HomeAdapter;
import com.obvivo.zennezo.model.Carts;
import com.obvivo.zennezo.model.Category;
import com.obvivo.zennezo.model.Item;
import com.obvivo.zennezo.model.Service;
import com.obvivo.zennezo.model.SubCategory;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener{

	View rootView;
	/**
	 * Static, so it is shared by all instances and read by other code; it is reassigned on every
	 * onCreateView, and every listener and task here goes through it.
	 */
	public static Activity activity;
	RelativeLayout category_layout,offer_layout,no_internet_layout,search_layout,no_service_layout,no_server_response;
	Intent intent,searchIntent,searchLocationIntent;
	ProgressBar progressd;
	ImageView offer_image;
	ExpandableHeightGridView layout;
	String json_data="";
	public static int update_flag=1;
	static double curr_latitude,curr_longitude;
	/**
	 * Wires the views and retry handlers, then decides between redrawing cached services and
	 * fetching fresh ones, so a return to this screen skips the network whenever a non-empty list
	 * is already cached.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		activity = getActivity();
		rootView=inflater.inflate(R.layout.fragment_home, container, false);	
		
		searchIntent = new Intent(activity, SearchActivity.class);
		searchLocationIntent = new Intent(activity,Manual_location.class);
		intent=new Intent(activity,CategoryActivity.class);
		category_layout=(RelativeLayout) rootView.findViewById(R.id.category_layout);
		no_server_response=(RelativeLayout) rootView.findViewById(R.id.no_server_response);
		offer_layout=(RelativeLayout) rootView.findViewById(R.id.offer_layout);
		no_internet_layout=(RelativeLayout) rootView.findViewById(R.id.no_internet_layout);
		search_layout=(RelativeLayout) rootView.findViewById(R.id.search_product_layout);
		no_service_layout=(RelativeLayout) rootView.findViewById(R.id.no_service_layout);
		offer_image=(ImageView) rootView.findViewById(R.id.offer_image);
		progressd=(ProgressBar) rootView.findViewById(R.id.progressBar1);
		layout=(ExpandableHeightGridView) rootView.findViewById(R.id.scroll_layout);
		// Pan mode moves the window instead of resizing it when the keyboard opens, which keeps
		// the grid layout from shrinking.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getActivity().invalidateOptionsMenu();

		RelativeLayout choose_another_location_tv=(RelativeLayout) rootView.findViewById(R.id.choose_another_location_tv);
		choose_another_location_tv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Started on the activity with request code 1, so the result arrives in the
				// activity's onActivityResult, not in this fragment's.
				activity.startActivityForResult(searchLocationIntent,1);
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		TextView test1=(TextView) rootView.findViewById(R.id.no_internet_tap_to_retry);
		test1.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{

				// Retry from the no-internet panel: it repeats the start-up check, showing only
				// the category panel and fetching again when the check passes, or keeping the
				// no-internet panel otherwise.
				PlayServiceUtils playService=new PlayServiceUtils(activity.getApplicationContext(),activity);
				if(playService.IsInternetActive())
				{
					Crouton.showText(getActivity(), "No active Internet", Style.ALERT, (ViewGroup)rootView);
					set_layoutVisibility(1, 0, 0,0,0);
					playService.register_app_id();
					get_data();
				}
				else
				{	
					Crouton.showText(getActivity(), "No Internet",  Style.ALERT, (ViewGroup)rootView);
					set_layoutVisibility(0, 0, 1,0,0);
					progressd.setVisibility(View.GONE);
				}
			}
		});

		TextView test4=(TextView) rootView.findViewById(R.id.no_server_response_tap_to_retry);
		test4.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{

				// Same retry flow as the no-internet panel, but reached from the server-error
				// panel.
				PlayServiceUtils playService=new PlayServiceUtils(activity.getApplicationContext(),activity);
				if(playService.IsInternetActive())
				{
					Crouton.showText(getActivity(), "No active Internet", Style.ALERT, (ViewGroup)rootView);
					set_layoutVisibility(1, 0, 0,0,0);
					playService.register_app_id();
					get_data();
				}
				else
				{	
					Crouton.showText(getActivity(), "No Internet",  Style.ALERT, (ViewGroup)rootView);
					set_layoutVisibility(0, 0, 1,0,0);
					progressd.setVisibility(View.GONE);
				}
			}
		});


		Common.get_time();

		// The search bar stays hidden until printdata_on_screen has data to show.
		search_layout.setVisibility(View.GONE);
		search_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				go_to_searching();
			}
		});

		RelativeLayout rlContainer=(RelativeLayout) rootView.findViewById(R.id.rlContainer);
		rlContainer.requestFocus();
		boolean printing_data = false;


		// If printdata_on_screen throws a JSONException, for example from a malformed cached
		// offer, printing_data stays false and the network path below runs instead.
		if (Common.service_list.size() > 0) {
			try 
			{
				printdata_on_screen();
				printing_data=true;
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}

		if(!printing_data){
			PlayServiceUtils playService=new PlayServiceUtils(activity.getApplicationContext(),activity);
			if(playService.IsInternetActive()){
				set_layoutVisibility(1, 0, 0,0,0);
				playService.register_app_id();
				get_data();
			}else{
				set_layoutVisibility(0, 0, 1,0,0);
				progressd.setVisibility(View.GONE);

				TextView text1=(TextView) rootView.findViewById(R.id.no_internet_text1);
				text1.setText("Unable to fetch your stores");
				TextView text=(TextView) rootView.findViewById(R.id.no_internet_text);
				text.setText("No internet connection");

			}


		}


		return rootView;
	}



	/**
	 * Each argument maps to one panel, in the order category, offer, no-internet, server-error,
	 * no-service; 1 makes it VISIBLE and any other value makes it GONE. For example (0,0,0,1,0)
	 * leaves only the server-error panel on screen.
	 */
	public void set_layoutVisibility(int category_layout_visibility,int offer_layout_visibility,int no_internet_layout_visibility,int no_server_response_visibility,int no_service_layout_visibility){
		if(category_layout_visibility==1){
			category_layout.setVisibility(View.VISIBLE);
		}else{
			category_layout.setVisibility(View.GONE);
		}

		if(offer_layout_visibility==1){
			offer_layout.setVisibility(View.VISIBLE);
		}else{
			offer_layout.setVisibility(View.GONE);
		}
		if(no_internet_layout_visibility==1){
			no_internet_layout.setVisibility(View.VISIBLE);
		}else{
			no_internet_layout.setVisibility(View.GONE);
		}
		if(no_server_response_visibility==1){
			no_server_response.setVisibility(View.VISIBLE);
		}else{
			no_server_response.setVisibility(View.GONE);
		}
		if(no_service_layout_visibility==1){
			no_service_layout.setVisibility(View.VISIBLE);
			// The no-service panel also names the place, e.g. "in " followed by
			// Common.location_show.
			TextView tv=(TextView) rootView.findViewById(R.id.textView2);
			tv.setText("in " +Common.location_show);
		}else{
			no_service_layout.setVisibility(View.GONE);
		}

	}


	@Override
	public void onClick(View v) {

	}
	public void go_to_search(View v)
	{
		go_to_searching();
	}
	/**
	 * Opens the search screen and resets Common.prev_activity to 0.
	 */
	public void go_to_searching()
	{

		activity.startActivity(searchIntent);
		Common.prev_activity=0;
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	private void hiddenKeyboard(View v) {
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Checks connectivity again, because callers may reach it after some delay; without a
	 * connection it shows the no-internet panel with fixed messages instead of starting the task.
	 */
	private void get_data()
	{

		PlayServiceUtils playService=new PlayServiceUtils(activity.getApplicationContext(),activity);
		if(playService.IsInternetActive())
		{

			// Lifts the StrictMode thread policy for the calling thread, so any blocking work run
			// on it is not reported.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);


			// Local AsyncTask: the request runs off the UI thread, and onPostExecute, which runs
			// on the UI thread, updates the views.
			class SendPostReqAsyncTask extends AsyncTask<String, Void, JSONObject> {

				@Override
				protected void onPreExecute() 
				{
					progressd.setVisibility(View.VISIBLE);

				}

				@Override
				protected JSONObject doInBackground(String... params) 
				{	

					// Gives the worker thread a Looper if it has none, so code on that thread that
					// needs a Looper can run; prepare is skipped when one already exists.
					if (Looper.myLooper() == null) 
					{
						Looper.prepare();
					}					
					JSONObject json = null;
					// Contact and email default to empty strings, which are still sent as empty
					// query parameters.
					String contact = Common.prefs.getString("ZenneZo_customer_contact", "");
					String email = Common.prefs.getString("ZenneZo_customer_email", "");
					new PlayServiceUtils(activity.getApplicationContext(),activity);
					// Only the free-text values are URL-encoded; the coordinates, version and
					// device id are concatenated as they are.
					String url="https://shop-api.example/api/v2/available_services/?lat=" + Common.location_lat + "&lng=" + Common.location_lon +"&version="+Common.current_version+"&device_id="+Common.get_device_id()+"&contact="+URLEncoder.encode(contact)+"&email="+URLEncoder.encode(email)+"&preferred_email="+URLEncoder.encode(Common.getPreferredEmail());
					JSONParser jParser = new JSONParser();
					json = jParser.getJSONFromUrl(url);
					// A false status from the parser discards whatever JSON it returned, so
					// onPostExecute treats a failed request and a rejected reply alike.
					Boolean status_info=jParser.get_status();
					if(!status_info)
					{
						json=null;
					}
					return json;						
				}
				@Override
				protected void onPostExecute(JSONObject result) {

					super.onPostExecute(result);
					// The cart is reset before the reply is checked, so it is cleared even when
					// the fetch fails.
					Common.mycarts = new Carts();

					if(result!=null)
					{

						try {
							update_data(result);
						} catch (JSONException e) 
						{
							e.printStackTrace();
							// A reply missing a required key lands here and shows the server-error
							// panel instead of the grid.
							set_layoutVisibility(0, 0, 0,1,0);
							progressd.setVisibility(View.GONE);
						}


					}else{
						set_layoutVisibility(0, 0, 0,1,0);
						progressd.setVisibility(View.GONE);}

				}
			}
			SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
			sendPostReqAsyncTask.execute();
		}else{

			set_layoutVisibility(0, 0, 1,0,0);
			TextView text1=(TextView) rootView.findViewById(R.id.no_internet_text1);
			text1.setText("Unable to fetch your stores");
			TextView text=(TextView) rootView.findViewById(R.id.no_internet_text);
			text.setText("No internet connection");
		}


	}
	public void set_no_serive_layout_visible(){
		no_service_layout.setVisibility(View.VISIBLE);
		TextView tv=(TextView) rootView.findViewById(R.id.textView2);
		tv.setText("in " +Common.location_show);
	}
	/**
	 * Parses the available_services reply into Common state and then draws it, or shows the
	 * no-service panel for an empty list; any missing required key throws JSONException to the
	 * caller.
	 */
	public void update_data(JSONObject json) throws JSONException
	{
		// The offer is optional: any failure to read it leaves Common.OfferData null, so no banner
		// is drawn.
		try
		{
			Common.OfferData = json.getJSONObject("offer");

		}catch(Exception e)
		{
			Common.OfferData = null;
		}

		JSONObject settings = json.getJSONObject("settings");
		int version_no = settings.getInt("version_no");
		String time_slots_string = settings.getString("time_slots");
		// Time slots arrive as one string joined by ";;"; "9-11;;11-13" becomes two entries.
		Common.timeSlots = time_slots_string.split(";;");
		Common.app_version = version_no;
		JSONArray data = json.getJSONArray("objects");	
		ArrayList<Service> services = new ArrayList<Service>();
		for (int s = 0; s < data.length(); s++) 
		{
			JSONObject fields = data.getJSONObject(s);
			// current_location_id is read from the top-level object on every pass, so it is set
			// only when the objects array has at least one entry.
			Common.location_id = String.valueOf(json.getInt("current_location_id"));
			boolean isComingSoon_bool = fields.getBoolean("isComingSoon");
			// The value passed to Service is inverted: a coming-soon entry gets 0 and an open one
			// gets 1.
			int isComingSoon = 1;
			if (isComingSoon_bool) 
			{
				isComingSoon = 0;
			}


			JSONObject service_object = fields.getJSONObject("service");
			// strip the trailing seconds part of the operating times
			Common.operating_time_end = service_object.getString("operating_time_end");
			// Each pass overwrites the shared operating times, so the last service's values win; a
			// value shorter than three characters throws StringIndexOutOfBoundsException, which is
			// not a JSONException and so is not caught by onPostExecute.
			Common.operating_time_end = Common.operating_time_end.substring(0, Common.operating_time_end.length()-3);
			Common.operating_time_start = service_object.getString("operating_time_start");
			Common.operating_time_start = Common.operating_time_start.substring(0, Common.operating_time_start.length()-3);

			String name = service_object.getString("name");
			int id = service_object.getInt("id");
			int delivery_time_min = service_object.getInt("delivery_time_min");
			String image_link = service_object.getString("image");	
			float delivery_charge = (float) service_object.getDouble("delivery_charges");
			float delivery_min_amount = (float) service_object.getDouble("delivery_min_amount");

			ArrayList<Category> cat_list = new ArrayList<Category>();

			JSONArray category_array = service_object.getJSONArray("category");

			for (int i = 0; i < category_array.length(); i++) 
			{	
				JSONObject cat_object = category_array.getJSONObject(i);
				String cat_name = cat_object.getString("name");
				int cat_id = cat_object.getInt("id");

				// item_list is left empty here; only the subcategories are filled from the
				// children array.
				ArrayList<Item> item_list = new ArrayList<Item>();
				ArrayList<SubCategory> sub_cat_list = new ArrayList<SubCategory>();

				JSONArray sub_cat_array = cat_object.getJSONArray("children");

				for(int sc = 0; sc < sub_cat_array.length(); sc++){
					JSONObject sub_cat_object = sub_cat_array.getJSONObject(sc);
					String subCat_name = sub_cat_object.getString("name");
					int subCat_id = sub_cat_object.getInt("id");
					SubCategory subCat = new SubCategory(subCat_name, subCat_id);
					sub_cat_list.add(subCat);
				}

				Category c = new Category(cat_name, cat_id,sub_cat_list,item_list);
				cat_list.add(c);

			}

			// The category list is attached after the service is already in the list; the same
			// object is referenced, so the order does not matter.
			Service service = new Service(name, id,delivery_time_min, delivery_charge, delivery_min_amount, image_link, isComingSoon);
			services.add(service);
			service.set_categoryList(cat_list);

		}

		// An empty objects array keeps the previous Common.service_list and shows the no-service
		// panel.
		if(services.size() == 0) 
		{
			set_layoutVisibility(0, 0, 0,0,1);
		}
		else
		{
			Common.service_list = services;
			printdata_on_screen();
			
		}
		progressd.setVisibility(View.GONE);
		
	}

	/**
	 * Draws whatever is in Common.service_list and Common.OfferData, so callers must fill those
	 * first.
	 */
	public void printdata_on_screen() throws JSONException
	{


		try
		{
			// The update prompt appears only for a positive local version below the server's, e.g.
			// local 5 and server 7; local 0 skips it. Clearing shud_show_update limits the prompt
			// to one showing.
			if(Common.current_version < Common.app_version && Common.current_version > 0)
			{
				if(Common.shud_show_update)
				{
					show_update_popup();
				}
				Common.shud_show_update =  false;
			}

		}catch(Exception e){}



		search_layout.setVisibility(View.VISIBLE);
		AQuery aq = new AQuery(activity);
		if(Common.OfferData != null)
		{
			String image_link = Common.OfferData.getString("image");
			int id = Common.OfferData.getInt("id");
			// The offer image path from the server is relative and gets the host prefixed here.
			String url = "http://shop-api.example" + image_link;
			offer_layout.setVisibility(View.VISIBLE);
			aq.id(offer_image).visibility(View.VISIBLE).image(url, true, true);
			offer_image.setScaleType(ImageView.ScaleType.FIT_XY);
			// The offer is wrapped as a pseudo-service with a fixed delivery time of 60, no
			// charges and status 1, so OfferActivity can read it through Common.service.
			Common.offer_service = new Service("ZenneZo Offers", id, 60, 0, 0, image_link, 1);
			offer_layout.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					Common.service = Common.offer_service;
					Intent offer_intent = new Intent(activity,OfferActivity.class);
					activity.startActivity(offer_intent);
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
		}
		// Grid positions index straight into Common.service_list, so that list must not be
		// replaced without rebuilding the adapter.
		HomeAdapter test= new HomeAdapter(Common.service_list, activity);
		layout.setAdapter(test);	
		layout.setExpanded(true);
		layout.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id) 
			{

				// Entries whose status is 1 open CategoryActivity with the chosen service stored
				// in Common.service; any other status only shows a coming-soon notice.
				if(Common.service_list.get(position).get_status()==1)
				{
					int isHurryUpEnable = 0;
					if(Common.is_valid_time())
					{
						isHurryUpEnable=1;
					}
					Common.service = Common.service_list.get(position);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

				}
				else
				{
					Crouton.makeText(getActivity(), Common.service_list.get(position).get_name()+" is coming soon :)", Style.CONFIRM,(ViewGroup)rootView).show();
				}
			}
		});

		RelativeLayout layout_queries=(RelativeLayout) rootView.findViewById(R.id.suggest_layout);
		layout_queries.setVisibility(View.VISIBLE);
		Button suggestion = (Button) rootView.findViewById(R.id.suggest_service);	
		suggestion.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				suggestion_popup();
			}
		});

		progressd.setVisibility(View.GONE);
	}

	/**
	 * Shows an in-app dialog whose update button opens the market listing for com.zennezo through
	 * an ACTION_VIEW intent.
	 */
	public void show_update_popup()
	{
		Common.shud_show_update=false;

		View update_app=LayoutInflater.from(activity).inflate(R.layout.update_app, null);
		Button remind=(Button) update_app.findViewById(R.id.remind_later);
		Button update=(Button) update_app.findViewById(R.id.update);
		final AlertDialog d = new AlertDialog.Builder(activity).setView(update_app).create();
		d.show();
		remind.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				d.cancel();
			}
		});
		update.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				d.cancel();
				Intent play_store_intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.zennezo"));
				activity.startActivity(play_store_intent);
				d.cancel();

			}
		});

	}
	/**
	 * Opens the suggestion dialog with the keyboard forced up on the first field; the dismiss
	 * listener hides it again from both fields however the dialog closes.
	 */
	public void suggestion_popup()
	{
		View suggestion = LayoutInflater.from(activity).inflate(R.layout.dialog, null);
		final AlertDialog d = new AlertDialog.Builder(activity).setView(suggestion).create();
		final EditText editText1 = (EditText) suggestion.findViewById(R.id.suggestion);
		final EditText editText2 = (EditText) suggestion.findViewById(R.id.comment);

		d.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			@Override
			public void onDismiss(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText1.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(editText2.getWindowToken(), 0);
			}
		});

		d.show();
		editText1.requestFocus();
		InputMethodManager imgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		Button save_suggestion_button = (Button) suggestion.findViewById(R.id.save_suggestion_button);
		save_suggestion_button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				String s = editText1.getText().toString();
				String c = editText2.getText().toString();
				// Only the suggestion is required; the comment field may be empty.
				if(s.equals("")) 
				{
					editText1.setError("Invalid Suggestion");
				}
				else 
				{
					save_suggestion(s, c);
					d.dismiss();
					// The dialog has been dismissed, so the keyboard is also hidden from whatever
					// view holds focus in the activity.
					activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					View focus = activity.getCurrentFocus();
					if (focus != null) 
					{
						hiddenKeyboard(focus);
					}
				}
			}
		});
	}


	/**
	 * Posts the suggestion, the comment, the preferred email and the current location id as a
	 * form; without a connection it shows an alert and sends nothing.
	 */
	public void save_suggestion(String s, String c)
	{

		PlayServiceUtils playService=new PlayServiceUtils(activity.getApplicationContext(),activity);
		if(playService.IsInternetActive())
		{	
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {


				@Override
				protected void onPreExecute() {
					// The thank-you notice appears in onPreExecute, before the request has run, so
					// it shows whatever the outcome.
					Style thanx = new Style.Builder().setBackgroundColorValue(Color.parseColor("#FF7A46")).setGravity(Gravity.CENTER_HORIZONTAL).setHeight( 90 ).setTextColorValue(Color.parseColor("#FFFFFF")).build();
					Crouton.showText(getActivity(), "Thanks For Your Suggestion", thanx, (ViewGroup)rootView);
				}


				@Override
				protected String doInBackground(String... params) 
				{
					String suggestion = params[0];
					String comments = params[1];						
					String s= "";
					if (Looper.myLooper() == null) 
					{
						Looper.prepare();
					}

					try 
					{
						String url = "https://shop-api.example/api/v2/save_suggestion/";
						HttpClient client = new DefaultHttpClient();
						HttpPost post = new HttpPost(url);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("suggestion", suggestion));
						nameValuePairs.add(new BasicNameValuePair("comments", comments));
						nameValuePairs.add(new BasicNameValuePair("email", Common.getPreferredEmail()));
						nameValuePairs.add(new BasicNameValuePair("location_id", Common.location_id));
						post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						HttpResponse response = client.execute(post);
						int status = response.getStatusLine().getStatusCode();
						// 200 or 201 returns the response body; any other status returns "error",
						// and an IOException leaves the empty string.
						if (status == 200 || status==201)
						{
							HttpEntity entity = response.getEntity();
							s = EntityUtils.toString(entity,"UTF-8");
						}
						else
						{
							s = "error";
						}
					}	
					catch (IOException ioe)
					{
						ioe.printStackTrace();


					}

					return s;
				}
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);

					// Only a body of exactly "done" counts as success; "error", an empty string or
					// any other body shows "Connection Error".
					if(result.equals("done")) {

					} else {
						Crouton.showText(getActivity(), "Connection Error", Style.ALERT, (ViewGroup)rootView);
					}

				}
			}
			SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
			sendPostReqAsyncTask.execute(s,c);
		}else
		{
			Crouton.showText(getActivity(), "No active Internet", Style.ALERT, (ViewGroup)rootView);
		}
	}
	/**
	 * Each time the screen resumes it marks Common.curr_activity as 0 and sends a screen-view hit
	 * named "ServiceFragment" through Common.easyTracker.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		Common.curr_activity=0;
		HashMap<String, String> hitParameters=new HashMap<String, String>();
		hitParameters.put("&t", "ActivityView");
		hitParameters.put("&cd", "ServiceFragment");
		Common.easyTracker.send(hitParameters);	
	}
}
