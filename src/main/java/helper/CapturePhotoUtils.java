/*
 * Stores a bitmap as a full-quality JPEG in the shared image collection. A row is inserted first
 * to get a Uri, then the picture is written through that Uri. Any failure after the insert deletes
 * the row again, so the caller gets either a written image's Uri or null.
 */
package helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

/**
 * Puts a bitmap into the MediaStore image collection, e.g. to share it by its Uri.
 */
public class CapturePhotoUtils {

    /** Returns the new image's Uri, or null when it could not be stored. */
    public static Uri insertImage(ContentResolver cr, Bitmap source, String title, String description) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // DATE_ADDED is stored in seconds while DATE_TAKEN is in milliseconds; for example, now =
        // 5,432 ms gives 5 here.
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);

        Uri url = null;
        try {
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (url == null) {
                return null;
            }
            OutputStream out = cr.openOutputStream(url);
            if (out == null) {
                // Without a stream the inserted row would stay in the collection empty, so it is
                // removed before returning null.
                cr.delete(url, null, null);
                return null;
            }
            try {
                source.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                // Closing in finally releases the stream even when compress throws; the outer
                // catch then deletes the row.
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (url != null) {
                cr.delete(url, null, null);
            }
            return null;
        }
        return url;
    }
}
