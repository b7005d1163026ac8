/*
 * Touch-screen test that draws a translucent magenta circle under the finger while it is down and
 * leaves a small cross where it is lifted. MyView keeps two full-screen bitmaps. Circles go on a
 * white layer and are erased by painting white over them. Crosses go on a separate transparent
 * layer drawn on top in onDraw, so erasing a circle never removes a cross. Each touch updates one
 * bitmap and invalidates only the area around the point. The screen is kept on while the test
 * runs.
 */
package com.sec.android.app.selftestmode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class TspDotModeTest extends Activity {

    private final String TAG = "TspDotModeTest";
    /**
     * Circle radius in pixels. The cross is mCrossSize long on each axis, so each stroke spans ±10
     * around the touch point.
     */
    private int mCircleSize = 70;
    private int mCrossSize = 20;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new MyView(this));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    public class MyView extends View {
        
        private float mTouchedX = 0;
        private float mTouchedY = 0;
        /**
         * Field initializers run in order before the constructor body, so the width and height
         * must come before the bitmap that uses them.
         */
        private int mScreenWidth =  TspDotModeTest.this.getWindowManager().getDefaultDisplay().getWidth();
        private int mScreenHeight = TspDotModeTest.this.getWindowManager().getDefaultDisplay().getHeight();
        private Bitmap mCircleBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.ARGB_8888);
        private Canvas mCircleCanvas = new Canvas(mCircleBitmap);
        private Bitmap mCrossBitmap;
        private Canvas mCrossCanvas;
        private boolean isTouchDown;

        public MyView(Context context) {
            super(context);
            // The white fill is what makes erasing by painting a white circle restore the
            // background.
            mCircleCanvas.drawColor(Color.WHITE);
            mCrossBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.ARGB_8888);
            mCrossCanvas = new Canvas(mCrossBitmap);
            isTouchDown = false;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(mCircleBitmap, 0, 0, null);
            canvas.drawBitmap(mCrossBitmap, 0, 0, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN :
                    mTouchedX = event.getX();
                    mTouchedY = event.getY();
                    drawCircle(mTouchedX, mTouchedY, false);
                    isTouchDown = true;
                    break;

                case MotionEvent.ACTION_UP :
                    // The flag ignores UP and MOVE events that arrive without a prior DOWN.
                    if (isTouchDown) {
                        // The circle at the last position is erased first, then the cross is drawn
                        // at the lift point.
                        drawCircle(mTouchedX, mTouchedY, true);
                        mTouchedX = event.getX();
                        mTouchedY = event.getY();
                        drawCross(mTouchedX, mTouchedY);
                        isTouchDown = false;
                    }
                    break;

                case MotionEvent.ACTION_MOVE :
                    if (isTouchDown) {
                        // Erasing before redrawing leaves only one circle at a time. The opaque
                        // white disc fully covers the translucent one it replaces.
                        drawCircle(mTouchedX, mTouchedY, true); // erase present circle
                        mTouchedX = event.getX(); // get coordinate for new circle
                        mTouchedY = event.getY();
                        drawCircle(mTouchedX, mTouchedY, false); // draw new circle
                        isTouchDown = true;
                    }
                    break;
            }
            return true;
        }

        private void drawCircle(float x, float y, boolean isErase) {
            Log.i(TAG,"drawCicle : " + x + " , " + y);
            Paint circlePaint = new Paint();
            if (isErase) {
                circlePaint.setColor(Color.WHITE);
            } else {
                // Alpha 100 of 255 makes the circle translucent.
                circlePaint.setARGB(100, 255, 0, 255);
            }
            mCircleCanvas.drawCircle(x, y, mCircleSize, circlePaint);
            // The rectangle is one pixel wider than the radius on every side. For x=200 and y=300
            // it spans from (129, 229) to (271, 371).
            invalidate(new Rect((int)x - mCircleSize - 1, (int)y - mCircleSize - 1,
                    (int)x + mCircleSize + 1, (int)y + mCircleSize + 1));
        }
        
        private void drawCross(float x, float y) {
            Paint crossPaint = new Paint();
            crossPaint.setColor(Color.rgb(255, 0, 255));
            int halfSize = mCrossSize / 2;
            mCrossCanvas.drawLine(x - halfSize, y - halfSize, x + halfSize, y + halfSize, crossPaint);
            mCrossCanvas.drawLine(x - halfSize, y + halfSize, x + halfSize, y - halfSize, crossPaint);
            // Reuses the circle-sized rectangle, which covers the ±10 cross with room to spare.
            invalidate(new Rect((int)x - mCircleSize - 1, (int)y - mCircleSize - 1,
                    (int)x + mCircleSize + 1, (int)y + mCircleSize + 1));
        }
    }
}
