/*
 * Checks the main screen's contact list for Alice's four contacts. It covers filtering by the
 * start of a name word, re-sorting and icon changes when the server reports a state, which unknown
 * buddies become contacts, and what a tap on a row opens. Rows are read by position through the
 * ListView's adapter, so each expected position also checks the sort order.
 */
package com.callenia.tokonda.android.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.AppTestBase;
import com.callenia.tokonda.android.communicator.activities.ChatActivity;
import com.callenia.tokonda.android.communicator.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ContactListTest extends AppTestBase {

    private ListView list(Activity main) {
        return main.findViewById(android.R.id.list);
    }

    private String name(ListView list, int i) {
        return text(row(list, i), R.id.contact_list_item_displayName);
    }

    @Test
    public void filterKeepsContactsWithANameWordStartingWithThePrefixAndEraseBringsAllBack() throws Exception {
        Activity main = launchAs("alice", 4);
        ((EditText) main.findViewById(R.id.filter_box)).setText("CO");
        settle(() -> list(main).getCount() == 1);
        assertEquals("Carol Cooper", name(list(main), 0));
        // These changes arrive while the filter is on. After the erase all five rows show: Dave
        // now online at position 2, and zed shown by its buddy login because its display name is
        // empty.
        server.setState("tokonda", "dave", "ONLINE", ""); // the list is sorted again while filtered
        serverEvent("bSt", new JSONObject("{al:'alice@jabber.test',bl:'zed@jabber.test',p:'jabber',s:'BUSY',dn:''}"));
        settle(() -> kernel().getContactAdapter().getCount() == 2);
        main.findViewById(R.id.filter_box_erase).performClick();
        settle(() -> list(main).getCount() == 5);
        assertEquals("Dave Dunn", name(list(main), 2));
        assertEquals("zed@jabber.test", name(list(main), 4));
    }

    @Test
    public void buddyStateChangeFromTheServerChangesIconAndOrder() {
        ListView list = list(launchAs("alice", 4));
        // Offline, Dave is last of the four; going online moves him up one place.
        assertEquals("Dave Dunn", name(list, 3));
        server.setState("tokonda", "dave", "ONLINE", "");
        settle(() -> name(list, 2).equals("Dave Dunn"));
        ImageView icon = row(list, 2).findViewById(R.id.contact_list_item_state_icon);
        assertEquals(R.drawable.ic_status_tokonda_online, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unknownBuddyBecomesAContactOnlyOnAnotherNetwork() throws Exception {
        ListView list = list(launchAs("alice", 4));
        // An unknown buddy on the tokonda network adds no row, while one on Jabber does, giving
        // five rows with zed at position 3.
        serverEvent("bSt", new JSONObject("{al:'alice',bl:'zoe',p:'tokonda',s:'ONLINE',dn:''}"));
        serverEvent("bSt", new JSONObject("{al:'alice@jabber.test',bl:'zed@jabber.test',p:'jabber',s:'BUSY',dn:''}"));
        settle(() -> list.getCount() == 5);
        assertEquals("zed@jabber.test", name(list, 3));
    }

    @Test
    public void tapOpensTheContactsChatUnlessItHasNoBuddies() throws Exception {
        Activity main = launchAs("alice", 4);
        // A contact with an empty buddy list becomes row 4. Tapping it shows the no-buddies toast
        // and leaves the main screen in front.
        serverEvent("cnts", new JSONArray("[{id:'nobody',dn:'Nobody',bds:[]}]"));
        settle(() -> list(main).getCount() == 5);
        tap(list(main), 4);
        settle(() -> toastShown(host.app.getString(R.string.errContactNoBuddies)));
        assertTrue(host.front() instanceof MainActivity);
        tap(list(main), 1);
        settle(() -> host.front() instanceof ChatActivity);
        assertEquals("Carol Cooper", text(host.front().getWindow().getDecorView(), R.id.chat_contact_name));
    }
}
