/*
 * Drives the app through fake GCM pushes and checks the Notifications page, the notification JSON
 * kept in preferences, and how the Order Status pager reacts to a push that carries an order id.
 * Each test starts from AppDriver.newInstall and the home activity. Each then calls push, which
 * broadcasts and idles so the receiver's work is done before any assertion. weekPasses ages the
 * stored messages by rewriting their saved times, because the app judges age against the device
 * clock. open switches drawer pages, and row waits for list layout before taking a row.
 */
package com.zennezo;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import stubserver.ShopServer;

/** Pushed messages (GCM's RECEIVE broadcast), the Notifications page (drawer page 3), order pushes. */
@RunWith(ZennezoTestRunner.class)
public class NotificationsJobTest {

	/**
	 * Ten digits, the length the details form accepts, so verification succeeds with it.
	 */
	static final String PHONE = "9876543210";
	/**
	 * Shape of the time shown under each message: two digits, a three-letter month, a four-digit
	 * year, a comma, hh:mm and a two-letter AM/PM marker.
	 */
	static final String DATE = "\\d\\d \\w{3} \\d{4}, \\d\\d:\\d\\d \\w\\w";
	/**
	 * Set again before every test, so no test sees another test's activity.
	 */
	MainCategoryActivity main;
	/**
	 * Drawer pages are swapped inside this container, so looking up ids through it finds the page
	 * that is currently shown.
	 */
	View frame;

	@Before
	public void start() {
		AppDriver.newInstall();
		main = AppDriver.home();
		// Looked up once, because later pages replace the container's content rather than the
		// container itself.
		frame = main.findViewById(R.id.frame_container);
	}

	@Test
	public void pushedMessagesAreListedAndWeekOldOnesDropped() throws Exception {
		open(3);
		assertEquals("Notifications", MainCategoryActivity.titleTextView.getText().toString());
		// The page is opened before any push, so this is the empty state.
		assertEquals("No notifications yet", AppDriver.text(frame));

		// This message is the only one stored when weekPasses runs, so it alone is aged past a
		// week.
		push("Mangoes are in season", null);
		weekPasses();
		push("Weekend Saver: sunflower oil for 119", null);
		push("Free delivery today", null);
		// Reopened so the list is rebuilt from the store after the later pushes.
		open(3);
		ListView list = (ListView) frame.findViewById(R.id.list_view_notifications);
		// Three messages were pushed and only the two recent ones remain.
		assertEquals(2, list.getCount());
		List<String> newest = AppDriver.texts(row(list, 0)), next = AppDriver.texts(row(list, 1));
		// Newest first: the last push is row 0.
		assertEquals("Free delivery today", newest.get(0));
		assertTrue(newest.get(1), newest.get(1).matches(DATE));
		assertEquals("Weekend Saver: sunflower oil for 119", next.get(0));
		// Checks the stored array as well, so the old message is removed from preferences and not
		// just hidden from the list.
		assertEquals(2, new JSONArray(Common.prefs.getString("ZenneZo_notifications", "")).length());
	}

	@Test
	public void anOrderPushRaisesThatOrdersDeliveredQuestion() {
		// Order pushes only matter to a verified user with orders, so three orders are placed
		// first.
		AppDriver.verify(main, "Asha Rao", PHONE, "asha@example.com");
		String first = AppDriver.placeOrder("1::2");
		String second = AppDriver.placeOrder("3::1");
		AppDriver.placeOrder("2::1");

		// The push names the second order, so Order Status should open on that order's page and
		// ask about delivery.
		push("Your order " + second + " is on its way", second);
		open(2);
		ViewPager pager = (ViewPager) frame.findViewById(R.id.status_pager);
		// Pages follow placement order, so the second order is index 1 and the third is index 2.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Has your order been delivered?", AppDriver.texts(AppDriver.shownPage(pager)).get(0));
		pager.setCurrentItem(0, false);
		// The first order had no push, so its page still shows the placed message.
		assertEquals("Order placed: arriving in about 45 minutes", AppDriver.texts(AppDriver.shownPage(pager)).get(0));

		open(2); // Order Status opened again, on its first page
		pager = (ViewPager) frame.findViewById(R.id.status_pager);
		// The push arrives while the pager is already shown, so the page must change in place
		// without reopening.
		push("Your order " + first + " is on its way", first); // while Order Status is open
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Has your order been delivered?", AppDriver.texts(AppDriver.shownPage(pager)).get(0));
		AppDriver.tap(AppDriver.shownPage(pager).findViewById(R.id.yes));
		// The Yes tap on the first order's page reaches the server as the first order's answer.
		assertEquals("yes [All Services Delivered]", ShopServer.orders().get(0).answers.get(0));
		pager.setCurrentItem(2, false);
		assertEquals("Order placed: arriving in about 45 minutes", AppDriver.texts(AppDriver.shownPage(pager)).get(0));

		open(3);
		ListView list = (ListView) frame.findViewById(R.id.list_view_notifications);
		// Both order pushes are also listed as notifications, newest first.
		assertEquals("Your order " + first + " is on its way", AppDriver.texts(row(list, 0)).get(0));
		assertEquals("Your order " + second + " is on its way", AppDriver.texts(row(list, 1)).get(0));
	}

	@Test
	public void theRegistrationIdIsKeptAndSentWithTheCodeRequest() {
		// Registration happens on the first start, so an id is already stored before the test does
		// anything.
		String id = Common.prefs.getString("registration_id", "");
		assertFalse(id.isEmpty());
		AppDriver.newInstall(); // the app started again: this version is registered already
		main = AppDriver.home();
		assertEquals(id, Common.prefs.getString("registration_id", ""));
		AppDriver.verify(main, "Asha Rao", PHONE, "asha@example.com");
		// The server saw the same id alongside the code request for this phone.
		assertEquals(id, ShopServer.appId(PHONE));
	}

	// ------------------------------------------------------------------ steps

	/** A push as GCM delivers it: the RECEIVE broadcast to the receiver the manifest registers. */
	private static void push(String message, String orderId) {
		// GCM delivers this action with the app's package as its category, which is what the
		// receiver filters on.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.zennezo")
				.putExtra("message", message);
		// Plain messages carry no order id, and a null here keeps the extra out of the intent.
		if (orderId != null) {
			push.putExtra("order_id", orderId);
		}
		AppDriver.context().sendBroadcast(push);
		// Runs the queued main-thread work so the receiver's effects are visible to the next
		// assertion.
		AppDriver.idle(0);
	}

	/** Eight days pass for the messages stored so far (the app reads the device's clock). */
	private static void weekPasses() throws Exception {
		// The "[]" default makes an empty store parse to an empty array, so the loop does nothing.
		JSONArray stored = new JSONArray(Common.prefs.getString("ZenneZo_notifications", "[]"));
		for (int i = 0; i < stored.length(); i++) {
			// 8 × 24 × 3600 × 1000 is 691,200,000 ms. This moves each stored time eight days into
			// the past, beyond a one-week limit.
			stored.getJSONObject(i).put("time", stored.getJSONObject(i).getLong("time") - 8L * 24 * 3600 * 1000);
		}
		// commit writes synchronously, so the app reads the aged times on the very next open.
		Common.editor.putString("ZenneZo_notifications", stored.toString()).commit();
	}

	private void open(int page) {
		// Drawer indexes used here: 2 is Order Status and 3 is Notifications.
		main.displayView(page);
		AppDriver.idle(0);
	}

	private static View row(ListView list, int i) {
		// Rows exist only after layout, and getChildAt counts visible children only, so index i
		// must be on screen or the result is null.
		AppDriver.idle(20);
		return list.getChildAt(i);
	}
}
