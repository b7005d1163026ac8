package com.sec.android.app.selftestmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchScreenTest {
    private static final int MAGENTA = Color.rgb(255, 0, 255);

    private static View screen(Class<? extends Activity> test, int row) {
        Activity activity = Robolectric.buildActivity(test, MenuRows.tap(row)).setup().get();
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static int pixel(View view, String layer, int x, int y) {
        return ((Bitmap) ReflectionHelpers.getField(view, layer)).getPixel(x, y);
    }

    @Test
    public void dotFollowsTheTouchAndLeavesACross() {
        View view = screen(TspDotModeTest.class, 6);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        int circle = pixel(view, "mCircleBitmap", 100, 100);
        assertEquals(255, Color.red(circle));
        assertEquals(255, Color.blue(circle));
        assertEquals(155, Color.green(circle), 2);

        touch(view, MotionEvent.ACTION_MOVE, 200, 300);
        assertEquals(Color.WHITE, pixel(view, "mCircleBitmap", 100, 100));
        assertEquals(circle, pixel(view, "mCircleBitmap", 200, 300));

        touch(view, MotionEvent.ACTION_UP, 200, 300);
        assertEquals(Color.WHITE, pixel(view, "mCircleBitmap", 200, 300));
        assertEquals(MAGENTA, pixel(view, "mCrossBitmap", 200, 300));
        assertEquals(MAGENTA, pixel(view, "mCrossBitmap", 195, 295));
        assertEquals(MAGENTA, pixel(view, "mCrossBitmap", 205, 294));
        assertEquals(0, pixel(view, "mCrossBitmap", 100, 100));
    }

    @Test
    public void gridFillsTheCellsThatATouchGoesThrough() {
        View view = screen(TspGridModeTest.class, 7);
        int line = pixel(view, "mGridBitmap", 60, 30);
        assertNotEquals(Color.WHITE, line);
        assertEquals(line, pixel(view, "mGridBitmap", 30, 60));
        assertEquals(Color.WHITE, pixel(view, "mGridBitmap", 30, 30));

        touch(view, MotionEvent.ACTION_DOWN, 30, 30);
        touch(view, MotionEvent.ACTION_MOVE, 90, 30);
        assertEquals(MAGENTA, pixel(view, "mGridBitmap", 30, 30));
        assertEquals(MAGENTA, pixel(view, "mGridBitmap", 119, 59));
        assertEquals(line, pixel(view, "mGridBitmap", 60, 30));
        assertEquals(Color.WHITE, pixel(view, "mGridBitmap", 150, 30));
        assertEquals(Color.WHITE, pixel(view, "mGridBitmap", 30, 90));
    }
}
