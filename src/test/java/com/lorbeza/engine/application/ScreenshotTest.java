/*
 * Saves a screenshot of a started GameActivity as a PNG in a created folder, then decodes the file
 * to check that its width and height equal the default display size.
 */
package com.lorbeza.engine.application;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
	@Test
	public void screenshotIsSavedAsAPngOfTheDisplaySize() {
		GameActivity activity = GameHarness.start().activity;
		File file = new File(activity.createWorldReadableFolder("shots"), "shot.png");
		activity.saveScreenshotPNG(file.getPath());
		Bitmap png = BitmapFactory.decodeFile(file.getPath());
		Point display = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(display);
		assertEquals(display.x, png.getWidth());
		assertEquals(display.y, png.getHeight());
	}
}
