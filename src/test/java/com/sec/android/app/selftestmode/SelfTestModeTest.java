/*
 * Checks the self-test menu and SelfTestMode. It covers the list of rows, the effect of each
 * in-place test on the media player, vibrator, stream volumes and window brightness, and the blue
 * and black row colours that mark a running or idle test. It also checks the rows that start other
 * activities. setUp fixes what the shadow decoder reports, sets known volumes below maximum so
 * that raising and restoring them can be seen, and builds the menu. The player helpers read
 * private fields by reflection, so renaming mMediaPlayer or mSelfTestMode breaks these tests.
 */
package com.sec.android.app.selftestmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SelfTestModeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioManager audio;
    private ShadowVibrator vibrator;
    private ActivityController<SelfTestModeMain> controller;
    private SelfTestModeMain menu;
    private ListView list;

    @Before
    public void setUp() {
        // The device's decoder: every sound is one second long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Voice-call volume starts at 1 and music at 2. The tests check that playing raises each
        // to its maximum and that stopping restores these exact values.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // setup() runs create, start and resume, so the list and its adapter are in place for
        // every test.
        controller = Robolectric.buildActivity(SelfTestModeMain.class).setup();
        menu = controller.get();
        list = menu.findViewById(R.id.self_test_list);
    }

    private void tap(int row) {
        // No row view is passed; the position and id are both the row index.
        list.performItemClick(null, row, row);
    }

    private int rowColor(int row) {
        // getView builds a fresh row view, so its colour reflects the adapter's state at the
        // moment of the call.
        TextView name = list.getAdapter().getView(row, null, list).findViewById(R.id.test_name);
        return name.getCurrentTextColor();
    }

    private MediaPlayer player(Object mode) {
        return ReflectionHelpers.getField(mode, "mMediaPlayer");
    }

    private MediaPlayer menuPlayer() {
        // This is the player owned by the adapter's own SelfTestMode, the one that menu taps
        // drive.
        return player(ReflectionHelpers.getField(list.getAdapter(), "mSelfTestMode"));
    }

    @Test
    public void secretCodeStartsTheMenuAsANewTask() {
        Intent started = SelfTestModeStart.sendSecretCode("7353");
        assertEquals(SelfTestModeMain.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a receiver's context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void otherCodeStartsNothing() {
        // First the code is routed through manifest matching as the phone would route it.
        assertNull(SelfTestModeStart.sendSecretCode("1234"));
        // Sent to the receiver itself, a wrong code is still refused.
        app.sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://1234")).setClass(app, SelfTestModeReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void menuShowsTenRowsInApolloOrder() {
        // Black text on every row means that no test is running when the menu opens.
        String[] names = {"Melody", "Vibration", "Speaker", "Dimming", "Camera", "Bluetooth",
                "TSP dot mode", "TSP grid mode", "Accelerometer sensor", "Proximity sensor"};
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.test_name);
            assertEquals(names[i], name.getText().toString());
            assertEquals(Color.BLACK, name.getCurrentTextColor());
        }
    }

    @Test
    public void melodyLoopsOnVoiceCallAtMaximumAndTogglesOff() {
        // The first tap starts a looping player on the voice-call stream at maximum volume and
        // turns the row blue.
        tap(0);
        MediaPlayer player = menuPlayer();
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(player).getTheAudioStreamType());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(Color.BLUE, rowColor(0));

        // A second tap on the same row stops the test: the player reaches END (released), the
        // volume returns to 1 and the row turns black again.
        tap(0);
        assertEquals(State.END, shadowOf(player).getState());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(Color.BLACK, rowColor(0));
    }

    @Test
    public void vibrationRepeatsItsPatternAndTogglesOff() {
        tap(1);
        assertTrue(vibrator.isVibrating());
        // The pattern begins 1000, 1500, and repeat index 0 makes the vibrator loop the pattern
        // from its start until it is cancelled.
        assertEquals(1000, vibrator.getPattern()[0]);
        assertEquals(1500, vibrator.getPattern()[1]);
        assertEquals(0, vibrator.getRepeat());
        assertEquals(Color.BLUE, rowColor(1));

        tap(1);
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void speakerLoopsAtMaximumMusicVolumeAndIsReleased() {
        tap(2);
        MediaPlayer player = menuPlayer();
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        tap(2);
        assertEquals(State.END, shadowOf(player).getState());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void dimmingSetsTheFrameworkLevelThenTheStoredBrightness() {
        // The stored brightness is 102. The first tap sets the window to a framework integer
        // resource, read by its numeric id, divided by 255. The second tap restores 102 / 255 ≈
        // 0.4.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        tap(3);
        assertEquals(app.getResources().getInteger(17694767) / 255f,
                menu.getWindow().getAttributes().screenBrightness, 0.001f);

        tap(3);
        assertEquals(102 / 255f, menu.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void twoSpeakersPlayTheirOwnSoundAndStop() {
        // This is a separate SelfTestMode on the menu, not the adapter's own, so it holds a player
        // of its own.
        SelfTestMode mode = new SelfTestMode(menu);
        mode.selfTestForTwoSpaker(SelfTestListAdapter.SPEAKER_LEFT_TEST);
        MediaPlayer left = player(mode);
        // The left test plays raw resource poweron_l through an android.resource URI.
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.poweron_l), shadowOf(left).getDataSource());
        assertEquals(State.STARTED, shadowOf(left).getState());
        assertTrue(left.isLooping());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Another test stops the left one first.
        mode.selfTestForTwoSpaker(SelfTestListAdapter.SPEAKER_RIGHT_TEST);
        // Starting the right test first releases the left player. The field is read again
        // afterwards because it now holds a new player.
        assertEquals(State.END, shadowOf(left).getState());
        MediaPlayer right = player(mode);
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.poweron_r), shadowOf(right).getDataSource());

        mode.testOffForTwoSpeaker();
        assertEquals(State.END, shadowOf(right).getState());
        // Stopping releases the right player, clears the field and restores music volume to 2.
        assertNull(ReflectionHelpers.getField(mode, "mMediaPlayer"));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void activityRowsStartTheirTests() {
        String[] classes = {"camera.Camera", "BluetoothTest", "TspDotModeTest", "TspGridModeTest",
                "AccelerometerSensorTest", "ProximityTest"};
        // Rows 4 to 9 map to classes[row - 4]. Each getNextStartedActivity call takes one intent
        // from the queue, so the taps and checks must stay paired.
        for (int row = 4; row <= 9; row++) {
            tap(row);
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals("com.sec.android.app.selftestmode." + classes[row - 4],
                    started.getComponent().getClassName());
            assertEquals(app.getPackageName(), started.getComponent().getPackageName());
            if (row == 4) {
                // Only the camera row sends camera_id and test_type, and only the Bluetooth row
                // sends bt_on_off.
                assertEquals(0, started.getIntExtra("camera_id", -1));
                assertEquals("selftest", started.getStringExtra("test_type"));
            }
            if (row == 5) {
                assertEquals(1, started.getIntExtra("bt_on_off", -1));
            }
            // Rows that start activities are never marked as running.
            assertEquals(Color.BLACK, rowColor(row));
        }
    }

    @Test
    public void sameActivityRowStartsAgain() {
        // Activity rows do not toggle: two taps queue two identical start intents.
        tap(5);
        tap(5);
        assertEquals(BluetoothTest.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals(BluetoothTest.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherRowStopsTheRunningTestFirst() {
        // Tapping the speaker row while vibration runs stops the vibration and moves the blue mark
        // to row 2.
        tap(1);
        tap(2);
        assertFalse(vibrator.isVibrating());
        assertEquals(State.STARTED, shadowOf(menuPlayer()).getState());
        assertEquals(Color.BLACK, rowColor(1));
        assertEquals(Color.BLUE, rowColor(2));
    }

    @Test
    public void pausingTheMenuStopsTheRunningTest() {
        tap(1);
        // Pausing the menu stops the running test and clears its mark.
        controller.pause();
        assertFalse(vibrator.isVibrating());
        assertEquals(Color.BLACK, rowColor(1));
    }

    @Test
    public void unknownPositionStartsNothing() {
        SelfTestMode mode = new SelfTestMode(menu);
        // A position outside the known tests starts no activity, no vibration and no player.
        mode.selfTest(42);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(vibrator.isVibrating());
        assertNull(ReflectionHelpers.getField(mode, "mMediaPlayer"));
    }
}
