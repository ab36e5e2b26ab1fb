/*
 * Base for sensor listeners. Android calls onSensorChanged, which dispatches by sensor type to one
 * of five hooks that do nothing here and that subclasses override. Subclasses also implement
 * activate and deactivate and report results to the IMotionListener given by setListener.
 * applyScreenOrientation remaps a 3x3 rotation matrix to the current display rotation.
 */
package com.lorbeza.engine.application;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

/**
 * Generic motion sensor.
 */
public abstract class MotionSensor implements SensorEventListener {

    protected static final float EPSILON = 1e-9f;

    protected SensorManager m_sensorManager;
    protected IMotionListener m_listener;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    MotionSensor(SensorManager sensorManager) {
        m_sensorManager = sensorManager;
    }

    public void setListener(IMotionListener listener) {
        m_listener = listener;
    }

    public abstract void activate();

    public abstract void deactivate();

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events from sensor types not listed here are dropped.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                onAccelerationChanged(event.timestamp, event.values);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                onMagneticChanged(event.timestamp, event.values);
                break;
            case Sensor.TYPE_GYROSCOPE:
                onGyroscopeChanged(event.timestamp, event.values);
                break;
            case Sensor.TYPE_GRAVITY:
                onGravityChanged(event.timestamp, event.values);
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                onRotationVectorChanged(event.timestamp, event.values);
                break;
        }
    }

    protected void onAccelerationChanged(long timeStamp, float[] values) {

    }

    protected void onMagneticChanged(long timeStamp, float[] values) {

    }

    protected void onGyroscopeChanged(long timeStamp, float[] values) {

    }

    protected void onGravityChanged(long timeStamp, float[] values) {

    }

    protected void onRotationVectorChanged(long timeStamp, float[] values) {

    }

    /**
     * Expects a 9-value rotation matrix. At ROTATION_90, for example, the output X axis is the
     * device Y axis and the output Y axis is the device's negative X axis.
     */
    protected float[] applyScreenOrientation(float[] valuesIn) {
        int rotation = ActivityManager.getActivity().getWindowManager().getDefaultDisplay().getRotation();

        // Remap the rotation matrix axes to match the current screen rotation
        int x, y;
        switch (rotation) {
            case Surface.ROTATION_90:
                x = SensorManager.AXIS_Y;
                y = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                x = SensorManager.AXIS_MINUS_X;
                y = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                x = SensorManager.AXIS_MINUS_Y;
                y = SensorManager.AXIS_X;
                break;
            // ROTATION_0, or any other value, returns the caller's own array unchanged rather than
            // a copy.
            default:
                return valuesIn;
        }

        // Sized for a 3x3 matrix, so the input must also hold 9 values.
        float[] valuesOut = new float[9];
        SensorManager.remapCoordinateSystem(valuesIn, x, y, valuesOut);
        return valuesOut;
    }
}
