/*
 * Tests the two touch-screen drawing activities by reading the draw history of their private
 * canvases. screen opens the activity through its menu row and returns the custom view set as its
 * content. touch dispatches one synthetic event, and layer fetches a named Canvas field by
 * reflection and wraps it in its shadow. Each draw call is recorded in order, so the assertions
 * index circles, lines and rects by the order in which they were drawn.
 */
package com.sec.android.app.selftestmode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowCanvas.CirclePaintHistoryEvent;
import org.robolectric.shadows.ShadowCanvas.LinePaintHistoryEvent;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TouchScreenTest {
    /**
     * The same magenta that the grid uses to fill cells.
     */
    private static final int MAGENTA = Color.rgb(255, 0, 255);

    private static View screen(Class<? extends Activity> test, int row) {
        Activity activity = Robolectric.buildActivity(test, MenuRows.tap(row)).setup().get();
        // setContentView places the custom view as the first child of the content frame.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** What was drawn on one of the view's layers. */
    private static ShadowCanvas layer(View view, String canvas) {
        // The shadow records every draw call made on that canvas, so the tests can index them
        // afterwards.
        return shadowOf((Canvas) ReflectionHelpers.getField(view, canvas));
    }

    private static void assertCircle(CirclePaintHistoryEvent circle, float x, float y, int color) {
        assertEquals(x, circle.centerX, 0);
        assertEquals(y, circle.centerY, 0);
        // Every dot has a radius of 70.
        assertEquals(70, circle.radius, 0);
        assertEquals(color, circle.paint.getColor());
    }

    private static void assertLine(LinePaintHistoryEvent line, float... ends) {
        assertEquals(ends[0], line.startX, 0);
        assertEquals(ends[1], line.startY, 0);
        assertEquals(ends[2], line.stopX, 0);
        assertEquals(ends[3], line.stopY, 0);
    }

    @Test
    public void dotFollowsTheTouchAndLeavesACross() {
        // Down draws a translucent dot. Move first erases the old dot with white and then draws
        // the new one. Up erases the last dot and draws a cross on a separate layer.
        View view = screen(TspDotModeTest.class, 6);
        ShadowCanvas circles = layer(view, "mCircleCanvas");
        int translucent = Color.argb(100, 255, 0, 255);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        assertCircle(circles.getDrawnCircle(0), 100, 100, translucent);

        touch(view, MotionEvent.ACTION_MOVE, 200, 300);
        assertCircle(circles.getDrawnCircle(1), 100, 100, Color.WHITE);
        assertCircle(circles.getDrawnCircle(2), 200, 300, translucent);

        touch(view, MotionEvent.ACTION_UP, 200, 300);
        // Four circles in all: one for down, two for move and one for up.
        assertEquals(4, circles.getCirclePaintHistoryCount());
        assertCircle(circles.getDrawnCircle(3), 200, 300, Color.WHITE);
        ShadowCanvas cross = layer(view, "mCrossCanvas");
        assertEquals(2, cross.getLinePaintHistoryCount());
        // The cross has two 20-pixel diagonals centred on the release point: (190, 290)–(210, 310)
        // and (190, 310)–(210, 290).
        assertLine(cross.getDrawnLine(0), 190, 290, 210, 310);
        assertLine(cross.getDrawnLine(1), 190, 310, 210, 290);
        assertEquals(MAGENTA, cross.getDrawnLine(0).paint.getColor());
    }

    @Test
    public void gridFillsTheCellsThatATouchGoesThrough() {
        View view = screen(TspGridModeTest.class, 7);
        ShadowCanvas grid = layer(view, "mGridCanvas");
        int height = view.getContext().getResources().getDisplayMetrics().heightPixels;
        assertLine(grid.getDrawnLine(1), 60, 0, 60, height);
        assertEquals(0, grid.getRectPaintHistoryCount());

        // (30, 30) falls in cell (0, 0), giving the rect 1, 1, 60, 60. (90, 130) gives 90 / 60 = 1
        // → 60 and 130 / 60 = 2 → 120, so the rect is 61, 121, 120, 180.
        touch(view, MotionEvent.ACTION_DOWN, 30, 30);
        touch(view, MotionEvent.ACTION_MOVE, 90, 130);
        assertEquals(2, grid.getRectPaintHistoryCount());
        assertEquals(new RectF(1, 1, 60, 60), grid.getDrawnRect(0).rect);
        assertEquals(new RectF(61, 121, 120, 180), grid.getDrawnRect(1).rect);
        assertEquals(MAGENTA, grid.getDrawnRect(1).paint.getColor());
    }
}
