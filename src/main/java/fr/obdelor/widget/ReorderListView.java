package fr.obdelor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Re-orderable list view.
 */
public class ReorderListView extends ListView {

    /**
     * Default constructor from code
     */
    public ReorderListView(final Context context) {
        this(context, null);
    }

    /**
     * Default constructor from xml
     */
    public ReorderListView(final Context context, final AttributeSet attributes) {
        this(context, attributes, 0);
    }

    /**
     * Default constructor from xml, with default style
     */
    public ReorderListView(final Context context, final AttributeSet attributes, final int defaultStyle) {
        super(context, attributes, defaultStyle);
    }

    /*---------*
     * Members *
     *-------------------------------------------------------------------------------------------*/

    protected boolean mDragging;
    protected boolean mReorder;

    protected int mDragStartPosition;
    protected int mDragEndPosition;
    protected int mDragPointOffset;
    protected int mDragTouchRangeLeft;
    protected int mDragTouchRangeRight;

    protected ImageView mDragView;

    protected DragListener mDragListener;
    protected DropListener mDropListener;

    /**
     * Sets to true to enable re-order handling
     *
     * @param enable true to enable, false otherwise
     */
    public void setReorder(final boolean enable) {

        // Changes are ignored while a drag is running, so the gesture always finishes and removes
        // its overlay window.
        if (!mDragging) {
            mReorder = enable;
        }
    }

    /**
     * Sets the drag touch range in pixels (default is the whole list view width)
     *
     * @param left  left x coordinate (in pixel)
     * @param right  right x coordinate (in pixel)
     */
    public void setDragTouchRange(final int left, final int right) {

        mDragTouchRangeLeft = left;
        mDragTouchRangeRight = right;
    }

    /**
     * Sets the drag listener
     *
     * @param listener the drag listener
     */
    public void setDragListener(final DragListener listener) {
        mDragListener = listener;
    }

    /**
     * Sets the drop listener
     *
     * @param listener the drop listener
     */
    public void setDropListener(final DropListener listener) {
        mDropListener = listener;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        // Any range from setDragTouchRange is replaced with the full width on every size change,
        // so a custom range must be set after layout.
        mDragTouchRangeLeft = 0;
        mDragTouchRangeRight = getWidth();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        boolean result;

        if (!mReorder) {
            result = super.onTouchEvent(event);
        } else {
            final int action = event.getAction();
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            // A drag starts only on ACTION_DOWN inside the touch range. Every later event of that
            // gesture stays in the drag branch until mDragging is cleared, even if it leaves the
            // range.
            if (action == MotionEvent.ACTION_DOWN &&
                    (mDragTouchRangeLeft <= x && x <= mDragTouchRangeRight)) {
                mDragging = true;
            }

            if (!mDragging) {
                result = super.onTouchEvent(event);
            } else {
                result = true;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mDragStartPosition = pointToPosition(x, y);
                        if (mDragStartPosition != INVALID_POSITION) {
                            final int itemIndex = mDragStartPosition - getFirstVisiblePosition();
                            mDragPointOffset = y - getChildAt(itemIndex).getTop();
                            // Subtracting the window offset (rawY - y) makes y - mDragPointOffset
                            // the item's top in screen space. With y 120, item top 100 and rawY
                            // 300, the offset is 20 - 180 = -160 and the overlay sits at 280.
                            mDragPointOffset -= ((int) event.getRawY()) - y;
                            startDrag(itemIndex, y);
                            drag(0, y);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        drag(0, y);
                        break;

                    // UP, CANCEL and any other action end the drag. The listener is told only when
                    // both the start and end points hit a row; a drop outside any row is
                    // discarded.
                    default:
                        // End drag
                        mDragging = false;
                        mDragEndPosition = pointToPosition(x, y);
                        stopDrag(mDragStartPosition - getFirstVisiblePosition());
                        if (mDropListener != null && mDragStartPosition != INVALID_POSITION && mDragEndPosition != INVALID_POSITION) {
                            mDropListener.onDrop(mDragStartPosition, mDragEndPosition);
                        }
                        break;
                }
            }
        }

        return result;
    }

    /*---------------*
     * Drag and Drop *
     *-------------------------------------------------------------------------------------------*/

    private void drag(final int x, final int y) {

        if (mDragView != null) {
            final ImageView dragView = mDragView;
            final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) dragView
                    .getLayoutParams();
            layoutParams.x = x;
            // x is always 0 here, so the overlay only moves vertically.
            layoutParams.y = y - mDragPointOffset;
            final WindowManager manager = (WindowManager) getContext().getSystemService(
                    Context.WINDOW_SERVICE);

            manager.updateViewLayout(dragView, layoutParams);

            if (mDragListener != null) {
                mDragListener.onDrag(x, y, this);
            }
        }
    }

    private void startDrag(final int itemIndex, final int y) {

        // Removes any overlay left from an earlier drag, so at most one is attached to the window
        // manager.
        stopDrag(itemIndex);

        final View item = getChildAt(itemIndex);
        if (item != null) {
            item.setDrawingCacheEnabled(true);
            if (mDragListener != null) {
                mDragListener.onStartDrag(item);
            }

            final Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.gravity = Gravity.TOP;
            layoutParams.x = 0;
            layoutParams.y = y - mDragPointOffset;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // Not touchable, so the list underneath keeps receiving the move and up events that
            // drive and end the drag. Not focusable, so it never takes input focus.
            layoutParams.flags |=  WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            layoutParams.flags |=  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            layoutParams.flags |=  WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            // Lets the overlay follow the finger past the screen edges without being clamped.
            layoutParams.flags |=  WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.windowAnimations = 0;

            final Context context = getContext();
            final ImageView dragView = new ImageView(context);
            dragView.setImageBitmap(bitmap);
            final WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            manager.addView(dragView, layoutParams);
            mDragView = dragView;
        }
    }

    private void stopDrag(final int itemIndex) {

        if (mDragView != null) {
            if (mDragListener != null) {
                // getChildAt returns null when the index is not a visible child, so listeners must
                // accept a null item.
                mDragListener.onStopDrag(getChildAt(itemIndex));
            }

            mDragView.setVisibility(GONE);

            final WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            manager.removeView(mDragView);
            mDragView.setImageDrawable(null);
            // Cleared so that drag and a second stopDrag do nothing until startDrag attaches a new
            // overlay.
            mDragView = null;
        }
    }

    /*--------------*
     * Nested types *
     *-------------------------------------------------------------------------------------------*/

    /**
     * Interface for notifying the activity about a drag item and drag events.
     */
    public interface DragListener
    {
        /**
         * Drag start notification, allows the activity to do something with the item such
         * as changing the background color
         *
         * @param item the dragged item
         */
        void onStartDrag(View item);

        /**
         * Drag stop notification, allows the activity to undo what it did in #startDrag
         *
         * @param item  the dragged item
         */
        void onStopDrag(View item);

        /**
         * Synchronous drag progress., allows the activity to do something with the list view at the current drag position
         *
         * @param x       the current x touch event
         * @param y       the current y touch event
         * @param listView the list view
         */
        void onDrag(int x, int y, ListView listView);
    }

    /**
     * Interface for notifying the activity about a drop event.
     */
    public interface DropListener
    {
        /**
         * Drop item notification.
         *
         * @param startPosition  start position of the item to move.
         * @param endPosition    end position of the item to leave it.
         */
        void onDrop(int startPosition, int endPosition);
    }
}
