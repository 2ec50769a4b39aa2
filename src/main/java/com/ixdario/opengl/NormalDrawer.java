/*
 * Draws the latest frame of one SurfaceTexture as a textured quad placed in one tile of the view.
 * The constructor compiles an external-texture shader and fills direct buffers with the base quad,
 * so it must run on the GL thread with a current context, as it does in onSurfaceCreated. After a
 * size change, updateRotation rebuilds the vertex order from the base coordinates, and setBounds
 * then scales and moves the quad into its tile. draw latches the newest frame and renders two
 * triangles. Rotation reorders the vertex positions, while the texture coordinates stay at their
 * base values.
 */
package com.ixdario.opengl;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.ixdario.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class NormalDrawer extends Drawer {
    /**
     * Two triangles that share vertices 0 and 2 cover the four-vertex quad.
     */
    private short[] drawOrder = new short[]{0, 1, 2, 0, 2, 3};
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private ShortBuffer indexBuffer;
    private int program;
    private int positionHandle;
    private int texCoordHandle;
    private float[] vertices;
    private float[] texCoords;
    private boolean mirrored;

    public NormalDrawer(int textureId, SurfaceTexture surfaceTexture, boolean flipY, boolean mirrored) {
        this.textureId = textureId;
        this.surfaceTexture = surfaceTexture;
        this.flipY = flipY;
        this.mirrored = mirrored;
        this.initGl();
    }

    private void initGl() {
        this.vertices = new float[BASE_COORDS.length];
        System.arraycopy(BASE_COORDS, 0, this.vertices, 0, BASE_COORDS.length);
        // GL reads these buffers outside the Java heap, so they are direct and in native byte
        // order, with 4 bytes per float and 2 per short; position 0 makes GL read from the start.
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(this.vertices.length * 4);
        vertexBytes.order(ByteOrder.nativeOrder());
        this.vertexBuffer = vertexBytes.asFloatBuffer();
        this.vertexBuffer.put(this.vertices);
        this.vertexBuffer.position(0);
        this.texCoords = new float[BASE_TEX_COORDS.length];
        System.arraycopy(BASE_TEX_COORDS, 0, this.texCoords, 0, BASE_TEX_COORDS.length);
        ByteBuffer texCoordBytes = ByteBuffer.allocateDirect(this.texCoords.length * 4);
        texCoordBytes.order(ByteOrder.nativeOrder());
        this.texCoordBuffer = texCoordBytes.asFloatBuffer();
        this.texCoordBuffer.put(this.texCoords);
        this.texCoordBuffer.position(0);
        ByteBuffer indexBuff = ByteBuffer.allocateDirect(this.drawOrder.length * 2);
        indexBuff.order(ByteOrder.nativeOrder());
        this.indexBuffer = indexBuff.asShortBuffer();
        this.indexBuffer.put(this.drawOrder);
        this.indexBuffer.position(0);
        // The fragment stage samples an external OES texture, the kind a SurfaceTexture fills.
        // s_texture is never set, so it keeps the default unit 0, which is the unit activated in
        // draw.
        this.program = GlUtil.createProgram("attribute vec4 vPosition;" +
                "attribute vec2 inputTextureCoordinate;" +
                "varying vec2 textureCoordinate;" +
                "void main()" +
                "{" +
                "gl_Position = vPosition;" +
                "textureCoordinate = inputTextureCoordinate;" +
                "}", "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;" +
                "varying vec2 textureCoordinate;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "void main() {" +
                "  gl_FragColor = texture2D( s_texture, textureCoordinate );\n" +
                "}");
        this.positionHandle = GLES20.glGetAttribLocation(this.program, "vPosition");
        GlUtil.checkLocation(this.positionHandle, "vPosition");
        this.texCoordHandle = GLES20.glGetAttribLocation(this.program, "inputTextureCoordinate");
        GlUtil.checkLocation(this.positionHandle, "inputTextureCoordinate");
    }

    @Override
    public void draw() {
        // Latches the newest frame into textureId; this must run on the thread whose context owns
        // the texture.
        this.surfaceTexture.updateTexImage();
        GLES20.glUseProgram(this.program);
        GLES20.glActiveTexture(33984);
        GLES20.glBindTexture(36197, this.textureId);
        GLES20.glEnableVertexAttribArray(this.positionHandle);
        // Two floats per vertex, tightly packed (stride 0).
        GLES20.glVertexAttribPointer(this.positionHandle, 2, 5126, false, 0, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordHandle);
        GLES20.glVertexAttribPointer(this.texCoordHandle, 2, 5126, false, 0, this.texCoordBuffer);
        GLES20.glDrawElements(4, this.drawOrder.length, 5123, this.indexBuffer);
        GLES20.glDisableVertexAttribArray(this.positionHandle);
        GLES20.glDisableVertexAttribArray(this.texCoordHandle);
    }

    @Override
    public void updateRotation(int surfaceRotation, int orientation) {
        Log.debug("NormalDrawer","rotation: " + surfaceRotation + " orientation: " + orientation);
        // Unless fixed, orientation is added to the rotation, except when the rotation is exactly
        // 1. Example: rotation 3 and orientation 2 give (3 + 2) % 4 = 1.
        if (!this.fixed && surfaceRotation != 1) {
            surfaceRotation = (surfaceRotation + orientation) % 4;
        }

        // Mirrored drawers turn further when orientation is 2. Continuing the example, a drawer
        // that is not fixed adds 3, giving (1 + 3) % 4 = 0.
        if (this.mirrored && orientation == 2) {
            surfaceRotation = (surfaceRotation + (this.fixed ? 1 : 3)) % 4;
        }

        // Starts again from BASE_COORDS and drops any earlier bounds, so setBounds must be called
        // after this.
        this.vertices = GlUtil.rotateTexCoords(surfaceRotation, BASE_COORDS);
        if (this.fixed && this.mode == 0) {
            this.vertices = GlUtil.flipTexCoords(this.vertices);
        }

        this.vertexBuffer.clear();
        this.vertexBuffer.put(this.vertices);
        this.vertexBuffer.position(0);
    }

    @Override
    public void setBounds(RectF rect) {
        Log.debug("NormalDrawer","move: " + rect);
        // Maps a rect given as fractions with a top-left origin into clip space, where y points
        // up, hence subtracting twice the top. FULL_RECT gives w = h = 1 and bx = by = 0, leaving
        // the quad as it is.
        float w = rect.width();
        float h = rect.height();
        float bx = rect.left * 2.0F + (1.0F - w) * BASE_COORDS[0];
        float by = (1.0F - h) * BASE_COORDS[1] - rect.top * 2.0F;

        // Scaling acts on the current vertices, so a second call without updateRotation in between
        // shrinks an already placed quad again.
        for (int i = 0; i < this.vertices.length; i += 2) {
            this.vertices[i] *= w;
            this.vertices[i] += bx;
            this.vertices[i + 1] *= h;
            this.vertices[i + 1] += by;
        }

        // clear resets position and limit before the refill, and position(0) then lets GL read
        // from the first vertex.
        this.vertexBuffer.clear();
        this.vertexBuffer.put(this.vertices);
        this.vertexBuffer.position(0);
    }
}
