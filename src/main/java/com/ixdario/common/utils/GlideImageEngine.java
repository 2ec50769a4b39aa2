/*
 * Adapts the picture picker's ImageEngine calls to Glide. Full images load at their natural size.
 * Grid and folder thumbnails share one path that is center-cropped and decoded at sizeMultiplier
 * of the target size.
 */
package com.ixdario.common.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * Loads the picture picker's images through Glide; the grid and folder thumbnails at
 * sizeMultiplier of their size.
 */
public class GlideImageEngine implements ImageEngine {
    /**
     * Glide accepts a multiplier from 0 to 1; 0.5 decodes a thumbnail at half the size of its
     * view.
     */
    private final float sizeMultiplier;

    public GlideImageEngine(float sizeMultiplier) {
        this.sizeMultiplier = sizeMultiplier;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView, SubsamplingScaleImageView longImageView,
                          OnImageCompleteCallback callback) {
        // Loads the same way as the three-argument overload; longImageView and callback are not
        // used here.
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadFolderImage(Context context, String url, ImageView imageView) {
        // Folder covers use the grid request, so they are scaled and cropped the same way.
        loadGridImage(context, url, imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).apply(new RequestOptions().sizeMultiplier(sizeMultiplier).centerCrop()).into(imageView);
    }
}
