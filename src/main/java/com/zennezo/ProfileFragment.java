/*
 * Runs a profile screen made of stacked panels: new-user details, one-time-password entry, the
 * saved profile, profile editing, the address list and the address editor. Views, animations and
 * the activity are kept in static fields, so the static methods can switch panels without holding
 * a fragment instance; these methods are called from outside the fragment (for example from menu
 * items) and assume onCreateView has already run. Verifying a number goes from save_profile to a
 * dialog, then get_otp posts the details and shows the code panel, then getAddressDetails sends
 * the code and update_data stores the addresses and key that come back. Addresses are kept in
 * preferences as one string: entries are joined by ";;;", and each entry's address, landmark and
 * location are joined by ":::".
 */
package com.zennezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennezo.Utils.PlayServiceUtils;
import com.obvivo.zennezo.adapter.Address_list_adapter;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {
    /**
     * Each reload replaces this list with a new one, builds a new adapter from it and sets that
     * adapter on mAddressLv. The three fields always move together, so the list view shows
     * whatever was last stored.
     */
    private static ArrayList<String> mAddressList = new ArrayList<String>();
    private static Address_list_adapter valueAdapter;
    private static ListView mAddressLv;
    /**
     * Panels of the one inflated layout. set_layout shows one panel and hides another, and most
     * panel changes in the class go through it.
     */
    static RelativeLayout edit_profile_layout, static_profile_layout, customer_info_layout, customer_address_layout,
            customer_newaddress_layout, otp_layout;
    public static Button btn_otp_resend;
    /**
     * These are loaded at the start of onCreateView and shared by every panel switch. They stay
     * null until the first view is created.
     */
    static Animation LeftIn, LeftOut, RightIn, RightOut;
    static EditText customer_address_et, near_landmark_et, customer_name, customer_email, customer_name_new,
            customer_contact_new, customer_email_new;
    static TextView userName_tv, email_tv, location_tv;
    /**
     * These are set only by display_user_name_email. The static methods read preferences directly
     * instead of these fields.
     */
    String username, email;
    static View rootView;
    static boolean IsEditing = false;
    static Activity activity;
    static String contact;
    public static EditText otp;
    /**
     * Read once in onCreateView from "User_apikey". An empty value sends the screen to the
     * new-user details panel. update_data writes a new key to preferences through a local
     * variable, so this field keeps its old value until onCreateView runs again.
     */
    static String api_key ;
    public static Button otp_submit;
    public static TextView mob_number;
    /**
     * The same dialog field is used by getAddressDetails and by the resend path of get_otp. Each
     * path dismisses whichever dialog was assigned here last.
     */
    static ProgressDialog progressd;
    /**
     * An empty value means the address editor adds a new entry. A non-empty value holds the whole
     * stored entry being edited, in the form "address:::landmark:::location". edit_address sets
     * it, and save_address clears it after save_edited_address returns.
     */
    static String withReplaceAddress = "";
    CountDownTimer countDownTimer;


    /**
     * The activity and the animations are assigned before anything else, because the listeners and
     * static methods set up below read them. The first panel is chosen from saved state. With no
     * user info saved, the empty details panel shows. With info saved but no API key, the same
     * panel shows, prefilled from preferences with the contact field focused. Otherwise the saved
     * profile shows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        /** LAYOUT ANIMATIONS **/
        activity = getActivity();
        LeftIn = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_in_left);
        LeftOut = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_out_left);
        RightIn = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_in_right);
        RightOut = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_out_right);

        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // The contact is read once here and shown on both the saved and the edit panels with the
        // "+91 " prefix. Later refreshes read it from preferences again.
        contact = Common.prefs.getString("ZenneZo_customer_contact", "");
        edit_profile_layout = (RelativeLayout) rootView.findViewById(R.id.edit_profile_layout);
        static_profile_layout = (RelativeLayout) rootView.findViewById(R.id.static_profile_layout);
        customer_info_layout = (RelativeLayout) rootView.findViewById(R.id.user_info_layout);
        customer_address_layout = (RelativeLayout) rootView.findViewById(R.id.user_address_layout);
        customer_newaddress_layout = (RelativeLayout) rootView.findViewById(R.id.user_newaddress_layout);
        btn_otp_resend = (Button) rootView.findViewById(R.id.btn_otp_resend);
        otp_layout = (RelativeLayout) rootView.findViewById(R.id.otp_layout);
        otp_submit = (Button)rootView.findViewById(R.id.otp_submit);
        otp = (EditText) rootView.findViewById(R.id.otp);
        mob_number = (TextView) rootView.findViewById(R.id.mob_number);
        userName_tv = (TextView) rootView.findViewById(R.id.userName_tv);
        customer_address_et = (EditText) rootView.findViewById(R.id.customer_newaddress);
        near_landmark_et = (EditText) rootView.findViewById(R.id.near_landmark);
        email_tv = (TextView) rootView.findViewById(R.id.email_tv);
        customer_name_new = (EditText) rootView.findViewById(R.id.customer_name);
        customer_contact_new = (EditText) rootView.findViewById(R.id.customer_contact);
        customer_email_new = (EditText) rootView.findViewById(R.id.customer_email);
        TextView contact_tv = (TextView) rootView.findViewById(R.id.contact_tv);
        contact_tv.setText("+91 "+contact);
        customer_name = (EditText) rootView.findViewById(R.id.edit_name_et);
        customer_email = (EditText) rootView.findViewById(R.id.edit_email_et);
        api_key = Common.prefs.getString("User_apikey","");
        TextView edit_contct_tv = (TextView) rootView.findViewById(R.id.edit_contact_tv);
        edit_contct_tv.setText("+91 "+contact);
        location_tv = (TextView) rootView.findViewById(R.id.location_tv);
        // The starting location label. edit_address overwrites it with the edited entry's
        // location, and save_edited_address reads it back as the entry's third part.
        location_tv.setText(Common.location_show);

        mAddressLv = (ListView) rootView.findViewById(R.id.list_view_address);
        EditText edit_mail = (EditText) rootView.findViewById(R.id.customer_email);
        // This looks up the same view id as customer_email_new. When the API key is empty below,
        // this value is overwritten with the stored email.
        edit_mail.setText(Common.getPreferredEmail());
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before the
        // adapter gets it.
        mAddressList = new ArrayList<String>(Arrays.asList(Common.get_addresses()));
        valueAdapter = new Address_list_adapter(mAddressList,
                getActivity().getApplicationContext(), getActivity());
        mAddressLv.setAdapter(valueAdapter);
        mAddressLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String address = (String) mAddressLv.getItemAtPosition(position);
                // Each list entry is split on ":::"; index 2 is read as the location, so the entry
                // is expected to have three parts. Empty trailing parts are kept, as in the list.
                String[] address_parts = address.split(":::", -1);
                edit_address(address_parts[0], address_parts[1], address_parts[2], address);
            }
        });

        getActivity().invalidateOptionsMenu();
        // If no info is saved, the API key is not checked at all. Both the unsaved branch and the
        // saved-without-key branch lead to the same details panel and end in save_profile.
        if (! Common.isUserInfoSaved()) {
            customer_info_layout.setVisibility(View.VISIBLE);
            static_profile_layout.setVisibility(View.GONE);
        }else {
            if (api_key.equals("")) {
                customer_info_layout.setVisibility(View.VISIBLE);
                static_profile_layout.setVisibility(View.GONE);
                customer_name_new.setText(Common.prefs.getString("ZenneZo_customer_name", ""));
                customer_contact_new.setText(Common.prefs.getString("ZenneZo_customer_contact", ""));
                customer_contact_new.requestFocus();
                customer_contact_new.setSelectAllOnFocus(true);
                customer_email_new.setText(Common.prefs.getString("ZenneZo_customer_email", ""));
            }else {
                static_profile_layout.setVisibility(View.VISIBLE);
                customer_info_layout.setVisibility(View.GONE);
            }
        }

        // This fills the saved panel and the edit panel with the stored name and email, and shows
        // the edit menu item.
        display_user_name_email();

        // The address row and the button inside it do the same thing. Each hides the edit menu
        // item and slides the address list in over the saved profile.
        View address_button_layout = (RelativeLayout)rootView.findViewById(R.id.address_button_layout);

        address_button_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainCategoryActivity.menuItem_edit.setVisible(false);
                set_layout(customer_address_layout, RightIn,
                        static_profile_layout, LeftOut);
            }
        });

        Button address_button = (Button)rootView.findViewById(R.id.address_button);
        address_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainCategoryActivity.menuItem_edit.setVisible(false);
                set_layout(customer_address_layout, RightIn,
                        static_profile_layout, LeftOut);
            }
        });

        // The editor fields are cleared for a new entry. Whether saving adds or replaces still
        // depends only on withReplaceAddress, which save_address clears after an edit.
        Button add_new_address = (Button)rootView.findViewById(R.id.add_new_address);
        add_new_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customer_address_et.setText("");
                near_landmark_et.setText("");
                set_layout(customer_newaddress_layout, RightIn,
                        customer_address_layout, LeftOut);
                MainCategoryActivity.menuItem_save_address.setVisible(true);
            }
        });

        // The code is only checked for being non-empty here. getAddressDetails sends it to the
        // server, which decides whether it is correct.
        otp_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (otp.getText().toString().isEmpty()){
                    Crouton.makeText(activity, "Please Enter One Time Password", Style.ALERT, (ViewGroup) rootView).show();
                }else {
                    getAddressDetails();
                }
            }
        });

        // Resend hides the button at once. get_otp(false) shows a progress dialog, and the
        // countdown started there makes the button visible again.
        btn_otp_resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_otp_resend.setVisibility(View.GONE);
                get_otp(false);
            }
        });

        return rootView;
    }

    /**
     * The timer runs for 15000 ms and ticks every 500 ms. Each tick hides the resend button and
     * the finish shows it. Every call makes its own timer, and none is cancelled. For example,
     * with starts at 0 s and 5 s, the first timer shows the button at 15 s, the second hides it on
     * its next tick, and it stays visible only from 20 s.
     */
    public static void start_countdown(){
        CountDownTimer countDownTimer;
        countDownTimer = new CountDownTimer(15000, 500) {

            public void onTick(long millisUntilFinished) {
                btn_otp_resend.setVisibility(View.GONE);
            }

            public void onFinish() {
                btn_otp_resend.setVisibility(View.VISIBLE);
            }
        };
        countDownTimer.start();

    }

    /**
     * Goes back from the address editor to the address list and hides all four menu items,
     * including save-address.
     */
    public static void hide_new_address_layout() {
        MainCategoryActivity.menuItem_edit.setVisible(false);
        MainCategoryActivity.menuItem_save.setVisible(false);
        MainCategoryActivity.menuItem_save_address.setVisible(false);
        MainCategoryActivity.menuItem_next.setVisible(false);
        set_layout(customer_address_layout, LeftIn, customer_newaddress_layout, RightOut);

    }

    /**
     * Goes back from the address list to the saved profile. The name, email and contact are
     * refreshed from preferences first. The contact is set here without the "+91 " prefix used in
     * onCreateView.
     */
    public static void hide_address_layout() {
        MainCategoryActivity.menuItem_edit.setVisible(true);
        MainCategoryActivity.menuItem_save.setVisible(false);
        MainCategoryActivity.menuItem_save_address.setVisible(false);
        MainCategoryActivity.menuItem_next.setVisible(false);
        userName_tv.setText(Common.prefs.getString("ZenneZo_customer_name",""));
        email_tv.setText(Common.prefs.getString("ZenneZo_customer_email",""));
        TextView contact_tv = (TextView)rootView.findViewById(R.id.contact_tv);
        contact_tv.setText(Common.prefs.getString("ZenneZo_customer_contact",""));
        set_layout(static_profile_layout, LeftIn, customer_address_layout, RightOut);

    }

    /**
     * Does the same refresh as hide_address_layout, but slides out the edit panel instead of the
     * address list.
     */
    public static void hide_edit_profile_layout() {
        MainCategoryActivity.menuItem_edit.setVisible(true);
        MainCategoryActivity.menuItem_save.setVisible(false);
        MainCategoryActivity.menuItem_save_address.setVisible(false);
        MainCategoryActivity.menuItem_next.setVisible(false);
        userName_tv.setText(Common.prefs.getString("ZenneZo_customer_name",""));
        email_tv.setText(Common.prefs.getString("ZenneZo_customer_email",""));
        TextView contact_tv = (TextView)rootView.findViewById(R.id.contact_tv);
        contact_tv.setText(Common.prefs.getString("ZenneZo_customer_contact",""));
        set_layout(static_profile_layout, LeftIn, edit_profile_layout, RightOut);

    }

    /**
     * Goes back from the code panel to the details panel. The fields are refilled from
     * preferences, which hold what SaveUserInfo stored before the code was requested. The next
     * menu item is shown again, as before get_otp hid it.
     */
    public static void hide_otp_layout() {
        MainCategoryActivity.menuItem_edit.setVisible(false);
        MainCategoryActivity.menuItem_save.setVisible(false);
        MainCategoryActivity.menuItem_save_address.setVisible(false);
        MainCategoryActivity.menuItem_next.setVisible(true);
        customer_name_new.setText(Common.prefs.getString("ZenneZo_customer_name",""));
        customer_email_new.setText(Common.prefs.getString("ZenneZo_customer_email", ""));
        customer_contact_new.setText(Common.prefs.getString("ZenneZo_customer_contact",""));
        MainCategoryActivity.titleTextView.setText("Profile");
        set_layout(customer_info_layout, LeftIn, otp_layout, RightOut);

    }

    /**
     * Chooses between adding and replacing based on withReplaceAddress. After a replace, the field
     * is reset to "" so the next save in the editor adds a new entry.
     */
    public static void save_address() {
        if(withReplaceAddress.equals("")) {
            if (customer_address_et.getText().toString().length() == 0) {
                customer_address_et.setError("Address is required!");
                MainCategoryActivity.menuItem_save_address.setVisible(true);
            }else {
                // New addresses are given as address and landmark, trimmed; Common adds the
                // location as the third part. The empty check above runs on the untrimmed text.
                Common.SaveUserAddress(customer_address_et.getText().toString().trim() + ":::" +
                        near_landmark_et.getText().toString().trim());
                MainCategoryActivity.menuItem_edit.setVisible(false);
                MainCategoryActivity.menuItem_save_address.setVisible(false);
                mAddressList = new ArrayList<String>(Arrays.asList(Common.get_addresses()));
                valueAdapter = new Address_list_adapter(mAddressList,
                        activity.getApplicationContext(), activity);
                mAddressLv.setAdapter(valueAdapter);
                set_layout(customer_address_layout, LeftIn,
                        customer_newaddress_layout, RightOut);
                MainCategoryActivity.menuItem_save_address.setVisible(false);
            }
        }else {
            save_edited_address(withReplaceAddress);
            withReplaceAddress = "";
        }
    }

    /**
     * The parameter shadows the static field of the same name. The new entry is built from the
     * untrimmed address and landmark plus the location label. The old entry is passed so
     * Common.SaveUserEditedAddress can replace it, and the list is then reloaded from preferences
     * as in save_address.
     */
    public static void save_edited_address(String withReplaceAddress) {
        if (customer_address_et.getText().toString().length() == 0) {
            customer_address_et.setError("Address is required!");
            MainCategoryActivity.menuItem_save_address.setVisible(true);
        }else {
            Common.SaveUserEditedAddress(customer_address_et.getText().toString()+ ":::"+ near_landmark_et.getText().toString()+ ":::"+ location_tv.getText().toString(), withReplaceAddress);
            MainCategoryActivity.menuItem_edit.setVisible(false);
            MainCategoryActivity.menuItem_save_address.setVisible(false);
            mAddressList = new ArrayList<>(Arrays.asList(Common.get_addresses()));
            valueAdapter = new Address_list_adapter(mAddressList, activity.getApplicationContext(), activity);
            mAddressLv.setAdapter(valueAdapter);
            set_layout(customer_address_layout, LeftIn, customer_newaddress_layout, RightOut);
        }
    }

    /**
     * Called from the list item click with the three parts of the entry and the whole entry. The
     * parts prefill the editor, and the whole entry is kept in withReplaceAddress so the next save
     * replaces it instead of adding.
     */
    public static void edit_address(String prev_ad, String prev_lnd, String prev_location, String wra){
        customer_address_et.setText(prev_ad);
        near_landmark_et.setText(prev_lnd);
        location_tv.setText(prev_location);
        withReplaceAddress = wra;
        set_layout(customer_newaddress_layout, RightIn, customer_address_layout, LeftOut);
        MainCategoryActivity.menuItem_save_address.setVisible(true);
    }

    /**
     * Runs after save_edit_info has stored the info. It copies the stored values into the saved
     * panel and slides the edit panel out.
     */
    public static void save_user_profile(){
        MainCategoryActivity.menuItem_edit.setVisible(true);
        MainCategoryActivity.menuItem_save.setVisible(false);
        userName_tv.setText(Common.prefs.getString("ZenneZo_customer_name",""));
        email_tv.setText(Common.prefs.getString("ZenneZo_customer_email",""));
        TextView contact_tv = (TextView)rootView.findViewById(R.id.contact_tv);
        contact_tv.setText(Common.prefs.getString("ZenneZo_customer_contact",""));
        set_layout(static_profile_layout, LeftIn, edit_profile_layout, RightOut);
    }


    /**
     * Fills both the saved labels and the edit fields from preferences, with "" when nothing is
     * stored.
     */
    public void display_user_name_email() {
        username = Common.prefs.getString("ZenneZo_customer_name","");
        email = Common.prefs.getString("ZenneZo_customer_email","");
        userName_tv.setText(username);
        customer_name.setText(username);
        email_tv.setText(email);
        customer_email.setText(email);
        MainCategoryActivity.menuItem_edit.setVisible(true);
    }

    /**
     * Enters edit mode: the edit menu item is swapped for save, the edit fields are filled from
     * preferences, and the edit panel slides in over the saved one.
     */
    public static void toggle_layout(){

        MainCategoryActivity.menuItem_edit.setVisible(false);
        MainCategoryActivity.menuItem_save.setVisible(true);
        customer_name.setText(Common.prefs.getString("ZenneZo_customer_name",""));
        customer_email.setText(Common.prefs.getString("ZenneZo_customer_email",""));
        TextView contact_tv = (TextView)rootView.findViewById(R.id.edit_contact_tv);
        contact_tv.setText(" +91 "+Common.prefs.getString("ZenneZo_customer_contact",""));
        set_layout(edit_profile_layout, RightIn, static_profile_layout, LeftOut);

    }

    /**
     * The visibility of each view is set before its animation starts. For example, set_layout(A,
     * RightIn, B, LeftOut) makes A visible and slides it in, while B is set to GONE and then given
     * the slide-out animation.
     */
    public static void set_layout(View v1, Animation v1_anim, View v2, Animation v2_anim){
        v1.setVisibility(View.VISIBLE);
        v1.startAnimation(v1_anim);
        v2.setVisibility(View.GONE);
        v2.startAnimation(v2_anim);
    }

    //Save edited basic profile
    public static void save_profile(){
        // The unsaved branch and the empty-key branch run the same checks and dialog. Each check
        // sets its own error, so every invalid field is flagged in one pass, and nothing is saved
        // unless all three pass. For example, the name "A", contact "12345" and email "a@b" flag
        // only the contact, since 5 is not 10 characters. The email check only looks for "@".
        if ( ! Common.isUserInfoSaved()) {
            if (customer_name_new.getText().toString().length() == 0) {
                customer_name_new.setError("Name is required!");
            }
            if (customer_contact_new.getText().toString().length() != 10) {
                customer_contact_new.setError("Mobile Number should be in 10 digit format!");
            }
            if (!customer_email_new.getText().toString().contains("@")) {
                customer_email_new.setError("Please Enter a Valid Email");
            }
            if (!(customer_name_new.getText().toString().length() == 0)
                    && customer_contact_new.getText().toString().length() == 10
                    && customer_email_new.getText().toString().contains("@")) {
                String name = customer_name_new.getText().toString();
                String contact = customer_contact_new.getText().toString();
                String email = customer_email_new.getText().toString();
                // The info is stored before the dialog opens, because get_otp reads the name,
                // contact and email from preferences, not from the fields.
                Common.SaveUserInfo(name, contact, email);
                LayoutInflater layoutInflater = LayoutInflater.from(activity);
                final View popupView = layoutInflater.inflate(R.layout.cart_activity_popup, null);
                // The popup's buttons are given new labels. The one with the id checkout becomes
                // Edit and the one with the id cancel becomes Verify.
                final Button edit = (Button) popupView.findViewById(R.id.checkout);
                edit.setText("Edit");
                final Button verify = (Button) popupView.findViewById(R.id.cancel);
                verify.setText("Verify");
                TextView message = (TextView) popupView.findViewById(R.id.shop_more_tv);
                message.setText("An OTP will be sent to " + contact + " , Please Verify your details");
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setView(popupView).create();
                dialog.show();
                verify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        get_otp(true);
                    }
                });
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        customer_contact_new.requestFocus();
                        // The contact has exactly 10 characters at this point, so the range 0 to
                        // 10 selects the whole number for retyping.
                        customer_contact_new.setSelection(0, 10);
                        customer_contact_new.setSelectAllOnFocus(true);
                    }
                });
            }
        }else {
            if (api_key.equals("")) {
                if (customer_name_new.getText().toString().length() == 0) {
                    customer_name_new.setError("Name is required!");
                }
                if (customer_contact_new.getText().toString().length() != 10) {
                    customer_contact_new.setError("Mobile Number should be in 10 digit format!");
                }
                if (!customer_email_new.getText().toString().contains("@")) {
                    customer_email_new.setError("Please Enter a Valid Email");
                }
                if (!(customer_name_new.getText().toString().length() == 0)
                        && customer_contact_new.getText().toString().length() == 10
                        && customer_email_new.getText().toString().contains("@")) {
                    String name = customer_name_new.getText().toString();
                    String contact = customer_contact_new.getText().toString();
                    String email = customer_email_new.getText().toString();
                    Common.SaveUserInfo(name, contact, email);
                    LayoutInflater layoutInflater = LayoutInflater.from(activity);
                    final View popupView = layoutInflater.inflate(R.layout.cart_activity_popup, null);
                    final Button edit = (Button) popupView.findViewById(R.id.checkout);
                    edit.setText("Edit");
                    final Button verify = (Button) popupView.findViewById(R.id.cancel);
                    verify.setText("Verify");
                    TextView message = (TextView) popupView.findViewById(R.id.shop_more_tv);
                    message.setText("An OTP will be sent to " + contact + " , Please Verify your details");
                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setView(popupView).create();
                    dialog.show();
                    verify.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            get_otp(true);
                        }
                    });
                    edit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            customer_contact_new.requestFocus();
                            customer_contact_new.setSelection(0, 10);
                            customer_contact_new.setSelectAllOnFocus(true);
                        }
                    });
                }
            } else {
                // The number is already verified, so nothing is validated or saved here. The saved
                // panel is refreshed from preferences, and the contact comes from the static field
                // last set in onCreateView or save_edit_info.
                String username = Common.prefs.getString("ZenneZo_customer_name", "");
                String email = Common.prefs.getString("ZenneZo_customer_email", "");
                userName_tv.setText(username);
                email_tv.setText(email);
                customer_email.setText(email);
                customer_name.setText(username);
                TextView contact_tv = (TextView) rootView.findViewById(R.id.contact_tv);
                contact_tv.setText("+91 " + contact);
                static_profile_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    //Save edited user information
    public static void save_edit_info(){
        // The contact is not editable in this form. It is taken from preferences and saved again
        // with the new name and email. As in save_profile, all checks run before the combined
        // test, so both errors can show at once.
        if(customer_name.getText().toString().length()==0){
            customer_name.setError("Name is required!");
        }
        if(!customer_email.getText().toString().contains("@")){
            customer_email.setError("Please Enter a Valid Email");
        }
        if(!(customer_name.getText().toString().length() == 0)
                && customer_email.getText().toString().contains("@") ){
            String name= customer_name.getText().toString();
            String email= customer_email.getText().toString();
            contact = Common.prefs.getString("ZenneZo_customer_contact","");
            Common.SaveUserInfo(name, contact, email);
            save_user_profile();
        } else {
            return;
        }
        // These lines run only when the save succeeded. They refresh both contact labels with the
        // prefix, and the name and email fields, from what was just stored.
        TextView contact_tv = (TextView)rootView.findViewById(R.id.contact_tv);
        contact_tv.setText("+91 "+Common.prefs.getString("ZenneZo_customer_contact",""));
        TextView edit_contact_tv = (TextView)rootView.findViewById(R.id.edit_contact_tv);
        edit_contact_tv.setText("+91 "+Common.prefs.getString("ZenneZo_customer_contact",""));
        String username = Common.prefs.getString("ZenneZo_customer_name","");
        String email = Common.prefs.getString("ZenneZo_customer_email","");
        userName_tv.setText(username);
        email_tv.setText(email);
        customer_email.setText(email);
        customer_name.setText(username);


    }

    //Get address details
    public void getAddressDetails() {
        // The request is made only when PlayServiceUtils reports an active connection. Otherwise
        // the method returns with no message.
        PlayServiceUtils playService = new PlayServiceUtils(
                activity.getApplicationContext(), activity);
        if (playService.IsInternetActive()) {
            // This relaxes StrictMode for the calling thread. The request itself still runs in
            // doInBackground.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            class SendPostReqAsyncTask extends AsyncTask<String, Void, JSONObject> {
                @Override
                protected void onPreExecute() {
                    progressd = ProgressDialog.show(activity, "", "Verifying details...", true);
                }

                @Override
                protected JSONObject doInBackground(String... params) {
                    // AsyncTask reuses its worker threads, and Looper.prepare throws if the thread
                    // already has a Looper. The null check means it is prepared only once per
                    // thread.
                    if (Looper.myLooper() == null)
                        Looper.prepare();
                    // The query carries the stored contact, the typed code, app and device ids,
                    // the trimmed name, the version and the trimmed email. The stored values and
                    // the typed code are URL-encoded; the ids and the version are not.
                    String url = "https://backend.example/api/v2/check_otp_sync_address/?username="+
                            URLEncoder.encode(Common.prefs.getString("ZenneZo_customer_contact", ""))+ "&otp="+
                            URLEncoder.encode(otp.getText().toString())+ "&app_id="+ Common.get_app_id()+ "&device_id="+
                            Common.get_device_id()+ "&name="+ URLEncoder.encode(Common.prefs.
                            getString("ZenneZo_customer_name", "").trim())+ "&app_version="+
                            Common.current_version+ "&email="+ URLEncoder.encode(Common.prefs.getString("ZenneZo_customer_email","").trim());
                    JSONParser jParser = new JSONParser();
                    JSONObject json = jParser.getJSONFromUrl(url);
                    return json;
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    super.onPostExecute(result);
                    // A null result means the request failed and is reported as a connection
                    // error. A JSONException from update_data, such as a reply without "fields" or
                    // "api_key", is reported as a wrong code. Because the addresses are stored
                    // before "api_key" is read, a reply with fields but no key still saves the
                    // addresses.
                    if(result!=null){
                        try {
                            update_data(result);
                        } catch (JSONException e) {
                            progressd.dismiss();
                            Crouton.makeText(activity, "OTP is not Correct", Style.ALERT, (ViewGroup) rootView).show();
                            e.printStackTrace();
                        }
                    } else {
                        progressd.dismiss();
                        Crouton.makeText(activity, "Connection Error", Style.ALERT, (ViewGroup) rootView).show();
                    }
                }
            }
            SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
            sendPostReqAsyncTask.execute();
        }
    }

    /**
     * Used by update_data to hide the soft keyboard from the view that has focus once the reply
     * arrives.
     */
    private void hiddenKeyboard(View v) {
        InputMethodManager keyboard = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * Each object in "fields" is stored through SaveUserAddress, then the key is committed, the
     * dialog is closed and verify_fragment chooses the next screen. For example,
     * {"fields":[{"address":"A","landmark":"B","location_show":"C"}],"api_key":"k"} stores the
     * entry "A:::B:::C" and sets "User_apikey" to "k".
     */
    public void update_data(JSONObject json) throws JSONException {
        View view = activity.getCurrentFocus();
        if (view != null) {
            hiddenKeyboard(view);
        }
        JSONArray address = json.getJSONArray("fields");
        for ( int i=0;i<address.length();i++){
            JSONObject json_item = address.getJSONObject(i);
            String address1 = json_item.getString("address");
            String address2 = json_item.getString("landmark");
            String address3 = json_item.getString("location_show");
            SaveUserAddress(address1, address2, address3);
        }
        String api_key = json.getString("api_key");
        Common.editor.putString("User_apikey", api_key);
        Common.editor.commit();
        progressd.dismiss();
        verify_fragment();
    }

    private void verify_fragment() {
        // The activity's opened_fragment decides the next screen. A value of 1 opens past orders
        // and 2 opens order status, each replacing this fragment in frame_container. Any other
        // value keeps the profile and shows either the address list or the empty editor.
        if (MainCategoryActivity.opened_fragment == 1) {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = new PastOrdersFragment();
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
            MainCategoryActivity.titleTextView.setText("Past Orders");
        }else if (MainCategoryActivity.opened_fragment == 2) {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = new OrderStatusFragment();
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
            MainCategoryActivity.titleTextView.setText("Order Status");
        } else {
            // This empties the old list, which the current adapter still holds until setAdapter
            // below replaces it.
            mAddressList.removeAll(mAddressList);
            mAddressList = new ArrayList<String>(Arrays.asList(Common.get_addresses()));
            valueAdapter = new Address_list_adapter(mAddressList,
                    activity, activity);
            mAddressLv.setAdapter(valueAdapter);
            otp_layout.startAnimation(LeftOut);
            otp_layout.setVisibility(View.GONE);
            // With no stored addresses, the new-address editor opens with save-address shown.
            // withReplaceAddress is untouched here, so a save adds or replaces depending on what
            // it held before.
            if(mAddressList.size()==0) {
                MainCategoryActivity.menuItem_save_address.setVisible(true);
                customer_newaddress_layout.setVisibility(View.VISIBLE);
                MainCategoryActivity.titleTextView.setText("Profile");
                otp_layout.setVisibility(View.GONE);
            }else {
                customer_address_layout.setVisibility(View.VISIBLE);
                MainCategoryActivity.titleTextView.setText("Profile");
                otp_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The duplicate check ignores case and compares whole entries. For example, with "a:::b:::c"
     * stored, adding "A:::B:::C" changes nothing, while "x:::y:::z" makes the string
     * "a:::b:::c;;;x:::y:::z". With nothing stored, the split gives one empty string, which never
     * matches, and the entry becomes the whole string. "AddressDataFetched" is set to "1" even
     * when nothing was added.
     */
    public static void SaveUserAddress(String address1, String address2, String address3) {
        String address = address1 + ":::" + address2 + ":::" + address3;
        String prev_addresses = Common.prefs.getString("ZenneZo_customer_addresses", "");
        String[] prev_addresses_array = prev_addresses.split(";;;");
        boolean is_exist = false;
        for (int i = 0; i < prev_addresses_array.length; i++) {
            if (prev_addresses_array[i].toLowerCase().equals(address.toLowerCase())) {
                is_exist = true;
                break;
            }
        }
        if (is_exist == false) {
            if (prev_addresses.equals("")) {
                prev_addresses = address;
            } else {
                prev_addresses += ";;;" + address;
            }
        }
        Common.editor.putString("ZenneZo_customer_addresses", prev_addresses);
        Common.editor.putString("AddressDataFetched", "1");
        Common.editor.commit();
    }

    /**
     * On first send, the details panel is swapped for the code panel and the menu items are
     * hidden, with no dialog. On resend, only a progress dialog shows. When online, the countdown
     * starts right after the request is queued, before any reply. When offline, the resend path
     * closes its dialog and shows the button again, while the first-send path stays on the code
     * panel with the message.
     */
    public static void get_otp(final boolean first_time_send) {
        /** Sending OTP option layout **/
        if (first_time_send) {
            customer_info_layout.startAnimation(LeftOut);
            customer_info_layout.setVisibility(View.GONE);
            otp_layout.startAnimation(RightIn);
            otp_layout.setVisibility(View.VISIBLE);
            MainCategoryActivity.menuItem_save_address.setVisible(false);
            MainCategoryActivity.menuItem_save.setVisible(false);
            MainCategoryActivity.menuItem_next.setVisible(false);
        }else {
            progressd = ProgressDialog.show(activity, "", "Resending OTP...", true);
        }
        PlayServiceUtils playService = new PlayServiceUtils(
                activity.getApplicationContext(), activity);
        if (playService.IsInternetActive()) {
            /** REQUEST THE OTP FROM THE SERVER **/
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {
                @Override
                protected void onPreExecute() {
                    // This runs on the UI thread before the request and shows the stored number
                    // the code is sent to.
                    mob_number.setText("+91-" + Common.prefs.getString("ZenneZo_customer_contact", ""));
                    MainCategoryActivity.titleTextView.setText("Verifying Details");
                }

                @Override
                protected String doInBackground(String... params) {
                    if (Looper.myLooper() == null)
                        Looper.prepare();
                    String s = "";
                    try {
                        String url = "https://backend.example/api/v2/get_otp/";
                        PlayServiceUtils playService = new PlayServiceUtils(activity.getApplicationContext(), activity);
                        HttpClient client = new DefaultHttpClient();
                        HttpPost post = new HttpPost(url);
                        // All six form fields are read from preferences when the task runs, not
                        // from the on-screen fields.
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        nameValuePairs.add(new BasicNameValuePair("name", Common.prefs.getString("ZenneZo_customer_name", "")));
                        nameValuePairs.add(new BasicNameValuePair("username", Common.prefs.getString("ZenneZo_customer_contact", "")));
                        nameValuePairs.add(new BasicNameValuePair("email", Common.prefs.getString("ZenneZo_customer_email", "")));
                        nameValuePairs.add(new BasicNameValuePair("app_version", Integer.toString(Common.current_version)));
                        nameValuePairs.add(new BasicNameValuePair("app_id", Common.get_app_id()));
                        nameValuePairs.add(new BasicNameValuePair("device_id", Common.get_device_id()));
                        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        HttpResponse response = client.execute(post);
                        s = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    return s;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // Success is any response containing "Done". An IOException leaves the result
                    // as "", which never matches; a failure closes the resend dialog and says so.
                    if (result.contains("Done")) {
                        // The "otp_verified" flag is set as soon as the server reports the send as
                        // done. Whether the code is right is only known when getAddressDetails
                        // gets its reply.
                        Common.editor.putString("otp_verified", "true");
                        Common.editor.commit();
                        // Only the resend path opened a progress dialog, so only that path closes
                        // it here. It also starts another countdown, on top of the one started
                        // when the request was sent.
                        if (!first_time_send) {
                            progressd.dismiss();
                            start_countdown();
                            Crouton.makeText(activity, "OTP has been Resend", Style.INFO, (ViewGroup) rootView).show();

                        }
                    } else {
                        if (!first_time_send)
                            progressd.dismiss();
                        Crouton.makeText(activity, "Connection Error", Style.ALERT, (ViewGroup) rootView).show();
                    }
                }
            }
            SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
            sendPostReqAsyncTask.execute();
            start_countdown();
        } else {
            /** ASKING FOR TURNING THE INTERNET ON **/
            Crouton.makeText(activity, "No Active Internet", Style.ALERT, (ViewGroup) rootView).show();
            if (!first_time_send) {
                progressd.dismiss();
                btn_otp_resend.setVisibility(View.VISIBLE);
            }
        }
    }

}
