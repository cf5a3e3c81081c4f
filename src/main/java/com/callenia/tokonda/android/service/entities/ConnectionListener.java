/*
 * Observable holding an int code; changeMessage stores it, marks the object changed and notifies
 * observers with it.
 */
package com.callenia.tokonda.android.service.entities;

import java.util.Observable;

public class ConnectionListener extends Observable {

	private int message;

	public int getMessage() {
		return message;
	}

	public void changeMessage(int message) {

		this.message = message;
		setChanged();
		notifyObservers(message);
	}
}
