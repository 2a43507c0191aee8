/*
 * Wraps Glide for the app's image views. Every loader first asks glide() for a RequestManager,
 * which is null for a null context or a destroyed or finishing activity, and which carries a
 * 30-second default timeout. The view loaders build options, add an optional cross-fade and
 * failure callback, and start the load. They return the manager, or null when none could be made
 * or an exception was caught; callers can later pass that manager to clear. The two suspend
 * loaders link Glide's listener callbacks to a coroutine: they submit a request with no target and
 * resume on whichever callback fires.
 */
package app.quanonex.church.common.extension.glide

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.dimen
import app.quanonex.church.common.ui.RoundedCorners
import app.quanonex.church.model.CornerRadius
import app.quanonex.church.model.LocalImageOrVideo
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Cancels any pending load for this view. An exception from the manager is printed and ignored, so
 * the drawable can still be cleared; with clearDrawable false, the current image stays on screen.
 */
fun ImageView.clear(
    requestManager: RequestManager?,
    clearDrawable: Boolean = true,
) {
    try {
        requestManager?.clear(this)
    } catch (e: Exception) {
        e.printStackTrace()
    }

    if (clearDrawable) {
        setImageDrawable(null)
    }
}

/**
 * Callers skip loading when this returns null, because Glide cannot start a request for a dead
 * activity.
 */
fun Context?.glide(): RequestManager? {
    return this?.let {
        if (!isValidContextForGlide(it)) return@let null
        Glide.with(it)
            // Explicitly set the timeout to 30 seconds
            .applyDefaultRequestOptions(RequestOptions().timeout(30000))
    }
}

fun ImageView.loadImage(
    uri: Any?,
    radius: CornerRadius? = null,
    transformation: BitmapTransformation? = null,
    crossFade: Boolean = false,
    isOpaque: Boolean = false,
    centerCrop: Boolean = false,
    onFailure: ((GlideException) -> Unit)? = null,
): RequestManager? {
    return try {
        // This early return happens inside the try, so a missing manager yields null without
        // reaching the catch.
        val requestManager = context.glide() ?: return null
        var options: RequestOptions = RequestOptions()
        // Transformations run in the order given: the centre crop first, so the corners are
        // rounded on the already transformed bitmap.
        val transformations = listOfNotNull(
            if (centerCrop) CenterCrop() else null,
            transformation,
            radius?.let { RoundedCorners(it) },
        )
        // Options with no transformations keep Glide's defaults for the view, so an empty array is
        // never passed.
        if (transformations.isNotEmpty()) {
            options = options.transform(*transformations.toTypedArray())
        }
        // An opaque image needs no alpha channel, so it is decoded as RGB_565.
        if (isOpaque) {
            options = options.format(DecodeFormat.PREFER_RGB_565)
        }
        var builder = requestManager.load(uri).apply(options)
        if (crossFade) {
            // The fade lasts 300 ms. With cross-fading disabled, the previous drawable is not
            // faded out while the new one fades in.
            builder = builder.transition(
                DrawableTransitionOptions.withCrossFade(
                    DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(false).build(),
                ),
            )
        }
        if (onFailure != null) {
            builder = builder.onLoadFailed(onFailure)
        }
        // into() only starts the asynchronous load, so the catch covers errors while building or
        // starting it, not load failures; those reach onFailure.
        builder.into(this)
        requestManager
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

fun ImageView.loadThumbnail(
    uri: Any?,
    crossFade: Boolean = false,
    centerCrop: Boolean = false,
    onFailure: ((GlideException) -> Unit)? = null,
): RequestManager? {
    return try {
        val requestManager = context.glide() ?: return null
        // With centerCrop, the image is first cropped to the view's aspect ratio and only then cut
        // to a circle.
        var builder = if (centerCrop) {
            requestManager.load(uri).transform(CenterCrop(), CircleCrop())
        } else {
            requestManager.load(uri).circleCrop()
        }
        if (crossFade) {
            builder = builder.transition(
                DrawableTransitionOptions.withCrossFade(
                    DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(false).build(),
                ),
            )
        }
        if (onFailure != null) {
            builder = builder.onLoadFailed(onFailure)
        }
        builder.into(this)
        requestManager
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

fun ImageView.loadLocalImageOrVideo(
    localImageOrVideo: LocalImageOrVideo,
) {
    try {
        context.glide()?.let { requestManager ->
            val thumbnailSize = dimen(R.dimen.thumbnail_size)
            // The load is decoded at the square thumbnail size. DiskCacheStrategy.ALL keeps both
            // the source data and the resized result on disk.
            var builder = requestManager
                .asDrawable()
                .load(localImageOrVideo.uri)
                .override(thumbnailSize)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
            builder.into(this)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * submit() with no size loads the bitmap at its original dimensions. A failure resumes the caller
 * by throwing the GlideException.
 */
suspend fun RequestManager.loadImage(
    uri: Uri,
): Bitmap = suspendCoroutine { continuation ->
    asBitmap()
        .load(uri)
        .setRequestListener(
            onResourceReady = { bitmap ->
                continuation.resume(bitmap)
            },
            onLoadFailed = { error ->
                continuation.resumeWithException(error)
            },
        )
        .submit()
}

/**
 * Same bridge as the Uri overload, but it yields a Drawable from a GlideUrl.
 */
suspend fun RequestManager.loadImage(
    url: GlideUrl,
): Drawable = suspendCoroutine { continuation ->
    asDrawable()
        .load(url)
        .setRequestListener(
            onResourceReady = { drawable ->
                continuation.resume(drawable)
            },
            onLoadFailed = { error ->
                continuation.resumeWithException(error)
            },
        )
        .submit()
}

// *** Extension functions ***

fun <T> RequestBuilder<T>.onLoadFailed(
    onLoadFailed: (GlideException) -> Unit,
): RequestBuilder<T> {
    // The listener only reports failures; onResourceReady returns false, so a successful result
    // still goes to the target as usual.
    addListener(
        object : RequestListener<T> {
            override fun onLoadFailed(
                glideException: GlideException?,
                model: Any?,
                target: Target<T>,
                isFirstResource: Boolean,
            ): Boolean {
                // Glide may pass a null exception, so a generic one is substituted and the
                // callback always receives a value.
                onLoadFailed.invoke(glideException ?: GlideException("Loading the image failed."))
                // Returning true marks the failure as handled, so Glide does not pass it on to the
                // target, and the target's error handling is skipped.
                return true
            }

            override fun onResourceReady(
                resource: T & Any,
                model: Any,
                target: Target<T>,
                dataSource: DataSource,
                isFirstResource: Boolean,
            ): Boolean = false
        },
    )
    return this
}

fun <T> RequestBuilder<T>.setRequestListener(
    onResourceReady: (T) -> Unit,
    onLoadFailed: (GlideException) -> Unit,
): RequestBuilder<T> {
    addListener(
        object : RequestListener<T> {
            override fun onLoadFailed(
                glideException: GlideException?,
                model: Any?,
                target: Target<T>,
                isFirstResource: Boolean,
            ): Boolean {
                onLoadFailed.invoke(glideException ?: GlideException("Loading the image failed."))
                return true
            }

            override fun onResourceReady(
                resource: T & Any,
                model: Any,
                target: Target<T>,
                dataSource: DataSource,
                isFirstResource: Boolean,
            ): Boolean {
                // Returning true tells Glide the result is handled here, so it is delivered only
                // through this callback and not to the target.
                onResourceReady.invoke(resource)
                return true
            }
        },
    )
    return this
}

private fun isValidContextForGlide(context: Context): Boolean {
    // A load cannot be started for a destroyed or finishing activity
    if (context is Activity) {
        return if (context.isDestroyed || context.isFinishing) false else true
    }
    return true
}
