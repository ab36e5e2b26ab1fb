package com.lorbeza.engine.application;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Draws glyphs one at a time into an ALPHA_8 bitmap atlas, which is uploaded as a GL texture.
 */
public class DynamicFont {
	public class Glyph {
		public int m_advance;
		public int m_width;
		public int m_height;
		public int m_xOffset;
		public int m_yOffset;
		
		public Glyph(int advance, int width, int height, int xOffset, int yOffset) {
			m_advance = advance;
			m_width = width;
			m_height = height;
			m_xOffset = xOffset;
			m_yOffset = yOffset;
		}
	}
	Rect tmpRect = new Rect();
	private int m_width;
	private int m_height;
	private Canvas m_canvas;
	private Bitmap m_texture;
	private Paint m_paint;
	private int m_maxCharWidth;
	private int m_maxCharHeight;
	private Paint.FontMetricsInt m_metrics;
	/**
	 * This buffer is shared by every instance, so cpToString must only be called from one thread
	 * at a time.
	 */
	private static int[] cpBuffer = new int[1];
	
	public DynamicFont(String fontName, int fontSize, int textureWidth, int textureHeight) 
	{
		m_width = textureWidth;
		m_height = textureHeight;
		m_paint = new Paint();
		setTypefaceFromName(fontName);
		
		m_paint.setTextSize(fontSize);
		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setAntiAlias(true);

		// Compute general metrics we need
		m_metrics = m_paint.getFontMetricsInt(); 
        // The cell spans the font's top to bottom. For example, top -20 and bottom 6 give 26, and
        // the width is ceil(26*1.25)=33.
        m_maxCharHeight = m_metrics.bottom - m_metrics.top;
        m_maxCharWidth = (int)Math.ceil(m_maxCharHeight * 1.25);							// Force extra width for eg. italic cases
        
        // Glyphs only need an alpha channel
        Bitmap.Config bitmapConfig = Bitmap.Config.ALPHA_8;
        
        // Create the bitmap and canvas; discard any density data
        m_texture = Bitmap.createBitmap(m_width, m_height, bitmapConfig);
        // Density 0 disables density scaling, so bitmap pixels map 1:1 to canvas coordinates.
        m_texture.setDensity(0);
        m_canvas = new Canvas(m_texture);
        m_canvas.setDensity(0);
	}
	
    /**
     * Lookup requested font name by splitting into parts; select a 
     * default family and fall back properly.
     *  
     * @param fontName the requested font name.
     */
    private void setTypefaceFromName(String fontName) {
    	// A null name throws NullPointerException.
    	fontName = fontName.toLowerCase();
    	boolean isSansSerif = fontName.indexOf("sans") != -1;
    	boolean isSerif = fontName.indexOf("serif") != -1;
    	boolean isMonospace = fontName.indexOf("monospace") != -1;
    	boolean isBold = fontName.indexOf("bold") != -1;
    	boolean isItalic = fontName.indexOf("italic") != -1;
    	
        String family = "";
        int style = 0;
        
        // Monospace is checked before sans, and sans before serif, because "sans-serif" also
        // contains "serif". A name with none of these uses the default typeface.
        if (isMonospace)
        	family = "monospace";
        else if (isSansSerif)
        	family = "sans";
        else if (isSerif)
        	family = "serif";

        if (isBold && isItalic)
        	style = Typeface.BOLD_ITALIC;
        else if (isBold)
        	style = Typeface.BOLD;
        else if (isItalic)
        	style = Typeface.ITALIC;
        
        Typeface typeface;		// Resulting typeface, after fallbacks are applied
        if (family.length() != 0)
        	typeface = Typeface.create(family, style);
        else {
            Application.trace("No valid family name found, loading default typeface for style %d", style);
            Typeface defaultTypeface = Typeface.defaultFromStyle(style);
            typeface = Typeface.create(defaultTypeface, style);
        }
        
        m_paint.setTypeface(typeface);
        
        // Do we still need to fake some styles?
        m_paint.setFakeBoldText(isBold && !typeface.isBold());
        if (m_paint.isFakeBoldText())
        	Application.trace("No 'Bold' font available, fake bold rendering enabled.");
        
        // Italic is not faked, only reported
        if (isItalic && !typeface.isItalic())
        	Application.trace("No 'Italic' font available.");
	}
    
    private void updateTexture(int fontTextureId) {
    	try {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fontTextureId);
			// Uploads the whole bitmap to mip level 0 of the bound texture. This needs a current
			// GL context on the calling thread, and failures are only traced.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, m_texture, 0);
		} catch (Exception e) {
			Application.trace("updateTexture error: %s", e.getClass().getName());
		}
    }
    
	public Glyph addChar(int character, int xPos, int yPos){
		Glyph glyph = null;
		
		String s = cpToString(character);
		Rect bounds = new Rect();
		// Returns null when drawing failed.
		if (drawGlyphBitmap(s, xPos, yPos, bounds)) {
			// bounds.top and ascent are both negative offsets from the baseline. For example,
			// ascent -18 and bounds.top -14 give 4.
			int yOffset = bounds.top - (int)Math.ceil(m_metrics.ascent); // Delta from bounds.top to reference line
			// xOffset is always 0 because drawGlyphBitmap shifts the glyph by -bounds.left to the
			// slot's left edge.
			glyph = new Glyph(getGlyphAdvance(s), bounds.width(), bounds.height(), 0, yOffset);
		}
		return glyph;
	}
    
    /**
     * Draws a glyph into its slot of the texture bitmap, offset so that
     * the glyph bounds start at the slot origin.
     * 
     * @param glyph_text single UTF-16 encoded string representing glyph.
     * @param xPos x pixel coordinate to draw to.
     * @param yPos y pixel coordinate to draw to.
     * @param bounds the pixel bounds that the glyph occupies.
     * @return true if successful, false otherwise.
     */
    private boolean drawGlyphBitmap(String glyph_text, int xPos, int yPos, Rect bounds) {
    	boolean success = true;
        try {
	    	// Grab text bounds; use these to determine where to place glyph on canvas
	        m_paint.getTextBounds(glyph_text, 0, glyph_text.length(), bounds);
	        
	        Rect glyphRect = new Rect(xPos, yPos, xPos + m_maxCharWidth, yPos + m_maxCharHeight);
	        
	        int clearColor = 0x00000000;
	        // The REPLACE clip limits the clear to this slot, so neighbouring glyphs survive. The
	        // clip stays set for later draws on this canvas.
	        m_canvas.clipRect(glyphRect, Region.Op.REPLACE);
	        m_canvas.drawColor(clearColor, PorterDuff.Mode.CLEAR);

	        // Draw the text to the identified region; white with alpha channel
	        m_paint.setColor(0xFFFFFFFF);
	        // drawText takes the baseline, so yPos - bounds.top puts the glyph's top at yPos.
	        m_canvas.drawText(glyph_text, xPos - bounds.left, yPos - bounds.top, m_paint);
		} catch (Exception e) {
			Application.trace("drawGlyphBitmap error: %s", e.getClass().getName());
			success = false;
		}
        return success;
	}
    
    public int getGlyphAdvance(String text) {
    	float[] widths = new float[text.length()];
    	m_paint.getTextWidths(text, widths);
    	// Only the width of the first UTF-16 unit is used.
    	int advance = (int)Math.ceil(widths[0]);
    	return advance;
    }

    public void getGlyphBounds(String text, Rect rect) {
    	m_paint.getTextBounds(text, 0, 1, tmpRect);
    	// The width is the first character's ink width, but the height is the full line height,
    	// not the glyph height.
    	rect.set(0,  0, (int)Math.ceil(tmpRect.width()), getLineHeight());
    }
    
    public int getMaxCharWidth() {
    	return m_maxCharWidth;
    }
    
    public int getMaxCharHeight() {
    	return m_maxCharHeight;
    }
    
    public int getLineHeight() {
        return Math.abs(m_metrics.descent - m_metrics.ascent) + m_metrics.leading;
    }
    
    private String cpToString(int cp){
    	cpBuffer[0] = cp;
    	// Gives one or two UTF-16 units per code point. An invalid code point throws
    	// IllegalArgumentException.
    	return new String(cpBuffer, 0, 1);
    }
    
    private void enumerateSystemFonts() {
    	
    }

}
