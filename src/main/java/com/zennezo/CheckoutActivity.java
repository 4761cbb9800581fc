/*
 * Runs a multi-step checkout screen. The user enters a name, mobile number and email, confirms
 * them with a one-time password, then picks or types a delivery address, chooses a delivery slot
 * and sends the cart as an order. Five panels sit in the rl array and are swapped with
 * set_layout_visibility or with paired slide animations. The OTP panel and two reusable dialogs,
 * one for the delivery slot and one for promo codes, are handled separately. Each network call
 * runs in a local AsyncTask whose onPostExecute updates the views and the shared progressd dialog,
 * and state passes between steps through the address fields, bring_change_of and the static fields
 * of Common, including its preferences.
 */
package com.zennezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.StrictMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.zennezo.Utils.PlayServiceUtils;
import com.obvivo.zennezo.adapter.Address_list_adapter;
import com.obvivo.zennezo.adapter.Details_list_adapter;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends Activity implements OnClickListener , OnValueChangeListener {
    Intent intent;
    static Animation bottomDown,bottomUp;
    RelativeLayout customer_info_layout;
    /**
     * These two layouts and several other fields are static so the static edit_address can reach
     * them. Each holds the view of whichever instance most recently ran onCreate or
     * onCreateOptionsMenu.
     */
    static RelativeLayout customer_newaddress_layout;
    static RelativeLayout customer_address_layout;
    RelativeLayout place_order_layout;
    RelativeLayout details_layout;
    RelativeLayout otp_layout;
    RelativeLayout edit_otp_number;
    RelativeLayout edit_btn_layout;
    RelativeLayout option2_layout;
    RelativeLayout discount_layout;
    /**
     * These are the panels set_layout_visibility switches between: 0 customer info, 1 saved
     * address list, 2 new or edited address, 3 place order and 4 order details. otp_layout is not
     * among them, so code that leaves the OTP step has to hide it explicitly.
     */
    RelativeLayout[] rl = new RelativeLayout[5];
    public EditText customer_name;
    public EditText customer_contact;
    public EditText customer_email;
    /**
     * These are static like the address panels because edit_address, which is static, writes the
     * previous address, landmark and location into these views before it shows the edit panel.
     */
    static TextView location_tv;
    static EditText customer_address_et;
    static EditText customer_landmark_et;
    /**
     * otp is static and is read by check_otp_sync_address when it builds the verification query.
     * mob_number shows the stored contact number once an OTP request starts.
     */
    public static EditText otp;
    public static TextView mob_number;
    public TextView otp_number;
    public Button verifyButton;
    public Button btn_otp_resend;
    String[] timeSet;
    public static Button otp_submit;
    public RelativeLayout editMobileNumber;
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    /**
     * This stays null until onCreateOptionsMenu runs. That is why onCreate, get_otp and
     * update_data test it, while add_new_address and go_to_place_order use it directly.
     */
    public MenuItem item; // next button
    public MenuItem details_item;
    /**
     * This is static so edit_address can show the save action. It is hidden again whenever the
     * flow moves back to the list or on to the place-order panel.
     */
    static MenuItem save_item;
    TextView titleTextView;
    LayoutInflater factory;
    View textEntryView_delivery;
    View textEntryView_promo;
    private ListView detailsLv;
    private Details_list_adapter details_adapter;
    /**
     * Holds the stored addresses as returned by Common.get_addresses. The item click handler
     * splits each entry on ":::" and expects three parts. The list is rebuilt with a fresh adapter
     * after each step that may change what is stored.
     */
    private ArrayList<String> mAddressList= new ArrayList<String>();
    private ListView mAddressLv;
    private Address_list_adapter valueAdapter;
    /**
     * Every progress dialog in this class is held here. Each request assigns it before or as it
     * starts, and the matching callback dismisses it.
     */
    ProgressDialog progressd;
    Activity activity;
    static Animation LeftIn;
    static Animation LeftOut;
    static Animation RightIn;
    static Animation RightOut;
    /**
     * address is the comma-joined text shown on the details panel. address1, address2 and address3
     * become the address, landmark and location_show fields of the order request; they are set by
     * an address list click or by save_address.
     */
    String address = "";
    String address1;
    String address2;
    String address3;
    int isHurryUpEnable = 0;
    int istoday = 0;
    RadioButton hurryup_radio;
    RadioButton pre_order_radio;
    CheckBox ch100;
    CheckBox ch500;
    CheckBox ch1000;
    AlertDialog d_delivery;
    AlertDialog d_promo;
    int last_check_box = 0;
    /**
     * The amount the customer wants change for, sent with the order. It is one of "0", "100",
     * "500" or "1000".
     */
    String bring_change_of = "0";
    /**
     * Handed in by edit_address. The save action passes it on to save_edited_address, which
     * forwards it to Common.SaveUserEditedAddress together with the new text.
     */
    static String withReplaceAddress;

    /**
     * Loads the animations and views, builds the two dialogs once and wires the click handlers. It
     * then picks the first panel from saved state: no saved info leads to the info panel. Saved
     * info with a stored API key leads to the address list, or to the new-address panel when no
     * address is stored. Saved info without a key leads back to the info panel for verification.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checkout);
        activity = this;
        // Built here, but started only when the order request reports success.
        intent = new Intent(this,OrderPlaced.class);
        // These animations are static, so each onCreate replaces the shared instances that the
        // static edit_address also uses.
        LeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        LeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);  
        RightIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        RightOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        UpOut = AnimationUtils.loadAnimation(this, R.anim.animation_out);
        BottomIn = AnimationUtils.loadAnimation(this, R.anim.animation);
        bottomDown = AnimationUtils.loadAnimation(this,R.anim.bottom_down);
        bottomUp = AnimationUtils.loadAnimation(this,R.anim.bottom_up);

        Common.curr_activity = 6;
        
        customer_info_layout = (RelativeLayout) findViewById(R.id.user_info_layout);
        otp_layout = (RelativeLayout) findViewById(R.id.otp_layout);
        customer_address_layout = (RelativeLayout) findViewById(R.id.user_address_layout);
        customer_newaddress_layout = (RelativeLayout) findViewById(R.id.user_newaddress_layout);
        place_order_layout = (RelativeLayout) findViewById(R.id.place_order_layout);
        details_layout = (RelativeLayout) findViewById(R.id.details_layout);
        customer_name = (EditText) findViewById(R.id.customer_name);
        customer_contact = (EditText) findViewById(R.id.customer_contact);
        customer_email = (EditText) findViewById(R.id.customer_email);
        edit_btn_layout = (RelativeLayout) findViewById(R.id.edit_btn_layout);
        otp_submit = (Button) findViewById(R.id.otp_submit);
        otp = (EditText) findViewById(R.id.otp);
        mob_number = (TextView) findViewById(R.id.mob_number);

        btn_otp_resend = (Button) findViewById(R.id.btn_otp_resend);
        rl[0] = customer_info_layout;
        rl[1] = customer_address_layout;
        rl[2] = customer_newaddress_layout;
        rl[3] = place_order_layout;
        rl[4] = details_layout;
        
        detailsLv = (ListView) findViewById(R.id.list_view_details);
        mAddressLv = (ListView) findViewById(R.id.list_view_address);
        location_tv = (TextView) findViewById(R.id.location_tv);
        location_tv.setText(Common.location_show);
        customer_address_et = (EditText) findViewById(R.id.customer_newaddress);
        customer_landmark_et = (EditText) findViewById(R.id.near_landmark);
        discount_layout = (RelativeLayout) findViewById(R.id.discount_layout);
        ch100 = (CheckBox) findViewById(R.id.checkBox1);
        ch500 = (CheckBox) findViewById(R.id.checkBox2);
        ch1000 = (CheckBox) findViewById(R.id.checkBox3);
        
        factory = LayoutInflater.from(this);
        // Both dialogs are inflated once and reused. delivery_time_popup and show_promo_popup look
        // up views inside these same trees, so typed text and the picker position survive between
        // showings.
        textEntryView_delivery = factory.inflate(R.layout.schedule_dialog, null);
        d_delivery = new AlertDialog.Builder(this).setView(textEntryView_delivery).create();
        
        factory = LayoutInflater.from(this);
        textEntryView_promo = factory.inflate(R.layout.promo_dailog, null);
        d_promo = new AlertDialog.Builder(this).setView(textEntryView_promo).create();
        
        // refresh_summary repeats this check and can show the layout again once a discount
        // appears.
        if(Common.mycarts.get_discount() == 0){
            discount_layout.setVisibility(View.GONE);
        }
        refresh_summary();
        // The button is hidden at once so it cannot be tapped twice. start_countdown, which
        // get_otp calls, shows it again after 15 seconds; without a connection, get_otp shows it
        // straight away.
        btn_otp_resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_otp_resend.setVisibility(View.GONE);
                get_otp(false);
            }
        });

        // The three boxes act as a single choice: checking one clears the other two and records
        // its amount. Unchecking does not reset bring_change_of. place_my_order sets it back to
        // "0" when all three are unchecked, so checking 500 and then unchecking it still sends
        // "0".
        ch100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ch100.isChecked() == true){
                    ch500.setChecked(false);
                    ch1000.setChecked(false);
                    bring_change_of = "100";
                }
            }
        });

        ch500.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ch500.isChecked() == true){
                    ch100.setChecked(false);
                    ch1000.setChecked(false);
                    bring_change_of = "500";
                }
            }
        });

        ch1000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ch1000.isChecked() == true){
                    ch500.setChecked(false);
                    ch100.setChecked(false);
                    bring_change_of = "1000";
                }
            }
        });


        Common.get_time();

        // Only emptiness is checked here. The code itself is sent to the server by
        // check_otp_sync_address.
        otp_submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (otp.getText().toString().isEmpty()) {
                    Crouton.makeText(CheckoutActivity.this, "Please Enter One Time Password", Style.ALERT).show();
                } else {
                    check_otp_sync_address();
                }

            }
        });

        RelativeLayout promoButton = (RelativeLayout) findViewById(R.id.promo_tv);
        // A promo code needs an active connection and a cart for which can_apply_coupon is true.
        // The isShowing check avoids calling show on a dialog that is already open; otherwise a
        // Toast explains that coupons do not combine with offers.
        promoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayServiceUtils playService=new PlayServiceUtils(getApplicationContext(), activity);
                if(playService.IsInternetActive())
                {
                    if(Common.mycarts.can_apply_coupon()){
                        if(!d_promo.isShowing()){
                        	show_promo_popup();
                        }
                    }
                    else{
                        Toast.makeText(getApplicationContext(),
                                "Coupon does not apply on offers",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Crouton.showText(CheckoutActivity.this, "No Active Internet", Style.ALERT);
                }
            }
        });

        final TextView paybyCardButton = (TextView) findViewById(R.id.paymentmethod_str1);
        // Shows a coming-soon notice in a custom style and sends an analytics event with category
        // "Card Method Click". No payment request is started from here.
        paybyCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Style info = new Style.Builder()
                        .setBackgroundColorValue(Color.parseColor("#5C6BC0"))
                        .setGravity(Gravity.CENTER_HORIZONTAL).setHeight(90)
                        .setTextColorValue(Color.parseColor("#FFFFFF")).build();

                Crouton.showText(CheckoutActivity.this, "Card payment is coming soon..", info);

                Common.easyTracker.send(MapBuilder
                                .createEvent("Card Method Click",     // Event category (required)
                                        "OnClick",  // Event action (required)
                                        "btnAdd",   // Event label
                                        null)            // Event value
                                .build()
                );
            }
        });

        Calendar calendar = Calendar.getInstance();
        if(Common.is_valid_time()){
            isHurryUpEnable = 1;
        }

        // With ADJUST_PAN the window is shifted rather than resized when the keyboard opens, so
        // the focused field stays visible without a relayout of the panels.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Reopens the delivery-slot dialog. Address selection hides this button when
        // Common.is_valid_time() is true.
        edit_btn_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                delivery_time_popup();
            }
        });

        // The details panel lists the cart items through its own adapter, built once here from
        // Common.mycarts.
        details_adapter = new Details_list_adapter(Common.mycarts.get_items_list(), this);
        detailsLv.setAdapter(details_adapter);
        
        // The result is copied into an ArrayList because Arrays.asList gives a fixed-size list,
        // and update_data later calls removeAll on this field.
        mAddressList = new ArrayList<String>(Arrays.asList(Common.get_addresses()));

        // initialize value adapter
        valueAdapter= new Address_list_adapter(mAddressList, this,this);
        
        // assign adapter to list view
        mAddressLv.setAdapter(valueAdapter);
        // Turns the clicked entry into the order address. For "A:::B:::C" the shown text becomes
        // "A, B, C", and a blank or whitespace-only middle or last part is skipped. address3 takes
        // Common.location_show, not the stored third part. Because split drops trailing empty
        // strings, an entry such as "A:::B:::" yields two parts: the raw entry is then shown and
        // address1 to address3 keep their earlier values.
        mAddressLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                address=(String)mAddressLv.getItemAtPosition(i);
                String[] address_parts = address.split(":::");
                if(address_parts.length == 3){
                    String address_show = address_parts[0];

                    for(int j = 1; j < 3; j++){
                        if(!address_parts[j].trim().equals("")){
                            address_show += ", " + address_parts[j];
                        }
                    }
                    address = address_show;
                    address1 = address_parts[0];
                    address2 = address_parts[1];
                    address3 = Common.location_show;
                }

                View view_foc = getCurrentFocus();
                if (view_foc != null) {
                    hiddenKeyboard(view_foc);
                }

                // When Common.is_valid_time() is false, a slot must be chosen, so the slot dialog
                // opens unless it is already showing. Otherwise the slot button is hidden and the
                // wait from Common.delivery_time is shown.
                if (!Common.is_valid_time()) {
                    if (!d_delivery.isShowing()) {
                        delivery_time_popup();
                    }
                } else {
                    edit_btn_layout.setVisibility(View.GONE);
                    TextView dlv_chosen = (TextView) findViewById(R.id.dlv_chosen);
                    dlv_chosen.setText("Sit tight for " + Common.delivery_time + " minutes");
                }

                go_to_place_order();
            }
        });

        // The title is a custom view so titleTextView can change its text as the panels change.
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // inflate custom layout
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.custom_action_bar, null);

        titleTextView = (TextView) v.findViewById(R.id.action_bar_title);
        // item may still be null here because it is set in onCreateOptionsMenu. That method also
        // hides the next action when the address list is visible.
        if(!Common.isUserInfoSaved()) {
            titleTextView.setText("Tell Us Your Details");
            set_layout_visibility(customer_info_layout);
            customer_email.setText(Common.getPreferredEmail());
        }
        else{
            // The API key is stored only by update_data after a successful OTP check. An empty key
            // therefore sends the user back to the info panel, prefilled with the saved values.
            if(!Common.prefs.getString("User_apikey", "").equals("")){
                if(mAddressList.size()==0){
                    titleTextView.setText("Address");
                    set_layout_visibility(customer_newaddress_layout);
                }
                else{
                    titleTextView.setText("Choose Address");
                    set_layout_visibility(customer_address_layout);
                    if(item!=null){
                        item.setVisible(false);
                    }
                }
            }
            else{
                set_layout_visibility(customer_info_layout);
                customer_name.setText(Common.prefs.getString("ZenneZo_customer_name", ""));
                customer_contact.setText(Common.prefs.getString("ZenneZo_customer_contact", ""));
                customer_contact.requestFocus();
                customer_contact.setSelected(true);
                customer_email.setText(Common.prefs.getString("ZenneZo_customer_email", ""));
                titleTextView.setText("Please Verify your Details");
                if(item!=null){
                    item.setVisible(false);
                }
                customer_info_layout.setVisibility(View.VISIBLE);
            }
        }
        getActionBar().setCustomView(v);
    }

    
    /**
     * Compares by reference, so only the panel passed in stays visible and the other four are
     * hidden. Passing a layout that is not in rl, such as otp_layout, hides all five and shows
     * nothing.
     */
    public void set_layout_visibility(RelativeLayout a){
    	for(int i = 0; i < rl.length; i++){
    		if(a == rl[i]){
    			rl[i].setVisibility(View.VISIBLE);
    		}
    		else{
    			rl[i].setVisibility(View.GONE);
    		}
    	}
    }
    
    RelativeLayout option1_layout;

    /**
     * Reached from the details action, which is visible only on the place-order panel. goback
     * reverses this swap and shows the details action again.
     */
    public void show_details(){
    	TextView t = (TextView) findViewById(R.id.address_line1);
    	t.setText(address);
        details_item.setVisible(false);
        titleTextView.setText("Order Details");
        place_order_layout.startAnimation(LeftOut);
        place_order_layout.setVisibility(View.GONE);
        details_layout.startAnimation(RightIn);
        details_layout.setVisibility(View.VISIBLE);
    }
    
    
    /**
     * Clears both address fields and resets the location label to Common.location_show. It then
     * slides from the saved list to the new-address panel and shows the next action, whose handler
     * calls save_address for this panel.
     */
    public void add_new_address(View v){
        ((EditText)findViewById(R.id.customer_newaddress)).setText("");
        ((EditText)findViewById(R.id.near_landmark)).setText("");
        location_tv.setText(Common.location_show);
        titleTextView.setText("Address");
        customer_newaddress_layout.setVisibility(View.VISIBLE);
        customer_newaddress_layout.startAnimation(RightIn);
        customer_address_layout.setVisibility(View.GONE);
        customer_address_layout.startAnimation(LeftOut);
        item.setVisible(true);
        
    }
    
    /**
     * A static entry point that opens the edit panel with an existing address. The old value wra
     * is kept in withReplaceAddress and the save action is shown; that action's handler passes the
     * kept value to save_edited_address. It works only through the static fields, so onCreate and
     * onCreateOptionsMenu must have run in some instance first.
     */
    public static void edit_address(String prev_ad, String prev_lnd, String prev_location, String wra){
		customer_address_et.setText(prev_ad);
		customer_landmark_et.setText(prev_lnd);
		location_tv.setText(prev_location);
		withReplaceAddress = wra;
		customer_newaddress_layout.setVisibility(View.VISIBLE);
		customer_newaddress_layout.startAnimation(RightIn);
		customer_address_layout.setVisibility(View.GONE);
		customer_address_layout.startAnimation(LeftOut);
		save_item.setVisible(true);
    }
    
    /**
     * Captures the three action items for use elsewhere and matches their visibility to the panel
     * already on screen. Save starts hidden, details shows only on the place-order panel, and next
     * is hidden on the address list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.checkout, menu);
        item = menu.findItem(R.id.action_next);
        details_item = menu.findItem(R.id.action_details);
        save_item = menu.findItem(R.id.action_save);
        save_item.setVisible(false);
        
        if(place_order_layout.getVisibility() == View.VISIBLE){
        	details_item.setVisible(true);
        }
        else{
        	details_item.setVisible(false);
        }
        
        if(customer_address_layout.getVisibility() == View.VISIBLE){
        	item.setVisible(false);
        }
        return true;
    }

    /**
     * The next action is dispatched by the visible panel: the info panel saves user details and
     * the new-address panel saves the address. Any other panel only hides the keyboard. Home,
     * details and save run their own handling and then the superclass method, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean ret;
        if (item.getItemId() == R.id.action_next) {
            View view_foc = getCurrentFocus();
            if (view_foc != null) {
                hiddenKeyboard(view_foc);
            }
            if(customer_info_layout.getVisibility() == View.VISIBLE){
                save_user_info();
            }
            else if(customer_newaddress_layout.getVisibility() == View.VISIBLE){
                save_address();
            }
            ret = true;
        } else {
        	if(item.getItemId() == android.R.id.home){
        		goback();
        	}
        	else if(item.getItemId() == R.id.action_details){
        		show_details();
        	}
        	else if(item.getItemId() == R.id.action_save){
                View view_foc = getCurrentFocus();
                if (view_foc != null) {
                    hiddenKeyboard(view_foc);
                }
        		save_edited_address(withReplaceAddress);
        	}
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    
    /**
     * An empty address sets a field error and stays on the panel. Otherwise the text, landmark and
     * location label are joined with ":::" and handed to Common.SaveUserEditedAddress with the old
     * value. goback then returns to the rebuilt list when mAddressList is non-empty, and finishes
     * the activity when it is empty.
     */
    public void save_edited_address(String withReplaceAddress){
    	EditText customer_address = (EditText) findViewById(R.id.customer_newaddress);
    	String near_landmark = ((EditText) findViewById(R.id.near_landmark)).getText().toString();
    	if(customer_address.getText().toString().length() == 0){
    		customer_address.setError("Address is required!");
    	}
    	else{
    		Common.SaveUserEditedAddress(customer_address.getText().toString()+":::"+near_landmark+":::"+location_tv.getText().toString(), withReplaceAddress);
    		goback();
    	}
    }
    
    /**
     * Serves both the home action and the system back key. The slot dialog is closed first, with a
     * reminder written when Common.schedule_time is empty. Then the first matching panel wins:
     * details returns to place order, and the new-address panel returns to the list only when one
     * exists. Place order also returns to the list. Anything else, including the info and OTP
     * panels, finishes the activity with a slide-out transition.
     */
    public void goback(){

        View view_foc = getCurrentFocus();
        if (view_foc != null) {
            hiddenKeyboard(view_foc);
        }

        if(d_delivery.isShowing()){
            if(Common.schedule_time.equals("")) {
                TextView tv1 = (TextView)findViewById(R.id.dlv_chosen);
                tv1.setText("Please choose a delivery time");
            }
            d_delivery.dismiss();
        }

        if(details_layout.getVisibility() == View.VISIBLE){
            details_layout.setVisibility(View.GONE);
            details_layout.startAnimation(RightOut);
            place_order_layout.startAnimation(LeftIn);
            place_order_layout.setVisibility(View.VISIBLE);
            details_item.setVisible(true);
            titleTextView.setText("Place Order");
        }
        else if(customer_newaddress_layout.getVisibility()==View.VISIBLE && mAddressList.size()>0){
            customer_newaddress_layout.setVisibility(View.GONE);
            customer_newaddress_layout.startAnimation(RightOut);
            customer_address_layout.startAnimation(LeftIn);
            customer_address_layout.setVisibility(View.VISIBLE);
            // Reloaded from storage so that addresses saved or edited on the panel being left show
            // up in the list.
            mAddressList = new ArrayList<String>(Arrays.asList(Common.get_addresses()));
            // initialize value adapter
            valueAdapter= new Address_list_adapter(mAddressList, this,this);
            // assign adapter to list view
            mAddressLv.setAdapter(valueAdapter);
            item.setVisible(false);
            save_item.setVisible(false);
        }
        else if(place_order_layout.getVisibility()==View.VISIBLE){
            mAddressList = new ArrayList<String>(Arrays.asList(Common.get_addresses()));
            // initialize value adapter
            valueAdapter= new Address_list_adapter(mAddressList, this,this);
            // assign adapter to list view
            mAddressLv.setAdapter(valueAdapter);
            place_order_layout.setVisibility(View.GONE);
            place_order_layout.startAnimation(RightOut);
            customer_address_layout.startAnimation(LeftIn);
            customer_address_layout.setVisibility(View.VISIBLE);
            titleTextView.setText("Address");
            item.setVisible(false);
            save_item.setVisible(false);
            details_item.setVisible(false);
        }
        else{
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right );
        }
    	
    }
    
    /**
     * These locals shadow the fields of the same names and find the same view ids. Each failed
     * rule marks its own field, so all errors show at once. The name must be non-empty, the
     * contact must be exactly 10 characters of any kind, and the email must contain "@". Only when
     * all three pass are the details saved and a confirm dialog shown.
     */
    public void save_user_info(){
    	EditText customer_name = (EditText) findViewById(R.id.customer_name);
    	EditText customer_contact = (EditText) findViewById(R.id.customer_contact);
    	EditText customer_email = (EditText) findViewById(R.id.customer_email);
    	
    	if(customer_name.getText().toString().length() == 0){
    		customer_name.setError("Name is required!");
    	}
    	if(customer_contact.getText().toString().length() != 10){
    		customer_contact.setError("Mobile Number should be in 10 digit format!");
    	}
    	if(!customer_email.getText().toString().contains("@")){
    		customer_email.setError("Please Enter a Valid Email");
    	}
    	
    	if(customer_name.getText().toString().length()!=0 && customer_contact.getText().toString().length() == 10 && customer_email.getText().toString().contains("@")){
            String name = customer_name.getText().toString();
            String contact = customer_contact.getText().toString();
            String email = customer_email.getText().toString();
            // Saved before the OTP step. get_otp, check_otp_sync_address and place_my_order read
            // name, contact and email from Common.prefs, not from these fields.
            Common.SaveUserInfo(name, contact, email);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View textEntryView = inflater.inflate(R.layout.cart_activity_popup, null);

            // Reuses the cart popup layout: its checkout button is relabelled Edit and its cancel
            // button Verify, and the message names the number that will get the OTP.
            Button b1 = (Button) textEntryView.findViewById(R.id.checkout);
            b1.setText("Edit");
            Button b2 = (Button) textEntryView.findViewById(R.id.cancel);
            b2.setText("Verify");
            final AlertDialog dialog = new AlertDialog.Builder(activity).setView(textEntryView).create();
            TextView tv = (TextView) textEntryView.findViewById(R.id.shop_more_tv);
            tv.setText("An OTP will be sent to " + contact +" , Please Verify your details" );
            dialog.show();
            b2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    get_otp(true);
                }
            });
            b1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    customer_contact.requestFocus();
                    // Selecting characters 0 to 10 stays in range because this dialog opens only
                    // after the contact has passed the exact 10-character check.
                    customer_contact.setSelection(0,10);
                    customer_contact.setSelectAllOnFocus(true);
                }
            });
    	}
    }

    /**
     * Ticks every 500 ms for 15 seconds, hiding the resend button on each tick, and shows it in
     * onFinish. Each call creates its own independent timer.
     */
    public void start_countdown() {
        CountDownTimer countDownTimer = new CountDownTimer(15000, 500) {
            @Override
            public void onTick(long millisTillFinished) {
                btn_otp_resend.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                btn_otp_resend.setVisibility(View.VISIBLE);
            }
        };
        countDownTimer.start();
    }
    
    /**
     * Requires a non-empty address. The stored form is address:::landmark, while the order takes
     * address1 and address2 from the fields and address3 from Common.location_show. For address
     * "A", an empty landmark and location "L" the shown text is "A, L"; with landmark "B" it is
     * "A, B, L". The slot is then handled as in the list click handler before moving on.
     */
    public void save_address(){
    	EditText customer_address = (EditText) findViewById(R.id.customer_newaddress);
    	String near_landmark = ((EditText) findViewById(R.id.near_landmark)).getText().toString();
    	if(customer_address.getText().toString().length() == 0){
    		customer_address.setError("Address is required!");
    	}
    	else{
    		Common.SaveUserAddress(customer_address.getText().toString()+":::"+near_landmark);
    		address1 = customer_address.getText().toString();
    		address2 = near_landmark;
            address3 = Common.location_show;
    		if(!near_landmark.equals("")){
    			address = customer_address.getText().toString()+", "+near_landmark+", "+Common.location_show;
    		}
    		else{
    			address = customer_address.getText().toString()+", "+Common.location_show;
    		}

            if(!Common.is_valid_time()){
                if(!d_delivery.isShowing()) {
                    delivery_time_popup();
                }
            }
            else{
                edit_btn_layout.setVisibility(View.GONE);
                TextView dlv_chosen = (TextView) findViewById(R.id.dlv_chosen);
                dlv_chosen.setText("Sit tight for " + Common.delivery_time + " minutes");
            }
    		go_to_place_order();
    	}
    }
    
    /**
     * Receives the tapped button, whose label shows progress and is restored on every exit path.
     * If Common.is_valid_time() is false and Common.schedule_time is empty, the slot dialog opens
     * and nothing is sent. Otherwise, given a connection, the order is posted in the background.
     */
    public void place_my_order(View v){
        if(ch100.isChecked() == false && ch500.isChecked() == false && ch1000.isChecked() == false){
            bring_change_of = "0";
        }

        final Button b = (Button) v;

        b.setText("Please Wait...");
        Calendar c = Calendar.getInstance();

        if (!Common.is_valid_time() && Common.schedule_time.isEmpty()) {
            if (Common.schedule_time.isEmpty()) {
                b.setText("Place order");
                delivery_time_popup();
            }
        }
        else{

            PlayServiceUtils playService = new PlayServiceUtils(getApplicationContext(), activity);
            if (playService.IsInternetActive()) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {
                    @Override
                    protected void onPreExecute() {
                        progressd = ProgressDialog.show(
                                CheckoutActivity.this, "", "Please Wait...", true);
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        String result = "";
                        try {
                            String url = "https://api.shopserver.example/api/v2/place_order/";
                            new PlayServiceUtils(activity.getApplicationContext(), activity);
                            HttpClient httpclient = new DefaultHttpClient();
                            HttpPost httppost = new HttpPost(url);

                            // The address fields come from the last address chosen or saved, and
                            // the customer details from Common.prefs. tomorrow and delivery_time
                            // come from Common.isTomorrow and Common.schedule_time, which the slot
                            // dialog sets. The pairs are sent as a URL-encoded form body.
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                            nameValuePairs.add(new BasicNameValuePair("landmark", address2));
                            nameValuePairs.add(new BasicNameValuePair("location_show", address3));
                            nameValuePairs.add(new BasicNameValuePair("location_id", Common.location_id));
                            nameValuePairs.add(new BasicNameValuePair("address", address1));
                            nameValuePairs.add(new BasicNameValuePair("coupon_id",Common.coupon_id+""));
                            nameValuePairs.add(new BasicNameValuePair("products", Common.mycarts.get_item_ids_to_string()));
                            nameValuePairs.add(new BasicNameValuePair("phone_number", Common.prefs.getString("ZenneZo_customer_contact", "")));
                            nameValuePairs.add(new BasicNameValuePair("userName", Common.prefs.getString("ZenneZo_customer_name", "")));
                            nameValuePairs.add(new BasicNameValuePair("email", Common.prefs.getString("ZenneZo_customer_email", "")));
                            nameValuePairs.add(new BasicNameValuePair("app_version", Integer.toString(Common.current_version)));
                            nameValuePairs.add(new BasicNameValuePair("device_id", Common.get_device_id()));
                            nameValuePairs.add(new BasicNameValuePair("app_id", Common.get_app_id()));
                            nameValuePairs.add(new BasicNameValuePair("bring_change_of", bring_change_of));
                            nameValuePairs.add(new BasicNameValuePair("api_key", Common.prefs.getString("User_apikey", "")));
                            nameValuePairs.add(new BasicNameValuePair("tomorrow", Integer.toString(Common.isTomorrow)));
                            nameValuePairs.add(new BasicNameValuePair("delivery_time", Common.schedule_time));

                            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                            HttpResponse response = httpclient.execute(httppost);

                            int status = response.getStatusLine().getStatusCode();

                            // Only status 200 or 201 returns the body. Any other status becomes
                            // "error", shown as the crouton text, and an IOException becomes "",
                            // shown as "Connection Error".
                            if (status == HttpStatus.SC_OK || status == HttpStatus.SC_CREATED) {
                                result = EntityUtils.toString(response.getEntity(), "UTF-8");
                            } else {
                                result = "error";
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            result = "";
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        // Any reply containing the substring "done" counts as success. finish()
                        // after startActivity closes the checkout, so backing out of the next
                        // screen does not return here.
                        if (result.contains("done")) {

                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            finish();

                        } else {
                            Style style_invalid_email = new Style.Builder()
                                    .setBackgroundColorValue(
                                            Color.parseColor("#FF3D00"))
                                    .setGravity(Gravity.CENTER_HORIZONTAL)
                                    .setHeight(90)
                                    .setTextColorValue(
                                            Color.parseColor("#FFFFFF")).build();

                            Crouton.showText(CheckoutActivity.this,
                                    result.equals("") ? "Connection Error" : result, style_invalid_email);
                        }
                        // Runs on both outcomes, so the label and progress dialog are reset even
                        // after a failure message.
                        b.setText("Place order");
                        progressd.dismiss();

                    }
                }
                SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
                sendPostReqAsyncTask.execute();
            } else {
                b.setText("Place order");
                Crouton.showText(CheckoutActivity.this,
                        "No Active Internet", Style.ALERT);
            }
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
            } else {
                result.append(",");
            }

            result.append(pair.getName());
            result.append(":");
            result.append(pair.getValue());

        }
        result.append("}");
        return result.toString();
    }
    

    
    /**
     * Hides the soft keyboard for the window that holds v. Callers pass the focused view, or the
     * slot dialog's view in delivery_time_popup.
     */
    private void hiddenKeyboard(View v){
        InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        m.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Sends the system back key through the same panel-by-panel steps as the home action.
     */
    @Override
    public void onBackPressed() {
        goback();
    }

	@Override
    public void onClick(View v) {
    }
	
    Animation UpOut;
    Animation BottomIn;

    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {

    }

    /**
     * Refreshes every amount on the place-order and details panels from Common.mycarts. A delivery
     * charge of 0 or less shows " Free Delivery"; a charge of 40 shows " ₹40". A positive coupon
     * discount swaps the promo entry for the applied-coupon layout, with its amount line hidden.
     * The discount row shows only when the discount is non-zero.
     */
    public void refresh_summary(){
        TextView t = (TextView) findViewById(R.id.discount);

        t.setText("- ₹" + Common.mycarts.get_discount());
        if(Common.mycarts.get_delivery_charges() > 0){
            t = (TextView) findViewById(R.id.delivery_charge);
            t.setText(" ₹" + Common.mycarts.get_delivery_charges());
        }
        else{
            t = (TextView) findViewById(R.id.delivery_charge);
            t.setText(" Free Delivery");
        }
        t = (TextView) findViewById(R.id.sub_total_amount);
        t.setText(" ₹" + Common.mycarts.get_total_amount());
        t = (TextView) findViewById(R.id.total_amount);
        t.setText(" ₹" + Common.mycarts.get_main_total());

        t = (TextView) findViewById(R.id.final_details_total);
        t.setText("₹" + Common.mycarts.get_main_total());
        if (Common.mycarts.get_couponDiscount() > 0) {
            RelativeLayout promo = (RelativeLayout) findViewById(R.id.promo_inner_layout);
            promo.setVisibility(View.GONE);
            RelativeLayout promo_coupon_applied = (RelativeLayout) findViewById(R.id.coupon_applied_layout);
            promo_coupon_applied.setVisibility(View.VISIBLE);
            TextView coupon_applied_amount = (TextView) findViewById(R.id.coupon_applied_amount);
            coupon_applied_amount.setVisibility(View.GONE);
        } else {
            RelativeLayout promo = (RelativeLayout) findViewById(R.id.promo_inner_layout);
            promo.setVisibility(View.VISIBLE);
            RelativeLayout promo_coupon_applied = (RelativeLayout) findViewById(R.id.coupon_applied_layout);
            promo_coupon_applied.setVisibility(View.GONE);
        }
        if(Common.mycarts.get_discount() == 0){
            discount_layout.setVisibility(View.GONE);
        }
        else{
            discount_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves whichever address panel is visible: the saved list if it is shown, otherwise the
     * new-address panel. It then refreshes the totals and sets up the place-order panel. It uses
     * item, save_item and details_item directly, so onCreateOptionsMenu must have run.
     */
    public void go_to_place_order(){
        if(customer_address_layout.getVisibility() == View.VISIBLE){
            customer_address_layout.startAnimation(LeftOut);
            customer_address_layout.setVisibility(View.GONE);
        }else{
            customer_newaddress_layout.startAnimation(LeftOut);
            customer_newaddress_layout.setVisibility(View.GONE);
        }
        refresh_summary();

        if(!Common.is_valid_time()){
            delivery_time_popup();
        }
        titleTextView.setText("Place Order");
        item.setVisible(false);
        save_item.setVisible(false);
        place_order_layout.startAnimation(RightIn);
        place_order_layout.setVisibility(View.VISIBLE);
        details_item.setVisible(true);
    }

    /**
     * The dialog is shown before its views are looked up. The apply listener is set again on every
     * showing and replaces the previous one. An empty code closes the dialog with a prompt, and
     * any other text goes to apply_promo_code.
     */
    public void show_promo_popup() {
		d_promo.show();
		final EditText editText1 = (EditText) textEntryView_promo
				.findViewById(R.id.promo_code_et);
		Button b1 = (Button) textEntryView_promo
				.findViewById(R.id.apply_promo_code);
		b1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (editText1.getText().toString().isEmpty()) {
					
					d_promo.dismiss();
					Style infoPromo = new Style.Builder()
							.setBackgroundColorValue(Color.parseColor("#EF5350"))
							.setGravity(Gravity.CENTER_HORIZONTAL).setHeight(90)
							.setTextColorValue(Color.parseColor("#FFFFFF"))
							.build();
					Crouton.showText(CheckoutActivity.this, "Please Enter valid Promo code", infoPromo);
					
				}
				
				else{
					View view_foc = getCurrentFocus();
					if (view_foc != null) {
						hiddenKeyboard(view_foc);
					}
					apply_promo_code(editText1.getText().toString());
				}
				
			}
		});

	}
	
	/**
	 * Asks the server to price a code against the current cart with a GET request. The service
	 * totals, the trimmed code and the contact number are URL-encoded; device id, total, version,
	 * location, API key and product ids are appended as they are. A positive discount applies the
	 * coupon; a zero or negative one shows the server's status text, and a null reply is reported
	 * as an invalid code.
	 */
	public void apply_promo_code(final String code){
		View view_foc = getCurrentFocus();
		if (view_foc != null) {
			hiddenKeyboard(view_foc);
		}
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		class SendPostReqAsyncTask extends AsyncTask<String, Void, JSONObject> {

			@Override
			protected void onPreExecute() {
				progressd = ProgressDialog.show(CheckoutActivity.this, "",
						"Please Wait...", true);
			}

			@Override
			protected JSONObject doInBackground(String... params) {
				String pc = params[0];
				JSONObject json = null;
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}

				String url = "https://api.shopserver.example/api/v2/apply_coupon_code/?service_vs_total="
						+ URLEncoder
								.encode(Common.mycarts.services_vs_total_for_promo_code_api())
						+ "&code=" + URLEncoder.encode(pc.trim()) 
						+ "&device_id=" + Common.get_device_id() + "&total="
						+ Common.mycarts.get_total_amount() 
						+ "&version=" + Common.current_version 
						+ "&location_id="+Common.location_id 
						+ "&api_key=" + Common.prefs.getString("User_apikey", "")
						+ "&username=" + URLEncoder.encode(Common.prefs.getString("ZenneZo_customer_contact", ""))
						+ "&product_ids=" + Common.mycarts.get_item_ids_to_string();
				JSONParser jParser = new JSONParser();

				// Getting JSON from URL
				json = jParser.getJSONFromUrl(url);
				return json;
        	}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
                if (result!=null) {

					JSONObject obj;
					try {
						// The reply is expected to look like {"status": text, "objects":
						// {"discount": int, "id": int}}. A missing key closes the promo dialog with
						// "Connection Error", and the progress dialog is still dismissed below.
						obj = result.getJSONObject("objects");
						String status =  result.getString("status");
						int discount = obj.getInt("discount");

						// For example, "discount": 50 with "id": 7 stores coupon 7, sets the
						// cart's coupon discount to 50 and refreshes the totals. A discount of 0
						// leaves the cart unchanged and shows the reply's status text instead.
						if (discount > 0) {
							Common.coupon_id = obj.getInt("id");
							Common.coupon_applied = true;

							Common.mycarts.setCouponDiscount(discount);
							refresh_summary();
							d_promo.dismiss();
							// Keeps the keyboard from reopening once the dialog is gone.
							getWindow().setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							
							View view_foc = getCurrentFocus();
							if (view_foc != null) {
								hiddenKeyboard(view_foc);
							}
							Style promo_style = new Style.Builder()
									.setBackgroundColorValue(
											Color.parseColor("#FF7A46"))
									.setGravity(Gravity.CENTER_HORIZONTAL)
									.setHeight(90)
									.setTextColorValue(
											Color.parseColor("#FFFFFF"))
									.build();
							Crouton.showText(CheckoutActivity.this, "Promo code Applied", promo_style);
						} else {
							d_promo.dismiss();
							View view_foc = getCurrentFocus();
							if (view_foc != null) {
									hiddenKeyboard(view_foc);
								}
							Crouton.showText(CheckoutActivity.this, status, Style.INFO);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						d_promo.dismiss();
						Crouton.showText(CheckoutActivity.this, "Connection Error", Style.ALERT);
					}
				} else {
					// A null result is reported as an invalid promo code rather than as a
					// connection error.
					progressd.dismiss();
					Style infoPromo = new Style.Builder()
							.setBackgroundColorValue(Color.parseColor("#EF5350"))
							.setGravity(Gravity.CENTER_HORIZONTAL).setHeight(90)
							.setTextColorValue(Color.parseColor("#FFFFFF"))
							.build();
					Crouton.showText(CheckoutActivity.this, "Promo code is not valid" , infoPromo);
					d_promo.dismiss();
					View view_foc = getCurrentFocus();
					if (view_foc != null) {
						hiddenKeyboard(view_foc);
					}
				}
				// Reached from every branch, so the progress dialog closes after success, a
				// refused code or a parse error.
				progressd.dismiss();
			}
		}
		SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
		sendPostReqAsyncTask.execute(code);
	}

    /**
     * With first_time_send true, the info panel slides out to the OTP panel at once, before any
     * reply arrives. With false it is a resend from the OTP panel, and a progress dialog is shown
     * instead. The request posts the stored name, the contact as username, the email, the version
     * and the ids. start_countdown hides the resend button for 15 seconds right after the request
     * is queued.
     */
    public void get_otp(boolean first_time_send) {
        if(first_time_send){
            customer_info_layout.startAnimation(LeftOut);
            customer_info_layout.setVisibility(View.GONE);
            otp_layout.startAnimation(RightIn);
            otp_layout.setVisibility(View.VISIBLE);
        }else{
            progressd = ProgressDialog.show(CheckoutActivity.this, "", "Resending OTP...", true);
        }
        PlayServiceUtils playService=new PlayServiceUtils(getApplicationContext(), activity);
        if(playService.IsInternetActive())
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {

                @Override
                protected void onPreExecute() {
                    // Shows the stored number, with a fixed prefix, on the OTP panel before the
                    // request is sent, and hides the next action.
                    mob_number.setText("+91-"+Common.prefs.getString("ZenneZo_customer_contact", ""));
                    titleTextView.setText("Verifying Details");
                    if(item!=null){
                        item.setVisible(false);
                    }
                }

                @Override
                protected String doInBackground(String... params) {
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }

                    String result = "";
                    try {
                        String url = "https://api.shopserver.example/api/v2/get_otp/";
                        new PlayServiceUtils(activity.getApplicationContext(), activity);
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(url);
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        nameValuePairs.add(new BasicNameValuePair("name", Common.prefs.getString("ZenneZo_customer_name", "")));
                        nameValuePairs.add(new BasicNameValuePair("username", Common.prefs.getString("ZenneZo_customer_contact", "")));
                        nameValuePairs.add(new BasicNameValuePair("email", Common.prefs.getString("ZenneZo_customer_email", "")));
                        nameValuePairs.add(new BasicNameValuePair("app_version", Integer.toString(Common.current_version)));
                        nameValuePairs.add(new BasicNameValuePair("app_id", Common.get_app_id()));
                        nameValuePairs.add(new BasicNameValuePair("device_id", Common.get_device_id()));
                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        HttpResponse response = httpclient.execute(httppost);
                        
                        // The body is read whatever the status code, so an error reply simply
                        // fails the "Done" check below.
                        result = EntityUtils.toString(response.getEntity(), "UTF-8");
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = "";
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // The check for "Done" is case-sensitive, while place_my_order looks for
                    // lowercase "done". Any other body counts as failure, including the empty
                    // string from an IOException, and shows "Connection Error".
                    if (result.contains("Done")) {
                        // Written as soon as the send request replies with "Done"; the entered
                        // code is checked later by check_otp_sync_address. On a resend the
                        // countdown is started again, so the button stays hidden for another 15
                        // seconds.
                        Common.editor.putString("otp_verified", "true");
                        Common.editor.commit();

                        if(!first_time_send) {
                            progressd.dismiss();
                            start_countdown();
                            Crouton.showText(CheckoutActivity.this, "OTP has been Resend", Style.INFO);
                        }
                    } else {
                        if (!first_time_send)
                            progressd.dismiss();
                        Crouton.showText(CheckoutActivity.this, "Connection Error", Style.ALERT);
                    }
                }
            }
            SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
            sendPostReqAsyncTask.execute();
            start_countdown();
        }
        else
        {
            // Without a connection, a resend closes its dialog and shows the button again at once.
            // A first send stays on the OTP panel with only the alert.
            if (!first_time_send) {
                progressd.dismiss();
                btn_otp_resend.setVisibility(View.VISIBLE);
            }
            Crouton.showText(CheckoutActivity.this, "No Active Internet", Style.ALERT);
        }
    }


    /**
     * Sends the entered OTP with the stored contact, name and email as a GET query. Most values
     * are URL-encoded, while app_id and app_version are appended as they are. A non-null JSON
     * reply goes to update_data. A null reply, or a JSONException thrown from update_data, closes
     * the progress dialog and shows "Connection Error".
     */
    public void check_otp_sync_address() {
        PlayServiceUtils playService = new PlayServiceUtils(getApplicationContext(), activity);
        if (playService.IsInternetActive()) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            class SendPostReqAsyncTask extends AsyncTask<String, Void, JSONObject> {

                @Override
                protected void onPreExecute() {
                    progressd = ProgressDialog.show(CheckoutActivity.this, "", "Verifying Details...", true);

                }

                @Override
                protected JSONObject doInBackground(String... params) {
                    JSONObject json = null;
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }

                    String url = "https://api.shopserver.example/api/v2/check_otp_sync_address/?username=" + URLEncoder.encode(Common.prefs.getString("ZenneZo_customer_contact", ""))
                            + "&otp=" + URLEncoder.encode(otp.getText().toString())
                            + "&app_id=" + Common.get_app_id()
                            + "&device_id=" + URLEncoder.encode(Common.get_device_id())
                            + "&name=" + URLEncoder.encode(Common.prefs.getString("ZenneZo_customer_name", ""))
                            + "&app_version=" + Common.current_version
                            + "&email=" + URLEncoder.encode(Common.prefs.getString("ZenneZo_customer_email", ""));

                    JSONParser jParser = new JSONParser();

                    // Getting JSON from URL
                    json = jParser.getJSONFromUrl(url);
                    return json;
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    super.onPostExecute(result);

                    if(result != null){
                        try {
                            update_data(result);
                        } catch (JSONException e) {
                            progressd.dismiss();
                            Crouton.showText(CheckoutActivity.this, "Connection Error", Style.ALERT);
                            e.printStackTrace();
                        }
                    } else {
                        progressd.dismiss();
                        Crouton.showText(CheckoutActivity.this, "Connection Error", Style.ALERT);
                    }
                }
            }
            SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
            sendPostReqAsyncTask.execute();
        }
        else
        {
            Crouton.showText(CheckoutActivity.this, "No Active Internet", Style.ALERT);
        }
    }

    /**
     * Expects a reply with a "fields" array whose entries each hold "address", "landmark" and
     * "location_show", plus an "api_key" string. Entries are merged into storage one by one, so a
     * malformed entry stops the loop after the earlier ones are saved and before the key is
     * stored; the caller then dismisses the progress dialog. On success the key is stored, the
     * list is rebuilt and the user lands on the saved list, or on the new-address panel when the
     * list is empty.
     */
    public void update_data(JSONObject json) throws JSONException {
        JSONObject address_json;
        View view_foc = getCurrentFocus();
        if (view_foc != null) {
            hiddenKeyboard(view_foc);
        }
        JSONArray address = json.getJSONArray("fields");
        for(int i = 0; i < address.length(); i++){
            address_json = address.getJSONObject(i);
            String address1 = address_json.getString("address");
            String address2 = address_json.getString("landmark");
            String address3 = address_json.getString("location_show");
            SaveUserAddress(address1, address2,address3);
        }

        // Stored only after every address entry has parsed. onCreate checks for a non-empty key to
        // skip the info step on later visits.
        String return_apikey = json.getString("api_key");
        Common.editor.putString("User_apikey", return_apikey);
        Common.editor.commit();

        progressd.dismiss();
        mAddressList.removeAll(mAddressList);
        mAddressList = new ArrayList<String>(Arrays.asList(Common.get_addresses()));
        valueAdapter= new Address_list_adapter(mAddressList, this,this);
        // assign adapter to list view
        mAddressLv.setAdapter(valueAdapter);
        // otp_layout is not in rl, so set_layout_visibility below would not hide it.
        otp_layout.startAnimation(LeftOut);
        otp_layout.setVisibility(View.GONE);

        if(mAddressList.size() == 0){
            titleTextView.setText("Address");
            set_layout_visibility(customer_newaddress_layout);
            if(item!=null){
                item.setVisible(true);
            }
        }
        else{
            titleTextView.setText("Choose Address");
            set_layout_visibility(customer_address_layout);
            if(item!=null){
                item.setVisible(false);
            }
        }

    }

    /**
     * Keeps all addresses in one preference string, each as address:::landmark:::location and
     * separated by ";;;". An address equal to a stored one ignoring case, such as "a:::b:::c"
     * against "A:::B:::C", is not appended. With nothing stored, split yields a single empty
     * entry, which never matches because the new value contains ":::", so the address becomes the
     * whole string. The string is written back, and AddressDataFetched set to "1", even when
     * nothing changed.
     */
    public void SaveUserAddress(String address1, String address2, String address3){
        String address = address1+":::"+address2+":::"+address3;
        String prev_addresses = Common.prefs.getString("ZenneZo_customer_addresses", "");
        String[] prev_addresses_array = prev_addresses.split(";;;");
        boolean is_exist = false;
        for(int i = 0; i < prev_addresses_array.length; i++){
            if(prev_addresses_array[i].toLowerCase().equals(address.toLowerCase())){
                is_exist = true;
                break;
            }
        }

        if(!is_exist){
            if(prev_addresses.equals("")){
                prev_addresses = address;
            }
            else{
                prev_addresses += ";;;"+address;
            }
        }
        Common.editor.putString("ZenneZo_customer_addresses", prev_addresses);
        Common.editor.putString("AddressDataFetched","1");
        Common.editor.commit();
    }

    /**
     * Shows the slot dialog and fills its picker from Common.timeSlots; taps outside the dialog do
     * not close it. Common.isTomorrow is set to 1 on every opening and the tomorrow button is
     * disabled, so a slot is chosen only through the picker and proceed.
     */
    public void delivery_time_popup(){
        d_delivery.show();
        d_delivery.setCanceledOnTouchOutside(false);
        Common.isTomorrow = 1;
        option2_layout = (RelativeLayout) textEntryView_delivery.findViewById(R.id.options2_details_layout);
        Button proceed2 = (Button) textEntryView_delivery.findViewById(R.id.proceed2);
        Button tomorrow_button = (Button) textEntryView_delivery.findViewById(R.id.tomorrow_button);
        tomorrow_button.setEnabled(false);

        timeSet = Common.timeSlots;

        final NumberPicker numberPicker2 = (NumberPicker) textEntryView_delivery.findViewById(R.id.rg_layout_tomo);
        final RelativeLayout rg_layout = (RelativeLayout) textEntryView_delivery.findViewById(R.id.rg_layout);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date now_time;
        Date opening_time;
        String midnight_time = "23:59";
        try {
            // Takes Common.nowtime from index 11 and parses its leading HH:mm. Because parse
            // ignores trailing text, "14:30:00" reads as 14:30, which is before 23:59 and labels
            // the button "Tomorrow". Only 23:59 itself gives "Today". A value too short or
            // unparsable is caught and leaves the label unchanged.
            now_time = sdf.parse(Common.nowtime.substring(11));
            opening_time = sdf.parse(midnight_time);
            if (now_time.before(opening_time)) {
                tomorrow_button.setText("Tomorrow");
            } else {
                tomorrow_button.setText("Today");
            }
        } catch (Exception e) {}

        hiddenKeyboard(textEntryView_delivery);
        option2_layout.setVisibility(View.VISIBLE);
        tomorrow_button.setBackgroundResource(R.drawable.buttonshape);
        numberPicker2.setVisibility(View.VISIBLE);
        // The index range 0 to length-1 matches the displayed values, so getValue indexes timeSet
        // directly in the proceed handler.
        numberPicker2.setDisplayedValues(timeSet);
        numberPicker2.setMinValue(0);
        numberPicker2.setMaxValue(timeSet.length - 1);
        // Blocking descendant focus keeps the picker's text field from taking focus and raising
        // the keyboard.
        numberPicker2.setDescendantFocusability(numberPicker2.FOCUS_BLOCK_DESCENDANTS);
        numberPicker2.setWrapSelectorWheel(true);

        numberPicker2.setOnValueChangedListener(new OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });

        // Saves the picked slot and marks a slot as chosen. With slots {"S1","S2"} and value 1,
        // "S2" goes into Common.schedule_time and "Tomorrow: S2" into Common.delivery_text and the
        // place-order label. place_my_order then sees a non-empty slot and sends it.
        proceed2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                d_delivery.dismiss();
                System.out.println(numberPicker2.getValue());
                Common.schedule_time = timeSet[numberPicker2.getValue()];

                Common.delivery_text = "Tomorrow: "+ Common.schedule_time;
                TextView dlv_chosen = (TextView) findViewById(R.id.dlv_chosen);
                dlv_chosen.setText("Tomorrow: "+ Common.schedule_time);
                Common.isDeliverytime_choosen = 1;
            }
        });
    }
}
