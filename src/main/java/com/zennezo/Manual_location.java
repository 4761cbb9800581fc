package com.zennezo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvivo.zennezo.model.Service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Choosing the location by hand: the typed place is looked up with the Geocoder and a tap on one
 * of the matches makes it the current location. The screen that opened this one (LocationActivity
 * or MainCategoryActivity) is closed and a new MainCategoryActivity fetches the stores there.
 */
public class Manual_location extends Activity {
	Geocoder geocoder;
	EditText location_et;
	Button search_button;
	ListView mLocationsLv;
	ProgressBar progressd;
	TextView status_tv;
	List<Address> listOfAddress = new ArrayList<Address>();
	ArrayList<String> mLocationsList = new ArrayList<String>();
	ArrayAdapter<String> valueAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_location);
		getActionBar().setDisplayShowCustomEnabled(true);
		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.custom_action_bar, null);
		TextView title = (TextView) v.findViewById(R.id.action_bar_title);
		title.setText("Enter Your Location");
		getActionBar().setCustomView(v);

		geocoder = new Geocoder(getBaseContext(), Locale.getDefault());

		location_et = (EditText) findViewById(R.id.manual_location_et);
		search_button = (Button) findViewById(R.id.manual_location_search);
		mLocationsLv = (ListView) findViewById(R.id.manual_location_list);
		progressd = (ProgressBar) findViewById(R.id.manual_location_progress);
		status_tv = (TextView) findViewById(R.id.manual_location_status);
		progressd.setVisibility(View.GONE);
		status_tv.setVisibility(View.GONE);

		valueAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mLocationsList);
		mLocationsLv.setAdapter(valueAdapter);

		search_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search_location();
			}
		});

		location_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search_location();
					return true;
				}
				return false;
			}
		});

		mLocationsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				choose_location(listOfAddress.get(position), mLocationsList.get(position));
			}
		});
	}

	public void search_location() {
		String place = location_et.getText().toString().trim();
		if (place.equals("")) {
			location_et.setError("Enter a location");
			return;
		}
		hiddenKeyboard(location_et);

		class SearchLocationAsyncTask extends AsyncTask<String, Void, List<Address>> {
			boolean lookup_failed = false;

			@Override
			protected void onPreExecute() {
				progressd.setVisibility(View.VISIBLE);
				status_tv.setVisibility(View.GONE);
				search_button.setEnabled(false);
			}

			@Override
			protected List<Address> doInBackground(String... params) {
				try {
					return geocoder.getFromLocationName(params[0], 5);
				} catch (IOException e) {
					e.printStackTrace();
					lookup_failed = true;
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<Address> result) {
				super.onPostExecute(result);
				progressd.setVisibility(View.GONE);
				search_button.setEnabled(true);
				listOfAddress = new ArrayList<Address>();
				mLocationsList.clear();
				if (lookup_failed) {
					status_tv.setText("Unable to fetch locations, check your internet connection");
					status_tv.setVisibility(View.VISIBLE);
				} else if (result == null || result.isEmpty()) {
					// The Geocoder gives null or an empty list when nothing matches.
					status_tv.setText("No location found");
					status_tv.setVisibility(View.VISIBLE);
				} else {
					for (Address address : result) {
						listOfAddress.add(address);
						mLocationsList.add(full_address(address));
					}
				}
				valueAdapter.notifyDataSetChanged();
			}
		}

		SearchLocationAsyncTask searchLocationAsyncTask = new SearchLocationAsyncTask();
		searchLocationAsyncTask.execute(place);
	}

	/**
	 * The address lines joined with ", ", as LocationActivity builds location_full.
	 */
	private String full_address(Address address) {
		String fullAddress = address.getAddressLine(0);
		for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
			fullAddress += ", " + address.getAddressLine(i);
		}
		return fullAddress;
	}

	public void choose_location(Address address, String fullAddress) {
		// Shortened as LocationActivity does it: part 0 is dropped and parts 1 to 3 are kept. A
		// match with no comma (a country, say) has only part 0, which is then shown as it is.
		String[] location_parts = fullAddress.split(",");
		String location_to_save = location_parts[0].trim();
		if (location_parts.length > 1) {
			location_to_save = location_parts[1].trim();
			for (int i = 2; i < location_parts.length && i < 4; i++) {
				location_to_save = location_to_save + ", " + location_parts[i].trim();
			}
		}

		Common.location_full = fullAddress;
		Common.location_show = location_to_save;
		Common.location_lat = address.getLatitude() + "";
		Common.location_lon = address.getLongitude() + "";
		// Empty, so the new Home fetches the stores of this location.
		Common.service_list = new ArrayList<Service>();

		// The new MainCategoryActivity replaces the screen behind this one. LocationActivity
		// starts this screen without asking for a result, and a MainCategoryActivity behind the
		// new one would see result code 2 only when it is resumed again, so both are finished
		// here through their static references (an already finished one is left as it is).
		if (LocationActivity.activity != null) {
			LocationActivity.activity.finish();
		}
		if (MainCategoryActivity.activity != null) {
			MainCategoryActivity.activity.finish();
		}
		Intent intent = new Intent(Manual_location.this, MainCategoryActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		setResult(2);
		finish();
	}

	private void hiddenKeyboard(View v) {
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
