/*
 * Inflates the share_post_view layout into this frame and wires the share_fb, share_twitter and
 * share_mail icons to one shared click handler. Each click toggles that icon's selected state,
 * untints it when selected or tints it gray5 when not, then reports its view id and new state to
 * the optional listener. Every constructor runs init, so the icons are wired however the view is
 * created.
 */
package com.lanranor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanranor.android.R;

public class SharePostView extends FrameLayout {
	
	private ImageView mFb;
	private ImageView mTwitter;
	private ImageView mMail;
		
	private OnShareListener mListener;
	
	private OnClickListener mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			v.setSelected(!v.isSelected());
			boolean selected = v.isSelected();

			// A filter color of 0 is fully transparent, so a selected icon shows its own colors.
			if(selected)
				((ImageView)v).setColorFilter(0);
			else
				((ImageView)v).setColorFilter(getResources().getColor(R.color.gray5));
			
			// Selection and tint change even with no listener, and a listener set later only sees
			// later clicks.
			if(mListener != null)
				mListener.onShare(v.getId(), selected);
		}
	};
	
	public SharePostView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SharePostView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SharePostView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this as the root, the layout is attached to this view and this view is returned, so
		// the lookups below search its children.
		FrameLayout layout = (FrameLayout)inflater.inflate(R.layout.share_post_view, this);
		
		mFb = (ImageView)layout.findViewById(R.id.share_fb);
		mTwitter = (ImageView)layout.findViewById(R.id.share_twitter);
		mMail = (ImageView)layout.findViewById(R.id.share_mail);
		
		mFb.setOnClickListener(mOnClickListener);
		mTwitter.setOnClickListener(mOnClickListener);
		mMail.setOnClickListener(mOnClickListener);
	}
	
	public void setListener(OnShareListener listener) {
		this.mListener = listener;
	}
	
	public interface OnShareListener {
		public void onShare(int viewId, boolean selected);
	}
}
