/*
 * Pulls compressed video, audio and motion frames from a source and hands each one to a
 * FrameListener on two HandlerThreads. Audio callbacks run on one thread; start, stop, video and
 * motion callbacks run on the other. start runs a worker thread that takes one of two paths. With
 * a socket it sends an HTTP GET, skips the response header, parses the stream's header chunks into
 * streamInfo, then loops reading a chunk tag, a chunk header into frameInfo, and the payload.
 * Otherwise two MediaExtractors read the file's first video and audio tracks, paced by wall-clock
 * time. stop, pause and resume only flip volatile flags that the worker polls on each pass.
 */
package com.samsung.android.sdk.gear360.core.stitching.common;

import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.samsung.android.sdk.gear360.util.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class FrameExtractor
{
    private static final String TAG = FrameExtractor.class.getSimpleName();

    /**
     * Callbacks are posted through two Handlers. onFrameAudio runs on the audio thread and
     * everything else on the video thread, so an audio callback can run at the same time as a
     * video one.
     */
    public interface FrameListener
    {
        void onStarted(MediaFormat format, MediaFormat audioFormat, long durationUs);
        void onStopped();
        void onFrameMotion(long timeUs, MotionInfo motionInfo);
        void onFrameVideo(long timeUs, boolean keyFrame, boolean isIFrame, byte[] frameData);
        void onFrameAudio(long timeUs, byte[] frameData);
    }

    /**
     * The angles are written only by readFrameHeader, through the enclosing class's access to
     * these private fields. Each angle is one int32 divided by another in float arithmetic, so a
     * zero denominator gives Infinity or NaN rather than an exception.
     */
    public class MotionInfo
    {
        private float angleX;
        private float angleY;
        private float angleZ;

        public final float getAngleX()
        {
            return this.angleX;
        }

        public final float getAngleY()
        {
            return this.angleY;
        }

        public final float getAngleZ()
        {
            return this.angleZ;
        }
    }
    /**
     * Filled by readAviHeaders from the socket stream's header chunks before any frame is read.
     * Fields keep their Java defaults when their chunk is absent.
     */
    final class StreamInfo
    {
        MediaFormat videoFormat;
        MediaFormat audioFormat;
        /**
         * Running byte total of the header chunks that have been parsed, or -1 when parsing met an
         * unknown or truncated tag. readFrameType uses it to skip a header block that appears
         * again mid-stream.
         */
        int size;
        /**
         * Ticks per second for video timestamps. It stays 0 when no VID0 chunk was seen, and
         * toMicros and timeMs then return 0.
         */
        int videoTimeScale;
        int audioTimeScale;
        @Override
        public final String toString() {
            return "VIDEO : " + (this.videoFormat != null ? this.videoFormat.toString() : "NULL") + "\r\n" +
                    "AUDIO : " + (this.audioFormat != null ? this.audioFormat.toString() : "NULL") + "\r\n" +
                    "SIZE : " + Integer.toString(this.size) + "\r\n" +
                    "VIDEO TIME SCALE : " + Integer.toString(this.videoTimeScale) + "\r\n" +
                    "AUDIO TIME SCALE : " + Integer.toString(this.audioTimeScale);
        }
    }

    /**
     * A new instance is created for every chunk by readFrameHeader, so tasks that hold an older
     * instance are not affected by later frames.
     */
    final class FrameInfo
    {
        long timestamp;
        /**
         * Always derived with the video time scale, even for audio chunks.
         */
        long timeMs;
        /**
         * For audio and video chunks this count includes the five header bytes that
         * readFrameHeader reads before the payload.
         */
        int size;
        /**
         * Copied from a signed byte, so header values of 0x80 and above are stored as negative
         * ints.
         */
        int type;
        MotionInfo motionInfo;
        byte[] header;

        /**
         * Multiplies before dividing to keep precision: timestamp 45000 at time scale 90000 gives
         * 45000 * 1000000 / 90000 = 500000 µs.
         */
        final long toMicros(int timeScale)
        {
            return (timeScale > 0) ? this.timestamp * 1000 * 1000 / timeScale : 0;
        }

        @Override
        public final String toString() {
            return "TYPE : " + Integer.toString(this.type) + "\r\n" +
                    "SIZE : " + Integer.toString(this.size) + "\r\n" +
                    "MS : " + Long.toString(this.timeMs);
        }
    }

    /**
     * Used only by the socket path; the worker thread creates them and closes them when its loop
     * ends.
     */
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    StreamInfo streamInfo;
    FrameInfo frameInfo;
    /**
     * Written by stop, pause and resume on any thread and read by the worker loop, so they are
     * volatile. A blocking read delays the moment the loop sees a change.
     */
    private volatile boolean running = false;
    private volatile boolean paused = false;

    /**
     * Set by readFrameType: 100 video, 200 audio, 300 motion, 999 any other tag, -1 end of stream.
     * readFrameHeader and the loop branch on it.
     */
    private int frameType;
    /**
     * A value of zero or more asks the file path to seek both extractors on its next pass; -1
     * means no seek is pending.
     */
    private long seekTimeUs = -1;

    /**
     * Runs execute and catches every Exception, passing it to Debug.b so that a failing callback
     * does not end the listener HandlerThread.
     */
    abstract class FrameTask implements Runnable {
        @Override
        public final void run() {
            try {
                execute();
            } catch(Exception e) {
                Debug.b(TAG, e.getMessage(), e);
            }
        }
        abstract void execute();
    }

    /**
     * Reads the formats from streamInfo when it runs, not when it is posted, and passes -1 as the
     * duration; the file path passes a real duration instead.
     */
    final class StartedTask extends FrameTask
    {
        FrameListener listener;
        FrameExtractor extractor;
        StartedTask(FrameExtractor extractor, FrameListener listener)
        {
            this.extractor = extractor;
            this.listener = listener;
        }

        @Override
        public final void execute() {
            if(listener != null) {
                listener.onStarted(extractor.streamInfo.videoFormat, extractor.streamInfo.audioFormat, -1);
            }
        }
    }

    /**
     * Carries the formats and duration chosen by the file path, so it does not depend on
     * streamInfo.
     */
    final class StartedWithTracksTask extends FrameTask
    {
        FrameListener listener;
        MediaFormat videoFormat;
        MediaFormat audioFormat;
        long durationUs;

        StartedWithTracksTask(FrameExtractor extractor, FrameListener listener, MediaFormat videoFormat, MediaFormat audioFormat, long durationUs)
        {
            this.listener = listener;
            this.videoFormat = videoFormat;
            this.audioFormat = audioFormat;
            this.durationUs = durationUs;
        }

        @Override
        public final void execute() {
            if(listener != null) {
                listener.onStarted(this.videoFormat, this.audioFormat, this.durationUs);
            }
        }
    }

    /**
     * Posted by the socket path after its loop ends or when connecting fails.
     */
    final class StoppedTask extends FrameTask
    {
        FrameListener listener;
        StoppedTask(FrameExtractor extractor, FrameListener listener)
        {
            this.listener = listener;
        }

        @Override
        public final void execute() {
            if(listener != null) {
                listener.onStopped();
            }
        }
    }

    /**
     * Same callback as StoppedTask; the file path posts this one from its finally block.
     */
    final class StoppedNotifyTask extends FrameTask
    {
        FrameListener listener;
        StoppedNotifyTask(FrameExtractor extractor, FrameListener listener)
        {
            this.listener = listener;
        }

        @Override
        public final void execute() {
            if(listener != null) {
                listener.onStopped();
            }
        }
    }

    final class MotionTask extends FrameTask
    {
        FrameListener listener;
        FrameExtractor extractor;
        FrameInfo frameInfo;
        MotionTask(FrameExtractor extractor, FrameListener listener)
        {
            this.extractor = extractor;
            this.listener = listener;
            this.frameInfo = extractor.frameInfo;
        }

        @Override
        public final void execute() {
            if(listener != null) {
                // The time and angles come from the frameInfo that was current when this task was
                // posted. readFrameHeader replaces frameInfo for every frame.
                listener.onFrameMotion(this.frameInfo.toMicros(this.extractor.streamInfo.videoTimeScale), this.frameInfo.motionInfo);
            }
        }
    }

    final class VideoFrameTask extends FrameTask
    {
        FrameListener listener;
        FrameExtractor extractor;
        byte[] data;

        FrameInfo frameInfo;

        VideoFrameTask(FrameExtractor extractor, FrameListener listener, byte[] data)
        {
            this.extractor = extractor;
            this.listener = listener;
            this.data = data;
            this.frameInfo = extractor.frameInfo;
        }

        @Override
        public final void execute() {
            if(listener != null) {
                // Like MotionTask, this uses the frameInfo captured when it was posted. The last
                // argument is true only when the fifth header byte equals 0x40 or 0x26.
                listener.onFrameVideo(this.frameInfo.toMicros(this.extractor.streamInfo.videoTimeScale), false, (this.frameInfo.type == 0x40 || this.frameInfo.type == 0x26), this.data);
            }
        }
    }

    /**
     * Used by the file path, where the time comes from the extractor instead of a FrameInfo. false
     * is passed as keyFrame, and the sample's sync flag is passed as the isIFrame argument.
     */
    final class VideoSampleTask extends FrameTask {
        FrameListener listener;
        byte[] data;
        long timeUs;
        boolean keyFrame;

        VideoSampleTask(FrameExtractor extractor, FrameListener listener, long timeUs, boolean keyFrame, byte[] data) {
            this.listener = listener;
            this.timeUs = timeUs;
            this.keyFrame = keyFrame;
            this.data = data;
        }

        @Override
        public final void execute() {
            if(listener != null) {
                listener.onFrameVideo(this.timeUs, false, this.keyFrame, this.data);
            }
        }
    }

    /**
     * Unlike the video tasks, converts the captured timestamp with the audio time scale.
     */
    final class AudioFrameTask extends FrameTask
    {
        FrameListener listener;
        FrameExtractor extractor;
        byte[] data;

        FrameInfo frameInfo;

        AudioFrameTask(FrameExtractor extractor, FrameListener listener, byte[] data)
        {
            this.extractor = extractor;
            this.listener = listener;
            this.data = data;
            this.frameInfo = extractor.frameInfo;
        }

        @Override
        public final void execute() {
            if(listener != null) {
                listener.onFrameAudio(this.frameInfo.toMicros(this.extractor.streamInfo.audioTimeScale), this.data);
            }
        }
    }

    /**
     * File-path audio sample, with its time already in microseconds from the extractor.
     */
    final class AudioSampleTask extends FrameTask
    {
        FrameListener listener;
        byte[] data;
        long timeUs;

        AudioSampleTask(FrameExtractor extractor, FrameListener listener, long timeUs, byte[] data)
        {
            this.listener = listener;
            this.timeUs = timeUs;
            this.data = data;
        }

        @Override
        public final void execute() {
            if(listener != null) {
                listener.onFrameAudio(this.timeUs, this.data);
            }
        }
    }

    /**
     * Returns at once; all work happens on a new thread. useSocket selects the raw HTTP chunk
     * stream, otherwise url is given to MediaExtractor as a data source.
     */
    protected void start(final URL url, final boolean useSocket, final FrameListener listener)
    {
        Debug.a(TAG, url.toString());
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(useSocket) {
                    // Each path creates its own pair of HandlerThreads, so video and audio
                    // callbacks never share a queue.
                    HandlerThread listenerThreadVideo = new HandlerThread("FrameExtractor Listener ThreadVIDEO");
                    listenerThreadVideo.start();
                    Handler listenerHandlerVideo = new Handler(listenerThreadVideo.getLooper());

                    HandlerThread listenerThreadAudio = new HandlerThread("FrameExtractor Listener ThreadAUDIO");
                    listenerThreadAudio.start();
                    Handler listenerHandlerAudio = new Handler(listenerThreadAudio.getLooper());

                    try {
                        // NO_PROXY forces a direct connection. The receive buffer is 0xC0000 bytes
                        // (786432), the same size as the BufferedInputStream and the payload read
                        // buffer.
                        socket = new Socket(Proxy.NO_PROXY);
                        socket.setReceiveBufferSize(0xC0000);
                        socket.setReuseAddress(true);
                        // The URL needs an explicit port, because getPort returns -1 when it has
                        // none.
                        socket.connect(new InetSocketAddress(url.getHost(), url.getPort()));

                        // A hand-written HTTP/1.1 request. The blank line at the end ends the
                        // header block so the server starts sending the body.
                        String httpGet = "GET " + url.getPath() + " HTTP/1.1\r\n" +
                                "User-Agent: Android Linux\r\n" +
                                "Host: " + url.getHost() + ":" + url.getPort() + "\r\n" +
                                "Connection: Keep-Alive\r\n\r\n";
                        Debug.a(TAG, httpGet);
                        outputStream = new BufferedOutputStream(socket.getOutputStream());
                        outputStream.write(httpGet.getBytes());
                        outputStream.flush();

                        inputStream = new BufferedInputStream(socket.getInputStream(), 0xC0000);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // On a failed connect the listener gets onStopped without onStarted.
                        // quitSafely still lets the already-posted StoppedTask run.
                        listenerHandlerVideo.post(new StoppedTask(FrameExtractor.this, listener));
                        try {
                            if (socket != null) socket.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                        listenerThreadAudio.quitSafely();
                        listenerThreadVideo.quitSafely();
                        return;
                    }

                    // Consumes the HTTP response header up to the blank line so the next byte read
                    // is the first header chunk tag; the text is only passed to Debug.a.
                    String header = readHttpHeader();
                    Debug.a(TAG, header);
                    // Must run before the loop: toMicros needs the time scales, and the TTTS skip
                    // in readFrameType needs streamInfo.size.
                    readAviHeaders();
                    listenerHandlerVideo.post(new StartedTask(FrameExtractor.this, listener));

                    // isRunning reports false until the headers have been parsed.
                    running = true;
                    paused = false;
                    // While paused, the loop keeps polling the flags without reading, so the
                    // socket data waits in the buffers.
                    while (running) {
                        if(!paused) {
                            readFrameType();
                            // The order matters: readFrameHeader decides between motion angles and
                            // the five header bytes using the frameType set just before.
                            readFrameHeader();

                            if (frameType == 300) {
                                // Motion chunks have no payload after the angles, so nothing more
                                // is read.
                                listenerHandlerVideo.post(new MotionTask(FrameExtractor.this, listener));
                            } else if (frameType == 100) {
                                byte[] frameData = readFrameData();
                                // A null payload means a short read or an IOException, and
                                // playback stops.
                                if (frameData == null) {
                                    stop();
                                    break;
                                }
                                listenerHandlerVideo.post(new VideoFrameTask(FrameExtractor.this, listener, frameData));
                            } else if (frameType == 200) {
                                byte[] frameData = readFrameData();
                                if (frameData == null) {
                                    stop();
                                    continue;
                                }
                                listenerHandlerAudio.post(new AudioFrameTask(FrameExtractor.this, listener, frameData));
                            } else if (frameType == -1) {
                                stop();
                            }
                        }
                    }

                    // Posted to the video queue after every video and motion task there, so
                    // onStopped follows the last of those callbacks; audio callbacks on the other
                    // thread have no such ordering.
                    listenerHandlerVideo.post(new StoppedTask(FrameExtractor.this, listener));

                    try {
                        Debug.a(TAG, "FrameExtractor close");
                        if (outputStream != null) outputStream.close();
                        if (inputStream != null) inputStream.close();
                        if (socket != null) socket.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    // quitSafely lets messages already queued, including the StoppedTask, run
                    // before the loopers exit.
                    listenerThreadAudio.quitSafely();
                    listenerThreadVideo.quitSafely();
                } else {
                    HandlerThread listenerThreadVideo = new HandlerThread("FrameExtractor Listener ThreadVIDEO");
                    listenerThreadVideo.start();
                    Handler listenerHandlerVideo = new Handler(listenerThreadVideo.getLooper());

                    HandlerThread listenerThreadAudio = new HandlerThread("FrameExtractor Listener ThreadAUDIO");
                    listenerThreadAudio.start();
                    Handler listenerHandlerAudio = new Handler(listenerThreadAudio.getLooper());

                    // Two extractors on the same source let the video and audio tracks be read and
                    // seeked independently, one selected track each.
                    MediaExtractor mediaExtractor1VIDEO = new MediaExtractor();
                    MediaExtractor mediaExtractor2AUDIO = new MediaExtractor();
                    try {
                    // The inner try lets the early returns below still reach the finally block, so
                    // a bad data source yields onStopped and released extractors.
                    try {
                        mediaExtractor1VIDEO.setDataSource(url.toString());
                    } catch (IOException e) {
                        Debug.b(TAG, e.getMessage(), e);
                        return;
                    }

                    try {
                        mediaExtractor2AUDIO.setDataSource(url.toString());
                    } catch (IOException e) {
                        Debug.b(TAG, e.getMessage(), e);
                        return;
                    }

                    MediaFormat format1 = null;
                    MediaFormat format2 = null;

                    long durationUs = 0;
                    // Stays 30 when there is no video track, which gives a 33 ms pacing interval.
                    int frameRate = 30;
                    for (int i = 0; i < mediaExtractor1VIDEO.getTrackCount(); i++) {
                        MediaFormat format = mediaExtractor1VIDEO.getTrackFormat(i);
                        Debug.a(TAG, "format1 : " + format);
                        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                            format1 = format;
                            mediaExtractor1VIDEO.selectTrack(i);
                            durationUs = format1.getLong(MediaFormat.KEY_DURATION);
                            frameRate = format1.getInteger(MediaFormat.KEY_FRAME_RATE);
                            // The listener sees at most 30 fps, but interval below is still
                            // computed from the uncapped rate.
                            format1.setInteger(MediaFormat.KEY_FRAME_RATE, Math.min(frameRate, 30));
                            break;
                        }
                    }

                    for (int i = 0; i < mediaExtractor2AUDIO.getTrackCount(); i++) {
                        MediaFormat format = mediaExtractor2AUDIO.getTrackFormat(i);
                        Debug.a(TAG, "format2 : " + format);
                        if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                            format2 = format;
                            mediaExtractor2AUDIO.selectTrack(i);
                            break;
                        }
                    }

                    // durationUs is 0 and format1 is null when no video track was found; format2
                    // is null when there is no audio track.
                    listenerHandlerVideo.post(new StartedWithTracksTask(FrameExtractor.this, listener, format1, format2, durationUs));

                    // One buffer serves both tracks. Its size is the video track's declared
                    // maximum input size, or 0x1000000 bytes (16 MiB) without a video track.
                    int size = (format1 != null) ? format1.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0x1000000;
                    ByteBuffer buffer = ByteBuffer.allocate(size);
                    // Integer milliseconds between video samples: 30 fps gives 1000 / 30 = 33 ms,
                    // and 60 fps gives 16 ms.
                    long interval = 1000 / frameRate;

                    // Only on models that isSupportedModel does not match, up to one second of
                    // video samples is stepped over before the rewind below.
                    if(!isSupportedModel()) {
                        // Advance the video track up to one second
                        do {
                            if (!mediaExtractor1VIDEO.advance()) {
                                Debug.a(TAG, "Total video length is less than 1 second.");
                                break;
                            }
                        } while (mediaExtractor1VIDEO.getSampleTime() < 1000 * 1000);
                    }

                    // Puts the video track back at the sync sample nearest the start on every
                    // model.
                    mediaExtractor1VIDEO.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                    running = true;
                    paused = false;

                    // -1 makes the first pacing check pass at once.
                    long time = -1;
                    while (running) {
                        if(!paused) {
                            // Both tracks jump to the sync sample nearest the requested time, and
                            // the request is cleared so it is applied once.
                            if(seekTimeUs >= 0) {
                                Debug.a(TAG, "Seek - " + seekTimeUs);
                                mediaExtractor1VIDEO.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                mediaExtractor2AUDIO.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                seekTimeUs = -1;
                            }

                            // A new video sample is taken only when at least interval ms have
                            // passed since the last one; otherwise the loop spins.
                            if ((time <= (System.currentTimeMillis() - interval))) {
                                time = System.currentTimeMillis();
                                int sampleSize = mediaExtractor1VIDEO.readSampleData(buffer, 0);
                                if (sampleSize >= 0) {
                                    long sampleTime = mediaExtractor1VIDEO.getSampleTime();
                                    boolean keyFrame = (mediaExtractor1VIDEO.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) == MediaExtractor.SAMPLE_FLAG_SYNC;

                                    // readSampleData wrote at offset 0 of the backing array, so
                                    // the first sampleSize bytes are the sample. The copy lets the
                                    // buffer be reused while the task is pending.
                                    byte[] data = Arrays.copyOf(buffer.array(), sampleSize);
                                    listenerHandlerVideo.post(new VideoSampleTask(FrameExtractor.this, listener, sampleTime, keyFrame, data));

                                    mediaExtractor1VIDEO.advance();
                                    long sampleTime1VIDEO = mediaExtractor1VIDEO.getSampleTime();
                                    // Posts audio samples until one has been sent whose successor
                                    // lies after the next video sample. With the next video at
                                    // 33366 µs and audio every 21333 µs, samples at 0 and 21333
                                    // are sent, and the check against 42666 ends the loop.
                                    while (true) {
                                        sampleSize = mediaExtractor2AUDIO.readSampleData(buffer, 0);
                                        if (sampleSize < 0) break;

                                        sampleTime = mediaExtractor2AUDIO.getSampleTime();
                                        data = new byte[sampleSize];
                                        buffer.get(data, 0, sampleSize);
                                        listenerHandlerAudio.post(new AudioSampleTask(FrameExtractor.this, listener, sampleTime, data));
                                        mediaExtractor2AUDIO.advance();

                                        long sampleTime2AUDIO = mediaExtractor2AUDIO.getSampleTime();
                                        // At the end of the video track getSampleTime returns -1,
                                        // so each later pass sends exactly one audio sample.
                                        if(sampleTime1VIDEO < sampleTime2AUDIO) {
                                            break;
                                        }
                                    }
                                } else {
                                    // The end of the video track ends playback even if audio
                                    // samples remain.
                                    Debug.a(TAG, "End of Stream");
                                    running = false;
                                    break;
                                }
                            }
                        }
                    }

                    } finally {
                        // Runs on every exit from the outer try, including the data source
                        // failures and an exception from the extractors.
                        listenerHandlerVideo.post(new StoppedNotifyTask(FrameExtractor.this, listener));
                        mediaExtractor1VIDEO.release();
                        mediaExtractor2AUDIO.release();
                        listenerThreadVideo.quitSafely();
                        listenerThreadAudio.quitSafely();
                    }
                }
            }
        }).start();
    }

    /**
     * Takes effect the next time the worker checks running. Clearing paused here only resets the
     * flag.
     */
    public final void stop()
    {
        this.running = false;
        this.paused = false;
    }

    public final void pause()
    {
        this.paused = true;
    }

    public final void resume()
    {
        this.paused = false;
    }

    public final boolean isRunning()
    {
        return this.running;
    }

    /**
     * Reads one byte at a time so that nothing past the header is consumed from the stream. Each
     * byte becomes one char, and the text read so far is returned on end of stream or an
     * IOException.
     */
    private String readHttpHeader()
    {
        String header = "";
        String temp = "";
        do
        {
            int read;
            try
            {
                read = this.inputStream.read();
            }
            catch(IOException e)
            {
                e.printStackTrace();
                break;
            }
            if (read < 0) {
                break;
            }
            char c = (char) read;

            header += c;
            // temp holds the current run of CR and LF characters and is reset by any other
            // character, so the loop ends once the run is exactly CR LF CR LF.
            if(c == '\r' || c == '\n') {
                temp += c;
            } else {
                temp = "";
            }
        }
        while(!temp.contentEquals("\r\n\r\n"));

        return header;
    }

    /**
     * Parses tagged header chunks until the movi tag. It records the codec, size, rate and time
     * scale fields it needs, skipping the rest with readInt32 calls, and then builds MediaFormats
     * from them.
     */
    private void readAviHeaders() {
        int videoCodec = 0;
        int audioCodec = -1;
        int videoFlags = 0;

        float videoFrameRate = 0.0F;
        int videoIFrameInterval = 0;
        int videoBitRate = 0;

        int audioSampleRate = 0;
        int audioChannelCount = 0;

        int videoWidth = 0;
        int videoHeight = 0;

        this.streamInfo = new StreamInfo();
        this.streamInfo.size = 0;

        // A truncated stream or an unrecognised tag sets size to -1 and stops parsing. Whatever
        // was read before that is still used to build the formats.
        while (true) {
            String header = readFourCc();
            if (header == null) {
                this.streamInfo.size = -1;
                break;
            } else if (header.contains("TTTS")) {
                readInt32();
                videoFlags = readInt32();
                this.streamInfo.size += 16;
            } else if (header.contains("VID0")) {
                // The declared chunk length is read first. size then grows by that length plus 4,
                // not by the number of bytes actually read here.
                int fccChunk = readInt32();
                readInt32();
                readInt32();
                fccChunk += 4;
                readInt32();
                readInt32();
                videoCodec = readInt32();
                videoBitRate = readInt32();
                videoIFrameInterval = readInt32();
                readInt32();
                this.streamInfo.videoTimeScale = readInt32();
                header = readFourCc();
                if (header == null || !header.contains("VD00")) {
                    this.streamInfo.size = -1;
                    break;
                }
                readInt32();
                // Java evaluates operands left to right, so the numerator is read first. 30000 /
                // 1001 gives 29.97, which is stored as 29 at the integer cast below.
                videoFrameRate = (float) readInt32() / readInt32();
                readInt32();
                readInt32();
                readInt32();
                readInt32();
                readInt32();
                readInt32();
                videoWidth = readInt32();
                videoHeight = readInt32();
                readInt32();
                readInt32();
                this.streamInfo.size += fccChunk;
            } else if (header.contains("AUD0")) {
                int fccChunk = readInt32();
                audioChannelCount = readInt32();
                readInt32();
                this.streamInfo.audioTimeScale = readInt32();
                header = readFourCc();
                if (header == null || !header.contains("AU00")) {
                    this.streamInfo.size = -1;
                    break;
                }
                readInt32();
                audioCodec = readInt32();
                readInt32();
                readInt32();
                readInt32();
                readInt32();
                readInt32();
                readInt32();
                audioSampleRate = readInt32();
                readInt32();
                readInt32();
                readInt32();
                readInt32();
                readInt32();
                this.streamInfo.size += fccChunk + 4;
            } else if (header.contains("VRO0")) {
                int fccChunk = readInt32();
                readInt32();
                header = readFourCc();
                if (header == null || !header.contains("VR00")) {
                    this.streamInfo.size = -1;
                    break;
                }
                readInt32();
                readInt32();
                this.streamInfo.size += fccChunk + 4;
            } else if (header.contains("LIST")) {
                readInt32();
                this.streamInfo.size += 8;
            } else if (header.contains("movi")) {
                this.streamInfo.size += 4;
                break;
            } else {
                this.streamInfo.size = -1;
                break;
            }
        }

        // Bit 0 of the flags enables video and bit 1 enables audio. A format whose bit is clear
        // stays null and reaches onStarted as null.
        if ((videoFlags & 1) != 0) {
            this.streamInfo.videoFormat = new MediaFormat();
            this.streamInfo.videoFormat.setInteger(MediaFormat.KEY_WIDTH, videoWidth);
            this.streamInfo.videoFormat.setInteger(MediaFormat.KEY_HEIGHT, videoHeight);
            // Codec 0 maps to raw video, 1 to HEVC, any other value except 2 to video/unknown, and
            // 2 leaves the MIME key unset.
            switch (videoCodec) {
                case 0: {
                    this.streamInfo.videoFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_RAW);
                    break;
                }
                case 1: {
                    this.streamInfo.videoFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_HEVC);
                    break;
                }
                case 2: {
                    break;
                }
                default: {
                    this.streamInfo.videoFormat.setString(MediaFormat.KEY_MIME, "video/unknown");
                    break;
                }
            }
            this.streamInfo.videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
            this.streamInfo.videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoIFrameInterval);
            this.streamInfo.videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, (int) videoFrameRate);
            // A fixed maximum input size and zero duration are set, since the header supplies
            // neither.
            this.streamInfo.videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1000000);
            this.streamInfo.videoFormat.setLong(MediaFormat.KEY_DURATION, 0);
        }

        if ((videoFlags & 2) != 0) {
            this.streamInfo.audioFormat = new MediaFormat();
            this.streamInfo.audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioChannelCount);
            switch (audioCodec) {
                case 0: {
                    this.streamInfo.audioFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_RAW);
                    break;
                }
                case 1: {
                    this.streamInfo.audioFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
                    break;
                }
                default: {
                    this.streamInfo.audioFormat.setString(MediaFormat.KEY_MIME, "audio/unknown");
                    break;
                }
            }
            this.streamInfo.audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, audioSampleRate);
            this.streamInfo.audioFormat.setLong(MediaFormat.KEY_DURATION, 0);
        }

        // buildAacFormat keeps only the sample rate and channel count, and returns null when the
        // rate is not in its table, which leaves audioFormat null.
        if (this.streamInfo.audioFormat != null) {
            this.streamInfo.audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            this.streamInfo.audioFormat = buildAacFormat(this.streamInfo.audioFormat);
        }
    }

    /**
     * Reads one 4-byte chunk tag. Running out of bytes at any of the four reads sets -1, and an
     * IOException leaves frameType at its previous value.
     */
    private void readFrameType()
    {
        try
        {
            String type = "";

            while(true) {
                byte[] data = new byte[4];
                int read = this.inputStream.read();
                if (read < 0)
                {
                    this.frameType = -1;
                    return;
                }
                data[0] = (byte) read;

                read = this.inputStream.read();
                if (read < 0)
                {
                    this.frameType = -1;
                    return;
                }
                data[1] = (byte) read;

                read = this.inputStream.read();
                if (read < 0)
                {
                    this.frameType = -1;
                    return;
                }
                data[2] = (byte) read;

                read = this.inputStream.read();
                if (read < 0)
                {
                    this.frameType = -1;
                    return;
                }
                data[3] = (byte) read;

                type = new String(data);
                // A header block that appears again mid-stream is skipped. Its tag has already
                // been read, so size - 4 more bytes are skipped; when size is -1 nothing is
                // skipped.
                if(type.contains("TTTS")) {
                    try {
                        long remaining = this.streamInfo.size - 4;
                        while (remaining > 0) {
                            // skip may skip fewer bytes than asked, so it is repeated until done
                            // or until it returns 0.
                            long skipped = inputStream.skip(remaining);
                            if (skipped <= 0) break;
                            remaining -= skipped;
                        }
                    } catch (IOException e) {
                        Debug.a(TAG, e.getMessage(), e);
                    }
                }  else {
                    break;
                }
            }

            // Tags are matched with contains on the 4-char string, which here acts as an exact
            // match.
            if (type.contains("00VD"))
            {
                this.frameType = 100;
            }
            else if (type.contains("00AU"))
            {
                this.frameType = 200;
            } else if (type.contains("00VR")) {
                this.frameType = 300;
            } else {
                this.frameType = 999;
            }
        }
        catch(IOException e)
        {
            Debug.b(TAG, e.toString());
        }
    }

    /**
     * Always replaces frameInfo. It reads a big-endian int32 size and an 8-byte big-endian
     * timestamp, then either three angle ratios or five header bytes.
     */
    private void readFrameHeader()
    {
        this.frameInfo = new FrameInfo();

        try
        {
            this.frameInfo.size = readInt32();

            byte[] bytes = new byte[8];
            bytes[0] = (byte) this.inputStream.read();
            bytes[1] = (byte) this.inputStream.read();
            bytes[2] = (byte) this.inputStream.read();
            bytes[3] = (byte) this.inputStream.read();
            bytes[4] = (byte) this.inputStream.read();
            bytes[5] = (byte) this.inputStream.read();
            bytes[6] = (byte) this.inputStream.read();
            bytes[7] = (byte) this.inputStream.read();
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            buffer.order(ByteOrder.BIG_ENDIAN);
            this.frameInfo.timestamp = buffer.getLong();
            // Example: timestamp 45000 at time scale 90000 gives 45000 * 1000 / 90000 = 500 ms.
            this.frameInfo.timeMs = (this.streamInfo.videoTimeScale > 0) ? (this.frameInfo.timestamp * 1000 / this.streamInfo.videoTimeScale) : 0;

            // Motion chunks carry six int32s, read in numerator, denominator pairs for X, Y and Z.
            if (frameType == 300)
            {
                this.frameInfo.motionInfo = new MotionInfo();

                int numerator = readInt32();
                int denominator = readInt32();
                this.frameInfo.motionInfo.angleX = (float)numerator / (float)denominator;

                numerator = readInt32();
                denominator = readInt32();
                this.frameInfo.motionInfo.angleY = (float)numerator / (float)denominator;

                numerator = readInt32();
                denominator = readInt32();
                this.frameInfo.motionInfo.angleZ = (float)numerator / (float)denominator;
            } else {
                // These five bytes belong to the payload. readFrameData writes them back in front
                // of the rest, and the fifth byte becomes the type.
                this.frameInfo.header = new byte[5];
                for(int i = 0; i < 5; i ++) {
                    int data = this.inputStream.read();
                    this.frameInfo.header[i] = (byte)data;
                }
                this.frameInfo.type = this.frameInfo.header[4];
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole chunk payload, including the five header bytes, or null when the stream
     * ends early or an IOException occurs.
     */
    private byte[] readFrameData()
    {
        byte[] frameData = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            stream.write(this.frameInfo.header);

            int bytesRead = 0;
            // The five header bytes were already read, so size 1005 means 1000 more bytes and a
            // 1005-byte result. A size of 5 or less returns just the header.
            int bytesTotal = this.frameInfo.size - 5;
            byte[] buffer = new byte[0xC0000];
            while (bytesTotal > 0) {
                // Reads in pieces of at most 0xC0000 bytes and loops, since a single read may
                // return fewer bytes than asked.
                bytesRead = this.inputStream.read(buffer, 0, Math.min(bytesTotal, buffer.length));
                if (bytesRead <= 0) return null;
                stream.write(buffer, 0, bytesRead);
                bytesTotal -= bytesRead;
            }
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        frameData = stream.toByteArray();
        return frameData;
    }


    /**
     * Returns the four bytes as a String in the platform charset, or null when fewer than four
     * bytes could be read or an IOException occurred.
     */
    private String readFourCc() {
        try {
            byte[] bytes = new byte[4];
            int i = 0;
            while (i < 4) {
                int read = this.inputStream.read();
                if (read < 0) {
                    break;
                }
                bytes[i] = (byte)read;
                i++;
            }
            if (i == 4) {
                return new String(bytes);
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Big-endian: bytes 00 00 01 E0 give ((0 * 256 + 0) * 256 + 1) * 256 + 224 = 480. A short read
     * or an IOException returns -1.
     */
    private int readInt32() {
        int value = 0;
        int i = 0;
        while (i < 4) {
            try {
                int read = inputStream.read();
                if (read < 0) break;
                value = (value << 8) + read;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
            i++;
        }
        return (i == 4) ? value : -1;
    }

    /**
     * Builds a fresh AAC format with a two-byte AudioSpecificConfig as csd-0, taking only the
     * sample rate and channel count from src.
     */
    private static MediaFormat buildAacFormat(MediaFormat src) {
        MediaFormat dst = new MediaFormat();
        int sampleRate = src.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = src.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        dst.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        dst.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        dst.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);

        // The index into this list is the standard AAC sampling frequency index; 48000 Hz is index
        // 3.
        int[] sampleRates = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000 };
        int sampleRateIndex = -1;
        for(int i = 0; i < sampleRates.length; i ++) {
            if(sampleRates[i] == sampleRate) sampleRateIndex = i;
        }

        if(sampleRateIndex == -1) {
            return null;
        }
        byte[] csd0 = new byte[2];
        //AACObjectLowComplexity 2 (AAC-2)
        csd0[0] = (byte)(2 << 3);
        // The first byte holds the 5-bit object type and the top 3 bits of the 4-bit frequency
        // index. For 48000 Hz: (2 << 3) | (3 >> 1) = 0x11.
        csd0[0] |= (((sampleRateIndex & 0x0e) >> 1) & 0x07);
        csd0[1] = (byte)(((sampleRateIndex & 0x01) << 7) & 0x80);
        // The second byte holds the low index bit and the channel count shifted by 3. For 48000 Hz
        // stereo: 0x80 | (2 << 3) = 0x90, so csd-0 is 11 90.
        csd0[1] |= (channelCount << 3);
        ByteBuffer bb = ByteBuffer.allocate(csd0.length);
        bb.put(csd0[0]).position(1);
        bb.put(csd0[1]);
        bb.flip();

        // flip sets position 0 and limit 2, so both bytes are readable from the start of the
        // buffer.
        dst.setByteBuffer("csd-0", bb);

        return dst;
    }

    /**
     * Returns true as soon as any list entry is a substring of Build.MODEL, and false when none
     * matches.
     */
    static boolean isSupportedModel() {
        String model = Build.MODEL;
        String[] supportedModels = { "G930", "G935", "G891", "SC-02H", "SCV33", "N930", "SC-01J", "SCV34", "N935", "G950", "G955", "G892", "N950"};
        Debug.a(TAG, "Model : " + model);
        for(String supported : supportedModels) {
            if(model.contains(supported)) {
                return true;
            }
        }
        return false;
    }
}
