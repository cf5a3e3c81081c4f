/*
 * Runs one plugin's session with a remote messaging service over HTTP, using one AsyncTask per
 * request. startTransmission first logs in with a password, or requests a demo account when the
 * password is null. The login redirect yields the service URL and a session id, and a JSON login
 * request then returns the tId that every later request carries. After that, a long-polling loop
 * fetches events and dispatches each message to the plugin, while the public send methods post
 * single requests. Connection failures go through a doubling retry delay that ends by pausing the
 * transmission, which also logs out and removes the instance from the shared registry.
 */
package com.callenia.tokonda.android.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.communicator.CommunicatorKernel;
import com.callenia.tokonda.android.plugins.TokondaServicePlugin;
import com.callenia.tokonda.android.service.entities.Account;
import com.callenia.tokonda.android.service.entities.Chat;
import com.callenia.tokonda.android.service.entities.Conference;
import com.callenia.tokonda.android.service.entities.Message;
import com.callenia.tokonda.android.service.json.LoginConfiguration;
import com.callenia.tokonda.android.service.json.requests.CreateConferenceRequest;
import com.callenia.tokonda.android.service.json.requests.EventsGetRequest;
import com.callenia.tokonda.android.service.json.requests.GetHistoryRequest;
import com.callenia.tokonda.android.service.json.requests.MsgCfrmRequest;
import com.callenia.tokonda.android.service.json.requests.Req;
import com.callenia.tokonda.android.service.json.requests.ReqMsg;
import com.callenia.tokonda.android.service.json.requests.SendConferenceMessageRequest;
import com.callenia.tokonda.android.service.json.requests.SendImportAccountRequest;
import com.callenia.tokonda.android.service.json.requests.SendMessageRequest;
import com.callenia.tokonda.android.service.json.requests.SendStatusChangeRequest;
import com.callenia.tokonda.android.service.json.responses.Resp;
import com.callenia.tokonda.android.service.json.responses.RespMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the session state shared by all inner tasks: tId, serviceUrl and calleniaSID are written
 * by the login callbacks, and the flags below decide whether polling continues and how errors are
 * handled.
 */
public class TokondaTransmission {

	private final static String TAG = "TokondaTransmission";
	
	/**
	 * Registry of live instances keyed by plugin.getId(); the constructor adds and
	 * pauseTransmission removes, each inside a block synchronized on the map itself, so other
	 * users should lock the same object.
	 */
	public static HashMap<String, TokondaTransmission> transmissions = new HashMap<String, TokondaTransmission>();
	
	private String login;
	
	private String password;
	
	private Context context;
	
	private TokondaServicePlugin plugin;

	/**
	 * Set true only after the login request answers "ok"; until then SendGetEventsTask ignores
	 * responses and getEvents treats the session as down.
	 */
	private Boolean running;

	/**
	 * True from startTransmission until pauseTransmission; SendGetEventsTask checks it after each
	 * response to decide whether to poll again.
	 */
	private Boolean existing;
	
	/**
	 * True only between LoginTask.onPreExecute and its onPostExecute, i.e. while the login POST is
	 * in flight.
	 */
	private boolean loggingIn;
	
	private boolean loggingOut;
	
	private ITokondaService service;

	private String serviceUrl;
	
	/**
	 * Session id from the login response; every request built after login includes it.
	 */
	private String tId;

	
	private String appVer;

	/**
	 * 35 seconds, applied as both the connect timeout and the socket read timeout of each client,
	 * so a long-poll request that gets no data fails after this long.
	 */
	private final int requestTimeout = 35*1000;

	/**
	 * Starts at 1000 ms, doubles after each retry sleep and is reset to 1000 by any "ok" events
	 * response.
	 */
	private int reconnectDelay=1000; //milliseconds

	/**
	 * While true, getEvents does nothing, so the regular polling loop stops; sendJSON clears it as
	 * soon as any HTTP request gets a response.
	 */
	private boolean handlingConnectionError =false;

	/**
	 * True from startCommunication until a 302 login answer arrives; while true,
	 * handleConnectionError pauses at once instead of retrying.
	 */
	private boolean loginInProgress = false;

	
	public TokondaTransmission(String username, String pass, Context c, TokondaServicePlugin servicePlugin){
		login = username;
		
		password = pass;
		
		context = c;

		plugin = servicePlugin;
		
		// Resources are read on the constructor's thread and reused by the background tasks for
		// URLs and form field names.
		res = context.getResources();

		running = false;
		
		loggingIn = false;
		
		loggingOut = false;
		
		// appVer becomes versionName followed by versionCode in parentheses, and is sent in the
		// User-Agent of every JSON request; "unknown" is used if the package lookup fails.
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVer = pi.versionName+"("+pi.versionCode+")";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appVer = "unknown";
		}
		
		// Registering here means a second instance for the same plugin id replaces the first in
		// the map.
		synchronized(transmissions){
			transmissions.put(plugin.getId(), this);
		}
	}
	
	public void confirmAccountImport(){
		runAsyncTask(new SendAccountImportConfirmationTask());
	}
	
	public void confirmMessages(Chat chat){
		runAsyncTask(new ConfirmMessagesTask(), chat);
	}
	
	public void createConference(Conference conf){
		runAsyncTask(new SendCreateConferenceTask(), conf);
		
	}

	public Boolean getLoggingIn(){
		return loggingIn;
	}
	
	public TokondaServicePlugin getPlugin(){
		return plugin;
	}
	
	public Boolean isRunning(){
		return running;
	}
	
	/**
	 * Clears running and existing before logging out, so an events response that arrives
	 * afterwards is neither parsed nor followed by another poll.
	 */
	public void pauseTransmission(){
		running = false;

		existing = false;
		
		// logout only queues a LogoutTask, so the request is sent after the instance has already
		// left the registry.
		synchronized(transmissions){
			this.logout();
			transmissions.remove(plugin.getId());
		}
				
		plugin.onTransmissionPause();
	}
	
	public void sendConferenceMessage(Message m){
		runAsyncTask(new SendConferenceMessageTask(), m);
	}
	
	public void sendImportAccount(Account a){
		runAsyncTask(new SendImportAccountTask(), a);
	}
	
	public void sendMessage(Message m){
		runAsyncTask(new SendMessageTask(), m);
	}

	public void getHist(String cId, String day){

		runAsyncTask(new GetHistTask(), cId, day);
	}
	
	public void sendStatusChange(Account a){
		runAsyncTask(new SendStatusChangeTask(), a);
	}
	
	/**
	 * existing must be set before startCommunication so that the first events response keeps the
	 * polling loop going.
	 */
	public void startTransmission(){
		
		existing = true;
		
		plugin.onTransmissionStart();
		
		startCommunication();
	}
	

	
	/**
	 * The plugin gets onTransmissionStop and then, via pauseTransmission, onTransmissionPause.
	 */
	public void stopTransmission(){
		
		plugin.onTransmissionStop();
		
		pauseTransmission();
	
	}
	
	
	/**
	 * Returns the value of the last "login" query parameter, or null when the redirect URI has
	 * none.
	 */
	private String extractProposedLogin(URI uri){
		String login = null;
		List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
		for (NameValuePair nvp : params) {
			if("login".equals(nvp.getName())){
				login = nvp.getValue();
			}
		}
		return login;
	}
	
	private String calleniaSID;
	private final Resources res;
	
	/**
	 * Sets serviceUrl as a side effect: scheme, "://", host, an optional port, then the
	 * SERVICE_PATH resource; the login query and path of the redirect are discarded.
	 */
	private String extractSID(URI uri){
		
		StringBuilder sb = new StringBuilder(uri.getScheme());
		sb.append("://");
		sb.append(uri.getHost());
		
		// URI.getPort returns -1 when the URI has no explicit port, so the colon and port are
		// appended only when one was given.
		if(uri.getPort() >0){
			sb.append(":");
			sb.append(uri.getPort());
		}
		
		// SERVICE_PATH is appended directly after the host or port, so it must start with a slash.
		sb.append(res.getString(R.string.SERVICE_PATH));
			
		serviceUrl = sb.toString();
		List<NameValuePair>params = URLEncodedUtils.parse(uri, "UTF-8");
		
		for(NameValuePair nvp:params){
			if("calleniaSID".equals(nvp.getName())){							
				calleniaSID = nvp.getValue();
				
				// An empty calleniaSID counts as absent; both callers then report "Callenia SID
				// not obtained" instead of sending the API configuration. The loop breaks on the
				// first match, so later duplicates are ignored.
				if("".equals(calleniaSID))
					calleniaSID = null;
				
				break;
			}
		}
		return calleniaSID;
	}
	/**
	 * Issues the next long-poll request. It does nothing while a connection error is being
	 * retried, and reports "Network unavailable" when the session is not yet running or there is
	 * no connected network.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) @SuppressWarnings("unchecked")
	private  void getEvents(){

		if(!handlingConnectionError) {
			if (running && isNetworkAvailable()) {
				runAsyncTask(new SendGetEventsTask(), plugin.getLoginConfiguration());
			} else {
				handleConnectionError(new Exception("Network unavailable"));
			}
		}
	}
	
	/**
	 * Chooses between retrying and giving up. During login, or once the plugin has marked the
	 * connection out, it enables the receiver, notifies the plugin and pauses. Otherwise it blocks
	 * polling and starts a delayed retry.
	 */
	private void handleConnectionError(Exception e){
		
		if(!loginInProgress)
		{
            // The connection-out flag is set by HandleConnectionErrorTask once retries are
            // exhausted, so later errors skip straight to pausing.
            if (!plugin.getConnectionOut())
			{
				handlingConnectionError = true;
				runAsyncTask(new HandleConnectionErrorTask(), e);
			}
            else
            {
                service.setReceiverEnable();
                plugin.onConnectionError(e);
                pauseTransmission();
            }
		}
		else
		{
            service.setReceiverEnable();
            plugin.onConnectionError(e);
            pauseTransmission();
		}
	}
	
	private void handleParsingError(JSONException e){
		e.printStackTrace();
	}
	
	/**
	 * Returns true only if the ConnectivityManager reports an active network that is connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
     }

	
	/**
	 * loggingOut is set here and never cleared in this class, so each instance sends at most one
	 * logout.
	 */
	@SuppressWarnings("unchecked")
	private void logout(){
		if(!loggingOut){
			loggingOut = true;
			runAsyncTask(new LogoutTask());
		}
	}
	
	/**
	 * Dispatches the messages in the order the server returned them, then notifies the plugin once
	 * for the whole batch.
	 */
	private void parseResponse(Resp json){
		
		for(RespMsg respMsg:json.getMsgs()){
			parseMessage(respMsg);
		}
		
		plugin.onResponseParsed();
	}
	
	/**
	 * Routes one server message by its svc code to the matching plugin handler; unknown codes and
	 * "prts" are ignored, and a JSONException in one message is printed without stopping the rest
	 * of the batch.
	 */
	public void parseMessage(RespMsg respMsg){
		
		String svc = respMsg.getSvc();
		
		try {
			if ("inMsg".equals(svc)) {
				notifyIfNeeded(respMsg);
				plugin.processIncomingMessage(respMsg.getDataObject());
			} else if ("inCfrMsg".equals(svc)) {
				notifyIfNeeded(respMsg);
				plugin.processIncomingConferenceMessage(respMsg.getDataObject());
			} else if ("bSt".equals(svc)) {
				plugin.processBuddyStateChange(respMsg.getDataObject());
			} else if ("cnts".equals(svc)) {
				plugin.processContactList(respMsg.getDataArray());
			} else if ("accts".equals(svc)) {
				plugin.processAccountList(respMsg.getDataArray());
			} else if ("accSt".equals(svc)) {
				plugin.processAccountState(respMsg.getDataObject());
			} else if ("prts".equals(svc)) {
				// participant lists are not handled
			} else if ("addAcc".equals(svc)) {
				plugin.processImportAccount(respMsg.getDataObject());
			} else if ("impCnt".equals(svc)) {
				plugin.processImportContact(respMsg.getDataObject());
			} else if ("cfrId".equals(svc)) {
				plugin.processConferenceCreated(respMsg.getDataObject());
			} else if ("chHist".equals(svc)){
			plugin.processHistory(respMsg.getDataObject());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void notifyIfNeeded(RespMsg rm){
		// Defaults to true, so a message whose data lacks m.self is treated as the user's own and
		// raises no notification.
		boolean self = true; 
		try {
			self = rm.getDataObject().getJSONObject("m").getBoolean("self");
		} catch (JSONException e) {
		}
		
		// A notification is shown only for messages from others, when notifications are enabled
		// and not yet accepted.
		if(!self && plugin.isNotificationEnabled() && !plugin.isNotificationAccepted())
			service.showStatusNotification(R.drawable.ic_status_mail,res.getString(R.string.notificationTitle), res.getString(R.string.notificationNewMsg), true, true, true, false);
	}
	
	
	/**
	 * Since Honeycomb, AsyncTask.execute runs tasks one at a time on a single serial executor, so
	 * a pending long-poll would delay every send; the thread pool lets tasks run concurrently,
	 * while older releases already run them in parallel.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private <Parameter, Progress, Result> void runAsyncTask(AsyncTask<Parameter, Progress, Result> task, Parameter... params){
	
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
		else{
			task.execute(params);
		}
	}
	
	/**
	 * Sends the JSON login built from the plugin's LoginConfiguration; serviceUrl and calleniaSID
	 * must already be set by extractSID.
	 */
	private void sendApiConfiguration(){
		runAsyncTask(new SendApiConfTask(), plugin.getLoginConfiguration());
	}
	
	/**
	 * Runs on a background thread and blocks until the server answers or a timeout expires. It
	 * returns the response body, or null after an I/O failure, which is also passed to
	 * handleConnectionError from this thread.
	 */
	private String sendJSON(JSONObject jObj) {
		
		HttpParams httpParameters = new BasicHttpParams();
		
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
	    HttpConnectionParams.setConnectionTimeout(httpParameters,
	    		requestTimeout);
	    HttpConnectionParams.setSoTimeout(httpParameters, requestTimeout);

	    DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.setParams(httpParameters);
		
		HttpPost request = new HttpPost(serviceUrl);
		
		try {
				
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");
			request.setHeader("charset", "utf-8");
			request.setHeader("User-Agent", "TokondaAndroid v."+appVer);
						
			StringEntity se = new StringEntity(jObj.toString(), "UTF-8");
			request.setEntity(se);
			HttpResponse response = httpclient.execute(request);
			
			// Any response, even an error status, clears the error flag; this is how a retry from
			// HandleConnectionErrorTask restarts the normal polling loop.
			handlingConnectionError = false;

			InputStreamReader isr = new InputStreamReader(response.getEntity().getContent());
			BufferedReader br = new BufferedReader(isr);
			
			StringBuilder sb = new StringBuilder();
			
			String line;
			// Lines are joined without separators, which leaves JSON content intact but drops
			// newlines from the body.
			while((line=br.readLine()) != null){
				sb.append(line);
			}
			
			isr.close();
			br.close();
			
			return sb.toString();
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			handleConnectionError(e);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			handleConnectionError(e);
		} catch (IOException e) {
			e.printStackTrace();
			handleConnectionError(e);
		}
		
		return null;
	}
	
	/**
	 * Starts the login chain: LoginTask or CreateDemoTask, then SendApiConfTask, then the first
	 * getEvents.
	 */
	@SuppressWarnings("unchecked")
	private void startCommunication(){
		
		if(password != null){

			loginInProgress = true;
			
			runAsyncTask(new LoginTask(), login, password, plugin.getLoginConfiguration().getVersionValue());	
		}
		else{
			// With no password, a demo account is requested for the given login, and
			// loginInProgress stays false, so errors on this path go through the retry logic.
			runAsyncTask(new CreateDemoTask(), login);
		}
	}
	
	public void setService(ITokondaService is){
		service = is;
	}
	
	
	/**
	 * Confirms the messages of one chat; the chat is kept in a field because onPostExecute needs
	 * it and only receives the Boolean.
	 */
	private  class ConfirmMessagesTask extends AsyncTask<Chat, Void, Boolean> {
		
		Chat chat;

		@Override
		protected Boolean doInBackground(Chat... params) {
			
			chat = params[0];
			
			try {
				MsgCfrmRequest req = new MsgCfrmRequest(tId, plugin.getLoginConfiguration(), chat);
				String json = sendJSON(req.getJSONObject());
				Resp resp = new Resp(json);
				
				if("ok".equals(resp.getSts()))
					return true;
				
			} catch (JSONException e) {
				handleParsingError(e);
				e.printStackTrace();
			}
			
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean succes){
			if(succes)
				plugin.onMessagesConfirmed(chat);
		}
	}

	/**
	 * Requests a demo account with redirects turned off, so the 302 answer can be inspected; the
	 * client is kept in a field so the follow-up GET uses the same instance.
	 */
	private class CreateDemoTask extends AsyncTask<String, Void, HttpResponse>{

		DefaultHttpClient httpclient;

		@Override
		protected HttpResponse doInBackground(String... params) {

			httpclient = new DefaultHttpClient();
			
			// Returning false makes the client hand the 302 response back instead of following it.
			httpclient.setRedirectHandler(new RedirectHandler() {

				@Override
				public boolean isRedirectRequested(HttpResponse response,
						HttpContext context) {
					return false;
				}
				
				@Override
				public URI getLocationURI(HttpResponse response,
						HttpContext context) throws ProtocolException {
					return null;
				}
			});

			HttpParams parameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(parameters, requestTimeout);
			HttpConnectionParams.setSoTimeout(parameters, requestTimeout);
			
			// The request is a form POST with the LOGIN field set to the requested name and the
			// MOBILE field set to "true"; any failure leaves the response null.
			HttpPost httppost = new HttpPost(res.getString(R.string.demoUrl));

			httpclient.setParams(parameters);
			
			HttpResponse response = null;
			
			try {
		         List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		         nameValuePairs.add(new BasicNameValuePair(res.getString(R.string.LOGIN), params[0]));
		         nameValuePairs.add(new BasicNameValuePair(res.getString(R.string.MOBILE), "true"));
		         
		         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		         
		         // Execute HTTP Post Request
		         response = httpclient.execute(httppost);
				
			} catch (Exception e1) {
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(HttpResponse result) {
			
			// Any answer other than a 302, including a null response after an exception, is
			// reported as "Demo creation exception".
			if(result != null && result.getStatusLine().getStatusCode() == 302){
				try {
					result.getEntity().consumeContent();
					URI uri = new URI(result.getFirstHeader("Location").getValue());
					// A redirect whose query mentions "login" carries a proposed login; the code
					// adopts it and requests the demo again under that name, repeating for as long
					// as such redirects come back. A redirect without a query makes getQuery
					// return null, and the resulting exception is caught below and passed to
					// handleConnectionError.
					if(uri.getQuery().contains("login")){
						String proposedLogin = extractProposedLogin(uri);
						login = proposedLogin;
						new CreateDemoTask().execute(proposedLogin);
					}
					else{
						// extractSID sets serviceUrl and calleniaSID before the follow-up GET is
						// queued.
						calleniaSID = extractSID(uri);
						String redirectUrl = result.getHeaders("Location")[0].getValue();
						// The redirect target is fetched in the background with the same client,
						// so any cookies it stored from the demo POST are sent along; the result
						// is ignored.
						new AsyncTask<String, Void, Void>(){

							@Override
							protected Void doInBackground(String... params) {
								HttpGet redReq = new HttpGet(params[0]);
								try {
									httpclient.execute(redReq);
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								return null;
							}
							
						}.execute(redirectUrl);

						// sendApiConfiguration runs without waiting for the redirect GET to
						// finish.
						if(calleniaSID != null)
							sendApiConfiguration();
						else
							handleConnectionError(new Exception("Callenia SID not obtained"));
					}
				} catch (Exception e) {
					handleConnectionError(e);
				}
				
			} else {
				handleConnectionError(new Exception("Demo creation exception"));
			}
		}
	}

	/**
	 * Requests one chat's history for a day; on "ok" the task returns the chat id, but
	 * onPostExecute does not use it, and the chHist branch of parseMessage is the only place in
	 * this class that passes history data to the plugin.
	 */
	private  class GetHistTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String status = null;
			try {
				GetHistoryRequest req = new GetHistoryRequest(tId, plugin.getLoginConfiguration(), params[0], params[1]);
				String json = sendJSON(req.getJSONObject());
                Resp resp = new Resp(json);
                if ("ok".equals(resp.getSts()))
                    status = params[0];
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return status;
		}

		@Override
		protected void onPostExecute(String msg) {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	/**
	 * One round of the long-polling loop: the request runs in the background, and onPostExecute
	 * handles the answer and immediately queues the next round while existing is true.
	 */
	private  class SendGetEventsTask extends AsyncTask<LoginConfiguration, Void, String> {

		@Override
		protected String doInBackground(LoginConfiguration... params) {

			String json = null;
			try {
				EventsGetRequest evtGet = new EventsGetRequest(tId, params[0]);
				json= sendJSON(evtGet.getJSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			
			
			return json;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			try{
				// When running is false, the response is discarded but the loop still continues if
				// existing is set.
				if (running) {
					Resp jObj = new Resp(result);

					if ("ok".equals(jObj.getSts())) {
						reconnectDelay = 1000;
						parseResponse(jObj);
					} else if ("error".equals(jObj.getSts())) {
						// An error response triggers the retry path only when it marks the end of
						// the transmission; other errors are ignored and polling goes on.
						if (jObj.isEot())
							handleConnectionError(new Exception("TokondaService has ended the transmission"));
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
				handleConnectionError(e);
			}
			
			// If an error handler has set handlingConnectionError, this getEvents call returns
			// without polling and the retry task takes over.
			if(existing)
				getEvents();
		}

	}
	
	/**
	 * Retries with a doubling delay: the sleeps are 1000, 2000, 4000, 8000 and 16000 ms, after
	 * which reconnectDelay is 32000, so the next failure gives up. It runs off the main thread, so
	 * plugin callbacks and pauseTransmission called from here also run in the background.
	 */
	private  class HandleConnectionErrorTask extends AsyncTask<Exception, Void, Void>{
		@Override
		protected Void doInBackground(Exception... params) {

			if(!plugin.getConnectionOut()) {
                // The retry is a fresh SendGetEventsTask; if it fails, sendJSON calls
                // handleConnectionError again, which starts another instance of this task with the
                // doubled delay.
                if (reconnectDelay < 30000) // retry reconnection in reconnectDelay milliseconds
                {
                    try {
                        Thread.sleep(reconnectDelay);
                        reconnectDelay = reconnectDelay * 2;//increase delay twice
                    } catch (Exception ex) {

                    }
                    runAsyncTask(new SendGetEventsTask(), plugin.getLoginConfiguration());
                }
                else
                {
                    // Giving up marks the connection out on the plugin, so later errors in
                    // handleConnectionError pause immediately without retrying.
                    service.setReceiverEnable();
                    plugin.setConnectionOut(true);
                    plugin.onConnectionError(params[0]);
                    pauseTransmission();
                }
            }
            else
            {
                service.setReceiverEnable();
                plugin.onConnectionError(params[0]);
                pauseTransmission();
            }

			return null;
		}
		
	}
	
	/**
	 * Posts the credentials as a form with redirects turned off; a successful login or a login
	 * error both come back as a 302 whose Location is inspected in onPostExecute.
	 */
	private  class LoginTask extends AsyncTask<String, Void, HttpResponse>{

		@Override
		protected HttpResponse doInBackground(String... params) {

			DefaultHttpClient httpclient = new DefaultHttpClient();
			
			httpclient.setRedirectHandler(new RedirectHandler() {

				@Override
				public boolean isRedirectRequested(HttpResponse response,
						HttpContext context) {
					return false;
				}
				
				@Override
				public URI getLocationURI(HttpResponse response,
						HttpContext context) throws ProtocolException {
					return null;
				}
			});



			HttpParams httpParameters = new BasicHttpParams();
		    HttpConnectionParams.setConnectionTimeout(httpParameters,
					requestTimeout);

			HttpConnectionParams.setSoTimeout(httpParameters, requestTimeout);

			HttpPost httppost = new HttpPost(res.getString(R.string.loginUrl));
			httpclient.setParams(httpParameters);

			HttpResponse response = null;
				
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						4);
				nameValuePairs.add(new BasicNameValuePair(res
						.getString(R.string.LOGIN), params[0]));
				nameValuePairs.add(new BasicNameValuePair(res
						.getString(R.string.PASSWD), params[1]));
				// The PASSWD_HASH field is always sent empty and "version" carries the
				// configuration's version value.
				nameValuePairs.add(new BasicNameValuePair(res
						.getString(R.string.PASSWD_HASH), ""));
				nameValuePairs.add(new BasicNameValuePair("version", params[2]));


				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				response = httpclient.execute(httppost);
				
			} catch (Exception e1) {
			}

			return response;
		}

		@Override
		protected void onPostExecute(HttpResponse result) {

			loggingIn = false;

			// A non-302 answer, or a failed request, leaves loginInProgress true, so
			// handleConnectionError pauses at once instead of retrying.
			if (result != null && result.getStatusLine().getStatusCode() == 302 && result.containsHeader("Location")) {

					URI uri;
					try {
						// Cleared before the URI is parsed, so even a malformed Location leaves
						// later errors on the retry path.
						loginInProgress = false;

						uri = new URI(result
								.getFirstHeader("Location").getValue());

						// A Location whose query contains "loginError" means the credentials were
						// rejected; the plugin is told and no session is started.
						if(uri.getQuery() != null && uri.getQuery().contains("loginError")){
							plugin.onLoginError();
						}
						else{
							calleniaSID = extractSID(uri);
							
							if(calleniaSID != null)
								sendApiConfiguration();
							else
								handleConnectionError(new Exception("Callenia SID not obtained"));
						}
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
			} else {

				handleConnectionError(new Exception("Login exception"));

			}

		}

		@Override
		protected void onPreExecute() {
			loggingIn = true;
		}
	}
	
	
	/**
	 * Sends the logout only if a session id was obtained, and always clears local data through
	 * CommunicatorKernel afterwards, even when nothing was sent.
	 */
	private  class LogoutTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				if(calleniaSID == null || "".equals(calleniaSID))
					return null;
				
				ReqMsg logoutMsg = new ReqMsg(tId, "logout", plugin.getLoginConfiguration());
				sendJSON(logoutMsg.getJSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void p){
			CommunicatorKernel.getInstance(context).clearLocalData();
		}	
	}
	
	
	
	
	
	private   class SendAccountImportConfirmationTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected Void doInBackground(Void... params) {

			try {
				Req req = new Req(tId, plugin.getLoginConfiguration());
				// The request carries only the session id, the login configuration and the svc
				// code "addOk"; the response is ignored.
				req.setSvc("addOk");
				
				sendJSON(req.getJSONObject());
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		}
	}
	
	/**
	 * Builds and sends the login JSON that turns the redirect's session id into a transaction id.
	 */
	private  class SendApiConfTask extends AsyncTask<LoginConfiguration, Void, String> {
		
		@Override
		protected String doInBackground(LoginConfiguration... params) {
			
			String json = null;
			
			try {
				JSONObject config = new JSONObject();

				LoginConfiguration c = params[0];
				
				config.put("groupResp", c.getGroupResp());
				config.put("inMsg", c.getInMsg());
				config.put("inCfrMsg", c.getInCfrMsg());
				config.put("webAct", c.getWebAct());
				config.put("t2Msg", c.getT2Msg());
				config.put("cnts", c.getCnts());
				config.put("accts", c.getAccts());
				config.put("accSt", c.getAccSt());
				config.put("bSt", c.getbSt());
				config.put("prtLst", c.getPrtLst());
		        config.put("addAcc", c.getAddAcc());
		        config.put("impCnt", c.getImpCnt());
		        config.put("cfrId", c.getCfrId());


				// The login object sends the account name as tokId and the session id from the
				// redirect as pass, together with the per-service config flags built above.
				JSONObject login = new JSONObject();
				login.put("tokId", TokondaTransmission.this.login);
				login.put("pass", calleniaSID);
				login.put("loginAccounts", c.getLoginAccounts());
				login.put("ver", c.getVerValue());
				login.put("reqUnread", c.getReqUnread());
				login.put("config", config);

				JSONObject msg = new JSONObject();
				msg.put("svc", "login");
				msg.put("login", login);

				JSONObject req = new JSONObject();
				req.put("msg", msg);

				// The final shape is {v, req: {msg: {svc: "login", login: {...}}}}.
				JSONObject auth = new JSONObject();
				auth.put("v", c.getvValue());
				auth.put("req", req);

				json = sendJSON(auth);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return json;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				Resp resp = new Resp(result);

				if ("ok".equals(resp.getSts())) {
					if ("login".equals(resp.getSvc())) {
						// Only an "ok" answer whose svc is "login" starts the session: it stores
						// tId, sets running and starts polling.
						tId = resp.gettId();
						running = true;
						plugin.onLoginSuccesful();
						getEvents();
					}

				} else if ("error".equals(resp.getSts())) {
					// Only errors with "fatal" severity are reported; other errors leave the
					// transmission started but not running, and no poll is issued.
					if ("fatal".equals(resp.getSeverity())) {
						plugin.onLoginError();
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
		
	/**
	 * Sends a conference message; on "ok" the task returns the same Message so onPostExecute can
	 * report it.
	 */
	private  class SendConferenceMessageTask extends AsyncTask<Message, Void, Message>{
		
		@Override
		protected Message doInBackground(Message... params) {

			Message message = null;
			try {
				SendConferenceMessageRequest req = new SendConferenceMessageRequest(tId, plugin.getLoginConfiguration(), params[0]);
				String json = sendJSON(req.getJSONObject());
				Resp resp = new Resp(json);
				
				if("ok".equals(resp.getSts()))
					message = params[0];
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return message;
		}

		@Override
		protected void onPostExecute(Message m) {
			
			// Any answer other than "ok" is treated as a connection error and goes through the
			// retry logic, even when the server did respond.
			if(m != null)
				plugin.onConferenceMessageSent(m);
			else
				handleConnectionError(new Exception("conference message not sent"));
		}
		
	}
	
	/**
	 * Fire-and-forget: the response is ignored and every exception is swallowed.
	 */
	private  class SendCreateConferenceTask extends AsyncTask<Conference, Void, Void>{
		
		@Override
		protected Void doInBackground(Conference... params) {
			
			try {
				CreateConferenceRequest req = new CreateConferenceRequest(tId, plugin.getLoginConfiguration(), params[0]);
				sendJSON(req.getJSONObject());
				
			} catch (Exception e) {}
			
			return null;
		}
	}
	
	/**
	 * Sends an account import; the response is ignored and the task always returns null.
	 */
	private  class SendImportAccountTask extends AsyncTask<Account, Void, Account>{
		
		@Override
		protected Account doInBackground(Account... params) {
			
			try {
				SendImportAccountRequest req = new SendImportAccountRequest(tId, plugin.getLoginConfiguration(), params[0]);
				sendJSON(req.getJSONObject());
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
	}
	
	/**
	 * Same pattern as SendConferenceMessageTask, but for direct messages.
	 */
	private  class SendMessageTask extends AsyncTask<Message, Void, Message>{
		
		@Override
		protected Message doInBackground(Message... params) {

			Message message = null;
			try {
				SendMessageRequest req = new SendMessageRequest(tId, plugin.getLoginConfiguration(), params[0]);
				String json = sendJSON(req.getJSONObject());
				Resp resp = new Resp(json);
				
				if("ok".equals(resp.getSts()))
					message = params[0];
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return message;
		}
		
		@Override
		protected void onPostExecute(Message msg){
			
			// A null result covers both a non-"ok" status and a parse failure; either one starts
			// the connection-error handling.
			if(msg != null){
				plugin.onMessageSent(msg);
			}
			else
				handleConnectionError(new Exception("message not sent"));
		}
	}
	
	/**
	 * Sends a status change for the account; the response is ignored and every exception is
	 * swallowed.
	 */
	private  class SendStatusChangeTask extends AsyncTask<Account, Void, Account>{
		
		@Override
		protected Account doInBackground(Account... params) {
			Account a = params[0];

			try {
				SendStatusChangeRequest req = new SendStatusChangeRequest(tId, plugin.getLoginConfiguration(), a);
				sendJSON(req.getJSONObject());
				
			} catch (Exception e) {}  
			
			return null;
		}
	}
	
	
	
}
