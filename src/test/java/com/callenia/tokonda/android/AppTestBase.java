package com.callenia.tokonda.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.callenia.tokonda.android.communicator.CommunicatorKernel;

import host.AndroidHost;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.TokondaStandIn;

/** The app on a fresh device, with the stand-in server running and reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected TokondaStandIn server;
    protected AndroidHost host;

    @Before
    public void startDevice() {
        server = TokondaStandIn.start();
        server.reset();
        host = new AndroidHost();
    }

    @After
    public void stopDevice() {
        host.shutdown();
    }

    /** Stores the login data as LoginActivity does. */
    protected void saveLogin(String login, String password) {
        host.app.getSharedPreferences("communicator", Context.MODE_PRIVATE).edit()
                .putString("login", login).putString("password", password)
                .putBoolean("loginDataSaved", true).commit();
    }

    protected CommunicatorKernel kernel() {
        return CommunicatorKernel.getInstance(null);
    }

    protected void settle(BooleanSupplier done) {
        assertTrue(host.settle(8000, done));
    }

    protected boolean toastShown(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }
}
