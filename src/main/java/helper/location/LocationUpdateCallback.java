package helper.location;

import android.location.Location;

/**
 * The type parameter named Object shadows java.lang.Object inside this class. call(Location)
 * overloads call(), which still returns null.
 */
public class LocationUpdateCallback<Object> extends Callback<Object> {
    public Object call(Location location) throws Exception {
        return null;
    }

}
