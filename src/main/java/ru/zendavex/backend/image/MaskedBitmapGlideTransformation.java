/*
 * Cuts a bitmap to the shape of a custom mask bitmap, optionally blurred, via
 * ImageLoaderHelper.makeCustomMaskedBitmap, taking reusable bitmaps from the pool Glide passes in.
 * The size overrides, mask and blur flag are read when transform and getId run, so set them before
 * the transformation is handed to Glide.
 */
package ru.zendavex.backend.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class MaskedBitmapGlideTransformation extends BitmapTransformation {

    /**
     * The cache id uses this object's identity hash, so a different mask object gives a new key
     * even when its pixels are equal.
     */
    private Bitmap customMaskBitmap;
    private int borderWidth;
    private Integer borderColor;
    private int overrideWidth = -1;
    private int overrideHeight = -1;
    private boolean appendBlur = false;

    public MaskedBitmapGlideTransformation(final Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(final BitmapPool pool, final Bitmap toTransform, final int outWidth, final int outHeight) {
        ImageLoaderHelper ilh = ImageLoaderHelper.getInstance();
        return ilh.makeCustomMaskedBitmap(toTransform,
                overrideWidth > 0 ? overrideWidth : outWidth,
                overrideHeight > 0 ? overrideHeight : outHeight,
                customMaskBitmap,
                appendBlur,
                pool);
    }

    public void setBorderWidth(final int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setCustomMaskBitmap(final Bitmap customMaskBitmap) {
        this.customMaskBitmap = customMaskBitmap;
    }

    public void setBorderColor(final Integer borderColor) {
        this.borderColor = borderColor;
    }

    public void setOverrideWidth(int overrideWidth) {
        this.overrideWidth = overrideWidth;
    }

    public void setOverrideHeight(int overrideHeight) {
        this.overrideHeight = overrideHeight;
    }

    public void setAppendBlur(boolean appendBlur) {
        this.appendBlur = appendBlur;
    }


    @Override
    public String getId() {
        // The id includes the mask, blur and size settings so Glide's cache keeps each variant
        // apart.
        return "ru.zendavex.backend.image.MaskedBitmapGlideTransformation"
                + "|" + System.identityHashCode(customMaskBitmap)
                + "|" + appendBlur
                + "|" + overrideWidth + "x" + overrideHeight;
    }
}
