/*
 * Runs one device self-test, chosen by list position using the SelfTestListAdapter constants, with
 * isTestOn and mActiveTest tracking the test that is running. selfTest and selfTestForTwoSpaker
 * stop the running test before starting another; pressing the same in-place test again toggles it
 * off. Melody, vibration, speaker and dimming tests run inside this object, and testOff or
 * testOffForTwoSpeaker undo them by restoring the saved volume or brightness. Camera, Bluetooth,
 * touch and sensor tests only start activities, so nothing needs undoing for them. setBrightness
 * casts the context to Activity, so the dimming test needs an Activity context.
 */
package com.sec.android.app.selftestmode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;

public class SelfTestMode {
	private Context mContext;
	private boolean isTestOn;
	/**
	 * List position of the running test, or UNKOWN_TEST once a test is turned off.
	 */
	private int mActiveTest;
	/**
	 * Voice-call volume saved by melodyTest and restored when the melody test is turned off.
	 */
	private int mDefaultVoicecallVolume;
	/**
	 * Player shared by the melody and speaker tests. The off methods stop and release it.
	 */
	private MediaPlayer mMediaPlayer;
	private AudioManager mAudioManager;
	private Vibrator mVibrator;
	private PowerManager mPowerManager;
	/**
	 * Music volume saved by the speaker tests and restored by the off methods.
	 */
	private int mDefaultMusicVolume;
	final Resources resources;
	
	/**
	 * selfTestForTwoSpaker passes only LEFT and RIGHT. BOTH plays the same clip as the default
	 * case.
	 */
	public enum SPEAKER_TEST_DIR {
		SPEAKER_LEFT,
		SPEAKER_RIGHT,
		SPEAKER_BOTH;
	}
	
	public SelfTestMode(Context context){
		mContext = context;
		isTestOn = false;
		mActiveTest = SelfTestListAdapter.UNKOWN_TEST;
		mMediaPlayer = null;
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		mDefaultMusicVolume = 0;
		resources = mContext.getResources();
	}
	
	public void selfTest(int position){
		// If the same position is pressed again and it lies in the MELODY_TEST..DIMMING_TEST
		// range, the test stops and nothing restarts. That range check depends on the numeric
		// order of the adapter constants. A different position first tears down the current test.
		// For example, with melody running, choosing the camera restores the call volume and then
		// opens the camera.
		if(isTestOn){
			if(mActiveTest == position){
				if( (position >= SelfTestListAdapter.MELODY_TEST) && (position <= SelfTestListAdapter.DIMMING_TEST) ){
					testOff();
					return;
				}
			}else{
				testOff();
			}
		}
		
		isTestOn = true; 
		mActiveTest = position;
		
		if(position == SelfTestListAdapter.MELODY_TEST){
			Log.i("SelfTestMode", "Melody test");
			melodyTest();
		}
		else if(position == SelfTestListAdapter.VIBRATION_TEST){
			Log.i("SelfTestMode", "Vibration_test");
			vibrationTest();
		}
		else if(position == SelfTestListAdapter.SPEAKER_TEST){
			Log.i("SelfTestMode", "SPEAKER_TEST");
			speakerTest();
		}
		else if(position == SelfTestListAdapter.DIMMING_TEST){
			Log.i("SelfTestMode", "DIMMING_TEST");
			dimmingTest();
		}
		else if(position == SelfTestListAdapter.CAMERA_TEST){
			Log.i("SelfTestMode", "CAMERA_TEST");
			cameraTest();
		}
		else if(position == SelfTestListAdapter.VT_CAMERA_TEST){
			Log.i("SelfTestMode", "VT_CAMERA_TEST");
			vtCameraTest();
		}
		else if(position == SelfTestListAdapter.BLUETOOTH_TEST){
			Log.i("SelfTestMode", "BLUETOOTH_TEST");
			bluetoothTest();
		}
		else if(position == SelfTestListAdapter.TSP_DOT_TEST){
			Log.i("SelfTestMode", "TSP_DOT_TEST");
			tspDotTest();
		}
		else if(position == SelfTestListAdapter.TSP_GRID_TEST){
			Log.i("SelfTestMode", "TSP_GRID_TEST");
			tspGridTest();
		}
		else if(position == SelfTestListAdapter.ACC_SENSOR_TEST){
			Log.i("SelfTestMode", "ACC_SENSOR_TEST");
			accSensorTest();
		}
		else if(position == SelfTestListAdapter.PROXIMITY_SENSOR_TEST){
			Log.i("SelfTestMode", "PROXIMITY_SENSOR_TEST");
			proximitySensorTest();
		}
		else if(position == SelfTestListAdapter.LIGHT_SENSOR_TEST){
			Log.i("SelfTestMode", "LIGHT_SENSOR_TEST");
			lightSensorTest();
		}
		else{
			Log.i("SelfTestMode", "Unkown test");
			// Clearing the flag means the next call won't try to tear anything down. mActiveTest
			// still holds the unknown position.
			isTestOn = false;
		}
		
	}
	
	/**
	 * Same toggling as selfTest, but with the left and right speaker positions in place of the
	 * single speaker test, paired with testOffForTwoSpeaker. Each off method tears down only the
	 * speaker positions it knows, so a caller must stay with one pair.
	 */
	public void selfTestForTwoSpaker(int position){
		if(isTestOn){
			if(mActiveTest == position){
				if( (position >= SelfTestListAdapter.MELODY_TEST) && (position <= SelfTestListAdapter.DIMMING_TEST) ){
					testOffForTwoSpeaker();
					return;
				}
			}else{
				testOffForTwoSpeaker();
			}
		}
		
		isTestOn = true; 
		mActiveTest = position;
		
		if(position == SelfTestListAdapter.MELODY_TEST){
			Log.i("SelfTestMode", "Melody test");
			melodyTest();
		}
		else if(position == SelfTestListAdapter.VIBRATION_TEST){
			Log.i("SelfTestMode", "Vibration_test");
			vibrationTest();
		}
		else if(position == SelfTestListAdapter.SPEAKER_LEFT_TEST){
			Log.i("SelfTestMode", "SPEAKER_LEFT_TEST");
			speakerDirectionTest(SPEAKER_TEST_DIR.SPEAKER_LEFT);
		}
		else if(position == SelfTestListAdapter.SPEAKER_RIGHT_TEST){
			Log.i("SelfTestMode", "SPEAKER_RIGHT_TEST");
			speakerDirectionTest(SPEAKER_TEST_DIR.SPEAKER_RIGHT);
		}
		else if(position == SelfTestListAdapter.DIMMING_TEST){
			Log.i("SelfTestMode", "DIMMING_TEST");
			dimmingTest();
		}
		else if(position == SelfTestListAdapter.CAMERA_TEST){
			Log.i("SelfTestMode", "CAMERA_TEST");
			cameraTest();
		}
		else if(position == SelfTestListAdapter.VT_CAMERA_TEST){
			Log.i("SelfTestMode", "VT_CAMERA_TEST");
			vtCameraTest();
		}
		else if(position == SelfTestListAdapter.BLUETOOTH_TEST){
			Log.i("SelfTestMode", "BLUETOOTH_TEST");
			bluetoothTest();
		}
		else if(position == SelfTestListAdapter.TSP_DOT_TEST){
			Log.i("SelfTestMode", "TSP_DOT_TEST");
			tspDotTest();
		}
		else if(position == SelfTestListAdapter.TSP_GRID_TEST){
			Log.i("SelfTestMode", "TSP_GRID_TEST");
			tspGridTest();
		}
		else if(position == SelfTestListAdapter.ACC_SENSOR_TEST){
			Log.i("SelfTestMode", "ACC_SENSOR_TEST");
			accSensorTest();
		}
		else if(position == SelfTestListAdapter.PROXIMITY_SENSOR_TEST){
			Log.i("SelfTestMode", "PROXIMITY_SENSOR_TEST");
			proximitySensorTest();
		}
		else if(position == SelfTestListAdapter.LIGHT_SENSOR_TEST){
			Log.i("SelfTestMode", "LIGHT_SENSOR_TEST");
			lightSensorTest();
		}
		else{
			Log.i("SelfTestMode", "Unkown test");
			isTestOn = false;
		}
		
	}
	
	private void melodyTest(){
		// The volume is saved before it is raised to the maximum so the off methods can restore
		// it.
		mDefaultVoicecallVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
		
		AssetFileDescriptor afd = null;
		try{
			// The descriptor points into the package with an offset and length. setDataSource
			// below uses all three so that only this resource is read.
			afd = mContext.getResources().openRawResourceFd(R.raw.goodbye);
			if(afd == null){	
				Log.e("SelfTestMode", "afd is NULL");
				return;
			}
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// Plays on the voice-call stream, the same stream whose volume was just raised.
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL); 
			
			mMediaPlayer.setLooping(true);
			
			// Synchronous prepare, so start can follow directly.
			mMediaPlayer.prepare();
		} catch (IOException ex) {
			Log.e("SelfTestMode", "create failed:", ex);
		}finally{
			// Closed in finally on both success and failure. MediaPlayer allows the caller to
			// close the descriptor once setDataSource has returned.
			if(afd != null){
				try {
					afd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		mMediaPlayer.start();
	}
	
	private void vibrationTest(){
		long[] pattern = {1000, 1500};	//1.0s OFF, 1.5s ON
		// Repeat index 0 loops the pattern until the off methods call cancel.
		mVibrator.vibrate(pattern, 0);
	}
	
	private void speakerTest(){
		mDefaultMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		
		// MediaPlayer.create returns an already prepared player on the music stream, which is the
		// stream whose volume was raised.
		mMediaPlayer = MediaPlayer.create(mContext, R.raw.goodbye);
		mMediaPlayer.setLooping(true);
		mMediaPlayer.start();
	}
	
	private void speakerDirectionTest(SPEAKER_TEST_DIR mode){
		mDefaultMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		
		// Each side has its own clip, so only the speaker under test should sound.
		switch (mode) {
			case SPEAKER_LEFT:
				mMediaPlayer = MediaPlayer.create(mContext, R.raw.poweron_l);
				break;
			case SPEAKER_RIGHT:
				mMediaPlayer = MediaPlayer.create(mContext, R.raw.poweron_r);
				break;
			case SPEAKER_BOTH:
				mMediaPlayer = MediaPlayer.create(mContext, R.raw.goodbye);
				break;
			default:
				mMediaPlayer = MediaPlayer.create(mContext, R.raw.goodbye);
				break;
		}
		mMediaPlayer.setLooping(true);
		mMediaPlayer.start();
	}
		
	private void dimmingTest(){
		// framework integer resource holding the dimmed brightness level
		int value = resources.getInteger(17694767);
		setBrightness(value);
	}
	
	private void cameraTest(){
		Intent i = new Intent();
		// The same camera activity serves both camera tests. camera_id 0 here and 1 in
		// vtCameraTest select the camera.
		i.setClassName("com.sec.android.app.selftestmode", "com.sec.android.app.selftestmode.camera.Camera");
		i.putExtra("camera_id", 0);
		i.putExtra("test_type", "selftest");
		mContext.startActivity(i);
	}
	
	private void vtCameraTest(){
		Intent i = new Intent();
		i.setClassName("com.sec.android.app.selftestmode", "com.sec.android.app.selftestmode.camera.Camera");
		i.putExtra("camera_id", 1);
		i.putExtra("test_type", "selftest");
		mContext.startActivity(i);
	}
	
	private void bluetoothTest(){
	    Intent intent = new Intent(mContext, BluetoothTest.class); 
		// Extra read by BluetoothTest.
		intent.putExtra("bt_on_off", 1); 
	    mContext.startActivity(intent);
	}
	
	private void tspDotTest(){
		Intent intent = new Intent(mContext, TspDotModeTest.class);
		mContext.startActivity(intent);
	}
	
	private void tspGridTest(){
		Intent intent = new Intent(mContext, TspGridModeTest.class);
		mContext.startActivity(intent);
	}
	
	private void accSensorTest(){
		Intent intent = new Intent(mContext, AccelerometerSensorTest.class);
		mContext.startActivity(intent);
	}
	
	private void proximitySensorTest(){
		Intent intent = new Intent(mContext, ProximityTest.class);
		mContext.startActivity(intent);
	}
	
	private void lightSensorTest(){
		Intent intent = new Intent(mContext, LightSensorTest.class);
		mContext.startActivity(intent);
	}
	
	/**
	 * Only in-place tests need undoing. For launched activities, this just resets the state.
	 */
	public void testOff(){
		isTestOn = false;
		if(mActiveTest == SelfTestListAdapter.MELODY_TEST){
			if(mMediaPlayer != null){
				mMediaPlayer.stop();
				mMediaPlayer.release();
			}
			mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mDefaultVoicecallVolume, 0);
		}
		else if(mActiveTest == SelfTestListAdapter.DIMMING_TEST){
			// Brightness is restored from the system setting; if the setting is missing, 0 is
			// passed on to setBrightness.
			int curBrightness = 0;
			try {
				curBrightness = Settings.System.getInt(mContext.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			setBrightness(curBrightness);
		}
		else if (mActiveTest == SelfTestListAdapter.VIBRATION_TEST){
			mVibrator.cancel();
		}
		else if(mActiveTest == SelfTestListAdapter.SPEAKER_TEST){
			// Stops and releases the player from speakerTest, then restores the saved music
			// volume.
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mDefaultMusicVolume, 0);
		}
		
		// After this, a repeated press of the same position counts as a new start.
		mActiveTest = SelfTestListAdapter.UNKOWN_TEST;
	}
	
	public void testOffForTwoSpeaker(){
		isTestOn = false;
		if(mActiveTest == SelfTestListAdapter.MELODY_TEST){
			if(mMediaPlayer != null){
				mMediaPlayer.stop();
				mMediaPlayer.release();
			}
			mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mDefaultVoicecallVolume, 0);
		}
		else if(mActiveTest == SelfTestListAdapter.DIMMING_TEST){
			int curBrightness = 0;
			try {
				curBrightness = Settings.System.getInt(mContext.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			setBrightness(curBrightness);
		}
		else if (mActiveTest == SelfTestListAdapter.VIBRATION_TEST){
			mVibrator.cancel();
		}
		else if((mActiveTest == SelfTestListAdapter.SPEAKER_LEFT_TEST) ||
				(mActiveTest == SelfTestListAdapter.SPEAKER_RIGHT_TEST)){
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mDefaultMusicVolume, 0);
			// The reference is cleared here, so a later player is always a fresh one.
			mMediaPlayer = null;
		}
		
		mActiveTest = SelfTestListAdapter.UNKOWN_TEST;
	}
	
	/**
	 * Changes only this activity's window brightness, not the system setting.
	 */
	private void setBrightness(int brightness)
	{
	    if (mPowerManager != null) {
	        Window window = ((Activity) mContext).getWindow();
	        WindowManager.LayoutParams lp = window.getAttributes();
	        // Float division maps the 0–255 scale onto the window's 0–1 range: 255 gives 1.0 and
	        // 64 gives about 0.251.
	        lp.screenBrightness = brightness / 255f;
	        window.setAttributes(lp);
	    }
	}
	
}
