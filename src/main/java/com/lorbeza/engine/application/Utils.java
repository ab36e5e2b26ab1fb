package com.lorbeza.engine.application;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class Utils {

	/**
	 * Uploads an encoded image into GL texture glId, scaled to width x height. Returns false on
	 * any exception or GL error. GL calls need a current context on the calling thread.
	 */
	static public boolean loadImage(byte[] data, int dataSize,
		int glId, int width, int height) {
		boolean ret = true;
		try {
			// decodeByteArray returns null for data it cannot decode. The later getWidth call then
			// throws, and the method returns false.
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, dataSize);

			// Bind the texture
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glId);
			
			// Filter specifications
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, 
				GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
		    	GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		    // Clamp the texture coordinates to the edge
		    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
		        GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE); 
		    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
		        GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		    
		    // Scale the bitmap if its size differs from the requested one
		    if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, scaledBitmap, 0);
			    // texImage2D has already copied the pixels, so both bitmaps can be recycled right
			    // after upload.
			    scaledBitmap.recycle();
		    } else {
		    	// No resizing, use as is
			    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		    }
		    bitmap.recycle();
		    
			// Check for GL error
			if(GLES20.glGetError()!=GLES20.GL_NO_ERROR) {
				ret = false;
			}
		} catch(Exception e) {
			ret = false;
		}
		return(ret);
	}
}
