/*
 * Binds each stored notification string to a list row. getView parses the entry as JSON and fills
 * the message and the formatted arrival time into the row, and a ViewHolder kept in the view's tag
 * saves the view lookups when rows are recycled.
 */
package com.obvivo.zennezo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennezo.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One row per stored notification (a JSON object {"time", "message"}, see Common): the message
 * and the date it arrived.
 */
public class Notification_list_adapter extends BaseAdapter {

	private ArrayList<String> mStringList = new ArrayList<String>();
	private LayoutInflater mInflater;

	public Notification_list_adapter(ArrayList<String> data, Context context) {
		// The caller's list itself is kept, so entries the caller adds show up after
		// notifyDataSetChanged.
		this.mStringList = data;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mStringList.size();
	}

	@Override
	public Object getItem(int position) {
		return mStringList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		TextView message, date;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.notification_list_item, null);
			holder = new ViewHolder();
			holder.message = (TextView) convertView.findViewById(R.id.notification_message);
			holder.date = (TextView) convertView.findViewById(R.id.notification_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Built on each bind; it gives a 12-hour clock with an AM/PM marker in the device's
		// default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a");
		// An entry that is not JSON, or lacks either key, is only logged, and the row keeps the
		// texts its view already had.
		try {
			JSONObject notification = new JSONObject(mStringList.get(position));
			holder.message.setText(notification.getString("message"));
			// "time" holds epoch milliseconds, which is what new Date(long) expects.
			holder.date.setText(sdf.format(new Date(notification.getLong("time"))));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
