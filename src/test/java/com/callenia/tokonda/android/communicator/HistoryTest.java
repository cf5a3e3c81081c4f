/*
 * Checks the chat's history button in Bob's chat after one sent and one received message. The
 * first tap empties the list and reloads today's two messages in order with their senders. The
 * second tap reaches an earlier day with no messages, which disables the button and leaves the
 * list as it was.
 */
package com.callenia.tokonda.android.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.AppTestBase;
import com.callenia.tokonda.android.communicator.activities.ChatActivity;

import org.junit.Test;

public class HistoryTest extends AppTestBase {

    private String message(ListView messages, int i, int id) {
        return text(row(messages, i), id);
    }

    @Test
    public void historyShowsTodayInOrderThenTheEmptyDayBeforeDisablesTheButton() {
        Activity main = launchAs("alice", 4);
        tap(main.findViewById(android.R.id.list), 0);
        settle(() -> host.front() instanceof ChatActivity);
        Activity chat = host.front();
        ListView messages = chat.findViewById(R.id.chat_container);
        ((EditText) chat.findViewById(R.id.chat_input)).setText("First");
        chat.findViewById(R.id.chat_send_button).performClick();
        settle(() -> messages.getCount() == 1);
        server.sendMessage("tokonda", "bob", "alice", "Second");
        settle(() -> messages.getCount() == 2);

        chat.findViewById(R.id.chat_more_hist).performClick();
        // Empty right after the tap, before the history has been loaded back in.
        assertEquals(0, messages.getCount());
        settle(() -> messages.getCount() == 2);
        assertEquals("First", message(messages, 0, R.id.chat_message_content));
        assertEquals("Me", message(messages, 0, R.id.chat_message_display_name));
        assertEquals("Second", message(messages, 1, R.id.chat_message_content));
        assertEquals("Bob Baker", message(messages, 1, R.id.chat_message_display_name));
        assertTrue(chat.findViewById(R.id.chat_more_hist).isEnabled());

        // The second request is for the day before, which has no messages.
        chat.findViewById(R.id.chat_more_hist).performClick();
        settle(() -> !chat.findViewById(R.id.chat_more_hist).isEnabled());
        assertEquals(2, messages.getCount());
    }
}
