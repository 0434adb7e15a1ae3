/*
 * Wraps one private shared preferences store for strings, ints and booleans, and writes or reads
 * serialized objects to private files. The store is opened once, from the context given to the
 * first getInstance call; later calls only replace the static context used for file access.
 */
package helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.Sky.AR.settings.Config;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StorageHelper {
	public static Context mContext;
	static StorageHelper mHelper;
	SharedPreferences prefs;
	
	public StorageHelper(){
		// Reads the static context, so it must be set before construction, as getInstance does.
		prefs = mContext.getSharedPreferences(Config.store, mContext.MODE_PRIVATE);
	}
	
	public boolean isPrefsSaved(String name){
		// A null default separates a missing key from a saved empty string, unlike getPrefsString
		// which returns an empty string for both.
		String test = prefs.getString(name, null);
		if(test != null){
			return true;
		}else{
			return false;
		}
	}
	
	public void savePrefs(String name, String content) {
		prefs.edit().putString(name, content).commit();
		return;
	}

	public String getPrefsString(String name) {
		return prefs.getString(name, "");
	}

	public void savePrefs(String name, int content) {
		prefs.edit().putInt(name, content).commit();
		return;
	}

	public int getPrefsInt(String name) {
		return prefs.getInt(name, 0);
	}

	public void savePrefs(String name, boolean content) {
		prefs.edit().putBoolean(name, content).commit();
		return;
	}

	public boolean getPrefsBoolean(String name) {
		return prefs.getBoolean(name, false);
	}
	
	public void saveObject(String filename, Object object){
		try(FileOutputStream fout = mContext.openFileOutput(filename, mContext.MODE_PRIVATE)){
			ObjectOutputStream of = new ObjectOutputStream(fout);
			of.writeObject(object);
			of.flush();
			of.close();
			fout.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public Object readObject(String filename){
		Object toReturn = null;
		try(FileInputStream fin = mContext.openFileInput(filename)){
			ObjectInputStream oi = new ObjectInputStream(fin);
			toReturn = oi.readObject();
			oi.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		// Returns null if the file is missing or cannot be read or deserialized, since every
		// exception is only printed.
		return toReturn;
	}
	
	public static StorageHelper getInstance(Context ctx){ 
		mContext = ctx;
		if (mHelper == null){
			mHelper = new StorageHelper();
		}
		return mHelper;
	}
}
