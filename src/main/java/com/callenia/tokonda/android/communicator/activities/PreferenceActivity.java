package com.callenia.tokonda.android.communicator.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.communicator.CommunicatorKernel;
import com.callenia.tokonda.android.plugins.CommunicatorPlugin;

/**
 * The communicator's settings, kept in the "communicator" preferences that
 * TokondaService reads: workInBackground, notification_vibrate and
 * notification_ringtone_uri. Leaving it other than by back asks the plugin for
 * the persistent notification, as the app's other screens do.
 */
public class PreferenceActivity extends SherlockPreferenceActivity {

	boolean isReturning = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("communicator");
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onBackPressed() {
		isReturning = true;
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		if (!isReturning)
			((CommunicatorPlugin) CommunicatorKernel.getInstance(this).getPlugin()).setPersistentNotification();
		super.onPause();
	}
}
