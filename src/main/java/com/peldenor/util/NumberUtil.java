/*
 * Formats an int with default-locale grouping, for example 1234567 as "1,234,567".
 */
package com.peldenor.util;

import java.text.NumberFormat;

public class NumberUtil {

	public static String nf(int num)
	{
		NumberFormat nf = NumberFormat.getNumberInstance();
		return nf.format(num);
	}
	
	
}
