package ru.lanrafen.android.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.j_2;
import com.bumptech.glide.n.h_2;
import com.bumptech.glide.n.m;

public class GlideRequestManager extends j_2 {
    public GlideRequestManager(com.bumptech.glide.c_2 glide, h_2 lifecycle, m treeNode, Context context){
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> e(Class<ResourceType> resourceClass) {
        // Builds the builder directly, passing this manager and the inherited k_2 and l unchanged.
        return new GlideRequestBuilder<ResourceType>(k_2, this, resourceClass, l);
    }

    @Override
    public GlideRequestBuilder<Bitmap> h() {
        // The cast fails if the superclass produces this builder by some path other than the
        // override of e above.
        return (GlideRequestBuilder<Bitmap>) super.h();
    }

    @Override
    public GlideRequestBuilder<Drawable> m() {
        return (GlideRequestBuilder<Drawable>) super.m();
    }

    @SuppressWarnings("unchecked")
    @Override
    public GlideRequestBuilder<Drawable> r(Integer resourceId) {
        return (GlideRequestBuilder<Drawable>) super.r(resourceId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public GlideRequestBuilder<Drawable> s(String string) {
        return (GlideRequestBuilder<Drawable>) super.s(string);
    }

    @Override
    protected void x(com.bumptech.glide.q.h_2 toSet) {
        // Options already of this type pass through; any others are copied into a fresh
        // GlideRequestOptions, so the superclass always receives that type.
        if (toSet instanceof GlideRequestOptions) {
            super.x(toSet);
        } else {
            super.x(new GlideRequestOptions().b(toSet));
        }
    }
}
