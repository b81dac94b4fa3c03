package com.jalrorex.eltohamy;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module that sets the bitmap decode format.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefers 32-bit ARGB over lower-depth formats, so images keep alpha and full colour.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
