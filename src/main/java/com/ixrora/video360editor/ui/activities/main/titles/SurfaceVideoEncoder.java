/*
 * Encodes OpenGL-rendered frames into an H.264 MP4 file through a MediaCodec input surface.
 * prepare configures the encoder, stepping down through RESOLUTIONS when a 2:1 size is refused. It
 * then wraps the input surface in an EGLCore that is current on the calling thread, starts the
 * codec, opens the muxer and returns the size actually used. For each frame the caller draws,
 * calls writeFrame and calls drain; the muxer starts only once the encoder reports its output
 * format. signalEndOfStream drains to the end, and release frees everything.
 */
package com.ixrora.video360editor.ui.activities.main.titles;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.ixrora.video360editor.common.Size;
import com.ixrora.video360editor.ui.opengl.EGLCore;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.videoencoder.tracks.VideoTrackManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class SurfaceVideoEncoder {

    /**
     * Fallback sizes, all 2:1 and sorted from largest to smallest; findLowerResolution relies on
     * this order to return the largest entry below the failed size.
     */
    private static final int[][] RESOLUTIONS = {
            {8192, 4096}, {7680, 3840}, {4096, 2048}, {3840, 1920},
            {2048, 1024}, {1920, 960}, {1280, 640}, {1024, 512},
            {720,360}, {640,320}};

    private Context context;
    private int width;
    private int height;
    private int trackIndex;
    private boolean muxerStarted;
    private MediaMuxer muxer;
    private MediaCodec encoder;
    private EGLCore eglCore;
    private Surface inputSurface;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Counts the samples drain has written to the muxer, and supplies the timestamps for both
     * writeFrame and those samples.
     */
    private int frameCount;

    /**
     * The steps must run in this order: the input surface exists only after configure, and EGL
     * needs that surface. After a fallback the returned Size can be smaller than width x height,
     * so callers must render at the returned size.
     */
    public Size prepare(Context context, String outputPath, int width, int height) {
        Log.d("SurfaceVideoEncoder", "Initializing video encoder");
        this.context = context;
        this.width = width;
        this.height = height;
        frameCount = 0;
        createEncoder();
        createInputSurface();
        createEglCore();
        startMuxer(outputPath);
        return new Size(this.width,this.height);
    }

    public boolean drain() {
        return drain(false);
    }

    /**
     * The EGL presentation time comes from frameCount, the number of samples drain has written so
     * far, not from a count of calls to this method.
     */
    public void writeFrame() {
        eglCore.setPresentationTime(getPresentationTime(frameCount));
        eglCore.swapBuffers();
    }

    /**
     * drain(true) then keeps polling, up to 10 ms per attempt, until the encoder emits its
     * end-of-stream buffer.
     */
    public void signalEndOfStream() {
        Log.d("SurfaceVideoEncoder", "sending EOS to encoder");
        encoder.signalEndOfInputStream();
        drain(true);
    }

    public void release() {
        Log.d("SurfaceVideoEncoder", "releasing encoder objects");
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
        if (muxer != null) {
            muxer.stop();
            muxer.release();
            muxer = null;
        }
        if(inputSurface!=null) inputSurface.release();
    }

    private void createEncoder() {
    	// H.264 encoder
    	String mimeType = "video/avc";
    	// create
        try {
            encoder = MediaCodec.createEncoderByType(mimeType);
        } catch (IOException e) {
        	UtilsAndroid.reportException("Impossible to create media codec",e);
            throw new IllegalStateException("Impossible to create media codec", e);
        }
        // config
        configureEncoder();    
    }
    
    private void configureEncoder() {
        bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
        format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // 5 * 1024 * 1024 = 5,242,880 bits per second; an i-frame interval of 1 asks for a key
        // frame every second.
        format.setInteger("bitrate", 5 * 1024 * 1024);
        format.setInteger("frame-rate", this.getFrameRate());
        format.setInteger("i-frame-interval", 1);
        Log.d("SurfaceVideoEncoder", "format : " + format);
        // configures encoder
        try {
            // The flag 1 is MediaCodec.CONFIGURE_FLAG_ENCODE, which sets the codec up as an
            // encoder.
            encoder.configure(format, null, null, 1);
        } catch (Exception e) {
            // look for configure exception
            boolean needsFallback = VideoTrackManager.shouldFallback(e, encoder, "video/avc", format);
            // Only 2:1 sizes are retried, and every fallback entry keeps that ratio; a failing
            // 1920x1080 is not retried and throws IllegalStateException.
            boolean isRetryCandidate = (width==2*height);
            if(needsFallback && isRetryCandidate) {
                retryWithLowerResolution();
            } else {
                UtilsAndroid.reportException("Impossible to configure MediaCodec for width : "+this.width+" height : "+this.height, e);
                throw new IllegalStateException("Impossible to configure MediaCodec for width : "+this.width+" height : "+this.height, e);
            }
        }
    }

    /**
     * Recurses through configureEncoder, stepping one size further down on each failure, until
     * configure succeeds or no smaller entry is left.
     */
    private void retryWithLowerResolution() {
        Size size = findLowerResolution(this.width, this.height);
        if(size==null) {
            UtilsAndroid.reportError("Impossible to find a resolution lower than "+this.width+"x"+this.height);
            throw new IllegalStateException("Impossible to find a resolution lower than "+this.width+"x"+this.height);
        } else {
            this.width = size.getWidth();
            this.height = size.getHeight();
            Log.w("SurfaceVideoEncoder", "Retrying 360 video encoding with resolution : " + this.width + "x" + this.height);
            configureEncoder();
        }
    }

    /**
     * Returns the first entry with both sides strictly smaller. For 3840x1920, the widths 8192,
     * 7680, 4096 and 3840 are not below 3840, so 2048x1024 is chosen; a failed 640x320 gives null.
     */
    private Size findLowerResolution(int width, int height) {
        for (int i = 0; i < RESOLUTIONS.length; i++) {
            int[] currentRes = RESOLUTIONS[i];
            if(currentRes[0]<width && currentRes[1]<height)
                return new Size(currentRes[0],currentRes[1]);
        }
        return null;
    }

    public int getFrameRate() {
        return 30;
    }

    /**
     * MediaCodec allows createInputSurface only between configure and start, which is why prepare
     * calls it before startMuxer.
     */
    private void createInputSurface() {
        inputSurface = encoder.createInputSurface();
    }

    private void createEglCore() {
        // makeCurrent binds the EGL context to the calling thread, so drawing and writeFrame must
        // run on the thread that called prepare.
        this.eglCore = new EGLCore(null, inputSurface, true);
        eglCore.makeCurrent();
    }

    private void startMuxer(String outputPath) {
        Log.d("SurfaceVideoEncoder", "Initializing media muxer");
        // The encoder starts here, but the muxer is only created: addTrack needs the encoder's
        // final output format, which arrives later through drain.
        encoder.start();
        Log.d("SurfaceVideoEncoder", "output file is : "+outputPath);
        File file = new File(outputPath);
        if (file.exists())
            if(!file.delete())
            	UtilsAndroid.reportError("Output file was not deleted");
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
        	UtilsAndroid.reportException("Impossible to create media muxer",e);
            throw new IllegalStateException("Impossible to create media muxer", e);
        }
        trackIndex = -1;
        muxerStarted = false;
    }

    private long getPresentationTime(int frameIndex) {
        // In nanoseconds: frame 45 at 30 fps gives 45 * 1,000,000,000 / 30 = 1,500,000,000 ns,
        // which is 1.5 s.
        return (frameIndex * 1000000000L)/getFrameRate();
    }

    private static long toMicros(int frameIndex) {
        // The same timestamp in microseconds, with the rate fixed at 30: frame 45 gives 45,000,000
        // / 30 = 1,500,000 us. The long literal makes the multiplication 64-bit.
        return ((frameIndex * 1000000L)/30);
    }

    /**
     * Pulls every output buffer that is ready, waiting up to 10 ms for each. Without endOfStream
     * it returns as soon as nothing is ready; with it, it keeps polling until a buffer flagged
     * end-of-stream appears. Returns whether at least one sample reached the muxer.
     */
    private boolean drain(boolean endOfStream) {
        final int TIMEOUT_USEC = 10000;
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        boolean written = false;
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    Log.d("SurfaceVideoEncoder", "no output available");
                    break;      // out of while
                } else {
                    Log.d("SurfaceVideoEncoder", "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                Log.d("SurfaceVideoEncoder", "buffers changed, not expected");
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (muxerStarted) {
                    // A second format change would need a second addTrack on a muxer that has
                    // already started, which MediaMuxer does not allow.
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();
                Log.d("SurfaceVideoEncoder", "encoder output format changed : " + newFormat);
                // now that the output format is known, start the muxer
                trackIndex = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.d("SurfaceVideoEncoder", "unexpected result from encoder.dequeueOutputBuffer : " +
                        encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }
                
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                	Log.d("SurfaceVideoEncoder", "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // Zeroing the size makes the write step below skip this buffer, while the
                    // buffer is still released back to the codec.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    // adjust the ByteBuffer values to match BufferInfo
                    bufferInfo.presentationTimeUs = toMicros(frameCount);
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    // write to muxer
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    Log.i("SurfaceVideoEncoder", "sent " + bufferInfo.size + " bytes to muxer");
                    frameCount ++;
                    written =true;
                }
                // Every dequeued buffer goes back to the codec, written or not; false means it is
                // not rendered to a surface.
                encoder.releaseOutputBuffer(encoderStatus, false);
                // End of stream ends the loop in either mode; when endOfStream is false it is also
                // logged as an error.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.e("SurfaceVideoEncoder", "reached end of stream unexpectedly");
                    } else {
                        Log.d("SurfaceVideoEncoder", "end of stream reached");
                    }
                    break;      // out of while
                }
            }
        }
        return written;
    }
}
