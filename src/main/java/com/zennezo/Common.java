package com.zennezo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.analytics.tracking.android.EasyTracker;
import com.obvivo.zennezo.model.Carts;
import com.obvivo.zennezo.model.Category;
import com.obvivo.zennezo.model.Service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The app's shared state and helpers. prefs, editor, easyTracker and context are set by
 * PlayServiceUtils, which every screen constructs first.
 *
 * Stored lists use the app's own separators: entries are joined with ";;;" and the parts of an
 * entry with ":::": an address is "address:::landmark:::location_show". Pushed notifications are
 * kept as a JSON array of {"time": milliseconds when it arrived, "message": text}, newest first.
 */
public class Common {

	public static SharedPreferences prefs;
	public static SharedPreferences.Editor editor;
	public static EasyTracker easyTracker;
	public static Context context;

	public static ArrayList<Service> service_list = new ArrayList<Service>();
	public static Service service;
	public static Service offer_service;
	public static Category category;
	public static Carts mycarts = new Carts();
	public static JSONObject OfferData;

	public static String location_full = "";
	public static String location_show = "";
	public static String location_lat = "";
	public static String location_lon = "";
	public static String location_id = "";

	public static int current_version = 0;
	public static int app_version = 0;
	public static boolean shud_show_update = true;

	public static String[] timeSlots;
	public static String operating_time_start = "";
	public static String operating_time_end = "";

	public static int curr_activity = 0;
	public static int prev_activity = 0;
	public static int selected_fragment = 0;

	public static boolean coupon_applied = false;
	public static int coupon_id = -1;

	public static String schedule_time = "";
	public static String delivery_text = "";
	public static int delivery_time = 0;
	public static int isTomorrow = 0;
	public static int isDeliverytime_choosen = 0;
	public static String nowtime = "";

	static final String NOTIFICATIONS_KEY = "ZenneZo_notifications";
	static final long NOTIFICATION_MAX_AGE = 7L * 24 * 60 * 60 * 1000;

	public static void setVersion(int version) {
		current_version = version;
	}

	/**
	 * Reads the clock for the checkout: nowtime as "yyyy-MM-dd HH:mm:ss", and delivery_time, the
	 * longest delivery_time_min among the services in the cart.
	 */
	public static String get_time() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		nowtime = sdf.format(new Date());
		int longest = 0;
		ArrayList<Service> ordered = mycarts.get_service_list();
		for (int i = 0; i < ordered.size(); i++) {
			if (ordered.get(i).get_delivery_time_min() > longest) {
				longest = ordered.get(i).get_delivery_time_min();
			}
		}
		delivery_time = longest;
		return nowtime;
	}

	/**
	 * True when the time of day lies from operating_time_start up to, not including,
	 * operating_time_end (both "HH:mm").
	 */
	public static boolean is_valid_time() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		try {
			Date now = sdf.parse(sdf.format(new Date()));
			Date start = sdf.parse(operating_time_start);
			Date end = sdf.parse(operating_time_end);
			return !now.before(start) && now.before(end);
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String get_device_id() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The GCM registration id PlayServiceUtils.register_app_id() stored, "" before one is had.
	 */
	public static String get_app_id() {
		return prefs.getString("registration_id", "");
	}

	/**
	 * The e-mail of the device's first Google account, "" without one.
	 */
	public static String getPreferredEmail() {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		if (accounts.length > 0) {
			return accounts[0].name;
		}
		return "";
	}

	public static boolean isUserInfoSaved() {
		return !prefs.getString("ZenneZo_customer_name", "").equals("")
				&& !prefs.getString("ZenneZo_customer_contact", "").equals("")
				&& !prefs.getString("ZenneZo_customer_email", "").equals("");
	}

	public static void SaveUserInfo(String name, String contact, String email) {
		editor.putString("ZenneZo_customer_name", name);
		editor.putString("ZenneZo_customer_contact", contact);
		editor.putString("ZenneZo_customer_email", email);
		editor.commit();
	}

	public static String get_customer_user_contact() {
		return prefs.getString("ZenneZo_customer_contact", "");
	}

	public static String[] get_addresses() {
		String addresses = prefs.getString("ZenneZo_customer_addresses", "");
		if (addresses.equals("")) {
			return new String[0];
		}
		return addresses.split(";;;");
	}

	/**
	 * Stores "address:::landmark" as a three-part entry, the current location_show being the
	 * third part, by ProfileFragment's rule: an entry already stored, in any letter case, is not
	 * added again.
	 */
	public static void SaveUserAddress(String address_landmark) {
		String[] parts = address_landmark.split(":::", 2);
		ProfileFragment.SaveUserAddress(parts[0], parts[1], location_show);
	}

	/**
	 * Puts new_address in the place of the stored entry old_address. When new_address is already
	 * stored as another entry (in any letter case), old_address is only dropped.
	 */
	public static void SaveUserEditedAddress(String new_address, String old_address) {
		String[] addresses = get_addresses();
		boolean is_exist = false;
		for (int i = 0; i < addresses.length; i++) {
			if (!addresses[i].equals(old_address) && addresses[i].toLowerCase().equals(new_address.toLowerCase())) {
				is_exist = true;
				break;
			}
		}
		String result = "";
		for (int i = 0; i < addresses.length; i++) {
			String entry = addresses[i];
			if (entry.equals(old_address)) {
				if (is_exist) {
					continue;
				}
				entry = new_address;
			}
			if (result.equals("")) {
				result = entry;
			} else {
				result += ";;;" + entry;
			}
		}
		editor.putString("ZenneZo_customer_addresses", result);
		editor.commit();
	}

	/**
	 * Drops the stored addresses unless they were written by this app's address code
	 * ("AddressDataFetched" is "1").
	 */
	public static void remove_existing_addresses() {
		if (!prefs.getString("AddressDataFetched", "").equals("1")) {
			editor.remove("ZenneZo_customer_addresses");
			editor.commit();
		}
	}

	/**
	 * Stores a pushed message, newest first, as a notification entry.
	 */
	public static void save_notification(String message) {
		try {
			JSONObject entry = new JSONObject();
			entry.put("time", System.currentTimeMillis());
			entry.put("message", message);
			JSONArray stored = new JSONArray(prefs.getString(NOTIFICATIONS_KEY, "[]"));
			JSONArray notifications = new JSONArray();
			notifications.put(entry);
			for (int i = 0; i < stored.length(); i++) {
				notifications.put(stored.getJSONObject(i));
			}
			editor.putString(NOTIFICATIONS_KEY, notifications.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The stored notification entries, newest first, each a JSON object {"time": milliseconds,
	 * "message": text}.
	 */
	public static String[] get_notifications() {
		try {
			JSONArray stored = new JSONArray(prefs.getString(NOTIFICATIONS_KEY, "[]"));
			String[] notifications = new String[stored.length()];
			for (int i = 0; i < stored.length(); i++) {
				notifications[i] = stored.getJSONObject(i).toString();
			}
			return notifications;
		} catch (JSONException e) {
			e.printStackTrace();
			return new String[0];
		}
	}

	/**
	 * Drops the notifications older than seven days.
	 */
	public static void removeOldNotifications() {
		long oldest = System.currentTimeMillis() - NOTIFICATION_MAX_AGE;
		try {
			JSONArray stored = new JSONArray(prefs.getString(NOTIFICATIONS_KEY, "[]"));
			JSONArray notifications = new JSONArray();
			for (int i = 0; i < stored.length(); i++) {
				if (stored.getJSONObject(i).getLong("time") >= oldest) {
					notifications.put(stored.getJSONObject(i));
				}
			}
			editor.putString(NOTIFICATIONS_KEY, notifications.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
