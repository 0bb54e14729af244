package com.taldeza.mediarecorderlibrary.grafika.gles;

import android.opengl.GLES20;

/**
 * GL helpers.
 */
public class GlUtil {

    private GlUtil() {
    }

    /**
     * Throws when GL reports an error for the operation named by op.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
