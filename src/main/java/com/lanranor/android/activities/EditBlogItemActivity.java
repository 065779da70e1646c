/*
 * Shows a single blog item editor fragment and forwards activity events to it. The fragment is
 * created with the intent extras on first launch and taken back from the FragmentManager after
 * recreation. Back presses and activity results both go through the fragment.
 */
package com.lanranor.android.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.lanranor.android.R;
import com.lanranor.android.fragments.EditBlogItemFragment;

public class EditBlogItemActivity extends AbstractActivity {

	private EditBlogItemFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.std_activity);

		Bundle extras = getIntent().getExtras();

		FragmentManager fragmentManager = getFragmentManager();
		// After recreation the fragment manager has restored the fragment already.
		if (savedInstanceState != null) {
			mFragment = (EditBlogItemFragment) fragmentManager.findFragmentById(R.id.fragment);
		} else {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			mFragment = new EditBlogItemFragment();
			mFragment.setArguments(extras);
			fragmentTransaction.add(R.id.fragment, mFragment);

			fragmentTransaction.commit();
		}
		
		// The bar title is the second entry of the blog item menu string array.
		getSupportActionBar().setTitle(getResources().getStringArray(R.array.menu_section_blog_items)[1]);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs on every focus change, whether focus is gained or lost.
		mFragment.setDragTouchRange();
	}

	@Override
	public void onBackPressed() {
		// The fragment decides whether Back leaves the screen: super runs only when it returns
		// true, so a false return keeps the activity open.
		if (mFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed to the fragment, and super is not called.
		mFragment.onActivityResult(requestCode, resultCode, data);
	}
}
