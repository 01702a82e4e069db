/*
 * Converts between pixels and dp using the system display density: at density 1.5, 30 px is 20 dp.
 */
package com.peldenor.util;

import android.content.res.Resources;

public class DisplayUtil 
{
	private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5F;

	public static float PixelToDp(float px)
	{
		float density = Resources.getSystem().getDisplayMetrics().density;
		return px / density;
	}
	
	
	public static float DpToPixel(float dp)
	{
		float density = Resources.getSystem().getDisplayMetrics().density;
		return dp * density;
	}
}
