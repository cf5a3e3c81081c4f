package com.callenia.tokonda.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.callenia.tokonda.android.AppTestBase;
import com.callenia.tokonda.android.communicator.activities.AddAccountActivity;

import host.AndroidHost;

import org.junit.Test;

public class TransmissionTest extends AppTestBase {

    @Test
    public void rightPasswordLogsInAndListsContacts() {
        saveLogin("alice", "alice-pass");
        host.launch();
        settle(() -> kernel().getContactAdapter().getCount() == 4);
        assertEquals("Bob Baker", kernel().getContactAdapter().getItem(0).getDisplayName());
        assertEquals(true, kernel().getService().isLoggedIn());
    }

    @Test
    public void wrongPasswordIsReportedAndForgotten() {
        saveLogin("alice", "wrong");
        host.launch();
        settle(() -> toastShown("Wrong login data"));
        assertFalse(host.app.getSharedPreferences("communicator", 0).getBoolean("loginDataSaved", true));
        assertFalse(kernel().getService().isLoggedIn());

        // so the next start asks for an account
        host.shutdown();
        host = new AndroidHost();
        host.launch();
        settle(() -> host.front() instanceof AddAccountActivity);
    }
}
