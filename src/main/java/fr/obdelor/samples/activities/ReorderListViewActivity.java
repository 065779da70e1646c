/*
 * Sample activity showing seven text rows in a ReorderListView that the user can rearrange by
 * dragging. A check box switches reorder mode on or off; the list is told of the mode, and the
 * adapter reads the same flag to show or hide each row's icon. The activity listens for drag and
 * drop: while a row is being dragged, the check box is disabled and the row is hidden, and on drop
 * the adapter moves the string and the list is redrawn.
 */
package fr.obdelor.samples.activities;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanranor.android.R;

import fr.obdelor.widget.ReorderListView;

import java.util.ArrayList;

/**
 * Sample activity for {@link ReorderListView}.
 */
public class ReorderListViewActivity extends ListActivity implements CompoundButton.OnCheckedChangeListener,
        ReorderListView.DragListener, ReorderListView.DropListener {

    /** Items adapter. */
    private ItemsAdapter mAdapter;

    /** Check box. */
    private CheckBox mCheckBox;

    /** List view. */
    private ReorderListView mListView;

    /** Default background color. */
    private int mDefaultBackgroundColor;

    /** Drag background color. */
    private int mDragBackgroundColor = 0x80808080;

    /** Reorder mode. */
    private boolean mReorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reorder_list);

        mCheckBox = (CheckBox) findViewById(R.id.check_box);
        mCheckBox.setOnCheckedChangeListener(this);

        mListView = (ReorderListView) getListView();
        mListView.setDragListener(this);
        mListView.setDropListener(this);

        mAdapter = new ItemsAdapter(this);

        setListAdapter(mAdapter);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Width is read here rather than in onCreate because it is zero until the view has been
        // laid out.
        int width = mListView.getWidth();

        // Integer arithmetic: a width of 400 gives a range of 300 to 400, the rightmost quarter of
        // the list.
        mListView.setDragTouchRange(3 * width / 4, width);
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mReorder = isChecked;
        mListView.setReorder(mReorder);
        // Forces every visible row to rebind, so getView shows or hides its icon for the new mode.
        mListView.invalidateViews();
    }

    public void onStartDrag(View itemView) {
        // Keeps the mode from changing while a drag is in progress; onStopDrag enables it again.
        mCheckBox.setEnabled(false);
        itemView.setVisibility(View.INVISIBLE);
        // Saved so that onStopDrag can restore the row's colour after the drag.
        mDefaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
        itemView.setBackgroundColor(mDragBackgroundColor);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.icon);
        if (imageView != null) {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    public void onDrag(int x, int y, ListView listView) {
        // do nothing
    }

    public void onStopDrag(View itemView) {
        mCheckBox.setEnabled(true);
        itemView.setVisibility(View.VISIBLE);
        itemView.setBackgroundColor(mDefaultBackgroundColor);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.icon);
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    public void onDrop(int from, int to) {
        mAdapter.onDrop(from, to);
        mListView.invalidateViews();
    }

    /**
     * Also implements the drop listener, but the activity's onDrop is what calls it and then
     * refreshes the list.
     */
    private class ItemsAdapter extends BaseAdapter implements ReorderListView.DropListener {

        private static final int NUMBER_OF_ITEMS = 7;

        private LayoutInflater mInflater;

        private ArrayList<String> mItems;

        public ItemsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mItems = new ArrayList<String>();
            for (int i = 0; i < NUMBER_OF_ITEMS; i++) {
                mItems.add("Item " + i);
            }
        }

        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return mItems.get(position);
        }

        public long getItemId(int position) {
            // The id is the position, so a row's id changes whenever it is moved.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // A new row is inflated only when no recycled view is given; the holder caches its
                // child views in the view's tag.
                convertView = mInflater.inflate(R.layout.reorder_list_item, null);

                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text.setText(mItems.get(position));
            // Visibility is set on every call because a recycled view may still carry the state
            // from an earlier mode.
            if (!mReorder) {
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        public void onDrop(int from, int to) {
            String str = mItems.get(from);
            // The target index applies to the list after removal: moving from 1 to 4 in Item 0..6
            // gives 0, 2, 3, 4, 1, 5, 6.
            mItems.remove(from);
            mItems.add(to, str);
        }

        private class ViewHolder {
            public TextView text;
            public ImageView icon;
        }
    }
}
