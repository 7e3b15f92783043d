package com.ixrora.videoencoder.tracks;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.ixrora.videoencoder.models.Media;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Drives one MediaCodec: encode() alternates filling input, draining output into the muxer and
 * pumping the track.
 */
public abstract class TrackManager {
    protected final String TAG = "avcl.ve.t.TrackManager";
    ByteBuffer[] outputBuffers;
    ByteBuffer[] inputBuffers;
    MediaCodec codec;
    MediaFormat outputFormat;
    /**
     * Decoded samples earlier than this time are skipped in processBuffer.
     */
    long lastPresentationTimeUs = 0L;
    private int trackIndex;
    boolean started = false;
    private boolean finished = false;
    private boolean muxerStarted = false;

    TrackManager(MediaCodec codec) {
        // -1 means no muxer track has been added yet.
        this.trackIndex = -1;
        this.codec = codec;
    }

    /**
     * Setup the internal track to extract data from a media
     *
     * @param extractor Extractor that exposes samples from the media container
     *
     * @param media media information
     *
     * @throws  Exception if track could not be configured
     */
    void configureTrack(MediaExtractor extractor, Media media, MediaFormat outputFormat, long presentationTimeUs) throws Exception {
        EncoderTrack track = getTrack();
        track.setSource(
                extractor,
                media.getStartTime() * 1000,
                presentationTimeUs,
                media.getDuration() * 1000,
                media.getTransitionIn(),
                media.getTransitionOut());
        if(outputFormat != null) {
            track.setFormat(outputFormat, 0);
        }
    }

    public void setMuxerStarted(boolean started) {
        this.muxerStarted = started;
    }

    /**
     * Shortcut method to stop and release a codec
     * @param codec codec to stop
     * @param started flag to indicate if it was started
     */
    private void stopAndRelease(MediaCodec codec, boolean started) {
        if (codec != null) {
            // stop() only after start(); its failure is ignored so release() still runs.
            if (started) {
                try {
                    codec.stop();
                } catch (Exception e) {
                    // ignore
                }
            }
            codec.release();
        }
    }
    abstract void writeBuffer(EncoderTrack track, MediaCodec.BufferInfo info, int result);

    /**
     * Check if the contained track has any available data left
     *
     * @return boolean: true if there is data left
     */
    public abstract boolean hasMoreData();

    /**
     * If the codec's buffer must be filled, do its implementation.
     *
     * @return boolean: true if fill was successful
     */
    boolean fillInput() throws Exception {
        return false;
    }

    /**
     * Get the track for the manager
     *
     * @param <T> any class extending EncoderTrack
     * @return EncoderTrack
     */
    abstract <T extends EncoderTrack> T getTrack();

    /**
     * Release resources
     */
    public void release() {
        if (getTrack() != null) {
            getTrack().release();
        }
        stopAndRelease(codec, this.started);
    }

    /**
     * Prep the track
     */
    public void prepare() {
        getTrack().prepare();
    }

    /**
     * Gets the muxer track index of this TrackManager
     * @return id
     */
    public int getTrackIndex() {
        return this.trackIndex;
    }

    /**
     * Drain the encoder output into the muxer
     *
     * @param muxer MediaMuxer that is being used to encode the output file
     * @param info MediaCodec.BufferInfo
     *
     * @return the dequeue status, the muxer track index and the presentation time of the written sample.
     * @throws Exception on an unexpected dequeue status or a missing output buffer
     */
    public long[] drainOutput(MediaMuxer muxer, MediaCodec.BufferInfo info) throws Exception {
        // Layout: [dequeue status or buffer index, muxer track index, written sample time or 0];
        // the wait is 10000 µs.
        long[] result = new long[] { codec.dequeueOutputBuffer(info, 10000L), trackIndex, 0 };
        if (result[0] == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // no output available yet
        } else if (result[0] == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
        } else if (result[0] == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The appropriate time for the muxer to begin
            // accepting output buffers comes after the format has been set.
            outputFormat = codec.getOutputFormat();
            // Only the first format change adds a muxer track; later ones keep the same index.
            if (this.trackIndex < 0) { // if track not yet started
                this.trackIndex = muxer.addTrack(outputFormat);
                result[1] = this.trackIndex;
            }
        } else if (result[0] < 0) {
            throw new Exception(
                    "unexpected result from encoder.dequeueOutputBuffer: " + result[0]);
        } else { // encoderStatus >= 0
            // Every dequeued buffer is released, written or not, or the codec runs out of output
            // buffers.
            if (muxerStarted) {
                ByteBuffer outputBuffer = outputBuffers[(int) result[0]];
                if (outputBuffer == null) {
                    throw new Exception("vEncoderOutputBuffer " + result[0] + " was null");
                }
                // Position and limit restrict the write to the valid bytes; empty buffers are
                // released without writing.
                if (info.size != 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) { // write encoded -> muxed data
                    ((Buffer) outputBuffer).position(info.offset);
                    ((Buffer) outputBuffer).limit(info.offset + info.size);
                    muxer.writeSampleData(this.trackIndex, outputBuffer, info);
                    // set pts
                    result[2] = info.presentationTimeUs;
                }
                codec.releaseOutputBuffer((int) result[0], false);
            } else {
                // Output produced before the muxer starts is lost.
                Log.w(TAG, "Dropped output because muxer not started!");
                codec.releaseOutputBuffer((int) result[0], false);
            }

        }

        return result;
    }

    /**
     * Takes the top buffer from the queue and processes, re-queuing or skipping as needed.
     *
     * @param track The EncoderTrack to retrieve the buffer
     * @param info MediaCodec.BufferInfo
     * @return int: dequeue(ing) result.
     * @throws Exception
     */
    private int processBuffer(EncoderTrack track, MediaCodec.BufferInfo info) throws Exception {
        int r = track.dequeue(info);
        if (r > -1) {
            // check presentation timestamp
            if (info.presentationTimeUs < this.lastPresentationTimeUs) {
                // drop samples that come before the last presentation time
                track.skip(r);
            } else {
                if(track.needsProcessing()) {
                    track.process(r, info);
                } else if (!track.isDone()){
                    this.writeBuffer(track, info, r);
                }

            }
        }
        return r;
    }

    /**
     * Updates the internal state of the manager from the drained result.
     *
     * @param info MediaCodec.BufferInfo
     * @param result the drain result.
     * @return boolean: true if end of stream is reached.
     */
    public boolean updateState(MediaCodec.BufferInfo info, long[] result) {
        // The track index is copied back from the drain result, so an index added during
        // drainOutput is kept.
        this.trackIndex = (int) result[1];
        this.lastPresentationTimeUs = info.presentationTimeUs;
        return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    /**
     * Pumps the Track
     *
     * @param info MediaCodec.BufferInfo
     * @return boolean: true if work left on this track.
     * @throws Exception
     */
    boolean pumpTrack(EncoderTrack track, MediaCodec.BufferInfo info) throws Exception {
        if (track.isEnabled()) {
            int r = processBuffer(track, info);
            // -1 means no buffer was dequeued.
            return r != -1 && !track.isDone();
        }
        return false;
    }

    /**
     * By default, calls pump track on the EncoderTrack of the manager.
     *
     * @param info MediaCodec.BufferInfo
     * @return boolean: true if work left on this track
     * @throws Exception
     */
    public boolean pump(MediaCodec.BufferInfo info) throws Exception {
        return pumpTrack(getTrack(), info);
    }

    private boolean isDone() {
        return !hasMoreData() || getTrack().isDone();
    }

    public interface ProgressDelegate {
        boolean onProgress(TrackManager self);
    }

    /**
     * Encode the track.
     *
     * @param muxer MediaMuxer that is being used to encode the output file
     * @param info MediaCodec.BufferInfo
     * @param handler ProgressListener: implement interface to receive this event
     * @throws Exception
     */
    public void encode(MediaMuxer muxer, MediaCodec.BufferInfo info, ProgressDelegate handler)
            throws Exception {
        // The outer loop re-prepares the track until it is done; the inner loop runs while
        // localFinished is true.
        while (!isDone()) {
            prepare();
            boolean localFinished = hasMoreData();
            while (localFinished) {
                // A true fillInput result fills again before draining.
                if (fillInput()) {
                    continue;
                }
                long[] result = drainOutput(muxer, info);
                // A true return from the delegate stops the whole encode, not just the inner loop.
                this.finished = handler.onProgress(this);
                if (this.finished) break;

                if (result[0] != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    updateState(info, result);
                } else {
                    // Tracks are pumped only when the encoder had no output ready.
                    localFinished = pump(info);
                }
            }
            if (this.finished) break;
        }

        // Runs both when the track is done and when the delegate stopped encoding.
        finishTrack();

    }

    /**
     * Finish the track.
     */
    private void finishTrack() {
        getTrack().finish();
    }

    public long getEncodedTime() {
        return getTrack().getEncodedTime();
    }

    public long getPresentationTime() {
        return lastPresentationTimeUs;
    }

    public long getQueuedTime() {
        return getTrack().getQueuedTime();
    }
    public long getDroppedTime() {
        return getTrack().getDroppedTime();
    }
    public long getPendingTime() {
        return getTrack().getPendingTime();
    }
    /**
     * True before Lollipop, when the exception text ends with one of the listed codes, or from M
     * on when the codec capabilities reject the format.
     */
    public static boolean shouldFallback(Exception e, MediaCodec codec, String mime, MediaFormat format) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                e.toString().endsWith("0xffffec77") || e.toString().endsWith("0xfffffc03") ||
                e.toString().endsWith("0xfffffc0e") ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        !codec.getCodecInfo().getCapabilitiesForType(mime).isFormatSupported(format));
    }
}
