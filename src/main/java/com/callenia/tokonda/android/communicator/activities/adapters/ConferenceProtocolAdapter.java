/*
 * Shows Account items in a spinner as a row with the account name and a state icon for the
 * account's protocol. The closed view and the dropdown rows both come from getDropDownView.
 * CreateConferenceActivity replaces the whole adapter whenever the set of fitting accounts
 * changes.
 */
package com.callenia.tokonda.android.communicator.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.service.entities.Account;
import com.callenia.tokonda.android.service.entities.Status;

import java.util.List;

public class ConferenceProtocolAdapter extends ArrayAdapter<Account> {
	private Context context;
	private List<Account> values;

	/**
	 * Conference protocol list item adapter
	 * @param context Context - activity to show in
	 * @param values list to show
	 */
	public ConferenceProtocolAdapter(Context context, List<Account> values) {
		super(context, R.layout.communicator_generic_list_item, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Sending the closed view to getDropDownView makes the selected account look the same as
		// its dropdown row.
		return getDropDownView(position, convertView, parent);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		// Inflating against the parent with attachToRoot false keeps the row's layout parameters
		// without adding the row to the parent.
		if (convertView == null)
			v=li.inflate(R.layout.communicator_generic_list_item, parent, false);
		else
			v = convertView;
		
		Account a = values.get(position);
		if (a != null) {
			// The generic row layout reuses the contact_list_item view IDs for the label and the
			// icon.
			TextView label = (TextView) v.findViewById(R.id.contact_list_item_displayName);
			label.setText(a.getAccountName());
			ImageView im = (ImageView) v.findViewById(R.id.contact_list_item_state_icon);
			im.setImageDrawable(context.getResources().getDrawable(new Status(a.getState(), a.getProtocol()).getStatusIconDrawableId()));
		}
		return v;
	}
}
