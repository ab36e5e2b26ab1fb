package com.lorbeza.engine.application;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTypeface.FontDesc;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// Robolectric's graphics here are its legacy ones: typefaces are named descriptions and text has no ink or width.
@RunWith(RobolectricTestRunner.class)
public class DynamicFontTest {
	private static Paint paint(DynamicFont font) {
		return ReflectionHelpers.getField(font, "m_paint");
	}

	private static FontDesc typeface(String name) {
		return shadowOf(paint(new DynamicFont(name, 32, 64, 64)).getTypeface()).getFontDescription();
	}

	@Test
	public void fontNameChoosesFamilyAndStyle() {
		assertEquals(new FontDesc("sans", Typeface.BOLD), typeface("Sans Bold"));
		assertEquals(new FontDesc("serif", Typeface.BOLD_ITALIC), typeface("serif italic bold"));
		assertEquals(new FontDesc("monospace", Typeface.ITALIC), typeface("Sans Serif Monospace Italic"));
		assertEquals(new FontDesc(null, Typeface.BOLD), typeface("Arial Bold"));
	}

	@Test
	public void glyphAndLineMetricsFollowTheFontMetrics() {
		DynamicFont font = new DynamicFont("sans", 32, 256, 256);
		Paint.FontMetricsInt metrics = paint(font).getFontMetricsInt();
		assertEquals(metrics.bottom - metrics.top, font.getMaxCharHeight());
		assertEquals((int) Math.ceil(font.getMaxCharHeight() * 1.25), font.getMaxCharWidth());
		assertEquals(metrics.descent - metrics.ascent + metrics.leading, font.getLineHeight());
		DynamicFont.Glyph glyph = font.addChar('A', 100, 50);
		Rect bounds = new Rect();
		paint(font).getTextBounds("A", 0, 1, bounds);
		assertEquals(bounds.top - metrics.ascent, glyph.m_yOffset);
		Rect rect = new Rect();
		font.getGlyphBounds("A", rect);
		assertEquals(new Rect(0, 0, bounds.width(), font.getLineHeight()), rect);
	}
}
