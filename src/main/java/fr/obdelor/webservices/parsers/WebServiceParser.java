package fr.obdelor.webservices.parsers;

import android.os.Handler;
import android.util.Log;

import fr.obdelor.webservices.Reachability;
import fr.obdelor.webservices.observers.WebServiceObserver;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

/**
 * This abstract class defines the foundations of all the {@link WebServiceParser} subclasses.
 * It specifies the mechanisms for declaring errors in the {@link WebServiceObserver}.
 * Some extensions of this class and their corresponding {@link WebServiceObserver} can be used to
 * return only simple parsed data, without any user feedback of progress, while others will return
 * JSONArrays and periodic user feedback while the parsing is performed (downloads, for example).
 */
public abstract class WebServiceParser<T> {

    /**
     * Keys for the switches in notifyObserver() and notifyObservers(). Any other value notifies
     * nobody.
     */
    protected static final int START = 0;
    protected static final int CANCEL = 1;
    protected static final int SUCCESS = 2;

    /** A unique id to help identify the instance in observers */
    protected int mId;
    /** The Handler bound to the thread that created the parser, used to post the callbacks. */
    protected Handler mHandler;
    /** The timeout value to be used once sockets are created */
    protected int mTimeout;
    /** Whether the parser is currently running */
    protected boolean mLoading;
    /** Whether debugging information should be logged */
    protected boolean mDebug;
    /** The {@link NetworkThread} that will handle most of the processing. */
    protected NetworkThread mNetworkThread;
    /** The observer that will be executed after the parsing process was executed */
    protected WebServiceObserver mObserver;

    /** Observers that will be executed after the parsing process was executed */
    protected ArrayList<WeakReference<WebServiceObserver>> mObservers = new ArrayList<WeakReference<WebServiceObserver>>();

    /** A timestamp representing the last update time of the persistence cache */
    protected long mLastUpdateTimestamp;

    /** A duration after which it is considered that an update is necessary. */
    protected long mMaximumUpdateInterval;

    /**
     * Consulted only in handleException() to choose error 0. When it is null, that choice is never
     * made.
     */
    protected Reachability mReachability;

    /**
     * The {@link WebServiceParser} constructor. It sets the id, the reachability helper and the
     * default timeout.
     *
     * @param id The id that will be forwarded to the {@link WebServiceObserver} for identification
     * during the notification process.
     * @param reachability The reference to the Reachability instance that should be used to
     * distinguish between a connection problem and a bad URL
     */
    public WebServiceParser(int id, Reachability reachability) {
        // new Handler() binds to the Looper of the constructing thread, so the parser must be
        // built on a thread that has a Looper. Every posted callback (start, progress, success,
        // error) runs on that thread.
        mHandler = new Handler();
        mId = id;
        mReachability = reachability;
        // 30000 ms. It applies only to the client built in getResponse(), as the socket read
        // timeout. A client passed to load() keeps its own settings.
        setTimeout(30000); // 30 seconds by default
    }

    /**
     * Set a new id for identification on subsequent requests.
     *
     * @param id The (preferably positive) id that will identify the request in procedure calls.
     */
    public void setId(int id) {
        mId = id;
    }

    /**
     * Retrieve the id used to identify the current {@link WebServiceParser}.
     *
     * @return The id that will be used to identify the request in procedure calls.
     */
    public int getId() {
        return mId;
    }

    /**
     * Set a timeout for the HTTP request in milliseconds.
     *
     * @param timeout An integer representing the maximum time to wait for a slow HTTP request to
     * complete
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    /**
     * Retrieve the current timeout value.
     *
     * @return An integer representing the timeout for the HTTP request in milliseconds.
     */
    public int getTimeout() {
        return mTimeout;
    }

    /**
     * Set the debug output.
     *
     * @param debug Whether to output debugging informations.
     */
    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    /**
     * Retrieve debug output.
     *
     * @return Whether the current {@link WebServiceParser} have debug informations activated.
     */
    public boolean getDebug() {
        return mDebug;
    }

    /**
     * Retrieve the current state of the {@link WebServiceParser}.
     *
     * @return Whether the {@link WebServiceParser} is currently in execution mode
     */
    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Stop processing during the current process and clean up the resources used.
     * This is imprecise and could lead to {@link WebServiceObserver.onSuccess} being executed with
     * outdated or inaccurate results.
     */
    public void cancel() {
        // Only a live thread is cancelled. If the thread has finished or was never started,
        // observers get no onCancel.
        if (mNetworkThread != null && mNetworkThread.isAlive()) {
            // interrupt() only sets the thread's flag. Nothing in run() or the work() methods
            // checks it, so the old thread may still post progress, success or error and add to
            // the results.
            mNetworkThread.interrupt();
            mNetworkThread = null;
            // onCancel runs synchronously on the caller's thread. mLoading is not changed here.
            onCancel();
        }
    }

    /**
     * Set the last update time to an arbitrary timestamp. Useful for restoring the
     * state of an instance on configuration changes.
     *
     * @param time The timestamp to be used as last access to the network
     */
    public void setLastUpdateTimestamp(long time) {
        mLastUpdateTimestamp = time;
    }

    /**
     * Retrieve the last update time of the parser.
     *
     * @return the timestamp of the object's last update
     */
    public long getLastUpdateTimestamp() {
        return mLastUpdateTimestamp;
    }

    /**
     * Set the maximum duration that is considered a safe cache duration.
     *
     * @param maximum A long representing the maximum time in milliseconds that can elapse after
     * the last update
     */
    public void setMaximumUpdateInterval(long maximum) {
        mMaximumUpdateInterval = maximum;
    }

    /**
     * Retrieve the maximum cache safe duration.
     *
     * @return A long representing the maximum update interval after which a new call should be made.
     */
    public long getMaximumUpdateInterval() {
        return mMaximumUpdateInterval;
    }

    /**
     * Determine whether the cache timestamp is old enough to warrant an update.
     *
     * @return A boolean that should determine whether a new update is needed. This is based on the
     * difference between the last timestamp and the maximum imposed duration.
     */
    public boolean needsUpdate() {
        // Example: last update 1000, interval 60000, now 50000 gives 49000 > 60000, so false. With
        // both fields left at 0, any positive current time gives true. run() stamps the time even
        // on failure, so a failed load also counts as an update.
        return (System.currentTimeMillis() - mLastUpdateTimestamp) > mMaximumUpdateInterval;
    }

    /**
     * Attach an {@link WebServiceObserver} to the current {@link WebServiceParser}.
     *
     * @param observer The {@link WebServiceObserver} to set.
     */
    public void setObserver(WebServiceObserver observer) {
        // This single observer is held strongly, unlike those in addObserver(). It is the only one
        // that receives the parameters map on success.
        mObserver = observer;
    }

    /**
     * Add a new observer to the internal array of observers.
     *
     * @param observer The observer which callbacks will be added to the execution queue
     */
    public void addObserver(WebServiceObserver observer) {
        // Held weakly: an observer referenced nowhere else can be collected and then silently
        // stops receiving callbacks. Adding the same observer twice yields two notifications per
        // event.
        WeakReference<WebServiceObserver> obs = new WeakReference<WebServiceObserver>(observer);
        mObservers.add(obs);
    }

    /**
     * Retrieve the entire array of current observers.
     *
     * @return The array of {@link WebServiceObserver} called on success and error events.
     */
    public ArrayList<WeakReference<WebServiceObserver>> getObservers() {
        return mObservers;
    }

    /**
     * Remove an observer of this request.
     *
     * @param observer The {@link WebServiceObserver} to be removed from the callbacks
     */
    public void removeObserver(WebServiceObserver observer) {
        ArrayList<WeakReference<WebServiceObserver>> observers = mObservers;
        WeakReference<WebServiceObserver> reference;
        WebServiceObserver obs;
        int count = observers.size();
        // Iterating backwards lets remove(i) run without skipping unvisited entries. Cleared
        // references are pruned on the way, and every entry identical to the observer is removed,
        // duplicates included.
        for (int i = count - 1; i >= 0; i--) {
            reference = observers.get(i);
            obs = reference.get();
            if (obs == null) {
                observers.remove(i);
            } else {
                if (obs == observer) {
                    observers.remove(i);
                }
            }
        }
    }

    /**
     * Notify the registered observer with the current state of the request using predefined Ids.
     *
     * @param returnId Wether the observer should return a success or a cancel notification
     */
    protected void notifyObserver(int returnId) {
        notifyObserver(returnId, null);
    }

    /**
     * Notify the registered observer with the current state of the request using predefined Ids.
     *
     * @param returnId Wether the observer should return a success or a cancel notification.
     * @param data The hash map to be passed back to the observer.
     */
    protected void notifyObserver(int returnId, HashMap<String, Object> data) {
        // This serves only mObserver. onStart() and onCancel() go through notifyObservers(), so
        // the single observer gets success, progress and errors but never start or cancel.
        if (mObserver != null) {
            switch (returnId) {
                case START:
                    mObserver.onStart(mId);
                    break;
                case CANCEL:
                    mObserver.onCancel(mId);
                    break;
                case SUCCESS:
                    // With a map, both overloads run, the map variant first.
                    if (data != null) {
                        mObserver.onSuccess(mId, data);
                    }
                    mObserver.onSuccess(mId);
                    break;
            }
        }
    }

    /**
     * Notify all of the current array of observers with the current state of the request.
     *
     * @param returnId Wether the observers should return a success or a cancel notification
     */
    protected void notifyObservers(int returnId) {
        WebServiceObserver obs;
        ArrayList<WeakReference<WebServiceObserver>> observers = mObservers;
        WeakReference<WebServiceObserver> reference;
        int count = observers.size();
        // The backward pass lets cleared references be removed in the same loop. As a result,
        // observers are notified in reverse order of registration.
        for (int i = count - 1; i >= 0; i--) {
            reference = observers.get(i);
            obs = reference.get();
            if (obs != null) {
                switch (returnId) {
                    case START:
                        obs.onStart(mId);
                        break;
                    case CANCEL:
                        obs.onCancel(mId);
                        break;
                    case SUCCESS:
                        obs.onSuccess(mId);
                        break;
                }
            } else {
                observers.remove(i);
            }
        }
    }

    /**
     * Called just before the process execution. Before onStart().
     * This method can be used to trigger stuff that would otherwise be difficult to notify just
     * from one call to onStart() (reset the current progress bar, etc.).
     */
    protected void onPreStart() {
    }

    /**
     * Called by the handler when the {@link WebServiceParser} begins its execution.
     */
    protected void onStart() {
        notifyObservers(START);
    }

    /**
     * Let the {@link WebServiceObserver} know that no result will be received.
     */
    protected void onCancel() {
        notifyObservers(CANCEL);
    }

    /**
     * Forward the notification to any registered observer.
     */
    protected void onSuccess() {
        notifyObservers(SUCCESS);
    }

    /**
     * Forward the progress to any registered observer.
     *
     * @param progress The index of the newly parsed item.
     * @param max The total number of elements to be parsed and returned to the observer
     * @param object The currently loaded (or reloaded) item, if more processing needs to be
     * performed on it.
     */
    protected void onProgress(int progress, int max, T object) {
        // The single observer is told first, then the weak list in reverse registration order,
        // dropping collected entries.
        if (mObserver != null) {
            mObserver.onProgress(mId, progress, max);
        }
        ArrayList<WeakReference<WebServiceObserver>> observers = mObservers;
        WeakReference<WebServiceObserver> reference;
        WebServiceObserver obs;
        int count = observers.size();
        for (int i = count - 1; i >= 0; i--) {
            reference = observers.get(i);
            obs = reference.get();
            if (obs != null) {
                obs.onProgress(mId, progress, max);
            } else {
                observers.remove(i);
            }
        }
    }

    /**
     * Transfers the error to the {@link WebServiceObserver}
     *
     * @param error The error number to report to the observer
     * @param status The status code for an HTTP error.
     */
    protected void onError(int error, int status) {
        // Same order as onProgress(): the single observer first, then the weak list backwards.
        if (mObserver != null) {
            mObserver.onError(mId, error, status);
        }
        ArrayList<WeakReference<WebServiceObserver>> observers = mObservers;
        WeakReference<WebServiceObserver> reference;
        WebServiceObserver obs;
        int count = observers.size();
        for (int i = count - 1; i >= 0; i--) {
            reference = observers.get(i);
            obs = reference.get();
            if (obs != null) {
                obs.onError(mId, error, status);
            } else {
                observers.remove(i);
            }
        }
    }

    /**
     * An inner class, so it reads the parser's mHandler, mTimeout, mDebug and mReachability when
     * it runs. load() creates a new instance for every call.
     */
    public abstract class NetworkThread extends Thread {

        /** The URL used for the request */
        protected String mUrl;
        /** An optional entity added. If this is different from null, POST will
         * be used. This entity can also be used if you need any other type of data injected in
         * the request. */
        protected HttpEntity mEntity;
        /** The default context used for the request. */
        protected HttpContext mContext;
        protected DefaultHttpClient mClient;
        protected HashMap<String, Object> mParameters;

        /**
         * The constructor of the {@link NetworkThread} which will be instanciated for each call to
         * load.
         *
         * @param url The URL of the target server. This can be dynamically built to include
         * GET parameters.
         */
        public NetworkThread(String url) {
            this(url, null, null, null, null);
        }

        /**
         * The constructor of the {@link NetworkThread} which will be instanciated for each call to
         * load.
         *
         * @param url The URL of the target server. This can be dynamically built to include
         * GET parameters.
         * @param context An optional context passed to the client to execute the request.
         */
        public NetworkThread(String url, HttpContext context) {
            this(url, null, null, context, null);
        }

        /**
         * The constructor of the {@link NetworkThread} which will be instanciated for each call to
         * load.
         *
         * @param url The URL of the target server. This can be dynamically built to include
         * GET parameters.
         * @param entity The optional entity that will request a POST call instead of a GET.
         * @param context The optional context passed to the client to execute the request.
         */
        public NetworkThread(String url, HttpEntity entity, HttpContext context) {
            this(url, null, entity, context, null);
        }

        /**
         * Delegates with a null parameters map.
         */
        public NetworkThread(String url, DefaultHttpClient client, HttpEntity entity, HttpContext context) {
            this(url, client, entity, context, null);
        }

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
        public NetworkThread(String url, DefaultHttpClient client, HttpEntity entity, HttpContext context, HashMap<String, Object> parameters) {
            mUrl = url;
            mClient = client;
            mEntity = entity;
            mContext = context;
            mParameters = parameters;
        }

        /**
         * The main {@link Thread} run function. This one wraps around the subclass work()
         * method. It handles exceptions and posts back to the Handler and so allows execution of the
         * final result on the main thread through subclassable onSuccess and onError methods.
         */
        @Override
        public void run() {
            // onPreStart() runs directly on this thread, while onStart() is only posted. The
            // handler thread may therefore run onStart() after work() has already started or even
            // finished.
            onPreStart();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStart();
                }
            });
            try {
                // A false return means work() has already posted its error. A true return calls the
                // single observer directly from this network thread, then posts onSuccess() for the
                // weak list.
                boolean shouldHandle = work();
                if (shouldHandle) {
                    notifyObserver(SUCCESS, mParameters);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess();
                        }
                    });
                }
            } catch (Exception exception) {
                // Every exception from work() and getResponse() ends here, runtime exceptions
                // included; subclasses map their own types before falling back to the base
                // handler.
                handleException(exception);
            } finally {
                // The timestamp is set on success, failure and exception alike. mLoading is reset
                // here on the network thread, not through the handler.
                mLastUpdateTimestamp = System.currentTimeMillis();
                mLoading = false;
            }
        }

        /**
         * Return the {@link HttpResponse} from the URL call.
         *
         * @return An {@link HttpResponse} object containing the response
         * @throws ClientProtocolException if there is a problem setting up the protocol for the
         * connection
         * @throws IOException if it is impossible to read the response from the Web Service
         */
        protected HttpResponse getResponse() throws ClientProtocolException, IOException {
            DefaultHttpClient client = null;
            // Without a supplied client, a fresh DefaultHttpClient is built for each request, with
            // mTimeout as its socket read timeout and no connection timeout set.
            if (mClient == null) {
                BasicHttpParams params = new BasicHttpParams();
                HttpConnectionParams.setSoTimeout(params, mTimeout);
                client = new DefaultHttpClient(params);
            } else {
                client = mClient;
            }
            HttpUriRequest request;
            // Any non-null entity turns the request into a POST carrying that entity.
            if (mEntity != null) {
                request = new HttpPost(mUrl);
                ((HttpPost) request).setEntity(mEntity);
            } else {
                request = new HttpGet(mUrl);
            }
            if (mDebug) {
                Log.i(WebServiceParser.this.getClass().getName(), mUrl);
            }
            // mContext may be null; the request then runs without a context.
            return client.execute(request, mContext);
        }

        /**
         * This method is the one that existing and future subclasses should override. It does the
         * parsing itself and determines wether the observer should be notified of success or error
         * based on the returned value.
         * This way subclasses can make available more/less functions and enable more flexibility in
         * the Thread subclasses.
         *
         * @return A boolean to determine whether an error should be sent through the callbacks.
         * @throws ClientProtocolException if there is a problem with the protocol for the URL
         * connection.
         * @throws IOException if there is a network problem while getting the result or parsing
         * it.
         * @throws Exception if any other unhandled problem occurs and should be notified up the
         * callback.
         */
        protected abstract boolean work() throws ClientProtocolException, IOException, Exception;

        /**
         * Act upon an exception that occurred while running the request.
         *
         * @param exception The exception that was thrown in the try/catch/finally block of the class run() method.
         */
        protected void handleException(Exception exception) {
            if (mDebug) {
                exception.printStackTrace();
            }
            // ClientProtocolException is itself an IOException, so it must be tested before the
            // IOException branch or it would be reported as an I/O error.
            if (exception instanceof ClientProtocolException) {
                // With a null reachability, this check is skipped and the error is always 5.
                if (mReachability != null && !mReachability.isConnected()) {
                    mHandler.post(new ErrorRunnable(WebServiceObserver.NO_NETWORK, -1));
                } else {
                    mHandler.post(new ErrorRunnable(WebServiceObserver.UNKNOWN_ERROR, -1));
                }
            } else if (exception instanceof IOException) {
                // NoRouteToHostException is an IOException subclass tested before reachability, so
                // it yields error 1 even when the device is offline.
                if (exception instanceof NoRouteToHostException) {
                    mHandler.post(new ErrorRunnable(WebServiceObserver.UNREACHABLE_HOST, -1));
                } else if (mReachability != null && !mReachability.isConnected()) {
                    mHandler.post(new ErrorRunnable(WebServiceObserver.NO_NETWORK, -1));
                } else {
                    mHandler.post(new ErrorRunnable(WebServiceObserver.RESPONSE_ERROR, -1));
                }
            } else {
                // Any other exception, runtime exceptions from parsing code included, yields error
                // 5.
                mHandler.post(new ErrorRunnable(WebServiceObserver.UNKNOWN_ERROR, -1));
            }
        }

    }

    /**
     * This {@link Runnable} is quite similar to the {@class Handler.Callback}, except it can be
     * passed extra information, like the index of the current item in an array or the total number
     * of objects that will be loaded.
     * It is posted to the Handler so that the progress is reported on the thread that created the
     * parser.
     */
    public class ProgressRunnable implements Runnable {

        /** A reference to the object that was able to be parsed and loaded. */
        private T mObject;

        /**
         * The index of the current loaded item.
         * The index of the item is not used to fill an array, thus this constructor can be used in
         * reverse order as well as partial access to an array (updates, what have you).
         */
        private int mProgress;

        /** The total number of objects that will be loaded and refer to this session. */
        private int mMax;

        /**
         * Simple constructor, this is self-explanatory.
         *
         * @param progress The index of the current loaded item
         * @param max The maximum number of objects loaded and referred to and in this session.
         * @param object A reference to the object we need to access to proceed further.
         */
        public ProgressRunnable(int progress, int max, T object) {
            // The values are captured when posted, so later additions to the list do not change
            // what this callback reports.
            mObject = object;
            mProgress = progress;
            mMax = max;
        }

        /**
         * The run() method executes an easily subclassable onProgress().
         * This method and its default implementation will report progress to the given observer.
         */
        @Override
        public void run() {
            // This runs on the handler thread, so observers receive progress there rather than on
            // the network thread.
            onProgress(mProgress, mMax, mObject);
        }

    }

    /**
     * This simple Runnable is like the {@class ProgressRunnable} with the specificity that it wraps
     * an error and its associated status code that occurred during the parsing or web call
     * operation.
     */
    public class ErrorRunnable implements Runnable {

        /** The error code to propagate up the callbacks */
        private int mError;
        /** The optional status code to propagate up the callbacks */
        private int mStatus;

		/**
		 * The constructor binds the error and status submitted by the constructor.
		 * @param error The error code
		 * @param status The status code if any (server error)
		 */
        public ErrorRunnable(int error, int status) {
            // The status is -1 whenever no HTTP status applies; only error 2 passes a real one.
            mError = error;
            mStatus = status;
        }

        /**
         * Forwards the error and status to onError().
         */
        @Override
        public void run() {
            onError(mError, mStatus);
        }
    }
}
