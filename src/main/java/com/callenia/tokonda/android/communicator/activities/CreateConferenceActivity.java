/*
 * Builds a conference from contacts the user taps in a list, on one account that all of those
 * contacts can be reached on. Each tap toggles the contact in selectedContacts and in the list
 * adapter, then filterProtocolList narrows a copy of eligibleAccounts to accounts where every
 * selected contact has a matching buddy. onResume must run prepareAccountSelect before any
 * filtering, because that is where eligibleAccounts gets filled with the logged-in Tokonda and GG
 * accounts. The create menu item collects one buddy per selected contact on the chosen account and
 * hands a pending Conference to the kernel. The isReturning flag, set by the home and back paths,
 * decides whether onPause asks the plugin for a persistent notification.
 */
package com.callenia.tokonda.android.communicator.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.communicator.CommunicatorKernel;
import com.callenia.tokonda.android.communicator.activities.adapters.ConferenceContactAdapter;
import com.callenia.tokonda.android.communicator.activities.adapters.ConferenceProtocolAdapter;
import com.callenia.tokonda.android.communicator.utils.ASpinner;
import com.callenia.tokonda.android.plugins.CommunicatorPlugin;
import com.callenia.tokonda.android.service.entities.Account;
import com.callenia.tokonda.android.service.entities.Buddy;
import com.callenia.tokonda.android.service.entities.Conference;
import com.callenia.tokonda.android.service.entities.Contact;
import com.callenia.tokonda.android.service.entities.Protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CreateConferenceActivity extends SherlockActivity {
	/** CreateConferenceActivity java tag */
	private static String TAG = "CreateConferenceActivity";
	/** Currently logged in account, sharing the same protocol, multiple contacts can be chosen from */
	ASpinner accountSelect;
	/** Account adapter */
	ConferenceProtocolAdapter accountsAdapter;
	/** List of possible accounts (messengers) for setting up this conference */
	ArrayList<Account> eligibleAccounts;
	/** The list view where candidates for conference participants are shown */
	ListView candidates;
	/** Conference Contact adapter */
	ConferenceContactAdapter contactAdapter;
	/** Reference to communicator kernel */
	CommunicatorKernel kernel;
	
	/** Set when leaving back to the chat, so no persistent notification is shown on pause */
	private boolean isReturning = false;
	/** Maps contact IDs to Contact objects */
	HashMap<String, Contact> selectedContacts;
	/** Text label displayed when conference is impossible */
	TextView impossibleLabel;
	
	/**
	 * Filters eligible accounts in accountsAdapter, by choosing only those that can support
	 * all of the currently selected contacts.
	 */
	private void filterProtocolList() {
		// The accounts are copied, so removing accounts here never changes eligibleAccounts, and
		// each new tap filters again from the full list. An account is kept only if every selected
		// contact has a buddy whose login plus protocol equals the account key. With no contacts
		// selected the inner loop never runs, so every account is kept.
		ArrayList<Account> accounts = new ArrayList<Account>();
		
		// Deep copy the account list
		for (Account a: eligibleAccounts) {
			accounts.add(new Account(a));
		}
		// An explicit iterator is used because removing through it is the only way to drop
		// elements from the list while looping over it.
		for (Iterator<Account> it = accounts.iterator(); it.hasNext();) {
			Account a = it.next();
			// Check if current account can support selected buddies
			for (Contact c: selectedContacts.values()) {
				// Is buddy also connected on this messenger
				boolean accountValid = false;
				for (Buddy b: c.getBuddies()) {
					if (a.getKey().equals(b.getAccountLogin() + b.getProtocol())) {
						accountValid = true;
						break;
					}
				}
				if (!accountValid) {
					// There is no such buddy on this account!
					// remove this account
					it.remove();
					// One contact without a matching buddy is enough to drop the account, and
					// calling remove a second time for the same element would throw
					// IllegalStateException.
					break;
				}
			}
		}
		// At least one account fits, so the spinner gets the narrowed adapter and the "impossible"
		// label is hidden.
		if (accounts.size() > 0) {
			accountsAdapter = new ConferenceProtocolAdapter(this, accounts);
			accountSelect.setAdapter(accountsAdapter);
			accountSelect.setVisibility(View.VISIBLE);
			impossibleLabel.setVisibility(View.GONE);
		} else {
			// The empty adapter is kept in accountsAdapter but not attached to the spinner; its
			// count of zero is what blocks creation in onOptionsItemSelected.
			accountsAdapter = new ConferenceProtocolAdapter(this, accounts);
			accountSelect.setVisibility(View.GONE);
			impossibleLabel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.communicator_create_conference);
		// kernel must be set before mapViews, which reads the kernel's contact adapter, and
		// mapViews must run before the list gets contactAdapter.
		kernel = CommunicatorKernel.getInstance(this);
		mapViews();
		candidates.setAdapter(contactAdapter);
		candidates.setOnItemClickListener(clickListener);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void mapViews() {
		// The conference list is built from the kernel's contact adapter but keeps its own
		// selection set.
		contactAdapter = new ConferenceContactAdapter(kernel.getContactAdapter());
		candidates = (ListView) findViewById(R.id.conference_candidates_list);
		accountSelect = (ASpinner) findViewById(R.id.conference_account_select);
		selectedContacts = new HashMap<String, Contact>();
		impossibleLabel = (TextView) findViewById(R.id.conference_impossible);
	}
	
	/**
	 * A local kernel and list shadow the fields; the list is stored in eligibleAccounts only at
	 * the end, after the unfiltered adapter is attached.
	 */
	private void prepareAccountSelect() {
		CommunicatorKernel kernel = CommunicatorKernel.getInstance(this);
		ArrayList<Account> eligibleAccounts = new ArrayList<Account>();
		for (int i = 0; i < kernel.getAccountAdapter().getCount(); i++) {
			Account a = kernel.getAccountAdapter().getItem(i);
			// Only Tokonda and GG accounts can host a conference; accounts on any other protocol
			// are skipped.
			if (Protocol.TOKONDA.equals(a.getProtocol()) || Protocol.GG.equals(a.getProtocol()))
				eligibleAccounts.add(a);
		}
		accountsAdapter = new ConferenceProtocolAdapter(this, eligibleAccounts);
		accountSelect.setAdapter(accountsAdapter);
		this.eligibleAccounts = eligibleAccounts;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the settings menu
		getSupportMenuInflater().inflate(R.menu.menu_create_conference, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			isReturning = true;
			finish();
			break;
		case R.id.create_conference_menu_create:
			// Creation needs at least one fitting account and at least two contacts. For example,
			// with one contact selected, the size is 1, so only the toast is shown.
			if (accountsAdapter.getCount() > 0 && selectedContacts.size() > 1) {
				ArrayList<Buddy> buddies = new ArrayList<Buddy>();
				// The cast holds because the spinner's adapter holds only Account items.
				Account selectedAccount = (Account) accountSelect.getSelectedItem();
				
				// For each contact, only the first buddy whose login plus protocol matches the
				// account key is taken. A contact with no match adds nothing.
				for (Contact con: selectedContacts.values()) {
					for (Buddy b: con.getBuddies()) {
						if (selectedAccount.getKey().equals(b.getAccountLogin() + b.getProtocol())) {
							buddies.add(b);
							break;
						}
					}
				}
				
				// finish() here does not set isReturning, so onPause still requests the persistent
				// notification.
				final Conference c = Conference.getPendingInstance(buddies);
				kernel.createConference(c);
				this.finish();
			} else {
				Toast.makeText(this, getResources().getString(R.string.conference_contacts_impossible), Toast.LENGTH_LONG).show();
			}
			break;
		}
		// Returns false for every item, including the handled ones.
		return false;
	}
	
	/**
	 * The tapped row is recoloured at once, and both selectedContacts and the adapter's own set
	 * are toggled. Keeping the two in step is what lets ConferenceContactAdapter redraw recycled
	 * rows with the right colours.
	 */
	AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Contact c = (Contact) parent.getAdapter().getItem(position);
			
			
			// The contact is already selected, so the row is reset to black and the contact is
			// dropped before the accounts are filtered again.
			if (selectedContacts.containsKey(c.getId())) {
				// Change highlighted contact and update account selector
				TextView tv = (TextView) view.findViewById(R.id.contact_list_item_displayName);
				ImageView im = (ImageView) view.findViewById(R.id.contact_list_item_state_icon);
				
				tv.setBackgroundColor(getResources().getColor(android.R.color.black));
				tv.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
				im.setBackgroundColor(getResources().getColor(android.R.color.black));
				view.setBackgroundColor(getResources().getColor(android.R.color.black));
				
				selectedContacts.remove(c.getId());
				filterProtocolList();
				contactAdapter.toggleSelectContact(c);
			} else {
				// A new selection turns the row blue with black text, the same colours
				// ConferenceContactAdapter uses for selected rows.
				TextView tv = (TextView) view.findViewById(R.id.contact_list_item_displayName);
				ImageView im = (ImageView) view.findViewById(R.id.contact_list_item_state_icon);
				view.setBackgroundColor(Color.parseColor("#0099CC"));
				tv.setBackgroundColor(Color.parseColor("#0099CC"));
				tv.setTextColor(Color.BLACK);
				im.setBackgroundColor(Color.parseColor("#0099CC"));
				
				selectedContacts.put(c.getId(), c);
				filterProtocolList();
				contactAdapter.toggleSelectContact(c);
			}
		}
	};
	
	IcsAdapterView.OnItemSelectedListener selectionListener = new IcsAdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
			
		}

		@Override
		public void onNothingSelected(IcsAdapterView<?> parent) {
			
		}
	}; 
	
	
	/**
	 * Prepares the list of eligible accounts
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The eligible accounts are rebuilt on every resume, so accounts that log in while the
		// screen is paused are offered.
		prepareAccountSelect();
	}
	
	/**
	 * Marks the activity as returning, so no persistent notification is shown on pause
	 */
	@Override
	public void onBackPressed() {
		isReturning = true;
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		// The persistent notification is requested only when the screen is paused without leaving
		// through home or back.
		if (!isReturning)
			((CommunicatorPlugin) CommunicatorKernel.getInstance(this).getPlugin()).setPersistentNotification();
		super.onPause();
	}
}
