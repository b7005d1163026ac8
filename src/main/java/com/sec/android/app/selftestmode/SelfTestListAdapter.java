/*
 * Supplies the rows of the self-test list from the string array self_test_list_apollo, one row per
 * entry, with at most one row highlighted in blue. startTest highlights the row only for positions
 * from MELODY_TEST to DIMMING_TEST, then passes the position to SelfTestMode.selfTest. stopTest
 * clears the highlight and calls testOff. The public static test numbers are reassigned in the
 * constructor, so other code sees the values set by setForApollo once an adapter exists.
 */
package com.sec.android.app.selftestmode;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SelfTestListAdapter extends BaseAdapter {

    private Context mContext;
    private int mBluePosition;
    private SelfTestMode mSelfTestMode;
    TextView mTestItemTextView;
    private String[] mDefaultTestName; // name of test
    private int mDefaultTestNum; // number of test

    /**
     * These are static and not final. setForApollo overwrites them, moving VT_CAMERA_TEST and
     * LIGHT_SENSOR_TEST to 100 and 101, outside the 0 to 9 run the other tests take.
     * SPEAKER_LEFT_TEST and SPEAKER_RIGHT_TEST keep 12 and 13.
     */
    public static int UNKOWN_TEST = -1;
    public static int MELODY_TEST = 0, VIBRATION_TEST = 1, SPEAKER_TEST = 2;
    public static int DIMMING_TEST = 3;
    public static int CAMERA_TEST = 4, VT_CAMERA_TEST = 5, BLUETOOTH_TEST = 6;
    public static int TSP_DOT_TEST = 7, TSP_GRID_TEST = 8;
    public static int ACC_SENSOR_TEST = 9, PROXIMITY_SENSOR_TEST = 10, LIGHT_SENSOR_TEST = 11;
    public static int SPEAKER_LEFT_TEST = 12, SPEAKER_RIGHT_TEST = 13;

    public SelfTestListAdapter(Context c) {
        mBluePosition = UNKOWN_TEST;
        mContext = c;
        // Must run before getCount or getView, which rely on mDefaultTestName and mDefaultTestNum.
        setForApollo();
        mSelfTestMode = new SelfTestMode(mContext);
    }

    private void setForApollo() {
        UNKOWN_TEST = -1;
        MELODY_TEST = 0;
        VIBRATION_TEST = 1;
        SPEAKER_TEST = 2;
        DIMMING_TEST = 3;
        CAMERA_TEST = 4;
        BLUETOOTH_TEST = 5;
        TSP_DOT_TEST = 6;
        TSP_GRID_TEST = 7;
        ACC_SENSOR_TEST = 8;
        PROXIMITY_SENSOR_TEST = 9;
        VT_CAMERA_TEST = 100;
        LIGHT_SENSOR_TEST = 101;


        mDefaultTestName = mContext.getResources().getStringArray(
                R.array.self_test_list_apollo);
        // getCount returns this length, and getView indexes the array by position, so valid
        // positions are 0 to length-1.
        mDefaultTestNum = mDefaultTestName.length;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return mDefaultTestNum;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int pos) {
        return null;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        LinearLayout viewItem = (LinearLayout) LayoutInflater.from(mContext).inflate(
                R.layout.self_test_listview_item, parent, false);

        // The row's view id is set to its list position.
        viewItem.setId(pos);

        mTestItemTextView = viewItem.findViewById(R.id.test_name);
        mTestItemTextView.setText(mDefaultTestName[pos]);
        if (pos == mBluePosition) {
            mTestItemTextView.setTextColor(mContext.getResources().getColor(
                    R.drawable.blue));
        } else {
            mTestItemTextView.setTextColor(mContext.getResources().getColor(
                    R.drawable.black));
        }

        return viewItem;
    }

    public void startTest(int pos) {
        // For example, pos 2 (SPEAKER_TEST) highlights row 2, while pos 5 (BLUETOOTH_TEST) clears
        // any highlight. Because setBlue toggles, tapping row 2 twice removes the highlight, yet
        // selfTest still runs on both taps.
        if (pos >= MELODY_TEST && pos <= DIMMING_TEST) { // melody test ~ dimming test
            Log.i("SelfTestListAdaptor", "select melody test ~ dimming test");
            setBlue(pos);
        } else {
            setBlue(UNKOWN_TEST); // no highlighted item
        }

        mSelfTestMode.selfTest(pos);
    }

    public void stopTest() {
        setBlue(UNKOWN_TEST); // no highlighted item
        mSelfTestMode.testOff();
    }

    public void setBlue(int pos) {
        // This toggles the highlight. Tapping the highlighted row again clears it.
        // setBlue(UNKOWN_TEST) always leaves UNKOWN_TEST.
        mBluePosition = (mBluePosition == pos) ? UNKOWN_TEST : pos;
        // Makes the list call getView again so the row colours reflect the new position.
        notifyDataSetChanged();
    }
}
