package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;

/**
 * Decodes drawable resources at reduced size, greys bitmaps and renders views to bitmaps.
 */
public class ImageHelper {
    static ImageHelper mHelper;

    public static ImageHelper getInstance() {
        if (mHelper == null) {
            mHelper = new ImageHelper();
        }
        return mHelper;
    }

    /** The resource at full size. */
    public Bitmap getResizeRes(Context ctx, int resId) {
        return getResizeRes(ctx, resId, 1);
    }

    /** The resource with each side divided by sampleSize (2 gives half width and half height). */
    public Bitmap getResizeRes(Context ctx, int resId, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeResource(ctx.getResources(), resId, options);
    }

    /** A new greyscale copy; the source bitmap is left as it was. */
    public Bitmap ConvertToBlackAndWhite(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(source, 0, 0, paint);
        return result;
    }

    /** Draws the laid-out view, background included, into a bitmap of its size. */
    public Bitmap getBitmapFromView(View view) {
        Bitmap result = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        view.draw(canvas);
        return result;
    }
}
