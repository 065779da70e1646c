package com.lanranor.android.fragments;

import android.app.Fragment;
import android.os.Bundle;

import com.lanranor.android.model.DatabaseManager;
import com.lanranor.android.model.WebServicesManager;

import fr.obdelor.webservices.observers.WebServiceObserver;

/**
 * Base of the app's fragments. It holds the web services and database managers and the
 * fragment's observer, which is registered while the fragment is resumed. The database is opened
 * once by WebServicesManager, so the fragments neither open nor close it.
 */
public class AbstractFragment extends Fragment {

    protected WebServicesManager mWebServicesManager;
    protected DatabaseManager mDatabaseManager;
    protected WebServiceObserver mObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first: subclasses use the managers right after super.onCreate
        mWebServicesManager = WebServicesManager.getInstance(getActivity());
        mDatabaseManager = DatabaseManager.getInstance(getActivity());
        setObserver();
    }

    @Override
    public void onResume() {
        super.onResume();

        addObserver();
    }

    @Override
    public void onPause() {
        super.onPause();

        removeObserver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelWebServices();
    }

    protected void setObserver() {
    }

    protected void addObserver() {
    }

    protected void removeObserver() {
    }

    protected void cancelWebServices() {
    }

    /**
     * Called by the host activity on Back.
     * 
     * @return true to let the activity go back, false when the fragment has handled it.
     */
    public boolean onBackPressed() {
        return true;
    }
}
