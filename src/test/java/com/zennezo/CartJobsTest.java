/*
 * Checks the cart screen that a store's cart bar opens: one block per store, how + and − change
 * the block, footer and store cart bar totals, when a block's minimum-order alert shows, and what
 * Checkout does with blocks that fall short. Each test starts from a fresh install on Home. add()
 * opens a store and puts a product in through its popup, keeping that store open in the field
 * store so openCart() can follow its cart bar. block() and item() read only rows laid out on
 * screen, so tests scroll the list before reaching a lower block.
 */
package com.zennezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** The cart, one block per store, reached from a store's cart bar. */
@RunWith(ZennezoTestRunner.class)
public class CartJobsTest {

	/**
	 * Indexes of Home's store tiles as StoreJobsTest.openStore takes them; the tests expect tile 0
	 * to open Grocery and tile 1 Fruits and Vegetables.
	 */
	private static final int GROCERY = 0, FRUITS = 1;
	/**
	 * Product tiles within one category row; add() picks the product by its index here, so only 0
	 * and 1 are valid productTile values.
	 */
	private static final int[] TILES = {R.id.item1_layout, R.id.item2_layout};

	private MainCategoryActivity main;
	/**
	 * The store add() opened last; it stays open under the cart so tests can check its cart bar
	 * after changes made in the cart.
	 */
	private CategoryActivity store;

	@Before
	public void setUp() {
		AppDriver.newInstall();
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		main = AppDriver.home();
	}

	/**
	 * From Home: opens the store, taps the product's tile in its first category (0 or 1), sets the
	 * quantity with + and adds it. The store stays open; a store opened before is closed with back.
	 */
	private void add(int storeTile, int productTile, int quantity) {
		// Only one store is kept open at a time, so the next store opens from main.
		if (store != null) {
			store.onBackPressed();
		}
		store = StoreJobsTest.openStore(main, storeTile);
		AppDriver.tap(StoreJobsTest.row(store, R.id.list_view_cat, 0).findViewById(TILES[productTile]));
		// Each + tap raises the popup's quantity by one from zero: add(GROCERY, 0, 2) gives the
		// rice row's "2" and ₹320 at ₹160 a bag.
		for (int i = 0; i < quantity; i++) {
			AppDriver.tap(store.findViewById(R.id.popup_plus_button));
		}
		AppDriver.tap(store.findViewById(R.id.add_to_cart_button));
	}

	private CartActivity openCart() {
		AppDriver.tap(store.findViewById(R.id.cat_mycart));
		// follow reads the screen the store started last, so the tap on the cart bar has to come
		// first.
		return AppDriver.follow(store);
	}

	/** The store's block as the cart list shows it. */
	private static View block(CartActivity cart, String store) {
		ListView blocks = (ListView) cart.findViewById(R.id.list_view_cart_items_hidden);
		// Only the list's laid-out children are searched, so a block scrolled off screen is not
		// found; the match is on the whole text of the block's store_name view.
		for (int i = 0; i < blocks.getChildCount(); i++) {
			if (AppDriver.text(blocks.getChildAt(i).findViewById(R.id.store_name)).equals(store)) {
				return blocks.getChildAt(i);
			}
		}
		throw new AssertionError("no block " + store);
	}

	/** The block's item row that shows the product. */
	private static View item(View block, String name) {
		ViewGroup items = (ViewGroup) block.findViewById(R.id.list_view_cart_items);
		for (int i = 0; i < items.getChildCount(); i++) {
			View name_tv = items.getChildAt(i).findViewById(R.id.pr_name);
			// Rows with no pr_name view are skipped rather than failing.
			if (name_tv != null && AppDriver.text(name_tv).equals(name)) {
				return items.getChildAt(i);
			}
		}
		throw new AssertionError("no item " + name);
	}

	private static List<String> footer(CartActivity cart) {
		// Item count and grand total as the footer shows them; the total keeps its leading space,
		// as in " ₹720".
		return Arrays.asList(AppDriver.text(cart.findViewById(R.id.show_total_number_cart_hidden)),
				AppDriver.text(cart.findViewById(R.id.total_amount_hidden)));
	}

	private static String nextScreen(Activity from) {
		// Robolectric hands out each started intent once, so a second call for the same start
		// returns null; the name is the short form such as ".CheckoutActivity".
		android.content.Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getShortClassName();
	}

	@Test
	public void theCartShowsOneBlockPerStoreAndChecksOutWhenEveryStoreMeetsItsMinimum() {
		add(GROCERY, 0, 2);
		add(FRUITS, 0, 1);
		CartActivity cart = openCart();
		// Three items, two bags of rice and one fruit product; ₹720 is Grocery's ₹320 plus Fruits'
		// ₹400.
		assertEquals(Arrays.asList("3", " ₹720"), footer(cart));
		assertEquals(Arrays.asList("Grocery", "₹320", "View Items", "Add More Items"), AppDriver.texts(block(cart, "Grocery")));
		assertEquals(Arrays.asList("Fruits and Vegetables", "₹400", "View Items", "Add More Items"),
				AppDriver.texts(block(cart, "Fruits and Vegetables")));
		// Tapping a block's header shows its item rows, with MRP ₹180 and price ₹160 for each bag.
		AppDriver.tap(block(cart, "Grocery").findViewById(R.id.store_name_layout));
		assertEquals(Arrays.asList("India Gate Basmati Rice", "1 kg", " ₹180", " ₹160", "-", "2", "+"),
				AppDriver.texts(block(cart, "Grocery").findViewById(R.id.list_view_cart_items)));

		AppDriver.tap(cart.findViewById(R.id.checkout_button));
		assertEquals(".CheckoutActivity", nextScreen(cart));
		assertTrue(cart.isFinishing());
		// Both blocks meet their minimum, so both carts go on to Checkout with no delivery charge.
		assertEquals(2, Common.mycarts.get_cart_list().size());
		assertEquals(0, Common.mycarts.get_delivery_charges());
	}

	@Test
	public void plusAndMinusChangeTheTotalsAndTheMinimumFlag() {
		add(GROCERY, 0, 1);
		CartActivity cart = openCart();
		View alert = block(cart, "Grocery").findViewById(R.id.alert_tv);
		// One bag at ₹160 is under Grocery's ₹300 minimum, so the alert shows and the cart carries
		// a ₹30 delivery charge.
		assertEquals(View.VISIBLE, alert.getVisibility());
		assertEquals("Min order of ₹300.0 required for this category", AppDriver.text(alert));
		assertEquals(30, Common.mycarts.get_delivery_charges());

		View rice = item(block(cart, "Grocery"), "India Gate Basmati Rice");
		// A second bag brings the block to ₹320, past ₹300: the alert hides, and block, footer and
		// the store's cart bar all show the new total.
		AppDriver.tap(rice.findViewById(R.id.plus_button_b));
		assertEquals(View.GONE, alert.getVisibility());
		assertEquals("₹320", AppDriver.text(block(cart, "Grocery").findViewById(R.id.store_total)));
		assertEquals(Arrays.asList("2", " ₹320"), footer(cart));
		assertEquals(Arrays.asList("2", " items  |  ", " ₹320", "VIEW CART"),
				AppDriver.texts(store.findViewById(R.id.cat_mycart)));

		// Back at ₹160 the alert returns; removing the last bag empties the cart, which closes the
		// cart screen and hides the store's cart bar.
		AppDriver.tap(rice.findViewById(R.id.minus_button_b));
		assertEquals(View.VISIBLE, alert.getVisibility());
		AppDriver.tap(rice.findViewById(R.id.minus_button_b));
		assertTrue(cart.isFinishing());
		assertEquals(0, Common.mycarts.get_cart_list().size());
		assertEquals(View.GONE, store.findViewById(R.id.cat_mycart).getVisibility());
	}

	@Test
	public void addItemsReopensThatStore() {
		// One offer is added from the offers screen first, so the cart holds an offers block as
		// well as Fruits.
		AppDriver.tap(main.findViewById(R.id.offer_layout));
		OfferActivity offer = AppDriver.follow(main);
		AppDriver.tap(StoreJobsTest.row(offer, R.id.list_view_offers, 0).findViewById(R.id.plus_button_b));
		offer.onBackPressed();
		add(FRUITS, 1, 1);
		CartActivity cart = openCart();
		// The list is scrolled to its end before the Fruits block is looked up.
		AppDriver.scrollToEnd((ListView) cart.findViewById(R.id.list_view_cart_items_hidden));
		// Add More Items reopens that block's store as CategoryActivity with Common.service set to
		// it, and the cart closes.
		AppDriver.tap(block(cart, "Fruits and Vegetables").findViewById(R.id.add_item_button));
		assertEquals(".CategoryActivity", nextScreen(cart));
		assertEquals("Fruits and Vegetables", Common.service.get_name());
		assertTrue(cart.isFinishing());

		// The offers' block, from the cart bar of an open category; back there, its tabs still work.
		store.onBackPressed();
		store = StoreJobsTest.openStore(main, GROCERY);
		AppDriver.tap(StoreJobsTest.row(store, R.id.list_view_cat, 0).findViewById(R.id.view_more_button));
		SubCategoryActivity category = AppDriver.follow(store);
		AppDriver.tap(category.findViewById(R.id.mycart));
		cart = AppDriver.follow(category);
		// The offers block's Add More Items opens OfferActivity; after going back, the category
		// underneath still takes a + tap and keeps its three tabs.
		AppDriver.tap(block(cart, "ZenneZo Offers").findViewById(R.id.add_item_button));
		AppDriver.<OfferActivity>follow(cart).onBackPressed();
		View rice = StoreJobsTest.pageList(category).getChildAt(0);
		AppDriver.tap(rice.findViewById(R.id.plus_button_b));
		assertEquals("1", AppDriver.text(rice.findViewById(R.id.order_quantity)));
		assertEquals(3, category.getActionBar().getTabCount());
	}

	@Test
	public void checkoutRefusesWhenEveryStoreIsShortAndOtherwiseDropsTheShortOnesAfterAsking() {
		add(GROCERY, 0, 1);
		add(FRUITS, 1, 1);
		CartActivity cart = openCart();
		assertEquals(View.VISIBLE, block(cart, "Grocery").findViewById(R.id.alert_tv).getVisibility());
		// Fruits needs ₹150, and one unit of its second product falls short, as Grocery's ₹160
		// does of ₹300.
		assertEquals("Min order of ₹150.0 required for this category",
				AppDriver.text(block(cart, "Fruits and Vegetables").findViewById(R.id.alert_tv)));
		// With every block short, Checkout shows a message and starts no screen; the idle gives
		// the message time to appear.
		AppDriver.tap(cart.findViewById(R.id.checkout_button));
		AppDriver.idle(100);
		assertTrue(AppDriver.texts(cart.getWindow().getDecorView()).contains("Please fulfill minimum amount criteria"));
		assertNull(nextScreen(cart));

		AppDriver.tap(block(cart, "Fruits and Vegetables").findViewById(R.id.store_name_layout));
		AppDriver.scrollToEnd((ListView) cart.findViewById(R.id.list_view_cart_items_hidden));
		View bananas = item(block(cart, "Fruits and Vegetables"), "Banana Robusta");
		// Three more bananas make four: the footer's ₹340 less Grocery's ₹160 leaves ₹180 for
		// Fruits, over its ₹150 minimum, while Grocery stays short.
		for (int i = 0; i < 3; i++) {
			AppDriver.tap(bananas.findViewById(R.id.plus_button_b));
		}
		assertEquals(View.GONE, block(cart, "Fruits and Vegetables").findViewById(R.id.alert_tv).getVisibility());
		assertEquals(Arrays.asList("5", " ₹340"), footer(cart));
		AppDriver.tap(cart.findViewById(R.id.checkout_button));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("All unfulfilled carts will be discarded\nDo you want to continue?",
				((TextView) dialog.findViewById(R.id.shop_more_tv)).getText().toString());
		// Confirming drops the short Grocery cart, so only Fruits, 4 items for ₹180, reaches
		// Checkout and the store's cart bar shows that reduced cart.
		AppDriver.tap(dialog.findViewById(R.id.checkout));

		assertEquals(".CheckoutActivity", nextScreen(cart));
		assertEquals(Arrays.asList("Fruits and Vegetables"), Common.mycarts.get_service_name_list());
		assertEquals(180, Common.mycarts.get_total_amount());
		assertEquals(4, Common.mycarts.get_total_items());
		assertEquals(Arrays.asList("4", " items  |  ", " ₹180", "VIEW CART"),
				AppDriver.texts(store.findViewById(R.id.cat_mycart)));
	}
}
