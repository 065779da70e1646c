package com.lanranor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.lanranor.android.fragments.PublishOptionsFragment;

/**
 * Hosts PublishOptionsFragment for the blog item being edited. The fragment adds its own confirm
 * menu and sets the result.
 */
public class PublishOptionsActivity extends AbstractActivity {

	private PublishOptionsFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFragment = (PublishOptionsFragment) setContentFragment(savedInstanceState, new PublishOptionsFragment());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment starts TagsActivity through this activity (request 6), so the result is
		// passed on to it.
		mFragment.onActivityResult(requestCode, resultCode, data);
	}
}
