/*
 * Robolectric tests that drive the app from a fresh install to its home screen, then open a store
 * by its Home tile and check what the store and category screens show and do. Each test starts
 * from AppDriver.newInstall and then AppDriver.home, in that order. Screens are reached by tapping
 * views and taking the next screen from AppDriver.follow. Product counts, prices and page sizes
 * come from the stub shop server's data. Tests read and change static state: Common.mycarts,
 * Common.service_list and Common.category in the app, and ShopServer.down on the server, so a test
 * that sets any of these does so before opening the screen that reads it.
 */
package com.zennezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obvivo.zennezo.model.Category;
import com.obvivo.zennezo.model.Item;
import com.obvivo.zennezo.model.SubCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A store's categories with the product popup, and a category's pages of products. */
@RunWith(ZennezoTestRunner.class)
public class StoreJobsTest {

	/**
	 * The home screen every test starts from; setUp rebuilds it before each test.
	 */
	private MainCategoryActivity main;

	@Before
	public void setUp() {
		// Must come before home(), so each test starts with an empty cart and the store lists as
		// newly loaded.
		AppDriver.newInstall();
		// A phone used by touch: lists start at their top, not at a selected row.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		main = AppDriver.home();
	}

	/** Taps a store's tile on Home (0 Grocery, 1 Fruits and Vegetables) and opens its screen. */
	static CategoryActivity openStore(MainCategoryActivity main, int tile) {
		// getChildAt counts only the tiles the grid has laid out, so tile is a position among the
		// views on screen.
		AppDriver.tap(((GridView) main.findViewById(R.id.scroll_layout)).getChildAt(tile));
		AppDriver.idle(500);
		return AppDriver.follow(main);
	}

	/**
	 * index is a position among the rows now laid out, not an adapter position. After a scroll,
	 * index 0 is the first row still visible, which is why later tests take getChildCount() - 1
	 * after scrollToEnd.
	 */
	static View row(Activity screen, int listId, int index) {
		return ((ListView) screen.findViewById(listId)).getChildAt(index);
	}

	static String title(Activity screen) {
		// Reads the title from the action bar's custom view; a screen without a custom view makes
		// getCustomView() null and this throws.
		return ((TextView) screen.getActionBar().getCustomView().findViewById(R.id.action_bar_title)).getText().toString();
	}

	private View popup(CategoryActivity store) {
		return store.findViewById(R.id.hidden_papup);
	}

	private void tapTimes(View view, int times) {
		for (int i = 0; i < times; i++) {
			AppDriver.tap(view);
		}
	}

	/** The text a person finds on screen, to tap it. */
	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void aStoresCategoriesShowTheirProductsAndThePopupAddsToTheCart() {
		CategoryActivity store = openStore(main, 0);
		assertEquals("Grocery", title(store));
		View staples = row(store, R.id.list_view_cat, 0);
		// Texts come in on-screen order. A product with a discount shows two prices, the
		// struck-through one first, while Sona Masoori Rice and Organic Brown Rice show one price
		// each. So products take three or four entries each and the list has no fixed stride.
		assertEquals(Arrays.asList("Staples", "View more", "India Gate Basmati Rice", "1 kg", " ₹180", " ₹160",
				"Daawat Rozana Basmati Rice", "5 kg", " ₹450", " ₹400", "Sona Masoori Rice", "5 kg", " ₹320",
				"Organic Sona Masoori Rice", "1 kg", " ₹95", " ₹90", "Organic Brown Rice", "1 kg", " ₹140",
				"Ponni Boiled Rice", "5 kg", " ₹299", " ₹275"), AppDriver.texts(staples));
		TextView struck = (TextView) staples.findViewById(R.id.item_price_item1);
		// The first price of a discounted product is drawn struck through, as checked on the first
		// product's price.
		assertTrue((struck.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		View dairy = row(store, R.id.list_view_cat, 1);
		assertEquals("Dairy and Breakfast", AppDriver.texts(dairy).get(0));
		// The second category fills fewer product slots, so its sixth slot is hidden and the
		// placeholder view stands in for it.
		assertEquals(View.GONE, dairy.findViewById(R.id.item6_layout).getVisibility());
		assertEquals(View.VISIBLE, dairy.findViewById(R.id.fake_item6).getVisibility());
		// The cart bar stays hidden while the cart is empty.
		assertEquals(View.GONE, store.findViewById(R.id.cat_mycart).getVisibility());

		// The popup opens at quantity 0 and hides the category list while it is shown.
		AppDriver.tap(staples.findViewById(R.id.item1_layout));
		assertEquals(Arrays.asList("India Gate Basmati Rice", "1 kg", " ₹180", " ₹160", "-", "0", "+", "Add To Cart"),
				AppDriver.texts(popup(store)));
		assertEquals(View.GONE, store.findViewById(R.id.list_view_cat).getVisibility());
		tapTimes(store.findViewById(R.id.popup_plus_button), 2);
		AppDriver.tap(store.findViewById(R.id.add_to_cart_button));

		assertEquals(View.GONE, popup(store).getVisibility());
		// 2 × ₹160 = ₹320: the cart charges the discounted price, not ₹180.
		assertEquals(Arrays.asList("2", " items  |  ", " ₹320", "VIEW CART"),
				AppDriver.texts(store.findViewById(R.id.cat_mycart)));
		// The row is looked up again, and its quantity badge now shows the 2 just added.
		assertEquals("2", AppDriver.text(row(store, R.id.list_view_cat, 0).findViewById(R.id.number_item1)));
		assertEquals(Arrays.asList("Grocery"), Common.mycarts.get_service_name_list());
		assertEquals(320, Common.mycarts.get_total_amount());
	}

	@Test
	public void thePopupsButtonFollowsTheQuantityUpToMaxBuy() {
		CategoryActivity store = openStore(main, 0);
		AddButton add = new AddButton(store);
		View plus = store.findViewById(R.id.popup_plus_button), minus = store.findViewById(R.id.popup_minus_button);
		AppDriver.tap(row(store, R.id.list_view_cat, 0).findViewById(R.id.item1_layout));
		// Minus at 0 leaves the quantity at 0.
		AppDriver.tap(minus);
		assertEquals("0", AppDriver.text(store.findViewById(R.id.popup_order_quantity)));
		assertEquals("Add To Cart", add.text());
		AppDriver.tap(plus);
		AppDriver.tap(add.view);
		// One item at ₹160, the discounted price, is the cart's total.
		assertEquals(" ₹160", AppDriver.text(store.findViewById(R.id.total_amount)));

		AppDriver.tap(row(store, R.id.list_view_cat, 0).findViewById(R.id.item1_layout));
		assertEquals("1", AppDriver.text(store.findViewById(R.id.popup_order_quantity)));
		assertEquals("In Cart", add.text());
		AppDriver.tap(add.view);
		// With the quantity unchanged, tapping "In Cart" leaves the popup open.
		assertEquals(View.VISIBLE, popup(store).getVisibility());
		tapTimes(plus, 4);
		assertEquals("Change Quantity", add.text());
		// 1 + 4 = 5 is this product's limit, so a sixth tap shows the toast and the quantity stays
		// 5.
		AppDriver.tap(plus);
		assertEquals("Maximum 5 quantity allowed.", ShadowToast.getTextOfLatestToast());
		assertEquals("5", AppDriver.text(store.findViewById(R.id.popup_order_quantity)));
		tapTimes(minus, 4);
		assertEquals("In Cart", add.text());
		tapTimes(plus, 2);
		AppDriver.tap(add.view);
		// Quantity 1 + 2 = 3 replaces the cart's 1 rather than adding to it: 3 × ₹160 = ₹480.
		assertEquals(Arrays.asList("3", " items  |  ", " ₹480", "VIEW CART"),
				AppDriver.texts(store.findViewById(R.id.cat_mycart)));

		AppDriver.tap(row(store, R.id.list_view_cat, 0).findViewById(R.id.item1_layout));
		tapTimes(minus, 3);
		assertEquals("Remove", add.text());
		AppDriver.tap(add.view);
		// Removing the only item hides the cart bar and the row's badge and empties the cart list.
		assertEquals(View.GONE, store.findViewById(R.id.cat_mycart).getVisibility());
		assertEquals(View.GONE, row(store, R.id.list_view_cat, 0).findViewById(R.id.number_item1).getVisibility());
		assertEquals(0, Common.mycarts.get_cart_list().size());
	}

	@Test
	public void backClosesThePopupBeforeTheScreen() {
		CategoryActivity store = openStore(main, 0);
		AppDriver.tap(row(store, R.id.list_view_cat, 0).findViewById(R.id.item2_layout));
		assertEquals(View.VISIBLE, popup(store).getVisibility());
		// The first back press only closes the popup and shows the list again; the screen stays
		// open.
		store.onBackPressed();
		// idle(0) lets work posted by the back press run before the views are checked.
		AppDriver.idle(0);
		assertEquals(View.GONE, popup(store).getVisibility());
		assertEquals(View.VISIBLE, store.findViewById(R.id.list_view_cat).getVisibility());
		assertFalse(store.isFinishing());
		store.onBackPressed();
		assertTrue(store.isFinishing());
	}

	@Test
	public void aStoreWhoseFirstCategoryHasNoProductsYetListsItsCategories() {
		// Adds, in front of the first service's categories, a category with no subcategories and
		// no products. The store still opens, and its list has 4 rows, with the new category first
		// and Staples at index 1.
		Common.service_list.get(0).get_categoryList().add(0, new Category("Organic", 14, new ArrayList<SubCategory>(), new ArrayList<Item>()));
		CategoryActivity store = openStore(main, 0);
		assertEquals(4, ((ListView) store.findViewById(R.id.list_view_cat)).getCount());
		assertEquals("Staples", AppDriver.texts(row(store, R.id.list_view_cat, 1)).get(0));
	}

	@Test
	public void viewMoreOpensTheCategoryWithTabsPagesOnScrollAndChangesTheCart() {
		CategoryActivity store = openStore(main, 0);
		AppDriver.tap(row(store, R.id.list_view_cat, 0).findViewById(R.id.view_more_button));
		// "View more" finishes the store screen as it starts the category screen.
		assertTrue(store.isFinishing());
		SubCategoryActivity category = AppDriver.follow(store);
		assertEquals("Staples", title(category));
		ActionBar bar = category.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(Arrays.asList("Rice", "Atta and Flour", "Dals and Pulses"), tabs(bar));

		ListView rice = pageList(category);
		// products counts the wrapped adapter's items, so the loading footer is not counted: the
		// first page holds 10 products.
		assertEquals(10, products(rice));
		assertEquals("India Gate Basmati Rice", AppDriver.texts(rice.getChildAt(0)).get(0));
		ShopServer.down = true;
		// With the server down, scrolling to the end tries the next page. When that fails, the
		// progress bar is hidden again.
		AppDriver.scrollToEnd(rice);
		assertEquals(View.GONE, ((View) rice.getParent()).findViewById(R.id.progressBar).getVisibility());
		ShopServer.down = false;
		AppDriver.scrollToEnd(rice);
		// Once the server is back, the next scroll loads the rest: 10 + 3 = 13. A further scroll
		// adds nothing, and the footer is removed.
		assertEquals(13, products(rice));
		AppDriver.scrollToEnd(rice);
		assertEquals(13, products(rice));
		assertEquals(0, rice.getFooterViewsCount());
		List<String> last = AppDriver.texts(rice.getChildAt(rice.getChildCount() - 1));
		// Scrolled to the end with the footer gone, the last child is the last product.
		assertEquals(Arrays.asList("Gobindobhog Rice", "1 kg", " ₹160", " ₹145", "-", "0", "+"), last);

		View gobindobhog = rice.getChildAt(rice.getChildCount() - 1);
		tapTimes(gobindobhog.findViewById(R.id.plus_button_b), 2);
		AppDriver.tap(gobindobhog.findViewById(R.id.minus_button_b));
		// 2 plus taps then 1 minus tap leave 1 in the row's counter, and the cart bar shows 1 ×
		// ₹145.
		assertEquals("1", AppDriver.text(gobindobhog.findViewById(R.id.order_quantity)));
		assertEquals(Arrays.asList("1", " items  |  ", " ₹145", "VIEW CART"),
				AppDriver.texts(category.findViewById(R.id.mycart)));

		// The tab bar scrolls sideways; Robolectric never ends its scroll, so it takes a touch for a drag.
		((View) withText(category.getWindow().getDecorView(), "Dals and Pulses").getParent()).performClick();
		AppDriver.idle(1000);
		// The pager moved to the third tab, position 2, whose list starts with Toor Dal.
		assertEquals(2, ((ViewPager) category.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("Toor Dal", AppDriver.texts(pageList(category).getChildAt(0)).get(0));

		category.onBackPressed();
		// Back from the category screen finishes it and starts the store screen again.
		assertTrue(category.isFinishing());
		assertEquals(CategoryActivity.class.getName(),
				shadowOf(category).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCategoryWithOneSubcategoryHasNoTabs() {
		CategoryActivity store = openStore(main, 1);
		ListView categories = (ListView) store.findViewById(R.id.list_view_cat);
		// Herbs is the store's last category, so the list is scrolled to the end first.
		AppDriver.scrollToEnd(categories);
		View herbs = categories.getChildAt(categories.getChildCount() - 1);
		assertEquals("Herbs", AppDriver.texts(herbs).get(0));
		AppDriver.tap(herbs.findViewById(R.id.view_more_button));
		SubCategoryActivity category = AppDriver.follow(store);
		assertEquals(0, category.getActionBar().getTabCount());
		// A category with a single subcategory gets no tabs and the standard navigation mode. Its
		// first product has no discount and so shows one price.
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, category.getActionBar().getNavigationMode());
		assertEquals(Arrays.asList("Mint Leaves", "1 bunch", " ₹12", "-", "0", "+"),
				AppDriver.texts(pageList(category).getChildAt(0)));
	}

	@Test
	public void aCategoryScreenRestoredWithoutItsCategoryGoesBackToTheStore() {
		// With no current category in Common, the category screen finishes during setup and starts
		// the store screen instead.
		Common.category = null;
		SubCategoryActivity category = Robolectric.buildActivity(SubCategoryActivity.class).setup().get();
		assertTrue(category.isFinishing());
		assertEquals(CategoryActivity.class.getName(),
				shadowOf(category).getNextStartedActivity().getComponent().getClassName());
	}

	/** The list of the page the pager is on. */
	static ListView pageList(SubCategoryActivity category) {
		ViewPager pager = (ViewPager) category.findViewById(R.id.pager);
		// The tag FragmentPagerAdapter gives the fragment at each position. If no fragment has
		// that tag, findFragmentByTag returns null and this throws.
		String tag = "android:switcher:" + R.id.pager + ":" + pager.getCurrentItem();
		return (ListView) category.getSupportFragmentManager().findFragmentByTag(tag).getView()
				.findViewById(R.id.list_view_sub_cat);
	}

	private static int products(ListView list) {
		// Assumes the list's adapter is wrapped for header or footer views. The count is the
		// wrapped adapter's, which leaves out the loading footer.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private static List<String> tabs(ActionBar bar) {
		// Tab names in tab order.
		String[] names = new String[bar.getTabCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = bar.getTabAt(i).getText().toString();
		}
		return Arrays.asList(names);
	}

	/** The popup's add button as a person reads it. */
	private static final class AddButton {
		final View view;

		AddButton(CategoryActivity store) {
			view = store.findViewById(R.id.add_to_cart_button);
		}

		String text() {
			return ((TextView) view).getText().toString();
		}
	}
}
