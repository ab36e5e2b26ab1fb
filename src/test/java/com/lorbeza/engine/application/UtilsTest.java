/*
 * Encodes an 8×4 bitmap as a PNG and checks that Utils.loadImage accepts it at its own size and at
 * 16×16. Bytes that are not an image make it return false.
 */
package com.lorbeza.engine.application;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void loadImageUploadsAPngAtItsOwnOrAnotherSizeAndRefusesWhatIsNoImage() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] data = png.toByteArray();
		// The byte count is passed next to the array. The same PNG succeeds whether the requested
		// size matches its 8×4 or not.
		assertTrue(Utils.loadImage(data, data.length, 1, 8, 4));
		assertTrue(Utils.loadImage(data, data.length, 1, 16, 16));
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a real decoder gives no bitmap for it
		byte[] text = "not an image".getBytes();
		// Because the decoder now returns no bitmap for these bytes, loadImage reports false
		// instead of throwing.
		assertFalse(Utils.loadImage(text, text.length, 1, 8, 4));
	}
}
