package com.lanranor.android.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.lanranor.android.R;
import com.lanranor.android.fragments.BlogItemFragment;

/**
 * Hosts BlogItemFragment for the blog item at the intent's position. The fragment sets the title.
 */
public class BlogItemActivity extends AbstractActivity {

	private BlogItemFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.std_activity);

		FragmentManager fragmentManager = getFragmentManager();

		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			mFragment = new BlogItemFragment();
			mFragment.setArguments(getIntent().getExtras());
			fragmentTransaction.add(R.id.fragment, mFragment);
			fragmentTransaction.commit();

		} else {
			mFragment = (BlogItemFragment) fragmentManager.findFragmentById(R.id.fragment);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Opens the editor for this item. It is started through the fragment, so the fragment gets
	 * request 3 back and redraws the item.
	 */
	@Override
	public void onRightButton(View view) {
		Intent intent = new Intent(this, EditBlogItemActivity.class);
		intent.putExtra("com.lanranor.android.extra.blog.item.position",
				getIntent().getIntExtra("com.lanranor.android.extra.blog.item.position", 0));
		intent.putExtra("com.lanranor.android.extra.started.for.result", true);
		mFragment.startActivityForResult(intent, 3);
	}

	@Override
	public void onBackPressed() {
		// The fragment decides: back proceeds only when it returns true.
		if (mFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
