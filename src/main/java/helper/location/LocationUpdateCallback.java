package helper.location;

import android.location.Location;

/**
 * call(Location) overloads call(), which still returns null.
 */
public class LocationUpdateCallback<T> extends Callback<T> {
    public T call(Location location) throws Exception {
        return null;
    }

}
