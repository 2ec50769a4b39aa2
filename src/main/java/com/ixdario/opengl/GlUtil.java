/*
 * Static helpers for the GL ES 2.0 setup used by the drawers. They compile and link shader
 * programs, turn GL errors into exceptions, generate texture names, log driver strings and reorder
 * 8-float quads. createProgram relies on compileShader and checkGlError. Every GL call here needs
 * a current context on the calling thread, which holds inside the renderer callbacks.
 */
package com.ixdario.opengl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ixdario.utils.Log;

public class GlUtil {

    /**
     * A 4x4 identity matrix, filled by the static block at the end of the class.
     */
    public static final float[] IDENTITY_MATRIX;

    public GlUtil() {
    }

    /**
     * Returns 0 if either shader fails to compile or the link fails. vSource is compiled first, so
     * a failure there returns before fSource is touched, and a failed link deletes the program.
     */
    public static int createProgram(String vSource, String fSource) {
        int vs = compileShader(35633, vSource);
        if (vs == 0) {
            return 0;
        } else {
            int fs = compileShader(35632, fSource);
            if (fs == 0) {
                return 0;
            } else {
                int program = GLES20.glCreateProgram();
                checkGlError("glCreateProgram");
                if (program == 0) {
                    Log.error("GlUtil", "Could not create program");
                }

                GLES20.glAttachShader(program, vs);// 顶点
                checkGlError("glAttachShader");
                GLES20.glAttachShader(program, fs);//片面
                checkGlError("glAttachShader");
                GLES20.glLinkProgram(program);
                int[] link = new int[1];
                GLES20.glGetProgramiv(program, 35714, link, 0);
                // Any status other than 1 counts as a failed link.
                if (link[0] != 1) {
                    Log.error("GlUtil", "Could not link program: " + GLES20.glGetProgramInfoLog(program));
                    GLES20.glDeleteProgram(program);
                    program = 0;
                }

                return program;
            }
        }
    }

    public static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        checkGlError("glCreateShader type=" + shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, 35713, compiled, 0);
        // On failure the info log is written and the shader is deleted, so the caller sees only 0.
        if (compiled[0] == 0) {
            Log.error("GlUtil", "Could not compile shader %d:%s", new Object[]{Integer.valueOf(shaderType), GLES20.glGetShaderInfoLog(shader)});
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        return shader;
    }

    public static void checkGlError(String op) {
        // Reads one queued error and throws on it. Example: code 1282 is reported as "glError
        // 0x502, error message:Invalid operation".
        int error = GLES20.glGetError();
        if (error != 0) {
            String msg = String.format("%s: glError 0x%s, error message:%s", new Object[]{op, Integer.toHexString(error), glErrorString(error)});
            Log.debug("GlUtil", msg);
            throw new RuntimeException(msg);
        }
    }

    public static void checkLocation(int location, String label) {
        // A negative location means the name is absent or not active in the linked program.
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    /**
     * Returns count fresh texture names; BYSurfaceView wraps each one in a SurfaceTexture.
     */
    public static int[] createTextures(int count) {
        int[] textureHandles = new int[count];
        GLES20.glGenTextures(count, textureHandles, 0);

        GLES20.glTexParameteri(36197, 10241, 9729);
        GLES20.glTexParameteri(36197, 10240, 9729);
        GLES20.glTexParameteri(36197, 10242, 33071);
        GLES20.glTexParameteri(36197, 10243, 33071);

        return textureHandles;
    }

    public static void logGlInfo() {
        Log.debug("GlUtil", "vendor  : " + GLES20.glGetString(7936));
        Log.debug("GlUtil", "renderer: " + GLES20.glGetString(7937));
        Log.debug("GlUtil", "version : " + GLES20.glGetString(7938));
    }

    /**
     * Treats base as four (x, y) pairs and starts the output at pair number angle, wrapping
     * around: angle 1 gives pairs 1, 2, 3, 0. Any angle other than 1, 2 or 3 copies the input
     * unchanged. Always returns a new array, and base needs at least 8 values.
     */
    public static float[] rotateTexCoords(int angle, float[] base) {
        switch (angle) {
            case 1:
                return new float[]{base[2], base[3], base[4], base[5], base[6], base[7], base[0], base[1]};
            case 2:
                return new float[]{base[4], base[5], base[6], base[7], base[0], base[1], base[2], base[3]};
            case 3:
                return new float[]{base[6], base[7], base[0], base[1], base[2], base[3], base[4], base[5]};
            default:
                return new float[]{base[0], base[1], base[2], base[3], base[4], base[5], base[6], base[7]};
        }
    }

    /**
     * Swaps pair 0 with pair 1 and pair 2 with pair 3, giving pairs 1, 0, 3, 2.
     */
    public static float[] flipTexCoords(float[] src) {
        return new float[]{src[2], src[3], src[0], src[1], src[6], src[7], src[4], src[5]};
    }

    private static String glErrorString(int code) {
        // Codes outside this table are reported as "unknown error".
        switch (code) {
            case 1280:
                return "Invalid enum";
            case 1281:
                return "Invalid value";
            case 1282:
                return "Invalid operation";
            case 1285:
                return "Out of memory";
            default:
                return "unknown error";
        }
    }

    static {
        IDENTITY_MATRIX = new float[16];
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }
}
