/*
 * Checks conference creation and conference messages. Each test picks contacts on the
 * create-conference screen and taps its create item, then follows the chat, toast or adapter state
 * that results. Meanwhile the server helper sends messages, makes a participant leave and emits
 * raw events. createConferenceScreen taps entry 1 of the main screen's action-bar drop-down and
 * waits until the screen's create item can be found, so callers can click it at once.
 */
package com.callenia.tokonda.android.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.AppTestBase;
import com.callenia.tokonda.android.communicator.activities.ChatActivity;
import com.callenia.tokonda.android.communicator.activities.CreateConferenceActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConferenceTest extends AppTestBase {

    /** The create-conference screen, chosen from the main menu's drop-down. */
    private Activity createConferenceScreen(Activity main) {
        // Unlike a user, this does not open the drop-down first: it builds row 1 and clicks it
        // directly.
        IcsSpinner menu = main.getWindow().getDecorView().findViewById(R.id.action_bar_spinner);
        menu.getAdapter().getDropDownView(1, null, menu).performClick();
        settle(() -> host.front() instanceof CreateConferenceActivity && createItem(host.front()) != null);
        return host.front();
    }

    /**
     * Returns null until the screen's create menu item is in the window's view tree.
     */
    private View createItem(Activity screen) {
        return screen.getWindow().getDecorView().findViewById(R.id.create_conference_menu_create);
    }

    private String message(ListView messages, int i, int id) {
        return text(row(messages, i), id);
    }

    @Test
    public void twoContactsSharingAnAccountMakeAConferenceToChatIn() {
        Activity screen = createConferenceScreen(launchAs("alice", 4));
        ListView candidates = screen.findViewById(R.id.conference_candidates_list);
        tap(candidates, 0);
        tap(candidates, 1);
        IcsSpinner accounts = screen.findViewById(R.id.conference_account_select);
        // Bob and Carol, the first two candidates, share exactly one of Alice's accounts, so the
        // account spinner offers only that one.
        assertEquals(1, accounts.getCount());
        assertEquals("Alice Archer", text(accounts.getAdapter().getView(0, null, accounts),
                R.id.contact_list_item_displayName));
        createItem(screen).performClick();
        settle(() -> host.front() instanceof ChatActivity);
        Activity chat = host.front();
        String title = text(chat.getWindow().getDecorView(), R.id.chat_contact_name);
        assertTrue(title, title.contains("Bob Baker") && title.contains("Carol Cooper"));

        ((EditText) chat.findViewById(R.id.chat_input)).setText("Hello both");
        chat.findViewById(R.id.chat_send_button).performClick();
        settle(() -> server.messagesTo("tokonda", "carol", false).contains("Hello both"));
        // Bob's received list must be exactly the one message, with nothing left over from
        // earlier.
        assertEquals(List.of("Hello both"), server.messagesTo("tokonda", "bob", false));
        server.sendConferenceMessage("cfr1", "tokonda", "bob", "Hi all");
        // The leave produces the third row, a system message naming Carol, after Alice's and Bob's
        // messages.
        server.leaveConference("cfr1", "tokonda", "carol");
        ListView messages = chat.findViewById(R.id.chat_container);
        settle(() -> messages.getCount() == 3);
        assertEquals("Me", message(messages, 0, R.id.chat_message_display_name));
        assertEquals("Bob Baker", message(messages, 1, R.id.chat_message_display_name));
        assertEquals("Hi all", message(messages, 1, R.id.chat_message_content));
        assertEquals("System message", message(messages, 2, R.id.chat_message_display_name));
        assertEquals("User Carol Cooper has left the conference", message(messages, 2, R.id.chat_message_content));
        // Row 2's system-message view is reused as the recycled view for Bob's row at position 1,
        // which must then have a transparent background.
        View recycled = messages.getAdapter().getView(1, row(messages, 2), messages);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) recycled.getBackground()).getColor());
    }

    @Test
    public void oneContactOrNoSharedAccountMakesNoConference() throws Exception {
        Activity main = launchAs("alice", 4);
        // Adds Zed, whose only buddy is on Alice's Jabber account.
        serverEvent("cnts", new JSONArray("[{id:'zed',dn:'Zed Zane',bds:[{al:'alice@jabber.test',"
                + "bl:'zed@jabber.test',p:'jabber',s:'ONLINE'}]}]"));
        Activity screen = createConferenceScreen(main);
        ListView candidates = screen.findViewById(R.id.conference_candidates_list);
        // A single selected candidate is refused with the impossible toast, and the screen stays
        // in front.
        tap(candidates, 0);
        createItem(screen).performClick();
        settle(() -> toastShown(host.app.getString(R.string.conference_contacts_impossible)));
        assertTrue(host.front() == screen);
        // With Zed selected as well, the chosen contacts share no account, so the notice shows and
        // the account spinner is hidden.
        tap(candidates, 4);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.conference_impossible).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.conference_account_select).getVisibility());
        // Clears earlier toasts so the next toastShown cannot match the first refusal.
        ShadowToast.reset();
        createItem(screen).performClick();
        settle(() -> toastShown(host.app.getString(R.string.conference_contacts_impossible)));
        assertTrue(host.front() == screen);
    }

    @Test
    public void messageOfAConferenceWithoutParticipantsListOpensItsChat() throws Exception {
        launchAs("alice", 4);
        String msg = "{b:{al:'alice',bl:'bob',p:'tokonda',s:'ONLINE'},m:{id:90,c:'Hi',d:1,self:false,t:''}}";
        // The same message arrives twice under different conference ids, first without a
        // participant list and then with an empty one. Each opens its own chat, making two.
        serverEvent("inCfrMsg", new JSONObject(msg).put("cId", "cfr8"));
        serverEvent("inCfrMsg", new JSONObject(msg).put("cId", "cfr9").put("cfrBds", new JSONArray()));
        assertEquals(2, kernel().getChatAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            assertEquals("Hi", kernel().getChatAdapter().getItem(i).getMessageAdapter().getItem(0).getContent());
        }
    }
}
