package com.callenia.tokonda.android.service.entities;

/**
 * An additional field a protocol needs to create an account (e.g. Jabber's port).
 */
public class ProtocolDetailsItem {

	private String name;
	private String text;
	private String defaultValue;
	private boolean required;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setType(String type) {
		this.type = type;
	}
}
