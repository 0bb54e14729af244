package com.taldeza.mediarecorderlibrary.grafika.gles;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

/**
 * An EGL window surface on an Android Surface, such as a video encoder's input.
 */
public class WindowSurface {
    private static final String TAG = "Grafika::WindowSurface";

    private final EglCore mEglCore;
    private EGLSurface mEGLSurface;
    private Surface mSurface;
    private final boolean mReleaseSurface;

    /**
     * With releaseSurface, release() releases the Surface too.
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mSurface = surface;
        mReleaseSurface = releaseSurface;

        int[] surfaceAttribs = {EGL14.EGL_NONE};
        mEGLSurface = EGL14.eglCreateWindowSurface(eglCore.mEGLDisplay, eglCore.mEGLConfig, surface, surfaceAttribs, 0);
        EglCore.checkEglError("eglCreateWindowSurface");
        if (mEGLSurface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(mEglCore.mEGLDisplay, mEGLSurface, mEGLSurface, mEglCore.getContext())) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Sets the time of the next frame that swapBuffers sends, in nanoseconds.
     */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(mEglCore.mEGLDisplay, mEGLSurface, nsecs);
    }

    public boolean swapBuffers() {
        boolean result = EGL14.eglSwapBuffers(mEglCore.mEGLDisplay, mEGLSurface);
        if (!result) {
            Log.d(TAG, "WARNING: swapBuffers() failed");
        }
        return result;
    }

    public void release() {
        EGL14.eglDestroySurface(mEglCore.mEGLDisplay, mEGLSurface);
        mEGLSurface = EGL14.EGL_NO_SURFACE;
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            mSurface = null;
        }
    }
}
