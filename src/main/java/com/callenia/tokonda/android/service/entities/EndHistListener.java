/*
 * Observable holding an int code; changeMessage notifies observers with it. Chat creates one for
 * each conversation.
 */
package com.callenia.tokonda.android.service.entities;

import java.util.Observable;

public class EndHistListener extends Observable {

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
