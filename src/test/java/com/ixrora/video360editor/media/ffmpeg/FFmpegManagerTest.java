/*
 * Runs an ffmpeg command that fails on a missing input file and checks that the failure reaches
 * onError with ffmpeg's message. It then checks that the next queued command still runs to
 * onFinish and writes its output.
 */
package com.ixrora.video360editor.media.ffmpeg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixrora.video360editor.TestSupport;
import com.ixrora.video360editor.common.DownloadListener;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FFmpegManagerTest {

    /** Records what a command reports: onFinish is its success. */
    private static final class Result implements DownloadListener {
        /**
         * Set only by onFinish, so it stays false for a command that reported onError.
         */
        final AtomicBoolean succeeded = new AtomicBoolean();
        /**
         * Null until onError is called, so the wait below ends as soon as any message arrives.
         */
        final AtomicReference<String> error = new AtomicReference<>();

        @Override
        public void onFinish() {
            succeeded.set(true);
        }

        @Override
        public void onError(String message) {
            error.set(message);
        }

        @Override
        public void onProgress(String message, double progress) {
        }
    }

    @Test
    public void rejectedCommandReachesErrorAndNextCommandStillRuns() throws Exception {
        Application app = TestSupport.phone();
        FFmpegManager.init(app, null);
        // Runs the main-thread work started by init before any command is queued.
        TestSupport.idle();
        File dir = Files.createTempDirectory("ffmpeg").toFile();

        final Result rejected = new Result();
        // The input file was never created, so ffmpeg stops with "No such file".
        FFmpegManager.executeAsync("-i " + new File(dir, "missing.mp4") + " " + new File(dir, "out.mp4"), "Bad", rejected);
        assertTrue(TestSupport.idleUntil(() -> rejected.error.get() != null, 30000));
        assertTrue(rejected.error.get(), rejected.error.get().contains("No such file"));
        assertFalse(rejected.succeeded.get());

        // The failure let the queue go on: the next command runs and succeeds.
        final Result next = new Result();
        File tone = new File(dir, "tone%20a.m4a");
        FFmpegManager.executeAsync("-f lavfi -i sine=duration=1 " + tone, "Good", next);
        assertTrue(TestSupport.idleUntil(next.succeeded::get, 30000));
        assertTrue(new File(dir, "tone a.m4a").isFile());
    }
}
