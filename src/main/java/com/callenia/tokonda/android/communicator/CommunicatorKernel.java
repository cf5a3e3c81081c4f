package com.callenia.tokonda.android.communicator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.communicator.activities.AddAccountActivity;
import com.callenia.tokonda.android.communicator.activities.ChatActivity;
import com.callenia.tokonda.android.communicator.activities.MainActivity;
import com.callenia.tokonda.android.communicator.activities.adapters.AccountAdapter;
import com.callenia.tokonda.android.communicator.activities.adapters.ChatAdapter;
import com.callenia.tokonda.android.communicator.activities.adapters.ContactAdapter;
import com.callenia.tokonda.android.communicator.utils.Converters;
import com.callenia.tokonda.android.communicator.utils.TokondaDatabase;
import com.callenia.tokonda.android.plugins.CommunicatorPlugin;
import com.callenia.tokonda.android.plugins.TokondaServicePlugin;
import com.callenia.tokonda.android.service.ITokondaService;
import com.callenia.tokonda.android.service.entities.Account;
import com.callenia.tokonda.android.service.entities.AccountCredentials;
import com.callenia.tokonda.android.service.entities.Buddy;
import com.callenia.tokonda.android.service.entities.Chat;
import com.callenia.tokonda.android.service.entities.Conference;
import com.callenia.tokonda.android.service.entities.ConnectionListener;
import com.callenia.tokonda.android.service.entities.Contact;
import com.callenia.tokonda.android.service.entities.Message;
import com.callenia.tokonda.android.service.entities.Protocol;
import com.callenia.tokonda.android.service.entities.ProtocolDetails;
import com.callenia.tokonda.android.service.entities.ProtocolDetailsItem;
import com.callenia.tokonda.android.service.entities.State;
import com.callenia.tokonda.android.service.entities.Status;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Communicator central class. Contains all methods related to UI management of
 * the application. Acts as an accessor to the internal structures of the main
 * Activity.
 * 
 */
public class CommunicatorKernel {

	/**
	 * Class identification string
	 */
	private final static String TAG = "CommunicatorKernel";

	/**
	 * ActionBar blinking tab indicator
	 */
	private View chatTabBlink;
	private ObjectAnimator chatTabAnim;

	/**
	 * TextView displayed if the contactListAdapter is empty
	 */
	private TextView emptyText;

	/**
	 * Circle representing background work of the application
	 */
	private ProgressBar progressCircle;

	/**
	 * Service plugin
	 */
	private CommunicatorPlugin plugin;

	/**
	 * Instance of the application's service
	 */
	private ITokondaService service;

	/**
	 * Indicator, if connection lost, or credentials still not arrived.
	 */
	private boolean connectionOut = false;

	/**
	 * Indicator if our application in foreground
	 */
	private boolean appIsVisible = true;

	/**
	 * Determine if send button is enabled
	 */
	private boolean sendButtonEnable = true;

	/**
	 * the comparator used for sorting the contact list
	 */
	private Comparator<Contact> contactComparator = new Comparator<Contact>() {
		public int compare(Contact lhs, Contact rhs) {
			int result;
			if ((lhs.getHighestState().getState()
					.equals(rhs.getHighestState().getState()))
					|| !((lhs.getHighestState().getState() == State.OFFLINE) || (rhs
							.getHighestState().getState() == State.OFFLINE))) {
				String da = lhs.getComparableDisplayName();
				String db = rhs.getComparableDisplayName();
				result = da.compareTo(db);
			} else {
				result = lhs.getHighestState().getState() == State.OFFLINE ? 1
						: rhs.getHighestState().getState() == State.OFFLINE ? -1
								: 0;
			}

			return result;
		}
	};

	/**
	 * currently visible context
	 */
	private Context context;

	/**
	 * contacts list
	 */
	private ArrayList<Contact> contactList;

	/**
	 * contact list adapter - responsible for communication between the listview
	 * and its datasource
	 */
	private ContactAdapter contactListAdapter;

	/**
	 * accounts list
	 */
	private ArrayList<Account> accountList;

	/**
	 * account list adapter - responsible for communication between the listview
	 * and its datasource
	 */
	private AccountAdapter accountListAdapter;

	/**
	 * chat list
	 */
	private ArrayList<Chat> chatList;

	/**
	 * chat list adapter - responsible for communication between the listview
	 * and its datasource
	 */
	private ChatAdapter chatAdapter;

	/**
	 * keys of Buddies mapped to corresponding Buddy objects
	 */
	private HashMap<String, Buddy> buddyMap;

	/**
	 * ids of Contacts mapped to corresponding Contact objetcs
	 */
	private HashMap<String, Contact> contactMap;

	/**
	 * Protocol objects mapped to assigned ProtocolDetails.
	 */
	private HashMap<Protocol, ProtocolDetails> protocolDetails;

	/**
	 * List of protocols for AddAccount dialog.
	 */
	private ArrayList<Protocol> protocolList;

	/**
	 * List of available conferences
	 */
	private ArrayList<Conference> conferenceList;

	/**
	 * Map of conference IDs to Conference objects
	 */
	private HashMap<String, Conference> conferenceMap;

	/**
	 * If application's demo mode is enabled
	 */
	private boolean demoMode;

	/**
	 * Stores queue of accounts awaiting merge into Tokonda main account.
	 */
	private ArrayList<Account> pendingAccounts;

	/**
	 * Holds list of chats with new, unread messages.
	 */
	private HashSet<Chat> unreadChats;

	/**
	 * instance of the kernel, only one can exist
	 */
	private static CommunicatorKernel instance;

	/**
	 * constructor - initialize main kernel variables
	 * 
	 * @param c
	 *            activity context
	 */
	private CommunicatorKernel(Context c) {
		this.context = c;
		contactList = new ArrayList<Contact>();
		contactListAdapter = new ContactAdapter(context, contactList);
		accountList = new ArrayList<Account>();
		accountListAdapter = new AccountAdapter(context, accountList);
		chatList = new ArrayList<Chat>();
		chatAdapter = new ChatAdapter(context, chatList);
		buddyMap = new HashMap<String, Buddy>();
		contactMap = new HashMap<String, Contact>();
		protocolDetails = new HashMap<Protocol, ProtocolDetails>();
		protocolList = prepareProtocolData();
		conferenceList = new ArrayList<Conference>();
		conferenceMap = new HashMap<String, Conference>();
		demoMode = false;
		pendingAccounts = new ArrayList<Account>();
		unreadChats = new HashSet<Chat>();
		connectionListener = new ConnectionListener();
	}

	ConnectionListener connectionListener;

	private CommunicatorKernel() {
	}

	/**
	 * @return the connection listener
	 */
	public ConnectionListener getConnectionListener() {
		return connectionListener;
	}

	/**
	 * Performs login operation, retrieving stored credentials from database, or
	 * fetching them from UI form, if stored data is not available.
	 */
	public void acquireCredentials() {
		SharedPreferences prefs = context.getSharedPreferences(
				"communicator", Context.MODE_PRIVATE);
		if (prefs.getBoolean("loginDataSaved", false)) {
			String login = prefs.getString("login", "");
			String pass = prefs.getString("password", "");
			service.startTransmission(login, pass, plugin);
		} else {
			TokondaDatabase db = new TokondaDatabase(context);
			db.open();
			Map<String, AccountCredentials> accountLoginData = db
					.getAccountsCredentials();
			db.close();
			if (accountLoginData.size() > 0) {
				for (AccountCredentials ac : accountLoginData.values()) {
					Account a = Converters.inflateAccountCredentials(ac,
							context);
					getPendingAccounts().add(a);
				}
				setDemoMode(true);
				service.createDemo(getDeviceName(), plugin);
			} else {
				plugin.setChildActivityPending(true);
				Intent in = new Intent(context, AddAccountActivity.class);
				in.putExtra("initialRun", true);
				((MainActivity) context).startActivityForResult(in, 10);
			}
		}

	}

	/**
	 * Adds a new chat to MainActivity's chat list
	 * 
	 * @param c
	 *            the chat object
	 */
	public void addChat(Chat c) {
		chatAdapter.add(c);
		chatAdapter.notifyDataSetChanged();
	}

	public void addConference(Conference c) {
		conferenceList.add(c);
		conferenceMap.put(c.getId(), c);
		contactMap.put(c.getId(), c);
	}

	/**
	 * Creates a chat for the given conference and adds it to the chat list.
	 * 
	 * @param c
	 *            the conference
	 * @param b
	 *            the active buddy of the chat
	 * @return the created chat
	 */
	public Chat addConferenceChat(Conference c, Buddy b) {
		Chat chat = new Chat(context, new ArrayList<Message>());
		chat.setActiveBuddy(b);
		chat.setContact(c);
		chat.setChatName(c.getDisplayName());
		c.setChat(chat);
		if (getChatAdapter().getPosition(chat) == -1) {
			addChat(chat);
		}
		return chat;
	}

	/**
	 * Puts received list to global structures.
	 * 
	 * @param pd
	 *            The received protocols details.
	 */
	public void addProtocol(ProtocolDetails pd) {
		protocolDetails.put(pd.getProtocol(), pd);
		if (accountList.size() > 0) {
			for (Account a : accountList) {
				if (a.getProtocol().equals(pd.getProtocol())) {
					a.getAdditionalInfo().put("states",
							pd.getAvailableStatusList());
					a.getAdditionalInfo().put("descriptionSupport",
							pd.getDescriptionSupported());
				}
			}
		}
	}

	/**
	 * Add newly logged account to UI structures
	 * 
	 * @param a
	 *            the account to add
	 */
	public void addToAccountList(Account a) {
		if (protocolDetails.size() > 0) {
			ProtocolDetails pd = protocolDetails.get(a.getProtocol());
			a.getAdditionalInfo().put("states", pd.getAvailableStatusList());
			a.getAdditionalInfo().put("descriptionSupport",
					pd.getDescriptionSupported());
		}
		accountListAdapter.add(a);
	}

	/**
	 * Add Contact object to the contact list
	 * 
	 * @param c
	 *            the Contact to add
	 */
	public void addToContactList(Contact c) {
		for (Buddy b : c.getBuddies()) {
			buddyMap.put(b.getKey(), b);
		}
		contactListAdapter.add(c);
		contactMap.put(c.getId(), c);
	}

	/**
	 * Turns on blinking animation in the 2nd ActionBar tab.
	 */
	public void blinkChatTab() {
		unblinkChatTab();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ObjectAnimator anim = ObjectAnimator.ofFloat(chatTabBlink, "alpha",
					0.6f);
			anim.setDuration(1000L);
			anim.setRepeatMode(ObjectAnimator.REVERSE);
			anim.setRepeatCount(ObjectAnimator.INFINITE);
			chatTabBlink.setVisibility(View.VISIBLE);
			anim.start();
			chatTabAnim = anim;
		} else {
			chatTabBlink.setVisibility(View.VISIBLE);

			AlphaAnimation anim = new AlphaAnimation(0.0f, 0.6f);
			anim.setDuration(1000L);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(Animation.INFINITE);
			chatTabBlink.startAnimation(anim);
		}
	}

	/**
	 * Asks the service to cancel its status notification
	 */
	public void cancelNotification() {
		service.cancelNotification();
	}

	/**
	 * Changes the state of every account supporting the given status; shows a
	 * message for accounts that do not support it.
	 * 
	 * @param s
	 *            status to set
	 */
	public void changeAllAccountsState(Status s) {
		for (Account a : accountList) {
			boolean changed = false;
			Status[] states = (Status[]) a.getAdditionalInfo().get("states");
			for (int i = 0; i < states.length; i++) {
				if (s.getState().equals(states[i].getState())) {
					sendStatusChange(a, s);
					changed = true;
					break;
				}
			}
			if (!changed) {
				Resources res = context.getResources();
				StringBuilder sb = new StringBuilder(
						res.getString(R.string.accountStateUnchanged_1));
				sb.append(" ").append(a.getAccountName()).append(" (")
						.append(res.getString(Converters.resourceFromProtocol(a
								.getProtocol())))
						.append(") ")
						.append(res.getString(R.string.accountStateUnchanged_2))
						.append(" ")
						.append(res.getString(Converters.resourceFromState(s
								.getState())))
						.append(" ")
						.append(res.getString(R.string.accountStateUnchanged_3));
				Toast.makeText(context, sb.toString(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Clears all locally held accounts, contacts, chats and conferences on the
	 * UI thread.
	 */
	public void clearLocalData() {
		if (context != null) {
			if (context instanceof MainActivity) {
				((MainActivity)context).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						accountListAdapter.clear();
						accountList.clear();
						contactListAdapter.clear();
						contactList.clear();
						contactMap.clear();
						buddyMap.clear();
						chatAdapter.clear();
						chatList.clear();
						unreadChats.clear();
						refreshChatList();
						conferenceList.clear();
						conferenceMap.clear();
					}					
				});
			}
		}
	}

	/**
	 * method used in demo mode, to confirm that imported account data has been
	 * processed and is no longer needed by service
	 */
	public void confirmAccountImport() {
		service.confirmAccountImport();
	}

	/**
	 * send the "mark seen" notification to the service
	 * 
	 * @param chat
	 */
	public void confirmMessages(Chat chat) {
		service.confirmMessages(chat);
	}

	/**
	 * Stores the conference as pending and passes it to the service.
	 * 
	 * @param c
	 *            object representing created conference.
	 */
	public void createConference(Conference c) {
		conferenceMap.put("pending", c);
		service.createConference(c);
	}

	/**
	 * Deletes a stored demo account. Used when merging accounts into demo
	 * 
	 * @param key
	 *            key of the stored demo account
	 */
	public void deleteDemoAccount(String key) {
		TokondaDatabase db = new TokondaDatabase(context);
		db.open();
		db.deleteAccountByKey(key);
		db.close();
	}

	/**
	 * Adds received conference message to concerned Chat.
	 * 
	 * @param conference
	 *            object representing the concerned conference
	 * @param b
	 *            buddy associated with the message
	 * @param m
	 *            object representing received message.
	 */
	public void dispatchConferenceMessage(Conference conference, Buddy b,
			Message m) {
		if (getBuddyByKey(b.getKey()) != null) {
			b = getBuddyByKey(b.getKey());
		}
		Chat chat = conference.getChat();
		if (chat == null) {
			chat = addConferenceChat(conference, b);
		}

		m.setBuddy(b);
		if (m.isSelf()) {
			chat.setLastActivity(1);
		} else {
			chat.setLastActivity(2);
			chat.setItemCount(chat.getMessageAdapter().getCount());
		}
		chat.addMessage(m);
		if (!m.isSelf()) {
			unreadChats.add(chat);
		}

		if (appIsVisible == true || chat.isVisible()) {
			confirmMessages(chat);
		} else if (!m.isSelf()) {
			String title = context.getResources().getString(
					R.string.notificationTitle);
			String text = context.getResources().getString(
					R.string.notificationNewMsg);
			requestStatusNotification(R.drawable.ic_status_mail, title, text,
					false, false, true, false);
		}

		refreshChatList();
	}

	/**
	 * retrieve the Contact corresponding to the message sender, or recipient in
	 * case of outgoing messages. if the contact isn't known yet, create a new
	 * one. Add the message to the contact's chat, and if this chat isn't in
	 * chat list yet, add it and refresh chat list view
	 * 
	 * @param b
	 *            buddy associated with the message
	 * @param m
	 *            the message
	 */
	public void dispatchMessage(Buddy b, Message m) {
		Contact c;
		if (buddyMap.containsKey(b.getKey())) {
			b = buddyMap.get(b.getKey());
			c = b.getParentContact();
		} else {
			String displayName = b.getDisplayName();
			if (displayName == null || "".equals(displayName)) {
				displayName = b.getBuddyLogin();
			}
			ArrayList<Buddy> buddies = new ArrayList<Buddy>();
			buddies.add(b);
			c = new Contact(String.valueOf(contactMap.size()), displayName, buddies);
			buddyMap.put(b.getKey(), b);
			contactMap.put(c.getId(), c);
			contactListAdapter.add(c);
		}
		m.setBuddy(b);
		Chat chat = c.getChat();
		if (chat == null) {
			chat = new Chat(context, new ArrayList<Message>());
			chat.setActiveBuddy(b);
			chat.setContact(c);
			chat.setChatName(c.getDisplayName());
			c.setChat(chat);
			if (getChatAdapter().getPosition(chat) == -1) {
				addChat(chat);
			}
		}
		if (m.isSelf()) {
			chat.setLastActivity(1);
		} else {
			chat.setLastActivity(2);
			chat.setItemCount(chat.getMessageAdapter().getCount());
		}
		chat.addMessage(m);
		if (!m.isSelf()) {
			unreadChats.add(chat);
		}
		if (appIsVisible == true || chat.isVisible()) {
			confirmMessages(chat);
		} else if (!m.isSelf()) {
			String title = context.getResources().getString(
					R.string.notificationTitle);
			String text = context.getResources().getString(
					R.string.notificationNewMsg);
			requestStatusNotification(R.drawable.ic_status_mail, title, text,
					false, false, true, false);
		}

		refreshChatList();
	}

	public void emptyAccountList() {
		accountList.removeAll(accountList);
		accountListAdapter.notifyDataSetChanged();
	}

	/**
	 * Marks the login data in shared preferences as not saved.
	 */
	public void eraseLoginData() {
		SharedPreferences storage = context.getSharedPreferences(
				"communicator", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		editor.putBoolean("loginDataSaved", false);
		editor.commit();
	}

	/**
	 * Removes all stored personal information about the service's user.
	 */
	public void forget() {
		SharedPreferences prefs = context.getSharedPreferences(
				"communicator", Context.MODE_PRIVATE);
		prefs.edit().clear().commit();
		service.stopTransmission("communicator");
		conferenceList.clear();
		contactMap.clear();
		contactList.clear();
		contactListAdapter.clear();
		chatList.clear();
		unreadChats.clear();
		chatAdapter.clear();
		accountList.clear();
		accountListAdapter.clear();
		setDemoMode(false);
		TokondaDatabase db = new TokondaDatabase(context);
		db.open();
		db.emptyDatabase();
		db.close();
	}

	/**
	 * getter for adapter of accounts ArrayList
	 * 
	 * @return accountListAdapter
	 */
	public AccountAdapter getAccountAdapter() {
		return accountListAdapter;
	}

	/**
	 * Return account by the key of an account
	 * 
	 * @param key
	 *            key value of searched account
	 */
	public Account getAccountByKey(String key) {
		for (Account account : accountList) {
			if (account.getKey().equals(key)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * @param key
	 *            key of the buddy
	 * @return the buddy, or null if not known
	 */
	public Buddy getBuddyByKey(String key) {
		return buddyMap.get(key);
	}

	/**
	 * @return the chat adapter
	 */
	public ChatAdapter getChatAdapter() {
		return chatAdapter;
	}

	/**
	 * @return the conferenceList
	 */
	public ArrayList<Conference> getConferenceList() {
		return conferenceList;
	}

	/**
	 * @return the conferenceMap
	 */
	public HashMap<String, Conference> getConferenceMap() {
		return conferenceMap;
	}

	/**
	 * getter for adapter of contacts ArrayList
	 * 
	 * @return contactListAdapter
	 */
	public ContactAdapter getContactAdapter() {
		return contactListAdapter;
	}

	/**
	 * Return contact object by contact's id
	 * 
	 * @param id
	 *            of the contact
	 * @return object if found, null overwise
	 */
	public Contact getContactById(String id) {
		return contactMap.get(id);
	}

	/**
	 * @return the demoMode
	 */
	public Boolean getDemoMode() {
		return isDemoMode();
	}

	/**
	 * This method returns device name.
	 */
	public String getDeviceName() {
		StringBuilder deviceName = new StringBuilder();
		deviceName.append(Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID));
		deviceName.append("-T.And");
		return deviceName.toString();
	}

	/**
	 * @return the pendingAccounts
	 */
	public ArrayList<Account> getPendingAccounts() {
		return pendingAccounts;
	}

	/**
	 * getter for service plugin object
	 * 
	 * @return service plugin reference
	 */
	public TokondaServicePlugin getPlugin() {
		return plugin;
	}

	/**
	 * Retrieves ProtocolDetails structure from cache. Stored in
	 * CommunicatorKernel.protocolDetails.
	 * 
	 * @param prot
	 *            The protocol for which details should be obtained.
	 * @return The ProtocolDetails structure.
	 */
	public ProtocolDetails getProtocolDetails(Protocol prot) {
		return protocolDetails.get(prot);
	}

	/**
	 * @return the protocolList
	 */
	public ArrayList<Protocol> getProtocolList() {
		return protocolList;
	}

	/**
	 * Get accounts credentials saved in database
	 * 
	 * @return map of account keys to credentials structures
	 */
	public Map<String, AccountCredentials> getSavedAccounts() {
		TokondaDatabase db = new TokondaDatabase(context);
		db.open();
		Map<String, AccountCredentials> accs = db.getAccountsCredentials();
		db.close();
		return accs;
	}

	/**
	 * @return the service
	 */
	public ITokondaService getService() {
		return service;
	}

	/**
	 * Hide the progress circle and show the empty contact list text
	 */
	public void hideProgressCircle() {
		if (context instanceof MainActivity) {
			((MainActivity) context).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (emptyText != null) {
						emptyText.setVisibility(View.VISIBLE);
					}
					if (progressCircle != null) {
						progressCircle.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * If application's demo mode is enabled
	 * 
	 * @return the demoMode
	 */
	public Boolean isDemoMode() {
		return demoMode;
	}

	/**
	 * Checks if the internet connection is on
	 * 
	 * @return status of the Internet connection
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * Imports account credentials to Tokonda account.
	 * 
	 * @param ac
	 */
	public void mergeAccountToTokonda(AccountCredentials ac) {
		Account a = Converters.inflateAccountCredentials(ac, context);
		sendImportAccount(a);
		TokondaDatabase db = new TokondaDatabase(context);
		db.open();
		db.deleteAccountByKey(a.getKey());
		db.close();
	}

	/**
	 * Function which make applivcations work again, after network lost.
	 */
	public void onConnectionRestored() {
		acquireCredentials();
	}

	/**
	 * Erases saved login data and informs the user about wrong login info
	 */
	public void onLoginError() {
		eraseLoginData();
		hideProgressCircle();
		showMessage(context.getResources().getString(R.string.errLoginInfoWrong));
	}

	/**
	 * Clears local data and, in demo mode, imports pending accounts
	 */
	public void onLoginSuccesful() {
		clearLocalData();
		if (demoMode) {
			for (Account a : pendingAccounts) {
				sendImportAccount(a);
			}
			pendingAccounts.clear();
		}
	}

	/**
	 * @param chat
	 */
	public void onMessagesConfirmed(Chat chat) {
		if (chat.isVisible()) {
			chat.getUnreadMsgs().clear();
			unreadChats.remove(chat);
			refreshChatList();
		}
	}

	/**
	 * @param contactId
	 */
	public void openChatByContactId(String contactId) {
		Intent i = new Intent(context, ChatActivity.class);
		i.putExtra("contact-id", contactId);
		context.startActivity(i);
	}

	/**
	 * @param tabBlink
	 */
	public void registerBlinkingChatTab(View tabBlink) {
		chatTabBlink = tabBlink;
	}

	/**
	 * Register android system broadcast receiver, monitoring network
	 * connectivity state.
	 */
	public void registerConnectivityReceiver() {
		service.registerConnectivityReceiver();
	}

	/**
	 * @param contactListEmpty
	 */
	public void registerContactListEmptyView(TextView contactListEmpty) {
		emptyText = contactListEmpty;
	}

	/**
	 * @param c
	 */
	public void registerProgressCircle(ProgressBar c) {
		progressCircle = c;
	}

	/**
	 * Register plugin object in service
	 */
	public void registerServicePlugin(TokondaServicePlugin plugin) {
		service.registerPlugin(plugin);
	}

	/**
	 * Used by service to request display of a status notification
	 * 
	 * @param iconDrawableId
	 *            drawable resource id for notification icon
	 * @param title
	 *            notification title
	 * @param text
	 *            notification text
	 * @param sound
	 *            should play sound
	 * @param vibrate
	 *            should vibrate
	 * @param light
	 *            should flash a light
	 * @param clearOnDemand
	 *            whether the notification is persistent
	 */
	public void requestStatusNotification(int iconDrawableId, String title,
			String text, boolean sound, boolean vibrate, boolean light,
			boolean clearOnDemand) {
		service.showStatusNotification(iconDrawableId, title, text, sound,
				vibrate, light, clearOnDemand);
	}

	/**
	 * Temporarily stores account credentials. Used in demo mode.
	 * 
	 * @param a
	 *            Account to save.
	 */
	public void saveDemoAccount(Account a) {
		getPendingAccounts().add(a);
		AccountCredentials ac = new AccountCredentials(a);
		TokondaDatabase db = new TokondaDatabase(context);
		db.open();
		db.saveAccount(ac);
		db.close();
	}

	/**
	 * Sends created-by-user conference message to service.
	 * 
	 * @param msg
	 *            Object representing conference message.
	 */
	public void sendConferenceMessage(Message msg) {
		service.sendConferenceMessage(msg);
	}

	/**
	 * method used for sending imported account (from demo mode) to service
	 * class
	 * 
	 * @param a
	 *            the imported account data
	 */
	public void sendImportAccount(Account a) {
		service.sendImportAccount(a);
	}

	/**
	 * send the given message (m) to the server, by passing it to the service
	 * 
	 * @param m
	 */
	public void sendMessage(Message m) {
		service.sendMessage(m);
	}

	/*
	 * Requests message history from the service
	 */
	public void getHist(String cId, String day){
		service.getHist(cId, day);
	}
	
	/**
	 * Sends status change request to Communicator service. If neither status
	 * description nor state has changed since last update, or both states are
	 * offline, does nothing.
	 * 
	 * @param a
	 *            Requesting account.
	 * @param s
	 *            Status to set.
	 */
	public void sendStatusChange(Account a, Status s) {
		if (!a.getState().equals(State.OFFLINE)
				|| !s.getState().equals(State.OFFLINE)) {
			boolean changed = false;
			if (!a.getState().equals(s.getState())) {
				a.setState(s.getState());
				changed = true;
			}
			if (!a.getDescription().equals(s.getDescription())) {
				if (getProtocolDetails(a.getProtocol())
						.getDescriptionSupported()) {
					a.setDescription(s.getDescription());
					changed = true;
				}
			}
			if (changed) {
				service.sendStatusChange(a);
			}
		}

	}

	/**
	 * @param conferenceMap
	 *            the conferenceMap to set
	 */
	public void setConferenceMap(HashMap<String, Conference> conferenceMap) {
		this.conferenceMap = conferenceMap;
	}

	/**
	 * @param demoMode
	 *            the demoMode to set
	 */
	public void setDemoMode(Boolean demoMode) {
		this.demoMode = demoMode;
	}

	/**
	 * setter for service plugin object
	 * 
	 * @param plugin
	 */
	public void setPlugin(CommunicatorPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * setter for the application's service
	 * 
	 * @param service
	 *            Service's client object.
	 */
	public void setService(ITokondaService service) {
		this.service = service;
	}

	/**
	 * show a dialog box with the provided error text
	 * 
	 * @param errorText
	 *            Text of error to show.
	 */
	public void showAlertDialog(String errorText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(errorText).setNeutralButton("OK",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Builds an alertDialog informing about problem with credentials; its
	 * button opens the account form
	 */
	public void showLoginErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(
				context.getResources().getString(R.string.login_error_message))
				.setNeutralButton(
						context.getResources().getString(R.string.login),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(context
										.getApplicationContext(),
										AddAccountActivity.class);
								context.startActivity(intent);
								dialog.cancel();
							}
						});
		builder.create().show();
	}

	/**
	 * Show message box with specified content.
	 * 
	 * @param message
	 *            Message text.
	 */
	public void showMessage(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Display spinning progress circle and hide the empty contact list
	 */
	public void showProgressCircle() {
		// show background progressbar spinning circle
		if (emptyText != null) {
			emptyText.setVisibility(View.GONE);
		}
		if (progressCircle != null) {
			progressCircle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * notifies the contact list adapter and sorts the contact list
	 */
	public void sortContactList() {
		contactListAdapter.notifyDataSetChanged();
		contactListAdapter.sort(contactComparator);
	}

	/**
	 * stops the blinking animation of the 2nd tab and hides the indicator
	 */
	@SuppressLint("NewApi")
	public void unblinkChatTab() {
		chatTabBlink.clearAnimation();
		if (chatTabAnim != null) {
			chatTabAnim.cancel();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			chatTabBlink.setAlpha(0.0f);
		}
		chatTabBlink.setVisibility(View.GONE);
	}

	/**
	 * method responsible for assigning actualized Account object content to its
	 * object stored in the singleton, with the same key
	 * 
	 * @param a
	 *            actualized Account object - not a representation of the object
	 *            held in the singleton list, but an instance. It shares the key
	 *            field with the original object
	 */
	public void updateAccountState(Account a) {
		for (Account acc : accountList) {
			if (acc.getKey().equals(a.getKey())) {
				acc.setState(a.getState());
				acc.setDescription(a.getDescription());
			}
		}
		accountListAdapter.notifyDataSetChanged();
	}

	/**
	 * find the buddy with the same key as b's, and set it's state to the
	 * retrieved value
	 * 
	 * @param b
	 */
	public void updateBuddyStatus(Buddy b) {
		Buddy oldBuddy = buddyMap.get(b.getKey());
		if (oldBuddy != null) {
			oldBuddy.setState(b.getState());
			oldBuddy.setDescription(b.getDescription());
			contactListAdapter.notifyDataSetChanged();
		} else if (!(b.getProtocol().equals(Protocol.TOKONDA))) {
			ArrayList<Buddy> buddyList = new ArrayList<Buddy>();
			buddyList.add(b);
			if (b.getDisplayName().equals("")) {
				b.setDisplayName(b.getBuddyLogin());
			}
			buddyMap.put(b.getKey(), b);
			Contact c = new Contact(b.getKey(), b.getDisplayName(), buddyList);
			contactMap.put(c.getId(), c);
			contactListAdapter.add(c);
			contactListAdapter.notifyDataSetChanged();
		}
		sortContactList();
	}

	/**
	 * @param ctx
	 */
	public void updateContext(Context ctx) {
		context = ctx;
	}

	/**
	 * Facebook provides ONLINE and OFFLINE, without description.
	 * 
	 * @return The ProtocolDetails object with ONLINE and OFFLINE as possible
	 *         statuses.
	 */
	private ProtocolDetails prepareFacebookProtocol() {
		State[] states = { State.ONLINE, State.OFFLINE };
		return new ProtocolDetails(Protocol.FACEBOOK, states,
				false);
	}

	/**
	 * GG provides ONLINE, BUSY(AWAY), INVISIBLE and OFFLINE statuses and uses
	 * description.
	 * 
	 * @return The ProtocolDetails object with ONLINE, BUSY, INVISIBLE, OFFLINE
	 *         as possible statuses.
	 */
	private ProtocolDetails prepareGGProtocol() {
		State[] states = { State.ONLINE, State.BUSY, State.INVISIBLE,
				State.OFFLINE };
		return new ProtocolDetails(Protocol.GG, states, true);
	}

	/**
	 * ONLINE, BUSY(AWAY) and OFFLINE
	 * 
	 * @return the ProtocolDetails object with gtalk protocol
	 */
	private ProtocolDetails prepareGtalkProtocol() {
		State[] states = { State.ONLINE, State.BUSY, State.OFFLINE };
		return new ProtocolDetails(Protocol.GTALK, states, true);
	}

	/**
	 * prepare list of jabber protocol details
	 * 
	 * @return the ProtocolDetails object with jabber protocol
	 */
	private ProtocolDetails prepareJabberProtocol() {
		State[] states = { State.ONLINE, State.BUSY, State.OFFLINE };
		ProtocolDetails pd = new ProtocolDetails(Protocol.JABBER, states, true);
		ProtocolDetailsItem pdi = new ProtocolDetailsItem();
		pdi.setName("port"); // Port is necessary to connect with Jabber Server
		pdi.setText("port");
		pdi.setDefaultValue("5222");
		pdi.setRequired(true);
		pdi.setType("integer");
		pd.getReqFields().put(pdi.getName(), pdi);

		return pd;
	}

	/**
	 * MSN protocol provides ONLINE, BUSY(AWAY), INVISIBLE and OFFLINE statuses.
	 * MSN uses description also.
	 * 
	 * @return The ProtocolDetails object with ONLINE, BUSY, INVISIBLE, OFFLINE
	 *         as possible statuses.
	 */
	private ProtocolDetails prepareMSNProtocol() {
		State[] states = { State.ONLINE, State.BUSY, State.INVISIBLE,
				State.OFFLINE };
		return new ProtocolDetails(Protocol.MSN, states, true);
	}

	/**
	 * Prepare incomplete protocol details.
	 * 
	 * @return Allowed protocols.
	 */
	private ArrayList<Protocol> prepareProtocolData() {
		ArrayList<Protocol> protocols = new ArrayList<Protocol>();
		protocols.add(Protocol.TOKONDA);
		addProtocol(prepareTokondaProtocol());
		protocols.add(Protocol.GG);
		addProtocol(prepareGGProtocol());
		protocols.add(Protocol.FACEBOOK);
		addProtocol(prepareFacebookProtocol());
		protocols.add(Protocol.TLEN);
		addProtocol(prepareTlenProtocol());
		protocols.add(Protocol.MSN);
		addProtocol(prepareMSNProtocol());
		protocols.add(Protocol.GTALK);
		addProtocol(prepareGtalkProtocol());
		protocols.add(Protocol.JABBER);
		addProtocol(prepareJabberProtocol());
		return protocols;
	}

	/**
	 * Tlen protocol provides ONLINE, BUSY(AWAY), INVISIBLE and OFFLINE statuses
	 * and uses description.
	 * 
	 * @return The ProtocolDetails object with ONLINE, BUSY, INVISIBLE, OFFLINE
	 *         as possible statuses.
	 */
	private ProtocolDetails prepareTlenProtocol() {
		State[] states = { State.ONLINE, State.BUSY, State.INVISIBLE,
				State.OFFLINE };
		return new ProtocolDetails(Protocol.TLEN, states, true);
	}

	/**
	 * Tokonda protocol provides ONLINE, BUSY(AWAY), INVISIBLE and OFFLINE
	 * statuses and uses description.
	 * 
	 * @return The ProtocolDetails object with ONLINE, BUSY, INVISIBLE, OFFLINE
	 *         as possible statuses.
	 */
	private ProtocolDetails prepareTokondaProtocol() {
		State[] states = { State.ONLINE, State.BUSY, State.INVISIBLE,
				State.OFFLINE };
		return new ProtocolDetails(Protocol.TOKONDA, states, true);
	}

	/**
	 * notifies chat adapter about list change, and adjust appearance of chat
	 * tab blinking animation
	 */
	private void refreshChatList() {
		((MainActivity) context).runOnUiThread(new Runnable() {
			public void run() {
				chatAdapter.notifyDataSetChanged();

				if (unreadChats.isEmpty()) {
					unblinkChatTab();
				} else {
					blinkChatTab();
				}
			}
		});
	}

	/**
	 * @param c
	 */
	public static CommunicatorKernel getInstance(Context c) {
		if (instance == null) {
			instance = new CommunicatorKernel(c);
		}
		return instance;
	}

	/**
	 * Removes chat from global Chat structures.
	 * 
	 * @param chat
	 *            The chat object to be removed.
	 */
	public void removeChat(Chat chat) {
		chat.getContact().setChat(null);
		unreadChats.remove(chat);
		chatList.remove(chat);
		chatAdapter.remove(chat);
		chatAdapter.notifyDataSetChanged();
	}

	public void setAppIsVisible(boolean state) {
		appIsVisible = state;
	}

	/**
	 * This function disable sent/call buttons if conference isn't ready for its
	 * operation.
	 * 
	 * @param state
	 *            inform us if buttons are enabled or disabled.
	 */
	public void setButtonsEnable(boolean state) {
		if (state == true) {
			connectionListener.changeMessage(2);
		} else {
			connectionListener.changeMessage(3);
		}
	}
	}
