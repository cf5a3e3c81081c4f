/*
 * Supplies rows for a list of Status values. The closed view and the dropdown use the same row,
 * built by getDropDownView: the state icon pinned to the left and a localized state name.
 * getStateName maps BUSY, INVISIBLE, OFFLINE and ONLINE to string resources; any other state gives
 * an empty label.
 */
package com.callenia.tokonda.android.communicator.activities.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.service.entities.State;
import com.callenia.tokonda.android.service.entities.Status;

import java.util.List;

public class AccountStateAdapter extends ArrayAdapter<Status> {
	private Context context;
	private List<Status> values;

	/**
	 * Account state list item adapter
	 * @param context
	 * @param values
	 */
	public AccountStateAdapter(Context context, List<Status> values) {
		super(context, R.layout.communicator_account_list_item_state, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Sending the closed view to getDropDownView makes the selected item look the same as a
		// dropdown row.
		return getDropDownView(position, convertView, parent);
	}
	
	@Override
	public View getDropDownView (int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.communicator_account_list_item_state, null);
		}
		// Fill the views in
		Status s = values.get(position);
		v.setTag(s);
		if (s != null) {
			// Set state icon
			ImageView im = (ImageView) v.findViewById(R.id.account_item_state_icon);
			im.setImageResource(s.getStatusIconDrawableId());
			// Align icon to the parent's left
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) im.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			im.setLayoutParams(params);
			// Set state name
			TextView tv = (TextView) v.findViewById(R.id.account_list_item_state_name);
			tv.setText(getStateName(s.getState()));
			
		}
		
		return v;
	}
	
	/**
	 * Gets internationalized state name
	 * @param state - State
	 * @return String
	 */
	private String getStateName(State state) {
		Resources res = context.getResources();
		// A null state would throw NullPointerException here, because switching on an enum reads
		// its ordinal.
		switch (state) {
		case BUSY:
			return res.getString(R.string.busy);
		case INVISIBLE:
			return res.getString(R.string.invisible);
		case OFFLINE:
			return res.getString(R.string.offline);
		case ONLINE:
			return res.getString(R.string.online);
		}
		// Reached for any State constant not listed above, which then shows an empty label.
		return "";
	}
}
