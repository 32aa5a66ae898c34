/*
 * Loads remote images into ImageViews through Glide and builds the bitmaps that shape them:
 * circles with an optional border ring and overlay, masks with optional blur, and width-fitted
 * scaling. Every public load method ends in the ten-argument loadAndDisplayImage, which sets the
 * placeholder, size override, caching, animation and transformation, and retries failed requests
 * after a delay. The avatar methods pick a stub by the user's sexId, add a border for star users,
 * and pass the URL, "@" and a size token from getUrl to LPApplication.replaceFromEnd. Shared state
 * is a singleton whose constructor decodes the three stub bitmaps and resolves the star color,
 * plus two maps of weak references that reuse placeholder drawables.
 */
package ru.zendavex.backend.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.utill.Base64;

/**
 * Acts as a Glide module whose two configuration hooks are empty, so registering it changes none
 * of Glide's defaults; the rest of the class is an image-loading helper reached through
 * getInstance.
 */
public class ImageLoaderHelper implements GlideModule {

	private static final String TAG = "ImageLoader";

	/**
	 * Set by the first constructor call; only that first instance decodes the stub bitmaps and
	 * drawables.
	 */
	private static ImageLoaderHelper mSingleton;

	public static final int DEFAULT_RES_MALE = R.drawable.stub_default_user_male;
	public static final int DEFAULT_RES_FEMALE = R.drawable.stub_default_user_female;
	public static final int DEFAULT_RES_PHOTO = R.drawable.stub_default_photo;
	/**
	 * Zero is used both as "no size override" for width and height and as "no stub resource";
	 * getDefaultResDrawable also receives it to fall through to the photo stub.
	 */
	public static final int NO_OVERRIDE = 0;
	/**
	 * Suitable as a crossFadeDuration argument, which Glide's crossFade reads in milliseconds.
	 */
	public static final int DEFAULT_FADE_DURABILITY = 300;
	/**
	 * With 5, a failing request is tried five times in all: attempts with counts 5, 4, 3 and 2
	 * each schedule a retry, and the attempt with count 1 reports failure.
	 */
	public static final int DEFAULT_RETRY_COUNT = 5;
	public static final int AVATAR_STAR_COLOR = R.color.orange;
	/**
	 * Holds the resolved ARGB value of AVATAR_STAR_COLOR once the constructor has run; it stays 0
	 * until then, and setCircleAvatar reads it as the border color.
	 */
	public static int avatarStarColor;
	/**
	 * ScriptIntrinsicBlur accepts radii above 0 and up to 25, so this is the strongest single blur
	 * pass.
	 */
	private static final float DEFAULT_BLUR_RADIUS = 25;

    /**
     * Keyed by drawable resource id; the weak references let the garbage collector drop unused
     * drawables, and getCachedDrawable reloads any that were cleared.
     */
    private HashMap<Integer, WeakReference<Drawable>> drawablesCache = new HashMap<>();
	/**
	 * Keyed by the string resId + width + height, used by setCircleMozaicAvatar to reuse rounded
	 * placeholders.
	 */
	private HashMap<String, WeakReference<BitmapDrawable>> bitmapDrawablesCache = new HashMap<>();

	/**
	 * Decoded once by the constructor and handed out by getDefaultResBitmap as the source for
	 * rounded placeholders.
	 */
	public Bitmap defaultMaleStubBitmap;
	public Bitmap defaultFemaleStubBitmap;
	public Bitmap defaultPhotoStubBitmap;

	private Drawable defaultMaleStubDrawable;
	private Drawable defaultFemaleStubDrawable;
	private Drawable defaultPhotoStubDrawable;

	@Override
	public void applyOptions(Context context, GlideBuilder glideBuilder) {
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}


	/**
	 * Runs the stub decoding only when no singleton exists yet and needs
	 * LPApplication.getInstance() to be available for its resources.
	 */
	public ImageLoaderHelper() {
		if (mSingleton == null) {
			mSingleton = this;
			defaultMaleStubBitmap = BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), DEFAULT_RES_MALE);
			defaultFemaleStubBitmap = BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), DEFAULT_RES_FEMALE);
			defaultPhotoStubBitmap = BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), DEFAULT_RES_PHOTO);

			defaultMaleStubDrawable = new BitmapDrawable(LPApplication.getInstance().getResources(), defaultMaleStubBitmap);
			defaultFemaleStubDrawable = new BitmapDrawable(LPApplication.getInstance().getResources(), defaultFemaleStubBitmap);
			defaultPhotoStubDrawable = new BitmapDrawable(LPApplication.getInstance().getResources(), defaultPhotoStubBitmap);

			avatarStarColor = LPApplication.getInstance().getResources().getColor(AVATAR_STAR_COLOR);
		}
	}

	/**
	 * Synchronized, so concurrent first calls through this method create only one instance.
	 */
	public static synchronized ImageLoaderHelper getInstance() {
		if (mSingleton == null) {
			mSingleton = new ImageLoaderHelper();
		}
		return mSingleton;
	}

    /**
     * Same as the ten-argument resource form with no width or height override.
     */
    public Target<GlideDrawable> loadAndDisplayImage(final String url,
                                                     final ImageView view, final int stubResId, final boolean cacheInMemory,
                                                     final int crossFadeDuration,
                                                     final BitmapTransformation bitmapTransformation,
                                                     final ImageLoadingListener listener, final int retryCount) {
        return loadAndDisplayImage(url, view, stubResId, cacheInMemory, crossFadeDuration, bitmapTransformation, listener, retryCount, NO_OVERRIDE, NO_OVERRIDE);
    }

	public Target<GlideDrawable> loadAndDisplayImage(final String url,
			final ImageView view, final Drawable stubDrawable, final boolean cacheInMemory,
            final int crossFadeDuration,
			final BitmapTransformation bitmapTransformation,
			final ImageLoadingListener listener, final int retryCount) {
		return loadAndDisplayImage(url, view, stubDrawable, cacheInMemory, crossFadeDuration, bitmapTransformation, listener, retryCount, NO_OVERRIDE, NO_OVERRIDE);
	}

	public Target<GlideDrawable> loadAndDisplayImage(final String url,
                                                     final ImageView view, final int stubResId, final boolean cacheInMemory,
                                                     final int crossFadeDuration,
                                                     final BitmapTransformation bitmapTransformation,
                                                     final ImageLoadingListener listener, final int retryCount,
                                                     final int width, final int height) {
		// A stub id of NO_OVERRIDE gives a null placeholder; any other id is resolved through
		// getCachedDrawable, so repeated loads with the same stub share one Drawable.
		return loadAndDisplayImage(url, view, stubResId != NO_OVERRIDE ? getCachedDrawable(stubResId) : null, cacheInMemory, crossFadeDuration, bitmapTransformation, listener, retryCount, width, height);
	}

	/**
	 * Returns the Glide target bound to the view, or null when the view is null or the URL is null
	 * or empty; in the empty-URL case the stub, possibly null, is shown directly without Glide.
	 */
	public Target<GlideDrawable> loadAndDisplayImage(final String url,
                                                     final ImageView view, final Drawable stubDrawable, final boolean cacheInMemory,
                                                     final int crossFadeDuration,
                                                     final BitmapTransformation bitmapTransformation,
                                                     final ImageLoadingListener listener, final int retryCount,
                                                     final int width, final int height) {
		if (view != null) {
			if (url != null && !url.isEmpty()) {
				DrawableRequestBuilder<String> builder = Glide.with(LPApplication.getInstance())
						.load(url);

				if (stubDrawable != null) {
					builder.placeholder(stubDrawable);
				}
				// Both dimensions must be nonzero for the override; a single zero leaves Glide to
				// size the image from the view.
				if (width != NO_OVERRIDE && height != NO_OVERRIDE) {
					builder.override(width, height);
				}
				// The flag is inverted because Glide's option says to skip the memory cache; ALL
				// keeps both the source and the transformed result on disk.
				builder.skipMemoryCache(!cacheInMemory);
				builder.diskCacheStrategy(DiskCacheStrategy.ALL);

				// Zero or a negative duration turns animation off entirely rather than fading
				// instantly.
				if (crossFadeDuration > 0) {
					builder.crossFade(crossFadeDuration);
				} else {
					builder.dontAnimate();
				}

                builder.listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model,
                                               Target<GlideDrawable> target, boolean isFirstResource) {
                        Log.v("TEST", "retry to get image!:" + retryCount + " target:" + target + " url:" + url + "" + e);
                        // plain IO errors (other than timeouts) are not retried, only reported
                        if (!(e instanceof IOException && !(e instanceof SocketTimeoutException)) && retryCount - 1 > 0) {
                            // The Handler is bound to the calling thread's Looper, and the retry
                            // re-enters the eight-argument overload with the same stub, listener
                            // and transformation after 500 ms.
                            new Handler()
                                .postDelayed(new Runnable() {
                                    public void run() {
                                        loadAndDisplayImage(url, view, stubDrawable, cacheInMemory, crossFadeDuration, bitmapTransformation, listener, retryCount - 1);
                                    }
                                }, 500);
                        } else {
                            if (listener != null) {
                                listener.onLoadingFailed(url, view);
                            }
                        }
                        // Returning false lets Glide carry on with its own failure handling for
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        if (listener != null) {
                            listener.onLoadingComplete(url, view, resource);
                        }
                        // Returning false lets Glide put the resource into the view and run the
                        // cross-fade.
                        return false;
                    }
                });

                // The transformation is applied after the size override, so it sees the bitmap
                // Glide decoded for that size.
                if (bitmapTransformation != null) {
                    builder.transform(bitmapTransformation);
                }
                // Fires once per attempt, so a retried load reports the start again before each
                // new request.
                if (listener != null) {
                    listener.onLoadingStarted(url, view);
                }
                // into(view) binds the request to that view, and Glide cancels any earlier request
                // on the same view.
                return view != null ? builder.into(view) : builder.preload();
            } else {
				view.setImageDrawable(stubDrawable);
			}

		}
		return null;
	}

	/**
	 * Star users get padding equal to the border width over a star-colored background, so the
	 * background shows as a frame; others get no padding and a white background. The user must be
	 * non-null, and sexId 1 picks the male stub while any other value picks the female stub.
	 */
	public Target<GlideDrawable> setNormalAvatar(AbstractUser user, ImageView iv,
                                                 final int crossFadeDuration,
                                                 final boolean cacheInMemory,
                                                 ImageLoadingListener listener) {
		int borderWidth = LPApplication.getInstance().getBorderWidth();
		if (user.isStar) {
			iv.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
			iv.setBackgroundResource(AVATAR_STAR_COLOR);
		} else {
			iv.setPadding(0, 0, 0, 0);
			iv.setBackgroundResource(R.color.white);
		}
		int defaultResId = user.sexId == 1 ? DEFAULT_RES_MALE : DEFAULT_RES_FEMALE;

		return loadAndDisplayImage(user.getAvatar(), iv, defaultResId, cacheInMemory, crossFadeDuration, null, listener, DEFAULT_RETRY_COUNT);
	}

	public Target<GlideDrawable> setCircleAvatar(AbstractUser user, ImageView iv, final boolean cacheInMemory, final int overrideWidth,
            final int overrideHeight, final Bitmap overlayBitmap, boolean appendBorder,
            final int crossFadeDuration,
			final String avatarUrl, ImageLoadingListener listener) {
		// The border appears only when appendBorder is set and the user is a non-null star;
		// otherwise width 0 and a null color make makeCircleBitmap skip the ring.
		final int borderWidth = appendBorder && user != null && user.isStar ? LPApplication.getInstance().getBorderWidth() : 0;
		final Integer borderColor = appendBorder && user != null && user.isStar ? avatarStarColor : null;

        CircledBitmapGlideTransformation trans = new CircledBitmapGlideTransformation(LPApplication.getInstance());
        trans.setBorderColor(borderColor);
        trans.setBorderWidth(borderWidth);
        trans.setOverlayBitmap(overlayBitmap);
        trans.setOverrideWidth(overrideWidth);
        trans.setOverrideHeight(overrideHeight);

        // The placeholder is built synchronously with the same border, size and overlay as the
        // transformation, so the stub and the loaded image match in shape.
        BitmapDrawable placeholder = new BitmapDrawable(LPApplication.getInstance().getResources(), makeCircleBitmap(getDefaultResBitmap(getDefaultResId(user)), borderWidth, borderColor, overrideWidth, overrideHeight, overlayBitmap, Glide.get(LPApplication.getInstance()).getBitmapPool()));

        // Prefers the explicit avatarUrl, then the user's avatar, and gives null when neither a
        // URL nor a user is available.
        String beforeDiskCache = avatarUrl != null ? avatarUrl : (user != null ? user.getAvatar() : (avatarUrl != null ? avatarUrl : null));

        String circlesCache = beforeDiskCache;
        // The size token is built only for positive sizes, e.g. 100 by 100 gives the string
        // "100100", which getUrl encodes together with the user id.
        if (beforeDiskCache != null && overrideWidth > 0 && overrideHeight > 0) {
            if (user != null && circlesCache.contains("@")) {
                String size = overrideWidth + "" + overrideHeight + "";
                circlesCache = LPApplication.replaceFromEnd(circlesCache, "@", getUrl(user.uid, size));
            }
        }
        // Appending "&" and the border width makes the Glide model string, and so its cache keys,
        // differ between bordered and plain versions of the same URL.
        return loadAndDisplayImage(circlesCache + "&" + borderWidth + (overlayBitmap != null ? "" : ""), iv, placeholder, cacheInMemory, crossFadeDuration, trans, listener, DEFAULT_RETRY_COUNT);
	}

	public Target<GlideDrawable> setCircleMozaicAvatar(AbstractUser user, ImageView iv, final boolean cacheInMemory, final int overrideWidth,
			final int overrideHeight, final Bitmap overlayBitmap, final boolean appendBorder, final int crossFadeDuration, final int resId,
			final int cornerRadius, final String avatarUrl, ImageLoadingListener listener) {
		final int borderWidth = appendBorder && user != null && user.isStar ? LPApplication.getInstance().getBorderWidth() : 0;
		final Integer borderColor = appendBorder && user != null && user.isStar ? avatarStarColor: null;

		BitmapDrawable placeholder;

		// The key concatenates without separators, e.g. resId, 80 and 80 become resId followed by
		// "8080".
		String key = "" + resId + overrideWidth + overrideHeight;
        if (bitmapDrawablesCache.containsKey(key)) {
            // The weak reference may have been cleared, in which case get() returns null and the
            // placeholder is rebuilt below.
            placeholder = bitmapDrawablesCache.get(key).get();
        } else {
            placeholder = null;
        }
        if (placeholder == null) {
            placeholder = new BitmapDrawable(LPApplication.getInstance().getResources(), makeCircleBitmap(BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), resId), borderWidth, borderColor,
                    overrideWidth, overrideHeight, overlayBitmap, Glide.get(LPApplication.getInstance()).getBitmapPool()));
            bitmapDrawablesCache.put(key, new WeakReference<>(placeholder));
        }

		// Without a user there is no URL, and loadAndDisplayImage then shows the placeholder
		// directly.
		String beforeDiskCache = user != null ? (avatarUrl != null ? avatarUrl : user.avatarURL) : null;
		String circlesCache = beforeDiskCache;
		if (beforeDiskCache != null && overrideWidth > 0 && overrideHeight > 0) {
			if (circlesCache.contains("@")) {
				// Unlike setCircleAvatar, the token also carries the corner radius converted from
				// dp to pixels after the width and height.
				String size = overrideWidth + "" + overrideHeight + "" + LPApplication.getInstance().convertDPtoPX(cornerRadius);
				circlesCache = LPApplication.replaceFromEnd(circlesCache, "@", getUrl(user.uid, size));
			}
		}
        CircledBitmapGlideTransformation trans = new CircledBitmapGlideTransformation(LPApplication.getInstance());
        trans.setBorderColor(borderColor);
        trans.setBorderWidth(borderWidth);
        trans.setOverlayBitmap(overlayBitmap);
        trans.setOverrideWidth(overrideWidth);
        trans.setOverrideHeight(overrideHeight);

		return loadAndDisplayImage(circlesCache, iv, placeholder, cacheInMemory, crossFadeDuration, trans, listener, DEFAULT_RETRY_COUNT);
	}

	/**
	 * No placeholder is shown while loading, since the stub id passed on is NO_OVERRIDE.
	 */
	public Target<GlideDrawable> loadCircleImage(String url, ImageView iv, int borderWidth, Integer borderColor, final boolean cacheInMemory,
			int overrideWidth, int overrideHeight, Bitmap overlayBitmap, final int crossFadeDuration, ImageLoadingListener listener) {

        CircledBitmapGlideTransformation trans = new CircledBitmapGlideTransformation(LPApplication.getInstance());
        trans.setBorderColor(borderColor);
        trans.setBorderWidth(borderWidth);
        trans.setOverlayBitmap(overlayBitmap);
        trans.setOverrideWidth(overrideWidth);
        trans.setOverrideHeight(overrideHeight);

		return loadAndDisplayImage(url, iv, NO_OVERRIDE, cacheInMemory, crossFadeDuration, trans, listener, DEFAULT_RETRY_COUNT);
	}


	/**
	 * Uses the transformation with default settings, always enables the memory cache, and picks
	 * the stub from the user's sexId, or the photo stub when user is null.
	 */
	public Target<GlideDrawable> loadCircleImageDom2(final String photoUrl,
                                                     final ImageView iv,
                                                     final AbstractUser user, final int crossFadeDuration,
                                                     ImageLoadingListener listener) {

        CircledBitmapGlideTransformation trans = new CircledBitmapGlideTransformation(LPApplication.getInstance());

		return loadAndDisplayImage(photoUrl, iv, getDefaultResId(user), true, crossFadeDuration, trans, listener, DEFAULT_RETRY_COUNT);
	}

	/**
	 * The append flag reaches the transformation as its blur setting; the stub is given by
	 * resource id and resolved through getCachedDrawable.
	 */
	public Target<GlideDrawable> loadCustomMaskedImage(String photoUrl, ImageView iv, int defaultResId,
			final boolean cacheInMemory,
			final int overrideWidth, final int overrideHeight, final Bitmap customMask,
			final int crossFadeDuration,
			ImageLoadingListener listener, boolean append) {

        MaskedBitmapGlideTransformation trans = new MaskedBitmapGlideTransformation(LPApplication.getInstance());
        trans.setCustomMaskBitmap(customMask);
        trans.setOverrideWidth(overrideWidth);
        trans.setOverrideHeight(overrideHeight);
        trans.setAppendBlur(append);

		return loadAndDisplayImage(photoUrl, iv, defaultResId, cacheInMemory, crossFadeDuration, trans, listener, DEFAULT_RETRY_COUNT);
	}

	/**
	 * Identical to the resource-id overload except that the given Drawable is used as the
	 * placeholder directly.
	 */
	public Target<GlideDrawable> loadCustomMaskedImage(String photoUrl, ImageView iv, Drawable defaultDrawable,
			final boolean cacheInMemory,
			final int overrideWidth, final int overrideHeight, final Bitmap customMask,
			final int crossFadeDuration,
			ImageLoadingListener listener, boolean append) {

        MaskedBitmapGlideTransformation trans = new MaskedBitmapGlideTransformation(LPApplication.getInstance());
        trans.setCustomMaskBitmap(customMask);
        trans.setOverrideWidth(overrideWidth);
        trans.setOverrideHeight(overrideHeight);
        trans.setAppendBlur(append);

		return loadAndDisplayImage(photoUrl, iv, defaultDrawable, cacheInMemory, crossFadeDuration, trans, listener, DEFAULT_RETRY_COUNT);
	}

	/**
	 * Sizes the image with Glide's override instead of a transformation; the user must be non-null
	 * whenever the URL contains "@", because its uid feeds the size token.
	 */
	public Target<GlideDrawable> getFittedImage(final AbstractUser user, String avatarUrl, final ImageView iv, final int defaultResId, final boolean cacheInMemory,
			final int overrideWidth, final int overrideHeight,
			final int crossFadeDuration,
			final ImageLoadingListener listener) {
		String circlesCacheUrl = avatarUrl;
		if (avatarUrl != null && avatarUrl.contains("@")) {
			String size = overrideWidth + "" + overrideHeight;
			circlesCacheUrl = LPApplication.replaceFromEnd(circlesCacheUrl, "@", getUrl(user.uid, size));
		}
		return loadAndDisplayImage(circlesCacheUrl, iv, defaultResId, cacheInMemory, crossFadeDuration, null, listener, DEFAULT_RETRY_COUNT, overrideWidth, overrideHeight);
	}

	/**
	 * The URL is used unchanged, and FittedBitmapGlideTransformation does the sizing.
	 */
	public Target<GlideDrawable> loadFittedImage(String avatarUrl, final ImageView iv, final int defaultResId, final boolean cacheInMemory,
			final int overrideWidth, final int overrideHeight,
			final int crossFadeDuration,
			final ImageLoadingListener listener) {
        FittedBitmapGlideTransformation trans = new FittedBitmapGlideTransformation(LPApplication.getInstance());
        trans.setOverrideWidth(overrideWidth);
        trans.setOverrideHeight(overrideHeight);
		return loadAndDisplayImage(avatarUrl, iv, defaultResId, cacheInMemory, crossFadeDuration, trans, listener, DEFAULT_RETRY_COUNT);
	}

	/**
	 * Optionally blurs, then upscales if smaller than the target, centers it on a width by height
	 * canvas and keeps only the pixels under the mask's alpha. Width and height must be positive,
	 * because the output bitmap is created at exactly that size.
	 */
	protected Bitmap makeCustomMaskedBitmap(Bitmap bitmap, int width, int height, Bitmap maskBitmap, boolean append, BitmapPool bitmapPool) {
		try {
			if (bitmap != null && !bitmap.isRecycled()) {
				if (append) {
					Bitmap blur;
					try {
						// Blurring a quarter-size copy, e.g. 400 by 400 reduced to 100 by 100,
						// cuts the pixel work sixteenfold and widens the blur's effect once the
						// image is drawn at full size.
						Bitmap blurSrc = Bitmap.createScaledBitmap(bitmap, width / 4, height / 4, true);

						// The copy is drawn into an ARGB_8888 bitmap because the blur script works
						// on four 8-bit channels.
						Bitmap blurBmp = Bitmap.createBitmap(blurSrc.getWidth(), blurSrc.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(blurBmp);
						canvas.drawBitmap(blurSrc, 0, 0, null);
						blurSrc.recycle();

						blur = blur(blurBmp, DEFAULT_BLUR_RADIUS);
						try {
							blurBmp.recycle();
						} catch (OutOfMemoryError e) {
						}
					} catch (OutOfMemoryError ex) {
						// fall back to blurring the original bitmap once
						blur = bitmap;
					}

					// A second blur pass runs on the reduced result, and the blurred bitmap
					// replaces the source for the steps below.
					bitmap = blur(blur, DEFAULT_BLUR_RADIUS);
				}

				int orgWidth = bitmap.getWidth();
				int orgHeight = bitmap.getHeight();
				boolean isScaled = false;

				// Only upscales, and only when the target is larger in some dimension: portrait
				// sources match the target width, others the target height, e.g. 50 by 100 into
				// 100 by 100 gives scale 2 and 100 by 200.
				if (width > 0 && height > 0 && (width > orgWidth || height > orgHeight)) {
					float scale = 1;
					isScaled = true;
					if (orgHeight > orgWidth) {
						scale = width * 100f / orgWidth / 100;
					} else {
						scale = height * 100f / orgHeight / 100;
					}
					bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), false);
				}

				// Reuses a pooled bitmap of the exact size when Glide has one, and allocates a new
				// one otherwise.
				Bitmap finalBitmap = bitmapPool.get(width, height, Bitmap.Config.ARGB_8888);

				if (finalBitmap == null) {
					finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}

				Canvas canvas = new Canvas(finalBitmap);
				final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				// DST_IN keeps the already-drawn image only where the mask is opaque, scaled by
				// the mask's alpha.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

				// Centering uses integer offsets, so the 100 by 200 example is drawn at (0, -50)
				// and its overflow is clipped.
				canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2, (height - bitmap.getHeight()) / 2, null);

				if (maskBitmap != null) {
					canvas.drawBitmap(maskBitmap, 0, 0, paint);
				}

				// The scaled intermediate is recycled only below Android O; the returned bitmap is
				// never the one recycled.
				if (isScaled && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					bitmap.recycle();
				}

				return finalBitmap;
			} else {
				Log.e("TEST", "makeCircleBitmap: bitmap is null");
				return null;
			}
		} catch (OutOfMemoryError ex) {
			System.gc();
			// On running out of memory it returns the bitmap as it stands at that point, which may
			// be blurred but is not masked.
			return bitmap;
		}
	}

	/**
	 * Scales the source so its shorter side matches the target, overlays an optional image, then
	 * paints it as a centered disk, optionally inside a border ring. Returns null for a missing or
	 * recycled source.
	 */
	public Bitmap makeCircleBitmap(Bitmap bitmap, int borderWidth, Integer borderColor, int width, int height, Bitmap overlayBitmap, BitmapPool bitmapPool) {
		Bitmap finalBitmap = null;
		Bitmap workingBitmap = bitmap;
		try {
			if (bitmap != null && !bitmap.isRecycled()) {
				int orgWidth = bitmap.getWidth();
				int orgHeight = bitmap.getHeight();
				boolean isScaled = false;
				if (width > 0 && height > 0) {
					float scale = 1;
					isScaled = true;
					// Landscape sources match the target height and others the target width, e.g.
					// 200 by 100 into 80 by 80 gives scale 0.8 and 160 by 80, whose overflow the
					// circle then clips.
					if (orgWidth > orgHeight) {
						scale = height * 100f / orgHeight / 100;
					} else {
						scale = width * 100f / orgWidth / 100;
					}
					workingBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
				}

				// The overlay is scaled by the target width and drawn at the top-left corner over
				// the working bitmap, so it expects a positive width.
				if (overlayBitmap != null) {
					Bitmap overlayedBitmap = Bitmap.createBitmap(workingBitmap.getWidth(), workingBitmap.getHeight(), workingBitmap.getConfig());
					Canvas canvas = new Canvas(overlayedBitmap);
					float scale = width * 100f / overlayBitmap.getWidth() / 100;
					Bitmap overlayScaled = Bitmap.createScaledBitmap(overlayBitmap, (int) (overlayBitmap.getWidth() * scale),
							(int) (overlayBitmap.getHeight() * scale), true);

					canvas.drawBitmap(workingBitmap, new Matrix(), null);
					canvas.drawBitmap(overlayScaled, new Matrix(), null);
					if (isScaled && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						workingBitmap.recycle();
					}
					workingBitmap = overlayedBitmap;
				}

				// With no positive target size the circle is cut at the source's own dimensions.
				if (width <= 0 || height <= 0) {
					width = orgWidth;
					height = orgHeight;
				}

				if (bitmapPool != null) {
					finalBitmap = bitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
				}
				if (finalBitmap == null) {
					finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}

				Paint border = new Paint();
				if (borderWidth > 0) {
					border.setStrokeWidth(borderWidth);
				}
				if (borderColor != null) {
					border.setColor(borderColor);
				}
				border.setAntiAlias(true);

				Canvas canvas = new Canvas(finalBitmap);
				// The ring is a full disk of radius width/2 in the border color, drawn first; the
				// image disk drawn later covers all but the outer borderWidth pixels, e.g. width
				// 80 and border 4 leave a 4-pixel ring around a radius-36 image.
				if (borderWidth > 0 && borderColor != null) {
					canvas.drawCircle(width / 2, height / 2, width / 2, border);
				}

				// The translation centers the working bitmap under the circle, and CLAMP repeats
				// edge pixels where the bitmap does not reach.
				BitmapShader shader = new BitmapShader(workingBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				Matrix matrix = new Matrix();
				matrix.setTranslate((width - workingBitmap.getWidth()) / 2, (height - workingBitmap.getHeight()) / 2);
				shader.setLocalMatrix(matrix);

				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setShader(shader);
				canvas.drawCircle(width / 2, height / 2, width / 2 - borderWidth, paint);

				if (isScaled && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					workingBitmap.recycle();
				}

			} else {
				Log.e("TEST", "makeCircleBitmap: bitmap is null");
				return null;
			}
		} catch (OutOfMemoryError ex) {
			System.gc();
			// On running out of memory the scaled or overlaid bitmap is returned without rounding.
			return workingBitmap;
		}
		return finalBitmap;
	}

	/**
	 * Width takes priority over height, e.g. 400 by 300 with width 200 gives scale 0.5 and 200 by
	 * 150; with neither positive the scale stays 1.
	 */
	protected Bitmap makeFittedBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap != null) {
			int workingWidth = bitmap.getWidth();
			int workingHeight = bitmap.getHeight();
			float scale = 1;
			if (width > 0) {
				scale = width * 100f / workingWidth / 100;
			} else if (height > 0) {
				scale = height * 100f / workingHeight / 100;
			}

			return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
		} else {
			Log.e("TEST", "makeFittedBitmap: bitmap is null");
			return null;
		}
	}

	/**
	 * Builds the same size token as setCircleAvatar without the positivity checks; the user must
	 * be non-null.
	 */
	public String getImageUrl(AbstractUser user, String url, int overrideWidth, int overrideHeight) {
		String size = overrideWidth + "" + overrideHeight + "";
		return LPApplication.replaceFromEnd(url, "@", getUrl(user.uid, size));
	}

    // XORs the size string with bytes derived from the user id and Base64-encodes it for the image URL
    public static String getUrl(long uid, String size) {
        // Only the low 32 bits of the adjusted id are used: byte i of the size string is XORed
        // with id byte i % 4, cycling shifts of 0, 8, 16 and 24 bits.
        uid += 51;
        byte[] tmpSize = size.getBytes();
        for (int i = 0; i < tmpSize.length; i++) {
            tmpSize[i] ^= (uid >> ((i % 4) * 8)) & 0xff;
        }
        String tmpSizeS = "" + Base64.encode(tmpSize);

        // The encoded text gets a "_" suffix and is then passed to LPApplication.replaceAllFromEnd
        // with "/" and an empty replacement.
        return LPApplication.replaceAllFromEnd(tmpSizeS + "_", "/", "").toString();
    }

	/**
	 * Any id other than the male or female stub, including NO_OVERRIDE, maps to the photo stub.
	 */
	public Bitmap getDefaultResBitmap(int resId) {
		return resId == DEFAULT_RES_MALE ? defaultMaleStubBitmap : (resId == DEFAULT_RES_FEMALE ? defaultFemaleStubBitmap : defaultPhotoStubBitmap);
	}

	public Drawable getDefaultResDrawable(int resId) {
		return resId == DEFAULT_RES_MALE ? defaultMaleStubDrawable : (resId == DEFAULT_RES_FEMALE ? defaultFemaleStubDrawable : defaultPhotoStubDrawable);
	}

	public Drawable getDefaultResDrawable(AbstractUser user) {
		return getDefaultResDrawable(getDefaultResId(user));
	}

	/**
	 * Swaps the genders of getDefaultResId: sexId 1 gives the female stub, any other value the
	 * male stub, and a null user the photo stub.
	 */
	public Drawable getDefaultResDrawableInverted(AbstractUser user) {
		return getDefaultResDrawable(user == null ? NO_OVERRIDE : (user.sexId == 1 ? DEFAULT_RES_FEMALE : DEFAULT_RES_MALE));
	}

	/**
	 * sexId 1 gives the male stub, any other value the female stub, and a null user the generic
	 * photo stub.
	 */
	public int getDefaultResId(AbstractUser user) {
		return user != null ? (user.sexId == 1 ? DEFAULT_RES_MALE : DEFAULT_RES_FEMALE) : DEFAULT_RES_PHOTO;
	}

	/**
	 * Blurs through RenderScript with a new context per call and writes the result into a copy of
	 * the image, leaving the input unchanged. U8_4 matches ARGB_8888 pixels, and blurRadius must
	 * lie within the intrinsic's accepted range of above 0 and up to 25.
	 */
	public Bitmap blur(Bitmap image, float blurRadius) {
		if (null == image) return null;

		Bitmap outputBitmap = Bitmap.createBitmap(image);
		final RenderScript renderScript = RenderScript.create(LPApplication.getInstance());
		Allocation tmpIn = Allocation.createFromBitmap(renderScript, image);
		Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);

		//Intrinsic Gausian blur filter
		ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
		theIntrinsic.setRadius(blurRadius);
		theIntrinsic.setInput(tmpIn);
		theIntrinsic.forEach(tmpOut);
		tmpOut.copyTo(outputBitmap);

		return outputBitmap;
	}


    /**
     * On a miss or a cleared reference the drawable is loaded from resources and replaces the
     * entry, so every caller shares the same Drawable instance while it stays reachable.
     */
    private Drawable getCachedDrawable (int id) {
        Drawable d = drawablesCache.containsKey(id) ? drawablesCache.get(id).get() : null;
        if (d == null) {
            d = LPApplication.getInstance().getResources().getDrawable(id);
            drawablesCache.put(id, new WeakReference<>(d));
        }

        return d;
    }
}
