package com.zennezo.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zennezo.Common;

import java.io.IOException;

/**
 * Sets up Common (prefs, editor, easyTracker, context) on first use, and answers the device
 * questions: app version, internet, GCM registration.
 */
public class PlayServiceUtils {

	public static final String PREFS_NAME = "ZenneZo";
	/** The GCM sender id (the Google project number); a placeholder here. */
	static final String SENDER_ID = "000000000000";

	Context context;
	Activity activity;

	public PlayServiceUtils(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
		if (Common.context == null) {
			Common.context = context.getApplicationContext();
		}
		if (Common.prefs == null) {
			Common.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		if (Common.editor == null) {
			Common.editor = Common.prefs.edit();
		}
		if (Common.easyTracker == null) {
			Common.easyTracker = EasyTracker.getInstance(context);
		}
	}

	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public boolean IsInternetActive() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Registers with GCM in the background when no registration id is stored for this app
	 * version, and stores the id ("registration_id") with the version ("registration_version").
	 */
	public void register_app_id() {
		final int appVersion = getAppVersion(context);
		if (!Common.get_app_id().equals("") && Common.prefs.getInt("registration_version", Integer.MIN_VALUE) == appVersion) {
			return;
		}

		class RegisterTask extends AsyncTask<Void, Void, String> {
			@Override
			protected String doInBackground(Void... params) {
				String regid = "";
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					regid = gcm.register(SENDER_ID);
					Common.editor.putString("registration_id", regid);
					Common.editor.putInt("registration_version", appVersion);
					Common.editor.commit();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return regid;
			}
		}
		new RegisterTask().execute();
	}
}
