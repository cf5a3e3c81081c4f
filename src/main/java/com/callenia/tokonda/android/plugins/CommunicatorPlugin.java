/*
 * Receives parsed service responses for the communicator screen, turns them into entity objects
 * such as Account, Contact, Buddy, Message and Conference, and hands them to the
 * CommunicatorKernel it registers with at construction. The kernel owns the lists, adapters and UI
 * actions, and this class only translates and routes. Handlers that change accounts, buddies or
 * contacts set contactsRefreshedNeeded, and onResponseParsed then sorts the contact list once per
 * response instead of once per change. connectionOut stops a transmission pause from hiding the
 * progress circle until a successful login clears the flag.
 */
package com.callenia.tokonda.android.plugins;

import android.content.Context;
import android.content.res.Resources;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.communicator.CommunicatorKernel;
import com.callenia.tokonda.android.communicator.utils.Converters;
import com.callenia.tokonda.android.service.entities.Account;
import com.callenia.tokonda.android.service.entities.AccountCredentials;
import com.callenia.tokonda.android.service.entities.Buddy;
import com.callenia.tokonda.android.service.entities.Chat;
import com.callenia.tokonda.android.service.entities.Conference;
import com.callenia.tokonda.android.service.entities.Contact;
import com.callenia.tokonda.android.service.entities.Message;
import com.callenia.tokonda.android.service.entities.Protocol;
import com.callenia.tokonda.android.service.entities.ProtocolDetails;
import com.callenia.tokonda.android.service.entities.ProtocolDetailsItem;
import com.callenia.tokonda.android.service.entities.State;
import com.callenia.tokonda.android.service.json.LoginConfiguration;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicatorPlugin extends TokondaServicePlugin
{
    public static final String COMMUNICATOR_APP_ID = "communicator";

    public static final String TAG = "CommunicatorPlugin";
    Resources res;


    /**
     * Set from outside through setConnectionOut, and cleared here only by onLoginSuccesful.
     */
    private boolean connectionOut = false;

    /**
     * Read and written only through isChildActivityPending and setChildActivityPending.
     */
    boolean childActivitiesPending = false;

    /**
     * Starts true, and setPersistentNotification turns it false.
     */
    boolean notificationAccepted = true;

    /**
     * Marks that contact data changed during the current response, and onResponseParsed consumes
     * it.
     */
    boolean contactsRefreshedNeeded = false;

    CommunicatorKernel kernel;
    Context context;

    public CommunicatorPlugin(Context c)
    {
        id = COMMUNICATOR_APP_ID;
        // The plugin is registered with the kernel obtained from CommunicatorKernel.getInstance,
        // so the kernel can call back into it.
        kernel = CommunicatorKernel.getInstance(c);
        res = c.getResources();
        kernel.registerServicePlugin(this);
        this.context = c;
    }

    @Override
    public LoginConfiguration getLoginConfiguration()
    {
        // Compared with the TokInfo plugin, this also calls setAccts, setAccSt, setbSt, setAddAcc,
        // setImpCnt and setCfrId with true, and setPrtLst with false.
        LoginConfiguration c = new LoginConfiguration();
        c.setGroupResp(true);
        c.setCnts(true);
        c.setInCfrMsg(true);
        c.setInMsg(true);
        c.setLoginAccounts("default");
        c.setReqUnread(true);
        c.setT2Msg(true);
        c.setvValue("1.1");
        c.setVersionValue("120306");
        c.setVerValue("120306");
        c.setWebAct(true);
        c.setAccts(true);
        c.setAccSt(true);
        c.setbSt(true);
        c.setPrtLst(false);
        c.setAddAcc(true);
        c.setImpCnt(true);
        c.setCfrId(true);

        return c;
    }

    public boolean isChildActivityPending()
    {
        return childActivitiesPending;
    }

    @Override
    public boolean isNotificationAccepted()
    {
        return notificationAccepted;
    }

    @Override
    public boolean isNotificationEnabled()
    {
        return true;
    }

    @Override
    public void onConferenceMessageSent(Message m)
    {
        // Marks the echoed message as the user's own. The cast needs the buddy's parent contact to
        // be a Conference, otherwise it throws ClassCastException.
        m.setSelf(true);
        kernel.dispatchConferenceMessage((Conference) m.getBuddy().getParentContact(), m.getBuddy(), m);
    }

    @Override
    public void onConnectionError(Exception e)
    {
        e.printStackTrace();
        kernel.clearLocalData();
    }

    @Override
    public void onConnectionRestored()
    {
        // Local data is cleared before the kernel is told the connection is back, so its restore
        // handling starts from empty lists.
        kernel.clearLocalData();
        kernel.onConnectionRestored();
    }

    @Override
    public void setButtonsEnable(boolean state)
    {
        kernel.setButtonsEnable(state);
    }



    @Override
    public void onLoginError()
    {
        kernel.onLoginError();
    }

    @Override
    public void onLoginSuccesful()
    {
        // Clearing the flag lets later transmission pauses hide the progress circle again.
        connectionOut = false;
        kernel.onLoginSuccesful();
    }

    @Override
    public void onMessagesConfirmed(Chat chat)
    {
        kernel.onMessagesConfirmed(chat);
    }

    @Override
    public void onMessageSent(Message m)
    {
        m.setSelf(true);
        kernel.dispatchMessage(m.getBuddy(), m);
    }

    @Override
    public void onResponseParsed()
    {
        if (contactsRefreshedNeeded)
        {
            // The flag is reset before sorting, so each parsed response causes at most one sort.
            contactsRefreshedNeeded=false;
            kernel.sortContactList();
        }
    }

    @Override
    public void onTransmissionPause()
    {
        // While connectionOut is true, the progress circle stays visible through pauses.
        if(!connectionOut) {
            kernel.hideProgressCircle();
        }
    }

    @Override
    public void onTransmissionResume()
    {
    }

    @Override
    public void onTransmissionStart()
    {
        kernel.showProgressCircle();
    }

    @Override
    public void onTransmissionStop()
    {
    }

    @Override
    public void processAccountList(JSONArray array) throws JSONException
    {
        // The list is rebuilt from scratch. Saved keys that the server also reports are removed
        // from savedAccounts, so only credentials stored on the device but unknown to the server
        // remain. For example, server keys {A, B} and saved keys {B, C} leave the list as A, B,
        // and outside demo mode C is merged to Tokonda.
        kernel.emptyAccountList();
        Map<String, AccountCredentials> savedAccounts = kernel.getSavedAccounts();

        Account acc;
        JSONObject account;

        for (int i = 0; i < array.length(); i++)
        {
            account = array.getJSONObject(i);
            acc = new Account(account);

            if (savedAccounts.containsKey(acc.getKey()))
            {
                savedAccounts.remove(acc.getKey());
            }

            kernel.addToAccountList(acc);
        }

        if (!kernel.isDemoMode())
        {
            for (AccountCredentials ac : savedAccounts.values())
            {
                kernel.mergeAccountToTokonda(ac);
            }
        }

        // The adapter is notified once, after all accounts are added.
        kernel.getAccountAdapter().notifyDataSetChanged();
    }

    @Override
    public void processAccountState(JSONObject obj) throws JSONException
    {
        Account a = new Account(obj);
        kernel.updateAccountState(a);
        // The account state can change how contacts sort, so a re-sort is queued for
        // onResponseParsed.
        contactsRefreshedNeeded = true;
    }

    @Override
    public void processBuddyStateChange(JSONObject o) throws JSONException
    {
        Buddy b = new Buddy(o);
        kernel.updateBuddyStatus(b);
        contactsRefreshedNeeded = true;
    }

    @Override
    public void processConferenceCreated(JSONObject msg) throws JSONException
    {
        // A conference waiting for its server id is kept under the key "pending". When the server
        // confirms creation it gets the returned cId, is added with its default chat and is
        // opened. With no pending entry the response is ignored.
        Conference conf = kernel.getConferenceMap().get("pending");
        if (conf != null)
        {
            conf.setConferenceId(msg.getString("cId"));
            kernel.addConference(conf);
            kernel.addConferenceChat(conf, conf.getDefaultChatBuddy());
            kernel.openChatByContactId(conf.getConferenceId());
        }
    }

    @Override
    public void processContactList(JSONArray array) throws JSONException
    {
        JSONObject contact;
        for (int i = 0; i < array.length(); i++)
        {
            contact = array.getJSONObject(i);
            kernel.addToContactList(new Contact(contact));
        }
        // The progress circle is hidden after the whole array is added, and sorting is deferred to
        // onResponseParsed.
        kernel.hideProgressCircle();
        contactsRefreshedNeeded = true;
    }

    @Override
    public void processHistory(JSONObject resp) throws JSONException
    {
        String contactId = resp.getString("cId");
        Contact contact = kernel.getContactById(contactId);
        Chat chat = contact.getChat();

        // A chat is created for a contact that has none, named after the contact's display name.
        if (chat == null)
        {
            chat = new Chat(context, new ArrayList<Message>());
            chat.setContact(contact);
            chat.setChatName(contact.getDisplayName());
            contact.setChat(chat);
        }

        try
        {
            JSONArray array = resp.getJSONArray("chIt");

            JSONObject historyMessage;
            Buddy buddy = chat.getActiveBuddy();
            chat.setLastActivity(3);
            // history arrives newest first, so insert from the end to keep order
            for (int i = array.length()-1; i >=0; i--)
            {
                    historyMessage = array.getJSONObject(i);
                    String text = historyMessage.getString("c");
                    long date = Long.parseLong(historyMessage.getString("d"));
                    Message msg = new Message(text, buddy, 0L, date);
                    msg.setSelf(historyMessage.getBoolean("self"));
                    // Per-insert refreshes are turned off, and a single notifyDataSetChanged
                    // follows the loop. Each pass overwrites the history date, so it ends as the
                    // date of array element 0.
                    chat.getMessageAdapter().setNotifyOnChange(false);
                    chat.getMessageAdapter().insert(msg,array.length()-1-i);
                    chat.setHistDate(date);
            }
            chat.getMessageAdapter().notifyDataSetChanged();
        }
        catch (JSONException e)
        {
             // Any JSON error in the history, such as a missing "chIt" array, calls
             // changeMessage(1) on the chat's end-of-history entry. Messages inserted before the
             // error stay in the adapter.
             chat.getEndHist().changeMessage(1);
        }
    }

    @Override
    public void processImportAccount(JSONObject msg) throws JSONException
    {
        // A missing action defaults to an empty string, which matches no branch, so nothing is
        // shown. The account is still parsed first, so a missing "account" object throws.
        String action = msg.optString("action", "");

        Account imported = new Account(msg.getJSONObject("account"));
        if ("ADD_OK".equals(action))
        {
            // On success the account is added and the import confirmed, and the success message
            // appears only outside demo mode.
            kernel.addToAccountList(imported);

            kernel.confirmAccountImport();
            if (!kernel.isDemoMode())
            {
                kernel.showMessage(res.getString(R.string.accountImport_ok));
            }
        }
        else if ("LOGIN_ERROR".equals(action))
        {
            // Each error branch shows its own message and removes the account under the imported
            // key through deleteDemoAccount.
            kernel.showMessage(res.getString(R.string.accountImport_loginError));
            kernel.deleteDemoAccount(imported.getKey());
        }
        else if ("CONNECTION_ERROR".equals(action))
        {
            kernel.showMessage(res.getString(R.string.accountImport_connectionError));
            kernel.deleteDemoAccount(imported.getKey());
        }
        else if ("UNKNOWN_ERROR".equals(action))
        {
            kernel.showMessage(res.getString(R.string.accountImport_unknownError));
            kernel.deleteDemoAccount(imported.getKey());
        }
    }

    @Override
    public void processImportContact(JSONObject msg) throws JSONException
    {
        Contact contact = new Contact(msg);
        kernel.addToContactList(contact);
        contactsRefreshedNeeded = true;
    }

    @Override
    public void processIncomingConferenceMessage(JSONObject msg) throws JSONException
    {
        Buddy b = new Buddy(msg.getJSONObject("b"));
        Message m = new Message(msg.getJSONObject("m"));
        String cId = msg.getString("cId");

        // A known conference receives the message directly. An unknown one is built from this
        // payload and registered, unless the message type is "cfrLeave", which never creates a
        // conference.
        if (kernel.getConferenceMap().containsKey(cId))
        {
            Conference conf = kernel.getConferenceMap().get(cId);
            kernel.dispatchConferenceMessage(conf, b, m);
        }
        else if (!"cfrLeave".equals(m.getType()))
        {
            Conference conf = new Conference(msg);
            kernel.addConference(conf);
            kernel.dispatchConferenceMessage(conf, b, m);
        }
    }

    @Override
    public void processIncomingMessage(JSONObject msg) throws JSONException
    {
        Buddy b = new Buddy(msg.getJSONObject("b"));
        Message m = new Message(msg.getJSONObject("m"));
        kernel.dispatchMessage(b, m);
    }


    public void setPersistentNotification()
    {
        // Marks notifications as not accepted before requesting the status notification with the
        // ic_status icon.
        setNotificationAccepted(false);
        String title = res.getString(R.string.notificationTitle);
        String text = res.getString(R.string.notificationText);
        kernel.requestStatusNotification(R.drawable.ic_status, title, text, false, false, false, true);
    }

    public void setNotificationEnabled(boolean enabled)
    {
    }

    @Override
    public void processProtocolsList(JSONArray dataArray) throws JSONException
    {
        // Each entry gives a protocol, its available states in array order, the isDesc flag and
        // optional "reqToCr" fields keyed by name. A missing required key throws and stops the
        // loop, and protocols already added stay registered.
        for (int i = 0; i < dataArray.length(); i++)
        {
            JSONObject obj = dataArray.getJSONObject(i);
            Protocol p = Converters.protocolFromString(obj.getString("prt"));
            JSONArray jsonStates = obj.getJSONArray("avSt");
            State[] states = new State[jsonStates.length()];
            for (int j = 0; j < jsonStates.length(); j++)
            {
                states[j] = Converters.stateFromString(jsonStates.getString(j));
            }
            Boolean isDesc = obj.getBoolean("isDesc");
            ProtocolDetails pd = new ProtocolDetails(p, states,isDesc);
            JSONObject jsonItem;
            JSONArray ar = obj.optJSONArray("reqToCr");
            if (ar != null)
            {
                for (int j = 0; j < ar.length(); j++)
                {
                    jsonItem = ar.getJSONObject(j);
                    ProtocolDetailsItem pdi = new ProtocolDetailsItem();
                    // optString returns an empty string for a missing name, so nameless items
                    // share the "" key and the later one replaces the earlier.
                    pdi.setName(jsonItem.optString("name"));
                    pdi.setText(jsonItem.optString("text"));
                    pdi.setDefaultValue(jsonItem.optString("defaultValue"));
                    pdi.setRequired(jsonItem.optBoolean("required"));
                    pdi.setType(jsonItem.optString("type"));
                    pd.getReqFields().put(pdi.getName(),pdi);
                }
            }
            kernel.addProtocol(pd);
        }
    }

    public void setChildActivityPending(boolean pending)
    {
        childActivitiesPending = pending;
    }

    public void setNotificationAccepted(boolean accepted)
    {
        notificationAccepted = accepted;
    }

    @Override
    public boolean getConnectionOut()
    {
        return this.connectionOut;
    }

    @Override
    public void setConnectionOut(boolean connectionOut)
    {
        this.connectionOut = connectionOut;
    }
}
