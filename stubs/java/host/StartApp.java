/*
 * The start command's host program (see README): under Robolectric, starts the Tokonda stand-in
 * server, stores the login given as -Dlogin=… -Dpassword=… the way the app's login screens store
 * it, then lets AndroidHost start the app from its launcher activity, lets it settle and prints
 * what the screen shows.
 */
package host;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TokondaStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        TokondaStandIn.start();
        AndroidHost host = new AndroidHost();
        String login = System.getProperty("login", "");
        if (!login.isEmpty()) {
            host.app.getSharedPreferences("communicator", 0).edit()
                    .putString("login", login)
                    .putString("password", System.getProperty("password", ""))
                    .putBoolean("loginDataSaved", true)
                    .commit();
        }
        host.launch();
        host.settle(Long.getLong("settle", 3000), null);
        System.out.println(host.screen());
        host.shutdown();
    }
}
