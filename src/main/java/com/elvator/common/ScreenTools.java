/*
 * Converts between dp and pixels by display density, rounding by adding 0.5 then truncating: 10 dp
 * at density 1.5 gives 15.
 */
package com.elvator.common;

import android.content.Context;

public class ScreenTools
{
	public static int dpToPix(Context ct, int dp)
	{
		float scale = ct.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
	
	public static int pixToDp(Context ct, int pix)
	{
		float scale = ct.getResources().getDisplayMetrics().density;
		return (int) (pix / scale + 0.5f);
	}
}
