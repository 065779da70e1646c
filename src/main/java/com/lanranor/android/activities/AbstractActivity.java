package com.lanranor.android.activities;

import android.app.Dialog;
import android.app.Fragment;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanranor.android.R;
import com.lanranor.android.UIUtils;
import com.lanranor.android.helpers.SlideMenuHelper;
import com.lanranor.android.model.WebServicesManager;

import fr.obdelor.webservices.observers.WebServiceObserver;

/**
 * Base of the app's activities. It holds the web services manager and the screen's observer,
 * which is registered while the screen is resumed, and shows the shared dialogs: id 0 the
 * progress dialog, id 1 the network error alert. Subclasses use ids from 2 for their own.
 */
public class AbstractActivity extends ActionBarActivity {

    protected WebServicesManager mWebServicesManager;
    protected WebServiceObserver mObserver;

    /**
     * The layout's view with id progress, if any.
     */
    protected ProgressBar mProgressBar;

    /**
     * The slide menu button, on the screens that add it; null elsewhere.
     */
    private MenuItem mSlideMenuButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebServicesManager = WebServicesManager.getInstance(this);
        setObserver();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);
    }

    @Override
    protected void onResume() {
        super.onResume();

        addObserver();
    }

    @Override
    protected void onPause() {
        super.onPause();

        removeObserver();
    }

    @Override
    protected void onDestroy() {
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
     * Shows dialog 0 (progress) or 1 (network error). A dialog already shown is not shown twice,
     * since every request start asks for the progress dialog.
     */
    protected void showDialogFragment(int id) {
        if (getFragmentManager().findFragmentByTag("dialog_" + id) == null) {
            DialogFragment fragment;
            if (id == 0) {
                fragment = new ProgressDialogFragment();
            } else {
                fragment = AlertDialogFragment.newInstance(R.string.dialog_message_network_error);
            }
            fragment.show(getFragmentManager(), "dialog_" + id);
            getFragmentManager().executePendingTransactions();
        }
    }

    protected void dismissDialogFragment(int id) {
        DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag("dialog_" + id);
        if (fragment != null) {
            fragment.dismiss();
            getFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Called when the user cancels dialog id.
     */
    protected void onCancelDialogFragment(int id) {
    }

    /**
     * Shows the fragment, with the intent's extras as arguments, in std_activity's container, and
     * the up button. After recreation the FragmentManager has restored the fragment: that one is
     * returned instead.
     */
    protected Fragment setContentFragment(Bundle savedInstanceState, Fragment fragment) {
        setContentView(R.layout.std_activity);

        if (savedInstanceState == null) {
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(R.id.fragment, fragment).commit();
        } else {
            fragment = getFragmentManager().findFragmentById(R.id.fragment);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return fragment;
    }

    protected void setHeaderTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    protected void setRightButtonText(int resId) {
        TextView rightButton = (TextView) findViewById(R.id.right_button);
        if (rightButton != null) {
            rightButton.setText(resId);
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onClick method for the header's right button.
     */
    public void onRightButton(View view) {
    }

    /**
     * Adds the slide menu button to the options menu. It opens the slide menu over a capture of
     * this screen.
     */
    protected void addSlideMenuButton(Menu menu) {
        mSlideMenuButton = menu.add(R.string.menu_section_settings);
        mSlideMenuButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Clickable again when the menu has closed (SlideMenuHelper)
                setSlideMenuButtonClickable(false);

                // A fifth of the screen stays visible beside the menu
                SlideMenuHelper.prepare(AbstractActivity.this, android.R.id.content,
                        UIUtils.getDisplaySize(AbstractActivity.this).x / 5);
                startActivity(new Intent(AbstractActivity.this, MenuActivity.class));
                overridePendingTransition(0, 0);
                return true;
            }
        });
    }

    public void setSlideMenuButtonClickable(boolean clickable) {
        if (mSlideMenuButton != null) {
            mSlideMenuButton.setEnabled(clickable);
        }
    }

    /**
     * Dialog 0: an indeterminate progress dialog; cancelling it calls onCancelDialogFragment(0).
     */
    public static class ProgressDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);

            ((AbstractActivity) getActivity()).onCancelDialogFragment(0);
        }
    }
}
