package com.zennevia.dispho.adpter;

import android.hardware.Camera.Size;

/** One row of the ratio dialog: a camera size, its ratio label and whether it is the current one. */
public class NavDrawerItem {
	private final Size mSize;
	private final boolean mCurrent;
	private final String mLabel;

	public NavDrawerItem(Size size, boolean current, String label) {
		mSize = size;
		mCurrent = current;
		mLabel = label;
	}

	/** "WxH(label)", e.g. "1920x1080(16:9)": the form in which MainActivity stores a size. */
	public String getTitle() {
		// The label must carry its own parentheses, such as "(16:9)"; none are added here.
		return mSize.width + "x" + mSize.height + mLabel;
	}

	public Size getmSize() {
		return mSize;
	}

	public boolean isCurrent() {
		return mCurrent;
	}
}
