/*
 * Base for drawers that render a SurfaceTexture's frames as a textured quad, where subclasses
 * supply the drawing, the rotation handling and the target bounds. The base quad pairs texture v =
 * 0 with the top vertices at y = 1, so the texture's first row lands on the quad's top edge.
 */
package com.ixdario.opengl;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;

/**
 * Draws one external texture into a rectangle of the GL surface.
 */
public abstract class Drawer {
    /** The full-screen quad: top-left, bottom-left, bottom-right, top-right. */
    protected static final float[] BASE_COORDS = {
            -1.0F, 1.0F,
            -1.0F, -1.0F,
            1.0F, -1.0F,
            1.0F, 1.0F,
    };
    /** Texture coordinates of BASE_COORDS' corners. */
    protected static final float[] BASE_TEX_COORDS = {
            0.0F, 0.0F,
            0.0F, 1.0F,
            1.0F, 1.0F,
            1.0F, 0.0F,
    };

    protected int textureId;
    protected SurfaceTexture surfaceTexture;
    protected boolean flipY;
    protected boolean fixed;
    protected int mode;

    public abstract void draw();

    public abstract void updateRotation(int surfaceRotation, int orientation);

    public abstract void setBounds(RectF rect);

    /**
     * False until a subclass sets surfaceTexture, so callers can skip drawing before a frame
     * source exists.
     */
    public boolean shouldDraw() {
        return surfaceTexture != null;
    }
}
