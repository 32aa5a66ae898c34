/*
 * Scales a bitmap to fit a target size through ImageLoaderHelper.makeFittedBitmap, letting
 * optional override sizes replace the size Glide requests. The setters should run before Glide
 * reads the id and transforms.
 */
package ru.zendavex.backend.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class FittedBitmapGlideTransformation extends BitmapTransformation {

    private int overrideWidth = -1;
    private int overrideHeight = -1;

    public FittedBitmapGlideTransformation(final Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(final BitmapPool pool, final Bitmap toTransform, final int outWidth, final int outHeight) {
        ImageLoaderHelper ilh = ImageLoaderHelper.getInstance();
        return ilh.makeFittedBitmap(toTransform,
                overrideWidth >= 0 ? overrideWidth : outWidth,
                overrideHeight >= 0 ? overrideHeight : outHeight);
    }

    public void setOverrideWidth(final int overrideWidth) {
        this.overrideWidth = overrideWidth;
    }

    public void setOverrideHeight(final int overrideHeight) {
        this.overrideHeight = overrideHeight;
    }

    @Override
    public String getId() {
        // The id includes the override sizes, so each size gets its own cache entries.
        return "ru.zendavex.backend.image.FittedBitmapGlideTransformation"
                + "(" + overrideWidth + "x" + overrideHeight + ")";
    }
}
