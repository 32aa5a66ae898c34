/*
 * Crops a bitmap to a circle for Glide by passing the source, the optional border, the target size
 * and the overlay to ImageLoaderHelper.makeCircleBitmap. transform and getId both read the fields
 * when called, so set the options through the setters before Glide uses the transformation; a
 * later change alters the output and the cache key together.
 */
package ru.zendavex.backend.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import ru.zendavex.app.LPApplication;

public class CircledBitmapGlideTransformation extends BitmapTransformation {

    /**
     * getId compares this by identity, so two overlays with the same pixels but different objects
     * give different cache keys.
     */
    private Bitmap overlayBitmap;
    private int borderWidth;
    private Integer borderColor;
    /**
     * A value of -1, or any value not above 0, means the size Glide passes in is used; e.g.
     * overrideWidth 120 with outWidth 300 gives 120.
     */
    private int overrideWidth = -1;
    private int overrideHeight = -1;

    public CircledBitmapGlideTransformation(final Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(final BitmapPool pool, final Bitmap toTransform, final int outWidth, final int outHeight) {
        ImageLoaderHelper ilh = ImageLoaderHelper.getInstance();
        return ilh.makeCircleBitmap(toTransform,
                borderWidth,
                borderColor,
                overrideWidth > 0 ? overrideWidth : outWidth,
                overrideHeight > 0 ? overrideHeight : outHeight,
                overlayBitmap,
                Glide.get(LPApplication.getInstance()).getBitmapPool());
    }

    public void setBorderWidth(final int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setOverlayBitmap(final Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;
    }

    public void setBorderColor(final Integer borderColor) {
        this.borderColor = borderColor;
    }

    public void setOverrideWidth(final int overrideWidth) {
        this.overrideWidth = overrideWidth;
    }

    public void setOverrideHeight(final int overrideHeight) {
        this.overrideHeight = overrideHeight;
    }

    @Override
    public String getId() {
        // The id includes the border, overlay and size settings so Glide caches each variant apart.
        return "ru.zendavex.backend.image.CircledBitmapGlideTransformation"
                + "?bw=" + borderWidth + "&bc=" + borderColor
                + "&w=" + overrideWidth + "&h=" + overrideHeight
                + "&ov=" + System.identityHashCode(overlayBitmap);
    }
}
