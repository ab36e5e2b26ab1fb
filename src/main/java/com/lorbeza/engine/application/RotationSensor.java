/*
 * Turns rotation-vector sensor events into orientation matrices for listeners. After activation it
 * ignores events until the 60th, then fixes an origin: a snapshot of the current pose in relative
 * mode, or identity in absolute mode. Each later event builds a frame matrix from the offset
 * matrix, the origin (relative mode only) and the sensor matrix, applies the screen orientation,
 * and passes it to notifyOrientationChanged. The orientation mode must be set before activate, and
 * changing the mode, the initial rotation or a relative-mode reset recalibrates on the next event.
 */
package com.lorbeza.engine.application;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.security.InvalidParameterException;

public class RotationSensor extends OrientationSensor {

	/**
	 * Number of events counted after activation before the origin is fixed and the first frame is
	 * sent.
	 */
	private final static int INITIAL_SAMPLES = 60;
	/**
	 * Sentinel held until setOrientationMode stores a valid mode; activate refuses to start while
	 * it is set.
	 */
	private final static int ORIENTATION_MODE_NOTSET = -1;
	
	/**
	 * Premultiplied into every frame; identity until setInitialRotation copies a caller's matrix
	 * in.
	 */
	private float[] m_offsetMatrix = new float[Matrix.LENGTH];
	private float[] m_sensorMatrix = new float[Matrix.LENGTH];
	/**
	 * In relative mode, the transposed screen-adjusted snapshot; in absolute mode, identity.
	 */
	private float[] m_originMatrix = new float[Matrix.LENGTH];
	private float[] m_frameMatrix = new float[Matrix.LENGTH];
	/**
	 * Only incremented while uncalibrated, so it stays at INITIAL_SAMPLES once calibration has
	 * happened.
	 */
	private int m_samples = 0;
	private boolean m_isCalibrated = false;
	// Orientation mode: 0 is relative, 1 is absolute
	private int m_orientationMode = ORIENTATION_MODE_NOTSET;
	
	public RotationSensor(SensorManager sensorManager) {
		super(sensorManager);
		
		// Identity so that frames are unchanged when setInitialRotation is never called.
		Matrix.identity(m_offsetMatrix);
	}

	public static boolean isAvailable(SensorManager sensorManager) {
		return sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!=null;
	}
	
	@Override
	public void activate() throws IllegalStateException {
		// The mode decides how the origin is fixed at calibration, so it has to be known before
		// events arrive.
		if(m_orientationMode==ORIENTATION_MODE_NOTSET) {
			throw new IllegalStateException("The Orientation Mode must be set before activating the sensor");
		}
		// Every activation waits another INITIAL_SAMPLES events before the first frame.
		m_samples = 0;
		m_isCalibrated = false;
		Matrix.identity(m_sensorMatrix);
		Matrix.identity(m_originMatrix);
		Matrix.identity(m_frameMatrix);
		
		// activate Android sensors
		m_sensorManager.registerListener(this, 
			m_sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
			SensorManager.SENSOR_DELAY_GAME);
		
		Application.trace("RotationSensor: Activated");
		// Listeners learn the uncalibrated state immediately rather than at the first event.
		notifyStateChanged(m_isCalibrated);
	}
	
	@Override
	public void deactivate() {
		// deactivate Android sensors
		m_sensorManager.unregisterListener(this, 
			m_sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));

		Application.trace("RotationSensor: Deactivated");
		m_samples = 0;
		m_isCalibrated = false;
		notifyStateChanged(m_isCalibrated);
	}

	@Override
	public void setOrientationMode(int orientationMode) throws InvalidParameterException {
		if(orientationMode!=ORIENTATION_MODE_ABSOLUTE &&
			orientationMode!=ORIENTATION_MODE_RELATIVE) {
			throw new InvalidParameterException(String.format("Invalid orientation mode [%d]", orientationMode));
		}
		if(orientationMode!=m_orientationMode) {
			m_orientationMode = orientationMode;
			// Stepping back to 59 makes the next event reach 60 again and recalibrate at once
			// instead of waiting 60 more events, e.g. 60 becomes 59, the next event makes it 60
			// and the origin is retaken; counts below 60 are left as they are.
			if(m_samples==INITIAL_SAMPLES) {
				// re-initialization of the sensor
				m_samples = INITIAL_SAMPLES-1;
			}
			m_isCalibrated = false;
			notifyStateChanged(m_isCalibrated);
		}
	}

	@Override
	public void setInitialRotation(float[] rotationMatrix) throws InvalidParameterException {
		if(rotationMatrix.length!=Matrix.LENGTH) {
			throw new InvalidParameterException(String.format(
				"Invalid rotation matrix 3x3: size must be %d", Matrix.LENGTH));
		}
		// The values are copied, so later changes to the caller's array do not affect frames.
		System.arraycopy(rotationMatrix, 0, m_offsetMatrix, 0, m_offsetMatrix.length);

		Application.trace("RotationSensor: Initial rotation matrix set");
		Matrix.trace(m_offsetMatrix);
		
		if(m_samples==INITIAL_SAMPLES) {
			// re-initialization of the sensor
			m_samples = INITIAL_SAMPLES-1;
		}
		m_isCalibrated = false;
		notifyStateChanged(m_isCalibrated);
	}

	@Override
	public void resetOrientation() {
		// The snapshot is taken in both modes, but only relative mode uses the origin when
		// building frames.
		takeSnapshot();
		if(m_orientationMode==ORIENTATION_MODE_RELATIVE) {
			if(m_samples==INITIAL_SAMPLES) {
				// re-initialization of the sensor
				m_samples = INITIAL_SAMPLES-1;
			}
			m_isCalibrated = false;
			notifyStateChanged(m_isCalibrated);
		}
	}
	
	/**
	 * Stores the transpose of the screen-adjusted current sensor matrix; multiplying later sensor
	 * matrices by it measures rotation from this pose.
	 */
	public void takeSnapshot() {
		m_originMatrix = this.applyScreenOrientation(m_sensorMatrix);
		m_originMatrix = Matrix.getTranspose(m_originMatrix);
	}

	@Override
	protected void onRotationVectorChanged(long eventTimestamp, float[] rotationVector) {
		// Convert the values from the rotation vector type sensor into a rotation matrix
		SensorManager.getRotationMatrixFromVector(m_sensorMatrix, rotationVector);
		
		if(!m_isCalibrated) {
			m_samples++;
			// Returns before any frame is built, so listeners receive nothing for the first 59
			// events.
			if(m_samples!=INITIAL_SAMPLES) {
				return;
			}
			if(m_orientationMode==ORIENTATION_MODE_RELATIVE) {
				// Relative orientation mode: capture the origin matrix
				Application.trace("RotationSensor: Applying rotation for RELATIVE orientation mode");
				this.takeSnapshot();
			} else {
				// Absolute orientation mode: reset the origin matrix
				Application.trace("RotationSensor: Applying rotation for ABSOLUTE orientation mode");
				Matrix.identity(m_originMatrix);
			}
		}
		
		if(m_orientationMode==ORIENTATION_MODE_RELATIVE) {
			// Relative orientation mode:
			// frameMatrix = offsetMatrix * originMatrix * sensorMatrix
			m_frameMatrix = Matrix.multiply(m_originMatrix, m_sensorMatrix);
			m_frameMatrix = Matrix.multiply(m_offsetMatrix, m_frameMatrix);
			m_frameMatrix = this.applyScreenOrientation(m_frameMatrix);
		} else {
			// Absolute orientation mode:
			// frameMatrix = offsetMatrix * sensorMatrix
			m_frameMatrix = Matrix.multiply(m_offsetMatrix, m_sensorMatrix);
			m_frameMatrix = this.applyScreenOrientation(m_frameMatrix);
		}

		notifyOrientationChanged(m_frameMatrix);

		// The calibrated state is announced once, after the first frame has already been
		// delivered.
		if(!m_isCalibrated) {
			m_isCalibrated = true;
			notifyStateChanged(m_isCalibrated);
		}
	}
}
