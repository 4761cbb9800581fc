/*
 * Drives checkout from a filled cart to OrderPlaced: entering and verifying the customer's details
 * with the code ShopServer issued, entering or choosing an address, delivery slot and promo code,
 * placing the order, and what OrderPlaced does to the cart and to Home. setUp reaches Home as a
 * new user would but keeps Home's controller so a test can restart Home, and opens the shop all
 * day. checkout() fills a Grocery cart with two bags of rice and follows it to CheckoutActivity;
 * the helpers below are the steps a person takes there, each letting the screen settle.
 */
package com.zennezo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.ShopServer;

/** Checking out and what follows the order, from a cart filled in a store to OrderPlaced. */
@RunWith(ZennezoTestRunner.class)
public class CheckoutJobsTest {

	/**
	 * The customer's phone; ShopServer.lastOtp and the orders are checked by it.
	 */
	static final String PHONE = "9876543210";
	/**
	 * Kept so a test can take Home through stop and restart after an order.
	 */
	ActivityController<MainCategoryActivity> homeScreen;
	MainCategoryActivity home;
	/**
	 * The store or offers screen the cart was reached from; set by checkout() and by tests that
	 * open the offers screen.
	 */
	Activity store;
	/**
	 * Common.location_show once Home is up; stored addresses and placed orders carry it.
	 */
	String place;

	@Before
	public void setUp() {
		AppDriver.newInstall();
		AppDriver.gpsFix(AppDriver.LAT, AppDriver.LNG);
		SplashActivity splash = AppDriver.launch();
		AppDriver.idle(1600);
		ActivityController<LocationActivity> locating = AppDriver.next(splash);
		AppDriver.geocoderAnswer(locating.get().geocoder, AppDriver.ADDRESS);
		// The same path as AppDriver.home(), except that Home's controller is kept as well as the
		// activity.
		homeScreen = AppDriver.next(AppDriver.open(locating));
		home = AppDriver.open(homeScreen);
		place = Common.location_show;
		// Open from midnight to the day's end, so no delivery-slot dialog comes up;
		// slotPromoCodeAndDetailsOutsideOpeningHours narrows the hours itself.
		shopHours("00:00", "24:00");
	}

	@Test
	public void newCustomerChecksOutAndTheOrderIsPlaced() {
		// A Google account on the device gives the email field its starting value.
		shadowOf(AccountManager.get(AppDriver.context())).addAccount(new Account("asha@example.com", "com.google"));
		CheckoutActivity c = checkout();
		assertEquals("Tell Us Your Details", c.titleTextView.getText().toString());
		assertEquals("asha@example.com", field(c, R.id.customer_email));

		details(c, "Asha", PHONE, "asha@example.com");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AppDriver.text(confirm.findViewById(R.id.shop_more_tv)).contains("An OTP will be sent to " + PHONE));
		AppDriver.tap(confirm.findViewById(R.id.cancel)); // "Verify"
		// The verifying page shows the number with the +91- prefix.
		assertEquals("+91-" + PHONE, AppDriver.text(c.findViewById(R.id.mob_number)));
		assertTrue(ShopServer.appId(PHONE).startsWith("gcm-")); // the GCM id Home registered
		// The right code makes the app store the api key the server returns.
		code(c, ShopServer.lastOtp(PHONE));
		assertFalse(Common.prefs.getString("User_apikey", "").isEmpty());
		assertEquals("Address", c.titleTextView.getText().toString());
		assertEquals(place, AppDriver.text(c.findViewById(R.id.location_tv)));

		address(c, "12 Main Road", "Near Park");
		// Addresses are stored as address:::landmark:::location.
		assertEquals("12 Main Road:::Near Park:::" + place, Common.prefs.getString("ZenneZo_customer_addresses", ""));
		assertEquals("Place Order", c.titleTextView.getText().toString());
		View panel = c.findViewById(R.id.place_order_layout);
		// Two bags at ₹160 come to ₹320 with free delivery, so the total equals the sub total;
		// only the panel's first eight texts are compared.
		assertEquals(Arrays.asList("Sub total", " ₹320", "Delivery charge", " Free Delivery", "Apply promo code", "Total",
				" ₹320", "Sit tight for 45 minutes"), AppDriver.texts(panel).subList(0, 8));

		AppDriver.tap(c.findViewById(R.id.place_order_button));
		ShopServer.Order order = ShopServer.orders().get(0);
		assertEquals(PHONE, order.phone);
		// Products are sent as id::quantity, here product 1 twice.
		assertEquals("1::2", order.products);
		assertEquals("12 Main Road|Near Park|" + place + "|" + "-1",
				order.address + "|" + order.landmark + "|" + order.locationShow + "|" + order.couponId);
		// No slot was chosen, so the delivery time is empty and the joined string ends in a space.
		assertEquals("320 0 0 320 ", order.totalAmount + " " + order.deliveryCharges + " " + order.couponDiscount + " "
				+ order.finalAmount + " " + order.deliveryTime);
		assertTrue(c.isFinishing());
		assertEquals(OrderPlaced.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void detailsAndCodeAreChecked() {
		CheckoutActivity c = checkout();
		// An empty name, a five-digit number and an email without @ each get an error, and nothing
		// is saved or asked.
		details(c, "", "98765", "asha.example.com");
		assertEquals("Name is required!", ((EditText) c.findViewById(R.id.customer_name)).getError().toString());
		assertEquals("Mobile Number should be in 10 digit format!", ((EditText) c.findViewById(R.id.customer_contact)).getError().toString());
		assertEquals("Please Enter a Valid Email", ((EditText) c.findViewById(R.id.customer_email)).getError().toString());
		assertFalse(Common.isUserInfoSaved());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		details(c, "Asha", PHONE, "asha@example.com");
		// Valid details are saved before the confirm dialog is answered.
		assertEquals(PHONE, Common.get_customer_user_contact());
		AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkout)); // "Edit"
		EditText contact = (EditText) c.findViewById(R.id.customer_contact);
		// Edit puts the cursor back in the number with all ten digits selected, and no code has
		// been sent.
		assertTrue(contact.isFocused() && contact.getSelectionStart() == 0 && contact.getSelectionEnd() == 10);
		assertNull(ShopServer.lastOtp(PHONE));
		c.onBackPressed(); // back to the store; its cart bar leads to checkout again
		assertTrue(c.isFinishing());
		c = toCheckout(store, R.id.cat_mycart);
		// Saved but unverified details are shown again under a different title.
		assertEquals("Please Verify your Details|Asha|" + PHONE, c.titleTextView.getText() + "|"
				+ field(c, R.id.customer_name) + "|" + field(c, R.id.customer_contact));

		details(c, "Asha", PHONE, "asha@example.com");
		AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel)); // "Verify"
		assertEquals("Verifying Details", c.titleTextView.getText().toString());
		assertNotNull(ShopServer.lastOtp(PHONE));
		View resend = c.findViewById(R.id.btn_otp_resend);
		// The resend button stays hidden for the first 14 s and shows by 15.5 s.
		AppDriver.idle(14000);
		assertEquals(View.GONE, resend.getVisibility());
		AppDriver.idle(1500);
		assertEquals(View.VISIBLE, resend.getVisibility());
		AppDriver.tap(resend);
		croutonShows(c, "OTP has been Resend");

		code(c, "");
		croutonShows(c, "Please Enter One Time Password");
		String right = ShopServer.lastOtp(PHONE);
		// The wrong code has its first digit set to 2 if it was 1 and to 1 otherwise, so it always
		// differs; the app reports Connection Error and stores no key.
		code(c, (right.charAt(0) == '1' ? "2" : "1") + right.substring(1));
		croutonShows(c, "Connection Error");
		assertEquals("", Common.prefs.getString("User_apikey", ""));

		code(c, right);
		assertFalse(Common.prefs.getString("User_apikey", "").isEmpty());
		assertEquals("Address", c.titleTextView.getText().toString());
		// An empty address is refused and nothing is stored.
		address(c, "", "Near Park");
		assertEquals("Address is required!", ((EditText) c.findViewById(R.id.customer_newaddress)).getError().toString());
		assertEquals(0, Common.get_addresses().length);
	}

	@Test
	public void knownAddressesAreChosenEditedAndAdded() {
		CheckoutActivity c = checkout();
		verify(c);
		address(c, "12 Main Road", "Near Park");
		AppDriver.tap(c.findViewById(R.id.place_order_button));
		AppDriver.follow(c); // OrderPlaced, closing itself after 5 s
		AppDriver.idle(5000);
		Common.editor.clear().commit(); // the app's data cleared: the server still knows the address

		c = checkout();
		verify(c);
		// With an address already known for the customer, checkout opens on the address list
		// instead of the address form.
		assertEquals("Choose Address", c.titleTextView.getText().toString());
		ListView list = (ListView) c.findViewById(R.id.list_view_address);
		// A row joins address, landmark and location with commas.
		assertEquals("12 Main Road, Near Park, " + place, AppDriver.text(row(list, 0).findViewById(R.id.address)));

		AppDriver.tap(row(list, 0).findViewById(R.id.edit_address));
		assertEquals("12 Main Road", field(c, R.id.customer_newaddress));
		((EditText) c.findViewById(R.id.customer_newaddress)).setText("14 Main Road");
		// Saving an edit rewrites both the stored entry and the row in place.
		action(c, "Save");
		assertEquals("14 Main Road:::Near Park:::" + place, Common.prefs.getString("ZenneZo_customer_addresses", ""));
		assertEquals("14 Main Road, Near Park, " + place, AppDriver.text(row(list, 0).findViewById(R.id.address)));

		AppDriver.tap(c.findViewById(R.id.add_new_address));
		// A new address starts with empty fields but keeps the app's location.
		assertEquals("Address|||" + place, c.titleTextView.getText() + "|" + field(c, R.id.customer_newaddress) + "|"
				+ field(c, R.id.near_landmark) + "|" + AppDriver.text(c.findViewById(R.id.location_tv)));
		// An empty landmark is left out of the row; going back from Place Order returns to the
		// list, which now has two entries.
		address(c, "3 Lake View", "");
		assertEquals("Place Order", c.titleTextView.getText().toString());
		c.onBackPressed();
		assertEquals(2, Common.get_addresses().length);
		assertEquals("3 Lake View, " + place, AppDriver.text(row(list, 1).findViewById(R.id.address)));

		// Choosing the edited entry sends its address with the order, the second the server holds.
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals("Place Order", c.titleTextView.getText().toString());
		AppDriver.tap(c.findViewById(R.id.place_order_button));
		assertEquals("14 Main Road", ShopServer.orders().get(1).address);
	}

	@Test
	public void slotPromoCodeAndDetailsOutsideOpeningHours() {
		// Start equal to end leaves no opening time, so after the address a dialog offers
		// tomorrow's slots.
		shopHours("00:00", "00:00");
		CheckoutActivity c = checkout();
		verify(c);
		address(c, "12 Main Road", "Near Park");
		assertTrue(c.d_delivery.isShowing());
		NumberPicker slots = (NumberPicker) c.d_delivery.findViewById(R.id.rg_layout_tomo);
		assertEquals(Arrays.asList("8:00 AM - 10:00 AM", "10:00 AM - 12:00 PM", "4:00 PM - 6:00 PM", "6:00 PM - 8:00 PM"),
				Arrays.asList(slots.getDisplayedValues()));
		// Value 1 picks the second slot shown.
		slots.setValue(1);
		AppDriver.tap(c.d_delivery.findViewById(R.id.proceed2));
		assertEquals("Tomorrow: 10:00 AM - 12:00 PM", AppDriver.text(c.findViewById(R.id.dlv_chosen)));

		// An empty code and an expired one are both refused and leave the total at ₹320.
		promo(c, "");
		croutonShows(c, "Please Enter valid Promo code");
		promo(c, "MONSOON25");
		croutonShows(c, "MONSOON25 has expired");
		assertEquals(" ₹320", AppDriver.text(c.findViewById(R.id.total_amount)));
		// WELCOME50 takes ₹50 off ₹320, giving ₹270.
		promo(c, "WELCOME50");
		croutonShows(c, "Promo code Applied");
		assertEquals("- ₹50| ₹320| ₹270", AppDriver.text(c.findViewById(R.id.discount)) + "|"
				+ AppDriver.text(c.findViewById(R.id.sub_total_amount)) + "|" + AppDriver.text(c.findViewById(R.id.total_amount)));
		assertEquals(View.VISIBLE, c.findViewById(R.id.discount_layout).getVisibility());
		assertEquals(View.VISIBLE, c.findViewById(R.id.coupon_applied_layout).getVisibility());

		// Details repeats the order: address, the rice row, and the discounted total.
		action(c, "Details");
		assertEquals("Order Details", c.titleTextView.getText().toString());
		assertEquals("12 Main Road, Near Park, " + place, AppDriver.text(c.findViewById(R.id.address_line1)));
		View item = row((ListView) c.findViewById(R.id.list_view_details), 0);
		assertEquals("India Gate Basmati Rice|2|₹320", AppDriver.text(item.findViewById(R.id.p_name)) + "|"
				+ AppDriver.text(item.findViewById(R.id.number_of_product)) + "|" + AppDriver.text(item.findViewById(R.id.total_price)));
		assertEquals("₹270", AppDriver.text(c.findViewById(R.id.final_details_total)));
		c.onBackPressed();
		assertEquals("Place Order", c.titleTextView.getText().toString());

		// The Details panel's slide-out never ends without frames drawn, and an animating view still takes touches.
		c.findViewById(R.id.checkBox2).performClick(); // bring change for 500
		AppDriver.tap(c.findViewById(R.id.place_order_button));
		ShopServer.Order order = ShopServer.orders().get(0);
		// The order carries the coupon id, discount and final amount, the chosen slot's text as
		// delivery time, and the change asked for.
		assertEquals("1 50 270 10:00 AM - 12:00 PM 500", order.couponId + " " + order.couponDiscount + " "
				+ order.finalAmount + " " + order.deliveryTime + " " + order.bringChangeOf);
		assertTrue(c.isFinishing());
	}

	@Test
	public void offersAloneTakeNoCouponAndARefusedOrderShowsTheServersText() {
		AppDriver.tap(home.findViewById(R.id.offer_layout));
		store = AppDriver.follow(home);
		AppDriver.tap(row((ListView) store.findViewById(R.id.list_view_offers), 0).findViewById(R.id.plus_button_b));
		// An offers-only cart, reached through the offers screen's own cart bar id.
		CheckoutActivity c = toCheckout(store, R.id.mycart);
		verify(c);
		address(c, "12 Main Road", "");
		// An offers-only order is promised in 60 minutes, not the 45 of the Grocery cart.
		assertEquals("Sit tight for 60 minutes", AppDriver.text(c.findViewById(R.id.dlv_chosen)));
		// Promo codes are refused for offers with a toast, and no promo dialog opens.
		AppDriver.tap(c.findViewById(R.id.promo_tv));
		assertEquals("Coupon does not apply on offers", ShadowToast.getTextOfLatestToast());
		assertFalse(c.d_promo.isShowing());

		ShopServer.reset(); // the server no longer knows this customer's key
		// A refused order shows the server's text, resets the button's label, and leaves checkout
		// open with no order stored and no screen started.
		AppDriver.tap(c.findViewById(R.id.place_order_button));
		croutonShows(c, "Please verify your phone number again");
		assertEquals("Place order", AppDriver.text(c.findViewById(R.id.place_order_button)));
		assertTrue(ShopServer.orders().isEmpty());
		assertFalse(c.isFinishing());
		assertNull(shadowOf(c).getNextStartedActivity());
	}

	@Test
	public void orderStatusButtonEmptiesTheCartAndOpensOrderStatus() {
		OrderPlaced placed = orderPlaced();
		// The store closes once the order is placed, but the cart is emptied only when OrderPlaced
		// is left.
		assertTrue(store.isFinishing());
		assertEquals(2, Common.mycarts.get_total_items());
		// Order status empties the cart and sets FragmentToOpen to 2 for Home to read.
		AppDriver.tap(placed.findViewById(R.id.order_status));
		assertTrue(placed.isFinishing());
		assertEquals(0, Common.mycarts.get_total_items());
		assertEquals(2, Common.prefs.getInt("FragmentToOpen", 0));
		// Restarting and resuming Home makes it open page 2, Order Status, showing the order, and
		// reset the flag to 0.
		homeScreen.pause().stop().restart().start().resume();
		AppDriver.idle(0);
		assertEquals("Order Status", MainCategoryActivity.titleTextView.getText().toString());
		assertTrue(AppDriver.text(home.findViewById(R.id.frame_container)).contains("India Gate Basmati Rice"));
		assertEquals(0, Common.prefs.getInt("FragmentToOpen", -1));
	}

	@Test
	public void orderPlacedClosesByItselfAfterFiveSecondsOrOnBack() {
		OrderPlaced placed = orderPlaced();
		// OrderPlaced closes itself between 4.9 s and 5.1 s, emptying the cart and leaving
		// FragmentToOpen at 0.
		AppDriver.idle(4900);
		assertFalse(placed.isFinishing());
		AppDriver.idle(200);
		assertTrue(placed.isFinishing());
		assertEquals(0, Common.mycarts.get_total_items());
		assertEquals(0, Common.prefs.getInt("FragmentToOpen", 0));

		CheckoutActivity c = checkout();
		// A verified customer with a stored address goes straight to the address list.
		list(c);
		AppDriver.tap(c.findViewById(R.id.place_order_button));
		placed = AppDriver.follow(c);
		assertEquals(2, ShopServer.orders().size());
		assertEquals(2, Common.mycarts.get_total_items());
		// Back also closes OrderPlaced and empties the cart.
		placed.onBackPressed();
		assertTrue(placed.isFinishing());
		assertEquals(0, Common.mycarts.get_total_items());
	}

	@Test
	public void anOfflineResendCanBeTappedAgain() {
		CheckoutActivity c = checkout();
		details(c, "Asha", PHONE, "asha@example.com");
		AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel)); // "Verify"
		// 15.5 s is past the point where the resend button shows.
		AppDriver.idle(15500);
		// With the network off, resend reports it, leaves the button tappable and closes no
		// progress dialog open.
		LocationJobsTest.network(false);
		View resend = c.findViewById(R.id.btn_otp_resend);
		AppDriver.tap(resend);
		croutonShows(c, "No Active Internet");
		assertFalse(c.progressd.isShowing());
		assertEquals(View.VISIBLE, resend.getVisibility());
	}

	// ------------------------------------------------------------------ steps

	/** Opening hours as Home takes them from the server ("HH:mm"); "24:00" is the day's end. */
	private static void shopHours(String start, String end) {
		Common.operating_time_start = start;
		Common.operating_time_end = end;
	}

	/** Home's Grocery tile, two of its first product (India Gate Basmati Rice, ₹160) through its popup, the cart, Checkout. */
	private CheckoutActivity checkout() {
		// Grocery is the grid's first child; the click goes through the grid's item listener as a
		// tap on that child would.
		GridView grid = (GridView) home.findViewById(R.id.scroll_layout);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		store = AppDriver.follow(home);
		// item1_layout is the first product of the store's first category, India Gate Basmati
		// Rice.
		AppDriver.tap(row((ListView) store.findViewById(R.id.list_view_cat), 0).findViewById(R.id.item1_layout));
		AppDriver.tap(store.findViewById(R.id.popup_plus_button));
		AppDriver.tap(store.findViewById(R.id.popup_plus_button));
		AppDriver.tap(store.findViewById(R.id.add_to_cart_button));
		return toCheckout(store, R.id.cat_mycart);
	}

	private static CheckoutActivity toCheckout(Activity store, int cartBar) {
		// The cart bar opens the cart and its Checkout starts CheckoutActivity; each follow reads
		// the screen started last.
		AppDriver.tap(store.findViewById(cartBar));
		CartActivity cart = AppDriver.follow(store);
		AppDriver.tap(cart.findViewById(R.id.checkout_button));
		return AppDriver.follow(cart);
	}

	/** The verified customer's second checkout: the first stored address chosen. */
	private static void list(CheckoutActivity c) {
		ListView list = (ListView) c.findViewById(R.id.list_view_address);
		// Choosing the first stored address leads to Place Order.
		list.performItemClick(row(list, 0), 0, 0);
		AppDriver.idle(0);
	}

	/** A new customer's order of two bags of rice, to 12 Main Road; OrderPlaced shown. */
	private OrderPlaced orderPlaced() {
		CheckoutActivity c = checkout();
		verify(c);
		address(c, "12 Main Road", "Near Park");
		AppDriver.tap(c.findViewById(R.id.place_order_button));
		return AppDriver.follow(c);
	}

	private static void details(CheckoutActivity c, String name, String phone, String email) {
		((EditText) c.findViewById(R.id.customer_name)).setText(name);
		((EditText) c.findViewById(R.id.customer_contact)).setText(phone);
		((EditText) c.findViewById(R.id.customer_email)).setText(email);
		// Next is an action bar item, found by its title.
		action(c, "Next");
	}

	/** The details, Verify, and the code the server sent. */
	private static void verify(CheckoutActivity c) {
		details(c, "Asha", PHONE, "asha@example.com");
		AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel));
		// lastOtp reads the code the server issued for PHONE once Verify was tapped.
		code(c, ShopServer.lastOtp(PHONE));
	}

	private static void code(CheckoutActivity c, String otp) {
		((EditText) c.findViewById(R.id.otp)).setText(otp);
		AppDriver.tap(c.findViewById(R.id.otp_submit));
	}

	private static void address(CheckoutActivity c, String address, String landmark) {
		((EditText) c.findViewById(R.id.customer_newaddress)).setText(address);
		((EditText) c.findViewById(R.id.near_landmark)).setText(landmark);
		action(c, "Next");
	}

	private static void promo(CheckoutActivity c, String code) {
		// The promo dialog d_promo is read only after promo_tv has been tapped.
		AppDriver.tap(c.findViewById(R.id.promo_tv));
		((EditText) c.d_promo.findViewById(R.id.promo_code_et)).setText(code);
		AppDriver.tap(c.d_promo.findViewById(R.id.apply_promo_code));
	}

	private static String field(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A list's row as laid out on screen. */
	private static View row(ListView list, int i) {
		// The idle lets the list lay out its rows; child i counts from the first row on screen,
		// not from the adapter's start.
		AppDriver.idle(20);
		return list.getChildAt(i);
	}

	/** Taps the action bar item with this title. */
	private static void action(Activity a, String title) {
		View item = find(a.getWindow().getDecorView(), title);
		assertNotNull("no action " + title, item);
		AppDriver.tap(item);
	}

	private static View find(View v, String title) {
		// Hidden subtrees are skipped so a hidden action is never tapped.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Matching by simple class name takes both the framework's and AppCompat's
		// ActionMenuItemView; the title is the view's text.
		if (v instanceof TextView && v.getClass().getSimpleName().equals("ActionMenuItemView")
				&& title.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), title);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits, as a person reads one message after another, up to 10 s for a crouton with this text. */
	private static void croutonShows(Activity a, String text) {
		// Twenty steps of 500 ms make the 10 s limit; the loop stops as soon as the text appears
		// anywhere under the decor view.
		for (int i = 0; i < 20 && !AppDriver.text(a.getWindow().getDecorView()).contains(text); i++) {
			AppDriver.idle(500);
		}
		// On failure the message lists every shown text for diagnosis.
		assertTrue(text + " not shown in: " + AppDriver.text(a.getWindow().getDecorView()),
				AppDriver.text(a.getWindow().getDecorView()).contains(text));
	}
}
