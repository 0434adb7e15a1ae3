/*
 * Applies and stores the app language as one of the codes TC, SC or EN, mapped to traditional
 * Chinese, simplified Chinese or English locales. Both methods read and write the saved code
 * through StorageHelper and update the shared resources configuration in place, using the context
 * last passed to getInstance.
 */
package helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.Sky.AR.settings.Config;

import java.util.Locale;

public class LanguageHelper {
	public static Context mContext;
	static LanguageHelper mHelper;
	
	public void init(){
		//language
		Resources res = mContext.getResources();
	    Configuration conf = res.getConfiguration();
	    
		// An empty string means no code is saved; any saved value other than TC or SC falls back
		// to English.
		if (!StorageHelper.getInstance(mContext).getPrefsString(Config.lang).equals("")){
			if(StorageHelper.getInstance(mContext).getPrefsString(Config.lang).equals("TC")){
			    conf.locale = Locale.TRADITIONAL_CHINESE;
			}else if (StorageHelper.getInstance(mContext).getPrefsString(Config.lang).equals("SC")){
				conf.locale = Locale.SIMPLIFIED_CHINESE;
			}else{
				conf.locale = Locale.ENGLISH;
			}
			DisplayMetrics dm = res.getDisplayMetrics();
			res.updateConfiguration(conf, dm);
		}else{
			// With nothing saved, only the code is stored, taken from the current locale's
			// country, and the configuration is left unchanged until init runs again; for example
			// country HK saves TC.
			String cy= conf.locale.getCountry();
			if(cy.equalsIgnoreCase("TW") || cy.equalsIgnoreCase("HK")){
				StorageHelper.getInstance(mContext).savePrefs(Config.lang,"TC");
			}else if (cy.equalsIgnoreCase("CN")){
				StorageHelper.getInstance(mContext).savePrefs(Config.lang,"SC");
			}else{
				StorageHelper.getInstance(mContext).savePrefs(Config.lang,"EN");
			}
		}
	}
	
	public void setLang(String lang){
		//language
		Resources res = mContext.getResources();
	    Configuration conf = res.getConfiguration();
	    if(lang.equals("TC")){
		    conf.locale = Locale.TRADITIONAL_CHINESE;
		    StorageHelper.getInstance(mContext).savePrefs(Config.lang,"TC");
		}else if (lang.equals("SC")){
			conf.locale = Locale.SIMPLIFIED_CHINESE;
			StorageHelper.getInstance(mContext).savePrefs(Config.lang,"SC");
		}else{
			conf.locale = Locale.ENGLISH;
			StorageHelper.getInstance(mContext).savePrefs(Config.lang,"EN");
		}
		DisplayMetrics dm = res.getDisplayMetrics();
		res.updateConfiguration(conf, dm);
	}
	
	public static LanguageHelper getInstance(Context ctx){ 
		mContext = ctx;
		if (mHelper == null){
			mHelper = new LanguageHelper();
		}
		return mHelper;
	}
}
