/*
 * Gives access to device details through one shared instance: screen metrics of the default
 * display, whether a network is connected or connecting, the secure Android ID, and whether a
 * service class is among the running services. Every query goes through the static context last
 * passed to getInstance.
 */
package helper;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class InfoHelper {
	public static Context mContext;
	static InfoHelper mHelper;
	
	public DisplayMetrics getMetrics(){
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
	
	public Boolean networkConnected(){
		ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // A null active network means no connection, so it is checked before
        // isConnectedOrConnecting is called.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        };
		return false;
	}
	
	public String getDeviceID(){
		return Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID); 
	}
	
	public boolean isServiceRunning(Class<?> serviceClass) {         
	    ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);         
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {             
	        if (serviceClass.getName().equals(service.service.getClassName())) {                 
	        	return true;            
	        }         
	    }         
	    return false; 
	}
	
	public static InfoHelper getInstance(Context ctx){ 
		// Each call replaces the shared context even when the instance already exists.
		mContext = ctx;
		if (mHelper == null){
			mHelper = new InfoHelper();
		}
		return mHelper;
	} 
}
