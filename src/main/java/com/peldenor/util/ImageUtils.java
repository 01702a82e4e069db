/*
 * Builds thumbnail URLs by appending a size suffix and ".jpg" to a base image URL. Fixed width and
 * height presets for profile, say and plaza images all call the general builder.
 */
package com.peldenor.util;

import android.text.TextUtils;

public class ImageUtils {
    public static final String THUMBNAIL_CROP = "CROP";
    public static final String THUMBNAIL_MAX = "MAX";
    
    public static final int PROFILE_WIDTH = 200;
    public static final int PROFILE_HEIGHT = 200;
    
    public static final int SAY_WIDTH = 500;
    public static final int SAY_HEIGHT = 500;
    
    public static final int PLAZA_WIDTH = 500;
    public static final int PLAZA_HEIGHT = 400;

	public static String getProfileThumbnail(String url)
	{
		return getThumbnailUrl(url, PROFILE_WIDTH, PROFILE_HEIGHT, THUMBNAIL_CROP);
	}
	
	public static String getSayThumbnail(String url)
	{
		return getThumbnailUrl(url, SAY_WIDTH, SAY_HEIGHT, THUMBNAIL_MAX);
	}
	public static String getPlazaThumbnail(String url)
	{
		return getThumbnailUrl(url, PLAZA_WIDTH, PLAZA_HEIGHT, THUMBNAIL_MAX);
	}
	
	public static String getThumbnailUrl(String url, int width, int height)
	{
		return getThumbnailUrl(url, width, height, null);
	}
	
	public static String getThumbnailUrl(String url, int width, int height, String option)
	{
		String size = width+"x"+height;
		
		// Only CROP or MAX is appended. Any other, null or empty option leaves just the size; for
		// example, getProfileThumbnail("a/b") gives "a/b.200x200xCROP.jpg".
		if( option != null && !TextUtils.isEmpty(option) )
		if( option.equals(THUMBNAIL_CROP) || option.equals(THUMBNAIL_MAX) )
		{
			size += "x"+option;
		}
		
		return url + "." + size + ".jpg";
	}
}
