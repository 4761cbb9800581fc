/*
 * Tests the start path from splash through the location screen to Home under different device
 * conditions, and the manual search for a place. The device Geocoder is shadowed by a fixed table
 * of three Bengaluru places. Each test sets the GPS fix, the network state or the location
 * providers first. It then follows the activities the app starts and checks the title, the saved
 * prefs and the Common fields the app fills. ShadowPlaceGeocoder.atPoint is static and decides
 * whether the device geocoder answers a reverse lookup, so setUp clears it before every test.
 */
package com.zennezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Start and find the location; choose a location by hand. */
@RunWith(ZennezoTestRunner.class)
@Config(shadows = LocationJobsTest.ShadowPlaceGeocoder.class)
public class LocationJobsTest {

	/**
	 * These are the short forms of the table's addresses, as Home's title shows them. PLACES
	 * builds its full lines around them.
	 */
	static final String KORAMANGALA = "Koramangala, Bengaluru, Karnataka 560034";
	static final String INDIRANAGAR = "Indiranagar, Bengaluru, Karnataka 560038";
	static final String WHITEFIELD = "Whitefield, Bengaluru, Karnataka 560066";

	/**
	 * The device's Geocoder: at a point it knows only a test's atPoint (none: the web geocoder
	 * answers), and finds places by name in a small gazetteer. Robolectric's ShadowGeocoder is
	 * final and does not shadow getFromLocationName(String, int), which times out under SDK 35.
	 */
	@Implements(Geocoder.class)
	public static class ShadowPlaceGeocoder {
		/**
		 * Each row holds the full address line, then latitude and longitude as decimal strings
		 * that are parsed into the Address. The Whitefield row's point is the one HomeJobsTest
		 * uses for its no-service case.
		 */
		static final String[][] PLACES = {
				{"80 Feet Road, " + KORAMANGALA + ", India", "12.9352", "77.6245"},
				{"100 Feet Road, " + INDIRANAGAR + ", India", "12.9719", "77.6412"},
				{"ITPL Main Road, " + WHITEFIELD + ", India", "12.9698", "77.75"}};

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/**
		 * The field is static so a test can set it before the app builds its Geocoder. setUp
		 * clears it because static state outlives a test.
		 */
		static String atPoint;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			List<Address> found = new ArrayList<Address>();
			if (atPoint != null) {
				found.add(new Address(Locale.getDefault()));
				found.get(0).setAddressLine(0, atPoint);
			}
			return found;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> found = new ArrayList<Address>();
			for (String[] place : PLACES) {
				if (found.size() < max && place[0].toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
					Address address = new Address(Locale.getDefault());
					address.setAddressLine(0, place[0]);
					address.setLatitude(Double.parseDouble(place[1]));
					address.setLongitude(Double.parseDouble(place[2]));
					found.add(address);
				}
			}
			return found;
		}
	}

	@Before
	public void setUp() {
		AppDriver.newInstall();
		ShadowPlaceGeocoder.atPoint = null;
	}

	@Test
	public void gpsFixIsLookedUpOnTheWebAndHomeOpensWithTheShortAddress() {
		AppDriver.gpsFix(AppDriver.LAT, AppDriver.LNG);
		LocationActivity location = AppDriver.follow(splash());
		// The location screen finishes itself once the lookup has handed over to Home.
		assertTrue(location.isFinishing());
		MainCategoryActivity main = AppDriver.follow(location);
		assertEquals(KORAMANGALA, MainCategoryActivity.titleTextView.getText().toString());
		// The lookup saves four strings in the app's prefs. The full line is "80 Feet Road, …,
		// India". The shown form drops the street and ", India". The coordinates are stored as
		// text, which parses back to the fix within 1e-9.
		SharedPreferences prefs = AppDriver.context().getSharedPreferences("ZenneZo", Context.MODE_PRIVATE);
		assertEquals("80 Feet Road, " + KORAMANGALA + ", India", prefs.getString("zenneZoLocationFull", ""));
		assertEquals(KORAMANGALA, prefs.getString("zenneZoLocationShow", ""));
		assertEquals(AppDriver.LAT, Double.parseDouble(prefs.getString("zenneZoLocationLat", "")), 1e-9);
		assertEquals(AppDriver.LNG, Double.parseDouble(prefs.getString("zenneZoLocationLng", "")), 1e-9);
		assertTrue(AppDriver.text(main.findViewById(R.id.frame_container)).contains("Grocery"));
	}

	@Test
	public void savedLocationGoesStraightToHomeUnlessOffline() {
		AppDriver.gpsFix(AppDriver.LAT, AppDriver.LNG);
		AppDriver.follow(AppDriver.<LocationActivity>follow(splash()));

		// the app starts again (its prefs stay) while the phone is in Whitefield
		AppDriver.newInstall();
		// The fix now points at Whitefield, yet Home still shows Koramangala, because the saved
		// location wins over the new fix.
		AppDriver.gpsFix(12.9698, 77.75);
		LocationActivity location = AppDriver.follow(splash());
		assertTrue(location.isFinishing());
		AppDriver.follow(location);
		assertEquals(KORAMANGALA, MainCategoryActivity.titleTextView.getText().toString());

		AppDriver.newInstall();
		// Offline, even a saved location does not skip the location screen. It stays open and
		// shows the no-internet view.
		network(false);
		location = AppDriver.follow(splash());
		assertFalse(location.isFinishing());
		assertTrue(shown(location, R.id.no_internet_layout));
	}

	@Test
	public void noInternetShowsItsViewAndTapToRetryChecksAgain() {
		AppDriver.gpsFix(AppDriver.LAT, AppDriver.LNG);
		network(false);
		LocationActivity location = AppDriver.follow(splash());
		View noInternet = location.findViewById(R.id.no_internet_layout);
		// The expected text joins the view's three lines with " | ".
		assertEquals("No internet connection | Please check your connection | Tap to retry", AppDriver.text(noInternet));
		assertFalse(shown(location, R.id.fetching_location_layout));

		// A retry while still offline keeps the no-internet view and starts no activity.
		AppDriver.tap(location.findViewById(R.id.no_internet_tap_to_retry));
		assertTrue(shown(location, R.id.no_internet_layout));
		assertNull(shadowOf(location).getNextStartedActivity());

		// Once the network is connected, the same retry runs the lookup and hands over to Home.
		network(true);
		AppDriver.tap(location.findViewById(R.id.no_internet_tap_to_retry));
		assertTrue(location.isFinishing());
		AppDriver.follow(location);
		assertEquals(KORAMANGALA, MainCategoryActivity.titleTextView.getText().toString());
	}

	@Test
	public void locationOffShowsChooseMethodAndTheSettingsPrompt() {
		locationOff();
		// next plus open keeps the controller, so the screen can later go through the pause, stop
		// and resume of a return from settings.
		ActivityController<LocationActivity> controller = AppDriver.next(splash());
		LocationActivity location = AppDriver.open(controller);
		assertTrue(shown(location, R.id.choose_location_method_layout));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals("Location is turned off", shadowOf(prompt).getTitle().toString());
		// The static is_pop_up_showing flag follows the prompt: it is true while the prompt shows
		// and false once the positive button closes it.
		assertTrue(LocationActivity.is_pop_up_showing);

		AppDriver.tap(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(prompt.isShowing());
		assertFalse(LocationActivity.is_pop_up_showing);
		// The positive button opens the system's location source settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(location).getNextStartedActivity().getAction());

		// location turned on in the settings, and back: the lookup runs again after a moment
		AppDriver.gpsFix(AppDriver.LAT, AppDriver.LNG);
		// Drives the lifecycle of a return from settings. The 1600 ms idle then lets the delayed
		// lookup run.
		controller.pause().stop().restart().start().resume();
		AppDriver.idle(1600);
		assertTrue(location.isFinishing());
		AppDriver.follow(location);
		assertEquals(KORAMANGALA, MainCategoryActivity.titleTextView.getText().toString());
	}

	@Test
	public void placeChosenByHandFromLocationScreenOpensItsStores() {
		locationOff();
		LocationActivity location = AppDriver.follow(splash());
		// The negative button dismisses the prompt and leaves the choose-method screen showing.
		AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));

		// The intent that Edit starts is checked here, and getNextStartedActivity takes it off the
		// queue.
		tapMenu(location, "Edit");
		assertEquals(Manual_location.class.getName(), shadowOf(location).getNextStartedActivity().getComponent().getClassName());
		AppDriver.tap(button(location, "Enter Location Manually"));
		Manual_location manual = AppDriver.follow(location);

		// No table row contains "Atlantis", so the empty result shows the status text.
		search(manual, "Atlantis");
		assertEquals("No location found", AppDriver.text(manual.findViewById(R.id.manual_location_status)));
		// "Bengaluru" is in all three rows, so three rows show in table order and row 1 is
		// Indiranagar.
		ListView matches = search(manual, "Bengaluru");
		assertEquals(3, matches.getChildCount());
		assertEquals("100 Feet Road, " + INDIRANAGAR + ", India", AppDriver.text(matches.getChildAt(1)));
		pick(matches.getChildAt(1));

		// Picking a row stores its short form in Common, with its coordinates exactly as the
		// table's strings. It closes the manual screen with result code 2 and also finishes the
		// location screen, so Home opens next.
		assertEquals(INDIRANAGAR, Common.location_show);
		assertEquals("12.9719", Common.location_lat);
		assertEquals("77.6412", Common.location_lon);
		assertTrue(manual.isFinishing());
		assertEquals(2, shadowOf(manual).getResultCode());
		assertTrue(location.isFinishing());
		MainCategoryActivity main = AppDriver.follow(manual);
		assertEquals(INDIRANAGAR, MainCategoryActivity.titleTextView.getText().toString());
		assertEquals("Grocery | Fruits and Vegetables", AppDriver.text(main.findViewById(R.id.scroll_layout)));
		assertEquals("2", Common.location_id);
	}

	@Test
	public void placeChosenFromHomeReplacesHomeAndItsStores() {
		AppDriver.gpsFix(AppDriver.LAT, AppDriver.LNG);
		MainCategoryActivity koramangala = AppDriver.follow(AppDriver.<LocationActivity>follow(splash()));

		// Tapping Home's title opens the same manual search from Home itself.
		AppDriver.tap(MainCategoryActivity.titleTextView);
		Manual_location manual = AppDriver.follow(koramangala);
		// "Whitefield" matches only the third row, so row 0 is Whitefield.
		pick(search(manual, "Whitefield").getChildAt(0));
		// The choice replaces the old Home: that Home finishes and a new one opens for the new
		// place.
		assertTrue(koramangala.isFinishing());
		MainCategoryActivity whitefield = AppDriver.follow(manual);
		assertTrue(shown(whitefield, R.id.no_service_layout));
		assertTrue(AppDriver.text(whitefield.findViewById(R.id.no_service_layout)).contains("in " + WHITEFIELD));
		assertFalse(shown(whitefield, R.id.category_layout));

		// The no-service view's choose-another-location link leads to the same search.
		AppDriver.tap(whitefield.findViewById(R.id.choose_another_location_tv));
		manual = AppDriver.follow(whitefield);
		pick(search(manual, "Koramangala").getChildAt(0));
		assertTrue(whitefield.isFinishing());
		MainCategoryActivity back = AppDriver.follow(manual);
		assertEquals(KORAMANGALA, MainCategoryActivity.titleTextView.getText().toString());
		assertEquals("Grocery | Fruits and Vegetables | Coming Soon | Pharmacy",
				AppDriver.text(back.findViewById(R.id.scroll_layout)));
	}

	@Test
	public void deviceAddressWithoutACommaIsShownWhole() {
		// Setting atPoint makes the device geocoder answer for the test's fix, with a line that
		// has no comma.
		ShadowPlaceGeocoder.atPoint = "Koramangala";
		assertEquals("Koramangala", titleAt(AppDriver.LAT, AppDriver.LNG));
	}

	@Test
	public void webAddressWithoutACommaIsShownWhole() {
		// atPoint stays null here, so the web geocoder's answer for this point gives the title.
		assertEquals("Hebbal", titleAt(13.04, 77.59));
	}

	@Test
	public void webAddressInKannadaKeepsItsLetters() {
		assertEquals("ಮಲ್ಲೇಶ್ವರಂ, ಬೆಂಗಳೂರು, ಕರ್ನಾಟಕ 560003", titleAt(13.01, 77.57));
	}

	/** The title Home shows once the start has looked up a GPS fix there. */
	private static String titleAt(double lat, double lng) {
		AppDriver.gpsFix(lat, lng);
		AppDriver.follow(AppDriver.<LocationActivity>follow(splash()));
		return MainCategoryActivity.titleTextView.getText().toString();
	}

	/** The launcher's start, and the splash's second and a half. */
	private static SplashActivity splash() {
		SplashActivity splash = AppDriver.launch();
		AppDriver.idle(1600);
		return splash;
	}

	/** Types the place and taps Search; the list of matches. */
	private static ListView search(Manual_location manual, String place) {
		((EditText) manual.findViewById(R.id.manual_location_et)).setText(place);
		// The tap runs the shadowed getFromLocationName, and the list is read straight after it.
		AppDriver.tap(manual.findViewById(R.id.manual_location_search));
		return (ListView) manual.findViewById(R.id.manual_location_list);
	}

	/** A tap on a list row: the list clicks it once the row's pressed state has shown. */
	private static void pick(View row) {
		AppDriver.tap(row);
		AppDriver.idle(300);
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) AppDriver.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Switches the active network's info between CONNECTED and DISCONNECTED.
		shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	private static void locationOff() {
		LocationManager lm = (LocationManager) AppDriver.context().getSystemService(Context.LOCATION_SERVICE);
		// Both the GPS and the network provider are turned off, so neither can give a fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	private static View button(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view must carry the label. The label is also the failure message, so a
		// missing or doubled button names itself.
		assertEquals(label, 1, found.size());
		return found.get(0);
	}

	/** A tap on the action bar's menu item of this title (an icon: its content description). */
	private static void tapMenu(Activity activity, String title) {
		ArrayList<View> found = new ArrayList<View>();
		// Only content descriptions are searched, not the views' text.
		activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertEquals(title, 1, found.size());
		AppDriver.tap(found.get(0));
	}
}
