/*
 * Lists the current user's blogs and switches the app to the one tapped. onActivityCreated sets an
 * empty adapter and starts GetBlogsTask, which reads the blogs from the database off the UI thread
 * and hands them to the adapter. A tap stores the chosen hostname in shared preferences, clears
 * the locally stored blog items, calls setCurrentBlog on the web services manager and then
 * simulates a click on entry 2 of the fragment tagged "menu". The back button pops the fragment
 * back stack.
 */
package com.lanranor.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanranor.android.R;
import com.lanranor.android.model.objects.Blog;

import java.util.ArrayList;

public class BlogsFragment extends AbstractFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private RelativeLayout mBackButton;
    private ListView mListView;
    private BlogsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.blogs_fragment, null);

        mBackButton = (RelativeLayout) root.findViewById(R.id.back_button);
        mListView = (ListView) root.findViewById(android.R.id.list);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mBackButton.setOnClickListener(this);
        mListView.setOnItemClickListener(this);

        mAdapter = new BlogsAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        // The list stays empty until the task finishes, because getCount returns 0 while mBlogs is
        // null.
        new GetBlogsTask().execute();
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.back_button) {
            getActivity().getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        SharedPreferences preferences =
            getActivity().getSharedPreferences(getActivity().getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("com.lanranor.android.preferences.blog.hostname", ((Blog) mAdapter.getItem(position)).getHostname());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // reads made after this line see the new hostname.
        editor.apply();

        // The stored items of the previously selected blog are cleared before switching.
        mDatabaseManager.clearBlogItems();
        mWebServicesManager.setCurrentBlog();

        MenuFragment menu = (MenuFragment) getActivity().getFragmentManager().findFragmentByTag("menu");
        // Requires a MenuFragment tagged "menu" in the activity's fragment manager. Position 2 is
        // passed with a null view and id 0.
        menu.onListItemClick(menu.getListView(), null, 2, 0);
    }

    private class BlogsAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private ArrayList<Blog> mBlogs;

        public BlogsAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        public void setBlogItems(ArrayList<Blog> blogs)
        {
            mBlogs = blogs;
            // Notifies through the outer mAdapter field, which is this same adapter once
            // onActivityCreated has assigned it.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return (mBlogs != null) ? (mBlogs.size()) : (0);
        }

        @Override
        public Object getItem(int position)
        {
            // Only valid after the task has delivered the blogs and for positions below getCount.
            return mBlogs.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final ViewHolder holder;

            // Recycled rows reuse the ViewHolder stored in their tag, which skips findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.blog_list_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Blog blog = mBlogs.get(position);
            // Fall back to the hostname when the blog has no name
            String name = (blog.getName() == null || blog.getName().length() <= 0) ? (blog.getHostname()) : (blog.getName());
            holder.name.setText(name);

            return convertView;
        }

        private class ViewHolder
        {
            public TextView name;
        }
    }

    private class GetBlogsTask extends AsyncTask<Void, Void, ArrayList<Blog>>
    {
        @Override
        protected ArrayList<Blog> doInBackground(Void... params)
        {
            // Runs on a background thread; onPostExecute then passes the result to the adapter on
            // the UI thread.
            return mDatabaseManager.getBlogs(mWebServicesManager.getCurrentUser().getId());
        }

        @Override
        protected void onPostExecute(ArrayList<Blog> blogs)
        {
            mAdapter.setBlogItems(blogs);
        }
    }
}
