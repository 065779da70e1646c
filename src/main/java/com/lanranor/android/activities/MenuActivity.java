/*
 * Hosts a slide-out menu. On creation it activates a SlideMenuHelper, adds a MenuFragment under
 * the tag "menu" into the placeholder view, and opens the menu. Back presses pop fragment back
 * stack entries first and only close the menu once the stack is empty. Other code reaches the
 * helper and toggles the menu's clickability through the public methods.
 */
package com.lanranor.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lanranor.android.R;
import com.lanranor.android.fragments.MenuFragment;
import com.lanranor.android.helpers.SlideMenuHelper;

public class MenuActivity extends FragmentActivity {

    private SlideMenuHelper mSlideMenuHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init slide menu helper
        mSlideMenuHelper = new SlideMenuHelper(this);
        mSlideMenuHelper.activate();

        // add menu fragment
        getFragmentManager().beginTransaction().add(R.id.placeholder, new MenuFragment(), "menu")
                .commit();

        // slide menu to open
        mSlideMenuHelper.open();
    }

    @Override
    public void onBackPressed() {
        // if back stack is not empty
        int count = getFragmentManager().getBackStackEntryCount();
        // Each press with entries on the back stack pops exactly one; only at zero does it close
        // the menu, and super.onBackPressed is never called, so back never finishes this activity
        // here.
        if (count > 0) {
            getFragmentManager().popBackStack();
        } else {
            // slide menu to close
            mSlideMenuHelper.close();
        }
    }

    public SlideMenuHelper getSlideMenuHelper() {
        return mSlideMenuHelper;
    }

    public void setClickable(boolean isClickable) {
        // Relies on onCreate having added the fragment under this same "menu" tag; the cast result
        // is used without a null check.
        MenuFragment fragment = (MenuFragment) getFragmentManager().findFragmentByTag("menu");
        fragment.setClickable(isClickable);
    }
}
