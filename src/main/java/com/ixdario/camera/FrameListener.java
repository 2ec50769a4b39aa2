package com.ixdario.camera;

import android.media.Image;

/**
 * Camera frames: NV21 buffers from the legacy API, YUV_420_888 images from camera2 (closed by the
 * capture once this returns).
 */
public interface FrameListener {
    void onPreviewData(byte[] data, int width, int height, int rotation, boolean mirror);

    void onImageCaptured(Image image, int rotation, boolean mirror);
}
