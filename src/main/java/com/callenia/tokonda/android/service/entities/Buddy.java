/*
 * Buddy is one contact entry on one account and protocol. It records the owning account's login,
 * the remote login, a display name, a description and a presence state, plus a back-reference to
 * the Contact that groups it. It can be built from strings, from a Protocol, or from JSON with
 * short keys. The non-JSON constructors start it OFFLINE and show its own login as the display
 * name.
 */
package com.callenia.tokonda.android.service.entities;

import com.callenia.tokonda.android.communicator.utils.Converters;

import org.json.JSONException;
import org.json.JSONObject;

public class Buddy {

	private String buddyLogin;
	private String accountLogin;
	private Protocol protocol;
	private String displayName;
	private String desc;
	private State state;
	private Contact parentContact;

	public String getBuddyLogin() {
		return buddyLogin;
	}

	public void setBuddyLogin(String buddyLogin) {
		this.buddyLogin = buddyLogin;
	}

	public String getAccountLogin() {
		return accountLogin;
	}

	public void setAccountLogin(String accountLogin) {
		this.accountLogin = accountLogin;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	/**
	 * This setter takes a string, while getProtocol returns the enum; Converters turns the string
	 * into the enum.
	 */
	public void setProtocol(String protocol) {
		this.protocol = Converters.protocolFromString(protocol);
	}

	public Buddy(String al, String bl, String prot) {
		this(al, bl, Converters.protocolFromString(prot));
	}

	public Buddy(String al, String bl, Protocol prot) {
		this.buddyLogin = bl;
		this.accountLogin = al;
		this.protocol = prot;
		this.setState(State.OFFLINE);
		this.displayName = buddyLogin;
	}

	/**
	 * "al" and "bl" are required. "p" defaults to "common" and "s" to "offline". Here the display
	 * name defaults to "" rather than to the buddy login used by the other constructors.
	 */
	public Buddy(JSONObject obj) throws JSONException {
		accountLogin = obj.getString("al");
		buddyLogin = obj.getString("bl");
		protocol = Converters
				.protocolFromString(obj.optString("p", "common"));
		this.setState(Converters.stateFromString(obj.optString("s", "offline")));
		displayName = obj.optString("dn", "");
		desc = obj.optString("d", "");
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	/**
	 * The key joins account login, protocol name and buddy login with no separators. Conference
	 * uses it to look up an already known buddy through the kernel.
	 */
	public String getKey() {
		return accountLogin + protocol + buddyLogin;
	}

	public Contact getParentContact() {
		return parentContact;
	}

	public void setParentContact(Contact parentContact) {
		this.parentContact = parentContact;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return desc;
	}

	public void setDescription(String description) {
		this.desc = description;
	}
}
