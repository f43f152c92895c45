/*
 * Single shared accelerometer listener. start registers it at UI rate when the device has an
 * accelerometer. Each reading is turned into acceleration without gravity, which updates the
 * moving flag and is passed to a snapshot of the listeners. stop unregisters it and clears the
 * flag, so isMoving reads false until readings resume.
 */
package com.brilanex.app_sdk.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the accelerometer while started. The device counts as moving while the acceleration
 * without gravity is above SettingsHelper.getMotionDetectionThreshold() (m/s²); listeners get
 * each reading with that acceleration and whether it is a tilt (above the threshold).
 */
public class MotionDetector implements SensorEventListener {

    public interface Listener {
        void onMotionDetected(SensorEvent event, float acceleration, boolean isTilt);
    }

    private static MotionDetector instance;
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Volatile, so isMoving called from another thread sees the flag set by the latest reading.
     */
    private volatile boolean moving = false;

    public static MotionDetector getInstance() {
        if (instance == null) {
            instance = new MotionDetector();
        }
        return instance;
    }

    private SensorManager getSensorManager() {
        return (SensorManager) GlobalData.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        Sensor accelerometer = getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            getSensorManager().registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        getSensorManager().unregisterListener(this);
        moving = false;
    }

    public void addListener(Listener listener) {
        // A listener added twice is kept once, so it gets one call per reading and a single
        // removeListener drops it.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isMoving() {
        return moving;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // The absolute value makes both extra force and free fall count as motion. At rest (0, 0,
        // 9.81) gives about 0. A reading of (0, 3, 9.81) has magnitude about 10.26, giving about
        // 0.45, which is below a threshold of 2. A reading of (0, 0, 0) gives 9.81.
        float acceleration = Math.abs((float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
        moving = acceleration > SettingsHelper.getInstance().getMotionDetectionThreshold();
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without disturbing this loop.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onMotionDetected(event, acceleration, moving);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
