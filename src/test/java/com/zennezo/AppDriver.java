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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvivo.zennezo.model.Carts;
import com.obvivo.zennezo.model.Service;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.ShopServer;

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
