/*
 * Shows an arrow image that follows the device's tilt, using accelerometer readings. The listener
 * is registered in onResume and unregistered in onStop. Each reading is scaled by -24, and the
 * axis with the larger magnitude chooses between the left/right pair and the up/down pair, with 38
 * as the threshold. curr_orientation remembers the last direction shown, so the image and the log
 * change only when the direction changes.
 */
package com.sec.android.app.selftestmode;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

public class AccelerometerSensorTest extends Activity {

    private SensorManager mSensorManager;
    private Sensor mSensor;
    handlersensor mSensorListner;
    /**
     * Holds one of UP, DOWN, LEFT or RIGHT, or 0 before any threshold has been crossed.
     */
    int curr_orientation;
    ImageView iv;
    
    private final int UP = 1;
    private final int DOWN = 2;
    private final int LEFT = 3;
    private final int RIGHT = 4;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accelerometer_sensor);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        iv = findViewById(R.id.acc_imageview);
        iv.setBackgroundResource(R.drawable.acc_sensor_up);
        mSensorListner = new handlersensor();
        // 0 matches none of the four direction constants, so the first reading past a threshold
        // always updates the image.
        curr_orientation = 0;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(mSensorListner, mSensor,
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        mSensorManager.unregisterListener(mSensorListner);
        super.onStop();
    }

 private class handlersensor implements SensorEventListener {
        
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // accuracy changes are ignored
        }

        public void onSensorChanged(SensorEvent event) {
            int type = event.sensor.getType();
            if (type == Sensor.TYPE_ACCELEROMETER) {
                int revConvert = 24;
                int[] sensorData = new int[3];
                // Each reading is scaled first and then truncated. For example, -1.5 becomes 36,
                // which stays under 38, and -1.7 becomes 40, which crosses it.
                sensorData[0] = (int)(event.values[0]*(-revConvert));
                sensorData[1] = (int)(event.values[1]*(-revConvert));
                sensorData[2] = (int)(event.values[2]*(-revConvert));
                // When |x| equals |y|, the up/down branch is taken. For example, x = -40 and y =
                // 10 picks the x branch, and -40 < -38 selects LEFT.
                if (Math.abs(sensorData[0]) > Math.abs(sensorData[1])) {
                    // A scaled value can't be both below -38 and above 38, so at most one of each
                    // pair fires. Values from -38 to 38 form a dead zone that keeps the current
                    // image. LEFT shows acc_sensor_right and RIGHT shows acc_sensor_left.
                    if (sensorData[0] < -38 && curr_orientation != LEFT) {
                        curr_orientation = LEFT;
                        iv.setBackgroundResource(R.drawable.acc_sensor_right);
                        Log.d("Sensor test", "<tester> browser activity rotation test ----> TURN LANDSCAPE1------- ");
                    }
                    if (sensorData[0] > 38 && curr_orientation != RIGHT) {
                        curr_orientation = RIGHT;
                        iv.setBackgroundResource(R.drawable.acc_sensor_left);
                        Log.d("Sensor test", "<tester> browser activity rotation test ----> TURN PORTRAIT2------- ");
                    }                   
                } else {
                    // Same thresholds on the y axis. The curr_orientation check stops repeated
                    // readings in the same direction from resetting the image and logging again.
                    if (sensorData[1] < -38 && curr_orientation != UP) {
                        curr_orientation = UP;
                        iv.setBackgroundResource(R.drawable.acc_sensor_up);
                        Log.d("Sensor test", "<tester> browser activity rotation test ----> TURN LANDSCAPE3------- ");
                    }
                    if (sensorData[1] > 38 && curr_orientation != DOWN) {
                        curr_orientation = DOWN;
                        iv.setBackgroundResource(R.drawable.acc_sensor_down);
                        Log.d("Sensor test", "<tester> browser activity rotation test ----> TURN PORTRAIT4------- ");
                    }                    
                }

            }

        }
    }
}
