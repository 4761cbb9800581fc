/*
 * Chooses the user's location and then opens MainCategoryActivity, or shows a panel asking the
 * user to pick a method or retry. onResume decides the route. If a saved location string is found
 * in Common.prefs, it is copied into the Common fields and the activity moves on. If not, it runs
 * check_internet_get_location, then get_loc, then get_curr_location. That last step reads a
 * GPSTracker fix and reverse-geocodes it with Android's Geocoder. If Geocoder fails it falls back
 * to getStringFromLocation, which calls the Google Maps geocoding web service. Static fields hold
 * the views, coordinates, address list and the activity itself, so the static fallback can update
 * the UI and start the next screen.
 */
package com.zennezo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennezo.Utils.PlayServiceUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LocationActivity extends Activity {
	/**
	 * Replaced on each get_loc call; get_curr_location's background task reads the coordinates
	 * from it, so get_loc must run first.
	 */
	GPSTracker gps;
	/**
	 * Static so the static getStringFromLocation task can build its request from the same fix; 0
	 * is treated as "no fix yet".
	 */
	static double curr_latitude = 0, curr_longitude = 0;
	/**
	 * Set in onCreate; the static fallback uses it to start MainCategoryActivity and finish this
	 * screen.
	 */
	public static Activity activity;
	Animation RightIn,RightOut;
	MenuItem menuItem;
	Geocoder geocoder;
	/**
	 * is_pop_up_showing is only read here: while it is true, get_loc skips the settings alert.
	 * shud_start_locating is false until the first onResume ends.
	 */
	public static boolean is_pop_up_showing=false,shud_start_locating=false;
	static RelativeLayout choose_method_layout,fetching_layout,no_internet_layout;
	 /**
	  * Shared by the Geocoder path and the web fallback; the fallback replaces it with its own
	  * list.
	  */
	 static List<Address> listOfAddress;
	static Button use_my_location_button;
	static TextView fail_tv;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up before set_layout(1) below, because set_layout dereferences the
		// static layout fields.
		setContentView(R.layout.activity_location);
		activity=this;
		// Both intents must exist before any location work, since every success path and the menu
		// item start them.
		searchLocationIntent = new Intent(this, Manual_location.class);
		intent = new Intent(this, MainCategoryActivity.class);
		getActionBar().setDisplayShowCustomEnabled(true);
		LayoutInflater inflator=LayoutInflater.from(this);
		View v=inflator.inflate(R.layout.custom_action_bar, null);
		TextView title=(TextView) v.findViewById(R.id.action_bar_title);
		title.setText("Choose Location");
		getActionBar().setCustomView(v);
		RightIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		RightOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

		choose_method_layout=(RelativeLayout)findViewById(R.id.choose_location_method_layout);
		fetching_layout=(RelativeLayout)findViewById(R.id.fetching_location_layout);
		no_internet_layout=(RelativeLayout)findViewById(R.id.no_internet_layout);
		use_my_location_button=(Button)findViewById(R.id.button2);
		fail_tv=(TextView)findViewById(R.id.textView4);
		
		// Uses the device's default locale, so address lines come back in the user's language
		// where the service supports it.
		geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
		
		set_layout(1);
		
		
		TextView no_internet_tap_to_retry = (TextView) findViewById(R.id.no_internet_tap_to_retry);
		
		// Tapping the retry text in the no-internet panel re-runs the whole internet check and
		// location lookup.
		no_internet_tap_to_retry.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
	    	check_internet_get_location();
	    }
	});

	}
	public void check_internet_get_location(){
		PlayServiceUtils playService=new PlayServiceUtils(getApplicationContext(),activity);
		// With a connection it shows the fetching panel first; get_loc then checks the connection
		// again before using GPS.
		if(playService.IsInternetActive()){
			set_layout(1);
			get_loc();
		}else{
			set_layout(0);
		}
	}
	/**
	 * 0 shows the no-internet panel, 1 the fetching panel, 2 the choose-method panel; exactly one
	 * is visible afterwards. Any other value changes nothing.
	 */
	public static void set_layout(int layout){

		if(layout==0){
			no_internet_layout.setVisibility(View.VISIBLE);
			fetching_layout.setVisibility(View.GONE);
			choose_method_layout.setVisibility(View.GONE);
		}if(layout==1){
			no_internet_layout.setVisibility(View.GONE);
			fetching_layout.setVisibility(View.VISIBLE);
			choose_method_layout.setVisibility(View.GONE);
		}if(layout==2){
			no_internet_layout.setVisibility(View.GONE);
			fetching_layout.setVisibility(View.GONE);
			choose_method_layout.setVisibility(View.VISIBLE);
		}

	}
	Intent searchLocationIntent;

	/**
	 * Opens Manual_location sliding in from the right; this screen stays on the back stack.
	 */
	public void show_manual_location_layout(View v) {
		
		startActivity(searchLocationIntent);
		overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	static Intent intent;

	public void UseMyLocation_buttonClicked(View view) {
		check_internet_get_location();
	}

	/**
	 * A new GPSTracker is built on every call. Without a usable provider the choose-method panel
	 * is shown, and the settings alert only if none is already showing.
	 */
	public void get_loc() {
		PlayServiceUtils playService=new PlayServiceUtils(getApplicationContext(),activity);
		if(playService.IsInternetActive()){
			gps = new GPSTracker(LocationActivity.this);
			// check if GPS enabled
			if (gps.canGetLocation()) {
				get_curr_location();
			} else {
				set_layout(2);
				// can't get location
				// GPS or Network is not enabled
				// Ask user to enable GPS/network in settings
				if(!is_pop_up_showing)
					gps.showSettingsAlert_locationActivity();
			}		
		}else{
			set_layout(0);
		}


	}
	/**
	 * Runs the lookup on an AsyncTask. It returns "done" when Common has been filled and null
	 * otherwise.
	 */
	public void get_curr_location() {

		
		class SendPostReqAsyncTask extends AsyncTask<Void, Void, String> {
			@Override
			protected void onPreExecute() {
				set_layout(1);
			}
			@Override
			protected String doInBackground(Void... params) {

				curr_latitude = gps.getLatitude();
				curr_longitude = gps.getLongitude();
				boolean checkAddress=true;
				// A latitude of exactly 0 counts as no fix; no lookup is done and the task returns
				// null, so the choose-method panel appears.
				if(curr_latitude!=0){
				try {
				    
				    if (Geocoder.isPresent()){
				    	
				        listOfAddress = geocoder.getFromLocation(curr_latitude, curr_longitude, 1);
				        
				        if(listOfAddress!=null){
						  
						    if(!listOfAddress.isEmpty()){
					    Address returnAddress = listOfAddress.get(0);
				 
					    int maxLines = returnAddress.getMaxAddressLineIndex();
					    
						 
						    String fullAddress = returnAddress.getAddressLine(0);
						 
						    for( int i = 1; i <= maxLines; i++)
						    {
						    	fullAddress += ", " + returnAddress.getAddressLine(i);
						    }
							if(!fullAddress.equals("")){
								String[] location_parts=fullAddress.split(",");
								
								// Drops the first comma-separated part and keeps at most the next
								// three: "A, B, C, D, E" is shown as "B, C, D"; "A" alone is shown
								// as it is. The full string is still saved in location_full.
								String location_to_save=location_parts[location_parts.length>1?1:0].trim();
								for(int i=2;i<location_parts.length;i++){
									if(i<4)
									location_to_save=location_to_save+", "+location_parts[i].trim();
								}
								
								Common.location_full=fullAddress;
								Common.location_show=location_to_save;
								Common.location_lat=curr_latitude+"";
								Common.location_lon=curr_longitude+"";
								return "done";
							}
				        }
					    }
				    }
				    
				    
				    
					// checkAddress is never set false, so the web fallback starts whenever
					// Geocoder is absent, returns null or an empty list, or yields an empty
					// address.
					if(checkAddress)
							getStringFromLocation();
							
						} catch (IOException e) {
						     e.printStackTrace();
							
							// An IOException from Geocoder also triggers the web fallback;
							// anything the fallback throws is only printed.
							try {
		                       
								LocationActivity.getStringFromLocation();
						
						} catch (ClientProtocolException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
		                   
						} catch (JSONException e) {
							e.printStackTrace();
						}
				}
				// Reached after the fallback was started as well. onPostExecute then shows the
				// choose-method panel while the fallback task may still finish and move on.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {

				super.onPostExecute(result);
				if (result != null) {
					// Only "done" or null are ever returned, so any success leaves this screen for
					// MainCategoryActivity.
					if (result.equals("done")) {
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right,
								R.anim.slide_out_left);
						finish();
					}
				}else{
					set_layout(2);
				}

			}
		}

		SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
		sendPostReqAsyncTask.execute();
	
	}

	@Override
	public void onBackPressed() {
        // Replaces the default back handling: it finishes this screen with the reverse slide, left
        // in and right out.
        finish();
		overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	}

	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
		 
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.location, menu);
	        
	        menuItem = menu.findItem(R.id.edit_location);
			
			// Returning false leaves the click unconsumed, so the activity's normal menu handling
			// also receives it after Manual_location is started.
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					
					startActivity(searchLocationIntent);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
					return false;
				}
			});
	        
	        return true;
	    }
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Any result code of 2 ends this screen, whatever the request code.
         if(resultCode == 2){
             finish();
         }   
	 }
	 

	 
	 /**
	  * Static so that code without an instance can start it. It relaxes StrictMode on the calling
	  * thread and starts its own AsyncTask that writes into listOfAddress and the Common fields.
	  */
	 public static void getStringFromLocation() throws ClientProtocolException, IOException, JSONException {
		 
		 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
	        .permitAll().build();
		     StrictMode.setThreadPolicy(policy);

		class SendPostReqAsyncTask extends AsyncTask<Void, Void, String> {
			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(Void... params) {
				
				 // Locale.ENGLISH keeps the decimal point fixed: 48.5 is sent as 48.500000, never
				 // "48,500000". The language parameter uses the device language.
				 String coordinates = String.format(Locale.ENGLISH,"http://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=" + Locale.getDefault().getLanguage(), curr_latitude, curr_longitude);
				  
	                HttpGet get = new HttpGet(coordinates);
	                HttpClient client = new DefaultHttpClient();
	                StringBuilder builder = new StringBuilder();
	        
	                try {
	                   
	                    HttpResponse response = client.execute(get);
	                    HttpEntity entity = response.getEntity();
	                    // The body is decoded as UTF-8 and appended one char at a time, then
	                    // parsed whole as JSON.
	                    InputStreamReader stream = new InputStreamReader(entity.getContent(), "UTF-8");
	                    int b;
	                  
	                    while ((b = stream.read()) != -1) 
	                    {
	                        builder.append((char) b);
	                    }
	 
	                    JSONObject jsonObject = new JSONObject(builder.toString());
	                    // The list is reset before the status check, so a status other than OK
	                    // leaves it empty and onPostExecute changes nothing.
	                    listOfAddress = new ArrayList<Address>();
	                    
	                    if ("OK".equalsIgnoreCase(jsonObject.getString("status")))
	                    {
	                     
	                        JSONArray results = jsonObject.getJSONArray("results");
	                        
	                        for (int i=0; i<results.length(); i++) {
	        
	                            JSONObject result = results.getJSONObject(i);
	                            String indiStr = result.getString("formatted_address");
	                            Address addr = new Address(Locale.getDefault());
	                        
	                            addr.setAddressLine(0, indiStr);
	                            listOfAddress.add(addr);
	                            
	                        }
	                        
	                       
	                    }
	                   
	                } catch (ClientProtocolException e)
	                {
	                    e.printStackTrace();
	                } catch (IOException e)
	                {
	                    e.printStackTrace();
	                } catch (JSONException e)
	                {
	                    e.printStackTrace();
	                }
				
				// The return value is unused; onPostExecute works only from listOfAddress.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {

				super.onPostExecute(result);
				if(listOfAddress!=null){
					if(!listOfAddress.isEmpty()){
			    Address returnAddress = listOfAddress.get(0);
		 
			    int maxLines = returnAddress.getMaxAddressLineIndex();
			    
				 
			    String fullAddress = returnAddress.getAddressLine(0);
			 
			    for( int i = 1; i <= maxLines; i++)
			    {
			    	fullAddress += ", " + returnAddress.getAddressLine(i);
			    }
		 
				if(!fullAddress.equals("")){
					String[] location_parts=fullAddress.split(",");
					
					// Same trimming as the geocoder path: part 0 is dropped and parts 1 to 3 are
					// kept for location_show; an address with no comma is kept whole.
					String location_to_save=location_parts[location_parts.length>1?1:0].trim();
					for(int i=2;i<location_parts.length;i++){
						if(i<4)
						location_to_save=location_to_save+", "+location_parts[i].trim();
					}
					
					Common.location_full=fullAddress;
					Common.location_show=location_to_save;
					Common.location_lat=curr_latitude+"";
					Common.location_lon=curr_longitude+"";
				
						// Goes through the static activity reference because this task belongs to
						// a static method.
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.slide_in_right,
								R.anim.slide_out_left);
						activity.finish();
					
				}else{
					// An empty address leaves the user on the choose-method panel with the button
					// relabelled for a retry and a failure message.
					set_layout(2);
					use_my_location_button.setText("Tap To Retry");
					fail_tv.setVisibility(View.VISIBLE);
					fail_tv.setText("Unable To Fetch Location");	
				}
				
			}
				}
			}
		}

		SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
		sendPostReqAsyncTask.execute();

	  }

	 public void onResume(){
	        super.onResume();
	        // A non-empty saved display string means a location was chosen before, so the lookup
	        // is skipped.
	        String prev_location = Common.prefs.getString("zenneZoLocationShow", "");
    		String prev_location_full = Common.prefs.getString("zenneZoLocationFull", "");
    		
    		if(prev_location.equals("")){
    			// Static and set true at the end of every onResume, so only the first resume calls
    			// check_internet_get_location directly. Later resumes with no saved location use
    			// the delayed path below.
    			if(shud_start_locating){
    				set_layout(1);
    		    	// A 1.5 s timer with 1 s ticks: each tick builds a GPSTracker when online, and
    		    	// onFinish clicks the use-my-location button to start the lookup.
    		    	CountDownTimer countDownTimer = new CountDownTimer(1500, 1000) {
    					public void onTick(long millisUntilFinished) {
    						PlayServiceUtils playService=new PlayServiceUtils(getApplicationContext(),activity);
    						if(playService.IsInternetActive()){
    							new GPSTracker(LocationActivity.this);}
    					}

    					public void onFinish() {
    						use_my_location_button.callOnClick();
    					}

    				};

    				countDownTimer.start();
    			}else{
    				check_internet_get_location();
    			}
    		}else{
    			Common.location_full=prev_location_full;
    			Common.location_show=prev_location;
    			// Coordinates are restored as strings and default to "" when the keys are missing.
    			Common.location_lat=Common.prefs.getString("zenneZoLocationLat","");
    			Common.location_lon=Common.prefs.getString("zenneZoLocationLng","");
    			
    			PlayServiceUtils playService=new PlayServiceUtils(getApplicationContext(),activity);
    			// With no connection the saved location is kept in Common, but the no-internet
    			// panel is shown and the activity stays here.
    			if(playService.IsInternetActive()){
    				startActivity(intent);
        			overridePendingTransition(R.anim.slide_in_right,
        					R.anim.slide_out_left);
        			finish();
    			}else{
    				set_layout(0);
    				
    			}
    			
    		}
    		
    		shud_start_locating=true;
	    }

	
}
