/*
 * Tests the Past Orders and Order Status drawer pages against the ShopServer stub. Orders are
 * placed through AppDriver, and their server state is changed with dispatch, direct posts, or the
 * down flag. Connectivity is switched off and back on through Robolectric's ConnectivityManager
 * shadow. Every test starts from a new install and the home activity. Assertions compare the texts
 * AppDriver collects from a view tree, so the expected lists follow view order. The helpers at the
 * end open pages, fill Profile's details form and walk through its verify dialog, which is needed
 * before either page shows orders.
 */
package com.zennezo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubserver.ShopServer;

/** Past orders (drawer page 1) and order status (drawer page 2). */
@RunWith(ZennezoTestRunner.class)
public class OrdersJobsTest {

	static final String PHONE = "9876543210";
	MainCategoryActivity main;
	View frame;
	/**
	 * The location text home shows, captured after home opens; addresses and Home's title are
	 * expected to end with it.
	 */
	String place;

	@Before
	public void start() {
		AppDriver.newInstall();
		main = AppDriver.home();
		frame = main.findViewById(R.id.frame_container);
		place = Common.location_show;
	}

	@Test
	public void pastOrdersListTheDeliveredOrdersWithTheirItems() {
		AppDriver.verify(main, "Asha Rao", PHONE, "asha@example.com");
		// The basket total comes to ₹720 (the item lines further down show ₹320 and ₹400).
		String first = AppDriver.placeOrder("1::2,31::1");
		AppDriver.placeOrder("3::1"); // still on its way: not a past order
		// Answers the delivered question straight on the server for the first order, so it counts
		// as a past order without going through Order Status.
		AppDriver.post("send_order_status", "status", "yes", "order_id", first, "contact", PHONE, "services", "[All Services Delivered]");

		open(1);
		assertEquals("Past Orders", title());
		ListView list = (ListView) main.findViewById(R.id.list_view_past_order);
		assertEquals(1, list.getCount());
		View order = row(list, 0);
		// The same pattern and locale as the page, applied to the server's placedAt in the default
		// time zone, gives the exact text the row shows.
		String date = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(new Date(ShopServer.orders().get(0).placedAt));
		// The total is 2 × ₹160 + 1 × ₹400 = ₹720.
		assertEquals(Arrays.asList(date, " ₹720", "12 Main Road, Near Park", place, "View Items"), AppDriver.texts(order));

		AppDriver.tap(order.findViewById(R.id.view_all_items));
		// subList(4, 19) is 15 texts: the toggled label plus seven texts for each of the two
		// items.
		assertEquals(Arrays.asList("Hide Items", "India Gate Basmati Rice", "1 kg", " ₹180", " ₹160.0", "  x ", "2", "₹320",
				"Alphonso Mango", "1 kg", " ₹450", " ₹400.0", "  x ", "1", "₹400"), AppDriver.texts(order).subList(4, 19));
		AppDriver.tap(order.findViewById(R.id.view_all_items));
		assertEquals("View Items", AppDriver.texts(order).get(4));
		// Tapping again collapses the row to its five summary texts.
		assertEquals(5, AppDriver.texts(order).size());
	}

	@Test
	public void pastOrdersWithoutDetailsVerificationOrInternet() {
		open(1);
		// No details saved yet, so the page offers to place an order instead of asking for
		// verification.
		assertEquals("Sorry,No Past Orders | Place an Order", AppDriver.text(frame));

		// Details are saved but not verified, which should make Past Orders ask for verification
		// first.
		detailsOnly();
		open(1);
		assertEquals("Please Verify your Details", title());
		assertEquals(PHONE, ((EditText) frame.findViewById(R.id.customer_contact)).getText().toString());
		verifyFromTheForm();
		assertEquals("Past Orders", title());
		assertEquals("No Past Orders | Place an Order", AppDriver.text(frame));
		// The parent of the empty-list text holds the Place an Order link as its second child.
		AppDriver.tap(((ViewGroup) frame.findViewById(R.id.no_past_order_tv).getParent()).getChildAt(1)); // Place an Order
		assertEquals(0, MainCategoryActivity.opened_fragment);
		assertEquals(place, title());

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same network can be restored later.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network is how ConnectivityManager reports being offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		open(1);
		assertTrue(AppDriver.text(frame), AppDriver.text(frame).contains("No internet connection | Unable to fetch your past orders | Tap to retry"));
		AppDriver.tap(frame.findViewById(R.id.no_internet_tap_to_retry));
		// Retrying while still offline keeps the offline layout on screen.
		assertEquals(View.VISIBLE, frame.findViewById(R.id.no_internet_layout).getVisibility());
		shadowOf(cm).setActiveNetworkInfo(network);
		AppDriver.tap(frame.findViewById(R.id.no_internet_tap_to_retry));
		// After the network is restored, the retry reports the connection and loads the empty
		// list.
		assertEquals("Internet Active", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, frame.findViewById(R.id.no_internet_layout).getVisibility());
		assertEquals("No Past Orders", AppDriver.text(frame.findViewById(R.id.no_past_order_tv)));
	}

	@Test
	public void orderStatusPagesAndADeliveredOrder() {
		AppDriver.verify(main, "Asha Rao", PHONE, "asha@example.com");
		String first = AppDriver.placeOrder("1::2,31::1");
		AppDriver.placeOrder("3::1");
		// Only the first order is dispatched, so only its page asks the delivered question.
		ShopServer.dispatch(first);

		open(2);
		assertEquals("Order Status", title());
		ViewPager pager = (ViewPager) frame.findViewById(R.id.status_pager);
		// One page per open order, and a bullet for each page.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, ((ViewGroup) frame.findViewById(R.id.layout_bullet)).getChildCount());
		assertEquals(Arrays.asList("Has your order been delivered?", "Yes", "No", "Name : Asha Rao",
				"Address : 12 Main Road Near Park " + place, "Final Amount : ₹ 720", "India Gate Basmati Rice"),
				AppDriver.texts(page(pager)).subList(0, 7));
		// The last two texts of the page are the items total line.
		assertEquals(Arrays.asList("Items total: ", "₹ 720"), tail(AppDriver.texts(page(pager)), 2));
		pager.setCurrentItem(1, false); // a swipe to the next page
		assertEquals(Arrays.asList("Order placed: arriving in about 45 minutes", "Name : Asha Rao"),
				AppDriver.texts(page(pager)).subList(0, 2));
		assertTrue(AppDriver.text(page(pager)).contains("Sona Masoori Rice"));

		pager.setCurrentItem(0, false);
		// While the server fails, the Yes tap must not count as an answer.
		ShopServer.down = true;
		AppDriver.tap(page(pager).findViewById(R.id.yes));
		// The popup stays, so the question can be answered again.
		assertEquals(View.VISIBLE, page(pager).findViewById(R.id.popup).getVisibility()); // not recorded: asked again
		ShopServer.down = false;
		AppDriver.tap(page(pager).findViewById(R.id.yes));
		assertEquals("Your Order Has Been Delivered", AppDriver.texts(page(pager)).get(0));
		assertEquals(View.GONE, page(pager).findViewById(R.id.popup).getVisibility());
		ShopServer.Order order = ShopServer.orders().get(0);
		assertEquals(Collections.singletonList("yes [All Services Delivered]"), order.answers);
		// Only the answered order is closed; the other one stays open.
		assertFalse(order.open);
		assertTrue(ShopServer.orders().get(1).open);
	}

	@Test
	public void anUndeliveredOrderNamesItsStores() {
		AppDriver.verify(main, "Asha Rao", PHONE, "asha@example.com");
		ShopServer.dispatch(AppDriver.placeOrder("1::2,31::1"));
		open(2);
		ViewPager pager = (ViewPager) frame.findViewById(R.id.status_pager);
		// With a single order there is nothing to page through, so no bullets are added.
		assertEquals(0, ((ViewGroup) frame.findViewById(R.id.layout_bullet)).getChildCount()); // one order: no bullets

		AppDriver.tap(page(pager).findViewById(R.id.no));
		// No opens a dialog listing the order's stores, in the order they appear in the order.
		AlertDialog stores = ShadowAlertDialog.getLatestAlertDialog();
		View list = stores.findViewById(R.id.checkbox_layout);
		assertEquals("Grocery | Fruits and Vegetables", AppDriver.text(list));
		AppDriver.tap(stores.findViewById(R.id.cancel_button));
		assertFalse(stores.isShowing());
		// Cancel leaves the delivered question on the page unanswered.
		assertEquals(View.VISIBLE, page(pager).findViewById(R.id.popup).getVisibility());

		AppDriver.tap(page(pager).findViewById(R.id.no));
		stores = ShadowAlertDialog.getLatestAlertDialog();
		AppDriver.tap(stores.findViewById(R.id.ok_button));
		// OK with no store checked keeps the dialog open, shows the error and sends nothing, as
		// the next assertion checks.
		assertTrue(stores.isShowing());
		assertEquals(View.VISIBLE, stores.findViewById(R.id.textError).getVisibility());
		assertEquals("Please choose at least one service", AppDriver.text(stores.findViewById(R.id.textError)));
		assertTrue(ShopServer.orders().get(0).answers.isEmpty());

		ViewGroup rows = (ViewGroup) stores.findViewById(R.id.checkbox_layout);
		// Tapping the row toggles its box, and the second row is Fruits and Vegetables.
		AppDriver.tap(rows.getChildAt(1));
		assertTrue(((CheckBox) rows.getChildAt(1).findViewById(1)).isChecked()); // each box's id is its row
		AppDriver.tap(stores.findViewById(R.id.ok_button));
		assertFalse(stores.isShowing());
		assertEquals("Sorry for the trouble. We will look into it right away.", AppDriver.texts(page(pager)).get(0));
		assertEquals(Collections.singletonList("no [2 ]"), ShopServer.orders().get(0).answers);
		// A No answer leaves the order open on the server.
		assertTrue(ShopServer.orders().get(0).open);
	}

	@Test
	public void orderStatusWithoutOrdersOrVerification() {
		open(2);
		// Without verification or orders this page shows the same empty state as after verifying.
		assertEquals("No current orders | Place an Order", AppDriver.text(frame));

		detailsOnly();
		open(2);
		assertEquals("Please Verify your Details", title());
		verifyFromTheForm();
		assertEquals("Order Status", title());
		assertEquals("No current orders | Place an Order", AppDriver.text(frame));
	}

	// ------------------------------------------------------------------ steps

	private void open(int page) {
		// Drawer indexes used here: 1 is Past Orders, 2 is Order Status and 4 is Profile.
		main.displayView(page);
		AppDriver.idle(0);
	}

	private static String title() {
		// The title view is a static field of the activity, so there is no need to look it up
		// through frame.
		return MainCategoryActivity.titleTextView.getText().toString();
	}

	/** Details given on Profile, then Edit instead of Verify: saved, but not verified. */
	/** Next on the details form, Verify, and the code the server issued. */
	private void verifyFromTheForm() {
		// The dialog's cancel button is Verify.
		AppDriver.tapAction(main, R.id.action_next);
		AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel));
		((EditText) frame.findViewById(R.id.otp)).setText(ShopServer.lastOtp(PHONE));
		AppDriver.tap(frame.findViewById(R.id.otp_submit));
	}

	private void detailsOnly() {
		// Profile must be open so its form fields are inside frame.
		open(4);
		((EditText) frame.findViewById(R.id.customer_name)).setText("Asha Rao");
		((EditText) frame.findViewById(R.id.customer_contact)).setText(PHONE);
		((EditText) frame.findViewById(R.id.customer_email)).setText("asha@example.com");
		AppDriver.tapAction(main, R.id.action_next);
		// The dialog's checkout button is Edit, so no code is requested.
		AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkout));
	}

	private static View page(ViewPager pager) {
		// Views in each page share the same ids, so lookups go through the shown page alone.
		return AppDriver.shownPage(pager);
	}

	private static View row(ListView list, int i) {
		AppDriver.idle(20);
		// Waits for layout, because visible children exist only after it.
		return list.getChildAt(i);
	}

	private static List<String> tail(List<String> texts, int n) {
		// Throws if n is larger than the list, which would make a layout change fail loudly.
		return texts.subList(texts.size() - n, texts.size());
	}
}
