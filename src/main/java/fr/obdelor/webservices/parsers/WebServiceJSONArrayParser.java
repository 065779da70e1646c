package fr.obdelor.webservices.parsers;

import android.util.Log;

import fr.obdelor.webservices.Reachability;
import fr.obdelor.webservices.model.JSONParsable;
import fr.obdelor.webservices.observers.WebServiceObserver;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@link WebServiceArrayParser} loads an array of JSONObjects.<br />
 * This class uses the {@link JSONParsable} interface and a {@link DefaultHttpClient} in order to
 * parse the JSON result received through a POST or GET query.
 * This subclass and its {@link WebServiceObserver} can be associated with this parser to load
 * arrays of JSON data and a convenient wrapper around {@link JSONParsable} objects.
 * 
 * Implementations of this class need not be associated in permanence with any particular
 * {@link WebServiceObserver.onSuccess} methods or {@link WebServiceObserver.onProgress} methods.
 * This means that as long as you take care to distinguish the different results using the id,
 * the same {@link WebServiceObserver} can be used in different contexts.
 * 
 * Classes derived from {@link WebServiceParser} will return the asynchronous result through calls to
 * the registered {@link WebServiceObserver} after parsing or handling of errors have completed.
 * They will also return, if needed, the progress of the download and parsing
 * through calls to {@link WebServiceObserver.onProgress()} after each item is downloaded and parsed.
 * {@class WebServiceArrayParser} and its subclasses use the feedback as each item
 * is parsed to return how far the parsing has completed.
 * 
 */
public class WebServiceJSONArrayParser<T extends JSONParsable> extends WebServiceArrayParser<T> {
	
	/**
	 * Unlike the DOM variant, this thread can carry a parameters map, which run() hands to the
	 * single observer on success.
	 */
	public class MyNetworkThread extends NetworkThread {
		
		/** The Class of the expected JSON parsable result */
		protected Class<T> mClass;
		
		/** The Key that, when present, identifies the start of a block of results */
		protected String mKey;
		

		/**
		 * The constructor which links the {@link NetworkThread} with an URL and an optional HTTP
		 * context as well as an optional {@link DefaultHttpClient}.
		 * The {@link WebServiceParser} contained in this template will be used to parse a JSON
		 * result in order to build an array of JSON objects.
		 * If the JSON returned by the service contains a block of results, the key of that block
		 * should be provided to enable the adequate parsing. If no key is supplied the returned
		 * JSON is assumed to start with an opening square bracket, signalling that the URL returns
		 * a serialized block of results as an array of JSON objects.
		 * If there is any issue with the result at the end of each step, an error message will be
		 * returned by the thread, before it dies.
		 * Upon successful completion, the result will be contained in the array and can be accessed
		 * through a call to get().
		 * 
		 * @param clazz The subclass of the JSON result which we expect to receive, this class will
		 * no longer be needed after the parsing has executed.
		 * @param url The original URL of the request
		 * @param key The key that basically identifies the individual results and starts a new array
		 * @param client The customised {@link DefaultHttpClient} that will be used to perform the query
		 * @param context The {@link HttpContext} that will be used to execute the query
		 */
		public MyNetworkThread(Class<T> clazz, String url, String key, DefaultHttpClient client, HttpContext context) {
			// Delegates with a null parameters map, so only onSuccess(id) reaches the single
			// observer.
			this(clazz, url, key, client, context, null);
		}
		
		/**
		 * The constructor which links the {@link NetworkThread} with an URL and an optional HTTP
		 * context as well as an optional {@link DefaultHttpClient}.
		 * The {@link WebServiceParser} contained in this template will be used to parse a JSON
		 * result in order to build an array of JSON objects.
		 * If the JSON returned by the service contains a block of results, the key of that block
		 * should be provided to enable the adequate parsing. If no key is supplied the returned
		 * JSON is assumed to start with an opening square bracket, signalling that the URL returns
		 * a serialized block of results as an array of JSON objects.
		 * If there is any issue with the result at the end of each step, an error message will be
		 * returned by the thread, before it dies.
		 * Upon successful completion, the result will be contained in the array and can be accessed
		 * through a call to get().
		 * This extension also allows the supply of an HashMap to be forwarded to the observers upon
		 * completion of the task.
		 * 
		 * @param clazz The subclass of the JSON result which we expect to receive, this class will
		 * no longer be needed after the parsing has executed.
		 * @param url The original URL of the request
		 * @param key The key that basically identifies the individual results and starts a new array
		 * @param client The customised {@link DefaultHttpClient} that will be used to perform the query
		 * @param context The {@link HttpContext} that will be used to execute the query
		 * @param parameters The Hashmap which object will be forwarded to the observers. This can
		 * be used to supply a hint to the observer as to what is supposed to be loaded (the current
		 * city, the length of a list, details on the operation, etc.)
		 */
		public MyNetworkThread(Class<T> clazz, String url, String key, DefaultHttpClient client, HttpContext context, HashMap<String, Object> parameters) {
			// The entity is always null here, so getResponse() sends a GET whatever the key.
			super(url, client, null, context, parameters);
			mClass = clazz;
			mKey = key;
		}
		
		/**
		 * This is the actual GET performed by the thread. The result is parsed as JSON and the
		 * generated JSON objects are added to the internal array of objects.
		 * 
		 * @return A boolean to determine whether an error should be sent through the callbacks.
		 * @throws ClientProtocolException if there is a problem getting or setting up access to the
		 * appropriate connection parameters.
		 * @throws IOException if an IO problem occurred while parsing the returned result.
		 * @throws Exception if any other problem occurs, which is handled by handleException().
		 * @throws InstantiationException if the class reference passed as template cannot be instantiated
		 * @throws IllegalAccessException if the class reference passed as template throws an
		 * IllegalAccessException
		 * @throws JSONException if there is a problem with the JSONObject Android uses to wrap the
		 * returned result into valid JSON.
		 */
		@Override
		protected boolean work() throws ClientProtocolException, IOException, Exception {
			boolean shouldHandle = false;
			HttpResponse response = getResponse();
			int status = response.getStatusLine().getStatusCode();
			if (mDebug) {
				Log.i(WebServiceJSONArrayParser.this.getClass().getName(), Integer.toString(status));
			}
			if (HttpStatus.SC_OK <= status && status <= HttpStatus.SC_RESET_CONTENT) {
				JSONArray array = null;
				// The whole body is read into one string before parsing; in debug mode it is
				// logged in full.
				String content = EntityUtils.toString(response.getEntity());
				if (mDebug) {
					Log.i(WebServiceJSONArrayParser.this.getClass().getName(), content);
				}
				// With a key, the body must be a JSON object; without one, it must be a JSON
				// array. A body of the wrong shape throws JSONException and is reported as error
				// 3.
				if (mKey != null) {
					JSONObject json = new JSONObject(content);
					// optJSONArray() returns null when the key is missing or its value is not an
					// array. That leads to the false return below rather than to an exception.
					array = json.optJSONArray(mKey);
				} else {
					array = new JSONArray(content);
				}
				if (array == null) {
					//	Problem, the server returned no array under the expected key
					//	We'll notify the user and die peacefully.
					mHandler.post(new ErrorRunnable(WebServiceObserver.RESPONSE_ERROR, -1));
				} else {
					// A zero-length array is a success with no progress callbacks.
					int count = array.length();
					JSONObject object;
					T parser;
					for (int i = 0; i < count; i++) {
						// A new instance is created per element. It needs an accessible
						// no-argument constructor, otherwise error 4 is reported.
						parser = mClass.newInstance();
						// getJSONObject() throws JSONException when an element is not an object.
						// Items parsed before it stay in the array while error 3 is reported.
						object = array.getJSONObject(i);
						parser.parse(object);
						mArray.add(parser);
						// Progress is the list size after the add, so an array of four posts 1 to
						// 4 out of 4. This relies on onPreStart() having emptied the list.
						mHandler.post(new ProgressRunnable(mArray.size(), count, parser));
					}
					shouldHandle = true;
				}
			} else {
				//	There was an HTTP problem, we were able to access the network but got an unexpected status
				//	Let our observers know.
				mHandler.post(new ErrorRunnable(WebServiceObserver.STATUS_ERROR, status));
			}
			return shouldHandle;
		}

		@Override
		protected void handleException(Exception exception) {
			// JSONException is not an IOException, so the base handler would report it as error 5.
			// Here it gets 3, the same code as a missing array.
			if (exception instanceof JSONException) {
				if (mDebug) {
					exception.printStackTrace();
				}
				mHandler.post(new ErrorRunnable(WebServiceObserver.RESPONSE_ERROR, -1));
			} else if (exception instanceof IllegalAccessException) {
				if (mDebug) {
					exception.printStackTrace();
				}
				// Both reflection failures on the given class report error 4.
				mHandler.post(new ErrorRunnable(WebServiceObserver.CLASS_ERROR, -1));
			} else if (exception instanceof InstantiationException) {
				if (mDebug) {
					exception.printStackTrace();
				}
				mHandler.post(new ErrorRunnable(WebServiceObserver.CLASS_ERROR, -1));
			} else {
				super.handleException(exception);
			}
		}
		
	}
	
	/**
	 * The constructor only passes the parameters to the super class.<br />
	 * This {@link WebServiceParser} and the corresponding {@link WebServiceObserver} can be used in
	 * parallel to parse several JSON documents at the same time and harness the resulting JSONObjects
	 * to populate a complete object, for example a list of cities or shops from within a few cities
	 * that were returned from an earlier query.<br />
	 * Implementations of this class need not be associated in permanence with any particular
	 * {@link WebServiceObserver.onError}) and {@link WebServiceObserver.onSuccess} methods. This
	 * means that as long as you take care to distinguish the different results using the id,
	 * the same {@link WebServiceObserver} can be used in different contexts.<br />
	 *
	 * @param id The id to attach for identification during the run of the application
	 * @param reachability The {@link Reachability} helper to help discriminate between a good URL
	 * and no network access
	 */
	public WebServiceJSONArrayParser(int id, Reachability reachability) {
		super(id, reachability);
	}
	
	/**
	 * Calls the other load method with a null HttpContext, a null {@link DefaultHttpClient} and a
	 * null key that will result in the attempted JSON operations being performed on the entire result.
	 * 
	 * @param clazz The Class which points to the final template of results. No additional calls
	 * to reflection will be made.
	 * @param url The URL of the GET query
	 */
	public void load(Class<T> clazz, String url) {
		// A null key means the whole body must be a JSON array.
		load(clazz, url, null, null);
	}

	/**
	 * Calls the other load method with a null HttpContext and a null {@link DefaultHttpClient}.
	 * 
	 * @param clazz The Class which points to the final template of results. No additional calls
	 * to reflection will be made.
	 * @param url The URL of the GET query
	 * @param key The key that will be used to extract an array of results from the JSON result
	 */
	public void load(Class<T> clazz, String url, String key) {
		load(clazz, url, key,  null);
	}

	/**
	 * Calls the other load method with a null {@link DefaultHttpClient}.
	 * 
	 * @param clazz The Class which points to the final template of results. No additional calls
	 * to reflection will be made.
	 * @param url The URL of the GET query
	 * @param key The key that will be used to extract an array of results from the JSON result
	 * @param context The HttpContext object to pass to the DefaultHttpClient 
	 */
	public void load(Class<T> clazz, String url, String key, HttpContext context) {
		load(clazz, url, key, null, context);
	}

	/**
	 * Calls the other load method with a null parameters map.
	 * 
	 * @param clazz The Class which points to the final template of results. No additional calls
	 * to reflection will be made.
	 * @param url The URL of the GET query
	 * @param key The key that will be used to extract an array of results from the JSON result
	 * @param client The {@link DefaultHttpClient} implementation to perform the actual request
	 * @param context The HttpContext object to pass to the DefaultHttpClient 
	 */
	public void load(Class<T> clazz, String url, String key, DefaultHttpClient client, HttpContext context)  {
		// Every load overload ends in the six-argument version below.
		load(clazz, url, key, client, context, null);
	}

	/**
	 * Cancels all previous runs of the same instance of {@link WebServiceJSONArrayParser} and create
	 * a new asynchronous Thread to parse the specified URL and return the results to the attached
	 * {@link WebServiceObserver}.
	 * This load method provides the ability to add a final HashMap to be forwarded to the observers
	 * of the operation upon successful completion. This can be used to provide additional
	 * information on the parsing (a count number of identifier tags, a status boolean, etc.)
	 * 
	 * @param clazz The Class which points to the final template of results. No additional calls
	 * to reflection will be made.
	 * @param url The URL of the GET query
	 * @param key The key that will be used to extract an array of results from the JSON result
	 * @param client The {@link DefaultHttpClient} implementation to perform the actual request
	 * @param context The HttpContext object to pass to the DefaultHttpClient 
	 * @param parameters The Hashmap object that will be forwarded directly to any registered
	 * observer.
	 */
	public void load(Class<T> clazz, String url, String key, DefaultHttpClient client, HttpContext context, HashMap<String, Object> parameters) {
		// Any running thread is interrupted and observers get onCancel before the new thread
		// replaces it.
		cancel();
		// Set before start() so isLoading() is already true when load() returns; run() clears it
		// in its finally block.
		mLoading = true;
		mNetworkThread = new MyNetworkThread(clazz, url, key, client, context, parameters);
		mNetworkThread.start();
	}
	
	
	
}
