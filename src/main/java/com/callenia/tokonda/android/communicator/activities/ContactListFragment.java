/*
 * Shows the kernel's shared contact adapter as a list with a text filter, and opens a chat when a
 * contact is tapped. onCreate takes the CommunicatorKernel singleton and registers an observer on
 * the adapter. onCreateView builds the filter row and hands the empty-list text and progress
 * circle to the kernel, and onActivityCreated sets the adapter. Tapping a contact with buddies
 * starts ChatActivity with its id under "contact-id"; a contact without buddies only gets an error
 * toast.
 */
package com.callenia.tokonda.android.communicator.activities;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.communicator.CommunicatorKernel;
import com.callenia.tokonda.android.plugins.CommunicatorPlugin;
import com.callenia.tokonda.android.service.entities.Contact;

public class ContactListFragment extends SherlockListFragment {
	EditText filterBox;
	Button eraseButton;

	private final String TAG = "ContactListFragment";
	CommunicatorKernel kernel;

	DataSetObserver contactListObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();

		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list uses the kernel's adapter itself, so any filter set below stays on that shared
		// adapter.
		kernel = CommunicatorKernel.getInstance(getActivity());
		setListAdapter(kernel.getContactAdapter());
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onCreate(Bundle s) {
		super.onCreate(s);
		// kernel must be set here because onCreateView, which runs before onActivityCreated,
		// already uses it.
		kernel = CommunicatorKernel.getInstance(getActivity());
		kernel.getContactAdapter().registerDataSetObserver(contactListObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		kernel.getContactAdapter().unregisterDataSetObserver(contactListObserver);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent(getActivity().getApplicationContext(),
				ChatActivity.class);
		Contact c = (Contact) getListAdapter().getItem(position);
		if (c.getBuddies().size() > 0) {
			((CommunicatorPlugin)kernel.getPlugin()).setChildActivityPending(true);
			i.putExtra("contact-id", c.getId());
			startActivity(i);
		} else {
			Toast.makeText(getSherlockActivity(),
					getResources().getString(R.string.errContactNoBuddies),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.communicator_contact_list, null);
		filterBox = (EditText) v.findViewById(R.id.filter_box);
		filterBox.addTextChangedListener(filterBoxWatcher);
		eraseButton = (Button) v.findViewById(R.id.filter_box_erase);
		eraseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterBox.setText("");
			}
		});
		TextView emptyText = (TextView) v
				.findViewById(R.id.communicator_contact_list_empty);
		// The kernel keeps these views and shows the empty text and the loading circle itself.
		kernel.registerContactListEmptyView(emptyText);
		ProgressBar circle = (ProgressBar) v.findViewById(R.id.contact_list_progress);
		kernel.registerProgressCircle(circle);
		return v;
	}

	private TextWatcher filterBoxWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every text change passes the whole current text to the shared adapter's filter.
			kernel.getContactAdapter().getFilter().filter(s);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The text is cleared while the watcher is still attached, so an empty filter reaches the
		// shared adapter. If the watcher were removed first, the last filter text would stay
		// applied when the view is rebuilt.
		filterBox.setText("");
		filterBox.removeTextChangedListener(filterBoxWatcher);
	}
}
