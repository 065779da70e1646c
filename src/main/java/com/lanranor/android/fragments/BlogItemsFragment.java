/*
 * Shows the current blog's items in a pull-to-refresh list, filtered by a status picked in a
 * spinner that it adds to the activity toolbar. onRefresh asks mWebServicesManager for blog posts
 * with that status, and the observer reacts to the reply by starting GetBlogItemsTask, which reads
 * matching items from mDatabaseManager and gives one copy to the adapter and another to the web
 * services manager. A list position is the key shared by the adapter, the manager's in-memory
 * list, the started activities and the dialogs, so both lists must keep the same order. Each row's
 * settings button opens a menu dialog that leads to edit, confirmed delete or sharing, and sharing
 * first authorizes and then resumes through an auth listener. Reloads also start on a local
 * "refresh" broadcast, received only between onStart and onStop, and on a publish-complete
 * broadcast, received between onCreate and onDestroy.
 */
package com.lanranor.android.fragments;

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
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.socialsharing.common.AuthListener;
import com.lanranor.android.NavigationDrawerFragment;
import com.lanranor.android.R;
import com.lanranor.android.UIUtils;
import com.lanranor.android.activities.BlogItemActivity;
import com.lanranor.android.activities.BlogItemCommentsActivity;
import com.lanranor.android.activities.EditBlogItemActivity;
import com.lanranor.android.model.LoginManager;
import com.lanranor.android.model.SocialNetworksManager;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.Image;
import com.shamanland.fab.FloatingActionButton;
import com.shamanland.fab.ShowHideOnScroll;

import fr.obdelor.images.ImagesManager;
import fr.obdelor.images.SoftImagesManager;
import fr.obdelor.webservices.observers.SimpleWebServiceObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Fragment that allows to
 * -display blog items (blog posts or blog pages),
 * -add, edit, delete blog items.
 */
public class BlogItemsFragment extends AbstractFragment implements OnItemClickListener {


    /**
     * Pull-to-refresh container. onRefresh turns its indicator on, and the observer callbacks and
     * cancelWebServices turn it off. The list's scroll listener enables it only while the list is
     * scrolled to the very top.
     */
    private SwipeRefreshLayout mSwipeRefresh;

    /**
     * <p>
     * An Adapter to get the data from our blogItems list and represents it with Views.
     */
    private BlogItemsAdapter mAdapter;

    /**
     * Display the the blog items list.
     */
    private ListView mListView;

    /**
     * Display a message if the blog items list is empty.
     */
    private View mEmptyView;

    /**
     * Status of blog items to display.
     */
    private int mStatus = BlogItem.STATUS_NONE;

    /**
     * Array of possible statuses.
     */
    private String[] mBlogPostsStatus;

    /**
     * Adapter of the toolbar spinner, kept so that the spinner keeps its selection.
     */
    private ToolbarSpinnerAdapter mSpinnerAdapter;

    /**
     * Position of the blog item last selected.
     */
    private int mBlogItemPosition;

    /**
     * True once the request for blog posts has completed, successfully or not.
     */
    private boolean mGotBlogPosts;

    /**
     * Indicate if we are refreshing blog items using SwipeRefreshLayout.
     */
    private boolean mRefreshing;

    /**
     * Number of blog items to retrieve for each request.
     */
    private static final int BLOG_ITEMS_LIMIT = 20;

    private boolean mBusy;

    /**
     * Obtained from SoftImagesManager.getInstance() each time the view is created.
     */
    protected ImagesManager mImagesManager;

    /**
     * Shown or hidden by ShowHideOnScroll as the list scrolls, and set to GONE while the
     * navigation drawer is open. A click selects drawer entry 1.
     */
    private FloatingActionButton mFab;

    // Refresh blog items as soon as possible.
    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts sent through LocalBroadcastManager reach this receiver, and only
            // while the fragment is started.
            if ("refresh".equals(intent.getAction())) {
                onRefresh();
            }
        }

    };

    /**
     * Resumes a Facebook share after authorization, using the position that
     * onShareBlogItemOnFacebook saved before it asked for authorization. The failure toast is
     * posted with runOnUiThread, so it is shown on the UI thread whichever thread calls
     * onAuthFail.
     */
    private AuthListener mFacebookAuthListener = new AuthListener() {

        @Override
        public void onAuthSucceed() {
            onShareBlogItemOnFacebook(mBlogItemPosition);
        }

        @Override
        public void onAuthFail(String error) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.authentication_on_facebook_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }

    };

    /**
     * Same pattern as the Facebook listener: a successful authorization shares the item at
     * mBlogItemPosition, and a failure posts a toast on the UI thread.
     */
    private AuthListener mTwitterAuthListener = new AuthListener() {

        @Override
        public void onAuthSucceed() {
            onShareBlogItemOnTwitter(mBlogItemPosition);
        }

        @Override
        public void onAuthFail(String error) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.authentication_on_twitter_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }

    };

    /**
     * Registered on the activity in onCreate and unregistered in onDestroy, so a publish-complete
     * broadcast reloads the list even while the fragment is stopped.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The intent filter holds only this action, so action is never null here.
            if(action.equals("com.lanranor.android.intent.publish.complete")) {
                onRefresh();
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanranor.android.intent.publish.complete");

        // This registration is paired with unregisterReceiver in onDestroy. Both go through the
        // activity, not LocalBroadcastManager.
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);

        // The order of these labels is the spinner's position order. The switch in
        // onPrepareOptionsMenu maps positions 0 to 3 to statuses in this same order, so both must
        // change together.
        mBlogPostsStatus = new String[]{getString(R.string.btn_published), getString(R.string.btn_submitted), getString(R.string.btn_scheduled), getString(R.string.btn_draft)};
        // Created once per fragment, so onPrepareOptionsMenu can compare the spinner's adapter
        // with this instance and avoid resetting the selection.
        mSpinnerAdapter = new ToolbarSpinnerAdapter(getActivity(), mBlogPostsStatus);

        // Needed so that onPrepareOptionsMenu is called, which is where the toolbar spinner is set
        // up.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mImagesManager = SoftImagesManager.getInstance();

        View view = inflater.inflate(R.layout.blog_items_fragment, container, false);

        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // These three colors cycle in the refresh indicator.
        mSwipeRefresh.setColorSchemeResources(R.color.ob_blue, R.color.ob_blue_dark, R.color.ob_orange);
        mSwipeRefresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                BlogItemsFragment.this.onRefresh();
            }
        });

        mFab = (FloatingActionButton) view.findViewById(R.id.fab);
        mFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the button opens drawer entry 1 rather than starting an activity
                // directly.
                NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
                navigationDrawerFragment.selectItem(1);
            }
        });

        mListView = (ListView) view.findViewById(android.R.id.list);
        // Hands the list's touch events to ShowHideOnScroll, which shows or hides the floating
        // button as the user scrolls.
        mListView.setOnTouchListener(new ShowHideOnScroll(mFab));
        mListView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe-to-refresh is enabled only when row 0 is first and fully in view. For
                // example, with firstVisibleItem 0 and topY -12, the first row is partly scrolled
                // off, so the pull gesture scrolls the list instead of refreshing. With no
                // children the enabled state is left unchanged.
                if(view != null && view.getChildCount() > 0)
                {
                    View firstChild = view.getChildAt(0);
                    int topY = firstChild.getTop();
                    mSwipeRefresh.setEnabled(firstVisibleItem == 0 && topY >= 0);
                }
            }

        });
        // The adapter is set in onActivityCreated.

        mEmptyView = view.findViewById(android.R.id.empty);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment itself handles row clicks through onItemClick. Rows also forward their own
        // clicks there through mOnCellItemClickListener.
        mListView.setOnItemClickListener(this);

        // The adapter starts with no list, so getCount returns 0 until setBlogItems is called.
        mAdapter = new BlogItemsAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        // Forces onPrepareOptionsMenu to run, and that builds the toolbar spinner that triggers
        // the first load.
        getActivity().invalidateOptionsMenu();
    }


    /**
     * Adds nothing beyond the superclass behavior.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        NavigationDrawerFragment navigationDrawerFragment;

        // Both views are looked up in the activity's hierarchy, so a spinner added once stays in
        // the toolbar when this method runs again.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        Spinner spinner = (Spinner) getActivity().findViewById(R.id.toolbar_spinner);

        if (toolbar != null) {
            // The spinner is inflated into the toolbar only once. Later calls find it by id.
            if (spinner == null) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.toolbar_spinner, toolbar, false);
                toolbar.addView(view);
                spinner = (Spinner) view.findViewById(R.id.toolbar_spinner);
            }
            // Setting the adapter selects the first entry, so it is set only when the spinner
            // shows another one (at first, or after the comments list).
            if (spinner.getAdapter() != mSpinnerAdapter) {
                spinner.setAdapter(mSpinnerAdapter);
            }
            // The listener is replaced on every call, so the spinner always reports to this
            // fragment instance.
            spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // mStatus starts at BlogItem.STATUS_NONE, so the first selection triggers a
                    // load whenever that constant differs from the mapped status. A position
                    // outside 0 to 3 leaves mStatus unchanged and loads nothing.
                    int oldStatus = mStatus;
                    // Map the spinner entry to the blog item status.
                    switch (position) {
                        case 0:
                            mStatus = BlogItem.STATUS_PUBLISHED;
                            break;
                        case 1:
                            mStatus = BlogItem.STATUS_SUBMITTED;
                            break;
                        case 2:
                            mStatus = BlogItem.STATUS_SCHEDULED;
                            break;
                        case 3:
                            mStatus = BlogItem.STATUS_DRAFT;
                            break;
                    }
                    // Refresh blog items only if the status changed.
                    if (oldStatus != mStatus)
                        onRefresh();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });
            // Made visible here, and the drawer check below may hide it again.
            spinner.setVisibility(View.VISIBLE);
        }

        // When the drawer fragment is missing, the button, the spinner and the title keep their
        // current visibility.
        navigationDrawerFragment = (NavigationDrawerFragment)getFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (navigationDrawerFragment != null) {
            // If navigation drawer is opened, hide the floating action button and spinner.
            if (mFab != null)
                mFab.setVisibility(navigationDrawerFragment.isDrawerOpen() ? View.GONE : View.VISIBLE);
            if (spinner != null)
                spinner.setVisibility(navigationDrawerFragment.isDrawerOpen() ? View.INVISIBLE : View.VISIBLE);
            // Show app name if navigation drawer is opened.
            ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(navigationDrawerFragment != null && navigationDrawerFragment.isDrawerOpen());
        }

        // The superclass runs after the toolbar is prepared.
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate. Without it the activity would keep delivering
        // publish-complete broadcasts to a destroyed fragment.
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listen to refresh events.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshBroadcastReceiver,
                new IntentFilter("refresh"));
    }

    @Override
    public void onStop() {
        // Unregister since the activity is not visible.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshBroadcastReceiver);
        super.onStop();
    }

    @Override
    protected void setObserver() {
        super.setObserver();
        // One observer is registered on four request types in addObserver, and each callback tells
        // them apart by id.
        mObserver = new SimpleWebServiceObserver() {


            @Override
            public void onStart(int id) {
            }

            @Override
            public void onSuccess(int id) {
                // Every successful request stops the refresh indicator, whatever its id.
                if (mSwipeRefresh != null)
                   mSwipeRefresh.setRefreshing(false);

                // 8: blog posts request, 7: blog pages request.
                if (id == 8) {
                    mGotBlogPosts = true;
                    mWebServicesManager.clearNewIdentifiers();
                    // The list is refilled from the local database by GetBlogItemsTask, not
                    // straight from the response.
                    new GetBlogItemsTask().execute();
                } else if (id == 7) {
                    // A blog pages reply only redraws the rows the adapter already holds.
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(int id, int error, int status) {
                // An HTTP 401 or 403 logs out every account through LoginManager. This branch
                // neither reloads the list nor stops the indicator.
                if (status == 401 || status == 403) {
                    LoginManager.logoutAll(getActivity());
                } else {
                    if (mSwipeRefresh != null)
                        mSwipeRefresh.setRefreshing(false);
                    // A failed blog posts request still counts as finished, so the cached items
                    // are shown. A failure with any other id reloads only if the posts request has
                    // already finished since the last onRefresh.
                    if (id == 8) {
                        mGotBlogPosts = true;
                    }

                    // Display local blog posts (if available).
                    if (mGotBlogPosts) {
                        new GetBlogItemsTask().execute();
                    }
                }
            }

        };
    }

    @Override
    protected void addObserver() {
        super.addObserver();

        // removeObserver removes the same four registrations, so the two methods must stay in
        // step.
        mWebServicesManager.addGetBlogPostObserver(mObserver);
        mWebServicesManager.addGetBlogPageObserver(mObserver);
        mWebServicesManager.addGetBlogPostsObserver(mObserver);
        mWebServicesManager.addGetBlogPagesObserver(mObserver);
    }

    @Override
    protected void removeObserver() {
        super.removeObserver();

        // Mirrors addObserver, so that no callback reaches this fragment after removal.
        mWebServicesManager.removeGetBlogPostObserver(mObserver);
        mWebServicesManager.removeGetBlogPageObserver(mObserver);
        mWebServicesManager.removeGetBlogPostsObserver(mObserver);
        mWebServicesManager.removeGetBlogPagesObserver(mObserver);
    }

    @Override
    protected void cancelWebServices() {
        super.cancelWebServices();

        // Stops the indicator and cancels any blog posts or blog pages request still in flight.
        if (mSwipeRefresh != null)
            mSwipeRefresh.setRefreshing(false);
        // Cancel HTTP request for blog items.
        if (mWebServicesManager.isGettingBlogPosts())
            mWebServicesManager.cancelGetBlogPosts();
        if (mWebServicesManager.isGettingBlogPages())
            mWebServicesManager.cancelGetBlogPages();

    }


    /**
     * Resets mGotBlogPosts so that errors from other requests don't reload the list until the
     * posts request has finished. The request asks for at most BLOG_ITEMS_LIMIT (20) items with
     * the current status filter.
     */
    public void onRefresh() {
        // With no current blog there is nothing to load, so only the indicator is stopped.
        if (mWebServicesManager.getCurrentBlog() != null) {
            mSwipeRefresh.setRefreshing(true);
            mRefreshing = true;
            mGotBlogPosts = false;

            // Get and display the blog items of the current blog.
            mWebServicesManager.getBlogPosts(mWebServicesManager.getCurrentBlog(), mStatus, BLOG_ITEMS_LIMIT, 0, mRefreshing);
        } else {
            // There is no current blog to load.
            mSwipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Saves the position for onActivityResult. The activity is started from the host activity, so
     * the result first reaches that activity, and this fragment's onActivityResult runs only if
     * the activity passes it on.
     */
    public void onEditBlogItem(int position) {
        mBlogItemPosition = position;

        Intent intent = new Intent(getActivity(), EditBlogItemActivity.class);
        intent.putExtra("com.lanranor.android.extra.blog.item.position", position);
        intent.putExtra("com.lanranor.android.extra.started.for.result", true);
        getActivity().startActivityForResult(intent, 3);
    }

    /**
     * The position is saved because the confirm button calls the no-argument onDeleteBlogItem,
     * which reads mBlogItemPosition.
     */
    public void onDeleteBlogItem(int position) {
        mBlogItemPosition = position;

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.dialog_message_confirm_delete, BlogItemsFragment.this);
        dialog.show(getActivity().getFragmentManager(), "alert_dialog");
    }

    /**
     * Items whose identifier is -1 skip the server call and are only removed locally. The item is
     * then deleted from the database and removed from the manager's list at the same position, and
     * the adapter is rebound to that list, which relies on both lists being in the same order.
     */
    public void onDeleteBlogItem() {
        BlogItem blogItem = (BlogItem) mAdapter.getItem(mBlogItemPosition);
        if (blogItem.getIdentifier() != -1) {
            if (blogItem.isBlogPost()) {
                mWebServicesManager.deleteBlogPost(mWebServicesManager.getCurrentBlog(), blogItem);
            } else {
                mWebServicesManager.deleteBlogPage(mWebServicesManager.getCurrentBlog(), blogItem);
            }
        }
        mDatabaseManager.deleteBlogItem(blogItem);
        mWebServicesManager.removeBlogItem(mBlogItemPosition);
        mAdapter.setBlogItems(mWebServicesManager.getBlogItems());
    }

    /**
     * If Facebook is not authorized yet, the position is saved and authorization starts.
     * mFacebookAuthListener then calls this method again, and this time the check passes. An item
     * with a null URL is silently not shared.
     */
    public void onShareBlogItemOnFacebook(int position) {
        if (SocialNetworksManager.isFacebookAuthorized(getActivity())) {
            BlogItem blogItem = (BlogItem) mAdapter.getItem(position);
            if (blogItem.getUrl() != null) {
                SocialNetworksManager.publishMessageOnFacebook(getActivity(), blogItem);
            }
        } else {
            mBlogItemPosition = position;
            SocialNetworksManager.authorizeFacebook(getActivity(), mFacebookAuthListener);
        }
    }

    /**
     * Works like the Facebook share: it authorizes first and is called again by
     * mTwitterAuthListener on success. Items without a URL are skipped.
     */
    public void onShareBlogItemOnTwitter(int position) {
        if (SocialNetworksManager.isTwitterAuthorized(getActivity())) {
            BlogItem blogItem = (BlogItem) mAdapter.getItem(position);
            if (blogItem.getUrl() != null) {
                SocialNetworksManager.publishMessageOnTwitter(getActivity(), blogItem);
            }
        } else {
            mBlogItemPosition = position;
            SocialNetworksManager.authorizeTwitter(getActivity(), mTwitterAuthListener);
        }
    }


    /**
     * Also called by mOnCellItemClickListener with a null cellView, so this method must not use
     * that argument. The position is saved for onActivityResult.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View cellView, int position, long id) {
        mBlogItemPosition = position;

        Intent intent = new Intent(getActivity(), BlogItemActivity.class);
        intent.putExtra("com.lanranor.android.extra.blog.item.position", position);
        getActivity().startActivityForResult(intent, 2);
    }

    /**
     * For any resultCode other than 2, the item at the saved position is read again. If its status
     * no longer matches the filter, it is dropped from the manager's list. For example, under the
     * draft filter, an item that was edited to published disappears. The adapter is rebound in
     * every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != 2) {
            BlogItem blogItem = mWebServicesManager.getBlogItem(mBlogItemPosition);
            if (blogItem.getStatus() != mStatus)
                mWebServicesManager.removeBlogItem(mBlogItemPosition);
        }
        mAdapter.setBlogItems(mWebServicesManager.getBlogItems());
    }

    /**
     * Rebinds the adapter to the manager's current list without any network request.
     */
    public void refresh() {
        mAdapter.setBlogItems(mWebServicesManager.getBlogItems());
    }



    /**
     * Listener is kept in a static field, not in the arguments Bundle. Every instance shares it,
     * and each newInstance call replaces it. Choice 0 edits, 1 deletes, 2 shares on Facebook, and
     * any other index shares on Twitter, so the order of R.array.dialog_blog_item_options must
     * match these indexes.
     */
    public static class ContextMenuDialogFragment extends DialogFragment {

        private static BlogItemsFragment mListener;


        public static ContextMenuDialogFragment newInstance(int position, BlogItemsFragment listener) {
            mListener = listener;

            Bundle args = new Bundle();
            args.putInt("position", position);

            ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The position comes from the arguments, so it survives recreation of the dialog,
            // while mListener does not come from them.
            final int position = getArguments().getInt("position");

            return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_blog_item).setItems(R.array.dialog_blog_item_options, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        if (which == 0) {
                            mListener.onEditBlogItem(position);
                        } else if (which == 1) {
                            mListener.onDeleteBlogItem(position);
                        } else if (which == 2) {
                            mListener.onShareBlogItemOnFacebook(position);
                        } else {
                            mListener.onShareBlogItemOnTwitter(position);
                        }
                    }
                }

            }).create();
        }

    }

    /**
     * Whatever the message, the positive button always calls onDeleteBlogItem() on the static
     * listener, so this dialog only confirms deletions. The shorter overloads default to the
     * platform alert icon and the platform alert title.
     */
    public static class AlertDialogFragment extends DialogFragment {

        private static BlogItemsFragment mListener;


        public static AlertDialogFragment newInstance(int messageId, BlogItemsFragment listener) {
            return newInstance(android.R.drawable.ic_dialog_alert, android.R.string.dialog_alert_title, messageId, listener);
        }

        public static AlertDialogFragment newInstance(int titleId, int messageId, BlogItemsFragment listener) {
            return newInstance(android.R.drawable.ic_dialog_alert, titleId, messageId, listener);
        }

        /**
         * Like ContextMenuDialogFragment, it stores the listener statically and the resource ids
         * in the arguments Bundle.
         */
        public static AlertDialogFragment newInstance(int iconId, int titleId, int messageId, BlogItemsFragment listener) {
            mListener = listener;

            Bundle args = new Bundle();
            args.putInt("iconId", iconId);
            args.putInt("titleId", titleId);
            args.putInt("messageId", messageId);

            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A missing key would make getInt return 0. newInstance always puts all three keys.
            int iconId = getArguments().getInt("iconId");
            int titleId = getArguments().getInt("titleId");
            int messageId = getArguments().getInt("messageId");

            return new AlertDialog.Builder(getActivity()).setIcon(iconId).setTitle(titleId)
                    .setMessage(messageId).setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (mListener != null) {
                                mListener.onDeleteBlogItem();
                            }
                        }

                    }).setNegativeButton(android.R.string.cancel, null).create();
        }

    }


    /**
     * <p>
     * An Adapter to get data form our blogItems list and represents it with Views.
     */
    private class BlogItemsAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        /**
         * Null until setBlogItems is called. getCount treats null as empty, but getItem and
         * getView expect a list.
         */
        private ArrayList<BlogItem> mBlogItems;

        public BlogItemsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Redraws the list and swaps it with the empty view, so the empty message shows exactly
         * when the list has no items.
         */
        public void setBlogItems(ArrayList<BlogItem> blogItems) {
            mBlogItems = blogItems;
            mAdapter.notifyDataSetChanged();
            mListView.setVisibility(isEmpty() ? View.GONE : View.VISIBLE);
            mEmptyView.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
        }

        /**
         * Reloads cover images in the visible rows without rebinding them. Child index i maps to
         * adapter position firstVisibleItem + i - headerCount. For example, with one header and
         * firstVisibleItem 3, child 0 is item 2. Header and footer rows are skipped.
         */
        public void updateViews(ListView listView) {
            int headerCount = listView.getHeaderViewsCount();
            int footerCount = listView.getFooterViewsCount();

            int firstVisibleItem = listView.getFirstVisiblePosition();
            int childCount = listView.getChildCount();

            int itemCount = listView.getCount() - footerCount;

            for (int i = 0; i < childCount; i++) {
                if ((firstVisibleItem + i >= headerCount) && (firstVisibleItem + i < itemCount)
                        && getItemViewType(firstVisibleItem + i - headerCount) == 0) {
                    // Reload the cover image of each visible blog item.
                    BlogItem blogItem = mBlogItems.get(firstVisibleItem + i - headerCount);

                    Image image = blogItem.getCoverImage();
                    if (image != null) {
                        ViewHolder holder = (ViewHolder) listView.getChildAt(i).getTag();

                        // The cover is sized to the display width at a 4:3 ratio. For example, a
                        // width of 1080 gives 1080 by 810.
                        int maxDimension = UIUtils.getDisplaySize(BlogItemsFragment.this.getActivity()).x;

                        Image.setImage(holder.cover, image, maxDimension, maxDimension * 3 / 4);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return (mBlogItems != null) ? mBlogItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mBlogItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes whenever the list changes.
            return position;
        }

        /**
         * Cached child views of one row. position is rewritten on every bind, so a recycled row
         * reports the item it currently shows.
         */
        private class ViewHolder {
            public ImageView cover;
            public TextView date;
            public TextView title;
            public TextView snippet;
            public Button comments;
            public Button settings;

            // The position of the cell.
            public int position;

        }

        /**
         * Reads the position from the row's holder at click time, not from the time the listener
         * was attached.
         */
        private OnClickListener mOnCellItemClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                int position = holder.position;
                onItemClick(mListView, null, position, getItemId(position));
            }

        };

        /**
         * The button's tag holds the position. getView sets it only for blog posts, which are the
         * only rows where this button is visible.
         */
        private OnClickListener mOnCommentsButtonClickListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                int position = (Integer) view.getTag();
                Intent intent = new Intent(getActivity(), BlogItemCommentsActivity.class);
                intent.putExtra("com.lanranor.android.extra.blog.item.position", position);
                startActivity(intent);
            }

        };

        /**
         * Opens the edit, delete and share menu for the row's position. The dialog calls back into
         * this fragment through its static listener.
         */
        private OnClickListener mOnSettingsButtonClickListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                int position = (Integer) view.getTag();
                ContextMenuDialogFragment dialog = ContextMenuDialogFragment.newInstance(position, BlogItemsFragment.this);
                dialog.show(getActivity().getFragmentManager(), "context_menu_dialog");
            }

        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Only a freshly inflated row gets its listeners. Recycled rows reuse them and rely on
            // the tags and holder.position that are updated below on every bind.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.blog_item_list_item, null);

                convertView.setOnClickListener(mOnCellItemClickListener);

                holder = new ViewHolder();
                holder.cover = (ImageView) convertView.findViewById(R.id.cover);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.snippet = (TextView) convertView.findViewById(R.id.snippet);

                holder.comments = (Button) convertView.findViewById(R.id.comments);
                holder.comments.setOnClickListener(mOnCommentsButtonClickListener);
                holder.settings = (Button) convertView.findViewById(R.id.settings);
                holder.settings.setOnClickListener(mOnSettingsButtonClickListener);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Get the BlogItem data.
            BlogItem blogItem = mBlogItems.get(position);
            // Prepare the views.
            Image image = blogItem.getCoverImage();
            if (image == null) {
                holder.cover.setVisibility(View.GONE);
            } else {
                holder.cover.setVisibility(View.VISIBLE);

                int maxDimension = UIUtils.getDisplaySize(BlogItemsFragment.this.getActivity()).x;
                Image.setImage(holder.cover, image, maxDimension, maxDimension * 3 / 4);
            }
            // The cover is tagged with its position even when it is hidden.
            holder.cover.setTag(position);

            Date relativeDate = new Date();
            // Produces relative text, such as "5 minutes ago", at a resolution of at least one
            // second, measured from the current time. blogItem.getDate() must not be null.
            CharSequence date = DateUtils.getRelativeTimeSpanString(blogItem.getDate().getTime(), relativeDate.getTime(), DateUtils.SECOND_IN_MILLIS, 0);
            holder.date.setText(date);

            String title = blogItem.getTitle();
            if (title == null || title.length() == 0) {
                holder.title.setVisibility(View.GONE);
            } else {
                // Top spacing goes on the first visible text. The title gets it when there is no
                // cover, and the snippet gets it only when there is neither a cover nor a title.
                // Padding is reset in the other cases because rows are recycled.
                if (image == null) {
                    holder.title.setPadding(holder.title.getPaddingLeft(), (int) getResources().getDimension(R.dimen.blog_item_vertical_spacing), holder.title.getPaddingRight(), holder.title.getPaddingBottom());
                } else {
                    holder.title.setPadding(holder.title.getPaddingLeft(), 0, holder.title.getPaddingRight(), holder.title.getPaddingBottom());
                }
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(title);
            }

            String snippet = blogItem.getSnippet();
            if (snippet == null || snippet.length() == 0) {
                holder.snippet.setVisibility(View.GONE);
            } else {
                if (image == null && (title == null || title.length() == 0)) {
                    holder.snippet.setPadding(holder.snippet.getPaddingLeft(), (int) getResources().getDimension(R.dimen.blog_item_vertical_spacing), holder.snippet.getPaddingRight(), holder.snippet.getPaddingBottom());
                } else {
                    holder.snippet.setPadding(holder.snippet.getPaddingLeft(), 0, holder.snippet.getPaddingRight(), holder.snippet.getPaddingBottom());
                }
                holder.snippet.setVisibility(View.VISIBLE);
                holder.snippet.setText(snippet);
            }

            // Only blog posts show a comment count. Pages hide the button, and their comments tag
            // is left unchanged.
            if (blogItem.isBlogPost()) {
                holder.comments.setVisibility(View.VISIBLE);
                holder.comments.setText(Integer.toString(blogItem.getNumberOfComments()));
                holder.comments.setTag(position);
            } else {
                holder.comments.setVisibility(View.GONE);
            }

            holder.settings.setTag(position);

            holder.position = position;

            return convertView;
        }

    }


    /**
     * Allow to get and display the blog items.
     */
    private class GetBlogItemsTask extends AsyncTask<Void, Void, Collection<BlogItem>> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs off the UI thread and reads the items that match the current blog and mStatus,
         * taking both values at the moment it runs.
         */
        @Override
        protected Collection<BlogItem> doInBackground(Void... params) {
            return mDatabaseManager.getBlogItems(mWebServicesManager.getCurrentBlog().getId(), mStatus, false);
        }

        @Override
        protected void onPostExecute(Collection<BlogItem> blogItems) {
            // The adapter and the manager each get their own ArrayList with the same order, which
            // keeps positions valid across the two lists. The list then scrolls back to the top.
            mAdapter.setBlogItems(new ArrayList<>(blogItems));
            mListView.setSelectionFromTop(0, 0);
            mWebServicesManager.setBlogItems(new ArrayList<>(blogItems));
        }

    }

}
