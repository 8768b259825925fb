/*
 * Builds reusable Glide request options for plain and circle-cropped images. Each builder caches
 * both source data and transformed results on disk, so a cropped avatar is read back without being
 * cropped again. The circle variants differ only in which ic_avatar fallbacks they set.
 */
package ru.lanrafen.android.utils.glide

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.hitechrush.jaxarush.R

// Утилиты для настройки Glide (используя Kotlin)
object GlideOptions {

fun getDiskCacheOptions(): RequestOptions {
    return RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
}

fun getCircleCropOptions(): RequestOptions {
    return RequestOptions.circleCropTransform().diskCacheStrategy(DiskCacheStrategy.ALL)
}

/**
 * ic_avatar is shown both while the image loads and after a failed load.
 */
fun getCircleCropWithPlaceholder(): RequestOptions {
    return RequestOptions.circleCropTransform()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .placeholder(R.drawable.ic_avatar)
        .error(R.drawable.ic_avatar)
}

/**
 * Same as getCircleCropWithPlaceholder without the placeholder call.
 */
fun getCircleCropWithError(): RequestOptions {
    return RequestOptions.circleCropTransform()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .error(R.drawable.ic_avatar)
}
}
