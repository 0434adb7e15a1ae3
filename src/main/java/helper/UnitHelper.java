/*
 * Converts dp and pixels by system display density, truncating: 10 dp at density 2.75 gives 27.
 */
package helper;

import android.content.res.Resources;

public class UnitHelper {
	public static float density = Resources.getSystem().getDisplayMetrics().density;
	
	public static int dpToPx(int dp){
		return (int)(dp*density);
	}
	
	public static int pxToDp(int px){
		return (int)(px/density);
	}
}
