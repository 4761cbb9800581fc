package com.zennezo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Drawer page 5: the shop's contact details, as the layout gives them.
 */
public class ContactUsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contact_us,
				container, false);
		// Lets the host activity recompute menu items for this page, which hides edit and next.
		getActivity().invalidateOptionsMenu();
		return rootView;
	}
}
