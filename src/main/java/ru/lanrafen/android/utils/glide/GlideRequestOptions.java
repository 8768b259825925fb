/*
 * Subclasses Glide's RequestOptions so every overridden option method returns GlideRequestOptions,
 * keeping the subtype through a chain. Each override calls the superclass and casts. The casts
 * rely on the superclass returning this instance or a copy of the same class.
 * GlideRequestManager.setRequestOptions uses apply to turn plain options into this type.
 */
package ru.lanrafen.android.utils.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls return {@code GlideRequestOptions}.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    @Override
    public GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }
    @Override
    public GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.centerInside();
    }
    @Override
    public GlideRequestOptions clone() {
        // The copy keeps this runtime class, which the cast relies on.
        return (GlideRequestOptions) super.clone();
    }
    @Override
    public GlideRequestOptions decode(Class<?> decodeClass) {
        return (GlideRequestOptions) super.decode(decodeClass);
    }
    @Override
    public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        // Sets how loaded data is cached on disk; for example, DiskCacheStrategy.NONE skips the
        // disk cache.
        return (GlideRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }
    @Override
    public GlideRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (GlideRequestOptions) super.downsample(downsampleStrategy);
    }
    /**
     * Resource id shown if loading fails; placeholder takes one shown during loading.
     */
    @Override
    public GlideRequestOptions error(int resourceId) {
        return (GlideRequestOptions) super.error(resourceId);
    }
    @Override
    public GlideRequestOptions lock() {
        // After lock, Glide rejects further changes to this instance, but a clone of it can still
        // be changed.
        return (GlideRequestOptions) super.lock();
    }
    @Override
    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }
    @Override
    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }
    @Override
    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }
    @Override
    public GlideRequestOptions override(int width, int height) {
        // Target width and height in pixels for the loaded resource.
        return (GlideRequestOptions) super.override(width, height);
    }
    @Override
    public GlideRequestOptions placeholder(int resourceId) {
        return (GlideRequestOptions) super.placeholder(resourceId);
    }
    @Override
    public GlideRequestOptions priority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }
    @Override
    public <Y> GlideRequestOptions set(Option<Y> option, Y value) {
        // Y ties the value's type to the option's type at compile time.
        return (GlideRequestOptions) super.set(option, value);
    }
    @Override
    public GlideRequestOptions signature(Key key) {
        return (GlideRequestOptions) super.signature(key);
    }
    @Override
    public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        // Glide throws unless the multiplier lies between 0 and 1.
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }
    @Override
    public GlideRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }
    @Override
    public GlideRequestOptions transform(Transformation<Bitmap> transformation) {
        // Accepts only transformations of Bitmap.
        return (GlideRequestOptions) super.transform(transformation);
    }
    @Override
    public GlideRequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideRequestOptions) super.useUnlimitedSourceGeneratorsPool(flag);
    }
    @Override
    public GlideRequestOptions apply(BaseRequestOptions<?> o) {
        // Copies settings from o into this options object; the manager relies on this to convert
        // plain RequestOptions.
        return (GlideRequestOptions) super.apply(o);
    }
    }
