/*
 * Presence states from most to least available; Contact compares their ordinals.
 */
package com.callenia.tokonda.android.service.entities;

public enum State {

	ONLINE, BUSY, INVISIBLE, OFFLINE
}
