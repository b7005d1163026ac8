/*
 * Runs a Bluetooth check. If Bluetooth is already on, it starts discovery and opens the system
 * Bluetooth settings screen. If it is off, the "bt_on_off" extra chooses: 1 enables it, 2 disables
 * it, and 0 finishes. A receiver for adapter state changes and discovery end drives the rest. Once
 * Bluetooth is enabled it starts discovery, and when discovery finishes it closes settings and
 * either finishes or turns Bluetooth back off. A full wake lock keeps the screen and CPU on from
 * onCreate until onDestroy.
 */
package com.sec.android.app.selftestmode;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.TextView;

public class BluetoothTest extends Activity {

    private TextView mTv;
    private int mRequest;
    private final int BLUETOOTH_SETTING_ACTIVITY = 0;
    private boolean mIsOn;
    BluetoothAdapter mBa;
    private boolean mIsDiscoveringStart;
    private boolean mIsForceStop;
    PowerManager.WakeLock mFullWl;
    PowerManager.WakeLock mFullWlTemp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_test);

        mTv = findViewById(R.id.bluetooth_test_text);
        mBa = BluetoothAdapter.getDefaultAdapter();
        // Records the state at launch. stopTest uses it to restore that state: if Bluetooth was on
        // it just finishes, and if it was off it disables Bluetooth again.
        mIsOn = mBa.isEnabled();
        mIsDiscoveringStart = false;
        mIsForceStop = false;

        // make Intent Filter
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // register Broadcast Receiver
        registerReceiver(mBroadcastReceiver, intentFilter);

        // to keep screen and cpu being ON
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mFullWl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "FactoryTest_Full Wake Lock");
        mFullWlTemp = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "FactoryTest_Full Wake Lock");

        mFullWl.acquire();

        btOnOff();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        // A timed one-second lock is taken before the main lock is released, so the screen stays
        // on briefly after the activity ends. The timed lock releases itself.
        mFullWlTemp.acquire(1000);
        mFullWl.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Opening the settings screen pauses this activity, but mIsDiscoveringStart is already
        // true by then, so no force stop is set. A pause before discovery starts makes the next
        // enable broadcast go to stopTest instead of startDiscovery.
        if (mIsDiscoveringStart == false) {
            mIsForceStop = true;
        }

    }

    private void btOnOff() {
        mRequest = getIntent().getIntExtra("bt_on_off", 0);

        if (mIsOn == true) {
            startDiscovery();
        } else {
            // Any extra value other than 0, 1 or 2 does nothing and leaves the activity open with
            // its initial text.
            switch (mRequest) {
                case 0:
                    finish();
                    break;

                case 1:
                    mTv.setText(R.string.bt_turn_on);
                    mBa.enable();
                    break;

                case 2:
                    mTv.setText(R.string.bt_turn_off);
                    mBa.disable();
                    break;
            }
        }
    }

    private void startDiscovery() {
        mBa.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        mBa.startDiscovery();
        mIsDiscoveringStart = true;
        Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        // The fixed request code lets stopTest close this settings screen with finishActivity.
        startActivityForResult(intent, BLUETOOTH_SETTING_ACTIVITY);
    }

    private void stopTest() {
        finishActivity(BLUETOOTH_SETTING_ACTIVITY); // Kill Bluetooth UI
        if (mIsOn == true) {
            finish();
        } else {
            mTv.setText("Bluetooth is being turned Off\nPlease Wait...");
            mBa.disable();
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) == true) {
                // Branch order matters: a force stop wins over starting discovery. In the last
                // branch, disable() is called inside the condition. So for any other state change,
                // unless the adapter is still turning on, Bluetooth is switched off and the
                // activity finishes when disable() reports true.
                if (mBa.isEnabled() == true && mIsForceStop == true) {
                    stopTest();
                } else if (mBa.isEnabled() == true && mRequest == 1) {
                    startDiscovery();
                } else if (mBa.getState() != BluetoothAdapter.STATE_TURNING_ON
                        && mBa.disable() == true) {
                    finish();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) == true) {
                stopTest();
            }
        }
    };
}
