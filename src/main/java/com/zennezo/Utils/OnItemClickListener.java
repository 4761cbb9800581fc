/*
 * Callback receiving the clicked view and its position in the list.
 */
package com.zennezo.Utils;

import android.view.View;

public interface OnItemClickListener {
    public void onItemClick(View view, int position);
}
