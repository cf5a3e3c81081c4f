/*
 * Status pairs a State with a Protocol and an optional description, and maps the pair to a status
 * icon drawable. getStatusIconDrawableId switches first on the protocol and then on the state, and
 * every protocol with every state has its own icon.
 */
package com.callenia.tokonda.android.service.entities;

import com.callenia.tokinfodroid.R;

public class Status {

	private State s;
	private Protocol p;
	private String desc;

	public Status(State st, Protocol prot, String description) {

		s = st;
		p = prot;
		desc = description;
	}

	/**
	 * The description stays null; Contact.getDefaultProtocol fills it later through setDesc.
	 */
	public Status(State st, Protocol prot) {

		s = st;
		p = prot;
		desc = null;
	}

	public String getDescription() {
		return desc;
	}

	public void setDesc(String description) {
		this.desc = description;
	}

	public State getState() {
		return s;
	}

	public void setState(State s) {
		this.s = s;
	}

	public Protocol getProtocol() {
		return p;
	}

	public void setProtocol(Protocol p) {
		this.p = p;
	}

	/**
	 * p and s must both be non-null, because switching on a null enum throws NullPointerException.
	 * The starting common-offline id is what any pair not listed below would return.
	 */
	public int getStatusIconDrawableId() {

		int id = R.drawable.ic_status_common_offline;

		switch (p) {

		// Contact reports COMMON when several buddies' protocols are mixed, and Conference reports
		// it for its default status.
		case COMMON:
			switch (s) {
			case ONLINE:
				id = R.drawable.ic_status_common_online;
				break;
			case INVISIBLE:
				id = R.drawable.ic_status_common_invisible;
				break;
			case BUSY:
				id = R.drawable.ic_status_common_busy;
				break;
			case OFFLINE:
				id = R.drawable.ic_status_common_offline;
			}
			break;
		case GG:
			switch (s) {
			case ONLINE:
				id = R.drawable.ic_status_gadu_gadu_online;
				break;
			case INVISIBLE:
				id = R.drawable.ic_status_gadu_gadu_invisible;
				break;
			case BUSY:
				id = R.drawable.ic_status_gadu_gadu_busy;
				break;
			case OFFLINE:
				id = R.drawable.ic_status_gadu_gadu_offline;
			}
			break;
		case FACEBOOK:
			switch (s) {
			case ONLINE:
				id = R.drawable.ic_status_facebook_online;
				break;
			case INVISIBLE:
				id = R.drawable.ic_status_facebook_invisible;
				break;
			case BUSY:
				id = R.drawable.ic_status_facebook_busy;
				break;
			case OFFLINE:
				id = R.drawable.ic_status_facebook_offline;
			}
			break;
		case GTALK:
			switch (s) {
			case ONLINE:
				id = R.drawable.ic_status_gtalk_online;
				break;
			case INVISIBLE:
				id = R.drawable.ic_status_gtalk_invisible;
				break;
			case BUSY:
				id = R.drawable.ic_status_gtalk_busy;
				break;
			case OFFLINE:
				id = R.drawable.ic_status_gtalk_offline;
			}
			break;
		case TLEN:
			switch (s) {
			case ONLINE:
				id = R.drawable.ic_status_tlen_online;
				break;
			case INVISIBLE:
				id = R.drawable.ic_status_tlen_invisible;
				break;
			case BUSY:
				id = R.drawable.ic_status_tlen_busy;
				break;
			case OFFLINE:
				id = R.drawable.ic_status_tlen_offline;
			}
			break;
		case MSN:
			switch (s) {
			case ONLINE:
				id = R.drawable.ic_status_msn_online;
				break;
			case INVISIBLE:
				id = R.drawable.ic_status_msn_invisible;
				break;
			case BUSY:
				id = R.drawable.ic_status_msn_busy;
				break;
			case OFFLINE:
				id = R.drawable.ic_status_msn_offline;
			}
			break;
		case JABBER:
			switch (s) {
			case ONLINE:
				id = R.drawable.ic_status_jabber_online;
				break;
			case INVISIBLE:
				id = R.drawable.ic_status_jabber_invisible;
				break;
			case BUSY:
				id = R.drawable.ic_status_jabber_busy;
				break;
			case OFFLINE:
				id = R.drawable.ic_status_jabber_offline;
			}
			break;
		case TOKONDA:
			switch (s) {
			case ONLINE:
				id = R.drawable.ic_status_tokonda_online;
				break;
			case INVISIBLE:
				id = R.drawable.ic_status_tokonda_invisible;
				break;
			case BUSY:
				id = R.drawable.ic_status_tokonda_busy;
				break;
			case OFFLINE:
				id = R.drawable.ic_status_tokonda_offline;
			}
			break;
		}
		return id;
	}
}
