/*
 * Feeds 16-bit PCM audio from a primary and a secondary AudioTrack into the encoder's input
 * buffers and pumps decoded buffers of both tracks through the shared TrackManager logic.
 * fillInput returns early until both tracks are ready, then either reuses a partly filled input
 * buffer or dequeues a new one. When ended is false, one track fills and queues the buffer itself.
 * Otherwise it sums the samples both tracks return for each sample time into the buffer. The
 * buffer index and write offset are kept across calls until it is full or both tracks are
 * finished.
 */
package com.ixrora.videoencoder.tracks;

import android.media.MediaCodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class AudioTrackManager extends TrackManager {
    public static final int DEFAULT_BUFFER_SIZE = AudioTrack.DEFAULT_BUFFER_SIZE;
    protected String TAG;

    private long presentationTimeUs;
    private long sampleCount;
    private int sampleRate;
    private double sampleDuration;

    private AudioTrack secondaryTrack;
    private AudioTrack primaryTrack;
    /**
     * -1 means no input buffer is held; otherwise it is the index of a buffer already taken from
     * the codec, and pendingOffset is the next short to write in it.
     */
    private int pendingIndex = -1;
    private int pendingOffset;
    // when set, the samples of both tracks are mixed into one input buffer
    private boolean ended;

    @Override
    EncoderTrack getTrack() {
        return getPrimaryTrack();
    }

    @Override
    public boolean hasMoreData() {
        return secondaryTrack.isEnabled() || primaryTrack.isEnabled();
    }

    AudioTrack getPrimaryTrack() {
        return primaryTrack;
    }

    @Override
    public void prepare() {
        primaryTrack.prepare();
        secondaryTrack.prepare();
    }

    @Override
    void writeBuffer(EncoderTrack track, MediaCodec.BufferInfo info, int result) {
        track.write(result, info);
    }

    @Override
    public boolean pump(MediaCodec.BufferInfo info) throws Exception {
        // Both tracks are pumped on every call, because both calls run before their results are
        // combined.
        boolean a = super.pumpTrack(primaryTrack, info);
        boolean b = super.pumpTrack(secondaryTrack, info);
        return (a || b) && !isFinished();
    }

    private boolean areTracksReady() {
        return secondaryTrack.isReady() && primaryTrack.isReady();
    }

    @Override
    public boolean fillInput() throws Exception {
        if (!areTracksReady()) {
            return false;
        }

        // A held buffer already belongs to this manager, so it is reused instead of dequeuing
        // another.
        int index = pendingIndex > -1 ? pendingIndex : codec.dequeueInputBuffer(10000L);
        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return false;
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
            return false;
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            return false;
        }
        if (index < 0) {
            throw new Exception("unexpected result from encoder.dequeueInputBuffer: " + index);
        }
        ByteBuffer inputBuffer = inputBuffers[index];
        // A held buffer is not cleared, so the samples already written into it stay in place.
        if (pendingIndex < 0) {
            ((Buffer) inputBuffer).clear();
        }

        if (!ended) {
            // Only one track is advanced: the secondary one while it is enabled, else the primary one.
            AudioTrack a = secondaryTrack.isEnabled() ? secondaryTrack : primaryTrack;
            MediaCodec.BufferInfo info = a.fill(inputBuffers[index], lastPresentationTimeUs);
            if (info != null) {
                codec.queueInputBuffer(index, info.offset, info.size, info.presentationTimeUs, info.flags);
            }
            // Returns false even after queuing, so the encode loop goes on to drain output.
            return false;
        }

        // Mix both tracks sample by sample until the buffer is full
        // or one of the tracks runs out of samples.
        inputBuffer.order(ByteOrder.nativeOrder());
        ShortBuffer shortBuffer = inputBuffer.asShortBuffer();

        int i = pendingOffset;
        short[] a = AudioTrack.EMPTY, b = AudioTrack.EMPTY;

        // A failed read breaks out before the update step runs, so sampleCount only counts the
        // samples that were written.
        for (; i < shortBuffer.limit(); sampleCount++) {
            long timeUs = (long) (sampleCount * sampleDuration);
            a = primaryTrack.read(timeUs);
            b = secondaryTrack.read(timeUs);

            if (a == null || b == null) {
                break;
            }

            // The sum is narrowed to a short and wraps: 30000 + 10000 gives -25536.
            for (int j = 0; j < a.length; j++) {
                shortBuffer.put(i, (short) (a[j] + b[j]));
                i++;
            }
        }

        // mark a track as ended when it ran out of samples
        if (b == null) {
            secondaryTrack.markEnded();
        }
        if (a == null) {
            primaryTrack.markEnded();
        }

        // the buffer is not full yet: keep it and continue filling it on the next call
        if (i < shortBuffer.limit() && !isFinished()) {
            pendingIndex = index;
            pendingOffset = i;
            return false;
        } else {
            pendingIndex = -1;
            pendingOffset = 0;
        }

        // i counts shorts, so the size in bytes is i * 2; 1024 samples give 2048 bytes. The
        // timestamp is the one computed after the previous queued buffer.
        codec.queueInputBuffer(index, 0, i * 16 / 8, presentationTimeUs, 0);
        // Integer division: at 44100 Hz this gives 22 µs, so after 4410 samples the next timestamp
        // is 97020.
        int bufferSize = 1000000 / sampleRate;
        presentationTimeUs = bufferSize * sampleCount;
        // true makes the encode loop call fillInput again at once instead of draining.
        return !isFinished();
    }

    /**
     * A disabled track counts as finished, so only enabled tracks must be done.
     */
    private boolean isFinished() {
        return (!secondaryTrack.isEnabled() || secondaryTrack.isDone()) &&
                (!primaryTrack.isEnabled() || primaryTrack.isDone());
    }
    @Override
    public void release() {
        super.release();
        // super.release releases the primary track (via getTrack) and the codec; the secondary
        // track is released here.
        secondaryTrack.release();
    }

    protected AudioTrackManager() {
        super(null);
    }

}
