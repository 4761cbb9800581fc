/*
 * Hosts the main screen: a toolbar with a custom title view, a navigation drawer built from a
 * RecyclerView, and a frame that holds one of six pages. The static opened_fragment index is the
 * shared state: displayView sets it, and the title, the menu visibility in onPrepareOptionsMenu,
 * the back handling and the menu click handlers all branch on it. A tap on a drawer row goes
 * through the item touch listener to displayView, which swaps the fragment, rebuilds the title and
 * highlights the row. Menu items are stored in static fields by onCreateOptionsMenu. Profile
 * sub-screens are driven through static members of ProfileFragment.
 */
package com.zennezo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.zennezo.Utils.OnItemClickListener;
import com.obvivo.zennezo.adapter.NavAdapter;
import com.obvivo.zennezo.adapter.SimpleDividerItem;
import com.obvivo.zennezo.model.NavDrawerItem;

import java.util.ArrayList;

public class MainCategoryActivity extends ActionBarActivity {
	/**
	 * Static handles to the action-bar items, filled in onCreateOptionsMenu and used by
	 * onBackPressed to switch item visibility.
	 */
	static MenuItem menuItem_edit;
	static MenuItem menuItem_next;
	static MenuItem menuItem_save;
	static MenuItem menuItem_save_address;
	static boolean drawerOpen;
	/**
	 * Title view inside the custom action-bar layout; each set_action_bar_title call inflates a
	 * new layout and points this field at the new view.
	 */
	public static TextView titleTextView;
	// slide menu items
	private String[] navMenuTitles;
	private TypedArray navMenuIcons;
	DrawerLayout mDrawerLayout;
	private Toolbar toolbar;
	
	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavAdapter navAdapter;
	private ActionBarDrawerToggle mDrawerToggle;
	// Recycler View Items
	RecyclerView mRecyclerView; // Declaring RecyclerView
	RecyclerView.LayoutManager mLayoutManager; // Declaring Layout
												// Manager as a linear
												// layout manager

	Intent searchLocationIntent;
	Intent searchIntent;
	/**
	 * Index of the page on screen: 0 home, 1 past orders, 2 order status, 3 notifications, 4
	 * profile, 5 contact us. This matches displayView's switch and the drawer row order. Being
	 * static, it keeps its value across activity instances.
	 */
	public static int opened_fragment=0;
	private int mCurrentSelectedPosition;
	/**
	 * Static reference to the current instance, set in onCreate.
	 */
	public static Activity activity;
	OnItemClickListener mOnItemClickListner;
	FragmentManager fragmentManager;
	/**
	 * Set by a first back press that would leave, and cleared by a handler 2000 ms later; a second
	 * press while it is true leaves the activity.
	 */
	boolean wantToExit=false;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_category);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(
	    		android.R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		Common.curr_activity = 0;
		activity = this;
		// Copies the location held in Common into shared preferences under the zenneZoLocation
		// keys; commit writes them synchronously before the rest of setup runs.
		Common.editor.putString("zenneZoLocationFull",
				Common.location_full);
		Common.editor.putString("zenneZoLocationShow",
				Common.location_show);
		Common.editor
				.putString("zenneZoLocationLat", Common.location_lat);
		Common.editor
				.putString("zenneZoLocationLng", Common.location_lon);

		Common.editor.commit();
		// Sends an analytics event each time this screen is created.
		Common.easyTracker
		.send(MapBuilder
				.createEvent("Service Page",
						"OnClick",
						"btnAdd", null)
				.build());
		// Built once so the title click and the edit menu item launch the same location intent,
		// always with request code 1.
		searchLocationIntent = new Intent(this, Manual_location.class);
		searchIntent = new Intent(this, SearchActivity.class);
		// Builds the title from opened_fragment, which still holds whatever value it had before
		// this instance was created.
		set_action_bar_title();

		mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
		mRecyclerView
				.addItemDecoration(new SimpleDividerItem(getResources()));
		mRecyclerView.setHasFixedSize(true);
		// Drawer list Items
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		// nav drawer icons from resources
		navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
		navDrawerItems = new ArrayList<NavDrawerItem>();
		// Six rows in fixed order: row index equals the displayView position and opened_fragment
		// value. The title and icon arrays must therefore hold at least six entries in this order,
		// and -1 is the fallback when an icon entry is not a resource.
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons
				.getResourceId(0, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons
				.getResourceId(1, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons
				.getResourceId(2, -1)));
		// this item shows a counter
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons
				.getResourceId(3, -1), true, "0"));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons
				.getResourceId(4, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons
				.getResourceId(5, -1)));

		navAdapter = new NavAdapter(MainCategoryActivity.this, navDrawerItems);
		mRecyclerView.setAdapter(navAdapter);
		navAdapter.SetOnClickListner(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
			}

			
		});
		mLayoutManager = new LinearLayoutManager(MainCategoryActivity.this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// With onSingleTapUp returning true, the detector's onTouchEvent reports true only on the
		// up event of a single tap, which lets the touch listener tell a tap from a scroll.
		final GestureDetector mGestureDetector = new GestureDetector(
				MainCategoryActivity.this, new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						return true;
					}
				});

		mRecyclerView
				.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
					@Override
					public boolean onInterceptTouchEvent(RecyclerView rv,
							MotionEvent e) {
						// Finds the row under the touch point; a touch outside any row gives null
						// and the event passes through.
						View child = mRecyclerView.findChildViewUnder(e.getX(),
								e.getY());
						if (child != null && mGestureDetector.onTouchEvent(e)) {
							// Closes the drawer, then opens the page for the tapped row's
							// position; returning true consumes the event so the RecyclerView does
							// not handle it too.
							mDrawerLayout.closeDrawers();
							int i = mRecyclerView.getChildPosition(child);
							displayView(i);
							return true;

						}
						return false;
					}

					@Override
					public void onTouchEvent(RecyclerView rv, MotionEvent e) {

					}

					@Override
					public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
					}

				});

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				toolbar, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				// Hides the soft keyboard when the drawer opens or closes. invalidateOptionsMenu
				// then makes onPrepareOptionsMenu run again for the current page.
				View view = getCurrentFocus();
				if (view != null) {
					hiddenKeyboard(view);
				}

				super.onDrawerOpened(drawerView);
				MainCategoryActivity.this.invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				View view = getCurrentFocus();
				if (view != null) {
					hiddenKeyboard(view);
				}
				super.onDrawerClosed(drawerView);
				MainCategoryActivity.this.invalidateOptionsMenu();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();
		// Starts on home; onPostResume may then switch to a page stored under FragmentToOpen.
		displayView(0);

	}
	
	/**
	 * Inflates a fresh custom action-bar view, sets its text and size from opened_fragment, and
	 * installs it as the action bar's custom view. Only the home title is clickable; it opens the
	 * location search for result with request code 1. A value outside 0 to 5 leaves the text from
	 * the layout.
	 */
	public void set_action_bar_title(){
		View v = LayoutInflater.from(this).inflate(R.layout.custom_action_bar, null);
		titleTextView=(TextView) v.findViewById(R.id.action_bar_title);
		String local="";
		if(opened_fragment==0){
			// Names of more than 45 characters keep their first 45 and get "..." appended. For
			// example, 60 characters become 48.
			if(Common.location_show.length() > 45){
				local = Common.location_show.substring(0,45);
				local=local+"...";
				}else{
					local=Common.location_show;
				}
			
			v.setOnClickListener(new View.OnClickListener() {
		          @Override
		            public void onClick(View v) {
		        		startActivityForResult(searchLocationIntent, 1);
		        		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		            }
		        });
			
			// An empty stored location shows a prompt instead of a blank title.
			if(local.equals("")){
				titleTextView.setText("Enter Your Location");
			}else{
				titleTextView.setText(local);
			}
			titleTextView.setTextSize(16);
		}else if(opened_fragment==1){
				titleTextView.setTextSize(18);
			titleTextView.setText("Past Orders");
		}else if(opened_fragment==2){
			titleTextView.setTextSize(18);
			titleTextView.setText("Order Status");
		}else if(opened_fragment==3){
			titleTextView.setTextSize(18);
			titleTextView.setText("Notifications");
		}else if(opened_fragment==4){
			titleTextView.setTextSize(18);
			titleTextView.setText("Profile");
		}else if(opened_fragment==5){
			titleTextView.setTextSize(18);
			titleTextView.setText("Contact Us");
		}
		getSupportActionBar().setCustomView(v);
	}

	  /**
	   * Has the View-argument signature of a layout onClick handler and returns to the home page.
	   */
	  public void place_order(View v){
		  displayView(0);
	  }
	  
	  
	  
	  @Override
	  public void onBackPressed() {
		// Back is handled in layers. The drawer closes first. On the profile page the topmost
		// visible sub-layout is closed. Any page other than home and profile returns to home. The
		// two-press exit runs only on home, or on profile when none of the checked layouts is
		// visible.
		boolean go_back=true;
		mDrawerLayout.closeDrawers();
		if(opened_fragment==4){
			// Checks run from the deepest sub-screen outward, so the new-address form is closed
			// before the address list, and so on; only the first match acts.
			if(ProfileFragment.customer_newaddress_layout.getVisibility()==View.VISIBLE){
				ProfileFragment.hide_new_address_layout();
				go_back=false;
			}else if(ProfileFragment.customer_address_layout.getVisibility()==View.VISIBLE){
				ProfileFragment.hide_address_layout();
				go_back=false;
			}else if(ProfileFragment.edit_profile_layout.getVisibility()==View.VISIBLE){
				ProfileFragment.hide_edit_profile_layout();
				go_back=false;
			}else if(ProfileFragment.otp_layout.getVisibility()==View.VISIBLE){
				ProfileFragment.hide_otp_layout();
				go_back=false;
			} else if(ProfileFragment.static_profile_layout.getVisibility()==View.VISIBLE){
				// From the profile's top-level views, back goes home and resets the menu items to
				// their home state; this needs the menu fields set by onCreateOptionsMenu.
				displayView(0);
				opened_fragment=0;
				menuItem_edit.setVisible(true);
				menuItem_next.setVisible(false);
				go_back=false;
			} else if(ProfileFragment.customer_info_layout.getVisibility()==View.VISIBLE){
				displayView(0);
				opened_fragment=0;
				menuItem_edit.setVisible(true);
				menuItem_save.setVisible(false);
				menuItem_next.setVisible(false);
				go_back=false;
			}
		}
		// Pages 1, 2, 3 and 5 return to home instead of leaving; page 4 was handled above.
		if(opened_fragment != 0 &&  opened_fragment != 4){
			displayView(0);
			opened_fragment=0;
			menuItem_edit.setVisible(true);
			menuItem_next.setVisible(false);
			go_back=false;
		}
		if(go_back){
			// Example: the first press at time 0 sets wantToExit and shows a toast. A second press
			// before 2000 ms finishes this activity and the splash activity. After 2000 ms the
			// flag resets and the next press starts over.
			if (wantToExit) {
		        super.onBackPressed();
		        // Any exception from finishing the static splash activity reference, such as a
		        // null reference, is swallowed.
		        try{
		        	SplashActivity.activity.finish();
		        }catch (Exception e) {
		        }
		    } else {
		        wantToExit = true;
		        Toast.makeText(MainCategoryActivity.this, "Please click back again to exit", Toast.LENGTH_SHORT).show();
		        new Handler().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		                wantToExit= false;
		            }
		        }, 2000);
		    }
		}
	    
	  }
	  
	 /**
	  * Finishes with the reverse slide animations used when screens are opened here.
	  */
	 public void goback(){
		 finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
	}
	  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// close this screen when the started activity returns result code 2
		if (resultCode == 2) {
			// Any request code counts; only the result code decides.
			finish();
		}
	}
	  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.location, menu);
		// Stores the four items in static fields for other methods. Each listener below first
		// hides the keyboard and then acts according to opened_fragment. Each returns false, so
		// normal menu handling, including onOptionsItemSelected, still runs after it.
		menuItem_edit = menu.findItem(R.id.edit_location);
		menuItem_save = menu.findItem(R.id.action_save);
		menuItem_save_address = menu.findItem(R.id.action_save_address);
		menuItem_next = menu.findItem(R.id.action_next);
		menuItem_edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				View view = getCurrentFocus();
				if (view != null) {
					hiddenKeyboard(view);
				}
				// Home: edit opens the location search for result. Profile: edit toggles the
				// profile layouts. Other pages: nothing happens.
				if (opened_fragment == 0) {
					startActivityForResult(searchLocationIntent, 1);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				}else if (opened_fragment==4) {
					ProfileFragment.toggle_layout();
				}
				return false;
			}
		});

		menuItem_save.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				View view = getCurrentFocus();
				if (view != null) {
					hiddenKeyboard(view);
				}
				// Saves only while the edit-profile form is on screen.
				if (opened_fragment == 4 && ProfileFragment.edit_profile_layout.getVisibility()==View.VISIBLE) {
					ProfileFragment.save_edit_info();
				}
				return false;
			}
		});
		
		menuItem_save_address.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				View view = getCurrentFocus();
				if (view != null) {
					hiddenKeyboard(view);
				}
				if (opened_fragment == 4) {
					ProfileFragment.save_address();
				}
				return false;
			}
		});
		
		menuItem_next.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				View view = getCurrentFocus();
				if (view != null) {
					hiddenKeyboard(view);
				}
				// Next saves the profile on pages 1, 2 and 4; on other pages it does nothing.
				if (opened_fragment == 4 || opened_fragment == 1
						|| opened_fragment == 2) {
					ProfileFragment.save_profile();
				}
				return false;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// toggle nav drawer on selecting action bar app icon/title
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			View view = getCurrentFocus();
			if (view != null) {
				hiddenKeyboard(view);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/* Called whenever we call invalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Sets visibility from opened_fragment and whichever page layout is visible. Items a
		// branch does not touch keep their previous visibility, and the first matching condition
		// wins.
		if (opened_fragment == 0) {
				menu.findItem(R.id.edit_location).setVisible(true);
				menu.findItem(R.id.action_next).setVisible(false);
		} else if (opened_fragment == 1) {
			// On past orders and order status, Next shows only when the no-internet view is
			// hidden, user info is saved and no User_apikey is stored.
			if(PastOrdersFragment.no_internet_layout.getVisibility() == View.VISIBLE){
				menu.findItem(R.id.action_next).setVisible(false);
			}else if (Common.isUserInfoSaved()) {
				if (Common.prefs.getString("User_apikey", "").equals("")) {
					menu.findItem(R.id.edit_location).setVisible(false);
					menu.findItem(R.id.action_next).setVisible(true);
				}
			}
		} else if (opened_fragment == 2) {
			if(OrderStatusFragment.no_internet_layout.getVisibility() == View.VISIBLE){
				menu.findItem(R.id.action_next).setVisible(false);
			}else if (Common.isUserInfoSaved()) {
				if (Common.prefs.getString("User_apikey", "").equals("")) {
					menu.findItem(R.id.edit_location).setVisible(false);
					menu.findItem(R.id.action_next).setVisible(true);
				}
			}
		}else if(opened_fragment==4){
			// Profile sub-layouts are checked in a fixed order, so the first visible one decides
			// which items show.
			if(ProfileFragment.static_profile_layout.getVisibility() == View.VISIBLE){
				menu.findItem(R.id.edit_location).setVisible(true);
				menu.findItem(R.id.action_next).setVisible(false);
			}else if(ProfileFragment.customer_info_layout.getVisibility() == View.VISIBLE){
				menu.findItem(R.id.action_next).setVisible(true);
				}else if(ProfileFragment.edit_profile_layout.getVisibility() == View.VISIBLE){
					menu.findItem(R.id.action_save).setVisible(true);
					menu.findItem(R.id.action_next).setVisible(false);
				}else if(ProfileFragment.customer_newaddress_layout.getVisibility() == View.VISIBLE){
					menu.findItem(R.id.action_save_address).setVisible(true);
					menu.findItem(R.id.action_next).setVisible(false);
					}else if(ProfileFragment.customer_address_layout.getVisibility() == View.VISIBLE){
						menu.findItem(R.id.action_save_address).setVisible(true);
						menu.findItem(R.id.action_next).setVisible(false);
					}else if(ProfileFragment.otp_layout.getVisibility()==View.VISIBLE){
						menu.findItem(R.id.edit_location).setVisible(false);
						menu.findItem(R.id.action_save).setVisible(false);
						menu.findItem(R.id.action_save_address).setVisible(false);
						menu.findItem(R.id.action_next).setVisible(false);
					}else{
						menu.findItem(R.id.action_next).setVisible(false);
					}
			}
			 else {
				// Pages 3 and 5 hide both edit and next.
				menu.findItem(R.id.edit_location).setVisible(false);
				menu.findItem(R.id.action_next).setVisible(false);
				}

		return super.onPrepareOptionsMenu(menu);
	}

	private void hiddenKeyboard(View v) {
		// Hides the soft keyboard for the window that v belongs to.
		InputMethodManager keyboard = (InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/*
	 * Diplaying fragment view for selected nav drawer list item
	 */
	public void displayView(int position) {
		// update the main content by replacing fragments
		Fragment fragment = null;
		// A position outside 0 to 5 leaves fragment null and opened_fragment unchanged, so only
		// the title and highlight are redrawn and no transaction runs.
		switch (position) {
		case 0:
			opened_fragment=0;
			fragment = new HomeFragment();
			break;
		case 1:
			opened_fragment=1;
			fragment = new PastOrdersFragment();
			break;
		case 2:
			opened_fragment=2;
			fragment = new OrderStatusFragment();
			break;
		case 3:
			opened_fragment=3;
			fragment = new NotificationsFragment();
			break;
		case 4:
			opened_fragment=4;
			fragment = new ProfileFragment();
			break;
		case 5:
			opened_fragment=5;
			fragment = new ContactUsFragment();
			break;

		default:
			break;
		}
		set_action_bar_title();
		// All laid-out drawer rows turn white, then the row whose child index equals
		// opened_fragment turns gray. A child index matches an adapter position only while every
		// row from the first is laid out.
		for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
			mRecyclerView.getChildAt(i).setBackgroundColor(
					Color.parseColor("#ffffff"));
		}
		if(mRecyclerView!=null && mRecyclerView.getChildCount()> opened_fragment){
		mRecyclerView.getChildAt(opened_fragment).setBackgroundColor(
				Color.parseColor("#b6b6b6"));
		}
		if (fragment != null) {
			// replace swaps out whatever is in the container, so every call shows a new instance,
			// even for the page already on screen.
			fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.frame_container, fragment).commit();
		}
	}
	
	public void go_to_search(View v){
		go_to_searching();
	}

	/**
	 * Opens the search screen with a slide animation and sets Common.prev_activity to 0.
	 */
	public void go_to_searching(){
		startActivity(searchIntent);
		Common.prev_activity=0;
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Opens the page stored under FragmentToOpen (default 0) on every resume, then writes 0
		// back so the stored request is used once. On a first start this follows onCreate's
		// displayView(0), so displayView runs twice.
		int page = Common.prefs.getInt("FragmentToOpen", 0);
		displayView(page);
		Common.editor.putInt("FragmentToOpen", 0);
		Common.editor.commit();
	}
}
