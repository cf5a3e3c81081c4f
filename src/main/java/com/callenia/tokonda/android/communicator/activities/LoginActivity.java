/*
 * A form that takes a login and password. Save stores them in the private "communicator"
 * SharedPreferences, together with a loginDataSaved flag, and returns them to the caller as
 * RESULT_OK extras. Cancel returns RESULT_CANCELED. mapViews wires both buttons after the layout
 * is set.
 */
package com.callenia.tokonda.android.communicator.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.callenia.tokinfodroid.R;

public class LoginActivity extends SherlockActivity {
	/** Login Activity tag */
	private static final String TAG = "LoginActivity";
	/** Set when leaving back via the back button */
	private boolean isReturning = false;
	/** Login and password fields */
	private EditText loginEditText, passEditText;
	/** Buttons */
	private Button saveButton, cancelButton;
	/**
	 * Save button has been tapped
	 */
	private View.OnClickListener saveListener =  new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Save login and password
			String login = loginEditText.getText().toString();
			String pass = passEditText.getText().toString();
			
			// The values are stored under "login" and "password", with loginDataSaved set to true.
			// commit writes them synchronously before the activity finishes.
			SharedPreferences storage = getSharedPreferences("communicator", MODE_PRIVATE);
			SharedPreferences.Editor editor = storage.edit();
			editor.putString("login", login);
			editor.putString("password", pass);
			editor.putBoolean("loginDataSaved", true);
			editor.commit();
			// Return
			Intent in = new Intent();
			// The result extras use the key "pass", which differs from the "password" key used in
			// preferences, so callers must read "login" and "pass".
			in.putExtra("login", login);
			in.putExtra("pass", pass);
			setResult(RESULT_OK, in);
			finish();
		}
	};
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing without setResult leaves the result code at RESULT_CANCELED for the
			// caller.
			finish();
			break;
		}
		return false;
	}
	
	/**
	 * On activity create sets up the login form
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.communicator_login);
		mapViews();
	}
	
	/**
	 * Marks the activity as returning before going back
	 */
	@Override
	public void onBackPressed() {
		isReturning = true;
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void mapViews() {
		// findViewById only finds these views because onCreate calls setContentView first.
		loginEditText = (EditText) findViewById(R.id.communicator_login_edit);
		passEditText = (EditText) findViewById(R.id.communicator_password_edit);
		saveButton = (Button) findViewById(R.id.comm_login_save);
		cancelButton = (Button) findViewById(R.id.comm_login_cancel);
		saveButton.setOnClickListener(saveListener);
		cancelButton.setOnClickListener(cancelListener);
	}
}
