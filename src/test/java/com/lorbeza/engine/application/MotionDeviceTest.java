package com.lorbeza.engine.application;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import standin.Engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MotionDeviceTest {
	private static final float H = (float) Math.sqrt(0.5);
	// rotation vectors (x, y, z, w): none, and a quarter turn about Z whose matrix is R; M: a quarter turn about X
	private static final float[] NONE = {0, 0, 0, 1}, QUARTER = {0, 0, H, H};
	private static final float[] R = {0, -1, 0, 1, 0, 0, 0, 0, 1}, M = {1, 0, 0, 0, 0, -1, 0, 1, 0};
	private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
	private ShadowSensorManager sensors;

	// The device turned: the last frame matrix the engine got (null if none).
	private float[] turn(float[] vector, int times) {
		Engine.clear();
		for (int i = 0; i < times; i++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(vector).setTimestamp(i + 1).build());
		}
		Engine.Call call = Engine.last("MotionDevice.notifyOrientationEvent");
		return call == null ? null : (float[]) call.args[0];
	}

	// Turned once: the engine gets the frame matrix, and the tracking states told meanwhile are the ones given.
	private void turned(float[] vector, float[] frame, String states) {
		assertArrayEquals(frame, turn(vector, 1), 1e-6f);
		assertEquals(states, states());
	}

	private static String states() {
		List<Object> states = new ArrayList<Object>();
		for (Engine.Call call : Engine.named("MotionDevice.notifyOrientationStateEvent")) states.add(call.args[0]);
		return states.toString();
	}

	@Test
	public void rotationSensorCalibratesThenReportsFrameMatricesInBothModes() {
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(sensor);
		GameHarness game = GameHarness.start();
		MotionDevice motion = game.activity.getMotionDevice();
		assertTrue(motion.hasOrientation());
		try { motion.setOrientationEnabled(true); fail(); } catch (IllegalStateException e) { }
		try { motion.setOrientationMode(2); fail(); } catch (InvalidParameterException e) { }
		try { motion.setInitialRotation(new float[16]); fail(); } catch (InvalidParameterException e) { }

		Engine.clear();
		motion.setOrientationMode(OrientationSensor.ORIENTATION_MODE_ABSOLUTE);
		motion.setOrientationEnabled(true);
		assertEquals("[false, false]", states());
		assertNull(turn(QUARTER, 59));
		turned(QUARTER, R, "[true]");
		// absolute: frame = M * sensor
		motion.setInitialRotation(M);
		turned(QUARTER, new float[] {0, -1, 0, 0, 0, -1, 1, 0, 0}, "[true]");
		// relative: the pose at calibration (or reset) is the origin, frame = M * origin^T * sensor
		motion.setOrientationMode(OrientationSensor.ORIENTATION_MODE_RELATIVE);
		turned(QUARTER, M, "[true]");
		turned(NONE, new float[] {0, 1, 0, 0, 0, -1, -1, 0, 0}, "[]");
		motion.resetOrientation();
		turned(NONE, M, "[true]");
		// a screen turned a quarter takes the device's quarter turn back out
		shadowOf(game.activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		motion.setOrientationMode(OrientationSensor.ORIENTATION_MODE_ABSOLUTE);
		turned(QUARTER, M, "[true]");

		motion.setOrientationEnabled(false);
		assertNull(turn(QUARTER, 60));
	}
}
