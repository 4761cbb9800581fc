/*
 * Receives incoming SMS broadcasts, takes the first six-digit run from each message body and
 * treats it as a one-time code. The code is stored in a static field, typed into the OTP field of
 * the profile screen or the checkout screen depending on MainCategoryActivity.opened_fragment, and
 * that screen's submit button is clicked in code. Exceptions inside the handler are caught and
 * logged.
 */
package com.zennezo.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.zennezo.CheckoutActivity;
import com.zennezo.MainCategoryActivity;
import com.zennezo.ProfileFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IncomingSms extends BroadcastReceiver {

    /**
     * Static, so the last code found outlives the receiver instance and can be read from other
     * classes.
     */
    public static String otp_recieved;
    final SmsManager sms = SmsManager.getDefault();

    public void onReceive(Context context, Intent intent) {

        // Retrieves a map of extended data from the intent.
        final Bundle bundle = intent.getExtras();
        // The empty alternative matches anywhere, so this finds the first six consecutive digits;
        // e.g. "Your code is 123456" yields "123456".
        Pattern p = Pattern.compile("(|^)\\d{6}");
        try {

            if (bundle != null) {
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                // Each PDU is decoded and checked on its own, so every matching segment fills and
                // submits the code again.
                for (int i = 0; i < pdusObj.length; i++) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    currentMessage.getDisplayOriginatingAddress();
                    String message = currentMessage.getDisplayMessageBody();
                    if(message!=null) {
                        Matcher m = p.matcher(message);
                        if(m.find()){
                            otp_recieved = m.group(0);
                            // Fragments 1, 2 and 4 route to the profile screen; every other value
                            // goes to checkout.
                            if (MainCategoryActivity.opened_fragment == 1||MainCategoryActivity.opened_fragment == 4||MainCategoryActivity.opened_fragment == 2) {
                                ProfileFragment.otp.setText(otp_recieved);
                                ProfileFragment.otp_submit.performClick();
                            } else {
                                CheckoutActivity.otp.setText(otp_recieved);
                                CheckoutActivity.otp_submit.performClick();
                            }
                        }
                    }

                }

            }

        } catch (Exception e) {

            Log.e("SmsReceiver", "Exception smsReceiver" + e);

        }

    }
}
