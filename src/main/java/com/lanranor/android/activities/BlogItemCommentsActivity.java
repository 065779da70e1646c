package com.lanranor.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.lanranor.android.fragments.BlogItemCommentsFragment;

/**
 * Hosts BlogItemCommentsFragment for the blog item at the intent's position. The fragment adds its
 * own menu.
 */
public class BlogItemCommentsActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentFragment(savedInstanceState, new BlogItemCommentsFragment());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
