package com.lanranor.android.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import com.lanranor.android.R;
import com.lanranor.android.fragments.CommentFragment;

/**
 * Hosts CommentFragment for the comment and position given as extras. The fragment sets the
 * result.
 */
public class CommentActivity extends AbstractActivity {

	private CommentFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.std_activity);

		FragmentManager fragmentManager = getFragmentManager();

		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			mFragment = new CommentFragment();
			mFragment.setArguments(getIntent().getExtras());
			fragmentTransaction.add(R.id.fragment, mFragment);
			fragmentTransaction.commit();

		} else {
			mFragment = (CommentFragment) fragmentManager.findFragmentById(R.id.fragment);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
