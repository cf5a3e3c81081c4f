package com.callenia.tokonda.android.communicator.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.callenia.tokinfodroid.R;

/**
 * The communicator's settings, kept in the "communicator" preferences that
 * TokondaService reads: workInBackground, notification_vibrate and
 * notification_ringtone_uri.
 */
public class PreferenceActivity extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("communicator");
		addPreferencesFromResource(R.xml.preferences);
	}
}
