/*
 * Drives BluetoothTest through shadow adapter states and broadcasts, and checks when it starts
 * discovery, opens Bluetooth settings for a result, turns the adapter off and finishes. Each test
 * sets the adapter state before creating the activity, because the activity acts on that state
 * during setup. broadcast delivers an intent and then drains the main looper, so the activity's
 * receivers have run before the next assertion. The "bt_on_off" extra carries the request; the
 * tests use 0, 1 and 2.
 */
package com.sec.android.app.selftestmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class BluetoothJobTest {
    /**
     * Tests change this adapter's state through its shadow, both before the activity starts and
     * while it runs.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // sendBroadcast only queues delivery on the main looper; without idle() the receivers
        // would not yet have run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<BluetoothTest> start(int onOff) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothTest.class);
        return Robolectric.buildActivity(BluetoothTest.class, intent.putExtra("bt_on_off", onOff))
                .setup();
    }

    private static String text(BluetoothTest test) {
        return ((TextView) test.findViewById(R.id.bluetooth_test_text)).getText().toString();
    }

    @Test
    public void rowTurnsBluetoothOnDiscoversAndTurnsItOffAgain() {
        shadowOf(adapter).setEnabled(false);
        // The menu's Bluetooth row is the real entry point. SelfTestModeTest shows that its intent
        // carries bt_on_off 1.
        BluetoothTest test = Robolectric.buildActivity(BluetoothTest.class, MenuRows.tap(5))
                .setup().get();
        assertEquals(test.getString(R.string.bt_turn_on), text(test));
        // The first broadcast comes while the adapter is still turning on.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON);
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED);
        assertEquals(BluetoothAdapter.STATE_TURNING_ON, adapter.getState());
        assertFalse(test.isFinishing());

        // Only the ON state leads to discovery and the settings screen. The earlier TURNING_ON
        // broadcast started neither and did not finish the activity.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED);
        assertTrue(adapter.isDiscovering());
        IntentForResult settings = shadowOf(test).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.intent.getAction());

        // The adapter was turned on by this activity, so the end of discovery turns it off. The
        // activity still waits for the next state broadcast before it finishes.
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        assertFalse(adapter.isEnabled());
        assertFalse(test.isFinishing());

        // The adapter state is not changed here; the broadcast alone is enough to finish the
        // activity.
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED);
        assertTrue(test.isFinishing());
    }

    @Test
    public void adapterAlreadyOnDiscoversAtOnceAndStaysOn() {
        // With the adapter already on, request 0 discovers at once. When discovery ends, the
        // activity finishes and leaves the adapter on.
        shadowOf(adapter).setEnabled(true);
        BluetoothTest test = start(0).get();
        assertTrue(adapter.isDiscovering());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(test).getNextStartedActivityForResult().intent.getAction());

        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        assertTrue(test.isFinishing());
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void requestZeroWithTheAdapterOffFinishesAtOnce() {
        // Request 0 with the adapter off has nothing to do, so the activity finishes during setup.
        shadowOf(adapter).setEnabled(false);
        assertTrue(start(0).get().isFinishing());
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void requestTwoWithTheAdapterOffTurnsItOff() {
        // The adapter is turning on but not yet on. Request 2 shows the turn-off text, leaves the
        // adapter OFF and keeps the activity open.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON);
        BluetoothTest test = start(2).get();
        assertEquals(test.getString(R.string.bt_turn_off), text(test));
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
        assertFalse(test.isFinishing());
    }

    @Test
    public void pauseBeforeDiscoveryStopsInsteadOfDiscovering() {
        shadowOf(adapter).setEnabled(false);
        ActivityController<BluetoothTest> controller = start(1);
        // Pausing before the state broadcast means that the broadcast starts no discovery and no
        // settings screen, and the adapter ends up off.
        controller.pause();

        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED);
        assertFalse(adapter.isDiscovering());
        assertFalse(adapter.isEnabled());
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }
}
