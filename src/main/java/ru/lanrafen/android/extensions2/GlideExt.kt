/*
 * Wraps two Glide loads that report success through callbacks: one fetches a Bitmap while
 * bypassing both caches, and the other shows a URL in an ImageView and signals when the image is
 * ready. Both listeners return false, so Glide still does its own handling of the result. Neither
 * callback runs when a load fails.
 */
package ru.lanrafen.android.extensions2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

fun Context.fetchGlideBitmapByURL(url: String, callback: (Bitmap) -> Unit) {
    Glide.with(this)
        .asBitmap()
        .load(url)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
        .listener(object : RequestListener<Bitmap> {
            override fun onResourceReady(bitmap: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                // A null bitmap skips the callback.
                bitmap?.let(callback)
                return false
            }

            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean) = false
        })
        .submit()
}

fun ImageView.loadImage(url: String, loaded: () -> Unit) {
    Glide.with(context)
        .load(url)
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean) = false
            override fun onResourceReady(drawable: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                // This runs before the drawable is placed into the view; returning false then lets
                // Glide set it.
                loaded()
                return false
            }
        })
        .into(this)
}
