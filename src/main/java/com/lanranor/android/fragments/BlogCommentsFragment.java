/*
 * Shows the current blog's comments in a swipe-to-refresh list, filtered by a toolbar spinner, and
 * lets the user approve, hide, delete or reply to each one. refresh starts a web request, and the
 * observer runs GetBlogCommentsTask when request 13 succeeds or fails; the task reads the comments
 * for the current filter from the local database off the UI thread and hands them to the adapter.
 * A tap opens the comment in CommentActivity, and its result updates or removes the row. A long
 * press opens a dialog whose choices call back into the fragment, which forwards them to the
 * adapter. A success reported for request 20, and a local "refresh" broadcast received while the
 * fragment is started, both reload the list.
 */
package com.lanranor.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanranor.android.NavigationDrawerFragment;
import com.lanranor.android.R;
import com.lanranor.android.activities.CommentActivity;
import com.lanranor.android.model.LoginManager;
import com.lanranor.android.model.objects.Blog;
import com.lanranor.android.model.objects.Comment;

import fr.obdelor.webservices.observers.SimpleWebServiceObserver;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the list's tap and long-press listener and as the reply dialog's text listener, so all
 * user actions on comments come back through this class.
 */
public class BlogCommentsFragment extends AbstractFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, EditTextFragment.EditTextListener {


    private static final int BLOG_COMMENTS_LIMIT = 10;


    /**
     * Action dialog for one long-pressed comment; the options offered depend on whether that
     * comment is approved.
     */
    public static class ContextMenuDialogFragment extends DialogFragment {

        /**
         * These values are held in static fields, not in arguments, so all instances share them
         * and each newInstance call overwrites what an earlier dialog will read.
         */
        private static Comment mComment;

        private static BlogCommentsFragment mListener;

        private static int mPosition;


        /**
         * Stores the comment, its adapter index and the callback target before building the
         * dialog, so onCreateDialog sees the values of the latest call.
         */
        public static ContextMenuDialogFragment newInstance(Comment comment, int position, BlogCommentsFragment listener) {

            mComment = comment;
            mPosition = position;
            mListener = listener;

            // Create a new instance of ContextMenuDialogFragment
            return new ContextMenuDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The same approved-state test picks the options array here and the branch in onClick,
            // so the order of each array must match the indexes handled below.
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_comment)
                    .setItems(mComment.getState() == Comment.STATE_APPROVED ? R.array.dialog_comment_approved_options : R.array.dialog_comment_not_approved_options, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // With no listener the choice is ignored and the dialog just closes.
                            if (mListener != null) {

                                if (mComment.getState() == Comment.STATE_APPROVED) {

                                    // For an approved comment, index 0 hides it, 1 opens a reply
                                    // and any other index deletes it.
                                    if (which == 0) {

                                        mListener.onHideComment(mPosition);
                                    } else if (which == 1) {

                                        mListener.onReplyToComment(mPosition);
                                    } else {

                                        mListener.onDeleteComment(mPosition);
                                    }

                                } else {

                                    // For a comment that is not approved, index 0 approves it and
                                    // any other index deletes it.
                                    if (which == 0) {

                                        mListener.onApproveComment(mPosition);
                                    } else {

                                        mListener.onDeleteComment(mPosition);
                                    }
                                }
                            }
                        }
                    }).create();
        }
    }


    /**
     * Created in onActivityCreated; the click handlers and the reply callback all read comments
     * through it by adapter index.
     */
    private BlogCommentsAdapter mAdapter;

    private View mEmptyView;

    private ListView mListView;

    /**
     * Set to true by refresh; GetBlogCommentsTask scrolls the list back to the top only while this
     * is false.
     */
    private boolean mRefreshing;

    /**
     * Adapter index of the comment being replied to, written by onReplyToComment and read later by
     * onTextChange.
     */
    private int mSelectedCommentPosition;

    private SwipeRefreshLayout mSwipeRefresh;

    /**
     * Adapter of the toolbar spinner, kept so that the spinner keeps its selection.
     */
    private ToolbarSpinnerAdapter mSpinnerAdapter;

    // Comment state filter: -1 all, 1 online, 0 offline
    private int mState = Comment.STATE_NONE;


    /**
     * Reloads the comments when a local broadcast with the "refresh" action arrives; it is
     * registered only between onStart and onStop.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("refresh".equals(intent.getAction())) {

                refresh();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The entry order (all, online, offline) must match positions 0, 1 and 2 in the spinner's
        // onItemSelected handler.
        mSpinnerAdapter = new ToolbarSpinnerAdapter(getActivity(), new String[]{getString(R.string.btn_all), getString(R.string.btn_online), getString(R.string.btn_offline)});

        // Needed so that onPrepareOptionsMenu runs, which is where the toolbar spinner is
        // installed.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.blog_comments_fragment, container, false);

        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // The refresh indicator cycles through these three colors while it spins.
        mSwipeRefresh.setColorSchemeResources(R.color.ob_blue, R.color.ob_blue_dark, R.color.ob_orange);

        // The framework list and empty ids are used, so setBlogComments can toggle between the
        // list and the empty view.
        mListView = (ListView) view.findViewById(android.R.id.list);

        mEmptyView = view.findViewById(android.R.id.empty);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // On first creation the filter starts at all comments.
        if (savedInstanceState == null) {

            mState = Comment.STATE_ALL;
        }

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                refresh();
            }
        });

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Offset of the first visible row from the top of the list; 0 when there are no
                // rows, so an empty list still allows pulling to refresh.
                int top = (view == null || view.getChildCount() == 0) ? 0 : view.getChildAt(0).getTop();

                // Pull to refresh is enabled only when the list is scrolled fully up. For example,
                // with item 0 visible but its top at -20, it is disabled, so a downward swipe
                // scrolls the list instead of reloading it.
                mSwipeRefresh.setEnabled((firstVisibleItem == 0) && (top >= 0));
            }
        });

        // The adapter reports zero items until the first database read delivers a list.
        mAdapter = new BlogCommentsAdapter(getActivity());

        mListView.setAdapter(mAdapter);

        // Starts a load each time the activity is created.
        refresh();
    }

    @Override
    public void onStart() {

        super.onStart();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, new IntentFilter("refresh"));
    }

    @Override
    public void onStop() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);

        super.onStop();
    }

    @Override
    protected void setObserver() {

        super.setObserver();

        mObserver = new SimpleWebServiceObserver() {

            @Override
            public void onStart(int webService) {

                // Only request 13 shows the refresh indicator when it starts.
                if (webService == 13) {

                    mSwipeRefresh.setRefreshing(true);
                }
            }

            @Override
            public void onSuccess(int webService) {

                // Any success stops the indicator, whichever request it belongs to.
                mSwipeRefresh.setRefreshing(false);

                if (webService == 13) {

                    // The downloaded comments are not used directly; the list is read back from
                    // the database with the current filter.
                    new GetBlogCommentsTask().execute();
                } else if (webService == 20) {

                    // After request 20 succeeds, the comments are fetched again from the server.
                    refresh();
                }
            }

            @Override
            public void onError(int webService, int errorCode, int statusCode) {

                // A 401 or 403 status logs out all accounts. The indicator is not reset in this
                // branch.
                if ((statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) || (statusCode == HttpURLConnection.HTTP_FORBIDDEN)) {

                    LoginManager.logoutAll(getActivity());
                } else {

                    mSwipeRefresh.setRefreshing(false);

                    if (webService == 13) {

                        /*
                         * Load comments from the database on error.
                         */
                        new GetBlogCommentsTask().execute();
                    }
                }
            }
        };
    }

    @Override
    protected void addObserver() {

        super.addObserver();
        // Both registrations must be mirrored in removeObserver so the observer is not left
        // attached.
        mWebServicesManager.addGetBlogCommentsObserver(mObserver);
        mWebServicesManager.addReplyToCommentObserver(mObserver);
    }

    @Override
    protected void removeObserver() {

        super.removeObserver();
        mWebServicesManager.removeGetBlogCommentsObserver(mObserver);
        mWebServicesManager.removeReplyToCommentObserver(mObserver);
    }

    @Override
    protected void cancelWebServices() {

        super.cancelWebServices();

        // The null checks let this run when the view or the manager has not been set.
        if (mSwipeRefresh != null) {

            mSwipeRefresh.setRefreshing(false);
        }

        if (mWebServicesManager != null) {

            if (mWebServicesManager.isGettingBlogComments()) {

                mWebServicesManager.cancelGetBlogComments();
            }

            if (mWebServicesManager.isReplyingToComment()) {

                mWebServicesManager.cancelReplyToComment();
            }
        }
    }

    public void refresh() {

        // With no current blog nothing is requested, and the indicator and mRefreshing are left as
        // they were.
        if (mWebServicesManager.getCurrentBlog() != null) {

            // Local comments are replaced once the request succeeds, so the list read back
            // afterwards holds only what it brings in, and after a failure the cached ones. Only
            // the first page is requested: 10 comments from offset 0.
            mRefreshing = true;

            mSwipeRefresh.setRefreshing(true);

            mWebServicesManager.getBlogComments(mWebServicesManager.getCurrentBlog(), BLOG_COMMENTS_LIMIT, 0);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Both views are looked up in the activity's layout, so a spinner already added to the
        // toolbar is found here and reused.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        Spinner spinner = (Spinner) getActivity().findViewById(R.id.toolbar_spinner);

        if (toolbar != null) {

            // The spinner is inflated and added to the toolbar only once; later calls reuse it.
            if (spinner == null) {

                View view = LayoutInflater.from(getActivity()).inflate(R.layout.toolbar_spinner, toolbar, false);
                toolbar.addView(view);

                spinner = (Spinner) view.findViewById(R.id.toolbar_spinner);
            }

            // Setting the adapter selects the first entry, so it is set only when the spinner
            // shows another one (at first, or after the posts list).
            if (spinner.getAdapter() != mSpinnerAdapter) {
                spinner.setAdapter(mSpinnerAdapter);
            }
            // The listener is replaced on every call, so selections always update this fragment's
            // filter.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // The filter from before the selection is kept so that an unchanged choice
                    // does not trigger a reload.
                    int state = BlogCommentsFragment.this.mState;

                    switch (position) {

                        case 0:

                            mState = Comment.STATE_ALL;
                            break;

                        case 1:

                            mState = Comment.STATE_APPROVED;
                            break;

                        case 2:

                            mState = Comment.STATE_NOT_APPROVED;
                            break;

                        // Any other position leaves the filter as it was.
                        default:
                            break;
                    }

                    // The listener also fires when the adapter is set, so only an actual change
                    // reloads.
                    if (mState != state) {

                        BlogCommentsFragment.this.refresh();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // While the drawer is open the spinner is hidden and the title is shown; when the
            // drawer is closed or missing, the spinner is shown and the title is hidden.
            NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

            spinner.setVisibility((navigationDrawerFragment != null) && navigationDrawerFragment.isDrawerOpen() ? View.INVISIBLE : View.VISIBLE);

            ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled((navigationDrawerFragment != null) && navigationDrawerFragment.isDrawerOpen());
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // List positions include header rows, so the header count is subtracted to get the adapter
        // index. For example, with one header, tapped position 3 reads item 2.
        Comment comment = (Comment) mAdapter.getItem(position - mListView.getHeaderViewsCount());

        Intent displayBlogCommentIntent = new Intent(getActivity(), CommentActivity.class);
        // The index goes to CommentActivity and should come back in the result extras, so that
        // onActivityResult can find the same row.
        displayBlogCommentIntent.putExtra("com.lanranor.android.extra.comment.position", position - mListView.getHeaderViewsCount());
        displayBlogCommentIntent.putExtra("com.lanranor.android.extra.comment", comment);

        // Request code 0 is not checked when the result arrives; only the result code is.
        startActivityForResult(displayBlogCommentIntent, 0);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        Comment comment = (Comment) mAdapter.getItem(position - mListView.getHeaderViewsCount());

        // The dialog receives the adapter index, which it later passes to onHide, onReply,
        // onApprove or onDeleteComment.
        ContextMenuDialogFragment contextMenuDialogFragment = ContextMenuDialogFragment.newInstance(comment, (position - mListView.getHeaderViewsCount()), this);
        contextMenuDialogFragment.show(getFragmentManager(), "context_menu_dialog");

        return true;
    }

    @Override
    public void onTextChange(String text, int requestCode) {

        // Relies on onReplyToComment having stored the index before the reply dialog was shown;
        // requestCode is not used.
        Comment comment = (Comment) mAdapter.getItem(mSelectedCommentPosition);

        mWebServicesManager.replyToComment(mWebServicesManager.getCurrentBlog(), comment, text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {

            // Without a position extra the default is -1, and the result is ignored.
            int position = data.getIntExtra("com.lanranor.android.extra.comment.position", -1);
            Comment comment = data.getParcelableExtra("com.lanranor.android.extra.comment");

            if (position != -1) {

                // State 2 means the comment was deleted
                if (comment.getState() != Comment.STATE_DELETED) {

                    // The returned copy replaces the row in place, without checking it against the
                    // current filter.
                    mAdapter.updateComment(position, comment);
                } else {

                    // Deleting also sends the delete request and saves the deleted state to the
                    // database.
                    mAdapter.deleteComment(position);
                }
            }
        }
    }

    /**
     * Each of these handlers forwards the dialog's choice to the adapter, which does the work.
     */
    public void onHideComment(int position) {

        mAdapter.hideComment(position);
    }

    public void onDeleteComment(int position) {

        mAdapter.deleteComment(position);
    }

    public void onApproveComment(int position) {

        mAdapter.approveComment(position);
    }

    public void onReplyToComment(int position) {

        // Stored for onTextChange, because the reply dialog only returns the text that was typed.
        mSelectedCommentPosition = position;

        // The reply dialog opens with an empty text.
        EditTextFragment dialogFragment = EditTextFragment.newInstance(R.string.dialog_title_reply, R.string.reply, "");
        dialogFragment.setListener(this);
        dialogFragment.show(getFragmentManager(), "edit_text_dialog");
    }


    /**
     * Holds the comments shown in the list and applies the state changes, sending each one to the
     * server and saving it to the local database.
     */
    private class BlogCommentsAdapter extends BaseAdapter {

        private class ViewHolder {

            public TextView author;

            public TextView date;

            public TextView text;
        }


        private int mBlueColor;

        private int mBlueColorAlpha;

        /**
         * Null until the first setBlogComments call; getCount treats null as empty, so getItem and
         * getView are not called before then.
         */
        private ArrayList<Comment> mBlogComments;

        private LayoutInflater mInflater;


        public BlogCommentsAdapter(Context context) {

            mInflater = LayoutInflater.from(context);

            // Both list colors are resolved once here, while the dimmed black color is read on
            // each getView call.
            mBlueColorAlpha = getResources().getColor(R.color.blue_color_alpha);
            mBlueColor = getResources().getColor(R.color.blue_color);
        }

        /**
         * Marks the comment as not approved, sends that to the server and saves it locally. With
         * the all filter the row stays and is redrawn dimmed; otherwise it is removed, because it
         * no longer matches the filter.
         */
        public void hideComment(int position) {

            Blog blog = mWebServicesManager.getCurrentBlog();
            Comment comment = (Comment) getItem(position);

            // The state is set before the server call and the database update, so both receive the
            // new state.
            comment.setState(Comment.STATE_NOT_APPROVED);

            mWebServicesManager.unapproveComment(blog, comment);

            mDatabaseManager.updateComment(comment);

            if (mState == Comment.STATE_ALL) {

                notifyDataSetChanged();
            } else {

                mBlogComments.remove(position);

                setBlogComments(mBlogComments);
            }
        }

        /**
         * Marks the comment as deleted, sends that to the server, saves it, and always removes the
         * row, whatever the filter.
         */
        public void deleteComment(int position) {

            Blog blog = mWebServicesManager.getCurrentBlog();
            Comment comment = (Comment) getItem(position);

            comment.setState(Comment.STATE_DELETED);

            mWebServicesManager.deleteComment(blog, comment);

            mDatabaseManager.updateComment(comment);

            mBlogComments.remove(position);

            // Passing the same list again also re-runs the empty check, so deleting the last row
            // shows the empty view.
            setBlogComments(mBlogComments);
        }

        /**
         * Approves the comment on the server and locally; outside the all filter the row is
         * removed, because it no longer matches.
         */
        public void approveComment(int position) {

            Blog blog = mWebServicesManager.getCurrentBlog();
            Comment comment = (Comment) getItem(position);

            comment.setState(Comment.STATE_APPROVED);

            mWebServicesManager.approveComment(blog, comment);

            mDatabaseManager.updateComment(comment);

            if (mState == Comment.STATE_ALL) {

                notifyDataSetChanged();
            } else {

                mBlogComments.remove(position);

                setBlogComments(mBlogComments);
            }
        }

        public void updateComment(int position, Comment comment) {

            mBlogComments.set(position, comment);

            notifyDataSetChanged();
        }

        /**
         * Keeps the given list, not a copy, and shows the empty view in place of the list when it
         * has no items, or when the list is null.
         */
        public void setBlogComments(ArrayList<Comment> blogComments) {

            mBlogComments = blogComments;

            notifyDataSetChanged();

            mListView.setVisibility(isEmpty() ? View.GONE : View.VISIBLE);
            mEmptyView.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getCount() {

            return (mBlogComments != null) ? mBlogComments.size() : 0;
        }

        @Override
        public Object getItem(int position) {

            return mBlogComments.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The row index is used as the id, so ids change when rows are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // New rows are inflated and their text views cached in a ViewHolder tag; recycled rows
            // reuse the cached views.
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.comment_list_item, null);

                viewHolder = new ViewHolder();
                viewHolder.author = (TextView) convertView.findViewById(R.id.author);
                viewHolder.date = (TextView) convertView.findViewById(R.id.date);
                viewHolder.text = (TextView) convertView.findViewById(R.id.text);

                convertView.setTag(viewHolder);
            } else {

                viewHolder = (ViewHolder) convertView.getTag();
            }

            Comment blogComment = mBlogComments.get(position);

            viewHolder.author.setText(blogComment.getAuthor());

            // Formats the comment date relative to now, at a resolution of seconds, such as "5
            // minutes ago".
            CharSequence dateStr = DateUtils.getRelativeTimeSpanString(blogComment.getDate().getTime(), new Date().getTime(), DateUtils.SECOND_IN_MILLIS, 0);
            viewHolder.date.setText(dateStr);

            // The comment text is rendered as HTML, not as plain text.
            viewHolder.text.setText(Html.fromHtml(blogComment.getText()));

            // Offline comments are dimmed when all comments are shown
            if ((mState == Comment.STATE_ALL) && (blogComment.getState() == Comment.STATE_NOT_APPROVED)) {

                viewHolder.author.setTextColor(mBlueColorAlpha);
                viewHolder.date.setTextColor(mBlueColorAlpha);
                viewHolder.text.setTextColor(getResources().getColor(R.color.black_color_alpha));
            } else {

                viewHolder.author.setTextColor(mBlueColor);
                viewHolder.date.setTextColor(mBlueColor);
                viewHolder.text.setTextColor(getResources().getColor(android.R.color.black));
            }

            return convertView;
        }
    }


    /**
     * Reads the comments for the current blog from the local database in the background and passes
     * them to the adapter on the UI thread.
     */
    private class GetBlogCommentsTask extends AsyncTask<Void, Void, ArrayList<Comment>> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<Comment> doInBackground(Void... params) {

            ArrayList<Comment> blogComments;

            // The all filter loads every stored comment of the blog; any other filter loads only
            // the comments in that state.
            if (mState == Comment.STATE_ALL) {

                blogComments = mDatabaseManager.getBlogComments(mWebServicesManager.getCurrentBlog().getId());
            } else {

                blogComments = mDatabaseManager.getBlogComments(mWebServicesManager.getCurrentBlog().getId(), mState);
            }

            return blogComments;
        }

        @Override
        protected void onPostExecute(ArrayList<Comment> blogComments) {

            // Runs on the UI thread, so it can update the adapter and the list views directly.
            mAdapter.setBlogComments(blogComments);

            if (!mRefreshing) {

                mListView.setSelectionFromTop(0, 0);
            }
        }
    }
}
