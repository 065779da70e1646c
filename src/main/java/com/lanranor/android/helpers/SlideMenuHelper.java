/*
 * Shows a slide-out menu by drawing a bitmap snapshot of a parent activity's layout inside a menu
 * activity, then sliding that snapshot sideways to uncover the menu underneath while a shadow
 * image moves with it. The static prepare call runs first, in the parent activity. It stores the
 * snapshot, the visible width and the shadow width in static fields that helpers built later read.
 * A menu activity then builds a helper and calls activate to install the layout and build the
 * animations, then open or close to play them. Closing finishes the menu activity and makes the
 * parent's slide menu button clickable again.
 */
package com.lanranor.android.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.lanranor.android.R;
import com.lanranor.android.activities.AbstractActivity;
import com.lanranor.android.activities.MenuActivity;

public class SlideMenuHelper {
	
	private MenuActivity mActivity;
	/**
	 * Shared between the parent activity that calls prepare and every helper built afterwards; the
	 * close animation re-enables its slide menu button.
	 */
	private static AbstractActivity sActivity;
	
	private ImageView mShadow;
	private Animation mShadowStartAnimation;
	private Animation mShadowStopAnimation;
	
	private ImageView mSnapshot;
	private Animation mSnapshotStartAnimation;
	private Animation mSnapshotStopAnimation;
	
	private static final int ANIMATION_DURATION = 400;
	private static int sShadowWidth;
	/**
	 * Stays -1 until prepare has run, so activate and setupAnimations depend on prepare being
	 * called first.
	 */
	private static int sWidth = -1;
	
	private boolean mReverse = false;
	
	private static Bitmap sSnapshot = null;
	
	/**
	 * The view for layoutId must already be laid out, because Bitmap.createBitmap rejects a zero
	 * width or height. Any earlier snapshot is recycled before the new one replaces it.
	 */
	public static void prepare(AbstractActivity activity, int layoutId, int width) {
		
		sActivity = activity;

		if (sSnapshot != null) {
			sSnapshot.recycle();
		}
		View view = activity.findViewById(layoutId);
		sSnapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(sSnapshot);
		view.draw(canvas);
		
		sWidth = width;
		
		// Only the bitmap's width is kept; it is the offset that keeps the shadow just left of the
		// snapshot's edge.
		BitmapDrawable shadow = (BitmapDrawable)activity.getResources().getDrawable(R.drawable.slide_menu_shadow);
		sShadowWidth = shadow.getBitmap().getWidth();
		
	}
	
	public SlideMenuHelper(MenuActivity activity) {
		this(activity, false);
	}
	
	public SlideMenuHelper(MenuActivity activity, boolean reverse) {
		mActivity = activity;
		mReverse = reverse;
	}
	
	public AbstractActivity getParentActivity() {
		return sActivity;
	}
	
	public void activate() {
		
		mActivity.setContentView(R.layout.slide_menu);
		
		mShadow = (ImageView)mActivity.findViewById(R.id.shadow);
		mSnapshot = (ImageView)mActivity.findViewById(R.id.snapshot);
		mSnapshot.setImageBitmap(sSnapshot);
		mSnapshot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				close();
				
			}
		});
		
		
		AbsoluteLayout.LayoutParams shadowParams = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, -sShadowWidth, 0);
		
		mActivity.findViewById(R.id.placeholder).setLayoutParams(shadowParams);
		
		// For example, sWidth 200 gives length 240, the x at which the reverse branch places the
		// placeholder.
		int length = (int) (sWidth * 1.2f);
		
		if (mReverse) {
			AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, length, 0);
			mActivity.findViewById(R.id.placeholder).setLayoutParams(layoutParams);
		}
		else {
			AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0);
			mActivity.findViewById(R.id.placeholder).setLayoutParams(layoutParams);
		}
		
		setupAnimations();
		
	}
	
	public void open() {
		
		mShadow.startAnimation(mShadowStartAnimation);
		mSnapshot.startAnimation(mSnapshotStartAnimation);
		
	}
	
	public void close() {
		
		mShadow.startAnimation(mShadowStopAnimation);
		mSnapshot.startAnimation(mSnapshotStopAnimation);
		
	}
	
	/**
	 * Needs the views found by activate and the static widths from prepare. With a 480 px screen
	 * and sWidth 80, shift is -400, or 400 in reverse. The snapshot then slides right by 400 (left
	 * in reverse), leaving 80 px of it on screen, and the shadow moves the same distance starting
	 * sShadowWidth to its left.
	 */
	private void setupAnimations() {
		
		
		WindowManager windowManager = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
		int width = windowManager.getDefaultDisplay().getWidth();
		final int shift = (mReverse ? -1 : 1) * (sWidth - width);
		
		// para shadow
		
		mShadowStartAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, -sShadowWidth,
				Animation.ABSOLUTE, -shift - sShadowWidth,
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f
		);
		mShadowStartAnimation.setDuration(ANIMATION_DURATION);
		mShadowStartAnimation.setFillAfter(true);
		
		mShadowStopAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, -shift - sShadowWidth,
				Animation.ABSOLUTE, -sShadowWidth,
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f
		);
		mShadowStopAnimation.setDuration(ANIMATION_DURATION);
		mShadowStopAnimation.setFillAfter(true);
		
		// para capture
		
		mSnapshotStartAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, -shift,
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f
		);
		mSnapshotStartAnimation.setDuration(ANIMATION_DURATION);
		mSnapshotStartAnimation.setFillAfter(true);
		
		// Clicks are turned off while the slide runs, so a tap cannot start another animation
		// halfway through.
		mSnapshotStartAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {

				mSnapshot.setClickable(false);
				mActivity.setClickable(false);
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				// A TranslateAnimation moves only the drawing, so the layout position is set to
				// -shift as well; otherwise the click area would stay at x 0 and taps on the
				// visible strip would miss close.
				mSnapshot.setAnimation(null);
				AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, -shift, 0);
				mSnapshot.setLayoutParams(layoutParams);
				mSnapshot.setClickable(true);
				mActivity.setClickable(true);
				
			}
		});
		
		// Runs from the snapshot's new layout position at -shift back by shift, so it ends at x 0
		// where the snapshot started.
		mSnapshotStopAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, shift,
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f
		);
		mSnapshotStopAnimation.setDuration(ANIMATION_DURATION);
		mSnapshotStopAnimation.setFillAfter(true);
		
		mSnapshotStopAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {

				mSnapshot.setClickable(false);
				mActivity.setClickable(false);
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				mActivity.finish();
				// Passing 0 for both animations suppresses the window transition, so the parent
				// activity shows without a second animation after the slide.
				mActivity.overridePendingTransition(0, 0);
				
				sActivity.setSlideMenuButtonClickable(true);
				
				mSnapshot.setClickable(true);
				
			}
		});
		
	}
	
	
}
