/*
 * Conference is a Contact that stands for a group chat. It keeps the member buddies, the Contacts
 * those buddies belong to, a conference id, and a dummy buddy that uses the account login as both
 * logins and serves as the default chat buddy. The display name is the member contacts' names
 * joined by ", ". The JSON constructor looks up each listed buddy in CommunicatorKernel and
 * creates and registers a Contact for any unknown one. getPendingInstance uses the buddies'
 * existing parent contacts and leaves the id null, so getConferenceId derives one.
 */
package com.callenia.tokonda.android.service.entities;

import com.callenia.tokonda.android.communicator.CommunicatorKernel;
import com.callenia.tokonda.android.communicator.utils.Converters;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conference extends Contact {

	public static final String TAG = "Conference";

	private String conferenceId;
	private Buddy dummyBuddy; // returned as the default chat buddy
	private ArrayList<Buddy> conferenceBuddies;
	private ArrayList<Contact> contacts;

	/**
	 * buddies must be non-empty. super sets each buddy's parent contact to this conference.
	 * contacts is left empty here, so the display name built below is "".
	 */
	public Conference(String id, ArrayList<Buddy> buddies) {

		super(id, "", buddies);

		dummyBuddy = new Buddy(buddies.get(0).getAccountLogin(), buddies.get(0)
				.getAccountLogin(), Converters.stringFromProtocol(buddies.get(0)
				.getProtocol()));
		dummyBuddy.setParentContact(this);
		contacts = new ArrayList<Contact>();
		this.conferenceBuddies = buddies;
		this.conferenceId = id;

		constructDisplayName();
	}

	/**
	 * "cId" and "b" are required, and "cfrBds" is optional. "b" is read first so that the dummy
	 * buddy has a source when the list is empty; otherwise the last listed buddy supplies the
	 * dummy's account and protocol.
	 */
	public Conference(JSONObject obj) throws JSONException {

		conferenceBuddies = new ArrayList<Buddy>();
		contacts = new ArrayList<Contact>();
		this.conferenceId = obj.getString("cId");
		this.setId(this.conferenceId);

		JSONArray array = obj.optJSONArray("cfrBds");
		if (array == null)
			array = new JSONArray();

		Buddy b = new Buddy(obj.getJSONObject("b")); // the sender, when no buddy is listed
		Contact c;
		CommunicatorKernel kernel = CommunicatorKernel.getInstance(null);
		for (int i = 0; i < array.length(); i++) {

			b = new Buddy(array.getJSONObject(i));
			Buddy knownBuddy = kernel.getBuddyByKey(b.getKey());
			if (knownBuddy == null) {
				ArrayList<Buddy> contactBuddyList = new ArrayList<Buddy>();
				contactBuddyList.add(b);
				// The new contact's id is the current adapter count as a string; with 12 contacts
				// it is "12". The contact list is sorted again after each addition.
				c = new Contact(
						String.valueOf(kernel.getContactAdapter().getCount()),
						b.getBuddyLogin(), contactBuddyList);
				b.setParentContact(c);
				kernel.addToContactList(c);
				kernel.sortContactList();
			} else {
				b = knownBuddy;
				c = b.getParentContact();
			}
			conferenceBuddies.add(b);
			contacts.add(c);
		}

		dummyBuddy = new Buddy(b.getAccountLogin(), b.getAccountLogin(),
				Converters.stringFromProtocol(b.getProtocol()));
		dummyBuddy.setParentContact(this);

		constructDisplayName();
	}

	/**
	 * buddies must be non-empty. The conference id stays null, and each member contact is whatever
	 * parent contact the buddy has at this point.
	 */
	private Conference(ArrayList<Buddy> buddies) {

		Protocol p = buddies.get(0).getProtocol();
		String accountLogin = buddies.get(0).getAccountLogin();
		dummyBuddy = new Buddy(accountLogin, accountLogin, p);
		dummyBuddy.setParentContact(this);
		this.conferenceBuddies = buddies;
		contacts = new ArrayList<Contact>();
		for (Buddy b : this.conferenceBuddies) {
			contacts.add(b.getParentContact());
		}

		constructDisplayName();
	}

	public static Conference getPendingInstance(ArrayList<Buddy> buddies) {

		return new Conference(buddies);
	}

	/**
	 * The trailing ", " is cut off, so "A, B, " becomes "A, B"; with no contacts the result stays
	 * "".
	 */
	private void constructDisplayName() {

		StringBuilder displayName = new StringBuilder();
		for (Contact c : contacts) {
			displayName.append(c.getDisplayName());
			displayName.append(", ");
		}
		if (displayName.length() > 0)
			displayName.replace(displayName.length() - 2, displayName.length(), "");
		setDisplayName(displayName.toString());
	}

	/**
	 * With no stored id, one is derived from Converters' string for the first buddy's protocol
	 * followed by every member's login. It is not stored, so it is rebuilt on each call.
	 */
	public String getConferenceId() {

		String conferenceId;
		if (this.conferenceId != null)
			conferenceId = this.conferenceId;
		else {
			StringBuffer sb = new StringBuffer(Converters.stringFromProtocol(conferenceBuddies.get(0).getProtocol()));
			for(Buddy b: conferenceBuddies) {

				sb.append(b.getBuddyLogin());
			}
			conferenceId = sb.toString();
		}
		return conferenceId;
	}

	public void setConferenceId(String conferenceId) {

		this.conferenceId = conferenceId;
	}

	@Override
	public String getId() {
		return getConferenceId();
	}

	@Override
	public boolean isConference() {

		return true;
	}

	@Override
	public Buddy getDefaultChatBuddy() {
		return dummyBuddy;
	}

	public ArrayList<Buddy> getConferenceBuddies() {
		return conferenceBuddies;
	}

	/**
	 * Whatever the members' states, this is always OFFLINE with COMMON.
	 */
	@Override
	public Status getDefaultProtocol() {
		return new Status(State.OFFLINE, Protocol.COMMON);
	}
}
