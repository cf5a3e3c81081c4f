/*
 * Runs the communicator's main screen and ties it to the background service. onCreate fills two
 * lists from the shared kernel's adapters, adds the contacts fragment, builds three tabs that show
 * or hide those views, and binds the service. When the service connects, its binder goes to the
 * kernel along with a new CommunicatorPlugin, and a credentials prompt follows if nobody is logged
 * in. onResume and onPause use the plugin's child-activity flag to decide whether leaving the
 * screen shows the persistent notification. The chat click listener sets that flag before it opens
 * a chat.
 */
package com.callenia.tokonda.android.communicator.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.communicator.CommunicatorKernel;
import com.callenia.tokonda.android.communicator.utils.MainActionProvider;
import com.callenia.tokonda.android.plugins.CommunicatorPlugin;
import com.callenia.tokonda.android.service.ITokondaService;
import com.callenia.tokonda.android.service.TokondaService;
import com.callenia.tokonda.android.service.entities.Account;
import com.callenia.tokonda.android.service.entities.Chat;

/**
 * The communicator's launcher screen: binds TokondaService, hands its binder
 * and the CommunicatorPlugin to the kernel and logs in. Three tabs show the
 * contacts, the chats and the accounts.
 */
public class MainActivity extends SherlockFragmentActivity {

	/**
	 * Shared kernel instance. updateContext runs in both onCreate and onResume, so the kernel
	 * holds this activity whenever it comes to the front.
	 */
	CommunicatorKernel kernel;
	/**
	 * Stays null until the service connects, so onResume and onPause skip their plugin steps
	 * before then.
	 */
	CommunicatorPlugin plugin;
	/**
	 * Set only when the options menu is created; onPause checks it for null because the menu may
	 * not exist yet.
	 */
	private MainActionProvider actions;

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast straight to the service interface, so this works only when the
			// service's onBind returns an object implementing ITokondaService in this process; any
			// other binder throws ClassCastException here.
			ITokondaService service = (ITokondaService) binder;
			kernel.setService(service);
			plugin = new CommunicatorPlugin(MainActivity.this);
			kernel.setPlugin(plugin);
			// When a running service is already logged in, for example after the screen is
			// recreated, the credentials prompt is skipped.
			if (!service.isLoggedIn()) {
				kernel.acquireCredentials();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.communicator_main);
		kernel = CommunicatorKernel.getInstance(this);
		kernel.updateContext(this);

		ListView chatList = (ListView) findViewById(R.id.main_chat_list);
		chatList.setAdapter(kernel.getChatAdapter());
		chatList.setOnItemClickListener(chatClickListener);
		ListView accountList = (ListView) findViewById(R.id.main_account_list);
		accountList.setAdapter(kernel.getAccountAdapter());
		accountList.setOnItemClickListener(accountClickListener);
		// Adds the fragment only on first creation; on recreation the fragment manager restores
		// it, and adding it again would put a second list in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.main_contacts, new ContactListFragment()).commit();
		}

		// The chat tab uses a custom view so the kernel can show or hide its blink indicator when
		// unread messages arrive.
		View chatTab = getLayoutInflater().inflate(R.layout.communicator_chat_tab, null);
		kernel.registerBlinkingChatTab(chatTab.findViewById(R.id.chat_tab_blink));
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Each TabContent toggles one view of the same layout, so switching tabs hides one view
		// and shows another without replacing fragments.
		bar.addTab(bar.newTab().setText(R.string.tab_contacts)
				.setTabListener(new TabContent(findViewById(R.id.main_contacts))));
		bar.addTab(bar.newTab().setCustomView(chatTab).setTabListener(new TabContent(chatList)));
		bar.addTab(bar.newTab().setText(R.string.tab_accounts).setTabListener(new TabContent(accountList)));

		// BIND_AUTO_CREATE starts the service if it isn't running; the connection callback comes
		// later, so the first onResume runs with plugin still null.
		bindService(new Intent(this, TokondaService.class), connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		kernel.updateContext(this);
		kernel.setAppIsVisible(true);
		if (plugin != null) {
			// Coming back from a child screen clears the pending flag and cancels the notification
			// shown while away.
			plugin.setChildActivityPending(false);
			plugin.setNotificationAccepted(true);
			kernel.cancelNotification();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// the action menu's rows start their screens themselves: its drop-down is closed here
		if (actions != null) {
			actions.closeSpinner();
		}
		// leaving the app, not for one of its own screens: the persistent notification shows
		if (plugin != null && !plugin.isChildActivityPending() && !isFinishing()) {
			kernel.setAppIsVisible(false);
			plugin.setPersistentNotification();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService in onCreate.
		unbindService(connection);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_main, menu);
		// Kept so onPause can close the provider's drop-down.
		actions = (MainActionProvider) menu.findItem(R.id.main_menu_actions).getActionProvider();
		return true;
	}

	@Override
	public void onBackPressed() {
		// With no remembered choice, a dialog asks what to do. With a remembered choice,
		// workInBackground true sends the task to the back and keeps the service bound; false
		// finishes the activity.
		SharedPreferences prefs = getSharedPreferences("communicator", MODE_PRIVATE);
		if (!prefs.getBoolean("rememberExitChoice", false)) {
			new ConfirmExitDialog().show(getSupportFragmentManager(), "exit");
		} else if (prefs.getBoolean("workInBackground", false)) {
			moveTaskToBack(false);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the first run's account screen left without an account: nothing to show
		if (requestCode == 10 && resultCode != RESULT_OK && !kernel.isDemoMode()) {
			finish();
		}
	}

	private AdapterView.OnItemClickListener chatClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows come from the kernel's chat adapter, and the chat is reopened through its
			// contact's id.
			Chat chat = (Chat) parent.getItemAtPosition(position);
			// Set before opening so this activity's onPause treats leaving as going to one of the
			// app's own screens and shows no notification.
			plugin.setChildActivityPending(true);
			kernel.openChatByContactId(chat.getContact().getId());
		}
	};

	private AdapterView.OnItemClickListener accountClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Account a = (Account) parent.getItemAtPosition(position);
			// Opens a dialog to change the tapped account's state.
			ChangeStateDialog.newInstance(a).show(getSupportFragmentManager(), "changeState");
		}
	};

	/** Shows a tab's view while the tab is selected. */
	private static class TabContent implements ActionBar.TabListener {
		/**
		 * Shown when its tab is selected and set to GONE when the tab is unselected; reselecting
		 * leaves it visible.
		 */
		private final View content;

		TabContent(View content) {
			this.content = content;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			content.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			content.setVisibility(View.GONE);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
