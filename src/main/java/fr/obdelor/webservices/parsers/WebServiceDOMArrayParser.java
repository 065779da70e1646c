package fr.obdelor.webservices.parsers;

import android.util.Log;

import fr.obdelor.webservices.Reachability;
import fr.obdelor.webservices.model.DOMParsable;
import fr.obdelor.webservices.observers.WebServiceObserver;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This {@link WebServiceArrayParser} loads an array of {@link DOMParsable} objects.<br />
 * This class uses the {@link DOMParsable} interface and a {@link DefaultHttpClient} in order to
 * parse the result received through a GET query.
 * This subclass and its {@link WebServiceObserver} can be associated to load simple XML data
 * asynchronously.
 * 
 * Implementations of this class need not be associated in permanence with any particular
 * {@link WebServiceObserver.onSuccess} method. This means that as long as you take care to
 * distinguish the different results using the id, the same {@link WebServiceObserver}
 * can be used in different contexts.
 * 
 * Classes derived from {@link WebServiceParser} will return the asynchronous result through calls to
 * the registered {@link WebServiceObserver} after parsing or handling of errors have completed.
 * They will also return, if needed, the progress of the download and parsing
 * through calls to {@link WebServiceObserver.onProgress()} after each item is downloaded and parsed.
 * {@class WebServiceArrayParser} and its subclasses use the feedback as each item
 * is parsed to return how far the parsing has completed.
 * 
 */
public class WebServiceDOMArrayParser<T extends DOMParsable> extends WebServiceArrayParser<T> {

	/**
	 * This subclass of the super Thread class is used to perform the HTTP operations in the
	 * background, notify the observer when it completes and free it of its duties.
	 */
	protected class MyNetworkThread extends NetworkThread {

		/** The Class of the expected result */
		protected Class<T> mClass;
		
		/**
		 * Create a new Thread to perform a GET operation on the provided URL.
		 * 
		 * @param clazz The extension of {@link T} that will perform the parsing.
		 * @param url The URL of the request
		 * @param client The {@link DefaultHttpClient} that should be used to run the HTTP request.
		 * @param context The {@link HttpContext} that should be passed to the
		 * {@link DefaultHttpClient} to execute the request.
		 */
		public MyNetworkThread(Class<T> clazz, String url, DefaultHttpClient client, HttpContext context) {
			// No parameters map is passed, so on success the single observer gets only
			// onSuccess(id), never the map variant. The entity is null, so getResponse() always
			// sends a GET.
			super(url, client, null, context);
			mClass = clazz;
		}

		/**
		 * Perform the GET operation and subsequent parsing.
		 * 
		 * @return A boolean to determine whether an error should be sent through the callbacks.
		 * @throws ClientProtocolException if there is a problem getting or setting up access to the
		 * appropriate connection parameters.
		 * @throws IOException if an IO problem occurred while parsing the returned result.
		 * @throws Exception if any other problem occurs, which is handled by handleException().
		 * @throws ParserConfigurationException if there is a problem with the parser used for parsing the
		 * XML result
		 * @throws SAXException if there is any ambiguity in the XML document.
		 * @throws InstantiationException if the class reference passed as template cannot be instantiated
		 * @throws IllegalAccessException if the class reference passed as template throws an
		 * IllegalAccessException
		 */
		@Override
		protected boolean work() throws ClientProtocolException, IOException, Exception {
			boolean shouldHandle = false;
			HttpResponse response = getResponse();
			int status = response.getStatusLine().getStatusCode();
			if (mDebug) {
				Log.i(WebServiceDOMArrayParser.this.getClass().getName(), Integer.toString(status));
			}
			// Only statuses 200 to 205 inclusive count as success; 206, every 3xx and every error
			// status go to the else branch.
			if (HttpStatus.SC_OK <= status && status <= HttpStatus.SC_RESET_CONTENT) {
				InputStream content = response.getEntity().getContent();
				// This first instance only turns the whole stream into a node list. Each node is
				// then parsed by a fresh instance, so no state carries over between items. The
				// class needs an accessible no-argument constructor, otherwise newInstance()
				// throws and handleException() reports error 4.
				T dummy = mClass.newInstance();
				NodeList nodes = dummy.parse(content);
				// A null list is reported as error 3. An empty list is still a success, with no
				// progress callbacks at all.
				if (nodes == null) {
					mHandler.post(new ErrorRunnable(WebServiceObserver.RESPONSE_ERROR, -1));
				} else {
					int count = nodes.getLength();
					for (int i = 0; i < count; i++) {
						T object = mClass.newInstance();
						object.parse(nodes.item(i));
						mArray.add(object);
						// Progress is the list size after the add, so three nodes post (1,3),
						// (2,3) and (3,3). This holds only because onPreStart() emptied the list
						// before work() began.
						mHandler.post(new ProgressRunnable(mArray.size(), count, object));
					}
					shouldHandle = true;
				}
			} else {
				// Error 2 is the only code that carries the real HTTP status; every other error
				// passes -1.
				mHandler.post(new ErrorRunnable(WebServiceObserver.STATUS_ERROR, status));
			}
			return shouldHandle;
		}

		@Override
		protected void handleException(Exception exception) {
			// Reflection and XML exceptions are not IOExceptions, so without these branches the
			// base handler would report them as the generic error 5. Each branch prints its own
			// stack trace because the base method, which also prints, is not reached.
			if (exception instanceof IllegalAccessException) {
				if (mDebug) {
					exception.printStackTrace();
				}
				mHandler.post(new ErrorRunnable(WebServiceObserver.CLASS_ERROR, -1));
			} else if (exception instanceof InstantiationException) {
				if (mDebug) {
					exception.printStackTrace();
				}
				mHandler.post(new ErrorRunnable(WebServiceObserver.CLASS_ERROR, -1));
			} else if (exception instanceof ParserConfigurationException) {
				if (mDebug) {
					exception.printStackTrace();
				}
				mHandler.post(new ErrorRunnable(WebServiceObserver.RESPONSE_ERROR, -1));
			} else if (exception instanceof SAXException) {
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
	 * parallel to parse several XML documents at the same time and harness the resulting objects
	 * to populate a complete object, for example a list of cities or shops from within a few cities
	 * that were returned from an earlier query.<br />
	 * Implementations of this class need not be associated in permanence with any particular
	 * {@link WebServiceObserver.onError}) and {@link WebServiceObserver.onSuccess} methods. This
	 * means that as long as you take care to distinguish the different results using the id,
	 * the same {@link WebServiceObserver} can be used in different contexts.<br />
	 * 
	 * @param id The id to attach for identification during the run of the application
	 * @param reachability The {@link Reachability} helper to help discriminate between a bad URL
	 * and no network access
	 */
	public WebServiceDOMArrayParser(int id, Reachability reachability) {
		super(id, reachability);
	}
	
	/**
	 * Calls the other load method with a null {@link HttpContext}.
	 * 
	 * @param clazz The {@link DOMParsable} extension that will be used to parse the returned XML
	 * before it is added to the array of results.
	 * @param url The URL of the GET query
	 */
	public void load(Class<T> clazz, String url) {
		load(clazz, url, null);
	}

	/**
	 * Calls the other load method with a null {@link DefaultHttpClient}.
	 * 
	 * @param clazz The {@link DOMParsable} extension that will be used to parse the returned XML
	 * before it is added to the array of results.
	 * @param url The URL of the GET query
	 * @param context The HttpContext object to pass to the DefaultHttpClient
	 */
	public void load(Class<T> clazz, String url, HttpContext context) {
		load(clazz, url, null, context);
	}

	/**
	 * Cancels all previous runs of the same instance of {@link WebServiceDOMArrayParser} and create
	 * a new asynchronous Thread to parse the specified URL and return the results to the attached
	 * {@link WebServiceObserver}.
	 * 
	 * @param clazz The {@link DOMParsable} extension that will be used to parse the returned XML
	 * before it is added to the array of results.
	 * @param url The URL of the GET query
	 * @param client The {@link DefaultHttpClient} implementation to perform the actual request
	 * @param context The HttpContext object to pass to the DefaultHttpClient
	 */
	public void load(Class<T> clazz, String url, DefaultHttpClient client, HttpContext context) {
		// A running thread is interrupted and observers get onCancel before the new thread
		// replaces it, so this instance references at most one thread.
		cancel();
		// Set before start() so isLoading() is already true when load() returns; run() resets it
		// in its finally block.
		mLoading = true;
		mNetworkThread = new MyNetworkThread(clazz, url, client, context);
		mNetworkThread.start();
	}
	
	
}
