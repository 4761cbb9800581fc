/*
 * Tests product search, opened from home's search bar or from a store's menu, and the offer page
 * opened from home's banner. Words are typed one character at a time so that each keystroke
 * reaches the field. Results are counted through the list adapter, which leaves out header and
 * footer rows. ShopServer.down makes one page request fail, to show that paging resumes once the
 * server answers again. Cart changes made on the search or offer page are checked on the cart bars
 * and in Common.mycarts. The last test relaunches through the splash and location steps with a
 * different GPS fix to reach an offer that has nothing left.
 */
package com.zennezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Searching products across the stores here, and the offer banner's products. */
@RunWith(ZennezoTestRunner.class)
public class SearchOfferJobsTest {

	@Before
	public void setUp() {
		AppDriver.newInstall();
		// A phone used by touch: lists start at their top, not at a selected row.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	/** Home's search bar, tapped. */
	private SearchActivity openSearch() {
		MainCategoryActivity main = AppDriver.home();
		View bar = main.findViewById(R.id.search_product_layout);
		// The tappable part of the bar is its first child.
		AppDriver.tap(((android.view.ViewGroup) bar).getChildAt(0));
		return AppDriver.follow(main);
	}

	/** Types the word letter by letter into the search field and lets the answers come in. */
	private void type(SearchActivity search, String word) {
		EditText field = (EditText) search.findViewById(R.id.search_et);
		for (char c : word.toCharArray()) {
			// Appending each character separately fires the field's text listeners once per
			// keystroke, as typing would.
			field.append(String.valueOf(c));
		}
		// Lets the requests started by the typing finish before anything is checked.
		AppDriver.idle(0);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Skips rows without a name view, such as the footer.
			if (list.getChildAt(i).findViewById(R.id.pr_name) != null) {
				names.add(AppDriver.text(list.getChildAt(i).findViewById(R.id.pr_name)));
			}
		}
		return names;
	}

	private static int products(ListView list) {
		// The wrapped adapter counts only products, so header and footer rows do not inflate the
		// number.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void searchListsMatchesAcrossStoresAndPagesAsItScrolls() {
		SearchActivity search = openSearch();
		ListView list = (ListView) search.findViewById(R.id.list_view_search);
		type(search, "o");
		assertTrue(list.getVisibility() != View.VISIBLE);
		assertEquals(View.GONE, search.findViewById(R.id.clear_box).getVisibility());
		// A single letter starts no search.
		assertEquals(0, products(list));

		type(search, "rganic");
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.VISIBLE, search.findViewById(R.id.clear_box).getVisibility());
		// The first page of results holds 10 products.
		assertEquals(10, products(list));
		assertEquals(Arrays.asList("Organic Sona Masoori Rice", "1 kg", " ₹95", " ₹90", "-", "0", "+"),
				AppDriver.texts(list.getChildAt(0)));

		ShopServer.down = true;
		// With the server down the page request fails and nothing is added.
		AppDriver.scrollToEnd(list);
		ShopServer.down = false;
		AppDriver.scrollToEnd(list);
		// Once the server answers, scrolling fetches the next page: 10 + 1 = 11.
		assertEquals(11, products(list));
		AppDriver.scrollToEnd(list);
		List<String> shown = names(list);
		assertEquals("Organic Carrots", shown.get(shown.size() - 1));
		// The footer is the last child once there is nothing more to load.
		assertEquals("No more items", AppDriver.text(list.getChildAt(list.getChildCount() - 1)));

		// The footer is last, so the last product is the child just before it.
		View carrots = list.getChildAt(list.getChildCount() - 2);
		AppDriver.tap(carrots.findViewById(R.id.plus_button_b));
		AppDriver.tap(carrots.findViewById(R.id.plus_button_b));
		assertEquals("2", AppDriver.text(carrots.findViewById(R.id.order_quantity)));
		// Two carrots at ₹55 each make ₹110.
		assertEquals(Arrays.asList("2", " items  |  ", " ₹110", "VIEW CART"),
				AppDriver.texts(search.findViewById(R.id.cat_mycart)));
		// The cart records the product's store, not the search page.
		assertEquals(Arrays.asList("Fruits and Vegetables"), Common.mycarts.get_service_name_list());
		AppDriver.tap(carrots.findViewById(R.id.minus_button_b));
		AppDriver.tap(carrots.findViewById(R.id.minus_button_b));
		// Back at zero items, the cart bar is hidden.
		assertEquals(View.GONE, search.findViewById(R.id.cat_mycart).getVisibility());
	}

	@Test
	public void noMatchSaysSoAndTheClearButtonEmptiesTheField() {
		SearchActivity search = openSearch();
		ListView list = (ListView) search.findViewById(R.id.list_view_search);
		type(search, "zz");
		assertEquals(View.VISIBLE, search.findViewById(R.id.no_item_found).getVisibility());
		assertEquals("No items found", AppDriver.text(search.findViewById(R.id.no_item_found)));

		AppDriver.tap(search.findViewById(R.id.clear_box));
		assertEquals("", ((EditText) search.findViewById(R.id.search_et)).getText().toString());
		assertEquals(View.GONE, search.findViewById(R.id.clear_box).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.no_item_found).getVisibility());

		type(search, "mango");
		assertEquals(Arrays.asList("Mango Juice", "Alphonso Mango"), names(list));
		// The same search shows fresh results after the field has been cleared.
		assertEquals(2, products(list));
	}

	@Test
	public void searchFromAStoresMenuKeepsTheStoresCartBarInStep() {
		// Store 0 is Grocery.
		CategoryActivity store = StoreJobsTest.openStore(AppDriver.home(), 0);
		shadowOf(store).clickMenuItem(R.id.menu_search);
		SearchActivity search = AppDriver.follow(store);
		type(search, "mango");
		View juice = ((ListView) search.findViewById(R.id.list_view_search)).getChildAt(0);
		assertEquals(Arrays.asList("Mango Juice", "1 l", " ₹99", " ₹90", "-", "0", "+"), AppDriver.texts(juice));
		AppDriver.tap(juice.findViewById(R.id.plus_button_b));
		assertEquals(Arrays.asList("1", " items  |  ", " ₹90", "VIEW CART"),
				AppDriver.texts(store.findViewById(R.id.cat_mycart)));
		search.onBackPressed();
		// Back closes search and returns to the store.
		assertTrue(search.isFinishing());
	}

	@Test
	public void theOfferBannerListsTheOffersProductsIntoTheCart() {
		MainCategoryActivity main = AppDriver.home();
		AppDriver.tap(main.findViewById(R.id.offer_layout));
		OfferActivity offer = AppDriver.follow(main);
		assertEquals("ZenneZo Offers", StoreJobsTest.title(offer));
		ListView list = (ListView) offer.findViewById(R.id.list_view_offers);
		assertEquals(Arrays.asList("Sugar", "1 kg", " ₹55", " ₹39", "-", "0", "+"), AppDriver.texts(list.getChildAt(0)));
		assertEquals(Arrays.asList("Sugar", "Sunflower Oil", "Tata Salt"), names(list));

		View sugar = list.getChildAt(0);
		AppDriver.tap(sugar.findViewById(R.id.plus_button_b));
		AppDriver.tap(sugar.findViewById(R.id.plus_button_b));
		// The second tap is refused because an offer allows only one of each product.
		assertEquals("Maximum 1 quantity allowed.", ShadowToast.getTextOfLatestToast());
		assertEquals("1", AppDriver.text(sugar.findViewById(R.id.order_quantity)));
		assertEquals(Arrays.asList("1", " items  |  ", " ₹39", "VIEW CART"),
				AppDriver.texts(offer.findViewById(R.id.mycart)));
		// Offer items sit in the cart under the offer's own name.
		assertEquals(Arrays.asList("ZenneZo Offers"), Common.mycarts.get_service_name_list());
	}

	@Test
	public void anOfferWithNothingLeftShowsTheServersStatus() {
		// A different fix gives a location where the offer has nothing left.
		AppDriver.gpsFix(12.9719, 77.6412);
		SplashActivity splash = AppDriver.launch();
		// Idles past the splash screen so it moves on to locating.
		AppDriver.idle(1600);
		ActivityController<LocationActivity> locating = AppDriver.next(splash);
		// Supplies the geocoder's answer, which would otherwise never arrive in the test.
		AppDriver.geocoderAnswer(locating.get().geocoder, "100 Feet Road, Indiranagar, Bengaluru, Karnataka 560038, India");
		MainCategoryActivity main = AppDriver.follow(AppDriver.open(locating));
		AppDriver.tap(main.findViewById(R.id.offer_layout));
		OfferActivity offer = AppDriver.follow(main);
		assertEquals(View.VISIBLE, offer.findViewById(R.id.no_offer_layout).getVisibility());
		assertEquals("Sorry, nothing is left in Festive Combo right now",
				((TextView) offer.findViewById(R.id.no_offer_tv)).getText().toString());
		// The empty list is hidden so that only the server's message shows.
		assertEquals(View.GONE, offer.findViewById(R.id.list_view_offers).getVisibility());
	}
}
