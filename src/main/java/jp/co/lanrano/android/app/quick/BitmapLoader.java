/*
 * Turns a uri into an ARGB_8888 bitmap whose longer side fits a limit: a bounds-only pass sizes
 * the picture, a second pass decodes it downsampled by a power of two, and a last exact scale
 * trims the rest.
 */
package jp.co.lanrano.android.app.quick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public class BitmapLoader {

    /**
     * Decodes the picture behind uri through the ContentResolver as ARGB_8888, downsampled and then
     * scaled so that its longer side is at most maxSize. Returns null when the uri is null or the
     * picture can't be read or decoded.
     */
    public static Bitmap loadBitmap(Context context, Uri uri, float maxSize) {
        if (uri == null)
            return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: no pixels are allocated, and a stream that isn't a picture leaves
            // outWidth or outHeight at -1.
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (options.outWidth <= 0 || options.outHeight <= 0)
                return null;

            int longer = Math.max(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample while the halved side still reaches maxSize: a longer side of
            // 3000 against 1000 stops at 2, decoding about 1500.
            while (longer / (options.inSampleSize * 2) >= maxSize)
                options.inSampleSize *= 2;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null)
                return null;

            longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // The sampled side can still exceed maxSize: 1500 scales by 1000/1500 down to 1000.
            if (longer > maxSize) {
                float scale = maxSize / longer;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
            }
            // The preferred config is only a request, so a mutable ARGB_8888 copy is made when the
            // decoder chose another.
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
