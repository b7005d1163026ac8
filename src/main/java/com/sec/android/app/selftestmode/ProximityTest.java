/*
 * Shows whether the proximity sensor reports an object as near. onResume registers Handlersensor
 * on the default proximity sensor. Each event truncates the first value to an int: 0 means near,
 * which starts a repeating vibration and shows the working color and text, while any other value
 * cancels the vibration and shows black with the release text. The listener sets the working field
 * before showWorkingState reads it to choose the display. onPause cancels the vibration and
 * unregisters the listener.
 */
package com.sec.android.app.selftestmode;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ProximityTest extends Activity {

	private SensorManager mSensorManager;
	private Handlersensor mlistner;
	private LinearLayout mBackgroudLayout;
	private TextView info;
	/**
	 * Near flag, written by the listener just before showWorkingState reads it.
	 */
	private boolean working = false;
	private Vibrator mVibrator = null;
	private final String TAG = "Proximity Test";

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.proximity);
		init();		
	}
	
    @Override
	public void onResume(){
		super.onResume();
		Log.e("Proximity Test", "onResume");
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// SENSOR_DELAY_NORMAL is enough here, since the sensor usually reports only when its state
		// changes.
		mSensorManager.registerListener(mlistner, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
    @Override
	public void onPause(){
		// No events arrive after unregistering, so the vibration must be cancelled here or it
		// would keep running.
		mVibrator.cancel();
		mSensorManager.unregisterListener(mlistner);
		super.onPause();
        Log.e("Proximity Test", "onPause");
	}
	
    @Override
	public void onDestroy(){
		super.onDestroy();
	}

	private void init() {
		info = findViewById(R.id.info);
		mlistner = new Handlersensor();		
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		mBackgroudLayout = findViewById(R.id.background_layout);
		mVibrator = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);
	}
	
	 
    private void showWorkingState(){
    	if(working ==true){
    		mBackgroudLayout.setBackgroundColor(getResources().getColor(R.color.working));
    		info.setText(R.string.working);
    		Log.i("Proximity", "Working");
    	}else{
    		mBackgroudLayout.setBackgroundColor(getResources().getColor(R.color.black));
    		// Only the release branch sets the text color, so once a release has been shown the
    		// working text keeps that color.
    		info.setTextColor(getResources().getColorStateList(R.color.release));
    		info.setText(R.string.release);
    		Log.i("Proximity", "Release");
    	}
    }    
    	
   private void startVibration(){
		Log.i(TAG, "Vibration start");
		long[] pattern = {0, 5000};
		// There is no running flag here, so every zero reading calls vibrate again and restarts
		// the endless pattern.
		mVibrator.vibrate(pattern,0);
	}
	
   private void stopVibration(){
		// Called on every non-zero event, whether or not anything is vibrating.
		mVibrator.cancel();
		Log.i("ProximityTest", "Vibration stop");
	}
    
    
	/* Sensor Event Handler */
    private class Handlersensor implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy){    		
    	}
        
        @Override
        public void onSensorChanged(SensorEvent event) {
        	Log.e("Sensing", "change");
        	// The cast truncates, so 0.9 becomes 0 and counts as near, while 5.0 becomes 5 and
        	// counts as released.
        	int distance = (int)event.values[0];		
        	if(distance == 0){
        		Log.e("Sensing","1");
        		startVibration();
        		working = true;
        		showWorkingState();
        	}else{
        		stopVibration();
        		Log.e("Sensing","0");
        		working = false;
        		showWorkingState();
        	}
        }
    	
    }   
    
}
