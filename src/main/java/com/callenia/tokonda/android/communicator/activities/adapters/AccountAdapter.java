/*
 * Draws each Account as a list row with a state icon for its protocol, the account name and an
 * optional description. Rows are reused through convertView, so each field is set again on every
 * bind. The description is shown only when it is non-empty and the kernel reports that the
 * account's protocol supports descriptions.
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
import com.callenia.tokonda.android.communicator.CommunicatorKernel;
import com.callenia.tokonda.android.service.entities.Account;
import com.callenia.tokonda.android.service.entities.Status;

import java.util.List;

public class AccountAdapter extends ArrayAdapter<Account> {
	private Context context;
	private List<Account> values;

	/**
	 * Account list item adapter
	 * @param context
	 * @param values
	 */
	public AccountAdapter(Context context, List<Account> values) {
		// The adapter keeps the same list the superclass holds, and getView reads rows straight
		// from it.
		super(context, R.layout.communicator_account_list_item, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null root drops the layout parameters of the row's root element.
			v = vi.inflate(R.layout.communicator_account_list_item, null);
		}
		// Fill the views in
		Account a = values.get(position);
		// Each row carries its Account as its tag, so click handlers can read the account from the
		// view.
		v.setTag(a);
		if (a != null) {
			// Set icon
			ImageView stateIcon = (ImageView) v.findViewById(R.id.account_list_item_protocol_icon);
			stateIcon.setImageResource(new Status(a.getState(), a.getProtocol()).getStatusIconDrawableId());
			// Set display name
			TextView displayName = (TextView) v.findViewById(R.id.account_list_item_name);
			displayName.setText(a.getAccountName());
			displayName.setSelected(true);
			// Set description
			TextView desc = (TextView) v.findViewById(R.id.account_list_item_desc);
			CommunicatorKernel kernel = CommunicatorKernel.getInstance(context);
			
			// getDescription must not return null, since equals is called on it. An empty
			// description hides the line even for protocols that support descriptions.
			if (!a.getDescription().equals("") && kernel.getProtocolDetails(a.getProtocol()).getDescriptionSupported()) {
				desc.setVisibility(TextView.VISIBLE);
				desc.setText(a.getDescription());
				desc.setSelected(true);
			} else {
				// This is set explicitly because a recycled row may still show the previous
				// account's description.
				desc.setVisibility(TextView.GONE);
			}
		}
		return v;
	}
}
