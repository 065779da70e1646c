package com.lanranor.android;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The main screen's navigation drawer. It lists the blog items, numbered like
 * R.array.menu_section_blog_items: 0 timeline, 1 new post, 2 comments, 3 stats. The blog picker,
 * the overview and sign-out are in the slide menu.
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

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.navigation_drawer, container, false);

		ListView listView = (ListView) root.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.slide_menu_item, R.id.title,
				getResources().getStringArray(R.array.menu_section_blog_items)));

		return root;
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
	 * @param position the drawer item (0 timeline, 1 new post, 2 comments, 3 stats).
	 */
	public void selectItem(int position) {
		mDrawerLayout.closeDrawer(mFragmentContainerView);

		mCallbacks.onNavigationDrawerItemSelected(position);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectItem(position);
	}
}
