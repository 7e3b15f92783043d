/*
 * Encodes H.264 video through a surface input: a decoded-video track and a lazily created image
 * track draw onto a shared input surface that feeds the codec. configureGraphic picks the active
 * track for each graphic and starts it where the previous one stopped. getTrack returns that
 * active track, so the base class encode loop drives it. startEncoder first settles the frame size
 * by trying the given sizes, then fixed 2:1 sizes. It then creates the surfaces, hands the output
 * surface to the tracks and starts the codec. signalEnd closes the input and releases the codec,
 * the tracks and both surfaces.
 */
package com.ixrora.videoencoder.tracks;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.ixrora.videoencoder.models.Graphic;
import com.ixrora.videoencoder.models.Image;
import com.ixrora.videoencoder.models.Size;

import java.util.List;

import thirdParty.InputSurface;
import thirdParty.OutputSurface;

public class VideoTrackManager extends TrackManager {
    /**
     * Fallback 2:1 sizes, widest first; configureEncoder walks down them when none of the given
     * sizes can be configured.
     */
    private static final int[][] STANDARD_SIZES = new int[][]{
            {8192, 4096},
            {7680, 3840},
            {4096, 2048},
            {3840, 1920},
            {2048, 1024},
            {1920, 960},
            {1280, 640},
            {1024, 512},
            {720, 360},
            {640, 320}
    };

    private VideoTrack videoTrack;
    private ImageTrack imageTrack;
    /**
     * Stays null until configureGraphic runs, and getTrack and hasMoreData read it, so a graphic
     * must be configured before encoding.
     */
    private VideoTrack activeTrack;

    private List<Size> sizes;

    private OutputSurface outputSurface;
    /**
     * Static, so every instance shares one input surface; it is created only when null and release
     * sets it back to null.
     */
    private static InputSurface inputSurface;
    private int width;
    private int height;
    private int bitrate;

    @Override
    public EncoderTrack getTrack() {
        return getActiveTrack();
    }

    public VideoTrackManager(MediaCodec codec, List<Size> sizes) {
        super(codec);
        this.sizes = sizes;
        videoTrack = new VideoTrack();

    }

    private void createImageTrack() {
        // Built with the current encoder size; if the output surface does not exist yet,
        // startEncoder attaches it later.
        imageTrack = new ImageTrack(30, this.width, this.height);
        if(outputSurface != null) {
            imageTrack.setOutput(outputSurface);
        }
    }
    public void configureGraphic(MediaExtractor extractor, Graphic graphic, MediaFormat outputFormat) throws Exception {
        // Each graphic starts at the time the previous active track reached, so graphics follow
        // each other on one timeline; the first starts at 0.
        long presentationTimeUs = getActiveTrack() != null ? getActiveTrack().getTimeUs() : 0L;
        boolean isImage = graphic instanceof Image;
        if (isImage && imageTrack == null) {
            createImageTrack();
        }

        activeTrack = isImage ? imageTrack : videoTrack;

        if(isImage) {
            // Images do not use the extractor; the duration is converted from milliseconds to
            // microseconds.
            imageTrack.setImage(graphic.getSource(), presentationTimeUs, graphic.getDuration() * 1000, graphic.getTransitionIn(), graphic.getTransitionOut());
        } else {
            super.configureTrack(extractor, graphic, outputFormat, presentationTimeUs);
        }
    }

    public VideoTrack getActiveTrack() {
        return activeTrack;
    }

    @Override
    public boolean hasMoreData() {
        return activeTrack.isEnabled();
    }

    public void startEncoder() throws Exception {
        // Set up MediaFormat and start encoder
        this.configureEncoder(0, -1, true);
        if (VideoTrackManager.inputSurface == null) {
            VideoTrackManager.inputSurface = new InputSurface(codec.createInputSurface());
            // Makes the input surface the current rendering target for the tracks' drawing.
            VideoTrackManager.inputSurface.makeCurrent();
        }

        if (outputSurface == null) {
            outputSurface = new OutputSurface();
            outputSurface.setup(width, height);
        }

        if(this.videoTrack != null) {
            this.videoTrack.setOutput(outputSurface);
        }
        if(this.imageTrack != null) {
            this.imageTrack.setOutput(outputSurface);
        }

        codec.start();
        started = true;

        // Output buffers are fetched only after start; drainOutput indexes into them.
        outputBuffers = codec.getOutputBuffers();
    }
    @Override
    public void writeBuffer(EncoderTrack track, MediaCodec.BufferInfo info, int result) {
        // Ignores the passed track and renders the active track's buffer onto the shared input
        // surface.
        this.activeTrack.render(result, info, VideoTrackManager.inputSurface);
    }

    private void configureEncoder(int index, int standardIndex, boolean allowStandardFallback) throws Exception {
        // Uses the given sizes in order; once they are used up, the standard 2:1 sizes
        // are tried, starting from the first one not wider than the first given size.
        int width = standardIndex > -1 ? STANDARD_SIZES[standardIndex][0] : this.sizes.get(index).getWidth();
        int height = standardIndex > -1 ? STANDARD_SIZES[standardIndex][1] : this.sizes.get(index).getHeight();

        // 30L keeps the product in long; for 1280x640: 819200 * 30 * 3 * 0.07 = 5160960 bit/s.
        int bitrate = (int) (width * height * 30L * 3 * 0.07);
        MediaFormat vEncoderFormat =
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        vEncoderFormat.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        vEncoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        vEncoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        vEncoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        vEncoderFormat.setInteger(MediaFormat.KEY_WIDTH, width);
        vEncoderFormat.setInteger(MediaFormat.KEY_HEIGHT, height);

        try {
            codec.configure(
                    vEncoderFormat, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The fields change only after configure succeeds, so failed sizes never reach the
            // tracks or getters.
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.videoTrack.setSize(width, height);
            if (this.imageTrack != null) {
                this.imageTrack.setSize(width, height);
            }
            Log.d("avcl.ve.t.VideoTrackMgr", "Video track configured to: " + width + "x" + height);
        } catch (Exception e) {
            // if the format is not supported, try the next given size, then the standard sizes.
            boolean shouldFallback = TrackManager.shouldFallback(e, codec, MediaFormat.MIMETYPE_VIDEO_AVC, vEncoderFormat);
            // Errors that do not call for a fallback are retried once at the same size with
            // allowStandardFallback false; a second failure is rethrown.
            boolean lastTry = !allowStandardFallback;
            if(shouldFallback){
                if (index + 1 < this.sizes.size()) {
                    configureEncoder(index + 1, standardIndex, true);
                } else if (standardIndex + 1 < STANDARD_SIZES.length) {
                    if (standardIndex < 0) {
                        // find the first standard width not larger than the first given width
                        Size first = this.sizes.get(0);
                        // For a first width of 1920 the loop stops at 4 and 1920x960 is tried
                        // next; a width below 640 stops at 8, so 640x320 is tried. The bound keeps
                        // standardIndex + 1 inside the table.
                        while (standardIndex + 2 < STANDARD_SIZES.length &&
                                first.getWidth() < STANDARD_SIZES[standardIndex+1][0]) {
                            standardIndex++;
                        }
                    }
                    // The given-size index is kept but ignored once a standard index is set.
                    configureEncoder(index, standardIndex + 1, true);
                } else {
                    // Reached after 640x320, the last standard size, has failed.
                    throw new Exception(
                            "Could not create an encoder with any standard 2:1 aspect ratio.");
                }
            } else  if(lastTry) {
                throw e;
            } else { // else give it another chance.
                configureEncoder(index, standardIndex, false);
            }

        }

    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getBitrate() {
        return this.bitrate;
    }

    public void signalEnd() {
        codec.signalEndOfInputStream();
        // Resources are released right after the end of input is signalled.
        release();
    }

    @Override
    public void release() {
        // super.release releases the active track and stops the codec if it was started.
        super.release();
        if (this.videoTrack != null) {
            this.videoTrack.release();
        }
        if (this.imageTrack != null) {
            this.imageTrack.release();
        }
        if (outputSurface != null) {
            outputSurface.release();
            // Set to null so a later startEncoder builds a new output surface.
            outputSurface = null;
        }

        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }

    }
}
