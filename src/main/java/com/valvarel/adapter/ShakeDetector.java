/*
 * Listens to the accelerometer from construction onward and reports a shake when the change
 * between two kept readings, scaled by the elapsed time, reaches 4000. Readings under 70 ms after
 * the last kept one are dropped. Only the last kept x, y, z and time carry over between events.
 */
package com.valvarel.adapter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 描述：摇一摇监听器
 */

public class ShakeDetector implements SensorEventListener {

    private Context context;
    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * 两次检测的最小间隔(毫秒)
     */
    private final int UPTATE_INTERVAL_TIME = 70;
    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastTime;
    /**
     * 摇晃监听接口
     */
    public interface ShakeListener {
        void onShake();
    }

    /**
     * onShake is called on this field directly, so it must be set before any reading can reach the
     * threshold.
     */
    private ShakeListener listener;

    public ShakeDetector(Context context) {
        this.context = context;
        register();
    }

    /**
     * 注册加速度传感器
     */
    public void register() {
        // If there is no sensor service or no accelerometer, nothing is registered and no events
        // arrive.
        sensorManager = (SensorManager) context.getSystemService(android.content.Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    public void unregister() {
        // Removes this listener from every sensor it was registered with; calling register again
        // resumes detection.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();
        // 两次检测间隔至少70毫秒
        long diffTime = (currentTime - lastTime);
        if (diffTime < UPTATE_INTERVAL_TIME) {
            return;
        }
        // Only kept readings move the time and position baselines forward, so dropped readings do
        // not shorten the next interval.
        lastTime = currentTime;
        // 获得x,y,z坐标
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        lastX = x;
        lastY = y;
        lastZ = z;
        // 速度阈值:4000
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / diffTime * 10000;
        if (speed >= 4000) {
            // 回调监听器，提醒用户，摇一摇完成
            listener.onShake();
        }
    }

}
