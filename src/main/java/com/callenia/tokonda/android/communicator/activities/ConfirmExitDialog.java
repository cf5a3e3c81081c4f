/*
 * Asks whether to keep the communicator running in the background or shut it down, and stores the
 * answer in the private "communicator" preferences. onCreate opens the preferences, and
 * onCreateView inflates the layout and wires the two buttons. Each button writes the choice,
 * dismisses the dialog and then acts on the host activity.
 */
package com.callenia.tokonda.android.communicator.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.callenia.tokinfodroid.R;

public class ConfirmExitDialog extends SherlockDialogFragment {

	private SharedPreferences prefs;
	private CheckBox rememberChoice;
	private Button runInBackground;
	private Button shutdown;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.prefs = this.getSherlockActivity().getSharedPreferences("communicator", android.content.Context.MODE_PRIVATE);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.communicator_confirm_exit_dialog, container, false);
		this.rememberChoice = (CheckBox)v.findViewById(R.id.exit_dialog_checkbox);
		this.runInBackground = (Button)v.findViewById(R.id.exit_dialog_background);
		this.shutdown = (Button)v.findViewById(R.id.exit_dialog_shutdown);
		this.getDialog().setTitle(R.string.exitDialog_title);
		this.runInBackground.setOnClickListener(this.bgButtonListener);
		this.shutdown.setOnClickListener(this.shutdownListener);
		return v;
	}
	
	/**
	 * Stores workInBackground as true, and rememberExitChoice only when the box is ticked. commit
	 * writes synchronously before the host task is moved to the back without finishing the
	 * activity.
	 */
	private View.OnClickListener bgButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences.Editor ed = ConfirmExitDialog.this.prefs.edit();
			ed.putBoolean("workInBackground", true);
			if (ConfirmExitDialog.this.rememberChoice.isChecked())
				ed.putBoolean("rememberExitChoice", true);
			ed.commit();
			ConfirmExitDialog.this.dismiss();
			ConfirmExitDialog.this.getSherlockActivity()
					.moveTaskToBack(false);
		}
	};
	
	/**
	 * Works like the background button but stores false and finishes the host activity. Neither
	 * button ever writes rememberExitChoice as false, so an unticked box leaves any earlier stored
	 * value unchanged.
	 */
	private View.OnClickListener shutdownListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences.Editor ed = ConfirmExitDialog.this.prefs.edit();
			ed.putBoolean("workInBackground", false);
			if (ConfirmExitDialog.this.rememberChoice.isChecked())
				ed.putBoolean("rememberExitChoice", true);
			ed.commit();
			ConfirmExitDialog.this.dismiss();
			ConfirmExitDialog.this.getSherlockActivity().finish();
		}
	};
}
