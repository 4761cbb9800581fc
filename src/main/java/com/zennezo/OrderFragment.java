/*
 * Shows one order, picked by the index in its arguments from OrderStatusFragment.orderStatus, with
 * its items and a price total summed while each item row is built. It also asks whether the order
 * was delivered, through the yes/no popup. Yes reports every service as delivered. No opens a
 * dialog of checkboxes, one per service, and reports the chosen service ids with status "no". Each
 * answer is posted as a form to the backend from an AsyncTask. When the post fails, the question
 * is shown again so the user can answer once more.
 */
package com.zennezo;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zennezo.Utils.PlayServiceUtils;
import com.obvivo.zennezo.model.OrderStatus;
import com.obvivo.zennezo.model.Ordered_item;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class OrderFragment extends Fragment {
	View rootView;
	public static final String ARG_OBJECT = "object";
	String order_id;
	/**
	 * Index into OrderStatusFragment.orderStatus; Bundle.getInt gives 0 when ARG_OBJECT is absent,
	 * so the first order is shown then.
	 */
	private int orderStatus_id = 0;
	RelativeLayout no_current_orders,scroll,sorryLayout;
	ProgressBar pb;
	int final_amount = 0;
	/**
	 * Running sum of quantity times effective price, added to by buildView for each item row.
	 */
	float total_amount = 0;
	LinearLayout list;
	boolean show_popup =false;
	HashMap<Integer,String> hMap;
	TextView ordercode_tv, address_tv, final_amount_tv, total_amount_tv,status_tv;
	OrderStatus oStatus;
	LayoutInflater mInflater;
	ArrayList<Ordered_item> oItems = new ArrayList<Ordered_item>();
	public RelativeLayout popup,statusLayout;
	Button yes,no,cancel_btn,ok_btn;
	LinearLayout checkbox_layout;
	String address;
	String status;
	/**
	 * Sent as the "status" form field; it starts as "yes" and becomes "no" once
	 * send_order_status_back_to_server is called with false.
	 */
	String is_delivered_by_user ="yes";
	
	/**
	 * Rebuilt for each answer and posted as its toString form, for example "[All Services
	 * Delivered]".
	 */
	ArrayList<String> send_services;
	ArrayList<Integer> service_id;
	
	public OrderFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_order, container, false);
		Bundle args = getArguments();
		// getArguments must not be null here, or this line throws.
		orderStatus_id = args.getInt(ARG_OBJECT);
		oStatus = OrderStatusFragment.orderStatus.get(orderStatus_id);
		
		final_amount = oStatus.get_final_amount();
		status = oStatus.get_status();
		oItems = oStatus.get_items();
		address = oStatus.get_address();
		order_id = oStatus.get_id();
		
		
		show_popup = oStatus.getPopup();
		service_id = oStatus.get_service_id();
		hMap = oStatus.get_services();
		
		pb = (ProgressBar) rootView.findViewById(R.id.progressBar);
		no_current_orders = (RelativeLayout) rootView
				.findViewById(R.id.no_current_orders);
		scroll = (RelativeLayout) rootView.findViewById(R.id.scroll);
		
		statusLayout = (RelativeLayout) rootView.findViewById(R.id.statusLayout);
		sorryLayout = (RelativeLayout) rootView.findViewById(R.id.sorryLayout);
		popup = (RelativeLayout) rootView.findViewById(R.id.popup);
		mInflater  = LayoutInflater.from(getActivity().getApplicationContext());
		ordercode_tv = (TextView) rootView.findViewById(R.id.ordercode);
		address_tv = (TextView) rootView.findViewById(R.id.address);
		status_tv = (TextView) rootView.findViewById(R.id.status);
		final_amount_tv = (TextView) rootView.findViewById(R.id.final_amount);
		total_amount_tv = (TextView) rootView.findViewById(R.id.total_amount);
		yes = (Button) rootView.findViewById(R.id.yes);
		no = (Button) rootView.findViewById(R.id.no);
		list = (LinearLayout) rootView.findViewById(R.id.list);
		
		no_current_orders.setVisibility(View.GONE);
		scroll.setVisibility(View.GONE);
		// buildView adds to total_amount rather than setting it, so without this reset a recreated
		// view would add its items on top of the old total.
		total_amount = 0;
		print_data();
		
		String check = Common.prefs.getString("popup", "");
		String order_status_id = Common.prefs.getString("order_id","");
		// && binds tighter than ||, so the question shows either when the saved popup flag is "1"
		// for this same order id, or when the order's own popup flag is set.
		if(check.equals("1") && order_status_id.equals(oStatus.get_id()) || show_popup)
		{
			popup.setVisibility(View.VISIBLE);
			statusLayout.setVisibility(View.GONE);
		}
		else
		{
			popup.setVisibility(View.GONE);
			statusLayout.setVisibility(View.VISIBLE);
		}
		
		yes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				send_services = new ArrayList<String>();
				
				String st	= "Your Order Has Been Delivered";
				status_tv.setText(st);
				
				oStatus.setPopup(false);
				// Clearing the saved flag makes the check above fail on the next view, so the
				// question is not asked again for this order.
				Common.editor.putString("popup", "");
				Common.editor.commit();
				
				popup.setVisibility(View.GONE);
				send_services.add("All Services Delivered");
				// Passing true leaves is_delivered_by_user unchanged, so the post carries its
				// current value with the single "All Services Delivered" entry.
				send_order_status_back_to_server(true);
				statusLayout.setVisibility(View.VISIBLE);
				sorryLayout.setVisibility(View.GONE);
			}
		});
		no.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				oStatus.setPopup(false);
				Common.editor.putString("popup", "");
				Common.editor.commit();
			
				// The popup stays visible behind the dialog; cancel re-shows it, and a non-empty
				// OK hides it.
				checkbox_popup();
				
			}
		});
		return rootView;
	}
	
	
	
	private void checkbox_popup() 
	{
		LayoutInflater inflator = LayoutInflater.from(getActivity());

		View popupView = inflator.inflate(R.layout.orderstatus_popup, null);
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(popupView).create();
		 cancel_btn = (Button)popupView.findViewById(R.id.cancel_button);
		 ok_btn = (Button)popupView.findViewById(R.id.ok_button);
		 
		 checkbox_layout = (LinearLayout) popupView.findViewById(R.id.checkbox_layout);
		final TextView textError = (TextView) popupView.findViewById(R.id.textError);
		
		// A fresh list for each dialog, so choices from an earlier dialog are not sent again.
		send_services = new ArrayList<String>();
		
		
		dialog.show();
		
		// checkBoxView gives each checkbox its position as view id, which the OK handler uses to
		// find it again.
		for(int i=0; i<service_id.size();i++)
			checkbox_layout.addView(checkBoxView(i));
		
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				popup.setVisibility(View.VISIBLE);
				statusLayout.setVisibility(View.GONE);
				sorryLayout.setVisibility(View.GONE);
			}
		});
		ok_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Service ids must keep the same order as when the boxes were added, because box i
				// stands for service_id.get(i).
				for(int i=0; i<service_id.size();i++)
				{
					CheckBox cb = (CheckBox) checkbox_layout.findViewById(i);
					
					if(cb.isChecked())
					{
						// Integer plus string gives the id with a trailing space; with service_id
						// [4, 7] and only the second box checked, the list becomes ["7 "] and is
						// posted as "[7 ]".
						send_services.add(service_id.get(i)+" ");
					}
				}
				// With nothing checked, the dialog stays open and shows textError instead of
				// posting.
				if(!(send_services.isEmpty()))
				{
					dialog.dismiss();
					popup.setVisibility(View.GONE);
					sorryLayout.setVisibility(View.VISIBLE);
					textError.setVisibility(View.GONE);
					statusLayout.setVisibility(View.GONE);
					send_order_status_back_to_server(false);
				}
				else
				{
					textError.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	protected void send_order_status_back_to_server(boolean b)
	{
		if(b==false)
			is_delivered_by_user = "no";
		final PlayServiceUtils playService = new PlayServiceUtils(getActivity().getApplicationContext(),getActivity());
        // The request is only started when IsInternetActive returns true; otherwise just the "No
        // Active Internet" notice appears, and the layouts stay as the click handler left them.
        if (playService.IsInternetActive()) {
		// Relax the thread policy for the current thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

				class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {

					@Override
					protected void onPreExecute()
					{
						
						// The thank-you notice is shown in onPreExecute, before the request is
						// sent, so it appears whatever the server replies.
						Style st = new Style.Builder()
		            	.setBackgroundColorValue(Color.parseColor("#5C6BC0"))
		            	.setGravity(Gravity.CENTER_HORIZONTAL)
		            	.setHeight(60)
		            	.setTextColorValue(Color.parseColor("#FFFFFF"))	
		            	.build();
		            	Crouton.showText(getActivity(), "Thanks For Your Response", st, (ViewGroup) rootView);
					}
					@Override
					protected String doInBackground(String... params) {
						String responseBody ="";
						try 
						{
							// Prepares a Looper for the worker thread only when it has none, since
							// Looper.prepare throws if one already exists.
							if (Looper.myLooper() == null) {
							    Looper.prepare();
							}
							String paypalUrl = "https://shop-backend.example/api/v2/send_order_status/";
							HttpClient client = new DefaultHttpClient();
							HttpPost poster = new HttpPost(paypalUrl);
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							nameValuePairs.add(new BasicNameValuePair("status", is_delivered_by_user));
							nameValuePairs.add(new BasicNameValuePair("order_id", order_id));
							nameValuePairs.add(new BasicNameValuePair("contact", Common.get_customer_user_contact()));
							
							
							// Services go as a single string field holding the list's toString,
							// not as repeated fields.
							nameValuePairs.add(new BasicNameValuePair("services", send_services.toString()));
							poster.setEntity(new UrlEncodedFormEntity(nameValuePairs));

							HttpResponse response = client.execute(poster);
							// Only status 202 counts as success; any other code turns the result
							// into "error" without the body being read.
							if (response.getStatusLine().getStatusCode() != 202) {
								responseBody = "error";
							}
							else
							{
								// Pull content stream from response
							  HttpEntity entity = response.getEntity();
							  responseBody = EntityUtils.toString(entity, "UTF-8");
							}

						}
						catch(IOException e) {
							// On an IOException, responseBody stays "", which onPostExecute treats
							// like "error".
							e.printStackTrace();
						} 
						return responseBody;
					}
					
			        @Override
			        protected void onPostExecute(final String result) 
			        {
			            super.onPostExecute(result);
			            // Nothing was recorded: the question comes back, so the answer can be given again.
			            if(result.equals("") || result.equals("error"))
			            {
			            	Crouton.showText(getActivity(), "Connection Error", Style.ALERT, (ViewGroup) rootView);
			            	popup.setVisibility(View.VISIBLE);
			            	statusLayout.setVisibility(View.GONE);
			            	sorryLayout.setVisibility(View.GONE);
			            }
			                
			        }
				}
				SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
				sendPostReqAsyncTask.execute();
        }
		else
		{
			Crouton.showText(getActivity(),"No Active Internet", Style.ALERT,(ViewGroup) rootView);
		}
				
	}
	private String getQueryJSON(List<NameValuePair> params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (NameValuePair pair : params) {
			if (first) {
				first = false;
				result.append("{");
			}
			else
				result.append(",");
			result.append(pair.getName());
			result.append(":");
			result.append(pair.getValue());
		}
		result.append("}");
		return result.toString();
	}

	/**
	 * Fills the header texts and rebuilds the item list; buildView adds each item's cost to
	 * total_amount, so the total text is only set after the loop.
	 */
	private void print_data() {
		ordercode_tv.setText("Name : "+ Common.prefs.getString("ZenneZo_customer_name", ""));
		address_tv.setText("Address : "+address);
		final_amount_tv.setText("Final Amount : \u20B9 " +final_amount);
		status_tv.setText(status);
		no_current_orders.setVisibility(View.GONE);
		scroll.setVisibility(View.VISIBLE);
		sorryLayout.setVisibility(View.GONE);
		
		
		// Clears earlier rows so a repeated call does not duplicate the list.
		list.removeAllViews();
		for (int i=0;i<oItems.size();i++) {
			// the last item hides its separator line
			boolean line_show = i == oItems.size() - 1;
			
			View item_view = buildView(oItems.get(i), line_show);
			list.addView(item_view);
		}
		
		// A whole sum prints without ".0": 2*49.5 shows "₹ 99", and 99 + 1*10.75 shows "₹ 109.75".
		total_amount_tv.setText("\u20B9 "+(total_amount == (int) total_amount ? "" + (int) total_amount : "" + total_amount));
	}

	/**
	 * The checkbox id equals position, which is what lets findViewById(position) on
	 * checkbox_layout return it later; the label is the service name looked up in hMap by
	 * service_id.get(position).
	 */
	public View checkBoxView(int position)
	{
		View box_view= mInflater.inflate(R.layout.checkbox_item, null);
		
		final CheckBox cb = (CheckBox) box_view.findViewById(R.id.check1); 
		
		cb.setId(position);
		cb.setText("");
		TextView txtView= (TextView) box_view.findViewById(R.id.checkText);
		Integer key =service_id.get(position);
		
		
		txtView.setText(hMap.get(key));
		// A tap anywhere on the row flips the checkbox, so the user need not hit the box itself.
		box_view.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				if(!cb.isChecked())
					cb.setChecked(true);
				else if(cb.isChecked())
					cb.setChecked(false);
				
			}
		});
		
		
		return box_view;
	}
	
	
	public View buildView(Ordered_item item, boolean line_show) {
		String p_name;
		
		View item_view = mInflater.inflate(R.layout.details_list_item, null);
		// Names of 32 or more characters are cut to their first 32 and get "..." appended, so a
		// name of exactly 32 also gains the ellipsis.
		if(item.get_item().get_item_name().length()>=32)
			p_name = item.get_item().get_item_name().substring(0,32)+"...";
		else
			p_name = item.get_item().get_item_name();
		AQuery aq = new AQuery(item_view);
		
		aq.id(R.id.p_name).text(p_name);
		// Strips the "Rs. " and "MRP: " prefixes before parsing; any other non-numeric text makes
		// parseFloat throw NumberFormatException.
		float item_price = Float.parseFloat(item.get_item().get_price().replace("Rs. ", "").replace("MRP: ", "").trim());
		float item_discount = Float.parseFloat(item.get_item().get_discount().replace("Rs. ", "").replace("MRP: ", "").trim());
		// A discount counts only when it is positive and below the price; a discount of 0, or one
		// at or above the price, shows the plain price.
		if(item_discount>0 && item_discount<item_price)
		{
			aq.id(R.id.p_price).text(" \u20B9"+item.get_item().get_price().replace("Rs. ", "").replace("MRP: ", "").trim());
			((TextView) item_view.findViewById(R.id.p_price)).setPaintFlags(((TextView) item_view.findViewById(R.id.p_price)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			((TextView) item_view.findViewById(R.id.p_price)).setTextColor(Color.parseColor("#c3c3c3"));
			// With price "Rs. 50", discount "10" and quantity 2, final_price is 40 and 80 is added
			// to total_amount.
			float final_price = item_price-item_discount;
			total_amount += (item.get_ordered_quantity()*final_price);
			aq.id(R.id.p_price_discounted).visibility(View.VISIBLE).text(" \u20B9"+final_price);
			((TextView) item_view.findViewById(R.id.p_price_discounted)).setTextColor(Color.parseColor("#629c44"));
		}
		else
		{
			float final_price = item_price;
			total_amount += (item.get_ordered_quantity()*final_price);
			((TextView) item_view.findViewById(R.id.p_price)).setPaintFlags(Paint.ANTI_ALIAS_FLAG);
			((TextView) item_view.findViewById(R.id.p_price)).setTextColor(Color.parseColor("#629c44"));
			
			aq.id(R.id.p_price).text(" \u20B9"+item.get_item().get_price().replace("Rs. ", "").replace("MRP: ", "").trim());
			aq.id(R.id.p_price_discounted).visibility(View.INVISIBLE);
		}
		
		if (line_show) {
			item_view.findViewById(R.id.line).setVisibility(View.GONE);
		} else {
			item_view.findViewById(R.id.line).setVisibility(View.VISIBLE);
		}
		
		aq.id(R.id.p_size).text(item.get_item().get_quantity());
		
		aq.id(R.id.number_of_product).text(item.get_ordered_quantity()+"");
		String link = item.get_item().get_image();
		// "zenneZoApp/img/m/a.jpg" becomes "/img/s/a.jpg" and is appended to the host.
		String url = "https://shop-backend.example"+(link.replace("zenneZoApp/", "/").replace("/m/","/s/"));
		// A cached file is shown directly at width 200; otherwise the image is fetched from url
		// with cart_icon2 as the fallback.
		File file = aq.getCachedFile(url);
		if(file ==null)
			aq.id(R.id.p_image).visibility(View.VISIBLE).image(url,true,true,0,R.drawable.cart_icon2).backgroundColor(Color.parseColor("#FFFFFF"));
		else
			aq.id(R.id.p_image).visibility(View.VISIBLE).image(file, 200).backgroundColor(Color.parseColor("#FFFFFF"));
		// Recomputes the same effective price as above for the row total; 2 × 40 = 80.0 equals its
		// int, so the row shows "₹80".
		float total_price = (item_discount>0 && item_discount<item_price ? item_price-item_discount : item_price)*item.get_ordered_quantity();
		int tp = (int)total_price;
		if(tp==total_price)
			aq.id(R.id.total_price).text("\u20B9"+tp);
		else
			aq.id(R.id.total_price).text("\u20B9"+total_price);
		return item_view;
	}

	
}
