package com.taldeza.mediarecorderlibrary.grafika;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * Drains a VideoEncoderCore on a thread of its own, while the caller draws into the encoder's
 * input Surface.
 */
public class TextureMovieEncoder2 {
    private static final String TAG = "Grafika::MovieEncoder";

    private final VideoEncoderCore mVideoEncoder;
    private final HandlerThread mThread = new HandlerThread("TextureMovieEncoder2");
    private final Handler mHandler;

    public TextureMovieEncoder2(VideoEncoderCore encoderCore) {
        mVideoEncoder = encoderCore;
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    /**
     * Asks the encoder's thread to drain what is ready; call it for each frame drawn.
     */
    public void frameAvailableSoon() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mVideoEncoder.drainEncoder(false);
            }
        });
    }

    /**
     * Ends the stream, drains the rest, releases the encoder and the muxer, and returns when the
     * encoder's thread has ended.
     */
    public void stopRecording() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mVideoEncoder.drainEncoder(true);
                mVideoEncoder.release();
            }
        });
        mThread.quitSafely();
        try {
            mThread.join();
        } catch (InterruptedException ie) {
            Log.w(TAG, "interrupted while waiting for the encoder's thread");
            Thread.currentThread().interrupt();
        }
    }
}
