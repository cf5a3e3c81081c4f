/*
 * Supplies rows for a spinner of a contact's buddies, using the same layout for the closed view
 * and the drop-down. Each row shows a state icon, built from the buddy's state and protocol, and
 * the buddy's display name.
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
import com.callenia.tokonda.android.service.entities.Buddy;
import com.callenia.tokonda.android.service.entities.Status;

import java.util.List;

/**
 * Buddies of a contact, for choosing the one to talk through: each row shows
 * the buddy's state icon and name.
 */
public class ContactBuddiesAdapter extends ArrayAdapter<Buddy> {
	private Context context;
	/**
	 * The list also handed to the superclass; rows are read from it directly by position.
	 */
	private List<Buddy> values;

	public ContactBuddiesAdapter(Context context, List<Buddy> buddies) {
		super(context, R.layout.communicator_chat_buddy_item, buddies);
		this.context = context;
		this.values = buddies;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The closed spinner shows the same row as its drop-down.
		return getDropDownView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Recycles convertView when given and inflates a row only when there is none.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.communicator_chat_buddy_item, null);
		}
		Buddy b = values.get(position);
		// A null entry leaves a recycled row showing the icon and name it had before.
		if (b != null) {
			ImageView stateIcon = (ImageView) v.findViewById(R.id.buddy_select_list_item_state_icon);
			stateIcon.setImageResource(new Status(b.getState(), b.getProtocol()).getStatusIconDrawableId());
			TextView displayName = (TextView) v.findViewById(R.id.buddy_select_list_item_displayName);
			displayName.setText(b.getDisplayName());
		}
		return v;
	}
}
