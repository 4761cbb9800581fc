/*
 * Shows the stored notifications in a list, or a no-notifications view when none remain.
 * onCreateView inflates the layout, prunes old entries through Common, copies the remaining
 * strings into a static list and binds them to a new adapter. It then rebuilds the activity's
 * options menu, whose branch for this page hides the edit and next items.
 */
package com.zennezo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obvivo.zennezo.adapter.Notification_list_adapter;

import java.util.ArrayList;
import java.util.Arrays;

public class NotificationsFragment extends Fragment {
	RelativeLayout no_notifications_layout;
	RelativeLayout notifications_layout;
	private static ListView mNotificationsLv;
	/**
	 * Static, so the list and adapter outlive this fragment instance; each non-empty view creation
	 * replaces both.
	 */
	private static ArrayList<String> mNotificationsList = new ArrayList<String>();
	private static Notification_list_adapter valueAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_notifications,
				container, false);
		no_notifications_layout = (RelativeLayout) rootView.findViewById(R.id.no_notifications_layout);
		notifications_layout = (RelativeLayout) rootView.findViewById(R.id.notifications_layout);
		mNotificationsLv = (ListView)rootView.findViewById(R.id.list_view_notifications);
		// Old entries are removed first, so a list they leave empty shows the no-notifications view.
		Common.removeOldNotifications();
		// The array is read after the prune. When it is empty, the list layout keeps the
		// visibility set in the layout file and only the empty view is shown.
		if(Common.get_notifications().length==0){
			no_notifications_layout.setVisibility(View.VISIBLE);
		}else{
			mNotificationsList = new ArrayList<String>(Arrays.asList(Common.get_notifications()));
			valueAdapter = new Notification_list_adapter(mNotificationsList, getActivity().getApplicationContext());
			mNotificationsLv.setAdapter(valueAdapter);
			notifications_layout.setVisibility(View.VISIBLE);
		}
		getActivity().invalidateOptionsMenu();
		return rootView;
	}
}
