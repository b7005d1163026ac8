package com.sec.android.app.selftestmode.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A preview surface that keeps the aspect ratio last set, fitting inside the space it is given.
 */
public class VideoPreview extends SurfaceView {

	private float mAspectRatio = 0;

	public VideoPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAspectRatio(int width, int height) {
		float ratio = (float) width / height;
		if (ratio != mAspectRatio) {
			mAspectRatio = ratio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mAspectRatio > 0) {
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			// The side that is too long for the ratio is shortened.
			if (width > height * mAspectRatio) {
				width = (int) (height * mAspectRatio);
			} else {
				height = (int) (width / mAspectRatio);
			}
			setMeasuredDimension(width, height);
		}
	}
}
