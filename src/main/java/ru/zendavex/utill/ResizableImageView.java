/*
 * Image view that scales its picture up to fill the available height while keeping the
 * width-to-height ratio. The image size is cached whenever a bitmap or drawable is set, and
 * onMeasure reads it. When no positive size is cached, onMeasure falls back to the drawable's
 * intrinsic size.
 */
package ru.zendavex.utill;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {
	/**
	 * Last known image size; onMeasure overwrites it with the scaled size.
	 */
	private int bitmapwidth = 0, bitmapheight = 0;

	public ResizableImageView(Context context) {
		super(context);
	}

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float scale;

		if (getDrawable() != null) {
			int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
			int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
			int width, height;

			if (bitmapwidth > 0 && bitmapheight > 0) {
				// Stretch the image up to the available height, keeping its aspect ratio
				if (bitmapheight < maxHeight) {
					// For a 200 by 100 image and 300 pixels of height, scale is 3, giving 600 by
					// 300. Images at least as tall as the space keep their own size. The cached
					// size is replaced, so later measures at the same height leave it unchanged.
					scale = ((float)(maxHeight * 100) / (float) bitmapheight) / 100;
					width = (int) (scale * bitmapwidth);
					height = maxHeight;

					bitmapwidth = width;
					bitmapheight = height;
				}

				setMeasuredDimension(bitmapwidth, bitmapheight);
			} else {
				setMeasuredDimension(
						getDrawable().getIntrinsicWidth(),
						getDrawable().getIntrinsicHeight());
			}

			requestLayout();
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// A null bitmap leaves the previously cached size in place.
		if (bitmap != null) {
			bitmapwidth = bitmap.getWidth();
			bitmapheight = bitmap.getHeight();
		}

		super.setImageBitmap(bitmap);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (drawable != null) {
			bitmapwidth = drawable.getIntrinsicWidth();
			bitmapheight = drawable.getIntrinsicHeight();
		}

		super.setImageDrawable(drawable);
	}
}
