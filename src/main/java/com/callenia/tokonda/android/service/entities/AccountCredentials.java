/*
 * AccountCredentials flattens an Account into plain fields: its key, login, protocol, the password
 * taken from the "password" extra, and one string holding the remaining extras. The no-argument
 * constructor leaves every field null so that the setters can fill them.
 */
package com.callenia.tokonda.android.service.entities;

public class AccountCredentials {

	private String key;
	private String login;
	private String pass;
	private Protocol prot;
	private String addInfo;

	public AccountCredentials() {
	}

	public AccountCredentials(Account a) {
		this.setKey(a.getKey());
		this.setLogin(a.getAccountLogin());
		// If "password" is absent the password is null; a value that is not a String makes the
		// cast throw ClassCastException.
		this.setPass((String) a.getAdditionalInfo().get("password"));
		this.setProtocol(a.getProtocol());
		StringBuilder sb = new StringBuilder();
		// Each extra except "states" and "password" is written as key=value followed by ";". For
		// example, server "x" and port 5222 give "server=x;port=5222;" in the map's iteration
		// order. A null value makes toString throw NullPointerException.
		for (String key : a.getAdditionalInfo().keySet()) {
			if (!(key.equals("states") || key.equals("password"))) {
				sb.append(key);
				sb.append("=");
				sb.append(a.getAdditionalInfo().get(key).toString());
				sb.append(";");
			}
		}
		this.setAddInfo(sb.toString());
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public Protocol getProtocol() {
		return prot;
	}

	public void setProtocol(Protocol prot) {
		this.prot = prot;
	}

	public String getAddInfo() {
		return addInfo;
	}

	public void setAddInfo(String addInfo) {
		this.addInfo = addInfo;
	}
}
