/*
 * Callbacks reporting that an image load for a URI and view started, finished with a drawable, or
 * failed.
 */
package ru.zendavex.backend.image;

import android.view.View;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

public interface ImageLoadingListener {
    void onLoadingStarted(String imageUri, View view);

    void onLoadingComplete(String imageUri, View view, GlideDrawable drawable);

    void onLoadingFailed(String imageUri, View view);
}
