/*
 * Engine-side motion device that wraps a rotation-based orientation sensor, if the device has one,
 * and forwards its readings to native code. The constructor creates the sensor only when
 * RotationSensor reports it available and registers itself as its listener. Every other method
 * null-checks the sensor, so without one they do nothing and hasOrientation returns false. The
 * sensor is active only while the device is running (between onStart and onStop) and orientation
 * is enabled. Either order of those calls reaches the same state.
 */
package com.lorbeza.engine.application;

import android.app.Service;
import android.hardware.SensorManager;

/**
 * Represents the motion/accelerometer device. Currently only supports rotation sensors for orientation.
 */
public class MotionDevice implements IMotionListener {

    private boolean m_isRunning = false;
    /**
     * Starts false, so onStart alone does not activate the sensor until
     * setOrientationEnabled(true) is called.
     */
    private boolean m_orientationEnabled;
    private OrientationSensor m_orientationSensor = null;

    public MotionDevice() {
        SensorManager sensorManager = (SensorManager)ActivityManager.getActivity().getSystemService(Service.SENSOR_SERVICE);
        if (RotationSensor.isAvailable(sensorManager)) {
            m_orientationSensor = new RotationSensor(sensorManager);
            m_orientationSensor.setListener(this);
        }
    }

    public void onStart() {
        m_isRunning = true;
        if (m_orientationSensor != null && m_orientationEnabled) {
            m_orientationSensor.activate();
        }
    }

    public void onStop() {
        // Deactivates regardless of the enabled flag but keeps the flag, so the next onStart
        // restores tracking.
        m_isRunning = false;
        if (m_orientationSensor != null) {
            m_orientationSensor.deactivate();
        }
    }

    public final boolean hasOrientation() {
        return m_orientationSensor != null;
    }

    public void setOrientationEnabled(boolean enable) {
        m_orientationEnabled = enable;
        // While stopped, only the flag is stored; it takes effect at the next onStart.
        if (m_isRunning && m_orientationSensor != null) {
            if (m_orientationEnabled) {
                m_orientationSensor.activate();
            }
            else {
                m_orientationSensor.deactivate();
            }
        }
    }

    public void setOrientationMode(int mode) {
        if (m_orientationSensor != null) {
            m_orientationSensor.setOrientationMode(mode);
        }
    }

    public void setInitialRotation(float[] rotation) {
        if (m_orientationSensor != null) {
            m_orientationSensor.setInitialRotation(rotation);
        }
    }

    public void resetOrientation() {
        if (m_orientationSensor != null) {
            m_orientationSensor.resetOrientation();
        }
    }

    @Override
    public void onOrientationChanged(float[] rotation) {
        notifyOrientationEvent(rotation);
    }

    @Override
    public void onOrientationStateChanged(boolean tracking) {
        notifyOrientationStateEvent(tracking);
    }

    public native void notifyOrientationEvent(float[] rotation);
    public native void notifyOrientationStateEvent(boolean tracking);
}
