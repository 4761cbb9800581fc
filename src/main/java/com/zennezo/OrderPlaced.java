/*
 * A confirmation screen shown after an order is placed. On creation it clears Common.schedule_time
 * and finishes the category, subcategory, search and offer activities through their static
 * references. It then closes itself after five seconds, or earlier through the order-status
 * button, back or home. Every way out resets Common.mycarts to a new Carts. The manual ways also
 * cancel the timer first.
 */
package com.zennezo;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvivo.zennezo.model.Carts;

public class OrderPlaced extends Activity{
	Button order_status;
	CountDownTimer countDownTimer;
	
	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_order_placed);
			
			Common.schedule_time="";
			
			order_status = (Button) findViewById(R.id.order_status);
			// Each finish is wrapped alone, so a missing or null activity reference is ignored and
			// the others are still finished.
			try {
				CategoryActivity.activity.finish();
			} catch (Exception e) {
			}
			try {
				SubCategoryActivity.activity.finish();
			} catch (Exception e) {
			}
			try {
				SearchActivity.activity.finish();
			} catch (Exception e) {
			}
			try {
				OfferActivity.activity.finish();
			} catch (Exception e) {
			}
			getActionBar().setDisplayShowCustomEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);		
			   View v = LayoutInflater.from(this).inflate(R.layout.custom_action_bar, null); 
			   TextView titleTextView = (TextView) v.findViewById(R.id.action_bar_title);
			   titleTextView.setText("Order Placed");
			   titleTextView.setTextSize(20);
			   getActionBar().setCustomView(v);
			order_status.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancelling stops onFinish from running and calling finish a second time
					// after this exit.
					countDownTimer.cancel();
					Common.mycarts = new Carts();
					// Stores 2 under "FragmentToOpen" in the shared preferences; only this exit
					// path writes it.
					Common.editor.putInt("FragmentToOpen",2);
					Common.editor.commit();
					finish();
					overridePendingTransition (R.anim.slide_in_left, R.anim.slide_out_right);
				}
			});
			
			
			// Runs 5000 ms with a tick every 1000 ms; onTick does nothing, so only onFinish
			// matters.
			countDownTimer = new CountDownTimer(5000, 1000) {

			     public void onTick(long millisUntilFinished) {
			     }

			     public void onFinish() {
			    	 Common.mycarts = new Carts();
			  		finish();
			  		overridePendingTransition (R.anim.slide_in_left, R.anim.slide_out_right);
			     }
			  }.start();
		}
	
	public void onBackPressed() {

	    goback();
	}
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int menuId = item.getItemId();
		switch (menuId) {
		case android.R.id.home:
			goback();
			break;
		default:
			break;
		}
		// Returns true for every item, including ones that reach the default branch.
		return true;
	}
	
	public void  goback() {
		countDownTimer.cancel();
		Common.mycarts = new Carts();
		finish();
		overridePendingTransition (R.anim.slide_in_left, R.anim.slide_out_right);
	}

}
