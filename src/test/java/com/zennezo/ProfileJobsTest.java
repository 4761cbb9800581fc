/*
 * Tests the Profile page (drawer index 4) from the details form, through code verification, to the
 * summary, the profile edit form and the address list. Codes come from ShopServer.lastOtp or
 * arrive in a fake SMS broadcast. Field errors are read with TextView.getError, and croutons are
 * waited for by polling the frame's texts. Each test starts from a new install and the home
 * activity. The helpers fill a form and tap an action bar item. The order of taps matters: details
 * and Next, then Verify or Edit in the dialog, then the code, then the address form that appears
 * once verification succeeds.
 */
package com.zennezo;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import stubserver.ShopServer;

/** The profile (drawer page 4) and the OTP read from an incoming SMS. */
@RunWith(ZennezoTestRunner.class)
public class ProfileJobsTest {

	static final String PHONE = "9876543210";
	MainCategoryActivity main;
	View frame;
	String place;

	@Before
	public void start() {
		AppDriver.newInstall();
		main = AppDriver.home();
		frame = main.findViewById(R.id.frame_container);
		// The location text home shows; the address form and saved addresses end with it.
		place = Common.location_show;
	}

	@Test
	public void newUserGivesDetailsVerifiesAndAddsAnAddress() {
		open();
		assertEquals("Profile", title());
		assertEquals(View.VISIBLE, frame.findViewById(R.id.user_info_layout).getVisibility());
		// An empty name, five digits and an email without @ each fail their own check.
		details("", "98765", "asha.example.com");
		assertEquals("Name is required!", error(R.id.customer_name));
		assertEquals("Mobile Number should be in 10 digit format!", error(R.id.customer_contact));
		assertEquals("Please Enter a Valid Email", error(R.id.customer_email));
		assertFalse(Common.isUserInfoSaved());
		// Invalid details open no confirm dialog and save nothing.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		details("Asha Rao", PHONE, "asha@example.com");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("An OTP will be sent to " + PHONE + " , Please Verify your details | Verify | Edit",
				AppDriver.text(confirm.findViewById(R.id.shop_more_tv).getRootView()));
		AppDriver.tap(confirm.findViewById(R.id.checkout)); // Edit
		// Edit requests no code from the server.
		assertNull(ShopServer.lastOtp(PHONE));
		assertEquals(View.VISIBLE, frame.findViewById(R.id.user_info_layout).getVisibility());
		AppDriver.tapAction(main, R.id.action_next);
		AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel)); // Verify
		assertEquals("Verifying Details", title());
		assertEquals("Enter the one time password sent to | +91-" + PHONE + " | Submit", AppDriver.text(frame));

		View resend = frame.findViewById(R.id.btn_otp_resend);
		// The resend button is still hidden after 14 s.
		AppDriver.idle(14000);
		assertEquals(View.GONE, resend.getVisibility());
		// 15.5 s in total is enough for resend to come back, which codePage relies on as well.
		AppDriver.idle(1500);
		AppDriver.tap(resend);
		croutonShows("OTP has been Resend");
		// Read after the resend, so this is the code that is valid now.
		String right = ShopServer.lastOtp(PHONE);
		code("");
		croutonShows("Please Enter One Time Password");
		// Chooses a six-digit code that is sure to differ from the right one.
		code(right.equals("000000") ? "111111" : "000000");
		croutonShows("OTP is not Correct");
		// A wrong code stores no API key.
		assertEquals("", Common.prefs.getString("User_apikey", ""));
		code(right);
		assertFalse(Common.prefs.getString("User_apikey", "").isEmpty());
		assertEquals("Profile", title());
		// Verification lands on the new-address form, which carries the place text.
		assertEquals("Delivery address | " + place, AppDriver.text(frame.findViewById(R.id.user_newaddress_layout)));
		assertEquals(View.GONE, frame.findViewById(R.id.otp_layout).getVisibility());
		AppDriver.tapAction(main, R.id.action_save_address);
		// Saving with an empty address sets a field error and stores nothing.
		assertEquals("Address is required!", error(R.id.customer_newaddress));
		address("12 Main Road", "Near Park");
		// Stored as address, landmark and place joined by ":::".
		assertEquals("12 Main Road:::Near Park:::" + place, Common.prefs.getString("ZenneZo_customer_addresses", ""));
		assertEquals("12 Main Road, Near Park, " + place + " | Edit", AppDriver.text(row(0)));
	}

	@Test
	public void aKnownUserVerifyingAgainGetsTheAddressList() {
		AppDriver.verify(main, "Asha Rao", PHONE, "asha@example.com");
		// Placing an order gives the server this user's address.
		AppDriver.placeOrder("1::2"); // the server learns 12 Main Road
		// Clearing preferences drops the local addresses and verification.
		Common.editor.clear().commit(); // the app's data cleared
		AppDriver.verify(main, "Asha Rao", PHONE, "asha@example.com");
		assertEquals(View.VISIBLE, frame.findViewById(R.id.user_address_layout).getVisibility());
		// The list shown after verifying again comes from what the server kept.
		assertEquals("12 Main Road, Near Park, " + place + " | Edit", AppDriver.text(row(0)));
	}

	@Test
	public void verifiedUserEditsNameAndEmail() {
		AppDriver.verify(main, "Asha Rao", PHONE, "asha@example.com");
		open();
		assertEquals(Arrays.asList("Asha Rao", "asha@example.com", "+91 " + PHONE, "My Addresses"), AppDriver.texts(frame));

		AppDriver.tapAction(main, R.id.edit_location);
		// The form shows the saved name and email, and the phone is shown without being editable.
		assertEquals("Edit profile | Asha Rao | asha@example.com |  +91 " + PHONE, AppDriver.text(frame));
		edit("", "asha.example.com");
		assertEquals("Name is required!", error(R.id.edit_name_et));
		assertEquals("Please Enter a Valid Email", error(R.id.edit_email_et));
		// An invalid edit leaves the stored name and email unchanged.
		assertEquals("Asha Rao asha@example.com", Common.prefs.getString("ZenneZo_customer_name", "") + " "
				+ Common.prefs.getString("ZenneZo_customer_email", ""));
		// The form stays open so the input can be corrected.
		assertEquals(View.VISIBLE, frame.findViewById(R.id.edit_profile_layout).getVisibility());

		edit("Asha R", "asha.r@example.com");
		assertEquals("Asha R asha.r@example.com", Common.prefs.getString("ZenneZo_customer_name", "") + " "
				+ Common.prefs.getString("ZenneZo_customer_email", ""));
		// The summary shows the saved values.
		assertEquals(Arrays.asList("Asha R", "asha.r@example.com", "+91 " + PHONE, "My Addresses"), AppDriver.texts(frame));

		AppDriver.tapAction(main, R.id.edit_location);
		main.onBackPressed(); // edit form → summary
		assertEquals(View.VISIBLE, frame.findViewById(R.id.static_profile_layout).getVisibility());
		main.onBackPressed(); // summary → Home
		AppDriver.idle(0);
		assertEquals(0, MainCategoryActivity.opened_fragment);
		assertEquals(place, title());
	}

	@Test
	public void verifiedUserAddsAndEditsAddresses() {
		AppDriver.verify(main, "Asha Rao", PHONE, "asha@example.com");
		// Right after verification the new-address form is shown, so this saves the first address.
		address("12 Main Road", "Near Park");
		open();
		AppDriver.tap(frame.findViewById(R.id.address_button));
		assertEquals("12 Main Road, Near Park, " + place + " | Edit", AppDriver.text(row(0)));

		AppDriver.tap(frame.findViewById(R.id.add_new_address));
		assertEquals("Delivery address | " + place, AppDriver.text(frame));
		address("3 Lake View", "");
		// An empty landmark leaves two separators side by side: "3 Lake View", "", place joined by
		// ":::".
		assertEquals(Arrays.asList("12 Main Road:::Near Park:::" + place, "3 Lake View::::::" + place),
				Arrays.asList(Common.get_addresses()));
		assertEquals("3 Lake View, " + place + " | Edit", AppDriver.text(row(1)));

		AppDriver.tap(row(0).findViewById(R.id.edit_address));
		assertEquals("Delivery address | 12 Main Road | Near Park | " + place, AppDriver.text(frame));
		// Editing replaces row 0 in place, so the order of the list is kept.
		address("14 Main Road", "Near Park");
		assertEquals(Arrays.asList("14 Main Road:::Near Park:::" + place, "3 Lake View::::::" + place),
				Arrays.asList(Common.get_addresses()));
		assertEquals("14 Main Road, Near Park, " + place + " | Edit", AppDriver.text(row(0)));

		AppDriver.tap(frame.findViewById(R.id.add_new_address));
		main.onBackPressed(); // new address → list
		assertEquals(View.VISIBLE, frame.findViewById(R.id.user_address_layout).getVisibility());
		main.onBackPressed(); // list → summary
		assertEquals(View.VISIBLE, frame.findViewById(R.id.static_profile_layout).getVisibility());
		// Backing out of a new-address form adds nothing.
		assertEquals(2, Common.get_addresses().length);
	}

	@Test
	public void backStepsOutOfTheCodePageAndTheDetailsForm() {
		open();
		details("Asha Rao", PHONE, "asha@example.com");
		AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel));
		main.onBackPressed(); // code page → details, filled from what was saved
		assertEquals("Profile", title());
		assertEquals(View.VISIBLE, frame.findViewById(R.id.user_info_layout).getVisibility());
		// The phone is refilled from the saved details.
		assertEquals(PHONE, ((EditText) frame.findViewById(R.id.customer_contact)).getText().toString());
		main.onBackPressed(); // details → Home
		AppDriver.idle(0);
		assertEquals(0, MainCategoryActivity.opened_fragment);
	}

	@Test
	public void aCodeReceivedBySmsFillsProfilesCodeFieldAndVerifies() {
		open();
		details("Asha Rao", PHONE, "asha@example.com");
		AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel)); // Verify
		// A message without a code leaves the field empty.
		sms("Your order is on its way");
		assertEquals("", text(R.id.otp));
		String code = ShopServer.lastOtp(PHONE);
		// The code inside a message fills the field and submits it, so verification completes
		// without a tap.
		sms("Your ZenneZo OTP is " + code + ". Do not share it.");
		assertEquals(code, text(R.id.otp));
		assertFalse(Common.prefs.getString("User_apikey", "").isEmpty());
		assertEquals("Delivery address | " + place, AppDriver.text(frame));
	}

	@Test
	public void aCodeReceivedBySmsFillsCheckoutsCodeFieldAndVerifies() {
		GridView grid = (GridView) frame.findViewById(R.id.scroll_layout);
		// Tile 0 of home's grid is Grocery.
		grid.performItemClick(grid.getChildAt(0), 0, 0); // Grocery
		CategoryActivity grocery = AppDriver.follow(main);
		AppDriver.idle(20);
		// The first product's tile opens its quantity popup.
		AppDriver.tap(((ListView) grocery.findViewById(R.id.list_view_cat)).getChildAt(0).findViewById(R.id.item1_layout));
		AppDriver.tap(grocery.findViewById(R.id.popup_plus_button));
		AppDriver.tap(grocery.findViewById(R.id.popup_plus_button));
		AppDriver.tap(grocery.findViewById(R.id.add_to_cart_button));
		AppDriver.tap(grocery.findViewById(R.id.cat_mycart));
		// A filled cart is needed before checkout can be reached.
		CartActivity cart = AppDriver.follow(grocery);
		AppDriver.tap(cart.findViewById(R.id.checkout_button));
		CheckoutActivity checkout = AppDriver.follow(cart);
		((EditText) checkout.findViewById(R.id.customer_name)).setText("Asha Rao");
		((EditText) checkout.findViewById(R.id.customer_contact)).setText(PHONE);
		((EditText) checkout.findViewById(R.id.customer_email)).setText("asha@example.com");
		AppDriver.tapAction(checkout, R.id.action_next);
		AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel)); // Verify

		String code = ShopServer.lastOtp(PHONE);
		sms("Your ZenneZo OTP is " + code + ". Do not share it.");
		// The same SMS fills the checkout activity's code field when that is the one waiting.
		assertEquals(code, ((EditText) checkout.findViewById(R.id.otp)).getText().toString());
		assertFalse(Common.prefs.getString("User_apikey", "").isEmpty());
		// A successful check moves checkout on to its address step.
		assertEquals("Address", checkout.titleTextView.getText().toString());
	}

	@Test
	public void resendWithoutInternetLeavesTheCodePageUsable() {
		View resend = codePage();
		// Connectivity is turned off only after the code page is up, so the resend tap is the
		// first thing to meet it.
		LocationJobsTest.network(false);
		AppDriver.tap(resend);
		croutonShows("No Active Internet");
		// The resend leaves no progress dialog showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Resend stays visible, so it can be tried again.
		assertEquals(View.VISIBLE, resend.getVisibility());
	}

	@Test
	public void aResendTheServerFailsClosesItsProgress() {
		View resend = codePage();
		ShopServer.down = true;
		AppDriver.tap(resend);
		// A failed resend closes its progress dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// ------------------------------------------------------------------ steps

	private void open() {
		main.displayView(4);
		AppDriver.idle(0);
	}

	/** Details given and Verify tapped: the code page, once its resend button shows again. */
	private View codePage() {
		open();
		details("Asha Rao", PHONE, "asha@example.com");
		AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel)); // Verify
		// Past the time the resend button stays hidden.
		AppDriver.idle(15500);
		return frame.findViewById(R.id.btn_otp_resend);
	}

	private static String title() {
		return MainCategoryActivity.titleTextView.getText().toString();
	}

	private String error(int field) {
		CharSequence error = ((TextView) frame.findViewById(field)).getError();
		// null when the field has no error, so assertEquals also covers the case of no error.
		return error == null ? null : error.toString();
	}

	private void details(String name, String phone, String email) {
		((EditText) frame.findViewById(R.id.customer_name)).setText(name);
		((EditText) frame.findViewById(R.id.customer_contact)).setText(phone);
		((EditText) frame.findViewById(R.id.customer_email)).setText(email);
		AppDriver.tapAction(main, R.id.action_next);
	}

	private void code(String otp) {
		((EditText) frame.findViewById(R.id.otp)).setText(otp);
		AppDriver.tap(frame.findViewById(R.id.otp_submit));
	}

	private void edit(String name, String email) {
		((EditText) frame.findViewById(R.id.edit_name_et)).setText(name);
		((EditText) frame.findViewById(R.id.edit_email_et)).setText(email);
		AppDriver.tapAction(main, R.id.action_save);
	}

	private void address(String address, String landmark) {
		((EditText) frame.findViewById(R.id.customer_newaddress)).setText(address);
		((EditText) frame.findViewById(R.id.near_landmark)).setText(landmark);
		AppDriver.tapAction(main, R.id.action_save_address);
	}

	private View row(int i) {
		AppDriver.idle(20);
		return ((ListView) frame.findViewById(R.id.list_view_address)).getChildAt(i);
	}

	/** Waits, as a person reads one message after another, up to 10 s for a crouton with this text. */
	private void croutonShows(String text) {
		// The text is checked before each wait, so a crouton that is already shown costs no
		// idling.
		for (int i = 0; i < 20 && !AppDriver.text(frame).contains(text); i++) {
			AppDriver.idle(500);
		}
		// The message lists what was on screen, to help when a wait times out.
		assertTrue(text + " not shown in: " + AppDriver.text(frame), AppDriver.text(frame).contains(text));
	}

	private String text(int field) {
		return ((TextView) frame.findViewById(field)).getText().toString();
	}

	/** An SMS as the phone delivers it: SMS_RECEIVED with the message as a 3GPP SMS-DELIVER PDU. */
	private static void sms(String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// Twelve digits; the swap loop reads digits in pairs, so the count must be even.
		String from = "919000012345";
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER, no more messages waiting
		// The address length counts digits (12), not bytes.
		pdu.write(from.length());
		pdu.write(0x91); // an international number, as semi-octets
		for (int i = 0; i < from.length(); i += 2) {
			// Each pair is written low digit first: "91" becomes (1 << 4) | 9 = 0x19.
			pdu.write((from.charAt(i + 1) - '0') << 4 | (from.charAt(i) - '0'));
		}
		pdu.write(0x00); // protocol identifier
		pdu.write(0x00); // GSM 7-bit default alphabet
		pdu.write(new byte[] {0x62, 0x21, 0x71, 0x01, 0x30, 0x00, 0x00}, 0, 7); // time stamp
		// The user data length is counted in septets, one for each character.
		pdu.write(text.length());
		int bits = 0, septets = 0;
		for (char c : text.toCharArray()) { // these characters keep their ASCII codes in the GSM alphabet
			// Puts the 7-bit code above the bits still waiting to be written.
			septets |= c << bits;
			// Writes each full byte, then drops it from the buffer; after 8 characters, 56 bits
			// have gone out as 7 bytes.
			for (bits += 7; bits >= 8; bits -= 8, septets >>>= 8) {
				pdu.write(septets & 0xFF);
			}
		}
		// Leftover bits go out as one last byte, with zeros in the high bits.
		if (bits > 0) {
			pdu.write(septets);
		}
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
		AppDriver.context().sendBroadcast(sms);
		// Lets the receiver and the code field react before the test checks them.
		AppDriver.idle(0);
	}
}
