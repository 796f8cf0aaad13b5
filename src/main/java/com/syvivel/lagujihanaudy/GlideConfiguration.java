/*
 * A Glide module that makes Glide prefer 32-bit ARGB_8888 bitmaps when decoding, which keeps full
 * colour and alpha at four bytes per pixel; it registers no extra components.
 */
package com.syvivel.lagujihanaudy;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
        // The default components serve this app.
    }
}
