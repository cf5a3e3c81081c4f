/*
 * Backs a spinner of conference buddies. The closed view always shows the same conference icon and
 * label, whatever buddy is at the position. Each dropdown row shows a buddy's state icon, chosen
 * by its state and protocol, and the display name of its parent contact.
 */
package com.callenia.tokonda.android.communicator.activities.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.service.entities.Buddy;
import com.callenia.tokonda.android.service.entities.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Special adapter for conference buddies. Features single View for dropdown and list
 * mode
 *
 */
public class ConferenceBuddiesAdapter extends ArrayAdapter<Buddy> {
	/** Context activity	*/
	private Context context;
	/** List to show in the spinner	*/
	private ArrayList<Buddy> values;

	/**
	 * Conference buddies list item adapter
	 * @param context
	 * @param buddies
	 */
	public ConferenceBuddiesAdapter(Context context, List<Buddy> buddies) {
		super(context, R.layout.communicator_chat_buddy_item, buddies);
		this.context = context;
		// The cast needs the list passed in to be an ArrayList, otherwise the constructor throws
		// ClassCastException.
		this.values = (ArrayList<Buddy>) buddies;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.communicator_chat_buddy_item, null);
		}
		// Fill the views in
		Buddy b = values.get(position);
		if (b != null) {
			// Set icon
			ImageView stateIcon = (ImageView) v.findViewById(R.id.buddy_select_list_item_state_icon);
			stateIcon.setImageResource(new Status(b.getState(), b.getProtocol()).getStatusIconDrawableId());
			// Set display name
			TextView displayName = (TextView) v.findViewById(R.id.buddy_select_list_item_displayName);
			// The name comes from the buddy's parent contact, so each buddy must have one set.
			displayName.setText(b.getParentContact().getDisplayName());
		}
		return v;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh layout is built on every call, ignoring convertView and position, so the closed
		// spinner looks the same whichever buddy is selected.
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.HORIZONTAL);
		// Add image & text
		ImageView im = new ImageView(context);
		im.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_status_conf));
		TextView tv = new TextView(context);
		// The label fills the remaining width and is centred vertically against the icon.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		tv.setLayoutParams(params);
		tv.setText(context.getResources().getString(R.string.conference));
		l.addView(im);
		l.addView(tv);
		return l;
		
	}
}
