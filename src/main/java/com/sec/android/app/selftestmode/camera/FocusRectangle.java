package com.sec.android.app.selftestmode.camera;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the focus state as a plain square: white while focusing, green on success, red on
 * failure, and nothing once cleared.
 */
public class FocusRectangle extends View {

	public FocusRectangle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showStart() {
		setBackgroundColor(Color.argb(128, 255, 255, 255));
	}

	public void showSuccess() {
		setBackgroundColor(Color.argb(128, 0, 255, 0));
	}

	public void showFail() {
		setBackgroundColor(Color.argb(128, 255, 0, 0));
	}

	public void clear() {
		setBackgroundColor(Color.TRANSPARENT);
	}
}
