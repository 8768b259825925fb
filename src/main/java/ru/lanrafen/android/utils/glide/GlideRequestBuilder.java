package ru.lanrafen.android.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.i_2;
import com.bumptech.glide.j_2;
import com.bumptech.glide.load.f_2;
import com.bumptech.glide.load.l;
import com.bumptech.glide.load.o.d.m;
import com.bumptech.glide.q.g_2;

/**
 * Builder whose chained calls return this type with the same transcode type, so a chain never
 * drops to the base builder.
 */
public class GlideRequestBuilder<TranscodeType> extends i_2<TranscodeType> implements Cloneable {

    /**
     * Package-private, so instances come only from this package, such as GlideRequestManager.e.
     */
    GlideRequestBuilder(com.bumptech.glide.c_2 glide, j_2 lifecycleProvider, Class<TranscodeType> transcodeClass, Context context){
        super(glide, lifecycleProvider, transcodeClass, context);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> v0(g_2<TranscodeType> requestListener) {
        // The cast checks only the raw class at run time; the type argument is not verified, so a
        // wrong one surfaces later where the result is used.
        return (GlideRequestBuilder<TranscodeType>) super.v0(requestListener);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> b(com.bumptech.glide.q.a<?> requestOptions) {
        // Takes options of any subclass of the base options type and returns this builder type for
        // further chaining.
        return (GlideRequestBuilder<TranscodeType>) super.b(requestOptions);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // Fails with ClassCastException if the superclass returns an object of another class.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> g(Class<?> clazz) {
        return (GlideRequestBuilder<TranscodeType>) super.g(clazz);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> h(com.bumptech.glide.load.engine.j_2 strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.h(strategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> j(m strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.j(strategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> m(int resourceId) {
        return (GlideRequestBuilder<TranscodeType>) super.m(resourceId);
    }

    /**
     * These three overloads take Integer, Object and String and differ only in the argument passed
     * to the superclass.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> I0(Integer integer) {
        return (GlideRequestBuilder<TranscodeType>) super.I0(integer);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> J0(Object o) {
        return (GlideRequestBuilder<TranscodeType>) super.J0(o);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> K0(String string) {
        return (GlideRequestBuilder<TranscodeType>) super.K0(string);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a0() {
        return (GlideRequestBuilder<TranscodeType>) super.a0();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> b0() {
        return (GlideRequestBuilder<TranscodeType>) super.b0();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> c0() {
        return (GlideRequestBuilder<TranscodeType>) super.c0();
    }

    /**
     * Both values go to the superclass unchanged; no range check happens here.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> g0(int i, int j) {
        return (GlideRequestBuilder<TranscodeType>) super.g0(i, j);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> h0(int resourceId) {
        return (GlideRequestBuilder<TranscodeType>) super.h0(resourceId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> i0(com.bumptech.glide.g_2 priority) {
        return (GlideRequestBuilder<TranscodeType>) super.i0(priority);
    }

    @Override
    public <Y> GlideRequestBuilder<TranscodeType> m0(com.bumptech.glide.load.g_2<Y> option, Y y) {
        return (GlideRequestBuilder<TranscodeType>) super.m0(option, y);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> n0(f_2 key) {
        return (GlideRequestBuilder<TranscodeType>) super.n0(key);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> o0(float v) {
        return (GlideRequestBuilder<TranscodeType>) super.o0(v);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> p0(boolean skipMemoryCache) {
        return (GlideRequestBuilder<TranscodeType>) super.p0(skipMemoryCache);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> q0(l<Bitmap> transformation) {
        return (GlideRequestBuilder<TranscodeType>) super.q0(transformation);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> u0(boolean isTransformationRequired) {
        return (GlideRequestBuilder<TranscodeType>) super.u0(isTransformationRequired);
    }
}
