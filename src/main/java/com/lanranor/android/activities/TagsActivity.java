/*
 * Hosts a TagsFragment in the standard activity layout, passing it the launching intent's extras
 * as arguments. It titles the action bar with the tags label and enables up navigation, and the
 * right action button hands completion to the fragment's onDoneButton.
 */
package com.lanranor.android.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.lanranor.android.R;
import com.lanranor.android.fragments.TagsFragment;

public class TagsActivity extends AbstractActivity {

    private TagsFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.std_activity);

        FragmentManager fragmentManager = getFragmentManager();

        // Only on first creation is a new fragment added; after recreation the fragment manager
        // has already restored it, so it is found by container id instead of adding a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // add fragment
            mFragment = new TagsFragment();
            mFragment.setArguments(getIntent().getExtras());
            fragmentTransaction.add(R.id.fragment, mFragment);
            fragmentTransaction.commit();

        } else {
            mFragment = (TagsFragment) fragmentManager.findFragmentById(R.id.fragment);
        }

        getSupportActionBar().setTitle(getResources().getString(R.string.publish_options_tags));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onRightButton(View view) {
        // mFragment is set in both onCreate branches, so this works after recreation as well.
        mFragment.onDoneButton();
    }
}
