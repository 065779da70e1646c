package com.lanranor.android;

import android.app.Activity;
import android.graphics.Point;

public class UIUtils {

	/**
	 * @return the size of the display in pixels.
	 */
	public static Point getDisplaySize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}
}
