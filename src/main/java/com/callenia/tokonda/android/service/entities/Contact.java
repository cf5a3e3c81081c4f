/*
 * Contact groups buddies from different accounts and protocols under one id, display name and
 * avatar, and can carry a Chat. The public constructors make each buddy point back to this
 * contact. The presence methods compare State ordinals, where ONLINE is lowest and OFFLINE
 * highest, and break ties by Protocol ordinal.
 */
package com.callenia.tokonda.android.service.entities;

import android.graphics.Bitmap;

import com.callenia.tokonda.android.communicator.utils.Converters;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact {

	private Bitmap downloadedAvatar;
	private String avatarUrl;
	private String id;
	private String displayName;
	/**
	 * This is the display name in lower case with diacritics removed; setDisplayName keeps it in
	 * step.
	 */
	private String comparableDisplayName;
	private ArrayList<Buddy> buddies;
	private Chat chat;


	/**
	 * This leaves every field null for subclasses such as Conference, which set the fields
	 * themselves.
	 */
	protected Contact() {
		
	}
	public Contact(String id, String displayName, ArrayList<Buddy> buddies) {

		this.id = id;
		this.setDisplayName(displayName);

		this.buddies = buddies;

		if (buddies != null) {
			for (Buddy b : buddies) {
				b.setParentContact(this);
			}
		}
	}

	public Contact(JSONObject contact) throws JSONException {

		id = contact.getString("id");
		this.setDisplayName(contact.optString("dn", ""));
		this.buddies = new ArrayList<Buddy>();
		setAvatarUrl(contact.optString("av", ""));

		JSONArray jsonBuddies = contact.optJSONArray("bds");
		Buddy b;
		if (jsonBuddies != null) {

			for (int i = 0; i < jsonBuddies.length(); i++) {

				JSONObject o = jsonBuddies.getJSONObject(i);
				b = new Buddy(o);
				b.setParentContact(this);
				buddies.add(b);
			}
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * displayName must not be null, because toLowerCase is called on it.
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
		this.comparableDisplayName = Converters
				.removeDiacriticalMarks(displayName.toLowerCase());
	}

	public ArrayList<Buddy> getBuddies() {
		return buddies;
	}

	public void setBuddies(ArrayList<Buddy> buddies) {
		this.buddies = buddies;
	}

	// highest state of all buddies; protocol is COMMON when it is ambiguous
	public Status getHighestState() {

		// The starting state is OFFLINE, so a buddy wins only with a strictly lower state ordinal.
		// The protocol starts as the first buddy's.
		Status sp = new Status(State.OFFLINE, Protocol.COMMON);
		int notOffline = 0;
		if (buddies.size() > 0) {
			sp.setProtocol(buddies.get(0).getProtocol());
			for (Buddy b : buddies) {
				
				if(!b.getState().equals(State.OFFLINE)) {
					notOffline++;
				}
				
				if (sp.getState().ordinal() > b.getState().ordinal()) {
					sp.setState(b.getState());
					sp.setProtocol(b.getProtocol());
				}
			}
		}
		// For example, one GG buddy ONLINE and one MSN buddy OFFLINE give ONLINE on GG. Two
		// buddies not offline give COMMON. All of several buddies offline gives OFFLINE on COMMON,
		// while a single offline buddy keeps its protocol.
		if(notOffline>1 || (notOffline==0 && buddies.size()>1)) {
			sp.setProtocol(Protocol.COMMON);
		}
		return sp;
	}

	public Chat getChat() {
		return chat;
	}

	public void setChat(Chat chat) {
		this.chat = chat;
	}

	/**
	 * This returns null when there are no buddies. Starting from the first buddy, the loop takes
	 * any buddy with a lower state, or the same state with a lower or equal protocol ordinal, so
	 * ties go to the last one. For example, BUSY on GG followed by BUSY on TOKONDA picks TOKONDA,
	 * since TOKONDA has ordinal 0.
	 */
	public Status getDefaultProtocol() {

		Status sp = new Status(State.OFFLINE, Protocol.COMMON);
		if (buddies.size() > 0) {
			sp.setState(buddies.get(0).getState());
			sp.setProtocol(buddies.get(0).getProtocol());
			sp.setDesc(buddies.get(0).getDescription());
			for (Buddy b : buddies) {
				if (sp.getState().ordinal() > b.getState().ordinal()
						|| (sp.getState().ordinal() == b.getState().ordinal() && sp
								.getProtocol().ordinal() > b.getProtocol()
								.ordinal())
						|| (sp.getState().ordinal() == b.getState().ordinal() && sp
								.getProtocol().ordinal() == b.getProtocol()
								.ordinal())) {
					sp.setProtocol(b.getProtocol());
					sp.setState(b.getState());
					sp.setDesc(b.getDescription());
				}
			}
		} else
			sp = null;

		return sp;
	}

	/**
	 * buddies must be non-empty. The first TOKONDA buddy that is not offline wins at once.
	 * Otherwise the buddy with the lowest state wins, with the earliest kept on ties. If every
	 * buddy is offline, the first buddy is returned.
	 */
	public Buddy getDefaultChatBuddy() {

		Buddy defaultBuddy;
		defaultBuddy = buddies.get(0);
		for (Buddy buddy : buddies) {
			if (buddy.getState().ordinal() < State.OFFLINE.ordinal()) {
				if (buddy.getProtocol().equals(Protocol.TOKONDA)) {
					defaultBuddy = buddy;
					break;
				}
				if (buddy.getState().ordinal() < defaultBuddy.getState()
						.ordinal())
					defaultBuddy = buddy;
			}
		}
		return defaultBuddy;
	}
	
	public String getAvatarUrl() {
		return avatarUrl;
	}
	
	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
	
	public boolean isConference() {
		return false;
	}

	/**
	 * Lower case only; unlike getComparableDisplayName, diacritics are kept.
	 */
	@Override
	public String toString() {
		return this.displayName.toLowerCase();
	}
	
	public String getComparableDisplayName() {
		return comparableDisplayName;
	}
	
	public Bitmap getDownloadedAvatar() {
		return downloadedAvatar;
	}
	public void setDownloadedAvatar(Bitmap downloadedAvatar) {
		this.downloadedAvatar = downloadedAvatar;
	}
}
