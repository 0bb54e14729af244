package com.taldeza.mediarecorderlibrary.grafika;

/**
 * Encoder that keeps the last seconds of video in a ring buffer. The library does not build one
 * (CIRCULAR_ENCODER is false); its main handler takes the callbacks.
 */
public class CircularEncoder {

    /**
     * Called from the encoder's thread.
     */
    public interface Callback {
        /**
         * Reports the result of saving the buffered video to a file.
         */
        void fileSaveComplete(int status);

        /**
         * Reports how much video the buffer holds.
         */
        void bufferStatus(long totalTimeMsec);
    }
}
