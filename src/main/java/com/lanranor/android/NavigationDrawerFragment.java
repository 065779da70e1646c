package com.lanranor.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanranor.android.fragments.BlogsFragment;
import com.lanranor.android.fragments.MenuFragment;

/**
 * The main screen's navigation drawer. It lists the rows of the slide menu: the current blog
 * (which opens the blog picker), the blog items and the settings items. Drawer items are numbered
 * without the blog row and the section headers: 0 timeline, 1 new post, 2 comments, 3 stats,
 * then the settings items, 4 overview and 5 sign out.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Implemented by the activity holding the drawer.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Called when the drawer item at position is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;

	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	private ListView mListView;

	/**
	 * Number of blog items; the settings items follow them, after their header row.
	 */
	private int mBlogItemsCount;

	// Shows the new current blog after a blog switch.
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			mListView.setAdapter(new MenuFragment.MenuAdapter(getActivity()));
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.navigation_drawer, container, false);

		mBlogItemsCount = getResources().getStringArray(R.array.menu_section_blog_items).length;

		mListView = (ListView) root.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(new MenuFragment.MenuAdapter(getActivity()));

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshBroadcastReceiver,
				new IntentFilter("refresh"));
	}

	@Override
	public void onStop() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshBroadcastReceiver);

		super.onStop();
	}

	/**
	 * Hooks the drawer to the activity's DrawerLayout and Toolbar.
	 * 
	 * @param fragmentId id of the view holding this fragment, the drawer itself.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
				R.string.app_name, R.string.app_name) {

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				// The fragments hide some of their toolbar items while the drawer is open.
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

				getActivity().invalidateOptionsMenu();
			}
		};
		mDrawerLayout.addDrawerListener(drawerToggle);

		// Shows the drawer indicator in the toolbar, once the layout is restored.
		mDrawerLayout.post(new Runnable() {

			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Closes the drawer and tells the activity.
	 * 
	 * @param position the drawer item (0 timeline, 1 new post, 2 comments, 3 stats, 4 overview,
	 *            5 sign out).
	 */
	public void selectItem(int position) {
		mDrawerLayout.closeDrawer(mFragmentContainerView);

		mCallbacks.onNavigationDrawerItemSelected(position);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
			// Blog picker, over the content. Back or its back button return to the content.
			getFragmentManager().beginTransaction().add(R.id.container, new BlogsFragment())
					.addToBackStack(null).commit();
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		} else if (position < 2 + mBlogItemsCount) {
			// After the blog row and the blog header
			selectItem(position - 2);
		} else {
			// After the settings header too
			selectItem(position - 3);
		}
	}
}
