package com.sec.android.app.selftestmode;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;

/** Taps a row of a new menu, as a person would, and hands on the activity that it started. */
public final class MenuRows {
    private MenuRows() {
    }

    public static Intent tap(int row) {
        SelfTestModeMain menu = Robolectric.buildActivity(SelfTestModeMain.class).setup().get();
        ListView list = menu.findViewById(R.id.self_test_list);
        list.performItemClick(null, row, row);
        return shadowOf(menu).getNextStartedActivity();
    }

    /** The intent that SelfTestMode's public call starts, with the menu as its context. */
    public static Intent call(int position) {
        SelfTestModeMain menu = Robolectric.buildActivity(SelfTestModeMain.class).setup().get();
        new SelfTestMode(menu).selfTest(position);
        return shadowOf(menu).getNextStartedActivity();
    }
}
