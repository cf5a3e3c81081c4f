/*
 * Supported protocols; Contact breaks ties by ordinal, and COMMON marks mixed protocols.
 */
package com.callenia.tokonda.android.service.entities;

public enum Protocol {
	TOKONDA, GG, FACEBOOK, GTALK, JABBER, TLEN, MSN, COMMON;
}
