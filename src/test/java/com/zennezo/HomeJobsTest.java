/*
 * Drives the app from a fresh install through the splash and location screens to Home, then checks
 * how Home uses what ShopServer answers. The tests cover the store grid and its taps, the offer
 * banner, the no-service and server-down views, the update prompt and the suggestion dialog. The
 * private helpers chain splash, location and Home, so a test only sets the GPS fix or the server's
 * state before it starts. Static fields on ShopServer and Common carry the server's replies and
 * the app's choices between the app and the assertions.
 */
package com.zennezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ShopServer;

import java.util.Map;

/** Home: see the stores here; suggest a store. */
@RunWith(ZennezoTestRunner.class)
public class HomeJobsTest {

	@Before
	public void setUp() {
		AppDriver.newInstall();
	}

	@Test
	public void storesHereFillTheGridAndATapOpensOne() throws Exception {
		// Tiles are checked by position: 0 is Grocery, 1 is Fruits and Vegetables, and 2 is
		// Pharmacy, whose text joins its Coming Soon label and its name with " | ".
		MainCategoryActivity main = homeAt(AppDriver.LAT, AppDriver.LNG);
		GridView grid = (GridView) main.findViewById(R.id.scroll_layout);
		assertEquals(3, grid.getChildCount());
		assertEquals("Grocery", AppDriver.text(grid.getChildAt(0)));
		assertEquals("Fruits and Vegetables", AppDriver.text(grid.getChildAt(1)));
		assertEquals("Coming Soon | Pharmacy", AppDriver.text(grid.getChildAt(2)));
		for (int i = 0; i < 3; i++) {
			// the server's image (the stand-in's are 24 px), not the 48-px fallback
			assertEquals(24, imageWidth((ImageView) grid.getChildAt(i).findViewById(R.id.home_item_image)));
		}

		// The Pharmacy tile is not open yet. A tap only puts a message into rlContainer and starts
		// no activity, so getNextStartedActivity returns null.
		pick(grid.getChildAt(2));
		assertTrue(AppDriver.text(main.findViewById(R.id.rlContainer)).contains("Pharmacy is coming soon :)"));
		assertNull(shadowOf(main).getNextStartedActivity());

		// An open store starts CategoryActivity and leaves the tapped store in Common.service. The
		// intent read here can only be this tap's, because the Pharmacy tap queued none.
		pick(grid.getChildAt(0));
		assertEquals(CategoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Grocery", Common.service.get_name());
	}

	@Test
	public void offerBannerOpensTheOffer() {
		MainCategoryActivity main = homeAt(AppDriver.LAT, AppDriver.LNG);
		// Tapping the banner both starts OfferActivity and sets Common.service to the offer's
		// service, here the one with id 501.
		AppDriver.tap(main.findViewById(R.id.offer_layout));
		assertEquals(OfferActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(501, Common.service.get_id());
	}

	@Test
	public void noServiceHereSaysSoForThePlace() {
		// This is the Whitefield point, where there is no service. Only the no-service view shows,
		// with the place's name in its text, and the category and offer views stay hidden.
		MainCategoryActivity main = homeAt(12.9698, 77.75);
		assertTrue(shown(main, R.id.no_service_layout));
		assertEquals("Sorry, we do not deliver yet | in Whitefield, Bengaluru, Karnataka 560066 | Choose another location",
				AppDriver.text(main.findViewById(R.id.no_service_layout)));
		assertFalse(shown(main, R.id.category_layout));
		assertFalse(shown(main, R.id.offer_layout));
	}

	@Test
	public void serverDownShowsItsViewAndTapToRetryFetchesAgain() {
		AppDriver.gpsFix(AppDriver.LAT, AppDriver.LNG);
		LocationActivity location = AppDriver.follow(splash());
		// The server goes down only after the location screen has been reached, so it is Home's
		// fetch that meets the failure.
		ShopServer.down = true;
		MainCategoryActivity main = AppDriver.follow(location);
		assertTrue(shown(main, R.id.no_server_response));
		assertFalse(shown(main, R.id.category_layout));

		// The server comes back before the retry. The retry fetches again, the grid fills and the
		// server-down view hides.
		ShopServer.down = false;
		AppDriver.tap(main.findViewById(R.id.no_server_response_tap_to_retry));
		assertFalse(shown(main, R.id.no_server_response));
		assertTrue(AppDriver.text(main.findViewById(R.id.scroll_layout)).startsWith("Grocery | Fruits and Vegetables"));
	}

	@Test
	public void newerAppVersionPromptsForTheUpdateOnce() throws Exception {
		// A latest version of 2 is expected to be newer than the installed app, so Home shows the
		// update prompt.
		ShopServer.setLatestVersion(2);
		AppDriver.gpsFix(AppDriver.LAT, AppDriver.LNG);
		// next plus open keeps the ActivityController, so the test can drive Home's lifecycle
		// later. follow only returns the activity.
		ActivityController<MainCategoryActivity> home = AppDriver.next(AppDriver.follow(splash()));
		MainCategoryActivity main = AppDriver.open(home);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertTrue(AppDriver.text(prompt.getWindow().getDecorView()).contains("A new version of ZenneZo is available"));
		// Update closes the prompt and starts a view intent for the app's store listing.
		AppDriver.tap(prompt.findViewById(R.id.update));
		assertFalse(prompt.isShowing());
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.zennezo", store.getDataString());

		// back from the Play Store: Home shows again, without a second prompt
		home.pause().stop().restart().start().resume();
		// idle(0) runs what the resume posted before the grid is read.
		AppDriver.idle(0);
		assertTrue(AppDriver.text(main.findViewById(R.id.scroll_layout)).startsWith("Grocery"));
		// The latest dialog is still the same object, which proves that coming back to Home made
		// no new prompt.
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void suggestionIsSentOnlyWhenFilledIn() {
		// An account in the AccountManager supplies the suggestion's email field. The sent request
		// carries that account's name.
		shadowOf(AccountManager.get(AppDriver.context())).addAccount(new Account("asha@example.com", "com.google"));
		MainCategoryActivity main = homeAt(AppDriver.LAT, AppDriver.LNG);
		tapInSight(main.findViewById(R.id.suggest_service));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText suggestion = (EditText) dialog.findViewById(R.id.suggestion);

		// With the suggestion empty, a tap sets the field's error, keeps the dialog open and sends
		// nothing. String.valueOf turns a missing error into "null", so the comparison fails
		// instead of throwing.
		AppDriver.tap(dialog.findViewById(R.id.save_suggestion_button));
		assertEquals("Invalid Suggestion", String.valueOf(suggestion.getError()));
		assertTrue(dialog.isShowing());
		assertTrue(ShopServer.suggestions().isEmpty());

		// With both fields filled in, exactly one request goes out, with fields suggestion,
		// comments, email and location_id, and a thank-you message shows on Home.
		suggestion.setText("Bakery");
		((EditText) dialog.findViewById(R.id.comment)).setText("Fresh bread in the morning");
		AppDriver.tap(dialog.findViewById(R.id.save_suggestion_button));
		assertFalse(dialog.isShowing());
		assertTrue(AppDriver.text(main.findViewById(R.id.rlContainer)).contains("Thanks For Your Suggestion"));
		assertEquals(1, ShopServer.suggestions().size());
		Map<String, String> sent = ShopServer.suggestions().get(0);
		assertEquals("Bakery", sent.get("suggestion"));
		assertEquals("Fresh bread in the morning", sent.get("comments"));
		assertEquals("asha@example.com", sent.get("email"));
		assertEquals("1", sent.get("location_id"));
	}

	/** Home after the start with a GPS fix here, the web geocoder naming the place. */
	private static MainCategoryActivity homeAt(double lat, double lng) {
		AppDriver.gpsFix(lat, lng);
		LocationActivity location = AppDriver.follow(splash());
		return AppDriver.follow(location);
	}

	/**
	 * Launches the app and lets the splash's delay run out, so the location screen has been
	 * started by the time this returns.
	 */
	private static SplashActivity splash() {
		SplashActivity splash = AppDriver.launch();
		AppDriver.idle(1600);
		return splash;
	}

	/** A tap on a grid tile, scrolled into sight: the grid clicks it once the tile's pressed state has shown. */
	private static void pick(View tile) {
		tapInSight(tile);
		AppDriver.idle(300);
	}

	/** Home scrolls as a finger would until the view is in sight, and it is tapped. */
	private static void tapInSight(View view) {
		// Asks the scrolling parents to bring the whole view on screen at once (immediate is
		// true). The idle applies the scroll before the tap lands.
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		AppDriver.idle(0);
		AppDriver.tap(view);
	}

	/** The width of the image shown, once AQuery's download has arrived (up to 2 s). */
	private static int imageWidth(ImageView image) throws InterruptedException {
		// Polls at most 40 times with 50 ms between, 2 s in all, and runs the main looper each
		// time so a delivered image can be set. It stops as soon as a drawable appears.
		for (int wait = 0; wait < 40 && image.getDrawable() == null; wait++) {
			Thread.sleep(50);
			AppDriver.idle(0);
		}
		// Returns 0 when no image arrived, so the caller's assertion fails on a number rather than
		// with a NullPointerException.
		return image.getDrawable() == null ? 0 : image.getDrawable().getIntrinsicWidth();
	}

	private static boolean shown(Activity activity, int id) {
		// Only VISIBLE counts as shown; INVISIBLE and GONE both read as not shown.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
