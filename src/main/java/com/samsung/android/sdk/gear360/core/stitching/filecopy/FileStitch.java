/*
 * Decodes a video file into a SurfaceTexture bound to the stitch engine's texture, renders each
 * frame through StitchEngine into the encoder's context, encodes it with the decoder's
 * presentation time, and then passes audio samples through to the same encoder.
 * startVideoStitching builds every component and starts a decode thread running mDecodeTask. Each
 * processFrame call then handles one video frame, or one audio step once video decoding is done.
 * The two threads hand off through mDecodeMonitor: the decode thread waits after a frame is
 * decoded until processFrame has rendered it. The frame listener and updateTexture hand off
 * through mFrameMonitor and mFrameAvailable. stitchImage is a separate one-shot path for still
 * images with its own EGL context.
 */
package com.samsung.android.sdk.gear360.core.stitching.filecopy;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.samsung.android.meta360.VideoMetaUtil;
import com.samsung.android.meta360.XmpUtil;
import com.samsung.android.sdk.gear360.core.stitching.common.EglManager;
import com.samsung.android.sdk.gear360.core.stitching.common.StitchEngine;
import com.samsung.android.sdk.gear360.util.Debug;

import java.io.IOException;
import java.nio.ByteBuffer;

public class FileStitch implements FrameSource {

    static {
        // Loaded once at class initialization, so a missing native library fails when the class is
        // first used rather than partway through a stitch.
        System.loadLibrary("meta360_jni");
    }

    private final String TAG = FileStitch.class.getSimpleName();

    /**
     * Guards every decoder state change, and is the wait/notify point where the decode thread
     * parks until processFrame or updateTexture wakes it.
     */
    private final Object mDecodeMonitor = new Object();
    private final Object mFrameMonitor = new Object();
    /**
     * Set by the frame listener and cleared by updateTexture under mFrameMonitor; volatile so a
     * write from the listener's thread is seen by the waiting thread.
     */
    private volatile boolean mFrameAvailable = false;

    private EglManager mEglManager;
    private String mInputPath;
    private String mOutputPath;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mRotation;
    private double[] mOpaxValues;
    private double[] mOpaiXValues;
    private double[] mOpaiYValues;

    private VideoDecoder mDecoder;
    private VideoEncoder2 enCoder2;
    private StitchEngine stitchEngine;
    private boolean mIsPreparedAudio;

    /* Valid Data represents current auido or video frame buffer exists but not processed yet. */
    private ByteBuffer mPendingBuffer;
    /**
     * Stored by setFrameData and read only in processFrame's audio branch; the info's flags also
     * decide when end of stream is reached.
     */
    private MediaCodec.BufferInfo mPendingBufferInfo;
    private MediaFormat mOutputFormat;
    /**
     * True from startVideoStitching until decoding completes; it keeps the decode thread looping
     * and selects the video branch of processFrame.
     */
    private boolean mDecodeActive;
    private boolean mStopRequested;
    private boolean mEndOfStream;

    @Override
    public void setFrameData(ByteBuffer byteBuffer, MediaCodec.BufferInfo mediaCodecBufferInfo) {
        mPendingBuffer = byteBuffer;
        mPendingBufferInfo = mediaCodecBufferInfo;
    }

    @Override
    public void setOutputFormat(MediaFormat outputFormat) {
        mOutputFormat = outputFormat;
    }

    @Override
    public MediaFormat getOutputFormat() {
        return mOutputFormat;
    }

    @Override
    public void stop() {
        // Only sets the flag read by isActive; it does not stop the decode thread or release
        // anything.
        mStopRequested = true;
    }


    /**
     * Runs on its own thread. Each pass queues input unless decoding is complete, then dequeues
     * output. If the decoder reports STATE_DECODED, it waits until processFrame has rendered that
     * frame, then resets to STATE_INIT for the next pass. It returns at once if the decoder,
     * encoder or SurfaceTexture is missing, for example after release.
     */
    private Runnable mDecodeTask = new Runnable() {
        @Override
        public void run() {
            boolean done;
            do {
                // Taken before the lock, so once mDecodeActive turns false the loop ends after
                // this pass.
                done = !mDecodeActive;
                synchronized (mDecodeMonitor) {
                    if (mDecodeActive) {
                        try {
                            if (mDecoder == null ||
                                    enCoder2 == null ||
                                    mSurfaceTexture == null) {
                                return;
                            }
                            done = mDecoder.isState(StitchState.STATE_DECODE_COMPLETED);
                            if (!done) {
                                Debug.log(TAG, "Starting decode... ");
                                mDecoder.queueInput();
                            }
                            mDecoder.dequeueOutput();
                            done = mDecoder.isState(StitchState.STATE_DECODE_COMPLETED);
                            if (!done) {
                                if (mDecoder.isState(StitchState.STATE_DECODED)) {
                                    Debug.log(TAG, "wait for updating texture.... ");
                                    // wait releases mDecodeMonitor, which lets processFrame take
                                    // it to set STATE_RENDERED and notify.
                                    mDecodeMonitor.wait();
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Skipped once complete, so STATE_DECODE_COMPLETED stays visible to
                        // processFrame instead of being overwritten by STATE_INIT.
                        if (!done && mDecoder != null) {
                            mDecoder.setState(StitchState.STATE_INIT);
                        }
                    }
                }
            } while(!done);
        }
    };

    /**
     * Fires when the decoder's output reaches mSurface; it wakes updateTexture, which may be
     * polling on mFrameMonitor.
     */
    private SurfaceTexture.OnFrameAvailableListener mFrameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {

            synchronized (mFrameMonitor) {
                mFrameAvailable = true;
                Debug.log(TAG, "markFrameAvailable:  mFrameAvailable: " + mFrameAvailable);
                mFrameMonitor.notifyAll();
            }
        }
    };

    public boolean isActive() {
        if (mEndOfStream)
            return false;
        return !mStopRequested;
    }

    /**
     * The EGL context is made current first, because the StitchEngine texture created afterwards
     * backs the SurfaceTexture the decoder draws into. Metadata read from the input path sets the
     * rotation, the opax values and the two LSC arrays passed to the engine.
     */
    public void startVideoStitching(String inputPath, String outputPath, int bitrate) {
        mDecodeActive = true;
        mInputPath = inputPath;
        mOutputPath = outputPath;

        mEglManager = new EglManager();
        mEglManager.makeCurrent();

        int iniv = XmpUtil.getIniv(mInputPath);
        // An iniv of 0 gives a render rotation of 180; any other value, such as 1, gives 0.
        mRotation = (0 == iniv) ? 180 : 0;

        mOpaxValues = VideoMetaUtil.getOpaxValues(mInputPath);
        if (mOpaxValues == null) {
            Debug.log("Wrong opax!!! ");
        }

        int[] opedLscFactor = VideoMetaUtil.getOpaiInfo(mInputPath);
        // Only indexes 1 and 2 are used, so a missing array or one of another length falls back to
        // the built-in factors.
        if (opedLscFactor == null || opedLscFactor.length != 3) {
            Debug.warn(TAG, "Wrong opai filePath!!!, Will set default LSC value. ");
            opedLscFactor = new int[] {3, 1000, 1000};
        }
        mOpaiXValues = VideoMetaUtil.getLscValues(opedLscFactor[1]);
        mOpaiYValues = VideoMetaUtil.getLscValues(opedLscFactor[2]);

        stitchEngine = new StitchEngine();
        stitchEngine.init(4, mOpaxValues, mOpaiXValues, mOpaiYValues);

        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(inputPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int trackCount = mediaExtractor.getTrackCount();

        // Stops at the first track whose MIME type starts with "video/"; its width and height set
        // both the render output size and the encoder size.
        for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
            MediaFormat format = mediaExtractor.getTrackFormat(trackIndex);
            String mimeType = format.getString(MediaFormat.KEY_MIME);
            if (mimeType.startsWith("video/")) {
                mediaExtractor.selectTrack(trackIndex);
                mVideoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                mVideoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                Debug.info(TAG, "Stitching, getVideoSize, mVideoWidth: " + mVideoWidth + "  mVideoHeight: " + mVideoHeight);
                break;
            }
        }
        mediaExtractor.release();

        // The decoder renders to mSurface, which wraps this SurfaceTexture, so decoded frames land
        // in the engine's texture and trigger mFrameListener.
        if (mSurfaceTexture == null && stitchEngine != null) {
            int textureId = stitchEngine.getTextureId();
            mSurfaceTexture = new SurfaceTexture(textureId);
            mSurface = new Surface(mSurfaceTexture);

            mSurfaceTexture.setOnFrameAvailableListener(mFrameListener);
            mDecoder = new VideoDecoder();
            mDecoder.prepare(mSurface, mInputPath, this);
        }
        enCoder2 = new VideoEncoder2();
        // The encoder is prepared after the decoder because it takes the decoder's frame rate. The
        // thread starts last because mDecodeTask returns at once if any component is still null.
        enCoder2.prepare(this, mVideoWidth, mVideoHeight, bitrate, mDecoder.getFrameRate(), mOutputPath);
        new Thread(mDecodeTask).start();
    }

    public int getDecodedFrameCount() {
        // Returns 0 before startVideoStitching or after release.
        return (mDecoder != null) ? mDecoder.getDecodedFrameCount() : 0;
    }

    public String getResultPath() {
        String decoderPath = (mDecoder != null) ? mDecoder.getResultPath() : null;
        // Prefers the encoder's path and falls back to the decoder's only when the encoder is
        // absent; both are null after release.
        return (enCoder2 != null) ? enCoder2.getResultPath() : decoderPath;
    }

    /**
     * For one video frame it waits for a texture, renders it into the encoder's context, marks it
     * RENDERED, wakes the decode thread, encodes, returns to the own context and marks it ENCODED.
     * It then dequeues output to detect completion. After completion, later calls take the audio
     * branch until an end-of-stream buffer arrives.
     */
    public void processFrame() {
        if (mEndOfStream) {
            return;
        }
        if (mDecodeActive) {
            if (mDecoder == null || enCoder2 == null ||
                    mSurfaceTexture ==null) {
                return;
            }

            boolean isDecodeCompleted = mDecoder.isState(StitchState.STATE_DECODE_COMPLETED);
            Debug.log(TAG, "Stitching, isDecodeCompleted: " + isDecodeCompleted);

            if (!isDecodeCompleted) {
                boolean isGotTexture = updateTexture();
                Debug.log(TAG, "Stitching, isGotTexture: " + isGotTexture);
                if (isGotTexture) {
                    enCoder2.makeCurrent();

                    if (stitchEngine != null) {
                        stitchEngine.setOutputSize(mVideoWidth, mVideoHeight);
                        stitchEngine.render(
                                mVideoWidth, mVideoHeight, 0, //  width, height, copyMode ( 0: full Area, 1: left Area, 2: right area)
                                0.0f, 0.0f, 0.0f,                 // yaw, pitch, roll
                                1.0f,                                   // lensF
                                0.0f,                                   // lift
                                mRotation, 0.0f, 0.0f, false);     // mRotation, mRotationOffset, mShutterMotionDegree, mUseKeyFrameInter
                    }

                    synchronized (mDecodeMonitor) {
                        mDecoder.setState(StitchState.STATE_RENDERED);
                    }

                    // Read before notifyAll, while the decode thread is still waiting on this
                    // frame.
                    long presentationTimeMs = mDecoder.getPresentationTimeMs();
                    synchronized (this.mDecodeMonitor) {
                        Debug.log(TAG, "updateTexture:  get frame. mDecodeMonitor.notifyAll() will be called. For next frame decoding.");
                        mDecodeMonitor.notifyAll();
                    }
                    enCoder2.encodeFrame(presentationTimeMs);
                    mEglManager.makeCurrent();
                    synchronized (mDecodeMonitor) {
                        mDecoder.setState(StitchState.STATE_ENCODED);
                    }
                }

                synchronized (mDecodeMonitor) {
                    // Also runs when no texture arrived, so completion is still detected after a
                    // timed-out wait.
                    mDecoder.dequeueOutput();
                    isDecodeCompleted = mDecoder.isState(StitchState.STATE_DECODE_COMPLETED);
                }
                // Once decoding is complete, the next call goes to the audio branch.
                if (isDecodeCompleted && mDecodeActive) {
                    mDecodeActive = false;
                }
            } else {                                        // last Frame
                mDecodeActive = false;
            }
        } else {        // Audio, Sharing frame buffer of Video codec
            Debug.log(TAG, "Stitching, mIsPreparedAudio: " + mIsPreparedAudio);
            // The audio path is prepared once, on the first call after video finishes; each later
            // call only processes audio.
            if (!mIsPreparedAudio) {
                mDecoder.prepareAudio();
                mIsPreparedAudio = true;
            }

            mDecoder.processAudio();
            // Writes the buffer most recently stored by setFrameData, once both the buffer and its
            // info are set.
            if (mPendingBufferInfo != null && mPendingBuffer != null) {
                enCoder2.writeAudioSample(this.mPendingBuffer, this.mPendingBufferInfo);
            }

            // End of stream is set whenever flags contains BUFFER_FLAG_END_OF_STREAM.
            if (mPendingBufferInfo != null && (mPendingBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // From here processFrame returns at once and isActive reports false.
                mEndOfStream = true;
            }
        }
    }

    /**
     * Uses its own EGL context and engine mode, both released before return; the stitchEngine
     * field is replaced by this engine and then released.
     */
    public void stitchImage(String inputPath, String outputPath, int width, int height, boolean singleCam, boolean flipY) {
        final int IMAGE_WIDTH = 5472;
        final int IMAGE_HEIGHT = 2736;

        Debug.info(TAG, "Image file stitching is started!!");
        EglManager eglManager = new EglManager();
        eglManager.makeCurrent();

        stitchEngine = new StitchEngine();
        stitchEngine.init(3, null, null, null);
        stitchEngine.stitchImage(inputPath, outputPath, width, height, singleCam, flipY);
        stitchEngine.release();

        eglManager.release();
    }

    public void release() {
        Debug.info(TAG, "Video file stitching is released!!");

        // Both monitors are woken first so that a blocked decode thread or updateTexture stops
        // waiting before the components are torn down.
        synchronized (mDecodeMonitor) {
            mDecodeMonitor.notifyAll();
        }
        synchronized (mFrameMonitor) {
            mFrameMonitor.notifyAll();
        }

        // The decoder is released under mDecodeMonitor so the decode thread is never inside a
        // decoder call at that moment; it then finds mDecoder null and returns.
        synchronized (mDecodeMonitor) {
            if (mDecoder != null) {
                mDecoder.release();
                mDecoder = null;
            }
        }

        if (enCoder2 != null) {
            enCoder2.release();
            enCoder2 = null;
        }

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        if (mEglManager != null) {
            mEglManager.release();
            mEglManager = null;
        }

        if (stitchEngine != null) {
            stitchEngine.release();
            stitchEngine = null;
        }
    }


    /**
     * Returns true once a frame is latched into the texture. It waits at most five 100 ms slices,
     * about 500 ms, before giving up; for example, no frame by the fifth timeout returns false.
     * Locks are taken in the order mFrameMonitor, then mDecodeMonitor.
     */
    private boolean updateTexture() {
        synchronized (mFrameMonitor) {
            try {
                int counter = 0;
                // A loop rather than a single wait, so spurious or unrelated wakeups only count as
                // one slice.
                while (!mFrameAvailable) {
                    mFrameMonitor.wait(100);
                    ++counter;
                    if (counter == 5 && !mFrameAvailable) {
                        Debug.warn(TAG, "updateTexture:  mFrameAvailable is still false and returned.");
                        return false;
                    }
                }
                mSurfaceTexture.updateTexImage();
                // Cleared after latching so the next call waits for a new frame instead of reusing
                // this one.
                mFrameAvailable = false;

            } catch (InterruptedException ie) {
                ie.printStackTrace();
                return false;
            } catch (Exception e){
                Debug.warn(TAG, "updateTexture, Exception occurred!" + e.getMessage());
                e.printStackTrace();
                return false;
            } finally {
                // For Getting no frame.
                // Should notify next frame decoding thread to avoid deadlock.
                // The mDecodeMonitor is only notified when textureRender is finished.
                // If failed on updateTexImage(), textureRenderer will be starved.
                // For this deadlock, need notify at exception time.
                synchronized (mDecodeMonitor) {
                    Debug.log(TAG, "updateTexture:  Got exception. Notifying mDecodeMonitor for next frame to avoid deadlock. ");
                    mDecodeMonitor.notifyAll();
                }
            }
            return true;
        }
    }
}
