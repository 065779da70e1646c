/*
 * Shows the slide menu as a list with a row for the current blog's avatar and name, a blog header
 * with its items, and a settings header with its items; labels and icons come from resource
 * arrays. Clicks are ignored until setClickable(true). The first row pushes the blog picker onto
 * the back stack, positions 7 and 8 open the blog's site and log out, and other handled positions
 * close the slide menu of the hosting MenuActivity.
 */
package com.lanranor.android.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lanranor.android.R;
import com.lanranor.android.activities.MenuActivity;
import com.lanranor.android.activities.SignInActivity;
import com.lanranor.android.model.LoginManager;
import com.lanranor.android.model.SocialNetworksManager;
import com.lanranor.android.model.WebServicesManager;
import com.lanranor.android.model.objects.Blog;

import fr.obdelor.images.SoftImagesManager;

public class MenuFragment extends ListFragment {

	private String[] mBlogSectionItems;
	private String[] mSettingsSectionItems;
	/**
	 * Defaults to false, so the list ignores clicks until setClickable(true) is called.
	 */
	private boolean mClickable;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A transparent cache hint keeps the list background visible while scrolling.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setBackgroundResource(R.drawable.default_background);
		getListView().setDivider(getResources().getDrawable(R.drawable.slide_menu_divider));

		setListAdapter(new MenuAdapter(getActivity()));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (mClickable) {
			// The blog picker is added over the placeholder on the back stack, and the slide menu
			// is left open.
			if (position == 0) {
				// Blog picker
				BlogsFragment fragment = new BlogsFragment();

				FragmentManager fragmentManager = getActivity().getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.add(R.id.placeholder, fragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			} else {
				// Positions 7 and 8 are fixed values that do not depend on the lengths of the item
				// arrays.
				if (position == 7) {
					// Overview
					FlurryAgent.logEvent("Menu_Overview_Click");
					String url = "http://" + WebServicesManager.getInstance(getActivity()).getCurrentBlog().getHostname();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} else if (position == 8) {
					// Logout
					FlurryAgent.logEvent("Menu_Logout_Click");
					// Logout clears the login state, the web-services session and both social
					// links before the sign-in screen starts.
					LoginManager.getInstance(getActivity()).logout();
					WebServicesManager.getInstance(getActivity()).logout();
					SocialNetworksManager.unlinkFacebook(getActivity());
					SocialNetworksManager.unlinkTwitter(getActivity());
					// Switch to the login activity
					startActivity(new Intent(getActivity(), SignInActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
					getActivity().finish();
				}

				((MenuActivity) getActivity()).getSlideMenuHelper().close();
			}
		}
	}

	public void setClickable(boolean clickable) {
		mClickable = clickable;
	}

	private class MenuAdapter extends BaseAdapter {

		private Context					mContext;
		private Bitmap					mDefaultAvatarImage;
		private LayoutInflater			mInflater;
		private Drawable[]				mBlogSectionDrawables;
		private Drawable[]				mSettingsSectionDrawables;

		private String					mBlogName;
		private String					mBlogAvatar;

		/**
		 * The name falls back to the hostname when it is null or empty; mBlogAvatar stays null
		 * when there is no current blog or no avatar.
		 */
		public MenuAdapter(Context context) {
			Blog currentBlog = WebServicesManager.getInstance(context).getCurrentBlog();
			if (currentBlog != null) {
				// Blog name
				mBlogName = currentBlog.getName() == null || currentBlog.getName().length() == 0 ? currentBlog
						.getHostname() : currentBlog.getName();
				// Blog avatar
				if (currentBlog.getAvatar() != null) {
					mBlogAvatar = currentBlog.getAvatar().getThumbnailUrl();
				}
			}
			mDefaultAvatarImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar);

			mContext = context;
			mInflater = LayoutInflater.from(context);

			TypedArray blogIcons = context.getResources().obtainTypedArray(R.array.menu_section_blog_icons);
			mBlogSectionDrawables = new Drawable[blogIcons.length()];
			for (int i = 0; i < blogIcons.length(); i++) {
				// Bounds are set here because setCompoundDrawables in getView draws a drawable
				// only within bounds it has been given.
				mBlogSectionDrawables[i] = getResources().getDrawable(blogIcons.getResourceId(i, 0));
				mBlogSectionDrawables[i].setBounds(0, 0, mBlogSectionDrawables[i].getIntrinsicWidth(),
						mBlogSectionDrawables[i].getIntrinsicHeight());
			}
			// The typed arrays are recycled after their resource ids have been read.
			blogIcons.recycle();

			TypedArray settingsIcons = context.getResources().obtainTypedArray(R.array.menu_section_settings_icons);
			mSettingsSectionDrawables = new Drawable[settingsIcons.length()];
			for (int i = 0; i < settingsIcons.length(); i++) {
				mSettingsSectionDrawables[i] = getResources().getDrawable(settingsIcons.getResourceId(i, 0));
				mSettingsSectionDrawables[i].setBounds(0, 0, mSettingsSectionDrawables[i].getIntrinsicWidth(),
						mSettingsSectionDrawables[i].getIntrinsicHeight());
			}
			settingsIcons.recycle();

			mBlogSectionItems = context.getResources().getStringArray(R.array.menu_section_blog_items);
			mSettingsSectionItems = context.getResources().getStringArray(R.array.menu_section_settings_items);
		}

		@Override
		public int getViewTypeCount() {
			// Must cover the three types returned by getItemViewType so that recycled rows come
			// back to the matching layout.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// Layout: 0 is the blog row, 1 the blog header, then the blog items, then the settings
			// header at 2 + nBlog, then the settings items; e.g. with four blog items the settings
			// header is at position 6.
			if (position == 0) {
				return 0;
			} else if (position == 1 || position == 2 + mBlogSectionItems.length) {
				return 1;
			} else {
				return 2;
			}
		}

		@Override
		public int getCount() {
			// The blog row, the blog header, the blog items, the settings header and the settings
			// items; e.g. four blog items and two settings items give 9 rows.
			return 2 + mBlogSectionItems.length + 1 + mSettingsSectionItems.length;
		}

		@Override
		public Object getItem(int position) {
			if (position == 1) {
				return mContext.getString(R.string.menu_section_blog);
			} else if (position == 2 + mBlogSectionItems.length) {
				return mContext.getString(R.string.menu_section_settings);
			} else if (position > 1 && position < 2 + mBlogSectionItems.length) {
				return mBlogSectionItems[position - 2];
			} else if (position > 2 + mBlogSectionItems.length) {
				// Subtracts the three non-item rows and the blog items, e.g. with four blog items
				// position 7 maps to settings index 0.
				return mSettingsSectionItems[position - 1 - 1 - mBlogSectionItems.length - 1];
			} else {
				// Only position 0, the blog row, gets here, and it returns the position itself and
				// not a label.
				return position;
			}
		}

		/**
		 * Returns null for position 0 and the headers; getView calls it only for item rows.
		 */
		private Drawable getDrawable(int position) {
			if (position > 1 && position < 2 + mBlogSectionItems.length) {
				return mBlogSectionDrawables[position - 2];
			} else if (position > 2 + mBlogSectionItems.length) {
				return mSettingsSectionDrawables[position - 1 - 1 - mBlogSectionItems.length - 1];
			}

			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);

			if (viewType == 0) {
				BlogItemViewHolder viewHolder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.slide_menu_item_blog, null);

					viewHolder = new BlogItemViewHolder();
					viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);

					// The avatar view is sized to the default avatar bitmap, so a loaded avatar
					// takes the same space.
					ViewGroup.LayoutParams params = viewHolder.avatar.getLayoutParams();
					if (params == null) {
						params = new ViewGroup.LayoutParams(0, 0);
					}
					params.width = mDefaultAvatarImage.getWidth();
					params.height = mDefaultAvatarImage.getHeight();
					viewHolder.avatar.setLayoutParams(params);

					viewHolder.title = (TextView) convertView.findViewById(R.id.title);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (BlogItemViewHolder) convertView.getTag();
				}

				// Asks SoftImagesManager for the bitmap of mBlogAvatar, passing the avatar view
				// and the default image.
				Bitmap currentAvatar = SoftImagesManager.getInstance().get(viewHolder.avatar, mBlogAvatar, mDefaultAvatarImage);
				viewHolder.avatar.setImageBitmap(currentAvatar);
				viewHolder.title.setText(mBlogName);
			} else if (viewType == 1) {
				SectionItemViewHolder viewHolder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.slide_menu_item_section, null);

					viewHolder = new SectionItemViewHolder();
					viewHolder.title = (TextView) convertView.findViewById(R.id.title);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (SectionItemViewHolder) convertView.getTag();
				}
				String item = (String) getItem(position);
				viewHolder.title.setText(item);
			} else {
				ItemViewHolder viewHolder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.slide_menu_item, null);

					viewHolder = new ItemViewHolder();
					viewHolder.title = (TextView) convertView.findViewById(R.id.title);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ItemViewHolder) convertView.getTag();
				}
				String item = (String) getItem(position);
				viewHolder.title.setText(item);
				Drawable drawable = getDrawable(position);
				viewHolder.title.setCompoundDrawables(drawable, null, null, null);
			}

			return convertView;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the list consult isEnabled for each row.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Section headers are disabled
			return getItemViewType(position) != 1;
		}

		private class BlogItemViewHolder {

			public ImageView	avatar;
			public TextView		title;
		}

		private class SectionItemViewHolder {

			public TextView	title;
		}

		private class ItemViewHolder {

			public TextView	title;
		}
	}
}
