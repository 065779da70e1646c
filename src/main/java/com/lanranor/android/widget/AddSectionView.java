/*
 * Inflates a layout of six section buttons into this frame and turns a tap on any of them into a
 * section type string for an optional listener. Each constructor runs init, which makes this view
 * the click listener of every button. onClick maps the tapped view's id to "map", "link", "text",
 * "quote", "video" or "images" and forwards it. setListener can be called at any time, and taps
 * made before it are dropped.
 */
package com.lanranor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lanranor.android.R;

public class AddSectionView extends FrameLayout implements View.OnClickListener {

    private AddSectionListener mListener;

    public void setListener(AddSectionListener listener) {
        mListener = listener;
    }

    public AddSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AddSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public AddSectionView(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this view as the root, the layout's children are attached to it, so the returned
        // view is this frame and the id lookups below search its subtree.
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.add_section, this);

        layout.findViewById(R.id.btn_map_section).setOnClickListener(this);
        layout.findViewById(R.id.btn_link_section).setOnClickListener(this);
        layout.findViewById(R.id.btn_text_section).setOnClickListener(this);
        layout.findViewById(R.id.btn_quote_section).setOnClickListener(this);

        layout.findViewById(R.id.btn_video_section).setOnClickListener(this);
        layout.findViewById(R.id.btn_images_section).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // An id outside the six buttons leaves type null, and null is still forwarded to the
        // listener.
        String type = null;
        if (v.getId() == R.id.btn_map_section) {
            type = "map";
        } else if (v.getId() == R.id.btn_link_section) {
            type = "link";
        } else if (v.getId() == R.id.btn_text_section) {
            type = "text";
        } else if (v.getId() == R.id.btn_quote_section) {
            type = "quote";
        } else if (v.getId() == R.id.btn_video_section) {
            type = "video";
        } else if (v.getId() == R.id.btn_images_section) {
            type = "images";
        }

        // Without a listener the tap has no effect.
        if (mListener != null) {
            mListener.onCreateSection(type);
        }
    }

    public interface AddSectionListener {
        void onCreateSection(String type);
    }

}
