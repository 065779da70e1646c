/*
 * Shows the comments of one blog item in a pull-to-refresh list and lets the user add, reply to,
 * approve, hide and delete them. A refresh asks the web services manager to fetch comments for the
 * current blog and item. When that fetch reports success, or fails with a status other than 401 or
 * 403, a background task reads the item's comments from the local database and hands them to the
 * adapter, which switches between the list and the empty view. Moderation actions come from a
 * long-press dialog or from the result of the comment activity; each changes the comment's state,
 * calls the matching web service and saves the comment to the database. Adding and replying go
 * through a text-entry dialog that reports back through onTextChange with a request code.
 */
package com.lanranor.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanranor.android.R;
import com.lanranor.android.activities.CommentActivity;
import com.lanranor.android.model.LoginManager;
import com.lanranor.android.model.objects.Blog;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.Comment;

import fr.obdelor.webservices.observers.SimpleWebServiceObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class BlogItemCommentsFragment extends AbstractFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, EditTextFragment.EditTextListener {

    /**
     * Long-press menu for a single comment; the options it offers depend on whether the comment is
     * approved, and each choice is forwarded to the target fragment with the stored adapter
     * position.
     */
    public static class ContextMenuDialogFragment extends DialogFragment {

        /**
         * These are static, not fragment arguments, so each newInstance call replaces the comment
         * and position for any dialog of this type already on screen.
         */
        private static Comment mComment;

        private static int mPosition;

        /**
         * Filled from getTargetFragment when the dialog is built, so the callbacks reach the
         * fragment registered in newInstance.
         */
        private BlogItemCommentsFragment mListener;

        /**
         * Stores the comment and position in the static fields and registers the list fragment as
         * target fragment with request code 0, so onCreateDialog can look the fragment up again
         * instead of holding a direct reference.
         */
        public static ContextMenuDialogFragment newInstance(Comment comment, int position, BlogItemCommentsFragment listener) {
            mComment = comment;
            mPosition = position;
            ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
            fragment.setTargetFragment(listener, 0);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mListener = (BlogItemCommentsFragment) getTargetFragment();
            return new AlertDialog
                .Builder(getActivity())
                .setTitle(R.string.dialog_title_comment)
                .setItems(mComment.getState() == Comment.STATE_APPROVED ? R.array.dialog_comment_approved_options : R.array.dialog_comment_not_approved_options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // When getTargetFragment returned null the tap just closes the dialog
                        // without any action.
                        if (mListener != null) {
                            if (mComment.getState() == Comment.STATE_APPROVED) {
                                if (which == 0) {
                                    mListener.onHideComment(mPosition);
                                } else if (which == 1) {
                                    mListener.onReplyToComment(mPosition);
                                } else {
                                    mListener.onDeleteComment(mPosition);
                                }
                            } else {
                                if (which == 0) {
                                    mListener.onApproveComment(mPosition);
                                } else {
                                    mListener.onDeleteComment(mPosition);
                                }
                            }
                        }
                    }
                }
            ).create();
        }

    }

    /**
     * Backs the list with an ArrayList of comments and a parallel array of selection flags. Each
     * single and bulk moderation method sets the comment's state, calls the matching web service
     * for the current blog and persists the comment through the database manager before refreshing
     * the rows.
     */
    private class BlogItemCommentsAdapter extends BaseAdapter {

        private class ViewHolder {

            public TextView author;

            public TextView date;

            public TextView text;

        }

        private ArrayList<Comment> mBlogItemComments;

        /**
         * One flag per list index; rebuilt all false whenever the list is replaced or editing is
         * turned on, and it must match the list's length for the bulk methods to address the right
         * comments.
         */
        private boolean[] mSelectedComments;

        private LayoutInflater mInflater;

        private boolean mEditing;

        public BlogItemCommentsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Position must be below the list size at the last setBlogItemComments or
         * setEditing(true), because that is when the flag array was sized.
         */
        public void toggle(int position) {
            mSelectedComments[position] = !mSelectedComments[position];
            notifyDataSetChanged();
        }

        /**
         * Hidden comments stay in the list; only their state changes, and getView then draws them
         * in the faded alpha colours.
         */
        public void hideComment(int position) {
            Blog blog = mWebServicesManager.getCurrentBlog();
            Comment comment = (Comment) getItem(position);
            comment.setState(Comment.STATE_NOT_APPROVED);
            mWebServicesManager.unapproveComment(blog, comment);
            mDatabaseManager.updateComment(comment);
            notifyDataSetChanged();
        }

        /**
         * Walks the selection array rather than the list, so each set flag's index is the list
         * position of a comment to hide; the flags stay set after the call.
         */
        public void hideComments() {
            Blog blog = mWebServicesManager.getCurrentBlog();
            for (int i = 0; i < mSelectedComments.length; i++) {
                if (mSelectedComments[i]) {
                    Comment blogItemComment = (Comment) getItem(i);
                    blogItemComment.setState(Comment.STATE_NOT_APPROVED);
                    mWebServicesManager.unapproveComment(blog, blogItemComment);
                    mDatabaseManager.updateComment(blogItemComment);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Unlike hiding, deletion removes the row: after the state, service and database updates
         * the comment is dropped and setBlogItemComments resets the flags and re-evaluates the
         * empty view. With five comments, deleting position 2 leaves four, and old positions 3 and
         * 4 become 2 and 3.
         */
        public void deleteComment(int position) {
            Blog blog = mWebServicesManager.getCurrentBlog();
            Comment comment = (Comment) getItem(position);
            comment.setState(Comment.STATE_DELETED);
            mWebServicesManager.deleteComment(blog, comment);
            mDatabaseManager.updateComment(comment);
            mBlogItemComments.remove(position);
            setBlogItemComments(mBlogItemComments);
        }

        /**
         * Builds a new list of the unselected comments while deleting the selected ones, then
         * swaps it in. With flags [true, false, true] on comments A, B, C, A and C are deleted and
         * the list becomes [B].
         */
        public void deleteComments() {
            ArrayList<Comment> blogItemComments = new ArrayList<Comment>();
            Blog blog = mWebServicesManager.getCurrentBlog();
            for (int i = 0; i < mSelectedComments.length; i++) {
                Comment blogItemComment = (Comment) getItem(i);
                if (mSelectedComments[i]) {
                    blogItemComment.setState(Comment.STATE_DELETED);
                    mWebServicesManager.deleteComment(blog, blogItemComment);
                    mDatabaseManager.updateComment(blogItemComment);
                } else {
                    blogItemComments.add(blogItemComment);
                }
            }
            setBlogItemComments(blogItemComments);
        }

        /**
         * Same steps as hideComment with the approved state and the approve service; the row keeps
         * its place and returns to full colours.
         */
        public void approveComment(int position) {
            Blog blog = mWebServicesManager.getCurrentBlog();
            Comment comment = (Comment) getItem(position);
            comment.setState(Comment.STATE_APPROVED);
            mWebServicesManager.approveComment(blog, comment);
            mDatabaseManager.updateComment(comment);
            notifyDataSetChanged();
        }

        public void approveComments() {
            Blog blog = mWebServicesManager.getCurrentBlog();
            for (int i = 0; i < mSelectedComments.length; i++) {
                if (mSelectedComments[i]) {
                    Comment blogItemComment = (Comment) getItem(i);
                    blogItemComment.setState(Comment.STATE_APPROVED);
                    mWebServicesManager.approveComment(blog, blogItemComment);
                    mDatabaseManager.updateComment(blogItemComment);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces the entry in place with the comment returned by the comment activity, keeping
         * its position and its selection flag.
         */
        public void updateComment(int position, Comment comment) {
            mBlogItemComments.set(position, comment);
            notifyDataSetChanged();
        }

        /**
         * Turning editing off keeps the current flags; turning it on allocates a fresh all-false
         * array sized to the current list, so mBlogItemComments must already be set.
         */
        public void setEditing(boolean editing) {
            mEditing = editing;
            if (mEditing) {
                mSelectedComments = new boolean[mBlogItemComments.size()];
            }
            notifyDataSetChanged();
        }

        /**
         * Holds the given list itself, so later removals in deleteComment change it, and toggles
         * the list and empty views through isEmpty, which keeps the list shown while a comment
         * fetch is still running.
         */
        public void setBlogItemComments(ArrayList<Comment> blogItemComments) {
            mBlogItemComments = blogItemComments;
            mSelectedComments = new boolean[blogItemComments.size()];
            notifyDataSetChanged();
            mListView.setVisibility(isEmpty() ? View.GONE : View.VISIBLE);
            mEmptyView.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
        }

        /**
         * Reports empty only when there are no rows and no comment fetch is in progress, so the
         * empty view is not shown during loading.
         */
        @Override
        public boolean isEmpty() {
            return super.isEmpty() && !mWebServicesManager.isGettingBlogPostComments();
        }

        @Override
        public int getCount() {
            // The list is null until the first database load completes, so the count is zero
            // before then.
            return mBlogItemComments != null ? mBlogItemComments.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mBlogItemComments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id changes whenever an earlier row is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row carries its ViewHolder in the tag, which avoids repeating the
            // findViewById lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.comment_list_item, null);
                holder = new ViewHolder();
                holder.author = (TextView) convertView.findViewById(R.id.author);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Comment comment = mBlogItemComments.get(position);
            holder.author.setText(comment.getAuthor());
            // Relative time is measured from now with second resolution and no flags; a comment
            // posted 90 seconds ago shows as 1 minute ago.
            CharSequence dateString = DateUtils.getRelativeTimeSpanString(comment.getDate().getTime(), new Date().getTime(), DateUtils.SECOND_IN_MILLIS, 0);
            holder.date.setText(dateString);
            // Comment text is treated as HTML, so tags are rendered as styled spans rather than
            // shown as raw markup.
            holder.text.setText(Html.fromHtml(comment.getText()));
            // Only not-approved comments get the alpha colour variants; approved comments and any
            // other state get the full colours.
            if (comment.getState() == Comment.STATE_NOT_APPROVED) {
                holder.author.setTextColor(getResources().getColor(R.color.blue_color_alpha));
                holder.date.setTextColor(getResources().getColor(R.color.blue_color_alpha));
                holder.text.setTextColor(getResources().getColor(R.color.black_color_alpha));
            } else {
                holder.author.setTextColor(getResources().getColor(R.color.blue_color));
                holder.date.setTextColor(getResources().getColor(R.color.blue_color));
                holder.text.setTextColor(getResources().getColor(android.R.color.black));
            }
            return convertView;
        }

    }

    /**
     * Runs the database query off the UI thread after a network fetch ends and delivers the result
     * to the adapter on the UI thread.
     */
    private class GetBlogItemCommentsTask extends AsyncTask<Void, Void, Collection<Comment>> {

        @Override
        protected Collection<Comment> doInBackground(Void... params) {
            return mDatabaseManager.getBlogItemComments(mBlogItem.getId(), Comment.STATE_DELETED);
        }

        @Override
        protected void onPostExecute(Collection<Comment> blogItemComments) {
            // The cast requires the database manager to return an ArrayList; setBlogItemComments
            // then resets selections and toggles the list and empty views.
            mAdapter.setBlogItemComments((ArrayList<Comment>) blogItemComments);
        }

    }

    /**
     * Passed to EditTextFragment and echoed back through onTextChange to tell a new comment from a
     * reply; REQUEST_ADD_COMMENT is also the code used to start CommentActivity.
     */
    private static final int REQUEST_ADD_COMMENT = 0;

    private static final int REQUEST_REPLY_TO_COMMENT = 1;

    private SwipeRefreshLayout mSwipeRefresh;

    private BlogItemCommentsAdapter mAdapter;

    private ListView mListView;

    private View mEmptyView;

    private int mBlogItemPosition;

    private BlogItem mBlogItem;

    /**
     * Set by onReplyToComment and read in onTextChange once the reply text arrives, since the
     * dialog does not carry the position.
     */
    private int mSelectedCommentPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The blog item is resolved from its position in the web services manager; without
        // arguments mBlogItem stays null.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mBlogItemPosition = arguments.getInt("com.lanranor.android.extra.blog.item.position");
            mBlogItem = mWebServicesManager.getBlogItem(mBlogItemPosition);
        }
        // Required for the add action from onCreateOptionsMenu to appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_blog_comments, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add action opens a text-entry dialog tagged with REQUEST_ADD_COMMENT and this
        // fragment as listener; its text comes back through onTextChange.
        if (item.getItemId() == R.id.action_add) {
            EditTextFragment fragment = EditTextFragment.newInstance(R.string.dialog_title_comment, 0, R.string.comment, REQUEST_ADD_COMMENT, "");
            fragment.setListener(this);
            fragment.show(getActivity().getFragmentManager(), "edit_text_dialog");
        }
        // Every item, including the handled add action, still falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.blog_item_comments_fragment, container, false);
        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefresh.setColorSchemeResources(R.color.ob_blue, R.color.ob_blue_dark, R.color.ob_orange);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                BlogItemCommentsFragment.this.onRefresh();
            }
        });
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is only enabled while the list is scrolled to the very top
                boolean topRowVerticalPositionAvailable = view != null && view.getChildCount() != 0;
                // If the first row is scrolled 20 pixels up its top is -20, so the swipe refresh
                // stays disabled until that row is back at 0.
                int topRowVerticalPosition = topRowVerticalPositionAvailable ? view.getChildAt(0).getTop() : 0;
                BlogItemCommentsFragment.this.mSwipeRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
        mEmptyView = view.findViewById(android.R.id.empty);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // The adapter is created only after onCreateView has set mListView and mEmptyView, which
        // setBlogItemComments needs; onRefresh then starts the first fetch, and rows appear only
        // when the database task delivers them.
        mAdapter = new BlogItemCommentsAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        onRefresh();
    }

    /**
     * One observer serves the three services registered in addObserver and tells them apart by id:
     * success for 14 loads from the database, 19 shows a toast and refreshes, 20 only refreshes,
     * and any other id just stops the spinner.
     */
    @Override
    protected void setObserver() {
        super.setObserver();
        mObserver = new SimpleWebServiceObserver() {
            @Override
            public void onStart(int webserviceId) {
                // Only id 14 turns the spinner on when it starts.
                if (webserviceId == 14) {
                    mSwipeRefresh.setRefreshing(true);
                }
            }
            @Override
            public void onSuccess(int webserviceId) {
                // Guards against a swipe layout that is still null because onCreateView has not
                // run.
                if (mSwipeRefresh != null) {
                    mSwipeRefresh.setRefreshing(false);
                }
                if (webserviceId == 14) {
                    new GetBlogItemCommentsTask().execute();
                } else if (webserviceId == 19) {
                    Toast.makeText(getActivity(), R.string.new_comment_added, Toast.LENGTH_SHORT).show();
                    onRefresh();
                } else if (webserviceId == 20) {
                    onRefresh();
                }
            }
            @Override
            public void onError(int webserviceId, int errorCode, int statusCode) {
                // A 401 or 403 status calls LoginManager.logoutAll and skips the spinner and
                // reload steps below.
                if (statusCode == 401 || statusCode == 403) {
                    LoginManager.logoutAll(getActivity());
                } else {
                    if (mSwipeRefresh != null) {
                        mSwipeRefresh.setRefreshing(false);
                    }
                    // A failed fetch for id 14 still loads the locally stored comments, so the
                    // list is not left blank.
                    if (webserviceId == 14) {
                        new GetBlogItemCommentsTask().execute();
                    }
                }
            }
         };
    }

    /**
     * The three registrations here must match those in removeObserver so the same subscriptions
     * are dropped.
     */
    @Override
    protected void addObserver() {
        super.addObserver();
        mWebServicesManager.addGetBlogPostCommentsObserver(mObserver);
        mWebServicesManager.addNewCommentObserver(mObserver);
        mWebServicesManager.addReplyToCommentObserver(mObserver);
    }

    @Override
    protected void removeObserver() {
        super.removeObserver();
        mWebServicesManager.removeGetBlogPostCommentsObserver(mObserver);
        mWebServicesManager.removeNewCommentObserver(mObserver);
        mWebServicesManager.removeReplyToCommentObserver(mObserver);
    }

    /**
     * Cancels only the comment services currently running, and stops the spinner if the view
     * exists.
     */
    @Override
    protected void cancelWebServices() {
        super.cancelWebServices();
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
        }
        if (mWebServicesManager.isGettingBlogPostComments()) {
            mWebServicesManager.cancelGetBlogPostComments();
        }
        if (mWebServicesManager.isCreatingNewComment()) {
            mWebServicesManager.cancelNewComment();
        }
        if (mWebServicesManager.isReplyingToComment()) {
            mWebServicesManager.cancelReplyToComment();
        }
    }

    /**
     * Fetches for the current blog and item with the fixed arguments 10 and 0; without a current
     * blog the spinner is cleared and nothing is requested.
     */
    public void onRefresh() {
        if (mWebServicesManager.getCurrentBlog() != null) {
            mSwipeRefresh.setRefreshing(true);
            mWebServicesManager.getBlogPostComments(mWebServicesManager.getCurrentBlog(), mBlogItem, 10, 0);
        } else {
            mSwipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header views shift list positions, so the header count is subtracted to get the adapter
        // index; that adjusted index goes to CommentActivity and comes back in onActivityResult.
        Comment comment = (Comment) mAdapter.getItem(position - mListView.getHeaderViewsCount());
        Intent intent = new Intent(getActivity(), CommentActivity.class);
        intent.putExtra("com.lanranor.android.extra.comment.position", position - mListView.getHeaderViewsCount());
        intent.putExtra("com.lanranor.android.extra.comment", comment);
        startActivityForResult(intent, REQUEST_ADD_COMMENT);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Comment comment = (Comment) mAdapter.getItem(position - mListView.getHeaderViewsCount());
        ContextMenuDialogFragment fragment = ContextMenuDialogFragment.newInstance(comment, position - mListView.getHeaderViewsCount(), this);
        fragment.show(getActivity().getFragmentManager(), "context_menu_dialog");
        // Returning true consumes the long press so onItemClick does not fire for the same touch.
        return true;
    }

    @Override
    public void onTextChange(String text, int requestCode) {
        // The request code is the fourth argument given to EditTextFragment.newInstance: 0 from the
        // add action, 1 from onReplyToComment.
        if (requestCode == REQUEST_ADD_COMMENT) {
            mWebServicesManager.newComment(mWebServicesManager.getCurrentBlog(), mBlogItem, text);
        } else {
            // Reads the position saved by onReplyToComment.
            Comment comment = (Comment) mAdapter.getItem(mSelectedCommentPosition);
            mWebServicesManager.replyToComment(mWebServicesManager.getCurrentBlog(), comment, text);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with a position other than the -1 default changes the list; a comment
        // returned as deleted is removed through deleteComment, which also calls the delete
        // service and saves it, while any other state replaces the row.
        if (resultCode == Activity.RESULT_OK) {
            int position = data.getIntExtra("com.lanranor.android.extra.comment.position", -1);
            Comment comment = data.getParcelableExtra("com.lanranor.android.extra.comment");
            if (position != -1) {
                if (comment.getState() != Comment.STATE_DELETED) {
                    mAdapter.updateComment(position, comment);
                } else {
                    mAdapter.deleteComment(position);
                }
            }
        }
    }

    /**
     * Called from ContextMenuDialogFragment with the adapter index chosen at the long press; each
     * of these handlers delegates to the adapter.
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

    /**
     * Saves the position before opening the dialog because the reply text arrives later through
     * onTextChange with REQUEST_REPLY_TO_COMMENT.
     */
    public void onReplyToComment(int position) {
        mSelectedCommentPosition = position;
        EditTextFragment fragment = EditTextFragment.newInstance(R.string.dialog_title_reply, 0, R.string.reply, REQUEST_REPLY_TO_COMMENT, "");
        fragment.setListener(this);
        fragment.show(getActivity().getFragmentManager(), "edit_text_dialog");
    }

}
