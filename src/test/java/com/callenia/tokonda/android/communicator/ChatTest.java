/*
 * Tests the chat screen on a simulated device. Each test logs in as a seed user, opens chats by
 * tapping list rows, types into the input and taps send. settle then waits for the screen or the
 * server to show the result, and the asserts read row views built by the adapters. The cases cover
 * the chat header and buddy choice, falling back to an online buddy, unread highlighting and the
 * blinking tab, chats from unknown senders, observers left by closed screens, and avatar loading.
 */
package com.callenia.tokonda.android.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.AppTestBase;
import com.callenia.tokonda.android.communicator.activities.ChatActivity;
import com.callenia.tokonda.android.communicator.activities.MainActivity;
import com.callenia.tokonda.android.service.entities.Chat;

import java.util.List;

import org.junit.Test;

public class ChatTest extends AppTestBase {

    /** The chat of contact row i, opened by a tap on it. */
    private Activity openChat(Activity main, int i) {
        // The contact list is found by the platform's list id.
        tap(main.findViewById(android.R.id.list), i);
        // settle fails the test if the chat screen is not in front within 8000 ms.
        settle(() -> host.front() instanceof ChatActivity);
        return host.front();
    }

    private void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
        // No wait here; callers settle on the message list or on the server's record.
        chat.findViewById(R.id.chat_send_button).performClick();
    }

    private String message(Activity chat, int i, int id) {
        // The adapter builds a fresh row for the message, not the row on screen.
        return text(row(chat.findViewById(R.id.chat_container), i), id);
    }

    @Test
    public void chatShowsTheContactAndSendsThroughTheDefaultBuddyBlankSendsNothing() {
        // The state is set before login, so the first contact's tokonda buddy appears online with
        // this description.
        server.setState("tokonda", "bob", "ONLINE", "At lunch");
        Activity chat = openChat(launchAs("alice", 4), 0);
        assertEquals("Bob Baker", text(chat.getWindow().getDecorView(), R.id.chat_contact_name));
        assertEquals("At lunch", text(chat.getWindow().getDecorView(), R.id.chat_contact_desc));
        IcsSpinner buddies = chat.findViewById(R.id.chat_protocol_select);
        // The contact has two buddies: the selected one shows the contact's full name, and the
        // second shows a shorter one.
        assertEquals(2, buddies.getCount());
        assertEquals("Bob Baker", buddy(buddies, buddies.getSelectedItemPosition()));
        assertEquals("Bob B.", buddy(buddies, 1));
        // A blank send must send nothing; only "Hello Bob" reaches the list and the server, which
        // the count of 1 and the one-item list below confirm.
        send(chat, "  ");
        send(chat, "Hello Bob");
        ListView messages = chat.findViewById(R.id.chat_container);
        settle(() -> messages.getCount() == 1);
        // The user's own messages are labelled "Me".
        assertEquals("Me", message(chat, 0, R.id.chat_message_display_name));
        assertEquals("Hello Bob", message(chat, 0, R.id.chat_message_content));
        assertEquals(List.of("Hello Bob"), server.messagesTo("tokonda", "bob", false));
    }

    @Test
    public void choosingAnotherBuddySendsThroughIt() {
        server.setState("jabber", "bob@jabber.test", "ONLINE", "On Jabber");
        Activity chat = openChat(launchAs("alice", 4), 0);
        ((IcsSpinner) chat.findViewById(R.id.chat_protocol_select)).setSelection(1);
        settle(() -> "On Jabber".equals(text(chat.getWindow().getDecorView(), R.id.chat_contact_desc)));
        send(chat, "Over Jabber");
        settle(() -> server.messagesTo("jabber", "bob@jabber.test", false).contains("Over Jabber"));
        // Nothing went through the tokonda buddy once the other one was chosen.
        assertTrue(server.messagesTo("tokonda", "bob", false).isEmpty());
    }

    @Test
    public void defaultBuddyIsAnOnlineOneWhenTheTokondaBuddyIsOffline() {
        // With the tokonda buddy offline, the default selection must be the other, online buddy.
        server.setState("tokonda", "bob", "OFFLINE", "");
        Activity chat = openChat(launchAs("alice", 4), 0);
        IcsSpinner buddies = chat.findViewById(R.id.chat_protocol_select);
        assertEquals("Bob B.", buddy(buddies, buddies.getSelectedItemPosition()));
        send(chat, "Still there?");
        settle(() -> server.messagesTo("jabber", "bob@jabber.test", false).contains("Still there?"));
    }

    @Test
    public void messageToAClosedChatHighlightsItsRowAndBlinksTheTabUntilRead() {
        Activity main = launchAs("alice", 4);
        // The message arrives while no chat screen is open.
        server.sendMessage("tokonda", "bob", "alice", "Hi Alice");
        ListView chats = main.findViewById(R.id.main_chat_list);
        settle(() -> chats.getCount() == 1 && server.messagesTo("tokonda", "alice", true).isEmpty());
        View blink = main.getWindow().getDecorView().findViewById(R.id.chat_tab_blink);
        ((SherlockFragmentActivity) main).getSupportActionBar().setSelectedNavigationItem(1);
        assertEquals(View.VISIBLE, chats.getVisibility());
        // An unread chat shows its row background and makes the tab indicator visible.
        assertEquals(View.VISIBLE, row(chats, 0).findViewById(R.id.chat_item_bg).getVisibility());
        assertEquals(View.VISIBLE, blink.getVisibility());
        // The row is bound once and the host runs for 200 ms so its animations start; then a
        // second message arrives.
        View bound = row(chats, 0);
        host.settle(200, null);
        int running = ValueAnimator.getCurrentAnimationsCount();
        server.sendMessage("tokonda", "bob", "alice", "Hi again");
        settle(() -> kernel().getChatAdapter().getItem(0).getMessageAdapter().getCount() == 2);
        // Binding the same row twice more must not start new animations, so the running count
        // stays the same.
        chats.getAdapter().getView(0, bound, chats); // the row bound again, as when scrolled back
        chats.getAdapter().getView(0, bound, chats);
        host.settle(200, null);
        assertEquals(running, ValueAnimator.getCurrentAnimationsCount());
        tap(chats, 0);
        settle(() -> host.front() instanceof ChatActivity);
        // Opening the chat shows the first received message with its sender's name.
        assertEquals("Bob Baker", message(host.front(), 0, R.id.chat_message_display_name));
        assertEquals("Hi Alice", message(host.front(), 0, R.id.chat_message_content));
        host.front().onBackPressed();
        // Once the chat has been read and closed, the blink indicator and the row background are
        // both hidden.
        settle(() -> host.front() instanceof MainActivity && blink.getVisibility() == View.GONE);
        assertEquals(View.GONE, row(chats, 0).findViewById(R.id.chat_item_bg).getVisibility());
    }

    @Test
    public void messagesFromTwoUnknownSendersOpenTheirOwnChats() {
        // This user starts with one contact; both senders are outside that list.
        Activity main = launchAs("dave", 1);
        server.sendMessage("tokonda", "bob", "dave", "Hi Dave");
        server.sendMessage("tokonda", "carol", "dave", "Hello Dave");
        ListView chats = main.findViewById(R.id.main_chat_list);
        settle(() -> chats.getCount() == 2);
        // Each unknown sender is added as a contact: 1 + 2 = 3.
        assertEquals(3, kernel().getContactAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // The name is read from the row before tapping, then matched against the chat header
            // and the first message's sender.
            String name = text(row(chats, i), R.id.chat_name);
            tap(chats, i);
            settle(() -> host.front() instanceof ChatActivity);
            assertEquals(name, text(host.front().getWindow().getDecorView(), R.id.chat_contact_name));
            assertEquals(name, message(host.front(), 0, R.id.chat_message_display_name));
            host.front().onBackPressed();
            // Waits for the main screen to be back in front before the next row is tapped.
            settle(() -> host.front() == main);
        }
    }

    @Test
    public void closedChatScreensLeaveNoObserversBehind() throws Exception {
        Activity main = launchAs("alice", 4);
        Activity first = openChat(main, 0);
        send(first, "Hello Bob");
        settle(() -> ((ListView) first.findViewById(R.id.chat_container)).getCount() == 1);
        Chat chat = kernel().getContactAdapter().getItem(0).getChat();
        // Counted with one chat screen open. After two close-and-reopen rounds the count must be
        // the same, so each closed screen unregistered its adapter observer.
        int open = observers(chat.getMessageAdapter());
        for (int i = 0; i < 2; i++) {
            host.front().onBackPressed();
            settle(() -> host.front() == main);
            openChat(main, 0);
        }
        assertEquals(open, observers(chat.getMessageAdapter()));
        // Each of these two observables must have exactly one observer after the reopenings.
        assertEquals(1, chat.getEndHist().countObservers());
        assertEquals(1, kernel().getConnectionListener().countObservers());
    }

    @Test
    public void avatarComesFromTheContactsAddressElseThePlaceholderShows() {
        Activity main = launchAs("alice", 4);
        // Contact row 2 has an avatar; it loads as a 16-pixel-wide bitmap once the progress bar is
        // gone.
        Activity erin = openChat(main, 2);
        ProgressBar progress = erin.findViewById(R.id.chat_avatar_progress);
        settle(() -> progress.getVisibility() == View.GONE);
        ImageView avatar = erin.findViewById(R.id.chat_avatar);
        assertEquals(16, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        erin.onBackPressed();
        settle(() -> host.front() == main);
        Activity bob = openChat(main, 0);
        ProgressBar bobProgress = bob.findViewById(R.id.chat_avatar_progress);
        settle(() -> bobProgress.getVisibility() == View.GONE);
        ImageView bobAvatar = bob.findViewById(R.id.chat_avatar);
        // Without an avatar, the placeholder drawable is shown.
        assertEquals(R.drawable.dummy_avatar, shadowOf(bobAvatar.getDrawable()).getCreatedFromResId());
    }

    private String buddy(IcsSpinner buddies, int i) {
        // The buddy's name is read from a row built by the spinner's adapter.
        return text(buddies.getAdapter().getView(i, null, buddies), R.id.buddy_select_list_item_displayName);
    }
}
