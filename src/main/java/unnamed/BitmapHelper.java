/*
 * Decodes a drawable resource into a bitmap through the context's resources; BitmapFactory returns
 * null when the resource can't be decoded.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {
    /** A bitmap from a drawable resource. */
    public static Bitmap decode(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
