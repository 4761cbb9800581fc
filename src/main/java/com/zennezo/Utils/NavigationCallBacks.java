/*
 * Callback reporting the position chosen in a navigation drawer.
 */
package com.zennezo.Utils;

public interface NavigationCallBacks {

	public void onNavigationDrawerItemSelected(int position);
}
