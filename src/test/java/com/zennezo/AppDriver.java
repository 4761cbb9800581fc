package com.zennezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.obvivo.zennezo.model.Carts;
import com.obvivo.zennezo.model.Service;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.ShopServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Drives the app's screens as a user would: a GPS fix, taps, and following the started screens. */
public final class AppDriver {

	/** The area of the stand-in server's data that the GPS fix lies in. */
	public static final double LAT = 12.935, LNG = 77.624;
	public static final String ADDRESS = "12 Main Road, Koramangala, Bengaluru, Karnataka 560034, India";

	private AppDriver() {
	}

	/**
	 * A new install: the app's static state back to its start values, a device id, the server's
	 * data as its file gives it, and AsyncTask work run where it is started.
	 */
	public static void newInstall() {
		Common.prefs = null;
		Common.editor = null;
		Common.context = null;
		Common.service_list = new ArrayList<Service>();
		Common.service = null;
		Common.mycarts = new Carts();
		Common.OfferData = null;
		Common.location_full = Common.location_show = Common.location_lat = Common.location_lon = "";
		Common.location_id = "";
		Common.shud_show_update = true;
		Common.coupon_applied = false;
		Common.coupon_id = -1;
		Common.schedule_time = "";
		MainCategoryActivity.opened_fragment = 0;
		LocationActivity.shud_start_locating = false;
		LocationActivity.is_pop_up_showing = false;
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		ShopServer.reset();
		// Crouton's queue is static: a message still waiting from an earlier test would hold back every later one.
		Crouton.cancelAllCroutons();
		runTasksInline();
	}

	/** AsyncTask work runs where it is started; its results arrive on the next idle. */
	public static void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	public static void gpsFix(double lat, double lng) {
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs what the main thread has due, letting time pass by the given milliseconds. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher activity as Android's launcher would. */
	public static SplashActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(context(), SplashActivity.class.getName());
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	/**
	 * The way to Home a new user takes: a GPS fix here, the launcher's start, the splash, the
	 * location found by the device's geocoder, and MainCategoryActivity with the stores here.
	 */
	public static MainCategoryActivity home() {
		gpsFix(LAT, LNG);
		SplashActivity splash = launch();
		idle(1600);
		ActivityController<LocationActivity> locating = next(splash);
		geocoderAnswer(locating.get().geocoder, ADDRESS);
		return follow(open(locating));
	}

	/** Taps the action bar item {@code itemId} (AppCompat toolbar or framework action bar) where it shows. */
	public static void tapAction(Activity activity, int itemId) {
		View item = action(activity.getWindow().getDecorView(), itemId);
		if (item == null) {
			throw new AssertionError("the action " + activity.getResources().getResourceEntryName(itemId) + " is not shown");
		}
		tap(item);
	}

	private static View action(View view, int itemId) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view.getClass().getSimpleName().equals("ActionMenuItemView")) {
			try {
				return ((MenuItem) view.getClass().getMethod("getItemData").invoke(view)).getItemId() == itemId ? view : null;
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = action(((ViewGroup) view).getChildAt(i), itemId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * A new user verified through Profile (drawer page 4): the details, Next, Verify, and the code
	 * the server issued. Leaves Profile open.
	 */
	public static void verify(MainCategoryActivity main, String name, String phone, String email) {
		main.displayView(4);
		idle(0);
		((EditText) main.findViewById(R.id.customer_name)).setText(name);
		((EditText) main.findViewById(R.id.customer_contact)).setText(phone);
		((EditText) main.findViewById(R.id.customer_email)).setText(email);
		tapAction(main, R.id.action_next);
		tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel));
		((EditText) main.findViewById(R.id.otp)).setText(ShopServer.lastOtp(phone));
		tap(main.findViewById(R.id.otp_submit));
	}

	/**
	 * An order for the verified user, posted straight to the stand-in's place_order (products as
	 * "id::qty,..."), to 12 Main Road near the park in the app's location; the order's id.
	 */
	public static String placeOrder(String products) {
		try {
			return new JSONObject(post("place_order", "phone_number", Common.get_customer_user_contact(),
					"api_key", Common.prefs.getString("User_apikey", ""), "location_id", Common.location_id,
					"address", "12 Main Road", "landmark", "Near Park", "location_show", Common.location_show,
					"products", products, "coupon_id", "-1", "delivery_time", "")).getString("order_id");
		} catch (Exception e) {
			throw new AssertionError("place_order refused", e);
		}
	}

	/** A form (name, value, ...) posted straight to the stand-in's /api/v2/{call}/; its answer. */
	public static String post(String call, String... form) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/api/v2/" + call + "/").openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(call + " failed", e);
		}
	}

	/** The page a ViewPager settles on (its current item), after the frames that scroll it there. */
	public static View shownPage(ViewPager pager) {
		idle(0);
		for (int frame = 0; frame < 100 && pager.getScrollX() != pager.getCurrentItem() * pager.getWidth(); frame++) {
			pager.computeScroll();
			idle(16);
		}
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("page " + pager.getCurrentItem() + " is not laid out");
	}

	/** The controller of the screen that {@code from} started last, created but not yet started. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
		}
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).create();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the screen that {@code from} started last and lets its first work finish. */
	public static <T extends Activity> T follow(Activity from) {
		return open(AppDriver.<T>next(from));
	}

	/** Shows a created screen and lets its first work finish. */
	public static <T extends Activity> T open(ActivityController<T> controller) {
		T activity = controller.start().postCreate(null).resume().visible().get();
		idle(0);
		return activity;
	}

	/** The device's geocoder answer for the screen's own Geocoder. */
	public static void geocoderAnswer(Geocoder geocoder, String addressLine) {
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, addressLine);
		shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
	}

	/** A finger's tap on a view, through the touch events a screen gets. */
	public static void tap(View view) {
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
		View root = view.getRootView();
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		root.dispatchTouchEvent(down);
		root.dispatchTouchEvent(up);
		idle(0);
	}

	/** A finger's slow drag up over a list, so its content scrolls on and the list comes to rest. */
	public static void swipeUp(View view) {
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		float x = xy[0] + view.getWidth() / 2f, top = xy[1] + 5, bottom = xy[1] + view.getHeight() - 5;
		View root = view.getRootView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0));
		for (int i = 1; i <= 20; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, bottom - (bottom - top) * i / 20, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, top, 0));
		idle(2000);
	}

	/** Swipes a list up, at least once, until it rests with its last row shown. */
	public static void scrollToEnd(AbsListView list) {
		int swipes = 0;
		do {
			swipeUp(list);
		} while (++swipes < 10 && list.getLastVisiblePosition() < list.getCount() - 1);
	}

	/** The texts a person sees on a view and its shown children, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	public static String text(View view) {
		return String.join(" | ", texts(view));
	}

	private static void collect(View view, List<String> out) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
