/*
 * Shows one conversation with a contact or conference, and lets the user send messages, request
 * history one day at a time and pick which buddy to talk through. onCreate looks the contact up in
 * the CommunicatorKernel singleton by the "contact-id" intent extra, then reuses or creates its
 * Chat, registers the chat with the kernel and binds the chat's message adapter to the list.
 * Through update, the activity observes the kernel's connection observable and the chat's history
 * observable, and uses them to enable or disable the buttons. A data-set observer added in
 * onResume drives scrolling and a pulsing background, and the scroll listener stops that pulse.
 * onPause hides the chat and drops it if it is empty.
 */
package com.callenia.tokonda.android.communicator.activities;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.MenuItem;
import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.communicator.CommunicatorKernel;
import com.callenia.tokonda.android.communicator.activities.adapters.ConferenceBuddiesAdapter;
import com.callenia.tokonda.android.communicator.activities.adapters.ContactBuddiesAdapter;
import com.callenia.tokonda.android.communicator.utils.ASpinner;
import com.callenia.tokonda.android.communicator.utils.ChatActivityLayout;
import com.callenia.tokonda.android.plugins.CommunicatorPlugin;
import com.callenia.tokonda.android.service.entities.Buddy;
import com.callenia.tokonda.android.service.entities.Chat;
import com.callenia.tokonda.android.service.entities.Conference;
import com.callenia.tokonda.android.service.entities.Contact;
import com.callenia.tokonda.android.service.entities.Message;
import com.callenia.tokonda.android.service.entities.Protocol;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Small class for viewing messages
 */
public class ChatActivity extends SherlockActivity implements Observer {

	private static String TAG = "ChatActivity";

	CommunicatorKernel kernel;
	Contact contact;
	Chat chat;

	Button sendButton;
	Button getHistButton;

	ListView messageList;
	EditText inputBox;
	ASpinner protocolSelect;

	ArrayAdapter<Buddy> buddiesAdapter;

	TextView contactNameTV;

	AlphaAnimation anim2;

	ImageView background;

	ObjectAnimator anim;

	/**
	 * Buddy that outgoing messages and history requests go through. It starts as the contact's
	 * default chat buddy and then follows the spinner selection.
	 */
	Buddy activeBuddy;

	ImageView contactAvatar;

	ProgressBar avatarProgressBar;
	TextView contactDescTV;
	/**
	 * Set by the back key and by the home item, so onPause skips the persistent notification when
	 * the user leaves the chat that way.
	 */
	boolean isReturning = false;

	/**
	 * True while the new-message pulse runs. It keeps onChanged from starting a second animation
	 * and tells the scroll listener there is one to stop.
	 */
	Boolean animOn = false;

	/** The message list observer attached while the chat is in front. */
	DataSetObserver messagesObserver;

	/**
	 * Receives state codes from the chat's history observable and the kernel's connection
	 * observable. Code 1 disables the history button, 2 enables both buttons and 3 disables both;
	 * any other value changes nothing. data is compared by reference, which matches autoboxed
	 * small ints because Java shares Integer instances from -128 to 127.
	 */
	@Override
	public void update(Observable observable, Object data) {
		final Integer histDisabledState = 1;
		if (data == histDisabledState) {
			getHistButton.setEnabled(false);
		}

		final Integer connectedState = 2;
		final Integer disconnectedState = 3;
		if (data == connectedState) {
			sendButton.setEnabled(true);
			getHistButton.setEnabled(true);
		}
		if (data == disconnectedState) {
			sendButton.setEnabled(false);
			getHistButton.setEnabled(false);
		}
	}

	@Override
	public void onBackPressed() {
		// Marks an in-app exit before super finishes the activity, so the onPause that follows
		// does not set the persistent notification.
		isReturning = true;
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		chat.setVisible(true);
		// Opening the chat clears the pending notification and confirms any unread messages to the
		// kernel.
		kernel.cancelNotification();
		if (!chat.getUnreadMsgs().isEmpty()) {
			kernel.confirmMessages(chat);
		}

		// An observer is attached on every resume and detached on pause. It reacts to adapter
		// changes by reading the chat's last-activity code to decide how the list should scroll.
		chat.getMessageAdapter().registerDataSetObserver(
				messagesObserver = new DataSetObserver() {

					@Override
					public void onChanged() {
						super.onChanged();

						// For code 1, if the last row is out of view, ALWAYS_SCROLL makes the list
						// jump to new rows; otherwise NORMAL follows new rows only while the
						// bottom is showing. Example: 20 rows with last visible position 14 gives
						// 20 != 15, so ALWAYS_SCROLL is set.
						if (ChatActivity.this.chat.getLastActivity() == 1) {

							if (ChatActivity.this.messageList.getCount() != ChatActivity.this.messageList
									.getLastVisiblePosition() + 1) {

								messageList
										.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
							} else {

								messageList
										.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
							}
						} else {

							messageList
									.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

						}
						// Code 3 scrolls back to the first row, position 0.
						if (ChatActivity.this.chat.getLastActivity() == 3) {

							messageList.smoothScrollToPosition(0);

						}

						// Code 2 with the last item out of view starts the pulse once, guarded by
						// animOn. Here the comparison uses the chat's own item count rather than
						// the list's count.
						if (ChatActivity.this.chat.getLastActivity() == 2) {

							if (ChatActivity.this.chat.getItemCount() != ChatActivity.this.messageList
									.getLastVisiblePosition() + 1) {

								if (!animOn) {
									// On API 11 and up, the bundled ObjectAnimator fades the
									// view's alpha from 1 to 0 and back every second, forever.
									// Older versions use a view AlphaAnimation from 0 to 0.6. Both
									// references are kept so the scroll listener can set the
									// repeat count to zero.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										anim = null;
										background
												.setBackgroundResource(R.drawable.new_message_anim);
										anim = ObjectAnimator.ofFloat(
												background, "alpha", 1.0f,
												0.0f);
										anim.setDuration(1000);
										anim.setRepeatMode(ObjectAnimator.REVERSE);
										anim.setRepeatCount(ObjectAnimator.INFINITE);
										background.setVisibility(View.VISIBLE);
										animOn = true;
										anim.start();
										background.setFocusable(true);
										background.setFocusableInTouchMode(true);
										background.setSelected(true);
										background.invalidate();
										messageList.invalidate();
									} else {

										background
												.setBackgroundResource(R.drawable.new_message_anim);
										anim2 = new AlphaAnimation(0.0f, 0.6f);
										anim2.setDuration(1000);
										anim2.setRepeatMode(Animation.REVERSE);
										anim2.setRepeatCount(Animation.INFINITE);
										background.startAnimation(anim2);
										background.setFocusable(true);
										background.setFocusableInTouchMode(true);
										background.setSelected(true);
										background.invalidate();
										messageList.invalidate();
										animOn = true;
									}
								}
							}

						}
					}
				});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving other than by back or home asks the plugin for a persistent notification.
		if (!isReturning) {
			((CommunicatorPlugin) CommunicatorKernel
					.getInstance(ChatActivity.this).getPlugin())
					.setPersistentNotification();
		}
		// An empty chat with a plain contact is taken out of the kernel's chat list; conference
		// chats stay even when empty.
		if (chat.getMessageAdapter().isEmpty() && !chat.getContact().isConference()) {
			kernel.removeChat(chat);
		}
		chat.setVisible(false);
		chat.getMessageAdapter().unregisterDataSetObserver(messagesObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		chat.getEndHist().deleteObserver(this);
		kernel.getConnectionListener().deleteObserver(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is built in code, and mapViews must run after setContentView so that
		// findViewById can resolve the ids.
		ChatActivityLayout layout = new ChatActivityLayout(ChatActivity.this,
				null);
		setContentView(layout);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mapViews();

		Intent startIntent = getIntent();
		kernel = CommunicatorKernel.getInstance(ChatActivity.this);

		// ContactListFragment passes the contact id under this key. contact and chat are
		// dereferenced after this block, so the extra is a precondition.
		String conId = startIntent.getStringExtra("contact-id");

		// Connect to CommunicatorKernel and get Buddy

		if (conId != null) {
			contact = kernel.getContactById(conId);
			chat = contact.getChat();
			// A contact without a chat gets a new empty one, named after the contact and linked
			// both ways, so the next open reuses it.
			if (chat == null) {
				chat = new Chat(ChatActivity.this, new ArrayList<Message>());
				chat.setContact(contact);
				chat.setChatName(contact.getDisplayName());
				contact.setChat(chat);
			}

			// getPosition returns -1 when the kernel's chat adapter does not hold this chat yet,
			// as with a new chat or one removed in onPause.
			int pos = kernel.getChatAdapter().getPosition(chat);
			if (pos == -1) {
				kernel.addChat(chat);
			}
			// Set active buddy and set compatible adapter.
			activeBuddy = contact.getDefaultChatBuddy();
			messageList.setAdapter(chat.getMessageAdapter());
			// Plain contacts get a spinner of their buddies with the default one preselected, and
			// a selection change swaps activeBuddy.
			if (!contact.isConference()) {
				buddiesAdapter = new ContactBuddiesAdapter(
						ChatActivity.this, contact.getBuddies());
				protocolSelect.setAdapter(buddiesAdapter);
				// set selections
				protocolSelect.setSelection(buddiesAdapter
						.getPosition(activeBuddy));
				protocolSelect
						.setOnItemSelectedListener(protocolSelectionListener);
	
				// The bitmap that DownloadAvatarTask caches on the contact avoids a second
				// download on later opens.
				if (contact.getDownloadedAvatar() == null) {
					new DownloadAvatarTask().execute(contact);
				} else {
					contactAvatar.setImageBitmap(contact.getDownloadedAvatar());
					avatarProgressBar.setVisibility(ProgressBar.GONE);
				}
			} else {
				// Conferences hide the history button, list participants in the spinner without a
				// selection listener, and show a fixed conference avatar.
				getHistButton = (Button) findViewById(R.id.chat_more_hist);
				getHistButton.setVisibility(View.GONE);
				buddiesAdapter = new ConferenceBuddiesAdapter(ChatActivity.this,
						((Conference) contact).getConferenceBuddies());
				protocolSelect.setAdapter(buddiesAdapter);
				protocolSelect.setPromptId(R.string.conference_participants);
				contactAvatar.setImageDrawable(getResources().getDrawable(R.drawable.avatar_conf));
				contactAvatar.setVisibility(ImageView.VISIBLE);
				avatarProgressBar.setVisibility(ProgressBar.GONE);
			}
		}
		getSupportActionBar().setTitle(contact.getDisplayName());
		contactNameTV.setText(contact.getDisplayName());
		contactNameTV.setSelected(true);
		contactDescTV.setText(contact.getDefaultProtocol().getDescription());
		contactDescTV.setSelected(true);
		// Subscribes update to history and connection state changes; both calls need the chat and
		// kernel set above.
		chat.getEndHist().addObserver(this);

		kernel.getConnectionListener().addObserver(this);
	}

	private void mapViews() {
		contactNameTV = (TextView) findViewById(R.id.chat_contact_name);
		contactDescTV = (TextView) findViewById(R.id.chat_contact_desc);
		contactAvatar = (ImageView) findViewById(R.id.chat_avatar);
		inputBox = (EditText) findViewById(R.id.chat_input);
		messageList = (ListView) findViewById(R.id.chat_container);
		messageList.setOnScrollListener(messageListListener);

		protocolSelect = (ASpinner) findViewById(R.id.chat_protocol_select);

		sendButton = (Button) findViewById(R.id.chat_send_button);
		sendButton.setOnClickListener(sendListener);

		getHistButton = (Button) findViewById(R.id.chat_more_hist);
		getHistButton.setOnClickListener(getHistListener);

		avatarProgressBar = (ProgressBar) findViewById(R.id.chat_avatar_progress);

		background = (ImageView) findViewById(R.id.chat_container_background);
	}

	/**
	 * Whitespace-only input sends nothing. Otherwise the untrimmed text is sent via activeBuddy,
	 * marked as the user's own, with 0 as the third argument and the current time in milliseconds,
	 * and then the box is cleared.
	 */
	View.OnClickListener sendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// If message body is not empty we will send message
			if (!"".equals(inputBox.getText().toString().trim())) {
				Message m = new Message(inputBox.getText().toString(),
						activeBuddy, 0l, new Date().getTime());
				m.setSelf(true);
			
				if (contact.isConference())
					kernel.sendConferenceMessage(m);
				else
					kernel.sendMessage(m);
				inputBox.setText("");
			}
		}
	};

	/**
	 * Builds a yyyyMMdd day string for the history request. With a stored history timestamp it
	 * asks for the day before that timestamp, so repeated taps step back one day at a time. With 0
	 * it asks for today, after first resetting the last-activity code and emptying the message
	 * list.
	 */
	View.OnClickListener getHistListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Calendar cal = Calendar.getInstance();
			if (chat.getHistDate() != 0L) {
				Date date = new Date(chat.getHistDate());

				cal.setTime(date);
				cal.add(Calendar.DATE, -1);
			} else {
				Date date = new Date();
				cal.setTime(date);
				chat.setLastActivity(0);
				chat.getMessageAdapter().clear();
			}
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);

			int day = cal.get(Calendar.DAY_OF_MONTH);

			String monthText, dayText;
			// Calendar months start at 0, so 1 is added before padding: month index 2 becomes
			// "03", and day 5 is padded to "05".
			month = month + 1;
			if (month < 10) {
				monthText = "0" + Integer.toString(month);
			} else {
				monthText = Integer.toString(month);
			}

			if (day < 10) {
				dayText = "0" + Integer.toString(day);
			} else {
				dayText = Integer.toString(day);
			}

			String historyDay = Integer.toString(year) + monthText + dayText;
			// The request names the active buddy's parent contact, not the buddy itself.
			kernel.getHist(activeBuddy.getParentContact().getId(), historyDay);

		}
	};

	/**
	 * Fetches the contact's avatar off the UI thread and shows the progress bar meanwhile.
	 * onPostExecute shows the result and caches it on the contact.
	 */
	class DownloadAvatarTask extends AsyncTask<Contact, Void, Bitmap> {
		private Contact c;

		@Override
		protected void onPreExecute() {
			contactAvatar.setVisibility(ImageView.INVISIBLE);
			avatarProgressBar.setVisibility(ProgressBar.VISIBLE);
		}

		/**
		 * Sorts GG buddies first, then FACEBOOK, then TOKONDA, then all others, so doInBackground
		 * tries avatar sources in that order. Buddies with equal protocols compare as 0.
		 */
		Comparator buddyAvatarComparator = new Comparator<Buddy>() {
			@Override
			public int compare(Buddy lhs, Buddy rhs) {
				final int lhsHigher = -1;
				final int rhsHigher = 1;
				int returnValue = 0;
				if (lhs.getProtocol().equals(rhs.getProtocol())) {
					return 0;
				} else if (lhs.getProtocol().equals(Protocol.GG)) {
					returnValue = lhsHigher;
				} else if (lhs.getProtocol().equals(Protocol.FACEBOOK)) {
					if (rhs.getProtocol().equals(Protocol.GG)) {
						returnValue = rhsHigher;
					} else {
						returnValue = lhsHigher;
					}
				} else if (lhs.getProtocol().equals(Protocol.TOKONDA)) {
					if (rhs.getProtocol().equals(Protocol.GG)
							|| rhs.getProtocol().equals(Protocol.FACEBOOK)) {
						returnValue = rhsHigher;
					} else {
						returnValue = lhsHigher;
					}
				} else {
					returnValue = rhsHigher;
				}
				return returnValue;
			}
		};

		/**
		 * Returns the public avatar address for GG and FACEBOOK buddies and null for all others.
		 * For FACEBOOK, the id is the login from its second character up to the '@', so
		 * "x123@host" gives "123". With no '@', or one at index 0, the id stays empty.
		 */
		private String constructAvatarURL(Buddy b) {
			String s;
			switch (b.getProtocol()) {
			case GG:
				s = "http://avatars.gadu-gadu.pl/big/" + b.getBuddyLogin();
				break;
			case FACEBOOK:
				String userID = "";
				int endId = b.getBuddyLogin().indexOf("@");
				if (endId > 0) {
					userID = b.getBuddyLogin().substring(1, endId);
				}
				s = "http://graph.facebook.com/" + userID + "/picture?type=large";
				break;
			default:
				s = null;
				break;
			}
			return s;
		}

		@Override
		protected Bitmap doInBackground(Contact... params) {

			// The contact is kept in c so that onPostExecute can store the bitmap on it.
			c = params[0];
			ArrayList<Buddy> sortedBuddies = new ArrayList<Buddy>(
					c.getBuddies());
			Collections.sort(sortedBuddies, buddyAvatarComparator);
			Bitmap bmp = null;
			boolean avatarFound = false;
			int i = 0;
			// Only GG and FACEBOOK buddies are tried, stopping at the first whose image decodes.
			// If none does, a non-empty avatar URL on the contact is the fallback; a null result
			// means no avatar was found.
			while (!avatarFound && i < sortedBuddies.size()) {
				Buddy buddy = sortedBuddies.get(i++);
				if (buddy.getProtocol().equals(Protocol.FACEBOOK)
						|| buddy.getProtocol().equals(Protocol.GG)) {
					bmp = downloadBitmap(constructAvatarURL(buddy));
					if (bmp != null) {
						avatarFound = true;
					}
				}
			}
			if (!avatarFound && c.getAvatarUrl() != null
					&& !c.getAvatarUrl().equals("")) {
				bmp = downloadBitmap(c.getAvatarUrl());
			}
			return bmp;

		}

		/**
		 * Returns null on a non-200 response, on a malformed or unreachable URL, or when the
		 * stream does not decode. Errors are printed, not thrown.
		 */
		private Bitmap downloadBitmap(String link) {
			Bitmap bmp = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(link);
				conn = (HttpURLConnection) url
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					bmp = BitmapFactory.decodeStream(is);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {

			avatarProgressBar.setVisibility(ProgressBar.GONE);
			contactAvatar.setVisibility(ImageView.VISIBLE);
			// A null result shows the bundled placeholder and leaves the contact without a cached
			// avatar, so the next open tries again.
			if (bmp != null) {
				contactAvatar.setImageBitmap(bmp);
				c.setDownloadedAvatar(bmp);
			} else {
				// Contact has no available avatar
				contactAvatar.setImageDrawable(getResources().getDrawable(
						R.drawable.dummy_avatar));
			}
		}

	}

	/**
	 * When the scroll state changes while the last row is visible, the running pulse is stopped.
	 * The background resource is restored, any view animation is cleared, and the animator's
	 * repeat count is set to 0. The branch picks anim or anim2 by the same SDK check that started
	 * it.
	 */
	AbsListView.OnScrollListener messageListListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Stop the new-message animation once the list is scrolled to the bottom
			if (messageList.getCount() == (messageList
					.getLastVisiblePosition() + 1) && animOn) {

				background.setBackgroundResource(R.drawable.background);
				background.clearAnimation();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					anim.setRepeatCount(0);
					animOn = false;
				} else {
					anim2.setRepeatCount(0);
					animOn = false;
				}

			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Follows the buddy spinner: the chosen buddy becomes activeBuddy, and its description
	 * replaces the header text. With nothing selected, the contact's default chat buddy is used.
	 */
	IcsAdapterView.OnItemSelectedListener protocolSelectionListener = new IcsAdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(IcsAdapterView<?> parent, View view,
				int position, long id) {
			Buddy b = (Buddy) parent.getItemAtPosition(position);
			activeBuddy = b;
			contactDescTV.setText(b.getDescription());
		}

		@Override
		public void onNothingSelected(IcsAdapterView<?> parent) {
			activeBuddy = contact.getDefaultChatBuddy();
		}
	};

	/**
	 * The up button counts as an in-app exit, like back. The method returns false for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.isReturning = true;
			this.finish();
			break;
		default:
			break;
		}
		return false;
	}

}
