package com.sec.android.app.selftestmode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the phone would: the dialer's secret-code broadcast, then the activity that
 * the receiver asked for. Run with: mvn -q test -Dtest=SelfTestModeStart -Dcode=7353
 */
@RunWith(RobolectricTestRunner.class)
public class SelfTestModeStart {

    /** Dials the code and hands on the activity that it started, or null. */
    static Intent sendSecretCode(String code) {
        Application app = RuntimeEnvironment.getApplication();
        Intent secretCode = new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://" + code));
        // As the phone does: each receiver whose manifest filter matches gets the broadcast.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(secretCode, 0)) {
            app.sendBroadcast(new Intent(secretCode).setClassName(app, receiver.activityInfo.name));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void start() {
        String code = System.getProperty("code", "7353");
        Intent started = sendSecretCode(code);
        if (started == null) {
            System.out.println("Code " + code + ": nothing started.");
            return;
        }
        SelfTestModeMain main = Robolectric.buildActivity(SelfTestModeMain.class, started)
                .setup().get();
        ListView list = main.findViewById(R.id.self_test_list);
        ListAdapter adapter = list.getAdapter();
        System.out.println("Code " + code + ": " + main.getTitle());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView name = adapter.getView(i, null, list).findViewById(R.id.test_name);
            System.out.println(i + " " + name.getText());
        }
    }
}
