/*
 * Static helpers for the 3x3 layout: identity fills a caller's array in place, multiply and
 * getTranspose return new arrays and leave their inputs untouched, and trace logs the matrix one
 * row per Application.trace call.
 */
package com.lorbeza.engine.application;

// 3x3 row-major matrices stored as float[9].
public class Matrix {
	public final static int LENGTH = 9;

	public static void identity(float[] m) {
		for (int i = 0; i < LENGTH; i++) {
			// Indices 0, 4 and 8 are the only ones divisible by 4, and they are the diagonal
			// (row*3+row), so those get 1 and the rest get 0.
			m[i] = (i % 4 == 0) ? 1.0f : 0.0f;
		}
	}

	public static float[] multiply(float[] a, float[] b) {
		float[] result = new float[LENGTH];
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				float sum = 0.0f;
				for (int k = 0; k < 3; k++) {
					// Row of a times column of b, so a is the left factor; for example result[5]
					// (row 1, col 2) is a[3]*b[2] + a[4]*b[5] + a[5]*b[8].
					sum += a[row * 3 + k] * b[k * 3 + col];
				}
				result[row * 3 + col] = sum;
			}
		}
		return result;
	}

	public static float[] getTranspose(float[] m) {
		float[] result = new float[LENGTH];
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				result[col * 3 + row] = m[row * 3 + col];
			}
		}
		return result;
	}

	public static void trace(float[] m) {
		for (int row = 0; row < 3; row++) {
			Application.trace("[%f, %f, %f]", m[row * 3], m[row * 3 + 1], m[row * 3 + 2]);
		}
	}
}
