/*
 * Records a GLES texture into an H.264 file, records microphone audio alongside it, and joins the
 * two tracks into one MP4. A Unity render thread drives it through javaRenderEvent: event 0 sets
 * up a shared EGL context, 2 draws each frame into the encoder surface, 3 starts audio and video
 * capture, 4 stops both and starts a Mux thread, and 1 tears down GL. setOutputDirectory must run
 * before the first capture, since it sets the output and temporary file fields. initGL must run
 * before startCapture, which builds its encoder surface on the shared EglCore. Each stop gives the
 * next capture new temporary file names, so a running Mux only reads and deletes its own files.
 */
package com.taldeza.mediarecorderlibrary;

import android.Manifest;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.core.app.ActivityCompat;

import com.taldeza.mediarecorderlibrary.grafika.CircularEncoder;
import com.taldeza.mediarecorderlibrary.grafika.TextureMovieEncoder2;
import com.taldeza.mediarecorderlibrary.grafika.VideoEncoderCore;
import com.taldeza.mediarecorderlibrary.grafika.gles.EglCore;
import com.taldeza.mediarecorderlibrary.grafika.gles.FullFrameRect;
import com.taldeza.mediarecorderlibrary.grafika.gles.GlUtil;
import com.taldeza.mediarecorderlibrary.grafika.gles.Texture2dProgram;
import com.taldeza.mediarecorderlibrary.grafika.gles.WindowSurface;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaRecorderLibrary extends UnityPlugin implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback {

    /**
     * Created lazily by getInstance with double-checked locking; volatile so another thread never
     * sees a reference to a half-built instance.
     */
    private static volatile MediaRecorderLibrary instance;

    private TextureMovieEncoder2 mVideoEncoder;

    private MainHandler mHandler;

    /**
     * Wraps the encoder's input surface; made per capture in startCapture and released in
     * stopCapture or releaseGL.
     */
    private WindowSurface mEncoderSurface;
    /**
     * Counts every javaRenderEvent call, whatever the event code.
     */
    private int mFrameNum;
    private FullFrameRect mFullFrameBlit;

    // ref to circularEncoder
    private CircularEncoder mCircEncoder;
    final boolean CIRCULAR_ENCODER = false;

    private EglCore mEglCore;
    private File outputDirectory;
    private File outputVideoFile;
    private File outputTmpVideoFile;
    private File outputTmpAudioFile;

    /**
     * Defaults until setResolution; 4 * 1024 * 1024 is 4,194,304 bits per second.
     */
    private int mVideoWidth = 720, mVideoHeight = 1280;
    private int mBitRate = 4 * 1024 * 1024;

    final int DESIRED_PREVIEW_FPS = 30;
    final int DESIRED_SPAN_SEC = 15;


    //JNI
    public native void nativeInit();
    public native void nativeRelease();

    /**
     * Private so the only instance comes from getInstance.
     */
    private MediaRecorderLibrary()
    {
        super();
        Log.d(TAG, "MediaRecorderLibrary Constructor [SDK:" + Build.VERSION.SDK_INT + "]");
    }

    public static MediaRecorderLibrary getInstance(){
        if(instance == null) {
            synchronized (MediaRecorderLibrary.class) {
                if (instance == null) {
                    instance = new MediaRecorderLibrary();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean initialize(Activity mainActivity) {
        // The parent returns false for a null activity, so the native library is then neither
        // loaded nor initialized.
        if(!super.initialize(mainActivity))
            return false;

        System.loadLibrary("nativerendering");

        this.nativeInit();

        mHandler = new MainHandler(this);
        mSecondsOfVideo = 0.0f;

        Log.d(TAG, "MediaRecorderLibrary initialize successfully");

        return true;
    }

    @Override
    public void uninitialize() {
        super.uninitialize();

        this.nativeRelease();
    }

    /**
     * Digits of year, month, day, an underscore, then hour, minute, second in local time, so names
     * sort by time; two calls in the same second give the same name.
     */
    static String timeToString(){
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return sdf.format(date);
    }

    /**
     * The bitrate is given in units of 1024 * 1024 bits, so 8 gives 8,388,608; values of 2048 or
     * more overflow int.
     */
    public void setResolution(int width, int height, int bitrate){
        mVideoWidth  = width;
        mVideoHeight = height;
        mBitRate = bitrate * 1024 * 1024;
    }

    public void setOutputDirectory(String outputDirectoryPath){
        // The request is asynchronous: the method goes on to create directories and file names
        // without waiting for the user's answer.
        ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 1001);

        String extPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath();

        // The given path is taken relative to the public DCIM directory.
        outputDirectory = new File(extPath + File.separatorChar + outputDirectoryPath);
        outputDirectory.mkdirs();
        // Name for the first capture; stopCapture picks a fresh timestamped name for each later
        // one.
        outputVideoFile = new File(outputDirectory, timeToString() + ".mp4");

        // temporary tracks go to the external cache dir; they are deleted after muxing
        outputTmpVideoFile  =  new File(mainActivity.getExternalCacheDir(), "video.mp4_tmp");
        outputTmpAudioFile  =  new File(mainActivity.getExternalCacheDir(), "audio.3gp_tmp");
    }

    public String getOutputFile() {
        return outputVideoFile.getAbsolutePath();
    }

    private float[] mIdentityMatrix = new float[16];

    private boolean glInitialized = false;

    /**
     * Creates an EglCore that shares the caller's current context with FLAG_RECORDABLE, so frames
     * can be rendered into the encoder surface; later calls do nothing until releaseGL clears the
     * flag.
     */
    private boolean initGL(EGLContext eglContext, int textureId) {
        if(glInitialized)
            return true;

        Matrix.setIdentityM(mIdentityMatrix, 0);

        mEglCore = new EglCore(eglContext, EglCore.FLAG_RECORDABLE);

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        mFullFrameBlit = new FullFrameRect(    new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D) );

        glInitialized = true;
        Log.d(TAG, "initGL : OK");

        return true;
    }

    /**
     * The flag is cleared first so a later event 0 rebuilds everything, and the EglCore is
     * released last because the blit program and the window surface belong to it.
     */
    private void releaseGL() {

        glInitialized = false;
        if (mFullFrameBlit != null) {
            mFullFrameBlit.release(false);
            mFullFrameBlit = null;
        }

        if(mEncoderSurface != null){
            mEncoderSurface.release();
            mEncoderSurface = null;
        }

        if(mEglCore != null){
            mEglCore.release();
            mEglCore = null;
        }
    }

    private AtomicBoolean isRecording = new AtomicBoolean(false);

    /**
     * Numbers the temporary files from the second capture on; the first capture uses the names set
     * in setOutputDirectory.
     */
    private int captureCount;

    /**
     * An IOException from the encoder becomes a RuntimeException, which leaves javaRenderEvent
     * uncaught and skips the EGL state restore there.
     */
    private void startCapture() {

        Log.d(TAG, "[ -- startCapture " + outputTmpVideoFile.getAbsolutePath());

        VideoEncoderCore enc;
        try {
            enc = new VideoEncoderCore(mVideoWidth, mVideoHeight, mBitRate, outputTmpVideoFile);
        } catch (IOException ioe) {
            Log.d(TAG, "Encoder constructor: " + ioe.getMessage());
            throw new RuntimeException(ioe);
        }

        // Needs mEglCore from initGL; the window surface lets GL draw straight into the encoder's
        // input.
        mEncoderSurface = new WindowSurface(mEglCore, enc.getInputSurface(), true);

        mVideoEncoder = new TextureMovieEncoder2(enc);

        isRecording.set(true);

        Log.d(TAG, "] -- startCapture " + outputTmpVideoFile.getAbsolutePath());
    }

    /**
     * Steps run in this order: the encoder is stopped and its surface released, a new output name
     * is chosen, Mux is built and captures the current file fields, and only then do the temporary
     * names advance.
     */
    private void stopCapture() {
        isRecording.set(false);

        Log.d(TAG, "[ -- stopCapture");

        // True only while the encoder and surface are torn down below; renderGL skips drawing
        // while it is set.
        mFileSaveInProgress = true;
        if(mVideoEncoder != null){
            mVideoEncoder.stopRecording();
            mVideoEncoder = null;
        }

        if(mEncoderSurface != null){
            mEncoderSurface.release();
            mEncoderSurface = null;
        }

        mFileSaveInProgress = false;

        Log.d(TAG, "] -- stopCapture " + outputTmpVideoFile.getAbsolutePath());

        // Chosen before the mux is made, because Mux takes this field and the temp files then.
        outputVideoFile = new File(outputDirectory, timeToString() + ".mp4");

        // Mux waits one second before reading the temporary files, then muxes on its own thread so
        // the render thread is not blocked.
        new Thread(new Mux()).start();

        // The next capture records to new temp tracks, so this mux reads and deletes only its own.
        captureCount++;
        outputTmpVideoFile  =  new File(mainActivity.getExternalCacheDir(), "video" + captureCount + ".mp4_tmp");
        outputTmpAudioFile  =  new File(mainActivity.getExternalCacheDir(), "audio" + captureCount + ".3gp_tmp");
    }

    /**
     * Returns early before initGL or after releaseGL; otherwise it draws into the encoder surface
     * built by startCapture and submits the frame to the encoder.
     */
    private void renderGL(int textureId){
        if(mEglCore == null)
            return;

        // Unless a file save is in progress, send the frame to the encoder.
        if (!mFileSaveInProgress) {
            mEncoderSurface.makeCurrent();
            // The viewport is set to the video size because the encoder surface differs in size
            // from the caller's surface.
            GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);

            mFullFrameBlit.drawFrame(textureId, mIdentityMatrix);

            // notify the encoder that we just received a texture
            mVideoEncoder.frameAvailableSoon();

            // The timestamp must be set before swapBuffers, which submits the frame to the encoder
            // with that time.
            mEncoderSurface.setPresentationTime(System.nanoTime());
            mEncoderSurface.swapBuffers();
        }
    }

    public void javaRenderEvent(int event, int textureID) throws IOException {

        // The caller's current display, context and draw and read surfaces are saved first,
        // because initGL and renderGL change the current surface.
        EGLDisplay eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLContext eglContext = EGL14.eglGetCurrentContext();
        EGLSurface eglDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface eglReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);

        switch(event){
            case 0: //initGL
                initGL(eglContext, textureID);
                break;
            case 1: // release GL
                releaseGL();
                break;
            case 2: // renderGL
                renderGL(textureID);
                break;
            case 3: // startCapture
                // Audio starts on an AsyncTask thread, at the same time as the video start below
                // rather than after it.
                new AudioCapture().execute("start");
                startCapture();
                break;
            case 4:	// stopCapture
                new AudioCapture().execute("stop");
                stopCapture();
                break;
            default:
                Log.d(TAG, "------------- unknownGL : " + event + " " + textureID);
                break;
        }

        // Counted even for unknown event codes.
        mFrameNum++;

        // restore the caller's EGL state
        EGL14.eglMakeCurrent(eglDisplay, eglDrawSurface, eglReadSurface, eglContext);
        GlUtil.checkGlError("javaRenderEvent: ");
    }

    /**
     * Clears a small scissor box in red, green or blue by frameNum % 3, stepping the box across
     * the width. Example: width 720, height 1280, frameNum 250 gives green, xpos 720 * 0.5 = 360,
     * and a 90 by 160 box.
     */
    private static void drawExtra(int frameNum, int width, int height) {
        // We "draw" with the scissor rect and clear calls.  Note this uses window coordinates.

        switch (frameNum % 3) {
            case 0:
                GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
                break;
            case 1:
                GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
                break;
            case 2:
                GLES20.glClearColor(0.0f, 0.0f, 1.0f, 1.0f);
                break;
        }

        int xpos = (int)(width * ((frameNum % 100) / 100.0f));
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(xpos, 0, width / 8, height / 8);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    // SurfaceHolder.Callback methods are not used.
    public void surfaceCreated(SurfaceHolder holder) { }
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
    public void surfaceDestroyed(SurfaceHolder holder) { }

    /**
     * Posts to mHandler, whose handling of this message only logs.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        Log.d(TAG, "frame available");
        mHandler.sendEmptyMessage(MainHandler.MSG_FRAME_AVAILABLE);
    }

    /**
     * Runs the recorder start or stop off the calling thread; the returned string goes only to
     * onPostExecute, which does nothing more with it.
     */
    private class AudioCapture extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            if(params[0] == "start"){
                startAudioRecording();
                return "";
            } else if (params[0] == "stop"){
                stopAudioRecording();
                return "";
            }
            return "unknown";
        }

        @Override
        protected void onPostExecute(String aString)
        {
            super.onPostExecute(aString);
        }

    }

    /**
     * Copies track 0 of each temporary file into one MP4, video samples first and then audio, and
     * deletes both temporary files whether or not muxing succeeded.
     */
    class Mux implements Runnable {
        // This capture's files, taken when its stop makes the mux.
        private final File outputTmpVideoFile = MediaRecorderLibrary.this.outputTmpVideoFile;
        private final File outputTmpAudioFile = MediaRecorderLibrary.this.outputTmpAudioFile;
        private final File outputVideoFile = MediaRecorderLibrary.this.outputVideoFile;

        public void run() {
            try {
                Thread.sleep(1000);

                MediaExtractor videoMediaExtractor = new MediaExtractor();
                videoMediaExtractor.setDataSource(outputTmpVideoFile.getAbsolutePath());

                MediaExtractor audioMediaExtractor = new MediaExtractor();
                audioMediaExtractor.setDataSource(outputTmpAudioFile.getAbsolutePath());

                MediaMuxer muxer = new MediaMuxer(outputVideoFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                videoMediaExtractor.selectTrack(0);
                // Tracks must be added before muxer.start; each temporary file is read as holding
                // its media in track 0.
                int videoTrack = muxer.addTrack(videoMediaExtractor.getTrackFormat(0));

                audioMediaExtractor.selectTrack(0);
                int audioTrack = muxer.addTrack(audioMediaExtractor.getTrackFormat(0));

                // Each buffer holds one sample at a time, up to 256 KiB.
                ByteBuffer vInBuf = ByteBuffer.allocate(256 * 1024);
                ByteBuffer aInBuf = ByteBuffer.allocate(256 * 1024);

                MediaCodec.BufferInfo vBufInfo = new MediaCodec.BufferInfo();
                MediaCodec.BufferInfo aBufInfo = new MediaCodec.BufferInfo();

                boolean extractedAllVideoFrames = false;
                boolean extractedAllAudioFrames = false;

                videoMediaExtractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                audioMediaExtractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                muxer.start();

                //frame by frame add all video frame to muxer
                while (!extractedAllVideoFrames) {

                    // readSampleData places the sample at offset 100 and returns its size, or a
                    // negative value at end of track; the BufferInfo offset matches so the muxer
                    // reads from the same place.
                    vBufInfo.offset = 100;
                    //reads a sample from the current track
                    vBufInfo.size = videoMediaExtractor.readSampleData(vInBuf, 100);
                    if (vBufInfo.size < 0 || aBufInfo.size < 0) {
                        //nothing to read anymore, break from loop
                        vBufInfo.size = 0;
                        extractedAllVideoFrames = true;

                    } else {
                        vBufInfo.presentationTimeUs = videoMediaExtractor.getSampleTime();
                        // Turns the extractor's sync flag into the codec's key-frame flag, so key
                        // frames stay marked in the output.
                        vBufInfo.flags = (videoMediaExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
                        //writing the data from current track to muxer
                        muxer.writeSampleData(videoTrack, vInBuf, vBufInfo);
                        //move to next frame
                        videoMediaExtractor.advance();
                    }
                }

                //frame by frame add all audio frame to muxer
                while (!extractedAllAudioFrames) {

                    aBufInfo.offset = 100;
                    //reads a sample from the current track
                    aBufInfo.size = audioMediaExtractor.readSampleData(aInBuf, 100);

                    if (vBufInfo.size < 0 || aBufInfo.size < 0) {
                        //nothing to read anymore, break from loop
                        aBufInfo.size = 0;
                        extractedAllAudioFrames = true;

                    } else {
                        aBufInfo.presentationTimeUs = audioMediaExtractor.getSampleTime();
                        // Every audio sample is written as a sync sample.
                        aBufInfo.flags = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
                        //writing the data from current track to muxer
                        muxer.writeSampleData(audioTrack, aInBuf, aBufInfo);
                        //move to next frame
                        audioMediaExtractor.advance();
                    }
                }
                Log.d(TAG, "Mux Finished " + outputVideoFile.getAbsolutePath());

                //save and close the file
                muxer.stop();
                muxer.release();
                videoMediaExtractor.release();
                audioMediaExtractor.release();
            } catch (Exception ex){
                Log.e(TAG, "Mux Exception: ", ex);
            }
            // These deletes run after the catch, so the temporary tracks are removed even when
            // muxing failed.
            outputTmpVideoFile.delete();
            outputTmpAudioFile.delete();
        }
    }

    /**
     * Set and cleared by stopCapture, read by renderGL, and checked and cleared by
     * fileSaveComplete.
     */
    private boolean mFileSaveInProgress;

    private float mSecondsOfVideo;

    /**
     * Reached only through MSG_FILE_SAVE_COMPLETE; it throws when no save is in progress.
     */
    private void fileSaveComplete(int status) {
        Log.d(TAG, "fileSaveComplete " + status);
        if (!mFileSaveInProgress) {
            Log.e(TAG, "File save: WEIRD: got fileSaveCmplete when not in progress ");
            throw new RuntimeException("WEIRD: got fileSaveCmplete when not in progress");
        }

        mFileSaveInProgress = false;
        Log.d(TAG, "File saved! " + status);
    }

    private void updateBufferStatus(long durationUsec) {
        // Microseconds to seconds: 2,500,000 becomes 2.5.
        mSecondsOfVideo = durationUsec / 1000000.0f;
    }

    /*
     * Handler for status messages.
     */
    private static class MainHandler extends Handler implements CircularEncoder.Callback {
        public static final int MSG_BLINK_TEXT = 0;
        public static final int MSG_FRAME_AVAILABLE = 1;
        public static final int MSG_FILE_SAVE_COMPLETE = 2;
        public static final int MSG_BUFFER_STATUS = 3;

        // Weak reference to the library instance.
        private WeakReference<MediaRecorderLibrary> mWeakActivity;

        public MainHandler(MediaRecorderLibrary activity) {
            mWeakActivity = new WeakReference<MediaRecorderLibrary>(activity);
            Log.d(TAG, "MainHandler(MediaRecorderLibrary activity)");
        }

        // CircularEncoder.Callback
        @Override
        public void fileSaveComplete(int status) {
            // Passes the status in arg1 to the handler's thread.
            sendMessage(obtainMessage(MSG_FILE_SAVE_COMPLETE, status, 0, null));
            Log.d(TAG, "fileSaveComplete sendMessage");
        }

        // CircularEncoder.Callback; the duration is split into two ints
        @Override
        public void bufferStatus(long totalTimeMsec) {
            // Message arguments are ints, so the long is split into high and low 32 bits. Example:
            // 5,000,000,000 gives arg1 1 and arg2 705,032,704.
            sendMessage(obtainMessage(MSG_BUFFER_STATUS,
                    (int) (totalTimeMsec >> 32), (int) totalTimeMsec) );
            Log.d(TAG, "bufferStatus sendMessage");
        }

        @Override
        public void handleMessage(Message msg) {
            MediaRecorderLibrary activity = mWeakActivity.get();
            if (activity == null) {
                Log.d(TAG, "Got message for dead activity");
                return;
            }

            switch (msg.what) {
                case MSG_BLINK_TEXT: {
                    Log.d(TAG, "MSG_BLINK_TEXT");
                    break;
                }
                case MSG_FRAME_AVAILABLE: {
                    Log.d(TAG, "MSG_FRAME_AVAILABLE");
                    Log.d(TAG, "Should draw a new frame");
                    break;
                }
                case MSG_FILE_SAVE_COMPLETE: {
                    activity.fileSaveComplete(msg.arg1);
                    Log.d(TAG, "MSG_FILE_SAVE_COMPLETE");
                    break;
                }
                case MSG_BUFFER_STATUS: {
                    // The low half is masked because arg2 is signed: without the mask, a low half
                    // of 0x80000000 would sign-extend and set all high bits.
                    long duration = (((long) msg.arg1) << 32) |
                            (((long) msg.arg2) & 0xffffffffL);
                    activity.updateBufferStatus(duration);
                    Log.d(TAG, "MSG_BUFFER_STATUS");
                    break;
                }
                default:
                    // Unknown codes throw on the handler's thread.
                    throw new RuntimeException("Unknown message " + msg.what);
            }
        }
    }



    private MediaRecorder audioRecorder = null;

    /**
     * MediaRecorder needs source, format, output file and encoder set before prepare. If prepare
     * fails, the recorder is released and nulled, so stopAudioRecording returns without stopping
     * it.
     */
    private void startAudioRecording() {
        audioRecorder = new MediaRecorder();
        audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        audioRecorder.setOutputFile(outputTmpAudioFile.getAbsolutePath());
        audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try{
            audioRecorder.prepare();
        }catch (IOException e){
            Log.e(TAG, "Audio prepare() failed");
            audioRecorder.release();
            audioRecorder = null;
            return;
        }

        audioRecorder.start();
    }

    private void stopAudioRecording() {
        // Null when startAudioRecording did not run or its prepare failed.
        if (audioRecorder == null)
            return;
        // stop must come before release; the recorder is then nulled so a repeated stop returns
        // early.
        audioRecorder.stop();
        audioRecorder.release();
        audioRecorder = null;
    }
}
