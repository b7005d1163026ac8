package com.sec.android.app.selftestmode.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that reports a press as focus on, its release as focus off and a click as a shot.
 */
public class ShutterButton extends Button {

	public interface OnShutterButtonListener {
		void onShutterButtonFocus(ShutterButton button, boolean pressed);

		void onShutterButtonClick(ShutterButton button);
	}

	private OnShutterButtonListener mListener;

	public ShutterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnShutterButtonListener(OnShutterButtonListener listener) {
		mListener = listener;
	}

	@Override
	public void setPressed(boolean pressed) {
		// Only a change of the pressed state is reported.
		boolean changed = pressed != isPressed();
		super.setPressed(pressed);
		if (changed && mListener != null) {
			mListener.onShutterButtonFocus(this, pressed);
		}
	}

	@Override
	public boolean performClick() {
		boolean result = super.performClick();
		if (mListener != null) {
			mListener.onShutterButtonClick(this);
		}
		return result;
	}
}
