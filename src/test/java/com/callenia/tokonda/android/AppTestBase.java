package com.callenia.tokonda.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callenia.tokonda.android.communicator.CommunicatorKernel;
import com.callenia.tokonda.android.service.TokondaTransmission;
import com.callenia.tokonda.android.service.json.responses.RespMsg;

import host.AndroidHost;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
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

    protected boolean toastShown(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    protected void settle(BooleanSupplier done) {
        assertTrue(host.settle(8000, done));
    }

    /** The seed user login logs in from the launcher; returns it once count contacts are listed. */
    protected Activity launchAs(String login, int count) {
        saveLogin(login, login + "-pass");
        Activity main = host.launch();
        settle(() -> kernel().getContactAdapter().getCount() == count);
        return main;
    }

    /** Row i of a list, as its adapter shows it. */
    protected View row(AdapterView<?> list, int i) {
        return list.getAdapter().getView(i, null, (ViewGroup) list);
    }

    protected void tap(AdapterView<?> list, int i) {
        list.performItemClick(row(list, i), i, i);
    }

    protected String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** How many observers an adapter has (views, screens) that its changes reach. */
    protected int observers(BaseAdapter adapter) throws ReflectiveOperationException {
        Field observable = BaseAdapter.class.getDeclaredField("mDataSetObservable");
        Field list = android.database.Observable.class.getDeclaredField("mObservers");
        observable.setAccessible(true);
        list.setAccessible(true);
        return ((List<?>) list.get(observable.get(adapter))).size();
    }

    /** An event the stand-in cannot send, received as the transmission receives the server's. */
    protected void serverEvent(String svc, Object data) throws JSONException {
        TokondaTransmission.transmissions.get("communicator").parseMessage(
                new RespMsg(new JSONObject().put("svc", svc).put(svc, data)));
    }
}
