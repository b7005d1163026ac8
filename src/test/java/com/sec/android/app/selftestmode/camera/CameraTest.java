/*
 * Robolectric tests that drive the Camera activity the way the device host would: through its
 * preview surface, shutter touches, hardware keys, the device's error callback and a stop
 * broadcast. They then check the activity's result, the picture stored through the content
 * resolver, the broadcasts it sent and the device zoom. Every test calls start first, because it
 * fills the shared camera field that all the helpers read. The main looper moves only when a test
 * calls idle, so device callbacks posted to it, and any timed messages, run only at those points.
 */
package com.sec.android.app.selftestmode.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ZoomButtonsController;

import com.sec.android.app.selftestmode.MenuRows;
import com.sec.android.app.selftestmode.R;
import com.sec.android.app.selftestmode.SelfTestListAdapter;
import com.sec.android.seccamera.SecCamera;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowZoomButtonsController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.ShadowZoomButtons.class)
public class CameraTest {
    /** Robolectric's zoom buttons have no controls to set a speed on; the host's part. */
    @Implements(ZoomButtonsController.class)
    public static class ShadowZoomButtons extends ShadowZoomButtonsController {
        @Implementation
        protected void setZoomSpeed(long speed) {
        }
    }

    /**
     * Set by start and read by every helper below, so no helper may be used before start.
     */
    private Camera camera;

    /** Starts the camera, then plays the host: the preview surface appears with its size. */
    private Camera start(Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible, so the
        // preview view exists before its holder is looked up.
        camera = Robolectric.buildActivity(Camera.class, intent).setup().get();
        SurfaceHolder holder = ((SurfaceView) camera.findViewById(R.id.camera_preview)).getHolder();
        // surfaceCreated must come before surfaceChanged, the order in which a real surface
        // reports itself; the 480 by 800 size is a portrait screen.
        camera.surfaceCreated(holder);
        camera.surfaceChanged(holder, PixelFormat.OPAQUE, 480, 800);
        return camera;
    }

    private static void idle(long millis) {
        // idleFor moves the paused main-looper clock forward by millis and runs every message due
        // by then; idle(0) runs only what is already due, such as callbacks the device has just
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The first broadcast sent with the action, or null. */
    private static Intent broadcast(String action) {
        // Broadcasts are listed in the order the application sent them, so an action sent twice is
        // matched at its first send.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                return sent;
            }
        }
        return null;
    }

    private void touchShutter(int action) {
        // The touch is at (1, 1) in the button's own coordinates, with down and event times of
        // zero.
        camera.findViewById(R.id.shutter_button)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    private void key(int action, int code) {
        // Keys go through the activity's dispatchKeyEvent, so its own key handling sees them as
        // hardware keys with a repeat count of zero.
        camera.dispatchKeyEvent(new KeyEvent(action, code));
    }

    private void assertPicture() {
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // A missing capture_data extra would throw a NullPointerException at jpeg.length rather
        // than fail an assertion.
        byte[] jpeg = shadowOf(camera).getResultIntent().getByteArrayExtra("capture_data");
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(640, picture.getWidth());
        assertEquals(480, picture.getHeight());
    }

    private String zoom() {
        // getParameters is read from the device held in mCameraDevice, and its private map is then
        // read directly because the parameters expose no getter for the zoom.
        SecCamera.Parameters params =
                ((SecCamera) ReflectionHelpers.getField(camera, "mCameraDevice")).getParameters();
        // Zoom is stored as a string in that map, so the tests compare it with "0", "2" and so on,
        // not with ints.
        return ((Map<String, String>) ReflectionHelpers.getField(params, "mMap")).get("zoom");
    }

    @Test
    public void rearCameraFocusesAndStoresThePicture() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        Uri row = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // The resolver's first insert gets id 1, so bytes that Camera writes to the inserted row
        // land in stored; the NEW_PICTURE check below confirms that row.
        shadowOf(resolver).registerOutputStream(row, stored);
        start(MenuRows.tap(4));
        // A second of looper time passes before the shutter is touched, so whatever Camera
        // schedules after start-up has already run.
        idle(1000);

        touchShutter(MotionEvent.ACTION_DOWN);
        // Pressing the shutter asks for autofocus; idle(0) delivers the posted focus result, after
        // which the focus rectangle must be half-transparent green (alpha 128).
        idle(0);
        View focus = camera.findViewById(R.id.focus_rectangle);
        assertEquals(Color.argb(128, 0, 255, 0), ((ColorDrawable) focus.getBackground()).getColor());
        touchShutter(MotionEvent.ACTION_UP);
        // Releasing the shutter takes the picture; idle(0) runs the posted shutter, raw and JPEG
        // callbacks, in that order.
        idle(0);

        assertPicture();
        assertEquals(1, shadowOf(resolver).getInsertStatements().size());
        InsertStatement insert = shadowOf(resolver).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        // The title must be a four-digit year, then two-digit month and day, then hours, minutes
        // and seconds separated by dots, ending in .jpg.
        assertTrue(insert.getContentValues().getAsString(MediaStore.Images.Media.TITLE)
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d\\.jpg"));
        byte[] jpeg = shadowOf(camera).getResultIntent().getByteArrayExtra("capture_data");
        // The JPEG that is returned to the caller and the one written to storage must be the same
        // bytes.
        assertArrayEquals(jpeg, stored.toByteArray());
        assertEquals(row, broadcast("com.android.camera.NEW_PICTURE").getData());

        // CAMERA_GOOD is looked for only after two more seconds of looper time.
        idle(2000);
        assertNotNull(broadcast("com.android.samsungtest.CAMERA_GOOD"));
    }

    @Test
    public void frontCameraHidesTheShutterAndSnapsOnVolumeDown() {
        start(MenuRows.call(SelfTestListAdapter.VT_CAMERA_TEST));
        // VT_CAMERA_TEST opens the front camera, id 1; -1 would mean the extra was never set.
        assertEquals(1, camera.getIntent().getIntExtra("camera_id", -1));
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.shutter_button).getVisibility());

        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        idle(0);
        assertPicture();
    }

    @Test
    public void volumeKeysStepTheRearZoomWithinItsRange() {
        start(MenuRows.tap(4));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Volume up at zoom 0 stays at 0, the lower bound.
        assertEquals("0", zoom());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // Each volume down raises the zoom by one: 0, then 1, then 2.
        assertEquals("2", zoom());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Volume up steps back down, from 2 to 1.
        assertEquals("1", zoom());
        for (int i = 0; i < 40; i++) {
            key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        // Forty downs from 1 would reach 41, but the zoom stops at 30, the device's maximum.
        assertEquals("30", zoom());
    }

    @Test
    public void deviceErrorShowsThePopupAndCancels() {
        start(MenuRows.tap(4));
        SecCamera device = ReflectionHelpers.getField(camera, "mCameraDevice");
        // The error callback Camera registered on the device is taken out and called directly.
        SecCamera.ErrorCallback onError = ReflectionHelpers.getField(device, "mErrorCallback");
        onError.onError(0, device);
        // Error code 0 must not raise a popup.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        onError.onError(100, device);
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertEquals(camera.getString(R.string.camera_fail),
                shadowOf(popup).getMessage().toString());
        assertNotNull(broadcast("com.android.samsungtest.CAMERA_BAD"));
        idle(2000);
        // After an error, CAMERA_GOOD must not be sent, even once two seconds have passed.
        assertNull(broadcast("com.android.samsungtest.CAMERA_GOOD"));

        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void remoteStopFinishesTheCamera() {
        start(MenuRows.tap(4));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.samsungtest.CameraStop"));
        // The receiver runs on the main looper, so the broadcast takes effect only after idle(0).
        idle(0);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void backKeyLeavesWithResultOk() {
        start(MenuRows.tap(4));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void omissionTestLeavesOnlyOnASecondBackWithinTwoSeconds() {
        // The extra key is spelled as the activity reads it.
        start(MenuRows.tap(4).putExtra("ommision_test", true));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Back presses land at 0, 2000 and 3000 ms. A gap of exactly two seconds does not count as
        // a second press, but the later gap of one second does.
        idle(2000);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertFalse(camera.isFinishing());

        idle(1000);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void snapWhileFocusingWaitsForTheFocus() {
        start(MenuRows.tap(4));
        idle(1000);
        ShutterButton shutter = camera.findViewById(R.id.shutter_button);
        // Marking the button pressed before the click sends the click down the path that waits for
        // focus, so no result exists until the looper delivers the focus result.
        shutter.setPressed(true);
        shutter.performClick();
        assertNull(shadowOf(camera).getResultIntent());

        idle(0);
        assertPicture();
    }

    @Test
    public void picturesRemainingFollowsTheStorage() {
        start(MenuRows.tap(4));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With the storage removed, the count is -1 rather than zero.
        assertEquals(-1, camera.calculatePicturesRemaining());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The three numbers are total, free and available block counts for the external storage
        // directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1000000,
                1000000);
        assertEquals(2048, camera.calculatePicturesRemaining());
    }
}
