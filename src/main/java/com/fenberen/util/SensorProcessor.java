/*
 * Turns accelerometer readings into "shake" or "stop_shake" broadcasts while the shake_detect
 * setting is on. regShakeSensor registers a listener that keeps the last sample in fields and
 * compares each new sample with it. unregShakeSensor removes the listener stored by the latest
 * registration.
 */
package com.fenberen.util;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.fenberen.iMusicApplication;

public class SensorProcessor {

    /**
     * Time in ms of the last accepted sample. Because it starts at 0, the first interval is huge,
     * so the first sample yields a near-zero speed and "stop_shake".
     */
    private long lastUpdate;

    private float x;

    private float y;

    private float z;

    private float last_x;

    private float last_y;

    private float last_z;

    private SensorManager sensorMgr;
    
    SensorEventListener lsn;

    private Context mActivity;

    public SensorProcessor(Context activity) {
        mActivity = activity;
        }

    public void unregShakeSensor() {
        LogUtil.d(getClass().getName(), "Shake Sensor Unregistered!");
        if (sensorMgr != null && lsn != null) {
            sensorMgr.unregisterListener(lsn);
            }
        }

    public void regShakeSensor() {
        LogUtil.d(getClass().getName(), "Shake Sensor Registered!");
        sensorMgr = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        lsn=new SensorEventListener() {
            public void onSensorChanged(SensorEvent e) {
                boolean isShakeOn = iMusicApplication.getInstance().getDatabaseInterface().queryBooleanSetting("shake_detect");
                // Returning here leaves lastUpdate and the last values untouched while detection
                // is off.
                if(!isShakeOn){
                    return;
                }
                long curTime = System.currentTimeMillis();
                // Samples within 100 ms of the last accepted one are ignored.
                if ((curTime - lastUpdate) > 100) {
                    long diffTime = curTime - lastUpdate;
                    lastUpdate = curTime;
                    x = e.values[SensorManager.DATA_X];
                    y = e.values[SensorManager.DATA_Y];
                    z = e.values[SensorManager.DATA_Z];
                    // Change of the axis sum per ms, scaled by 10000. A jump of 25 over 150 ms
                    // gives about 1667, which is above the threshold; a jump of 15 over 150 ms
                    // gives 1000.
                    float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;
                    float threshold = 1400;
                    if (speed > threshold) {
                        Intent intent = new Intent("shake");
                        mActivity.sendBroadcast(intent);
                    }else{
                        Intent intent = new Intent("stop_shake");
                        mActivity.sendBroadcast(intent);
                    }
                    last_x = x;
                    last_y = y;
                    last_z = z;
                }
            }

            public void onAccuracyChanged(Sensor s, int accuracy) {
            }
        };
        sensorMgr.registerListener(lsn, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
}
