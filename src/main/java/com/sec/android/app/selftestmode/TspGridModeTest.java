/*
 * Shows a full-screen white grid of 60-pixel cells and paints magenta into each cell where a touch
 * lands or moves. The view draws the grid once, in its constructor, into an off-screen bitmap the
 * size of the default display. Each down or move event draws into that same bitmap and then
 * invalidates only the touched cell. onDraw just copies the bitmap to the screen, so filled cells
 * stay filled until the activity is recreated.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * The screen is divided into a grid of cells drawn with lines. Each cell that a touch goes down in
 * or moves through is filled.
 */
public class TspGridModeTest extends Activity {

    /**
     * Cell side in pixels, used both to space the grid lines and to find the cell under a touch,
     * so the two always agree.
     */
    private int mCellSize = 60;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new MyView(this));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public class MyView extends View {

        /**
         * Field initializers run before the constructor body, so the bitmap and its canvas exist
         * by the time the grid is drawn. The size comes from the display, not from the view's
         * laid-out size.
         */
        private int mScreenWidth =  TspGridModeTest.this.getWindowManager().getDefaultDisplay().getWidth();
        private int mScreenHeight = TspGridModeTest.this.getWindowManager().getDefaultDisplay().getHeight();
        /**
         * The bitmap persists between frames, so it keeps every cell that has been filled.
         */
        private Bitmap mGridBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.ARGB_8888);
        private Canvas mGridCanvas = new Canvas(mGridBitmap);

        public MyView(Context context) {
            super(context);
            mGridCanvas.drawColor(Color.WHITE);
            Paint linePaint = new Paint();
            linePaint.setColor(Color.BLACK);
            // The bound is inclusive, so a width of 720 gives lines at 0, 60, …, 720, which is 13
            // lines.
            for (int x = 0; x <= mScreenWidth; x += mCellSize) {
                mGridCanvas.drawLine(x, 0, x, mScreenHeight, linePaint);
            }
            for (int y = 0; y <= mScreenHeight; y += mCellSize) {
                mGridCanvas.drawLine(0, y, mScreenWidth, y, linePaint);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(mGridBitmap, 0, 0, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only down and move fill a cell; every other action is consumed without drawing.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN :
                case MotionEvent.ACTION_MOVE :
                    fillCell(event.getX(), event.getY());
                    break;
            }
            // Returning true for ACTION_DOWN is what makes the view receive the MOVE events that
            // follow.
            return true;
        }

        private void fillCell(float x, float y) {
            // Integer division floors to the cell's origin: x = 90.7 gives 90 / 60 = 1, and 1 × 60
            // = 60.
            int left = (int)x / mCellSize * mCellSize;
            int top = (int)y / mCellSize * mCellSize;
            Paint cellPaint = new Paint();
            cellPaint.setColor(Color.rgb(255, 0, 255));
            // The fill starts 1 px inside the cell so the grid lines stay visible.
            mGridCanvas.drawRect(left + 1, top + 1, left + mCellSize, top + mCellSize, cellPaint);
            // Redraw is limited to this cell plus one pixel on the right and bottom edges.
            invalidate(new Rect(left, top, left + mCellSize + 1, top + mCellSize + 1));
        }
    }
}
