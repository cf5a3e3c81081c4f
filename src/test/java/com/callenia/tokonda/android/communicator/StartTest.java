/*
 * Checks under Robolectric that the first launch, with no login saved, brings AddAccountActivity
 * to the front within three seconds of running the main looper.
 */
package com.callenia.tokonda.android.communicator;

import static org.junit.Assert.assertTrue;

import com.callenia.tokonda.android.communicator.activities.AddAccountActivity;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunWithNothingSavedOpensAddAccount() {
        AndroidHost host = new AndroidHost();
        host.launch();
        assertTrue(host.settle(3000, () -> host.front() instanceof AddAccountActivity));
        host.shutdown();
    }
}
