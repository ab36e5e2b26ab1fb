/*
 * Orientation sensor contract that adds mode, initial-rotation and reset operations to
 * MotionSensor. Its helpers forward rotation matrices and tracking state to the listener and do
 * nothing while no listener is set.
 */
package com.lorbeza.engine.application;

import android.hardware.SensorManager;

public abstract class OrientationSensor extends MotionSensor {

    /**
     * Mode values reach setOrientationMode as plain ints, unchecked by MotionDevice.
     */
    public static final int ORIENTATION_MODE_RELATIVE = 0;
    public static final int ORIENTATION_MODE_ABSOLUTE = 1;
    /**
     * Converts nanosecond event timestamps to seconds.
     */
    protected static final float NS2S = 1e-9f;

    OrientationSensor(SensorManager sensorManager) {
        super(sensorManager);
    }

    public abstract void setOrientationMode(int mode);

    public abstract void setInitialRotation(float[] rotationInit);

    public abstract void resetOrientation();

    protected void notifyOrientationChanged(float[] rotationMatrix) {
        if (m_listener != null) {
            m_listener.onOrientationChanged(rotationMatrix);
        }
    }

    protected void notifyStateChanged(boolean tracking) {
        if (m_listener != null) {
            m_listener.onOrientationStateChanged(tracking);
        }
    }
}
