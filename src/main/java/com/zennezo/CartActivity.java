/*
 * Shows the carts in Common.mycarts as a list with their total amount and item count, and leads
 * the user back or on to CheckoutActivity. Checkout compares each service's delivery minimum with
 * the cart at the same index, so the service list and cart list must stay aligned by position. If
 * every cart meets its minimum, the user goes straight to checkout. If only some do, a dialog
 * offers to drop the short carts first, then calls the other screens' static update_layout methods
 * so their cart bars match.
 */
package com.zennezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivo.zennezo.adapter.Carts_list_adapter;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

@SuppressWarnings("deprecation")
public class CartActivity extends Activity  {
	Intent checkoutIntent;
	/**
	 * Static, so code without an instance can reach it; it points at the view of the most recently
	 * created instance.
	 */
	public static TextView total_amount_tv;
	Carts_list_adapter valueAdapter;
	Button continueShopping,checkout;
	ListView carts;
	public static TextView total_number_of_items;


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because window features cannot be requested once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_cart);
		total_amount_tv = (TextView) findViewById(R.id.total_amount_hidden);
		total_number_of_items = (TextView) findViewById(R.id.show_total_number_cart_hidden);
		continueShopping=(Button) findViewById(R.id.continue_button);
		checkout=(Button) findViewById(R.id.checkout_button);
		carts = (ListView) findViewById(R.id.list_view_cart_items_hidden);
		
		total_amount_tv.setText(" \u20B9"+Common.mycarts.get_total_amount());
		total_number_of_items.setText(""+Common.mycarts.get_total_items());
		ImageView back = (ImageView)findViewById(R.id.back);
		checkoutIntent=new Intent(CartActivity.this,CheckoutActivity.class);

		

		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					CartActivity.this.goback();
					CartActivity.this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);	
			}
		});
		continueShopping.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// CategoryActivity keeps a static reference to its newest instance, so this
					// also closes the category screen; the catch covers that reference still being
					// null.
					CategoryActivity.activity.finish();
				}catch(Exception e){}
				finish();
				CartActivity.this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);	
				
			}
		});
		
		checkout.setOnClickListener(new OnClickListener() {
			
			int shop_more;
			@Override
			public void onClick(View v) {
				boolean good_to_go=true;
				int will_be_discarded=0;
				String msg="All unfulfilled carts will be discarded\nDo you want to continue?";
				// Counts carts below their service's minimum; for example a minimum of 200 with a
				// cart total of 150 gives shop_more 50, so that cart is short.
				for(int i=0;i<Common.mycarts.get_service_list().size();i++)
				{
					 shop_more=(int) (Common.mycarts.get_service_list().get(i).get_delivery_min_amount()
							-Common.mycarts.get_cart_list().get(i).get_total_amount());
					if(shop_more>0){
						good_to_go=false;
						will_be_discarded++;
					}
				}
				// With no short cart the user goes straight to checkout. If every cart is short,
				// nothing would be left, so only an alert shows. A mix asks whether to drop the
				// short ones.
				if(good_to_go){
					startActivity(checkoutIntent);
					CartActivity.this.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);	
					finish();
				}else if(will_be_discarded==Common.mycarts.get_cart_list().size()){
					Crouton.showText(CartActivity.this,"Please fulfill minimum amount criteria",Style.ALERT);			
				}
				else
					show_checkout_popup(msg);
				
				
			}
		});
		
		// The adapter wraps the live cart list, so removals made in the popup appear once
		// notifyDataSetChanged is called.
		valueAdapter = new Carts_list_adapter(Common.mycarts.get_cart_list(), getApplicationContext(),CartActivity.this);
		carts.setAdapter(valueAdapter);
		
	}
	
	@Override
	public void onBackPressed(){
		goback();
		this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
		
	}


	public void goback(){
		finish();
	}

	public void show_checkout_popup(String msg)
	{
		
		View alert = LayoutInflater.from(CartActivity.this).inflate(R.layout.cart_activity_popup, null);
		Button checkout,cancel;
		checkout = (Button) alert.findViewById(R.id.checkout);
		cancel = (Button) alert.findViewById(R.id.cancel);
		TextView message = (TextView) alert.findViewById(R.id.shop_more_tv);
		message.setText(msg);
		
		final AlertDialog dialog = new AlertDialog.Builder(CartActivity.this)
		.setView(alert).create();
		dialog.show();
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		
		});
		checkout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int shop_more;
				int j=0;
				// j only advances past kept carts, since removals shift the rest down
				for(int i=0, count=Common.mycarts.get_service_list().size();i<count;i++)
				{
					 shop_more=(int) (Common.mycarts.get_service_list().get(j).get_delivery_min_amount()
							-Common.mycarts.get_cart_list().get(j).get_total_amount());
					
					if(shop_more>0){
						Common.mycarts.get_cart_list().remove(Common.mycarts.get_cart_list().get(j));
						// The name is read through get_service(j) before the service itself is
						// removed; swapping these lines would read the next service's name
						// instead.
						Common.mycarts.get_service_name_list().remove(Common.mycarts.get_service(j).get_name());
						Common.mycarts.get_service_list().remove(Common.mycarts.get_service(j));
					}else{
						j=j+1;
					}
				}
				if(Common.mycarts.get_cart_list().size()==0){
					finish();
					CartActivity.this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
				}
				
				valueAdapter.notifyDataSetChanged();
				// Each screen's refresh is wrapped on its own, so one that throws does not skip
				// the rest. CategoryActivity, for example, throws when its static views are still
				// null.
				try{
					CategoryActivity.update_layout();
				}catch(Exception e){}
				try{
					SubCategoryActivity.update_layout();
				}catch(Exception e){}
				
				try{
					OfferActivity.update_layout();
				}catch(Exception e){}
				try{
					SearchActivity.update_layout();
				}catch(Exception e){}
				if(Common.mycarts.get_cart_list().size()==0){
					finish();
					CartActivity.this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
				}
				else{
				// Reached only when at least one cart survived, so checkout never opens with an
				// empty cart list.
				Intent intent=new Intent(CartActivity.this.getApplicationContext(),CheckoutActivity.class);
				startActivity(intent);
				CartActivity.this.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);	
				finish();}
				dialog.cancel();
				

			}
		
		});
		
			
	}
	
}
