/*
 * Edits a blog item through a working clone: the fragment loads an existing item by its list
 * position, or creates a new one, clones it, and lets the user change the title and add, edit,
 * reorder and delete sections on the clone only. SectionsAdapter reads the clone's section list
 * directly, so every list change is a change to the clone. Publishing or saving a draft copies the
 * clone back over the item, writes it to the database and the web services manager, and may start
 * the upload service. Before the section and publish option screens open, and on state save, the
 * clone is parked in the web services manager as the editing item so it can be read back.
 */
package com.lanranor.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.Space;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.lanranor.android.NavigationDrawerFragment;
import com.lanranor.android.OBActivity;
import com.lanranor.android.R;
import com.lanranor.android.activities.AlertDialogFragment;
import com.lanranor.android.activities.PublishOptionsActivity;
import com.lanranor.android.model.UploadManager;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.HTMLSection;
import com.lanranor.android.model.objects.Image;
import com.lanranor.android.model.objects.Section;
import com.lanranor.android.model.objects.VideoSection;
import com.lanranor.android.widget.AddSectionView;
import com.lanranor.android.widget.SectionFactory;

import java.util.List;

/**
 * Acts as its own listener for list clicks, title clicks, the title dialog and the add-section
 * view, so every callback works on the same clone.
 */
public class EditBlogItemFragment extends AbstractFragment implements AbsListView.OnScrollListener,
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        EditTextFragment.EditTextListener, AddSectionView.AddSectionListener {

    /**
     * Bundle keys for the two flags kept across recreation by onSaveInstanceState and read back in
     * onCreate.
     */
    private final static String CHANGED = "changed";
    private final static String TEMP_CREATED = "tempCreated";

    private DragSortListView mListView;
    private SectionsAdapter mAdapter;
    private AddSectionView mAddSectionView;

    private TextView mTitle;

    /**
     * Kept from onCreateOptionsMenu so onPrepareOptionsMenu can hide them while the navigation
     * drawer is open.
     */
    private MenuItem mPublishButton;
    private MenuItem mOptionsButton;

    /**
     * The item as stored; replaced by a fresh copy of the clone on publish or save as draft.
     */
    private BlogItem mBlogItem;
    /**
     * Working copy marked as editing; the adapter, the title view and all section edits operate on
     * it.
     */
    private BlogItem mBlogItemClone;
    /**
     * Index of the item in the web services manager's list, or -1 for a new item.
     */
    private int mBlogItemPosition;

    /**
     * Set by any edit; decides whether back asks to save a draft and whether onCreate takes back
     * the parked clone.
     */
    private boolean mChanged;
    /**
     * True while the list is flung or dragged by touch; passed to each section view, and cleared
     * on idle before the visible rows are refreshed.
     */
    private boolean mBusy;
    /**
     * True from onCreateSection until the section editor returns; a cancelled editor then removes
     * the last section, which is the new one.
     */
    private boolean mTempCreated;
    
    /**
     * Toggled by the reorder menu item and passed to every section view.
     */
    private boolean mReorder;
    
    /**
     * Static, so shared by all instances and read by SaveAsDraftAlertDialogFragment; each onCreate
     * overwrites it.
     */
    private static boolean mStartedForResult;

    /**
     * Set when the arguments name a section class, so onActivityCreated opens that new section's
     * editor at once.
     */
    private boolean mEditSection;

    /**
     * Moves a section between adapter positions. With sections A, B, C, drop(0, 2) removes A to
     * give B, C, inserts it at index 2 to give B, C, A, then numbers them 0, 1, 2.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Fetched before removal, since removing shifts the later indices.
            Section item = mAdapter.getItem(from);

            // remove works by equality on the clone's list; insert uses the target index in the
            // shortened list.
            mAdapter.remove(item);
            mAdapter.insert(item, to);
            // Sections are read back by position, so the positions follow the new order.
            for (int i = 0; i < mAdapter.getCount(); i++) mAdapter.getItem(i).setPosition(i);

            mChanged = true;
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments pick the mode: no section class key means the existing item at the given
        // position, a section class key means a new item with one section of that class, and no
        // arguments at all start a new item with no section.
        Bundle args = getArguments();

        // Without arguments (the main screen's new post) the editor was not started for a result.
        mStartedForResult = args != null && args.getBoolean("com.lanranor.android.extra.started.for.result");

        if (args != null && !args.containsKey("com.lanranor.android.extra.section.class")) {
            mBlogItemPosition = args.getInt("com.lanranor.android.extra.blog.item.position");
            mBlogItem = mWebServicesManager.getBlogItem(mBlogItemPosition);

            try {
                // Editing happens on a clone so the stored item stays untouched until publish or
                // draft.
                mBlogItemClone = (BlogItem) mBlogItem.clone();
                mBlogItemClone.setEditing(true);
            } catch (CloneNotSupportedException e) {

            }
        } else {
            // -1 marks an item with no list place yet; onPublishButton turns it into 0 for the
            // upload service.
            mBlogItemPosition = -1;
            // A new item is created through the current blog with the published status; the draft
            // status is set only by onSaveAsDraft.
            mBlogItem = mWebServicesManager.getCurrentBlog().createBlogItem(mDatabaseManager, true, BlogItem.STATUS_PUBLISHED);

            if (args != null && args.containsKey("com.lanranor.android.extra.section.class")) {
                mEditSection = true;
                mBlogItem.createSection(args.getString("com.lanranor.android.extra.section.class"));
            }

            try {
                mBlogItemClone = (BlogItem) mBlogItem.clone();
                mBlogItemClone.setEditing(true);
            } catch (CloneNotSupportedException e) {
            }
        }

        // After recreation the flags come back, and an edited clone is taken from the web services
        // manager, where onSaveInstanceState parked it, in place of the fresh clone made above.
        if (savedInstanceState != null) {
            mTempCreated = savedInstanceState.getBoolean(TEMP_CREATED);
            mChanged = savedInstanceState.getBoolean(CHANGED);

            if (mChanged) {
                mBlogItemClone = mWebServicesManager.getEditingBlogItem();
                mBlogItemClone.setEditing(true);
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_blog, menu);

        mPublishButton = menu.findItem(R.id.action_publish);
        mOptionsButton = menu.findItem(R.id.action_option);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_publish) onPublishButton();
        else if (itemId == R.id.action_option) onOptionButton();
        else if (itemId == R.id.action_reorder) {    
            // Rebinding the list passes the new reorder flag to every row.
            mReorder = !mReorder;
            
            mAdapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The drawer may be absent from the layout; then the buttons keep their visibility.
        final NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager()
                .findFragmentById(R.id.navigation_drawer);

        if (navigationDrawerFragment != null) {
            final boolean drawerOpen = navigationDrawerFragment.isDrawerOpen();

            mPublishButton.setVisible(!drawerOpen);
            mOptionsButton.setVisible(!drawerOpen);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.edit_blog_item_fragment, container, false);

        mTitle = (TextView) root.findViewById(R.id.text);
        
        mListView = (DragSortListView) root.findViewById(android.R.id.list);
        
        // The controller serves both as float view manager and as touch listener, so a drag can
        // start from a touch on the list.
        DragSortController controller = buildController(mListView);
        mListView.setFloatViewManager(controller);
        mListView.setOnTouchListener(controller);
        mListView.setDragEnabled(true);
        mListView.setDropListener(onDrop);
        
        mAddSectionView = (AddSectionView) root.findViewById(R.id.add_section);

        return root;
    }

    /**
     * Drags start on touch down on a row's R.id.icon handle; fling removal is configured but
     * disabled, so rows can only be moved and onDrop is the one reorder path.
     */
    public DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.icon);
        controller.setClickRemoveId(R.id.click_remove);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        controller.setRemoveMode(DragSortController.FLING_REMOVE);
        return controller;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are bound here, after onCreate has settled which clone is in use.
        mTitle.setText(mBlogItemClone.getTitle());
        mTitle.setOnClickListener(this);

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        Space footer = new Space(getActivity());

        // The empty footer adds bottom padding below the last section. It is added before
        // setAdapter, which older platform versions require for footers, and is not selectable,
        // so taps on it reach no section.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen.section_list_bottom_padding));
        footer.setLayoutParams(params);

        mListView.addFooterView(footer, null, false);

        mAdapter = new SectionsAdapter(getActivity());
        
        mListView.setAdapter(mAdapter);

        mAddSectionView.setListener(this);

        // Opens the editor of the section created in onCreate, which is at position 0; the flag is
        // cleared so a later call on this instance does not reopen it. The last argument is only
        // an id and onItemClick does not read it.
        if (mEditSection) {
            mEditSection = false;
            onItemClick(mListView, null, 0, mAdapter.getItemViewType(0));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(CHANGED, mChanged);
        outState.putBoolean(TEMP_CREATED, mTempCreated);

        // Parked so onCreate can take the clone back after recreation when mChanged is set.
        mWebServicesManager.setEditingBlogItem(mBlogItemClone);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The dialog reports the new title back through onTextChange.
        if (id == R.id.text) {
            String text = mBlogItemClone.getTitle();

            EditTextFragment fragment = EditTextFragment.newInstance(R.string.dialog_title_blog_item_title,
                    R.string.title, text);
            fragment.setListener(this);
            fragment.show(getActivity().getFragmentManager(), "edit_text_dialog");
        }
    }

    private void onOptionButton() {
        // PublishOptionsActivity gets only the id and position; the clone it edits is the one
        // parked here.
        mWebServicesManager.setEditingBlogItem(mBlogItemClone);

        Intent intent = new Intent(getActivity(), PublishOptionsActivity.class);
        intent.putExtra("com.lanranor.android.extra.blog.item.id", mBlogItem.getId());
        intent.putExtra("com.lanranor.android.extra.blog.item.position", mBlogItemPosition);

        // Started from the activity with request code 5, which hands the result on to this fragment.
        getActivity().startActivityForResult(intent, 5);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 is the section editor's result; the edited section is read back from the
        // web services manager.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                Section section = mWebServicesManager.getEditingSection();

                // An image not yet uploaded is queued with the upload service, using the clone's
                // id when the stored item is new (id -1).
                Image image = section.getFirstImage();
                if (image != null && !image.isUploaded()) {
                    Intent intent = new Intent(getActivity(), UploadManager.class);
                    intent.putExtra("com.lanranor.android.extra.image", image);
                    intent.putExtra("com.lanranor.android.extra.blog.item.id",
                            mBlogItem.getId() == -1 ? mBlogItemClone.getId() : mBlogItem.getId());
                    getActivity().startService(intent);
                }

                if (section instanceof VideoSection) {
                    // A video not yet uploaded is queued by the section position returned in the
                    // result data.
                    if (!((VideoSection) section).isUploaded()) {
                        Intent intent = new Intent(getActivity(), UploadManager.class);
                        intent.putExtra("com.lanranor.android.extra.section.position",
                                data.getExtras().getInt("com.lanranor.android.extra.section.position"));
                        getActivity().startService(intent);
                    }
                }

                // mTempCreated is cleared so the kept section is not removed later, and a new
                // adapter is set so every row view is rebuilt.
                mChanged = true;
                mTempCreated = false;

                mAdapter = new SectionsAdapter(getActivity());
                mListView.setAdapter(mAdapter);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Only a section added by onCreateSection is removed; cancelling the edit of an
                // existing section changes nothing.
                if (mTempCreated) {
                    mTempCreated = false;

                    // Drop the section that was created just before the editor was opened
                    List<Section> list = mBlogItemClone.getSections();
                    list.remove(list.size() - 1);

                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        // Confirmed publish options have changed the clone.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) mChanged = true;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when nothing changed and the editor was started for a result;
        // otherwise the fragment has handled back itself.
        boolean result = false;

        if (mChanged) {
            // With changes, the save or discard choice and what follows are left to the dialog.
            SaveAsDraftAlertDialogFragment dialog = SaveAsDraftAlertDialogFragment.newInstance(
                    R.string.dialog_message_changes_made, this);
            dialog.show(getActivity().getFragmentManager(), "alert_dialog");
        } else {
            if (!mChanged) {
                // The clone's row is deleted when its id differs from the stored item's, since the
                // unsaved edits are dropped.
                if (mBlogItem.getId() != mBlogItemClone.getId()) {
                    mDatabaseManager.deleteBlogItem(mBlogItemClone);
                }

                // Opened from the main screen: return to the timeline, clearing the activities
                // above it.
                if (!mStartedForResult) {
                    Intent intent = new Intent(getActivity(), OBActivity.class);
                    intent.putExtra("com.lanranor.android.extra.timeline", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    return result;
                }

            }

            result = true;
        }

        return result;
    }

    public void onPublishButton() {
        FlurryAgent.logEvent("Publish_Click");

        try {
            // An empty clone only shows an alert and nothing is stored.
            if (mBlogItemClone.isEmpty()) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                        R.string.dialog_title_blog_item_empty, R.string.dialog_message_blog_item_empty);
                dialog.show(getActivity().getFragmentManager(), "alert_dialog");
            } else {
                mBlogItemClone.removeEmptySections();
                // The stored id is kept before mBlogItem is replaced, since the copy carries the
                // clone's id.
                long id = mBlogItem.getId();
                mBlogItem = (BlogItem) mBlogItemClone.clone();

                // For an existing item the clone's row is removed and the copy takes the original
                // id, so updateBlogItem overwrites the original row; a new item (id -1) keeps the
                // clone's id.
                if (id != -1) {
                    mDatabaseManager.deleteBlogItem(mBlogItemClone);
                    mBlogItem.setId(id);
                }

                mBlogItem.setEditing(false);
                mDatabaseManager.updateBlogItem(mBlogItem);
                mWebServicesManager.setBlogItem(mBlogItemPosition, mBlogItem);

                Intent intent = new Intent(getActivity(), OBActivity.class);
                intent.putExtra("com.lanranor.android.extra.timeline", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                Intent uploadIntent = new Intent(getActivity(), UploadManager.class);
                // A new item is handed to the upload service as position 0.
                if (mBlogItemPosition == -1) {
                    mBlogItemPosition = 0;
                }
                uploadIntent.putExtra("com.lanranor.android.extra.blog.item.position", mBlogItemPosition);
                getActivity().startService(uploadIntent);
            }
        } catch (CloneNotSupportedException e) {
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Touch or fling scrolling sets mBusy for the rows bound meanwhile; on idle the visible
        // rows are refreshed through updateViews.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mBusy = false;
                mAdapter.updateViews((ListView) view);
            break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mBusy = true;
            break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mBusy = true;
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int type = mAdapter.getItemViewType(position);

        // Type 10 rows are not editable and are ignored.
        if (type != 10) {
            // Parked before the section editor opens so it works on the same section list.
            mWebServicesManager.setEditingBlogItem(mBlogItemClone);

            Section section = mAdapter.getItem(position);

            // HTML sections only get an explanatory dialog whose OK button dismisses it.
            if (section instanceof HTMLSection) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.text_section_not_editable_title);
                builder.setMessage(R.string.text_section_html_not_editable);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                Dialog dialog = builder.create();
                dialog.show();
            } else {
                // SectionFactory opens the section's editor for this position.
                SectionFactory.editSectionView(this, position, section);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        int type = mAdapter.getItemViewType(position);
        boolean result;

        // Types 0 and 10 get no context menu and return false, leaving the long press unconsumed;
        // other rows show the edit and delete options.
        if (type != 0 && type != 10) {
            ContextMenuDialogFragment dialog = ContextMenuDialogFragment.newInstance(position, this);
            dialog.show(getActivity().getFragmentManager(), "context_menu_dialog");
            result = true;
        } else
            result = false;

        return result;
    }

    @Override
    public void onTextChange(String text, int requestCode) {
        // Compared with the clone's title, so only a title that differs from the current one
        // marks the item changed.
        if (!text.equals(mBlogItemClone.getTitle())) {
            mBlogItemClone.setTitle(text);
            mTitle.setText(text);
            mChanged = true;
        }
    }

    @Override
    public void onCreateSection(String section) {
        // A null class name does nothing.
        if (section != null) {
            // createSection adds to the clone, and the section at the last index is the one handed
            // to the editor.
            mBlogItemClone.createSection(section);

            // mTempCreated lets a cancelled editor remove the section again.
            mTempCreated = true;
            mChanged = true;

            mWebServicesManager.setEditingBlogItem(mBlogItemClone);

            SectionFactory.editSectionView(this, mBlogItemClone.getSections().size() - 1,
                    mBlogItemClone.getSections().get(mBlogItemClone.getSections().size() - 1));
        }
    }

    /**
     * Holds no data of its own: every call reads and changes the section list of mBlogItemClone as
     * it is at that moment.
     */
    private class SectionsAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public SectionsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Rebinds visible rows in place after scrolling stops. Child i is list position first + i
         * and adapter position first + i minus the header count; with no headers and first 3,
         * child 2 is adapter position 5, updated if 5 is below the count without footers. Type 0
         * rows are skipped.
         */
        public void updateViews(ListView view) {
            final int headerCount = view.getHeaderViewsCount();
            final int footerCount = view.getFooterViewsCount();
            final int first = view.getFirstVisiblePosition();
            final int childCount = view.getChildCount();
            final int count = view.getCount() - footerCount;

            for (int i = 0; i < childCount; i++) {
                if (((first + i) > headerCount) && ((first + i) < count)) {
                    final int position = first + i - headerCount;
                    final int type = getItemViewType(position);

                    if (type != 0) {
                        SectionFactory.updateSectionView(getActivity(), type, position, view.getChildAt(i),
                                getItem(position));
                    }
                }
            }
        }

        public void onEditLastSection() {
            // Needs at least one section; with none, count - 1 is -1 and getItem throws
            // IndexOutOfBoundsException.
            int count = getCount();

            onItemClick(mListView, null, count - 1, getItemId(count - 1));
        }

        public void onDeleteSection(int position) {
            // Removes by index only; the caller notifies the list.
            mBlogItemClone.getSections().remove(position);
        }

        @Override
        public int getViewTypeCount() {
            // Types used here reach 10, so 11 are declared; a higher type from SectionFactory
            // would break view recycling.
            return 11;
        }

        @Override
        public int getItemViewType(int position) {
            return SectionFactory.getItemViewType(getItem(position).getSectionClass());
        }

        @Override
        public int getCount() {
            return mBlogItemClone.getSections().size();
        }

        @Override
        public Section getItem(int position) {
            return mBlogItemClone.getSections().get(position);
        }

        public void remove(Object item) {
            mBlogItemClone.getSections().remove(item);
        }

        public void insert(Object item, int to) {
            mBlogItemClone.getSections().add(to, (Section)item);
        }
        
        @Override
        public long getItemId(int position) {
            // The id is the position, so it changes when sections move.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row creation and recycling are delegated to SectionFactory, which also gets the
            // reorder and busy flags.
            final int type = getItemViewType(position);

            return SectionFactory.getSectionView(
                    EditBlogItemFragment.this, 
                    getActivity(), 
                    type, 
                    position, 
                    convertView, 
                    parent, 
                    getItem(position), 
                    mInflater, 
                    mReorder,
                    mBusy);
        }

        private class TitleViewHolder {
            public TextView text;
        }
    }

    public void setDragTouchRange() {
        mListView.getWidth();
    }


    /**
     * Copies the clone over mBlogItem as a non-editing draft and stores it in the web services
     * manager and the database. Throws if the clone cannot be copied, which the dialog turns into
     * a cancelled result.
     */
    public void onSaveAsDraft() throws CloneNotSupportedException {
        mBlogItem = (BlogItem) mBlogItemClone.clone();
        mBlogItem.setStatus(BlogItem.STATUS_DRAFT);
        mBlogItem.setEditing(false);
        // Not on the server as it is now, so a refresh of the drafts keeps it.
        mBlogItem.setPublished(false);
        mWebServicesManager.setBlogItem(mBlogItemPosition, mBlogItem);
        // A new item has no row yet.
        if (mBlogItem.getId() == -1) mDatabaseManager.addBlogItem(mBlogItem);
        else mDatabaseManager.updateBlogItem(mBlogItem);
    }

    public void onEditSection(int position) {
        // Cleared so cancelling the editor of an existing section does not remove the last
        // section.
        mTempCreated = false;
        onItemClick(mListView, null, position, mAdapter.getItemId(position));
    }

    public boolean onLongClickSection(int position) {
        return onItemLongClick(mListView, null, position, mAdapter.getItemId(position));
    }

    public void onDeleteSection(int position) {
        // Marks the change before removing by index and rebinding the list.
        mChanged = true;
        mAdapter.onDeleteSection(position);
        mAdapter.notifyDataSetChanged();
    }

    public static class ContextMenuDialogFragment extends DialogFragment {
        /**
         * A listener cannot go into the argument Bundle, so it is the target fragment, which the
         * fragment manager restores with the dialog.
         */
        private EditBlogItemFragment mListener;

        /**
         * The position goes into the arguments and the fragment becomes the target, so both
         * survive recreation of the dialog.
         */
        public static ContextMenuDialogFragment newInstance(final int position, EditBlogItemFragment listener) {
            Bundle args = new Bundle();
            args.putInt("position", position);

            ContextMenuDialogFragment dialog = new ContextMenuDialogFragment();
            dialog.setArguments(args);
            dialog.setTargetFragment(listener, 0);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mListener = (EditBlogItemFragment) getTargetFragment();
            final int position = getArguments().getInt("position");

            return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_blog_item_section)
                    .setItems(R.array.dialog_blog_item_section_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 edits the section; any other item deletes it.
                            if (which == 0) {
                                if (mListener != null) {
                                    mListener.onEditSection(position);
                                }
                            } else {
                                if (mListener != null) {
                                    mListener.onDeleteSection(position);
                                }
                            }
                        }
                    }).create();
        }
    }

    /**
     * Asks whether to save the changes as a draft or discard them, then leaves the editor.
     */
    public static class SaveAsDraftAlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

        private EditBlogItemFragment mListener;

        /**
         * Uses the platform alert icon and title.
         */
        public static SaveAsDraftAlertDialogFragment newInstance(int messageId, EditBlogItemFragment listener) {
            return newInstance(android.R.drawable.ic_dialog_alert, android.R.string.dialog_alert_title, messageId, listener);
        }

        /**
         * Uses the platform alert icon with the given title.
         */
        public static SaveAsDraftAlertDialogFragment newInstance(int titleId, int messageId, EditBlogItemFragment listener) {
            return newInstance(android.R.drawable.ic_dialog_alert, titleId, messageId, listener);
        }

        public static SaveAsDraftAlertDialogFragment newInstance(int iconId, int titleId, int messageId, EditBlogItemFragment listener) {
            Bundle args = new Bundle();
            args.putInt("iconId", iconId);
            args.putInt("titleId", titleId);
            args.putInt("messageId", messageId);

            SaveAsDraftAlertDialogFragment dialog = new SaveAsDraftAlertDialogFragment();
            dialog.setArguments(args);
            dialog.setTargetFragment(listener, 0);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mListener = (EditBlogItemFragment) getTargetFragment();
            int iconId = getArguments().getInt("iconId");
            int titleId = getArguments().getInt("titleId");
            int messageId = getArguments().getInt("messageId");

            return new AlertDialog.Builder(getActivity()).setIcon(iconId).setTitle(titleId)
                    .setMessage(messageId).setPositiveButton(R.string.dialog_button_save_as_draft, this)
                    .setNegativeButton(R.string.dialog_button_discard_changes, this).create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Stays RESULT_CANCELED for discard or when the draft cannot be copied; only a saved
            // draft gives RESULT_OK.
            int resultCode = Activity.RESULT_CANCELED;
            
            if(which == AlertDialog.BUTTON_POSITIVE) {
                try {
                    if (mListener != null) mListener.onSaveAsDraft();
                    resultCode = Activity.RESULT_OK;
                } catch (CloneNotSupportedException e) {
                }
            }

            // Reads the outer class's static flag: a caller waiting for a result gets the code and
            // the activity finishes; otherwise the timeline opens, clearing the activities above
            // it.
            if (mStartedForResult) {
                getActivity().setResult(resultCode);
                getActivity().finish();
            } else {
                Intent intent = new Intent(getActivity(), OBActivity.class);
                intent.putExtra("com.lanranor.android.extra.timeline", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }
}
