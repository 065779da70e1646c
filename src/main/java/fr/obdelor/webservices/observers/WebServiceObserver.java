package fr.obdelor.webservices.observers;

import java.util.HashMap;

/**
 * Interface to implement to be observer of a WebService.
 */
public interface WebServiceObserver {

    /**
     * Device has no network connection.
     */
    static final int NO_NETWORK = 0;

    /**
     * Device can't reach the host.
     */
    static final int UNREACHABLE_HOST = 1;

    /**
     * The web service returned an HTTP error code.
     */
    static final int STATUS_ERROR = 2;

    /**
     * The web service returned an invalid response.
     */
    static final int RESPONSE_ERROR = 3;

    /**
     * The class could not be instantiated.
     */
    static final int CLASS_ERROR = 4;

    /**
     * A unknown error occurred.
     */
    static final int UNKNOWN_ERROR = 5;

    /**
     * Called when the web service starts loading data.
     * @param requestCode the request code.
     */
    void onStart(int requestCode);

    /**
     * Called when the web service successfully returns.
     * @param requestCode the request code.
     */
    void onSuccess(int requestCode);

    /**
     * Called on success with the parsed objects returned by the web service,
     * each with a key identifying the parsed object.
     * @param requestCode the request code.
     * @param results the parsed objects.
     */
    void onSuccess(int requestCode, HashMap<String, Object> results);

    /**
     * Called when the web service is cancelled.
     * @param requestCode the request code.
     */
    void onCancel(int requestCode);

    /**
     * Called to update progression of the underlying web service.
     * @param requestCode the request code.
     * @param loaded the amount loaded.
     * @param total the total amount.
     */
    void onProgress(int requestCode, int loaded, int total);

    /**
     * Called when a web service error occurs.
     * @param requestCode the request code.
     * @param errorCode the error code of the web service.
     * @param statusCode the HTTP status code.
     */
    void onError(int requestCode, int errorCode, int statusCode);
}
