package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves pictures into a folder of the shared Pictures directory and lets the gallery know.
 */
public class FileUtil {
    static FileUtil mHelper;

    public static FileUtil getInstance() {
        if (mHelper == null) {
            mHelper = new FileUtil();
        }
        return mHelper;
    }

    /**
     * A new file "name.jpg" in Pictures/folder. Returns null when external storage is not mounted
     * or the folder cannot be made.
     */
    public File getNewFile(Context ctx, String folder, String name) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, name + ".jpg");
    }

    /** Writes the bitmap as a JPEG; failures are printed. */
    public void saveImageToGallery(File file, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Asks the media scanner to add the file, so it shows in the gallery. */
    public void notifySystemGallery(Context ctx, File file) {
        MediaScannerConnection.scanFile(ctx, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
    }
}
