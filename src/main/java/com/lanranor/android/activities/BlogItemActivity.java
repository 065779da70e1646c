package com.lanranor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.lanranor.android.fragments.BlogItemFragment;

/**
 * Hosts BlogItemFragment for the blog item at the intent's position. The fragment sets the title.
 */
public class BlogItemActivity extends AbstractActivity {

	private BlogItemFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The bar lies over the post's cover, which shows through it until the post is scrolled.
		// Requested before the fragment restored with a recreated screen sets the bar's title.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		mFragment = (BlogItemFragment) setContentFragment(savedInstanceState, new BlogItemFragment());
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
