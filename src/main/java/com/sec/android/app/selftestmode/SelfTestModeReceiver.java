/*
 * Opens the self-test list when a SECRET_CODE broadcast arrives whose data URI host equals
 * SELFTEST. Other actions and other hosts are ignored.
 */
package com.sec.android.app.selftestmode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SelfTestModeReceiver extends BroadcastReceiver {
    private final String SELFTEST = "7353";
    private final String TAG = "SelftestModeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentStartSelf = new Intent();

        Log.e(TAG,"Intent:" + intent.getAction());
        if (intent.getAction().equals("android.provider.Telephony.SECRET_CODE")) {
            if (intent.getData().getHost().equals(SELFTEST)) {
                intentStartSelf.setClass(context, SelfTestModeMain.class);
                // A receiver has no activity task to join, so the activity has to be started in a
                // new task.
                intentStartSelf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentStartSelf);
            }
        }
    }
}
