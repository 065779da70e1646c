/*
 * A ListView whose first row is an inflated header that follows a pull-down gesture through a
 * small state machine: tap, pull, release, refreshing. Scroll callbacks move the state between
 * pull and release by comparing the header's position with its measured height. Lifting the finger
 * either starts a refresh or snaps the list back with setSelection(1), which scrolls the header
 * out of view. A refresh, started by release or by tapping the header, swaps the arrow for a
 * progress bar and calls the refresh listener; the caller must then call onRefreshComplete on the
 * UI thread to restore the header. The view is its own scroll listener and forwards each scroll
 * callback to the caller's listener.
 */
package fr.obdelor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Pull to refresh list view.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener, View.OnClickListener {

    /**
     * Values of mRefreshState. TAP_TO_REFRESH is the idle state that resetHeader returns to, and
     * REFRESHING blocks a new refresh until the header is reset.
     */
    private final static int TAP_TO_REFRESH = 1;
    private final static int PULL_TO_REFRESH = 2;
    private final static int RELEASE_TO_REFRESH = 3;
    private final static int REFRESHING = 4;

    /**
     * Default constructor from code
     */
    public PullToRefreshListView(final Context context) {
        this(context, null);
    }

    /**
     * Default constructor from xml
     */
    public PullToRefreshListView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    /**
     * Default constructor from xml, with default style
     */
    public PullToRefreshListView(final Context context, final AttributeSet attrs, final int defaultStyle) {

        super(context, attrs, defaultStyle);

        // Set content animation
        mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // The flip turns the arrow half a turn about its centre (pivot 0.5 of its own size);
        // setFillAfter keeps the final angle after the run, so the arrow stays flipped while in
        // the release state.
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(getAnimationDuration());
        mFlipAnimation.setFillAfter(true);
        mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(getAnimationDuration());
        mReverseFlipAnimation.setFillAfter(true);

        // Set header view
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The optional headerLayout attribute picks another header layout, else the default one is
        // used; the chosen layout's root must be a RelativeLayout holding views with ids progress,
        // image and text, or the casts below fail.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PullToRefreshListView);

        final int headerLayoutResId = typedArray.getResourceId(R.styleable.PullToRefreshListView_headerLayout, R.layout.pull_to_refresh_list_header);
        typedArray.recycle();

        // Inflated with the list as parent but not attached, so the list's layout params apply;
        // addHeaderView then makes it adapter position 0.
        mHeaderView = (RelativeLayout) inflater.inflate(headerLayoutResId, this, false);
        mHeaderProgressView = (ProgressBar) mHeaderView.findViewById(R.id.progress);
        mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.image);
        mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.text);
        mRefreshState = TAP_TO_REFRESH;
        addHeaderView(mHeaderView);
        // The header is measured by hand because it has not been laid out yet; its natural height
        // becomes the threshold used in onScroll and onTouchEvent.
        measureView(mHeaderView);
        mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        mHeaderViewOriginalTopPadding = mHeaderView.getPaddingTop();
        mHeaderView.setOnClickListener(this);
        // Calls the super version because the override below only stores the caller's listener;
        // going through it would leave the list with no scroll callbacks.
        super.setOnScrollListener(this);
    }

    /*---------*
     * Members *
     *-------------------------------------------------------------------------------------------*/

    private int mScrollState;
    /**
     * Set when a fling reaches the header so later fling events keep snapping back; cleared when
     * scrolling goes idle and at the start of each touch event.
     */
    private boolean mBounceHack;

    private int mRefreshState;
    private int mHeaderViewHeight;
    private int mHeaderViewOriginalTopPadding;
    /**
     * Y of the last ACTION_DOWN, the baseline for the header padding in applyHeaderPadding.
     */
    private int mLastMotionY;

    private OnScrollListener mOnScrollListener;
    private OnRefreshListener mOnRefreshListener;
    private ImageView mHeaderImageView;
    private ProgressBar mHeaderProgressView;

    private TextView mHeaderTextView;
    private RelativeLayout mHeaderView;

    private RotateAnimation mFlipAnimation;
    private RotateAnimation mReverseFlipAnimation;

    @Override
    public void setOnScrollListener(final AbsListView.OnScrollListener onScrollListener)
    {
        mOnScrollListener = onScrollListener;
    }

    /**
     * Sets the refresh listener.
     *
     * @param onRefreshListener the listener
     */
    public void setOnRefreshListener(final OnRefreshListener onRefreshListener)
    {
        mOnRefreshListener = onRefreshListener;
    }

    /**
     * Gets the animation duration
     *
     * @return the animation duration value
     */
    public long getAnimationDuration()
    {
        // Read only in the constructor for both rotations, so its value is fixed once the view
        // exists.
        return 250;
    }

    @Override
    protected void onAttachedToWindow()
    {
        // Position 0 is the header, so selecting 1 opens the list with the header scrolled out of
        // view.
        setSelection(1);
        super.onAttachedToWindow();
    }

    @Override
    public void setAdapter(final ListAdapter adapter)
    {
        super.setAdapter(adapter);
        setSelection(1);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        final int motionY = (int) event.getY();
        // Cleared on each touch so a finger on screen stops the fling snap-back.
        mBounceHack = false;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = motionY;
                break;

            case MotionEvent.ACTION_MOVE:
                applyHeaderPadding(event);
                break;

            case MotionEvent.ACTION_UP:
                // applyHeaderPadding may have turned the scrollbar off during the pull; it is
                // turned back on at release.
                if (!isVerticalScrollBarEnabled()) {
                    setVerticalScrollBarEnabled(true);
                }

                if (getFirstVisiblePosition() == 0 && mRefreshState != REFRESHING) {
                    // A refresh starts only when the header is fully exposed and onScroll already
                    // moved the state to RELEASE_TO_REFRESH; a partly exposed header is reset and
                    // scrolled away instead.
                    if ((mHeaderView.getBottom() >= mHeaderViewHeight || mHeaderView.getTop() >= 0) && mRefreshState == RELEASE_TO_REFRESH) {
                        mRefreshState = REFRESHING;
                        prepareForRefresh();
                        onRefresh();
                    } else if (mHeaderView.getBottom() < mHeaderViewHeight || mHeaderView.getTop() <= 0) {
                        resetHeader();
                        setSelection(1);
                    }
                }
                break;

            default:
                break;
        }

        // The list always receives the event so normal scrolling keeps working.
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(final View view) {
        // When clicked, do the refresh
        if (mRefreshState != REFRESHING) {
            // Any state but REFRESHING lets a tap start a refresh, so repeated taps during a
            // refresh do not call the listener again.
            prepareForRefresh();
            onRefresh();
        }
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
    {
        // Only finger scrolling changes the pull state; flings are handled by the branches below.
        if (mScrollState == SCROLL_STATE_TOUCH_SCROLL && mRefreshState != REFRESHING) {
            if (firstVisibleItem == 0) {
                mHeaderImageView.setVisibility(View.VISIBLE);
                // Example: with a 60 px header, its bottom must reach 80 px or its top reach 0 to
                // enter RELEASE_TO_REFRESH; below 80 px it falls back to PULL_TO_REFRESH. The
                // state checks start each animation once per change.
                if ((mHeaderView.getBottom() >= mHeaderViewHeight + 20 || mHeaderView.getTop() >= 0) && mRefreshState != RELEASE_TO_REFRESH) {
                    mHeaderTextView.setText(R.string.pull_to_refresh_release);
                    mHeaderImageView.clearAnimation();
                    mHeaderImageView.startAnimation(mFlipAnimation);
                    mRefreshState = RELEASE_TO_REFRESH;
                } else if (mHeaderView.getBottom() < mHeaderViewHeight + 20 && mRefreshState != PULL_TO_REFRESH) {
                    mHeaderTextView.setText(R.string.pull_to_refresh_pull);
                    // Coming from TAP_TO_REFRESH the arrow was never flipped, so no reverse flip
                    // is played.
                    if (mRefreshState != TAP_TO_REFRESH) {
                        mHeaderImageView.clearAnimation();
                        mHeaderImageView.startAnimation(mReverseFlipAnimation);
                    }
                    mRefreshState = PULL_TO_REFRESH;
                }
            } else {
                // Once the header scrolls off screen, the pull is abandoned and the header reset.
                mHeaderImageView.setVisibility(View.GONE);
                resetHeader();
            }
        } else if (mScrollState == SCROLL_STATE_FLING && firstVisibleItem == 0 && mRefreshState != REFRESHING) {
            setSelection(1);
            mBounceHack = true;
        } else if (mBounceHack && mScrollState == SCROLL_STATE_FLING) {
            setSelection(1);
        }

        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {

        mScrollState = scrollState;
        if (mScrollState == SCROLL_STATE_IDLE) {
            mBounceHack = false;
        }

        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Call this from your asynchronous task when finished (on UI thread).
     */
    public void onRefreshComplete() {
        // Call this on UI thread to reset ListView after task finished
        resetHeader();
        // A bottom above 0 means part of the header is still on screen, so it is hidden again; if
        // the user scrolled away, the position is kept.
        if (mHeaderView.getBottom() > 0) {
            invalidateViews();
            setSelection(1);
        }
    }

    // Method for refreshing
    private void onRefresh() {

        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh();
        }
    }

    /**
     * Resets the header and prepares it for refresh.
     */
    public void prepareForRefresh()
    {
        // Undoes the pull stretch before the progress bar is shown.
        resetHeaderPadding();
        mHeaderImageView.setVisibility(View.GONE);

        // Clear the arrow image and show the progress bar while refreshing
        mHeaderImageView.setImageDrawable(null);
        mHeaderProgressView.setVisibility(View.VISIBLE);
        mHeaderTextView.setText(R.string.pull_to_refresh_refreshing);
        mRefreshState = REFRESHING;
    }

    private void applyHeaderPadding(final MotionEvent ev)
    {
        // Use the historical Y and the initial Y to add some "friction"
        final int historySize = ev.getHistorySize();

        // Each batched sample sets the padding, so the last sample wins; padding only changes in
        // RELEASE_TO_REFRESH.
        for (int p = 0; p < historySize; p++) {
            if (mRefreshState == RELEASE_TO_REFRESH) {
                if (isVerticalFadingEdgeEnabled()) {
                    setVerticalScrollBarEnabled(false);
                }

                final int historicalY = (int) ev.getHistoricalY(p);

                // Calculate the padding to apply, we divide by 1.7 to simulate a more resistant effect during pull
                final int topPadding = (int) (((historicalY - mLastMotionY) - mHeaderViewHeight) / 1.7);
                // Example: header 60 px, finger 162 px below the down point gives (162 - 60) / 1.7
                // = 60 px padding; a 30 px move gives -17 (the cast truncates toward zero), partly
                // hiding the header.
                mHeaderView.setPadding(mHeaderView.getPaddingLeft(), topPadding, mHeaderView.getPaddingRight(), mHeaderView.getPaddingBottom());
            }
        }
    }

    private void resetHeaderPadding()
    {
        mHeaderView.setPadding(mHeaderView.getPaddingLeft(), mHeaderViewOriginalTopPadding, mHeaderView.getPaddingRight(), mHeaderView.getPaddingBottom());
    }

    private void resetHeader()
    {
        // Guarded so the repeated calls from onScroll while the header is off screen do nothing
        // after the first.
        if (mRefreshState != TAP_TO_REFRESH) {
            mRefreshState = TAP_TO_REFRESH;
            resetHeaderPadding();

            // Set refresh view text to the tap label
            mHeaderTextView.setText(R.string.pull_to_refresh_tap);

            // Replace spinner with the pull_to_refresh image
            mHeaderImageView.setImageResource(R.drawable.pull_to_refresh_arrow);
            // Clearing the animation drops the kept flipped angle so the arrow starts upright next
            // pull.
            mHeaderImageView.clearAnimation();
            mHeaderImageView.setVisibility(View.GONE);

            // Hide the progress bar
            mHeaderProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * Measures a view that has no parent layout yet: the height is exact when a positive height is
     * set, otherwise unspecified so the view takes its natural height.
     */
    private void measureView(final View child) {

        ViewGroup.LayoutParams p = child.getLayoutParams();
        // A view without params is measured as full width and wrap-content height.
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        final int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        final int lpHeight = p.height;
        int childHeightSpec;

        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Listener for pull to refresh interactions.
     */
    public interface OnRefreshListener {
        /**
         * Tells the listener a refresh was triggered.
         */
        void onRefresh();
    }
}
