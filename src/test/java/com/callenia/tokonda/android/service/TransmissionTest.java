/*
 * Runs the app's start-up login with a saved login and checks three outcomes. The right password
 * logs in and fills the contact list. A wrong one is reported by a toast, and its saved flag is
 * cleared so the next launch asks for an account. A login answered by a redirect with no query
 * counts as neither success nor wrong password, and the saved login is kept. The host, the server
 * and helpers such as saveLogin, settle, kernel and toastShown come from AppTestBase.
 */
package com.callenia.tokonda.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.AppTestBase;
import com.callenia.tokonda.android.communicator.activities.AddAccountActivity;

import com.sun.net.httpserver.HttpServer;

import host.AndroidHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

import org.junit.Test;

public class TransmissionTest extends AppTestBase {

    @Test
    public void rightPasswordLogsInAndListsContacts() {
        saveLogin("alice", "alice-pass");
        host.launch();
        // Waits until the adapter holds four contacts; the next line relies on the adapter's order
        // putting Bob Baker first.
        settle(() -> kernel().getContactAdapter().getCount() == 4);
        assertEquals("Bob Baker", kernel().getContactAdapter().getItem(0).getDisplayName());
        assertEquals(true, kernel().getService().isLoggedIn());
    }

    @Test
    public void wrongPasswordIsReportedAndForgotten() {
        saveLogin("alice", "wrong");
        host.launch();
        settle(() -> toastShown("Wrong login data"));
        // The default is true, so this fails both when the flag is still true and when the key is
        // missing; it passes only if the key was written as false.
        assertFalse(host.app.getSharedPreferences("communicator", 0).getBoolean("loginDataSaved", true));
        assertFalse(kernel().getService().isLoggedIn());

        // so the next start asks for an account
        host.shutdown();
        // A new AndroidHost starts as a fresh process with the app's static state cleared, so only
        // what was stored in preferences carries over to this launch.
        host = new AndroidHost();
        host.launch();
        settle(() -> host.front() instanceof AddAccountActivity);
    }

    @Test
    public void loginAnsweredWithoutQueryIsNoWrongPassword() throws Exception {
        URI login = URI.create(host.app.getString(R.string.loginUrl));
        server.stop();
        // Binds a plain HttpServer on the loopback port taken from loginUrl, which the usual
        // server freed on the line above, so that this handler answers the app's login instead.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), login.getPort()), 0);
        other.createContext("/", ex -> {
            // Every request gets a 302 to /main with no query at all, so the redirect carries no
            // calleniaSID.
            ex.getResponseHeaders().set("Location", login.resolve("/main").toString());
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        other.start();
        try {
            saveLogin("alice", "alice-pass");
            host.launch();
            // With done null, settle runs the main looper for the full 1000 ms and gives the login
            // time to finish.
            host.settle(1000, null);
            assertFalse(kernel().getService().isLoggedIn());
            // The default is false, so this passes only if the flag was stored as true: the saved
            // login survives a login that ended without a wrong-password answer.
            assertTrue(host.app.getSharedPreferences("communicator", 0).getBoolean("loginDataSaved", false));
        } finally {
            // Frees the port again even when an assert above fails.
            other.stop(0);
        }
    }
}
