/*
 * Shows the self-test list and hands each tapped position to the adapter's startTest. Leaving the
 * screen calls stopTest in onPause, which clears the highlight and turns the running test off.
 */
package com.sec.android.app.selftestmode;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class SelfTestModeMain extends Activity implements AdapterView.OnItemClickListener {
    private ListView mListView;
    /**
     * Static, so the field is shared by every instance of this activity.
     */
    private static SelfTestListAdapter mSelfTestAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.self_test_main);
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSelfTestAdapter.stopTest();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    private void init() {
        mListView = findViewById(R.id.self_test_list);

        // Reuses an adapter handed over across a configuration change when one is returned.
        // Otherwise it builds a new one, which also resets the static test numbers.
        mSelfTestAdapter = (SelfTestListAdapter)getLastNonConfigurationInstance();
        if (mSelfTestAdapter == null)
        {
            mSelfTestAdapter = new SelfTestListAdapter(this);

        }

        mListView.setAdapter(mSelfTestAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        mSelfTestAdapter.startTest(pos);
    }
}
