/*
 * Tests the drawer's pages, the contact page and the back key, on the Home that AppDriver.home
 * gives before each test. TITLES and PAGES are parallel arrays: the row read as TITLES[i] should
 * put a PAGES[i] fragment into frame_container and that title into the toolbar. The drawer opens
 * through the toolbar's button, and its slide is driven by drawing frames, so each page switch
 * waits for the drawer to finish opening and then closing.
 */
package com.zennezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The drawer's pages, the contact page, and the back key. */
@RunWith(ZennezoTestRunner.class)
public class NavigationJobsTest {

	/**
	 * Index 0 is Home. The test below starts its loop at 1 and checks Home last.
	 */
	private static final String[] TITLES = {"Home", "Past Orders", "Order Status", "Notifications", "Profile",
			"Contact Us"};
	private static final Class<?>[] PAGES = {HomeFragment.class, PastOrdersFragment.class,
			OrderStatusFragment.class, NotificationsFragment.class, ProfileFragment.class, ContactUsFragment.class};

	private MainCategoryActivity main;

	@Before
	public void setUp() {
		AppDriver.newInstall();
		main = AppDriver.home();
	}

	/** Opens the drawer with the toolbar's button and taps the row a person reads as {@code title}. */
	private void openFromDrawer(String title) {
		Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
		// The toolbar's buttons are found by type, and every ImageButton child is clicked.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		slideDrawer(true);
		RecyclerView drawer = (RecyclerView) main.findViewById(R.id.RecyclerView);
		for (int i = 0; i < drawer.getChildCount(); i++) {
			if (AppDriver.texts(drawer.getChildAt(i)).contains(title)) {
				AppDriver.tap(drawer.getChildAt(i));
				slideDrawer(false);
				return;
			}
		}
		// A missing row fails the test with the title it looked for.
		throw new AssertionError("no drawer row " + title);
	}

	/** The drawer slides as the screen is drawn, frame by frame. */
	private void slideDrawer(boolean open) {
		DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		View decor = main.getWindow().getDecorView();
		// One bitmap the size of the window is reused for every frame. The loop stops after at
		// most 100 frames of 16 ms, about 1.6 s, then idles 100 ms more. Opening waits until the
		// drawer is fully open; closing waits until none of it is visible.
		Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 100 && (open ? !drawerLayout.isDrawerOpen(GravityCompat.START)
				: drawerLayout.isDrawerVisible(GravityCompat.START)); i++) {
			AppDriver.idle(16);
			decor.draw(new Canvas(frame));
		}
		AppDriver.idle(100);
	}

	private Fragment page() {
		// The fragment now in frame_container is the page being shown.
		return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	@Test
	public void eachDrawerPageOpensWithItsTitleAndBackReturnsHome() {
		assertEquals("Koramangala, Bengaluru, Karnataka 560034", MainCategoryActivity.titleTextView.getText().toString());
		for (int i = 1; i < TITLES.length; i++) {
			openFromDrawer(TITLES[i]);
			assertEquals(TITLES[i], MainCategoryActivity.titleTextView.getText().toString());
			assertEquals(PAGES[i], page().getClass());

			// Back from any drawer page returns to Home and its location title without finishing
			// the activity.
			main.onBackPressed();
			AppDriver.idle(0);
			assertEquals(HomeFragment.class, page().getClass());
			assertEquals("Koramangala, Bengaluru, Karnataka 560034", MainCategoryActivity.titleTextView.getText().toString());
			assertFalse(main.isFinishing());
		}
		openFromDrawer("Home");
		assertEquals(HomeFragment.class, page().getClass());
	}

	@Test
	public void contactUsShowsTheShopsContactDetails() {
		openFromDrawer("Contact Us");
		String shown = AppDriver.text(page().getView());
		// The page's text is the failure message, so a mismatch shows what the page holds.
		assertTrue(shown, shown.contains("support@zennezo.example"));
	}

	@Test
	public void twoBacksOnHomeExitButNotWithTwoSecondsBetween() {
		main.onBackPressed();
		// The first back only warns with a toast. After 2100 ms the window has passed, so the
		// second back warns again instead of exiting, and only the third, right after it, finishes
		// the activity.
		assertEquals("Please click back again to exit", ShadowToast.getTextOfLatestToast());
		AppDriver.idle(2100);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
