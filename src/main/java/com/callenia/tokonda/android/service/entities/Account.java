/*
 * Account holds one messaging account's login, display name, presence state, description and a map
 * of extra values keyed by string. It can be built empty for a protocol, from a JSON object with
 * short keys, or as a copy of another account. The two non-copy constructors store under "states"
 * a Status array with one entry per State, all tied to the account's protocol. The copy
 * constructor makes a new HashMap from the source's entries, so adding keys to the copy leaves the
 * original map alone, but the values, including the states array, are the same objects.
 */
package com.callenia.tokonda.android.service.entities;

import com.callenia.tokonda.android.communicator.utils.Converters;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

	Protocol protocol;
	String accountLogin;
	String accountName;
	State state;
	String description;
	/**
	 * Values are of mixed types: "states" holds a Status[], and AccountCredentials reads
	 * "password" as a String.
	 */
	HashMap<String, Object> additionalInfo;

	public Account(Protocol p) {

		protocol = p;
		// A fresh account starts OFFLINE, with login, name and description null until the setters
		// fill them.
		state = State.OFFLINE;
		description = null;
		accountLogin = null;
		accountName = null;
		additionalInfo = new HashMap<String, Object>();

		Status[] possibleStates = new Status[4];
		possibleStates[0] = new Status(State.ONLINE, p);
		possibleStates[1] = new Status(State.BUSY, p);
		possibleStates[2] = new Status(State.INVISIBLE, p);
		possibleStates[3] = new Status(State.OFFLINE, p);
		additionalInfo.put("states", possibleStates);
	}

	/**
	 * "l" is required and a missing value throws JSONException; "n", "s", "p" and "d" are
	 * optional, with name and description defaulting to "" and state to "OFFLINE".
	 */
	public Account(JSONObject o) throws JSONException {
		accountLogin = o.getString("l");
		accountName = o.optString("n", "");
		state = Converters.stateFromString(o.optString("s", "OFFLINE"));
		protocol = Converters.protocolFromString(o.optString("p"));
		description = o.optString("d", "");
		additionalInfo = new HashMap<String, Object>();

		Status[] possibleStates = new Status[4];
		possibleStates[0] = new Status(State.ONLINE, protocol);
		possibleStates[1] = new Status(State.BUSY, protocol);
		possibleStates[2] = new Status(State.INVISIBLE, protocol);
		possibleStates[3] = new Status(State.OFFLINE, protocol);
		additionalInfo.put("states", possibleStates);
	}

	/**
	 * Name, login, protocol, state and description come through the source's getters, and the
	 * extras go into a new map.
	 */
	public Account(Account a) {

		this.accountName = a.getAccountName();
		this.accountLogin = a.getAccountLogin();
		this.protocol = a.getProtocol();
		this.state = a.getState();
		this.description = a.getDescription();
		this.additionalInfo = new HashMap<String, Object>(a.getAdditionalInfo());
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAccountLogin() {
		return accountLogin;
	}

	public void setAccountLogin(String accountLogin) {
		this.accountLogin = accountLogin;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	/**
	 * The login and the protocol's enum name are joined with no separator; for example, login
	 * "user1" with GG gives "user1GG". AccountCredentials copies this key.
	 */
	public String getKey() {
		return accountLogin + protocol;
	}

	public HashMap<String, Object> getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(HashMap<String, Object> additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
}
