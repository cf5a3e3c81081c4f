/*
 * ProtocolDetails describes what a protocol supports: its presence states, whether it allows
 * descriptions, and a map of required fields that callers fill through getReqFields.
 * getAvailableStatusList turns the states into new Status objects for this protocol in the same
 * order.
 */
package com.callenia.tokonda.android.service.entities;

import java.util.HashMap;

public class ProtocolDetails {

	Protocol protocol;
	State[] availableStates;
	Boolean descriptionSupported;
	HashMap<String, ProtocolDetailsItem> reqFields;

	/**
	 * The states array is kept by reference, so later changes to it by the caller show up here.
	 * The boolean is boxed into the Boolean field.
	 */
	public ProtocolDetails(Protocol p, State[] s, boolean d) {
		protocol = p;
		availableStates = s;
		descriptionSupported = d;
		reqFields = new HashMap<String, ProtocolDetailsItem>();
	}

	public State[] getAvailableStates() {
		return availableStates;
	}

	public void setAvailableStates(State[] availableStates) {
		this.availableStates = availableStates;
	}

	public Boolean getDescriptionSupported() {
		return descriptionSupported;
	}

	public void setDescriptionSupported(Boolean descriptionSupported) {
		this.descriptionSupported = descriptionSupported;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	/**
	 * Each call builds new Status objects with null descriptions; an empty states array gives an
	 * empty result.
	 */
	public Status[] getAvailableStatusList() {

		Status[] statuses = new Status[availableStates.length];
		for (int i = 0; i < availableStates.length; i++) {
			statuses[i] = new Status(availableStates[i], protocol);
		}
		return statuses;
	}

	public HashMap<String, ProtocolDetailsItem> getReqFields() {
		return reqFields;
	}
}
