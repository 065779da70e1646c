package com.lanranor.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.lanranor.android.fragments.CommentFragment;

/**
 * Hosts CommentFragment for the comment and position given as extras. The fragment sets the
 * result.
 */
public class CommentActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentFragment(savedInstanceState, new CommentFragment());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
