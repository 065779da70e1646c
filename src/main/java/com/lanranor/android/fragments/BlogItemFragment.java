/*
 * Shows one blog post or page, found by its list position in the web services manager, as a
 * scrolling screen with a cover image, title, relative date, comment count and rendered sections.
 * onCreate resolves the item from the fragment arguments. onCreateView binds the views and makes
 * the action bar background transparent. onActivityCreated wires the buttons and calls setBlogItem
 * to fill everything in. The settings button opens ContextMenuDialogFragment, whose choices call
 * back into the edit, delete and share methods here, and a delete is first confirmed through
 * AlertDialogFragment.
 */
package com.lanranor.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.socialsharing.common.AuthListener;
import com.lanranor.android.R;
import com.lanranor.android.UIUtils;
import com.lanranor.android.activities.BlogItemActivity;
import com.lanranor.android.activities.BlogItemCommentsActivity;
import com.lanranor.android.model.SocialNetworksManager;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.Image;
import com.lanranor.android.model.objects.Section;
import com.lanranor.android.widget.NotifyingScrollView;
import com.lanranor.android.widget.SectionFactory;

import java.util.ArrayList;
import java.util.Date;

public class BlogItemFragment extends AbstractFragment implements View.OnClickListener
{
    /**
     * Null when the arguments are missing or the position is out of range; setBlogItem and the
     * enabled state of both buttons depend on that.
     */
    private BlogItem mBlogItem;
    /**
     * Position in the manager's in-memory list. It is passed on to the comments screen, used to
     * remove the item on delete and used to fetch the item again in onActivityResult.
     */
    private int mBlogItemPosition;
    private LayoutInflater mInflater;
    private ImageView mCoverImage;
    private LinearLayout mSections;
    private TextView mUnrenderedSections;
    private TextView mTitle;
    private TextView mDate;
    private Button mComments;
    private Button mSettings;
    /**
     * The action bar holds this same drawable, so the scroll listener changing its alpha changes
     * the bar background in place.
     */
    private Drawable mActionBarBackgroundDrawable;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mBlogItemPosition = bundle.getInt("com.lanranor.android.extra.blog.item.position");

            // An out-of-range position is only logged. mBlogItem then stays null, and setBlogItem
            // draws nothing and disables the buttons.
            try {
                mBlogItem = mWebServicesManager.getBlogItem(mBlogItemPosition);

            } catch (IndexOutOfBoundsException e) {
                Log.e("BlogItemFragment", "index out of bounds on getBlogItem");
            }
        }

        if (mBlogItem != null) {
            // The cast requires the host activity to be an ActionBarActivity.
            ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(mBlogItem.getTitle());
            }
        }
    }

    /**
     * This is not an override here. It returns true for every key code, so each key counts as
     * handled, and only BACK does anything.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }

        return true;
    }

    @Override
    public boolean onBackPressed()
    {
        super.onBackPressed();

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the root's layout attributes are not resolved against a
        // container.
        View root = inflater.inflate(R.layout.blog_item_fragment, null);

        mCoverImage = (ImageView) root.findViewById(R.id.cover_image);
        mSections = (LinearLayout) root.findViewById(R.id.sections);
        mUnrenderedSections = (TextView) root.findViewById(R.id.unrendered_sections);
        mTitle = (TextView) root.findViewById(R.id.title);
        mDate = (TextView) root.findViewById(R.id.date);
        mComments = (Button) root.findViewById(R.id.comments);
        mSettings = (Button) root.findViewById(R.id.settings);

        // The bar starts clear over the cover; scrolling the post fades its background in.
        mActionBarBackgroundDrawable = new ColorDrawable(getResources().getColor(R.color.ob_blue));
        // The root of blog_item_fragment must be a NotifyingScrollView for the cast below, and its
        // scroll events drive mOnScrollChangedListener.
        mActionBarBackgroundDrawable.setAlpha(0);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(mActionBarBackgroundDrawable);
        ((NotifyingScrollView) root).setOnScrollChangedListener(mOnScrollChangedListener);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Kept for SectionFactory, which inflates the section views in setSections.
        mInflater = getActivity().getLayoutInflater();

        mComments.setOnClickListener(this);
        mSettings.setOnClickListener(this);

        // Runs here rather than in onCreateView because setSections needs mInflater, which is set
        // above.
        setBlogItem();
    }

    public void onClick(View view)
    {
        // Settings opens the context menu with this fragment as its target. Comments starts the
        // comments screen with the same position extra that onCreate read.
        if (view.getId() == R.id.settings) {
            DialogFragment contextMenuFragment = ContextMenuDialogFragment.newInstance(this);
            contextMenuFragment.show(getActivity().getFragmentManager(), "context_menu_dialog");

        } else if (view.getId() == R.id.comments) {
            Intent intent = new Intent(getActivity(), BlogItemCommentsActivity.class);
            intent.putExtra("com.lanranor.android.extra.blog.item.position", mBlogItemPosition);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only request code 3 with RESULT_OK reloads. The item is fetched again by position and
        // the whole screen is redrawn, which is why setBlogItem first removes the old section
        // views.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            mBlogItem = mWebServicesManager.getBlogItem(mBlogItemPosition);
            setBlogItem();
        }
    }

    /**
     * Delegates to the host, so the host activity must be a BlogItemActivity.
     */
    public void onEditBlogItem()
    {
        ((BlogItemActivity) getActivity()).onRightButton(null);
    }

    /**
     * A delete passes through here twice. The context menu calls it with true to show the
     * confirmation dialog, and that dialog's delete button calls it with false to do the work.
     */
    public void onDeleteBlogItem(boolean showAlert)
    {
        if (showAlert) {
            DialogFragment alertDialogFragment =
                    AlertDialogFragment.newInstance(R.string.dialog_message_confirm_delete, this);
            alertDialogFragment.show(getActivity().getFragmentManager(), "alert_dialog");

        } else {
            // An identifier of -1 means the item was never sent to the server
            if (mBlogItem.getIdentifier() != -1) {
                if (mBlogItem.isBlogPost()) {
                    mWebServicesManager.deleteBlogPost(mWebServicesManager.getCurrentBlog(), mBlogItem);
                } else {
                    mWebServicesManager.deleteBlogPage(mWebServicesManager.getCurrentBlog(), mBlogItem);
                }
            }

            // The local row and the in-memory list entry are removed whether or not a server
            // delete was sent.
            mDatabaseManager.deleteBlogItem(mBlogItem);
            mWebServicesManager.removeBlogItem(mBlogItemPosition);

            // After removeBlogItem the stored position no longer names this item, so the screen
            // finishes at once with result code 2.
            getActivity().setResult(2);
            getActivity().finish();
        }
    }

    /**
     * Does nothing when the item has no URL. If Facebook is not yet authorized, authorization runs
     * first and mFacebookAuthListener calls this method again on success, which then publishes.
     */
    public void onShareBlogItemOnFacebook()
    {
        if (mBlogItem.getUrl() != null) {
            if (SocialNetworksManager.isFacebookAuthorized(getActivity())) {
                SocialNetworksManager.publishMessageOnFacebook(getActivity(), mBlogItem);
            } else {
                SocialNetworksManager.authorizeFacebook(getActivity(), mFacebookAuthListener);
            }
        }
    }

    /**
     * Same flow as the Facebook share, with mTwitterAuthListener calling back here after
     * authorization.
     */
    public void onShareBlogItemOnTwitter()
    {
        if (mBlogItem.getUrl() != null) {
            if (SocialNetworksManager.isTwitterAuthorized(getActivity())) {
                SocialNetworksManager.publishMessageOnTwitter(getActivity(), mBlogItem);
            } else {
                SocialNetworksManager.authorizeTwitter(getActivity(), mTwitterAuthListener);
            }
        }
    }

    private void setBlogItem()
    {
        // Keep the first child and drop the previously added section views
        if (mSections.getChildCount() > 1) {
            // Example: with 4 children, the children at indexes 1 to 3 are removed and only the
            // one at index 0 remains.
            mSections.removeViewsInLayout(1, mSections.getChildCount()-1);
        }

        // Without an item there is nothing to open, edit, delete or share.
        mComments.setEnabled(mBlogItem != null);
        mSettings.setEnabled(mBlogItem != null);

        if (mBlogItem != null) {
            // Minimum resolution of one second, so an item saved moments ago gets a span in
            // seconds rather than being rounded to minutes.
            CharSequence dateRelativeToNow = DateUtils.getRelativeTimeSpanString (
                                                 mBlogItem.getDate().getTime(), new Date().getTime(), DateUtils.SECOND_IN_MILLIS, 0);
            mDate.setText(dateRelativeToNow);

            // Pages hide the comments button; posts show it, labelled with their comment count.
            if (mBlogItem.isBlogPost() == false) {
                mComments.setVisibility(View.GONE);
            } else {
                mComments.setVisibility(View.VISIBLE);
                mComments.setText(Integer.toString(mBlogItem.getNumberOfComments()));
            }

            setTitle();
            setCoverImage();
            setSections();
        }
    }

    private void setCoverImage()
    {
        if (mCoverImage != null && mBlogItem.getCoverImage() != null) {
            int width = UIUtils.getDisplaySize(getActivity()).x;
            // A 4:3 box from the display width. For example, 1080 px wide gives 1080 * 3 / 4 = 810
            // px high, using integer division.
            int height = width * 3 / 4;
            Image.setImage(mCoverImage, mBlogItem.getCoverImage(), width, height);
        }
    }

    private void setTitle()
    {
        String title = mBlogItem.getTitle();

        // Null and empty titles both hide the view, so no blank gap is left.
        if (title != null && title.length() != 0) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(title);

        } else {
            mTitle.setVisibility(View.GONE);
        }
    }

    private void setSections()
    {
        ArrayList<Section> sections = mBlogItem.getSections();

        int sectionCount = sections.size();

        for (int sectionPos = 0; sectionPos < sectionCount; ++sectionPos) {
            Section section = sections.get(sectionPos);
            // One section can expand into several views, and all of them are appended in order
            // after the kept first child.
            ArrayList<View> views = SectionFactory.createSection(getActivity(), section, mInflater);

            int viewCount = views.size();

            for (int viewPos = 0; viewPos < viewCount; ++viewPos) {
                mSections.addView(views.get(viewPos));
            }
        }

        // Sections that cannot be rendered are only counted, and the count is reported with a
        // plural string. For example, 2 picks the plural form and is also passed as its format
        // argument.
        int unrenderedSectionCount = mBlogItem.getNumberOfSectionsThatCanNotBeRendered();

        if (unrenderedSectionCount > 0) {
            mUnrenderedSections.setText(getResources().getQuantityString(R.plurals.unrendered_sections,
                                      unrenderedSectionCount, unrenderedSectionCount));
            mUnrenderedSections.setVisibility(View.VISIBLE);

        } else {
            mUnrenderedSections.setVisibility(View.GONE);
        }
    }

    /**
     * On success it calls the share method again, which then finds Facebook authorized and
     * publishes.
     */
    private AuthListener mFacebookAuthListener = new AuthListener()
    {

        @Override
        public void onAuthSucceed()
        {
            onShareBlogItemOnFacebook();
        }

        @Override
        public void onAuthFail(String code)
        {
            // The toast is posted through runOnUiThread, so it shows on the UI thread whatever
            // thread delivers the failure.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), R.string.authentication_on_facebook_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }

    };

    /**
     * Twitter counterpart of mFacebookAuthListener.
     */
    private AuthListener mTwitterAuthListener = new AuthListener()
    {

        @Override
        public void onAuthSucceed()
        {
            onShareBlogItemOnTwitter();
        }

        @Override
        public void onAuthFail(String code)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), R.string.authentication_on_twitter_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }

    };

    private NotifyingScrollView.OnScrollChangedListener mOnScrollChangedListener = new NotifyingScrollView.OnScrollChangedListener()
    {
        public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt)
        {
            // The fade distance is the cover height minus the action bar height, so the bar is
            // fully opaque once the cover has scrolled under it.
            final int headerHeight = mCoverImage.getHeight() -
                                     ((ActionBarActivity) getActivity()).getSupportActionBar().getHeight();
            // The scroll offset t is clamped to 0..headerHeight and then scaled. Example: with a
            // header of 600 px, t = 150 gives a ratio of 0.25 and an alpha of 63, and any t beyond
            // 600 keeps the alpha at 255.
            final float ratio = (float) Math.min(Math.max(t, 0), headerHeight) / headerHeight;
            final int newAlpha = (int) (ratio * 255);
            mActionBarBackgroundDrawable.setAlpha(newAlpha);
        }
    };

    /**
     * Confirmation dialog for deletion. The icon, title and message ids travel in the arguments
     * and the caller travels as the target fragment, so the framework can restore both when the
     * dialog is recreated.
     */
    public static class AlertDialogFragment extends DialogFragment
    {
        private BlogItemFragment mListener;

        /**
         * Uses the platform alert icon and title, so only the message varies.
         */
        public static AlertDialogFragment newInstance(int messageResourceId, BlogItemFragment listener)
        {
            return newInstance( android.R.drawable.ic_dialog_alert,
                                android.R.string.dialog_alert_title, messageResourceId, listener);
        }

        public static AlertDialogFragment newInstance(int titleResourceId, int messageResourceId, BlogItemFragment listener)
        {
            return newInstance( android.R.drawable.ic_dialog_alert, titleResourceId, messageResourceId, listener);
        }

        public static AlertDialogFragment newInstance (
            int iconResourceId, int titleResourceId, int messageResourceId, BlogItemFragment listener)
        {
            Bundle args = new Bundle();
            args.putInt("iconId", iconResourceId);
            args.putInt("titleId", titleResourceId);
            args.putInt("messageId", messageResourceId);

            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setArguments(args);
            fragment.setTargetFragment(listener, 0);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Read when the dialog is created. A missing target leaves mListener null, and the
            // delete button then does nothing.
            mListener = (BlogItemFragment) getTargetFragment();
            int iconResourceId = getArguments().getInt("iconId");
            int titleResourceId = getArguments().getInt("titleId");
            int messageResourceId = getArguments().getInt("messageId");
            return new AlertDialog.Builder(getActivity())
                       .setIcon(iconResourceId)
                       .setTitle(titleResourceId)
                       .setMessage(messageResourceId)
                       .setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (mListener != null) {
                                    mListener.onDeleteBlogItem(false);
                                }
                            }
                        })
                       .setNegativeButton(android.R.string.cancel, null)
                       .create();
        }
    }

    /**
     * List dialog opened from the settings button.
     */
    public static class ContextMenuDialogFragment extends DialogFragment
    {
        private BlogItemFragment mListener;

        public static ContextMenuDialogFragment newInstance(BlogItemFragment listener)
        {
            ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
            fragment.setTargetFragment(listener, 0);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Taken from the target fragment set in newInstance, as in AlertDialogFragment.
            mListener = (BlogItemFragment) getTargetFragment();
            return new AlertDialog.Builder(getActivity())
                       .setTitle(R.string.dialog_title_blog_item)
                       .setItems(R.array.dialog_blog_item_options, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (mListener != null) {
                                    // Indexes follow the order of
                                    // R.array.dialog_blog_item_options: 0 edits, 1 deletes with
                                    // confirmation, 2 shares on Facebook, and any other index
                                    // shares on Twitter.
                                    if (which == 0) {
                                        mListener.onEditBlogItem();

                                    } else if (which == 1) {
                                        mListener.onDeleteBlogItem(true);

                                    } else if (which == 2) {
                                        mListener.onShareBlogItemOnFacebook();

                                    } else {
                                        mListener.onShareBlogItemOnTwitter();
                                    }
                                }
                            }
                        }).create();
        }
    }
}
