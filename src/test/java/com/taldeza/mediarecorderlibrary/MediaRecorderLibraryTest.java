/*
 * Runs the media recorder library under Robolectric against a plain Activity, and drives it
 * through UnityHostExample the way a host would. Render events carrying a texture id are fed in on
 * a render thread. The tests then check log lines, the DCIM folder, temp files in the external
 * cache dir and the encoder thread. Each test starts from a recorder initialized in setUp and ends
 * with tearDown uninitializing it, because the same getInstance object is reused across tests.
 * Recording tests call setOutputDirectory and setUpMediaExtractor before sending any events.
 */
package com.taldeza.mediarecorderlibrary;

import static com.taldeza.UnityHostExample.renderEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;

import com.taldeza.UnityHostExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MediaRecorderLibraryTest {

    /**
     * Sent with every render event; unknownGL log lines end with it, so the assertions append it
     * to the expected text.
     */
    private static final int TEXTURE = 5;

    private final MediaRecorderLibrary recorder = MediaRecorderLibrary.getInstance();
    private Activity unity;

    @Before
    public void setUp() {
        unity = Robolectric.setupActivity(Activity.class);
        assertTrue(recorder.initialize(unity));
    }

    @After
    public void tearDown() {
        recorder.uninitialize();
    }

    private static boolean logged(String message) {
        // Matches whole messages under UnityPlugin.TAG, so the expected text must carry the event
        // number and texture exactly, spaces included.
        return ShadowLog.getLogsForTag(UnityPlugin.TAG).stream().anyMatch(log -> log.msg.equals(message));
    }

    private static void onRenderThread(int... events) throws InterruptedException {
        UnityHostExample.onRenderThread(TEXTURE, events);
    }

    private static boolean encoderThreadAlive() {
        // The encoder is found only by its thread name, so renaming that thread makes this always
        // false.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("TextureMovieEncoder2"));
    }

    /**
     * Polls for up to five seconds while the condition holds; a mux takes a second and more.
     */
    private static void waitWhile(BooleanSupplier condition) throws InterruptedException {
        // At most 50 polls of 100 ms each; on timeout it returns without failing, so every caller
        // asserts the end state itself.
        for (int i = 0; i < 50 && condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    private static int tmpVideoTracks(File cache) {
        // Counts every .mp4_tmp file in the cache dir whatever its prefix, so temp tracks of
        // overlapping captures each count.
        return cache.listFiles((dir, name) -> name.endsWith(".mp4_tmp")).length;
    }

    @Test
    public void initializeBindsTheNativeCallbackAndUninitializeUnbindsIt() {
        renderEvent(99, TEXTURE);
        assertTrue(logged("------------- unknownGL : 99 " + TEXTURE));

        recorder.uninitialize();
        renderEvent(98, TEXTURE);
        // With the callback unbound, event 98 leaves no log line, while 99 was logged just before.
        assertFalse(logged("------------- unknownGL : 98 " + TEXTURE));
        assertNull(UnityPlugin.getMainActivity());

        // A null activity makes initialize return false.
        assertFalse(recorder.initialize(null));
    }

    @Test
    public void setOutputDirectoryAsksForPermissionsAndCreatesTheDcimFolder() {
        recorder.setOutputDirectory("Clips");

        File clips = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Clips");
        assertTrue(clips.isDirectory());
        assertEquals(clips, new File(recorder.getOutputFile()).getParentFile());
        assertTrue(recorder.getOutputFile().endsWith(".mp4"));
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(unity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void recordingEncodesOnItsOwnThreadThenMuxesAndDeletesTheTempTracks() throws Exception {
        recorder.setOutputDirectory("Clips");
        File tmpVideo = new File(unity.getExternalCacheDir(), "video.mp4_tmp");
        File tmpAudio = new File(unity.getExternalCacheDir(), "audio.3gp_tmp");
        UnityHostExample.setUpMediaExtractor(unity);

        // After this sequence the temp video track exists and the encoder thread is running,
        // before any stop event.
        onRenderThread(0, 3, 2, 2, 2);
        assertTrue(tmpVideo.exists());
        assertTrue(encoderThreadAlive());

        onRenderThread(4, 1);
        // Events 4 and 1 end the encoder thread; the mux then goes on without it.
        assertFalse(encoderThreadAlive());
        assertTrue(logged("initGL : OK"));
        assertTrue(new File(recorder.getOutputFile()).getParentFile().isDirectory());

        // The mux waits a second for the audio track, then deletes both temp tracks.
        waitWhile(tmpVideo::exists);
        // Asserted again because waitWhile gives up quietly after five seconds.
        assertFalse(tmpVideo.exists());
        assertFalse(tmpAudio.exists());
        assertTrue(logged("Mux Finished " + recorder.getOutputFile()));
        assertTrue(new File(recorder.getOutputFile()).length() > 0);
    }

    @Test
    public void aCaptureStartedWhileTheLastOneMuxesKeepsItsOwnTempTrack() throws Exception {
        recorder.setOutputDirectory("Clips");
        File cache = unity.getExternalCacheDir();
        File firstTmpVideo = new File(cache, "video.mp4_tmp");
        UnityHostExample.setUpMediaExtractor(unity);

        onRenderThread(0, 3, 2, 4);
        // Read before the next capture starts, so the first clip's path is kept even if
        // getOutputFile changes.
        String first = recorder.getOutputFile();
        onRenderThread(3, 2);
        waitWhile(firstTmpVideo::exists);

        assertTrue(new File(first).length() > 0);
        // The first capture's temp track is gone after its mux, leaving exactly one .mp4_tmp for
        // the capture still running.
        assertEquals(1, tmpVideoTracks(cache));

        onRenderThread(4, 1);
        // Asserts nothing; it only lets the second capture's mux delete its temp track before
        // tearDown runs.
        waitWhile(() -> tmpVideoTracks(cache) > 0);
    }

    @Test
    public void anExceptionInARenderEventIsClearedAndLaterEventsStillArrive() throws Exception {
        // Rendering without a started capture throws in javaRenderEvent.
        onRenderThread(0, 2, 97, 1);

        // Event 97, sent after the throwing one, is still logged, so the exception did not stop
        // later events.
        assertTrue(logged("------------- unknownGL : 97 " + TEXTURE));
    }
}
