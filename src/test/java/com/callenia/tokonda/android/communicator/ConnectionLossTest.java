package com.callenia.tokonda.android.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.AppTestBase;
import com.callenia.tokonda.android.communicator.activities.ChatActivity;

import org.junit.Test;

import standin.TokondaStandIn;

public class ConnectionLossTest extends AppTestBase {

    @Test
    public void networkLossDisablesSendAndHistoryUntilItReturns() {
        tap(launchAs("alice", 4).findViewById(android.R.id.list), 1);
        settle(() -> host.front() instanceof ChatActivity);
        Activity chat = host.front();
        View send = chat.findViewById(R.id.chat_send_button);
        View history = chat.findViewById(R.id.chat_more_hist);
        host.setNetwork(false);
        settle(() -> toastShown(host.app.getString(R.string.Outofconnection)));
        assertFalse(send.isEnabled());
        assertFalse(history.isEnabled());
        host.setNetwork(true);
        settle(() -> send.isEnabled() && history.isEnabled());
    }

    @Test
    public void silentServerIsRetriedWithGrowingDelayThenListsClearAndNetworkReturnLogsInAgain() {
        launchAs("alice", 4);
        server.sendMessage("tokonda", "bob", "alice", "Hi Alice");
        // read and confirmed: only the event poll is under way when the server stops
        settle(() -> kernel().getChatAdapter().getCount() == 1
                && server.messagesTo("tokonda", "alice", true).isEmpty());
        long stopped = System.currentTimeMillis();
        server.stop();
        // retries after 1, 2, 4, 8 and 16 s, then the error
        assertTrue(host.settle(45000, () -> kernel().getContactAdapter().getCount() == 0));
        // past the first retries (1 + 2 + 4 s) at the least
        assertTrue(System.currentTimeMillis() - stopped > 7000);
        assertEquals(0, kernel().getChatAdapter().getCount());
        assertEquals(0, kernel().getAccountAdapter().getCount());
        assertFalse(kernel().getService().isLoggedIn());

        server = TokondaStandIn.start();
        host.setNetwork(false);
        host.setNetwork(true);
        settle(() -> kernel().getContactAdapter().getCount() == 4 && kernel().getService().isLoggedIn());
    }

    @Test
    public void transmissionEndedByTheServerIsRetriedByOnePollAtATimeWithGrowingDelay() {
        launchAs("alice", 4);
        host.settle(500, null); // the next poll waits for events
        server.reset(); // ends the transmission: that poll and each later one are answered with an error that ends it
        int polls = server.polls();
        settle(() -> server.polls() >= polls + 2); // the retries after 1 s and after 2 s more
        host.settle(1500, null); // the next one waits 4 s
        assertEquals(polls + 2, server.polls());
    }
}
