/*
 * Adds its own set of selected contact IDs on top of ContactAdapter. getView lets the superclass
 * bind the row, then paints it blue with black text if the contact is selected, or black with
 * white text if not. Because the colours come from this set and not from the view, recycled rows
 * show the right selection. CreateConferenceActivity toggles this set on each tap, alongside its
 * own map.
 */
package com.callenia.tokonda.android.communicator.activities.adapters;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.service.entities.Contact;

import java.util.HashMap;

public class ConferenceContactAdapter extends ContactAdapter {
	/** This one is to lock the selection and prevent its duplication	*/
	private HashMap<String, Contact> selected = new HashMap<String, Contact>();
	
	/**
	 * Calling this twice for the same contact restores the previous state.
	 */
	public void toggleSelectContact(final Contact c) {
		if (selected.containsKey(c.getId()))
			selected.remove(c.getId());
		else
			selected.put(c.getId(), c);
	}
	
	/**
	 * Constructs the contact adapter from another adapter
	 * @param adapter ContactAdapter
	 */
	public ConferenceContactAdapter(final ContactAdapter adapter) {
		super(adapter);
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// Fill the views in
		Contact c = values.get(position);
		if (c != null) {
			// Get icon
			ImageView stateIcon = (ImageView) v.findViewById(R.id.contact_list_item_state_icon);
			
			// Set display name color
			TextView displayName = (TextView) v.findViewById(R.id.contact_list_item_displayName);
			displayName.setTextColor(context.getResources().getColor(android.R.color.secondary_text_dark));
			
			// Every colour is set in both branches, so a recycled row never keeps the previous
			// contact's highlight.
			if (selected.containsKey(c.getId())) {
				v.setBackgroundColor(Color.parseColor("#0099CC"));
				stateIcon.setBackgroundColor(Color.parseColor("#0099CC"));
				displayName.setBackgroundColor(Color.parseColor("#0099CC"));
				displayName.setTextColor(Color.BLACK);
			} else {
				v.setBackgroundColor(context.getResources().getColor(android.R.color.black));
				stateIcon.setBackgroundColor(context.getResources().getColor(android.R.color.black));
				displayName.setBackgroundColor(context.getResources().getColor(android.R.color.black));
				displayName.setTextColor(context.getResources().getColor(android.R.color.white));
			}
		}
		return v;
	}
}
