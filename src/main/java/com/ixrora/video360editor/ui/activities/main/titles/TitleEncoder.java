/*
 * Renders a title animation to an MP4 file on a background thread. configure stores the settings
 * while no run is active. start claims the running flag and, off the UI thread, prepares a
 * SurfaceVideoEncoder and a TitleScene sized to the encoder's real size, then draws and encodes
 * durationSeconds × 30 frames. Progress and the outcome go to the listener on the UI thread; after
 * cancel, the output file is deleted and onCancelled is called instead of onFinished.
 */
package com.ixrora.video360editor.ui.activities.main.titles;

import android.content.Context;
import android.util.Log;

import com.ixrora.video360editor.common.Size;
import com.ixrora.video360editor.model.Graphic;
import com.ixrora.video360editor.model.Video;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsFile;
import com.ixrora.video360editor.utils.UtilsMedia;

import java.util.concurrent.atomic.AtomicBoolean;

public class TitleEncoder {

    private Context context;
    private String outputPath;
    private Size size;
    private TitleFont font;
    private String text;
    private boolean outlined;
    private TitleColors colors;
    private int durationSeconds = 5;
    private TitleScene scene;
    private SurfaceVideoEncoder videoEncoder;
    private int frameIndex;
    private AtomicBoolean running;
    private EncoderListener listener;
    private AtomicBoolean cancelled;
    private Graphic graphic;

    public interface EncoderListener {
        void onProgress(float advance);
        void onCancelled();
        void onFinished(Video finalVideo);
    }

    public TitleEncoder(Context context, EncoderListener listener) {
        this.context = context;
        this.running = new AtomicBoolean(false);
        this.cancelled = new AtomicBoolean(false);
        this.listener = listener;
    }

    /**
     * Returns false and changes nothing while a run is active. Must be called before start,
     * because setUp reads size and the other settings stored here.
     */
    public boolean configure(Size size, String text, TitleFont font, boolean outlined, TitleColors colors, Graphic graphic, int durationSeconds) {
        if(this.running.get()) {
            Log.w("TitleEncoder", "TitleEncoder is already running");
            return false;
        }
        this.running.set(false);
        this.cancelled.set(false);
        this.size = size;
        this.text = text;
        this.font = font;
        this.outlined = outlined;
        this.colors = colors;
        this.durationSeconds = durationSeconds;
        this.graphic = graphic;
        return true;
    }

    public void cancel() {
        cancelled.set(true);
    }

    public void start(String outputPath) {
        // compareAndSet lets only one caller start a run; the flag goes back to false at the end
        // of encodeFrames.
        if(!this.running.compareAndSet(false, true)) {
            Log.w("TitleEncoder", "TitleEncoder is already running");
            return;
        }
        this.outputPath = outputPath;
        UtilsAndroid.runInBackground(new Runnable() {
            @Override
            public void run() {
                Log.d("TitleEncoder", "Saving slideshow in titleColors");
                UtilsAndroid.tagCurrentThread("encoding");
                setUp();
                final Video video = encodeFrames();
                UtilsAndroid.runOnUiThread(context, new Runnable() {
                    @Override
                    public void run() {
                        // cancelled is read again here, so a cancel made after encodeFrames
                        // returned also leads to onCancelled.
                        if(!cancelled.get())
                            listener.onFinished(video);
                        else
                            listener.onCancelled();
                    }
                });
            }
        });
    }

    private void setUp() {
        this.running.set(true);
        videoEncoder = new SurfaceVideoEncoder();
        // prepare can lower the resolution, so the scene is sized from the returned size. prepare
        // also makes the encoder's EGL surface current on this thread before the scene is created.
        Size realVideoSize = videoEncoder.prepare(context, outputPath, size.getWidth(), size.getHeight());
        if(!realVideoSize.isEqualTo(this.size)) {
            this.size = realVideoSize;
        }
        scene = new TitleScene(context);
        scene.resize(size.getWidth(), size.getHeight(), 1.0f, true);
        scene.setFont(font);
        scene.setText(text);
        scene.setShowBorders(outlined);
        scene.setColors(colors);
        if(graphic!=null)
            scene.setGraphic(graphic);
        frameIndex = 0;
    }

    private Video encodeFrames() {
        // At the default 5 seconds and 30 fps this is 150 frames; advance runs from 0 to 149/150,
        // which is reported as about 99.3 percent.
        final int totalFramesCount = durationSeconds * videoEncoder.getFrameRate();
        while( frameIndex < totalFramesCount && !cancelled.get()) {
            float advance = frameIndex/(float)totalFramesCount;
            reportProgress(advance);
            // frameIndex counts frames drawn, so the loop draws exactly totalFramesCount frames.
            videoEncoder.drain();
            frameIndex++;
            scene.draw();
            videoEncoder.writeFrame();
        }

        // End of stream is signalled even after a cancel, so the remaining output is drained
        // before release.
        videoEncoder.signalEndOfStream();
        videoEncoder.release();
        scene.release();

        this.running.set(false);
        Video video=null;
        if(!cancelled.get()) {
            video = new Video(outputPath);
            // The duration read from the file is multiplied by 1000, so 5.0 becomes 5000; a value
            // of 0 or less leaves the duration unset.
            float duration = UtilsMedia.getMediaDuration(context, video.getFilePath());
            if (duration > 0f)
                video.setDuration((int) (1000 * duration));
        } else {
            UtilsFile.deleteFile(outputPath);
        }
        return video;
    }

    private void reportProgress(float advance) {
        final float percent = advance * 100;
        Log.d("TitleEncoder", String.valueOf(percent));
        UtilsAndroid.runOnUiThread(this.context, new Runnable() {
            @Override
            public void run() {
                listener.onProgress(percent);
            }
        });
    }
}
