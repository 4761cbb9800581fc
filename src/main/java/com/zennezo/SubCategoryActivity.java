/*
 * Hosts the sub-category pages of Common.category in a ViewPager, with action bar tabs and a cart
 * bar summing Common.mycarts. onCreate sets the title from the category name and leaves for
 * CategoryActivity if that fails. It then binds the cart views and checks connectivity: when
 * online it attaches a TabsPagerAdapter and builds tabs if there is more than one sub-category;
 * when offline it shows a retry layout whose tap repeats the same setup. Tabs and pages stay in
 * step through onTabSelected and the page listener set in setup_tabs. Views are kept in static
 * fields so that update_layout and data_chaged can be called statically, which needs onCreate to
 * have run first.
 */
package com.zennezo;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.zennezo.Utils.PlayServiceUtils;
import com.obvivo.zennezo.adapter.TabsPagerAdapter;

import java.util.ArrayList;

@SuppressLint("CutPasteId")
public class SubCategoryActivity extends FragmentActivity implements
		ActionBar.TabListener, ViewPager.OnPageChangeListener, View.OnClickListener {


	/**
	 * Assigned in onCreate and used by the static cart methods. Calling those methods before
	 * onCreate meets null views.
	 */
	static TextView total_amount_tv, total_number_of_items;
	static RelativeLayout cart_layout;
	static ProgressBar progressd;
	
	RelativeLayout no_internet_layout;

	
	public static EditText mSearchEdt;
	private static ViewPager viewPager;
	private TabsPagerAdapter mAdapter;
	private static ActionBar actionBar;
	public String[] tabs;

	static int searching=0;

	public static Activity activity;

	
	static Animation bottomUp;
	static Animation bottomDown;
	

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_category);
		
		activity=this;
		
		Common.curr_activity=2;
		
		
		// Sends an analytics event named after the category. Any exception is swallowed so
		// tracking cannot stop the screen from opening.
		try {
			Common.easyTracker.send(MapBuilder.createEvent(Common.category.get_name()
                    + " Page", "OnClick", "btnAdd", null).build());
		} catch (Exception e) {
		}
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.custom_action_bar, null);
		TextView titleTextView = (TextView) v
				.findViewById(R.id.action_bar_title);

			// If the category name can't be read, the activity returns to CategoryActivity and
			// skips the rest of setup.
			try {
				titleTextView.setText(Common.category.get_name());	
				
			} catch (Exception e) {
				goback();
				return;
			}
		
		getActionBar().setCustomView(v);
		
		
		bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
		bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);

		
		total_amount_tv = (TextView) findViewById(R.id.total_amount);
		cart_layout = (RelativeLayout) findViewById(R.id.mycart);
		total_number_of_items = (TextView) findViewById(R.id.show_total_number_cart);
		
		progressd = (ProgressBar) findViewById(R.id.progressBar1);

		no_internet_layout = (RelativeLayout) findViewById(R.id.no_internet_layout);

		viewPager = (ViewPager) findViewById(R.id.pager);

	
		// A positive total shows the cart bar and a zero total hides it. Both refresh the text,
		// and a negative total leaves the layout's own visibility.
		if(Common.mycarts.get_total_amount()>0){
			cart_layout.setVisibility(View.VISIBLE);
			UpdateCartBar();
		}
		if(Common.mycarts.get_total_amount()==0){
			cart_layout.setVisibility(View.GONE);
			UpdateCartBar();
		}
		
	
		
		((TextView) findViewById(R.id.no_internet_tap_to_retry))
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry repeats the online setup from onCreate with a new adapter. setup_tabs
				// clears old tabs, so repeated retries don't stack them.
				PlayServiceUtils playService = new PlayServiceUtils( getApplicationContext(), activity); 
				if(playService.IsInternetActive()){
					Toast.makeText(SubCategoryActivity.this.getApplicationContext(), "Internet Active", Toast.LENGTH_SHORT).show();
					actionBar = getActionBar();

					mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
					viewPager.setAdapter(mAdapter);
					// With a single sub-category the pager is shown without tabs.
					if(Common.category.get_subCatList().size()>1){
					setup_tabs();
					}
					no_internet_layout.setVisibility(View.GONE);
					viewPager.setVisibility(View.VISIBLE);
				}else{
					Toast.makeText(SubCategoryActivity.this.getApplicationContext(), "No internet", Toast.LENGTH_SHORT).show();

					viewPager.setVisibility(View.GONE);
					no_internet_layout.setVisibility(View.VISIBLE);
					progressd.setVisibility(View.GONE);
				}

			}
		});
		
		// The same connectivity check as the retry handler, run once at start.
		PlayServiceUtils playService = new PlayServiceUtils( getApplicationContext(), activity); 
		if(playService.IsInternetActive()){
			
			actionBar = getActionBar();

			mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(mAdapter);
			if(Common.category.get_subCatList().size()>1){
			setup_tabs();
			}
			no_internet_layout.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);
		}else{
			Toast.makeText(getApplicationContext(), "No internet", Toast.LENGTH_SHORT).show();

			viewPager.setVisibility(View.GONE);
			no_internet_layout.setVisibility(View.VISIBLE);
			progressd.setVisibility(View.GONE);
		}

	}


	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.category, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {

		
		case R.id.menu_search:
			
			Intent in =new Intent(this,SearchActivity.class);
			startActivity(in);
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
			
			
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	
	@Override
	public void onBackPressed() {
		goback();

	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    // This override does not call super. It handles home and search itself and returns true
	    // for every item.
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	goback();
	       break;
	   
	    case R.id.menu_search:
	    	// Records this screen in shared state before opening search.
	    	Common.prev_activity=2;
			Intent in =new Intent(this,SearchActivity.class);
			startActivity(in);
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
			
	      break;
	    
	    
		
		}

	    return true;
	}


	/**
	 * Restores the action bar if it was set, opens CategoryActivity and finishes this activity,
	 * with a slide animation to the right.
	 */
	public void goback(){
		
		if (actionBar!=null){
			actionBar.show();
		}
		
		Intent i = new Intent(SubCategoryActivity.this, CategoryActivity.class);
		startActivity(i);
		finish();
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
		
	}
	
	
	
	@Override
	public void onClick(View v) {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {

	}

	/**
	 * Moves the pager to the position last stored by onTabSelected. This needs viewPager to be set
	 * by onCreate.
	 */
	public static void data_chaged() {
		viewPager.setCurrentItem(Common.selected_fragment);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		// Stores the tab position in shared state so data_chaged can return to the same page
		// later.
		Common.selected_fragment = tab.getPosition();

		viewPager.setCurrentItem(tab.getPosition());

	}

	@SuppressWarnings("unused")
	private void hiddenKeyboard(View v) {
		InputMethodManager kbd = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		kbd.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());

	}
	
	
	/*
	 * SET UP ONE TAB PER SUB CATEGORY
	 */
	public void setup_tabs(){
		
	// Needs actionBar and mAdapter to be assigned, which both setup paths do before calling here.
	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

	viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// A swipe selects the matching tab, and onTabSelected moves the pager for a tapped
			// tab, keeping the two in step.
			actionBar.setSelectedNavigationItem(position);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	});

	actionBar.setStackedBackgroundDrawable(new ColorDrawable(
			Color.parseColor("#FFFFFF")));

	// Clears tabs left by an earlier call, so a retry rebuilds them instead of adding duplicates.
	actionBar.removeAllTabs();

	ArrayList<String> subCatName = Common.category.subCatName();
	tabs = new String[subCatName.size()];
	// Tab positions are used as page indices, so the i-th name labels page i.
	tabs = subCatName.toArray(tabs);

	mAdapter.notifyDataSetChanged();


	for (String tab_name : tabs) {
		actionBar.addTab(actionBar.newTab()
				.setText(tab_name).setTabListener(this));

	}
	// Tabs are ready, so the loading bar is hidden.
	progressd.setVisibility(View.GONE);

	
	}
	

	public void go_to_cart_acivity(View view) {

		Intent i = new Intent(SubCategoryActivity.this, CartActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

	}

	private static void UpdateCartBar() {
		// Refreshes the text first, then shows the bar only for a positive total. A zero total
		// leaves the bar as it is.
		UpdateOnCartBar();

		if (Common.mycarts.get_total_amount() > 0) 
			cart_layout.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * For a total of 0 the bar is hidden and the action bar shown. The text is refreshed in every
	 * case, twice when the total is positive.
	 */
	public static void update_layout(){
		if(Common.mycarts.get_total_amount()>0){
			
			cart_layout.setVisibility(View.VISIBLE);
			UpdateOnCartBar();
		}
		if(Common.mycarts.get_total_amount()==0){
			cart_layout.setVisibility(View.GONE);
			
		if (actionBar!=null){
			actionBar.show();
		}
		}
		
		
		UpdateOnCartBar();
		
	}

	private static void UpdateOnCartBar() {

		// The amount is concatenated as stored after the currency sign, so 250 shows as " ₹250".
		total_amount_tv.setText(" \u20b9" + Common.mycarts.get_total_amount());
		total_number_of_items.setText("" + Common.mycarts.get_total_items());

	}
}
