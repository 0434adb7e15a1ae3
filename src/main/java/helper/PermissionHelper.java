/*
 * Checks read access to external storage and starts the runtime permission request when it is
 * missing, returning whether the caller may go ahead now. Below Android M it always returns true;
 * otherwise a missing grant returns false and the answer arrives later under request code 217.
 */
package helper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

public class PermissionHelper {
	public static final int REQUEST_READ_EXTERNAL_STORAGE = 217;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static boolean check(final Context ctx){
		boolean proceed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// The context is cast to Activity, so it must be one. When a rationale is due, a
				// cancelable dialog is shown and the request is sent only from its positive
				// button.
				if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)ctx, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);
					alertBuilder.setCancelable(true);
					alertBuilder.setTitle("Permission necessary");
					alertBuilder.setMessage("External storage permission is necessary");
					alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions((Activity)ctx, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_READ_EXTERNAL_STORAGE);
						}
					});
					AlertDialog alert = alertBuilder.create();
					alert.show();
				} else {
					ActivityCompat.requestPermissions((Activity)ctx, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_READ_EXTERNAL_STORAGE);
				}
				proceed = false;
			}
		}
		return proceed;
	}
}
