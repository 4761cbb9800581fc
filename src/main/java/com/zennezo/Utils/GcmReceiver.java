package com.zennezo.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennezo.Common;
import com.zennezo.MainCategoryActivity;
import com.zennezo.OrderStatusFragment;

/**
 * Receives GCM pushes (com.google.android.c2dm.intent.RECEIVE). The extra "message" is stored as
 * a notification. A push that also carries "order_id" is about that order: "popup" becomes "1"
 * and "order_id" the order's id, which OrderFragment and OrderStatusFragment read to ask whether
 * it was delivered; an open Order Status page is refreshed at once.
 */
public class GcmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The app may not be running: this sets up Common.prefs and Common.editor.
		new PlayServiceUtils(context, null);

		String message = intent.getStringExtra("message");
		if (message == null) {
			return;
		}
		Common.save_notification(message);

		String order_id = intent.getStringExtra("order_id");
		if (order_id != null && !order_id.equals("")) {
			Common.editor.putString("popup", "1");
			Common.editor.putString("order_id", order_id);
			Common.editor.commit();
			if (MainCategoryActivity.opened_fragment == 2 && MainCategoryActivity.activity != null) {
				OrderStatusFragment.refresh();
			}
		}
	}
}
