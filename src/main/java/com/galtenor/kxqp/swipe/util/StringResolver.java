/*
 * Finds resources of the running package by name through getIdentifier, and returns a neutral
 * value ("", 0 or null) when the name does not exist. It also holds two bitmap helpers, one for
 * scaling and one for rounding corners. identifier is the shared lookup that every name-based
 * method goes through.
 */
package com.galtenor.kxqp.swipe.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Looks up this package's resources by name (the app has no R class).
 */
public class StringResolver {

    private static int identifier(Context context, String name, String type) {
        // A null context or name gives 0, the same as an unknown name, so callers never see an
        // exception from the lookup.
        if (context == null || name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The string named name, or "" when there is none. */
    public static String getString(Context context, String name) {
        int id = identifier(context, name, "string");
        return id == 0 ? "" : context.getResources().getString(id);
    }

    /** The view id named name, 0 when there is none. */
    public static int getId(Context context, String name) {
        return identifier(context, name, "id");
    }

    /** Inflates the layout named layoutName, null when there is none. */
    public static View inflateLayout(Context context, String layoutName) {
        int id = identifier(context, layoutName, "layout");
        // Inflated with no parent, so the root's layout parameters take effect only once it is
        // added to a parent.
        return id == 0 ? null : LayoutInflater.from(context).inflate(id, null);
    }

    /** The dimension named name in px, 0 when there is none. */
    public static int getDimen(Context context, String name) {
        int id = identifier(context, name, "dimen");
        // getDimensionPixelSize rounds to whole pixels and gives at least 1 for a non-zero size.
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    /** bitmap scaled to w x h px (unchanged for a size of 0 or less). */
    public static Bitmap scaleBitmap(Context context, Bitmap bitmap, int w, int h) {
        // A missing bitmap or a size of 0 or less returns the input object itself, not a copy.
        if (bitmap == null || w <= 0 || h <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /** A copy of bitmap with corners rounded by rx, ry px; null for no bitmap. */
    public static Bitmap roundBitmap(Bitmap bitmap, int rx, int ry) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The rounded rectangle is drawn first as a mask; SRC_IN then keeps the bitmap's pixels
        // only where the mask is opaque, leaving the corners transparent.
        canvas.drawRoundRect(new RectF(0, 0, w, h), rx, ry, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect rect = new Rect(0, 0, w, h);
        // Using the same rect for source and destination draws the bitmap at full size, so 100 x
        // 80 px stays 100 x 80.
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return out;
    }
}
