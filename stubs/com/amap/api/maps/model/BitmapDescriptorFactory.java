// Stands in for the AMap 3D map SDK (com.amap.api.maps.model.BitmapDescriptorFactory): makes icons.
package com.amap.api.maps.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptorFactory {
    private static Context context;

    /** The SDK learns the app's context when a MapView is made; fromResource reads through it. */
    public static void setContext(Context c) {
        context = c.getApplicationContext();
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDescriptor(bitmap);
    }

    /** Draws the drawable into a new mutable bitmap of its own size; null when there is none. */
    public static BitmapDescriptor fromResource(int resId) {
        try {
            Drawable d = context.getResources().getDrawable(resId, null);
            int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, w, h);
            d.draw(new Canvas(b));
            return new BitmapDescriptor(b);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
