/*
 * Tests the sensor activities by feeding them shadow sensor events. It checks the accelerometer's
 * direction image, the proximity test's near and far display, and the light sensor's dark
 * threshold, which depends on system properties. start registers a shadow sensor of the given type
 * before building the activity, so the activity finds it when it registers its listener. read
 * delivers one event to the listeners registered at that moment, and the view helpers read back
 * what the activity shows.
 */
package com.sec.android.app.selftestmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class SensorJobTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowSensorManager sensors =
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    private final ShadowVibrator vibrator =
            shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    private Sensor sensor;
    /**
     * A second start in the same test replaces both fields, so every helper then reads the new
     * activity.
     */
    private ActivityController<? extends Activity> controller;
    private Activity test;

    private void start(int type, Class<? extends Activity> activity, Intent intent) {
        // The sensor must be registered before the activity is built, because the activity looks
        // it up during setup.
        sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        controller = Robolectric.buildActivity(activity, intent).setup();
        test = controller.get();
    }

    private void read(float... values) {
        // Only listeners registered at this moment receive the event, so a reading sent while the
        // activity is paused reaches none.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    private int image() {
        ImageView view = test.findViewById(R.id.acc_imageview);
        // getCreatedFromResId gives the drawable resource behind the ImageView's background, which
        // is compared with R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private int background() {
        return ((ColorDrawable) test.findViewById(R.id.background_layout).getBackground()).getColor();
    }

    private String info() {
        return ((TextView) test.findViewById(R.id.info)).getText().toString();
    }

    private void assertDark(boolean dark) {
        // Dark means the R.color.working background, the R.string.zero text and a running
        // vibrator. Not dark means a black background, R.string.one and no vibration.
        int color = dark ? R.color.working : R.color.black;
        assertEquals(test.getColor(color), background());
        assertEquals(test.getString(dark ? R.string.zero : R.string.one), info());
        assertEquals(dark, vibrator.isVibrating());
    }

    @Test
    public void accelerometerShowsTheTiltInFourDirections() {
        start(Sensor.TYPE_ACCELEROMETER, AccelerometerSensorTest.class, MenuRows.tap(8));
        // Before any reading, the image points up.
        assertEquals(R.drawable.acc_sensor_up, image());
        // x = 3 gives right, x = −3 gives left and y = −3 gives down; z stays at 9 throughout.
        read(3, 0, 9);
        assertEquals(R.drawable.acc_sensor_right, image());
        read(-3, 0, 9);
        assertEquals(R.drawable.acc_sensor_left, image());
        read(0, -3, 9);
        assertEquals(R.drawable.acc_sensor_down, image());
        // A tie goes to the y axis.
        read(3, 3, 9);
        assertEquals(R.drawable.acc_sensor_up, image());
    }

    @Test
    public void accelerometerIgnoresTiltsUnderTheThreshold() {
        start(Sensor.TYPE_ACCELEROMETER, AccelerometerSensorTest.class, MenuRows.tap(8));
        // A tilt of −1.5 leaves the image at up, while −1.7 switches it to left, so the threshold
        // lies between 1.5 and 1.7 in magnitude.
        read(-1.5f, 0, 9);
        assertEquals(R.drawable.acc_sensor_up, image());
        read(-1.7f, 0, 9);
        assertEquals(R.drawable.acc_sensor_left, image());
    }

    @Test
    public void proximityShowsNearAndFar() {
        start(Sensor.TYPE_PROXIMITY, ProximityTest.class, MenuRows.tap(9));
        // A reading of 0.5 counts as near: working colour and text, and a vibration whose second
        // pattern entry is 5000.
        read(0.5f);
        assertEquals(test.getColor(R.color.working), background());
        assertEquals(test.getString(R.string.working), info());
        assertTrue(vibrator.isVibrating());
        assertEquals(5000, vibrator.getPattern()[1]);

        // A reading of 5 counts as far: black background, release text in the release colour, and
        // the vibration stopped.
        read(5);
        assertEquals(test.getColor(R.color.black), background());
        assertEquals(test.getString(R.string.release), info());
        assertEquals(test.getColor(R.color.release),
                ((TextView) test.findViewById(R.id.info)).getCurrentTextColor());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void sensorTestsReadAgainAfterAPause() {
        start(Sensor.TYPE_PROXIMITY, ProximityTest.class, MenuRows.tap(9));
        // After pause and resume the activity still reacts to readings, so it registers its
        // listener again on resume.
        controller.pause().resume();
        read(0);
        assertEquals(test.getString(R.string.working), info());
        controller.pause();

        // The light sensor test has no menu row, so it is started through SelfTestMode's public
        // call. The proximity activity was paused first.
        start(Sensor.TYPE_LIGHT, LightSensorTest.class,
                MenuRows.call(SelfTestListAdapter.LIGHT_SENSOR_TEST));
        // The dark reading starts the vibration and pausing stops it. After resume, a fresh
        // reading makes the activity dark again.
        read(5);
        controller.pause();
        assertFalse(vibrator.isVibrating());
        controller.resume();
        read(5);
        assertDark(true);
    }

    @Test
    public void lightSensorThreeLevelsTurnDarkBelowTen() {
        start(Sensor.TYPE_LIGHT, LightSensorTest.class,
                MenuRows.call(SelfTestListAdapter.LIGHT_SENSOR_TEST));
        // 9.9 is dark and 10 is not, so the boundary is strictly below 10.
        read(9.9f);
        assertDark(true);
        read(10);
        assertDark(false);
    }

    @Test
    public void lightSensorFiveLevelModelsTurnDarkUpToFifteen() {
        // The property is overridden before the activity starts because the threshold is chosen
        // then. With this model, 15 is dark and 16 is not.
        ShadowSystemProperties.override("ro.product.model", "SHV-E210S");
        start(Sensor.TYPE_LIGHT, LightSensorTest.class,
                MenuRows.call(SelfTestListAdapter.LIGHT_SENSOR_TEST));
        read(15);
        assertDark(true);
        read(16);
        assertDark(false);
    }

    @Test
    public void lightSensorFiveLevelsByModelId() {
        // The model-id property alone also selects the higher threshold.
        ShadowSystemProperties.override("ril.model_id", "GT-I9101");
        start(Sensor.TYPE_LIGHT, LightSensorTest.class,
                MenuRows.call(SelfTestListAdapter.LIGHT_SENSOR_TEST));
        read(15);
        assertDark(true);
    }
}
