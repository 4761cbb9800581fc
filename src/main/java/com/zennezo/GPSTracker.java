package com.zennezo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Location from the GPS and network providers. The constructor takes the last known fix and asks
 * for updates; the first update replaces the fix and stops the updates. getLatitude and
 * getLongitude return 0 while there is no fix, which LocationActivity reads as "no location".
 */
public class GPSTracker implements LocationListener {

	private final Context mContext;
	LocationManager locationManager;
	boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;
	boolean canGetLocation = false;
	// Read from LocationActivity's background task, written on the main thread.
	volatile Location location;

	// at most one update a minute, or after 10 metres
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	public GPSTracker(Context context) {
		this.mContext = context;
		getLocation();
	}

	private void getLocation() {
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (isGPSEnabled || isNetworkEnabled) {
			canGetLocation = true;
			// The network fix comes first; GPS is asked only when the network gave none.
			if (isNetworkEnabled) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (isGPSEnabled && location == null) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
		}
	}

	/**
	 * True when the GPS or the network provider is enabled.
	 */
	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		Location fix = location;
		if (fix != null) {
			return fix.getLatitude();
		}
		return 0;
	}

	public double getLongitude() {
		Location fix = location;
		if (fix != null) {
			return fix.getLongitude();
		}
		return 0;
	}

	/**
	 * Offers the location settings screen. LocationActivity.is_pop_up_showing stays true while the
	 * dialog shows, so LocationActivity does not open a second one.
	 */
	public void showSettingsAlert_locationActivity() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("Location is turned off");
		alertDialog.setMessage("Turn on location to find the stores near you. Open the location settings?");
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				mContext.startActivity(intent);
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = alertDialog.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				LocationActivity.is_pop_up_showing = false;
			}
		});
		LocationActivity.is_pop_up_showing = true;
		dialog.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		// One fresh fix is all the callers read; the updates stop here.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onProviderEnabled(String provider) {
		canGetLocation = true;
	}

	@Override
	public void onProviderDisabled(String provider) {
		canGetLocation = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
}
