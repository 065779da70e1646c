package fr.obdelor.webservices.parsers;

import android.util.Log;

import fr.obdelor.webservices.Reachability;
import fr.obdelor.webservices.observers.WebServiceObserver;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@link WebServiceObjectParser} loads a simple JSONObject.<br />
 * This class removes the task of parsing an URL result to JSON with proper
 * HttpClient configuration. You can use this subclass of {@link WebServiceParser} in order to
 * handle the result of a call to your application backend.
 * The observable nature of the results propagation ensures data safety in the asynchronous
 * framework.
 * 
 * Implementations of this class need not be associated in permanence with any particular
 * {@link WebServiceObserver.onSuccess} methods. This means that as long as you take care to
 * distinguish the different results using the id, the same
 * {@link WebServiceObserver} can be used in different contexts.
 * 
 * Classes derived from {@link WebServiceParser} will return the asynchronous result through calls to
 * the registered {@link WebServiceObserver} after parsing or handling of errors have completed.
 * For simple parsings like that performed in {@class WebServiceObjectParser}, this results is a very
 * simple proxy with no progress return, thus the progress handlers are not used in this
 * subclass.
 */
public class WebServiceJSONObjectParser extends WebServiceObjectParser<JSONObject> {

	/**
	 * Class which wraps the asynchronous execution of the HTTP actions.
	 */
	public class MyNetworkThread extends NetworkThread {

		/**
		 * The constructor of the {@link NetworkThread} which will be instanciated for each call to
		 * load.
		 * 
		 * @param url The URL of the target server. This can be dynamically built to include
		 * GET parameters.
		 * @param client The {@link DefaultHttpClient} instance to be used for the operations. If
		 * none is provided a default one with timeout will be added. Authorization schemes and custom
		 * ports will require you to provide your own instance of {@link DefaultHttpClient}.
		 * @param entity The optional entity that will request a POST call instead of a GET.
		 * @param context The optional context passed to the client to execute the request.
		 * @param parameters The optional Hashmap object that will be forwarded directly to any
		 * registered observer.
		 */
		public MyNetworkThread(String url, DefaultHttpClient client, HttpEntity entity, HttpContext context, HashMap<String, Object> parameters) {
			// A non-null entity makes getResponse() send a POST; a null one sends a GET.
			super(url, client, entity, context, parameters);
		}

		/**
		 * The main work method called by the asynchronous execution of the HTTP requests.
		 * 
		 * @return A boolean to determine whether an error should be sent through the callbacks.
		 * 
		 * @throws ClientProtocolException if there is an error at the client level, preventing the
		 * call from completing.
		 * @throws IOException if a network problem occurred while making the HTTP request or reading
		 * the returned result.
		 * @throws Exception if any other problem occurs, which is handled by handleException().
		 * @throws JSONException if there is a problem with the JSONObject Android uses to wrap the
		 * returned result into valid JSON.
		 */
		@Override
		protected boolean work() throws ClientProtocolException, IOException, Exception {
			boolean shouldHandle = false;
			HttpResponse response = getResponse();
			int status = response.getStatusLine().getStatusCode();
			if (mDebug) {
				Log.i(WebServiceJSONObjectParser.this.getClass().getName(), Integer.toString(status));
			}
			// Only statuses 200 to 205 inclusive count as success.
			if (HttpStatus.SC_OK <= status && status <= HttpStatus.SC_RESET_CONTENT) {
				String content = EntityUtils.toString(response.getEntity());
				if (mDebug) {
					Log.i(WebServiceJSONObjectParser.this.getClass().getName(), content);
				}
				// Any body that is not a single JSON object, an array or an empty body included,
				// throws JSONException. That is reported as error 3, and mObject stays null
				// because onPreStart() cleared it.
				mObject = new JSONObject(content);
				// On true, run() forwards the parameters map to the single observer before posting
				// onSuccess.
				shouldHandle = true;
			} else {
				if (mDebug) {
					// The error body is read only for logging in debug mode; otherwise it is left
					// unread.
					String content = EntityUtils.toString(response.getEntity());
					Log.i(WebServiceJSONObjectParser.this.getClass().getName(), content);
				}
				// Error 2 is the only code that carries the real HTTP status.
				mHandler.post(new ErrorRunnable(WebServiceObserver.STATUS_ERROR, status));
			}
			return shouldHandle;
		}

		/**
		 * Handle exceptions gracefully in order to propagate the error up to the registered observers
		 * without killing the application.
		 * 
		 * @param exception the exception that was raised by the subclass work() method.
		 */
		@Override
		protected void handleException(Exception exception) {
			// JSONException is not an IOException, so without this branch the base handler would
			// report it as the generic error 5.
			if (exception instanceof JSONException) {
				if (mDebug) {
					exception.printStackTrace();
				}
				mHandler.post(new ErrorRunnable(WebServiceObserver.RESPONSE_ERROR, -1));
			} else {
				super.handleException(exception);
			}
		}
		
	}
	
	/**
	 * The constructor only passes the parameters to the super class.<br />
	 * This {@link WebServiceParser} and the corresponding {@link WebServiceObserver} can be used in
	 * parallel to parse maps and arrays of JSONObjects to populate a complete object, for example a
	 * list of cities or shops from within a few cities that were returned from an earlier query.<br />
	 * Implementations of this class need not be associated in permanence with any particular
	 * {@link WebServiceObserver.onError}) and {@link WebServiceObserver.onSuccess} methods. This
	 * means that as long as you take care to distinguish the different results using the id,
	 * the same {@link WebServiceObserver} can be used in different contexts.<br />
	 * 
	 * @param id The id to attach for identification during the run of the application
	 * @param reachability The {@link Reachability} help to discrimate between a bad URL
	 * and a connection problem
	 */
	public WebServiceJSONObjectParser(int id, Reachability reachability) {
		super(id, reachability);
	}
	
	/**
	 * Calls the other load method with a null {@link HttpEntity}, a null {@link HttpContext} and
	 * a null {@link DefaultHttpClient}.
	 * 
	 * @param url The URL of the query
	 */
	public void load(String url) {
		// All load overloads fill the missing arguments with null and end in the five-argument
		// version.
		load(url, null, null);
	}

	/**
	 * This method completes the other load() method with a null {@link HttpContext} and a null
	 * {@link DefaultHttpClient}, it should be used if no specific parameters should be added to the
	 * {@link HttpContext} of the instance and no custom {@link DefaultHttpClient} is required.
	 * 
	 * @param url The URL of the GET or POST query 
	 * @param entity The {@link HttpEntity} that will trigger a POST Http operation
	 */
	public void load(String url, HttpEntity entity) {
		load(url, entity, null);
	}

	/**
	 * This method completes the other load() method with a null {@link HttpEntity} and a null
	 * {@link DefaultHttpClient}, it should be used if no parameter should be used to trigger a POST
	 * operation and no custom {@link DefaultHttpClient} is required.
	 * 
	 * @param url The URL of the GET or POST query 
	 * @param context The HTTP context that should be used to execute the query
	 */
	public void load(String url, HttpContext context) {
		load(url, null, context);
	}

	/**
	 * This method completes the other load() method with a null {@link DefaultHttpClient}, it
	 * should be used if no custom {@link DefaultHttpClient} is required.
	 * 
	 * @param url The URL of the GET or POST query 
	 * @param entity The {@link HttpEntity} that will trigger a POST Http operation
	 * @param context The HTTP context that should be used to execute the query
	 */
	public void load(String url, HttpEntity entity, HttpContext context) {
		// A null entity here means a GET; passing one switches the request to POST.
		load(url, null, entity, context);
	}

	/**
	 * This method completes the other load() method.
	 * 
	 * @param url The URL of the GET or POST query
	 * @param httpClient The customized {@link DefaultHttpClient} which will be used to perform
	 * the execution of the query
	 * @param entity The {@link HttpEntity} that will trigger a POST Http operation
	 * @param context The HTTP context that should be used to execute the query
	 */
	public void load(String url, DefaultHttpClient httpClient, HttpEntity entity, HttpContext context) {
		load(url, httpClient, entity, context, null);
	}

	/**
	 * Begin the execution of the two steps loading process. This load method provides the ability
	 * to add a final HashMap to be forwarded to the observers of the operation upon successful
	 * completion. This can be used to provide additional information on the parsing (a count
	 * number of identifier tags, a status boolean, etc.).
	 * 
	 * @param url The URL of the GET or POST query
	 * @param httpClient The customized {@link DefaultHttpClient} which will be used to perform 
	 * the execution of the query
	 * @param entity The {@link HttpEntity} that will trigger a POST Http operation
	 * @param context The HTTP context that should be used to execute the query
	 * @param parameters The Hashmap object that will be forwarded directly to any registered
	 * observer.
	 */
	public void load(String url, DefaultHttpClient httpClient, HttpEntity entity, HttpContext context, HashMap<String, Object> parameters) {
		// Any running thread is interrupted and observers get onCancel before the new thread
		// replaces it.
		cancel();
		// Set before start() so isLoading() is true as soon as load() returns.
		mLoading = true;
		mNetworkThread = new MyNetworkThread(url, httpClient, entity, context, parameters);
		mNetworkThread.start();
	}
	
	
}
