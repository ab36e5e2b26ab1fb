/*
 * Receives orientation values and changes to whether tracking is active.
 */
package com.lorbeza.engine.application;

public interface IMotionListener {

    void onOrientationChanged(float[] values);

    void onOrientationStateChanged(boolean tracking);

}
