package ru.lanrafen.android.utils.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.g_2;
import com.bumptech.glide.load.engine.j_2;
import com.bumptech.glide.load.f_2;
import com.bumptech.glide.load.l;
import com.bumptech.glide.load.o.d.m;
import com.bumptech.glide.q.h_2;

/**
 * Request options whose chained calls return {@code GlideRequestOptions}.
 */
public final class GlideRequestOptions extends h_2 implements Cloneable {
    /**
     * Every override below only delegates to the superclass and casts the result, so chained calls
     * keep this type. A superclass option method without an override here makes a chain fall back
     * to the base type.
     */
    @Override
    public GlideRequestOptions d() {
        return (GlideRequestOptions) super.d();
    }
    @Override
    public GlideRequestOptions e() {
        return (GlideRequestOptions) super.e();
    }
    @Override
    public GlideRequestOptions clone() {
        // A ClassCastException is thrown if the superclass returns an object that is not of this
        // class.
        return (GlideRequestOptions) super.clone();
    }
    @Override
    public GlideRequestOptions g(Class<?> decodeClass) {
        return (GlideRequestOptions) super.g(decodeClass);
    }
    @Override
    public GlideRequestOptions h(j_2 diskCacheStrategy) {
        return (GlideRequestOptions) super.h(diskCacheStrategy);
    }
    @Override
    public GlideRequestOptions j(m downsampleStrategy) {
        return (GlideRequestOptions) super.j(downsampleStrategy);
    }
    @Override
    public GlideRequestOptions m(int resourceId) {
        return (GlideRequestOptions) super.m(resourceId);
    }
    @Override
    public GlideRequestOptions Z() {
        return (GlideRequestOptions) super.Z();
    }
    @Override
    public GlideRequestOptions a0() {
        return (GlideRequestOptions) super.a0();
    }
    @Override
    public GlideRequestOptions b0() {
        return (GlideRequestOptions) super.b0();
    }
    @Override
    public GlideRequestOptions c0() {
        return (GlideRequestOptions) super.c0();
    }
    /**
     * Width and height are passed through unchanged, with no range check here.
     */
    @Override
    public GlideRequestOptions g0(int width, int height) {
        return (GlideRequestOptions) super.g0(width, height);
    }
    @Override
    public GlideRequestOptions h0(int resourceId) {
        return (GlideRequestOptions) super.h0(resourceId);
    }
    @Override
    public GlideRequestOptions i0(g_2 priority) {
        return (GlideRequestOptions) super.i0(priority);
    }
    @Override
    public <Y> GlideRequestOptions m0(com.bumptech.glide.load.g_2<Y> option, Y value) {
        return (GlideRequestOptions) super.m0(option, value);
    }
    @Override
    public GlideRequestOptions n0(f_2 key) {
        return (GlideRequestOptions) super.n0(key);
    }
    @Override
    public GlideRequestOptions o0(float sizeMultiplier) {
        return (GlideRequestOptions) super.o0(sizeMultiplier);
    }
    @Override
    public GlideRequestOptions p0(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.p0(skipMemoryCache);
    }
    @Override
    public GlideRequestOptions q0(l<Bitmap> transformation) {
        return (GlideRequestOptions) super.q0(transformation);
    }
    @Override
    public GlideRequestOptions u0(boolean isTransformationRequired) {
        return (GlideRequestOptions) super.u0(isTransformationRequired);
    }
    /**
     * Accepts options of any subclass of the base options type; GlideRequestManager relies on this
     * to copy plain options into this type.
     */
    @Override
    public GlideRequestOptions b(com.bumptech.glide.q.a<?> o) {
        return (GlideRequestOptions) super.b(o);
    }
    }
