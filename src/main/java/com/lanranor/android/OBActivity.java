package com.lanranor.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.lanranor.android.activities.AbstractActivity;
import com.lanranor.android.fragments.AbstractFragment;
import com.lanranor.android.fragments.BlogCommentsFragment;
import com.lanranor.android.fragments.BlogItemsFragment;
import com.lanranor.android.fragments.EditBlogItemFragment;
import com.lanranor.android.fragments.StatsFragment;
import com.lanranor.android.model.objects.Blog;

import fr.obdelor.notifications.GCMHelper;

/**
 * Main screen after sign-in: a toolbar, the navigation drawer and the content of the drawer item
 * selected (timeline, new post, comments or stats). It shows the timeline at start and whenever an
 * intent asks for it: the editor and the publish options send the timeline extra, a failed
 * publish's notification the blog item id. It is singleTop, so these intents reach onNewIntent.
 */
public class OBActivity extends AbstractActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	private NavigationDrawerFragment mNavigationDrawerFragment;
	private DrawerLayout mDrawerLayout;

	/**
	 * Title of the content shown. The app name replaces it while the drawer is open.
	 */
	private CharSequence mTitle;

	/**
	 * The current blog when this screen stopped; null while it is resumed.
	 */
	private Blog mStoppedBlog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ob_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mTitle = getTitle();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		FragmentManager fragmentManager = getFragmentManager();

		// After recreation the FragmentManager restores the drawer and the content itself.
		if (savedInstanceState == null) {
			fragmentManager.beginTransaction().add(R.id.navigation_drawer, new NavigationDrawerFragment()).commit();
			fragmentManager.executePendingTransactions();
		}
		mNavigationDrawerFragment = (NavigationDrawerFragment) fragmentManager.findFragmentById(R.id.navigation_drawer);
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout, toolbar);

		// Registers the device for push notifications.
		GCMHelper.onCreate(this, getString(R.string.gcm_sender_id));

		if (savedInstanceState == null) {
			// The timeline, also what the timeline and blog item extras ask for.
			mNavigationDrawerFragment.selectItem(0);

			// Shows the push notification this screen was opened from.
			GCMHelper.handleIntent(this, getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent.getBooleanExtra("com.lanranor.android.extra.timeline", false)
				|| intent.hasExtra("com.lanranor.android.extra.blog.item.id")) {
			mNavigationDrawerFragment.selectItem(0);
		}

		GCMHelper.handleIntent(this, intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A blog picked in the slide menu while this screen was stopped: its screens reload too.
		if (mStoppedBlog != null && mStoppedBlog != mWebServicesManager.getCurrentBlog()) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("refresh"));
		}
		mStoppedBlog = null;
	}

	@Override
	protected void onStop() {
		super.onStop();

		mStoppedBlog = mWebServicesManager.getCurrentBlog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		GCMHelper.onDestroy(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setTitle(mNavigationDrawerFragment.isDrawerOpen() ? getString(R.string.app_name) : mTitle);

		addSlideMenuButton(menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		Fragment fragment = null;

		if (position == 0) {
			fragment = new BlogItemsFragment();
		} else if (position == 1) {
			// A new blog item: the editor, given arguments, edits the item at their position.
			fragment = new EditBlogItemFragment();
		} else if (position == 2) {
			fragment = new BlogCommentsFragment();
		} else if (position == 3) {
			fragment = new StatsFragment();
		}

		if (fragment != null) {
			// The lists show the toolbar spinner instead of the title, and set both again.
			View spinner = findViewById(R.id.toolbar_spinner);
			if (spinner != null) {
				spinner.setVisibility(View.GONE);
			}
			mTitle = getResources().getStringArray(R.array.menu_section_blog_items)[position];
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(mTitle);

			getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The content fragments start their screens from this activity.
		getFragmentManager().findFragmentById(R.id.container).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		if (mNavigationDrawerFragment.isDrawerOpen()) {
			mDrawerLayout.closeDrawers();
		} else if (((AbstractFragment) getFragmentManager().findFragmentById(R.id.container)).onBackPressed()) {
			super.onBackPressed();
		}
	}
}
