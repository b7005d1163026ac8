/*
 * Shows whether the light sensor reads dark or bright. onResume registers Handlersensor on the
 * default light sensor, and each reading goes to changeLightSensor, which sorts the truncated lux
 * value into a level. Level 1 paints the background with the working color, shows the zero string
 * and starts an endless vibration. Any other level paints the background black, shows the one
 * string and stops the vibration. The isVibrationOn flag is shared by the listener path and
 * onPause so that dark readings don't restart the vibration each time.
 */
package com.sec.android.app.selftestmode;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.os.Vibrator;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LightSensorTest extends Activity{

	private SensorManager mSensorManager;
	private Handlersensor mlistner;
	private LinearLayout mBackgroudLayout;
	private TextView info;
	private Vibrator mVibrator;
	/**
	 * Lux reading truncated toward zero, so 9.8 lux is stored as 9.
	 */
	private int iluxval;
	/**
	 * Brightness bucket from changeLightSensor: only 1 (dark) differs on screen. It keeps its old
	 * value when a five-level reading is above 10000000, because no branch matches then.
	 */
	private int level;
	/**
	 * True while the repeating vibration pattern runs. startVibration sets it; stopVibration and
	 * onPause clear it.
	 */
	private boolean isVibrationOn;
	private final String TAG = "LightSensorTest";
	/**
	 * Lowercased model name that changeLightSensor matches against prefixes.
	 */
	String productModel = "";

    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lightsensor);
		init();

	}
	
    @Override
	public void onResume(){
		super.onResume();
		Log.e(TAG, "onResume");
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		// Readings arrive at the UI rate until onPause unregisters the same listener object.
		mSensorManager.registerListener(mlistner, sensor, SensorManager.SENSOR_DELAY_UI);
	}
	
    @Override
	public void onPause(){
		// Stops vibration and sensor updates once the screen leaves the foreground; onResume
		// registers the listener again, and the next dark reading restarts the vibration.
		mVibrator.cancel();
		isVibrationOn = false;
		mSensorManager.unregisterListener(mlistner);
		Log.e(TAG, "onPause");
		super.onPause();
	}
	
    @Override
	public void onDestroy(){
		// Clears the flag only; onPause has already cancelled the vibrator.
		super.onDestroy();
		isVibrationOn = false;
	}
	
	private void init(){
		info = findViewById(R.id.info);
		mlistner = new Handlersensor();		
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		
		mBackgroudLayout= findViewById(R.id.background_layout);
				
		mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		
		// Lowercasing lets the lowercase prefixes in changeLightSensor match regardless of how the
		// property is cased. The Unknown default matches none of them.
		productModel = SystemProperties.get("ro.product.model","Unknown").toLowerCase();
		Log.d(TAG, "LightSensorTest productModel= " + productModel);
		
		isVibrationOn = false;
	} 
	
	
	/* Sensor Event Handler */
    private class Handlersensor implements SensorEventListener{
    
        @Override
    	public void onAccuracyChanged(Sensor sensor, int accuracy) {
    		
    	}

        @Override
    	public void onSensorChanged(SensorEvent event) {
        	Log.i(TAG, "sensor value changed : " + event.values[0]);
    		switch (event.sensor.getType()){
    			case Sensor.TYPE_LIGHT:
    				// Passes the first value, the ambient light in lux, which is the only value
    				// changeLightSensor reads.
    				changeLightSensor(event,event.values[0]);
    				break;
    		}
    		
        }
    	
    }

	private void changeLightSensor(SensorEvent event,float lux_val) {
		iluxval = (int) lux_val;
		// Devices matched by model id or model prefix use five levels with limits
		// 15/150/1500/15000. All others use three. For example, 12 lux gives level 1 (dark) here
		// but level 2 (bright) in the default branch, since 12 is not below 10.
		if(SystemProperties.get("ril.model_id", "Unknown").contains("I9101") || 
		   productModel.startsWith("shv-e21") ||
		   productModel.startsWith("shw-m44") ||
		   productModel.startsWith("samsung-sgh-t699")) 
        {
			if(iluxval <=15) level = 1;
			else if(iluxval<=150) level =2; 
			else if(iluxval <=1500) level =3; 
			else if(iluxval <=15000) level =4; 
			else if(iluxval <=10000000) level =5;
	    }
		else
		{
			// Default limits use strict less-than: 9 lux is dark, 10 is not.
			if(iluxval <10) level = 1;
			else if(iluxval<150) level =2;
			else level =3;
		}
				
		Log.e(TAG, "iluxval : " + iluxval);
    	if(level == 1){
    		mBackgroudLayout.setBackgroundColor(getResources().getColor(R.color.working));
    		info.setText(R.string.zero);
    		// Without this guard, every dark reading would call vibrate again and restart the
    		// pattern.
    		if(isVibrationOn == false){
    			startVibration();			
    		}

    	} else{
    		mBackgroudLayout.setBackgroundColor(getResources().getColor(R.color.black));
    		// Only the bright branch sets the text color, so after the first bright reading the
    		// dark screen keeps that color too.
    		info.setTextColor(getResources().getColorStateList(R.color.release));
    		info.setText(R.string.one);
    		// Safe to call on every bright reading: stopVibration cancels only when the flag is
    		// set.
    		stopVibration();
    	}
	}
	private void startVibration(){
		Log.i(TAG, "Vibration start");
		// An off time of 0 ms and an on time of 5000 ms, repeated from index 0, so the motor runs
		// with no gaps until cancel is called.
		long[] pattern = {0, 5000};
		mVibrator.vibrate(pattern,0);
		isVibrationOn = true;
	}
	private void stopVibration(){
     	 // Skips cancel when nothing is running.
     	 if(isVibrationOn){
     		 mVibrator.cancel();    	
         	 isVibrationOn = false;	
    	 }
	}
}
