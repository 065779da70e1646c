package fr.obdelor.webservices.observers;

import java.util.HashMap;

/**
 * Simple implementation of the
 * {@link fr.obdelor.webservices.observers.WebServiceObserver} class.
 * This class provides empty implementation for {@link WebServiceObserver} methods.
 */
public class SimpleWebServiceObserver implements WebServiceObserver {

    /**
     * Every callback is a no-op; subclasses override only the ones they need. The two onSuccess
     * overloads are separate, so overriding one leaves the other silent.
     */
    @Override
    public void onCancel(int requestCode) {
        // do nothing
    }

    @Override
    public void onError(int requestCode, int errorCode, int statusCode) {
        // do nothing
    }

    @Override
    public void onProgress(int requestCode, int loaded, int total) {
        // do nothing
    }

    @Override
    public void onStart(int requestCode) {
        // do nothing
    }

    @Override
    public void onSuccess(int requestCode) {
        // do nothing
    }

    @Override
    public void onSuccess(int requestCode, HashMap<String, Object> results) {
        // do nothing
    }
}
