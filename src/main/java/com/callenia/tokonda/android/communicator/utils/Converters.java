/*
 * Static helpers that convert the State and Protocol enums to string-resource ids and to plain
 * string keys and back, plus a diacritic stripper and a builder that turns stored credentials into
 * an Account. The key mappings come in pairs that use the same spellings, so a key written by
 * stringFromProtocol or stringFromState is read back by the matching parser. Unknown or null keys
 * fall back to OFFLINE or COMMON.
 */
package com.callenia.tokonda.android.communicator.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.service.entities.Account;
import com.callenia.tokonda.android.service.entities.AccountCredentials;
import com.callenia.tokonda.android.service.entities.Protocol;
import com.callenia.tokonda.android.service.entities.State;

import java.text.Normalizer;

public class Converters {

    /**
     * NFD splits accented letters into a base letter and combining marks, and \p{M}+ then deletes
     * the marks. "ł" has no decomposition, so it is mapped to "l" directly. For example, "zażółć"
     * becomes "zazolc". Normalizer requires Gingerbread or later.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static String removeDiacriticalMarks(String string) {
        return Normalizer.normalize(string, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+","").replaceAll("\u0142", "l");
    }

    /**
     * Any state other than BUSY, INVISIBLE and ONLINE, including OFFLINE, maps to the offline
     * label.
     */
    public static int resourceFromState(State s) {
        int i = 0;
        switch (s) {
            case BUSY:
               i = R.string.busy;
               break;
            case INVISIBLE: 
                i = R.string.invisible;
                break;
            case ONLINE:
                i = R.string.online;
                break;
            default:
                i = R.string.offline;
        }
        return i;
    }

    public static int resourceFromProtocol(Protocol p) {
        int i = 0;
        switch (p) {
            case TOKONDA:
                i = R.string.tokonda;
                break;
            case FACEBOOK:
                i = R.string.facebook;
                break;
            case GG:
                i = R.string.gg;
                break;
            case GTALK:
                i = R.string.gtalk;
                break;
            case JABBER:
                i = R.string.jabber;
                break;
            case MSN:
                i = R.string.msn;
                break;
            case TLEN:
                i = R.string.tlen;
                break;
            default:
                i = R.string.common;
        }
        return i;
    }
    
    /**
     * GTALK is keyed as "gmail", and protocolFromString reads "gmail" back as GTALK.
     */
    public static String stringFromProtocol(Protocol protocol) {
        String s;
        switch (protocol) {
        case TOKONDA:
            s = "tokonda";
            break;
        case FACEBOOK:
            s = "facebook";
            break;
        case GG:
            s = "gg";
            break;
        case GTALK:
            s = "gmail";
            break;
        case JABBER:
            s = "jabber";
            break;
        case MSN:
            s = "msn";
            break;
        case TLEN:
            s = "tlen";
            break;
        default:
            s = "common";
        }
        return s;
    }
    
    /**
     * Any state not listed gives an empty string, which stateFromString reads as OFFLINE.
     */
    public static String stringFromState(State state) {
        String s;
        switch (state) {
            case ONLINE:
                s = "ONLINE";
                break;
            case BUSY:
                s = "BUSY";
                break;
            case INVISIBLE:
                s = "INVISIBLE";
                break;
            case OFFLINE:
                s = "OFFLINE";
                break;
            default:
                s = "";
        }
        return s;
    }
    
    /**
     * Matching is exact and case-sensitive: "OFFLINE", "online" and null all give OFFLINE.
     */
    public static State stateFromString(String string) {
        if (string != null) {
            if (string.equals("ONLINE")) {
                return State.ONLINE;
            } else if (string.equals("BUSY")) {
                return State.BUSY;
            } else if (string.equals("INVISIBLE")) {
                return State.INVISIBLE;
            }
        }
        return State.OFFLINE;
    }
    
    public static Protocol protocolFromString(String string) {
        if (string != null) {
            if (string.equals("facebook")) {
                return Protocol.FACEBOOK;
            } else if (string.equals("gg")) {
                return Protocol.GG;
            } else if (string.equals("tokonda")) {
                return Protocol.TOKONDA;
            } else if (string.equals("gmail")) {
                return Protocol.GTALK;
            } else if (string.equals("tlen")) {
                return Protocol.TLEN;
            } else if (string.equals("msn")) {
                return Protocol.MSN;
            } else if (string.equals("jabber")) {
                return Protocol.JABBER;
            }
        }
        return Protocol.COMMON;
    }
    
    /**
     * Builds an ONLINE Account whose login and name are both the credential login, with the
     * password stored under "password", followed by each pair from getAddInfo. Pieces with no "="
     * or with more than one ("a=b=c") are skipped. An added "password" pair overwrites the stored
     * password because it is put later. For example, "server=x;port=5222" adds two entries.
     */
    public static Account inflateAccountCredentials(AccountCredentials ac, Context context) {
        
        Protocol p = ac.getProtocol();
        final String[] infoItems = ac.getAddInfo().split(";");
        final Account nAccount = new Account(p);
        
        nAccount.setAccountLogin(ac.getLogin());
        nAccount.setAccountName(ac.getLogin());
        nAccount.setState(State.ONLINE);
        nAccount.getAdditionalInfo().put("password", ac.getPass());
        
        // Additional info is stored as "key=value" pairs separated by ';'
        for (int i = 0; i < infoItems.length; i++) {
            final String[] keyValue = infoItems[i].split("=");
            if (keyValue.length == 2) {
                nAccount.getAdditionalInfo().put(keyValue[0], keyValue[1]);        
            }
        }
        return nAccount;
    }
}
