/*
 * Plays 360-degree video in a TextureView by decoding frames into an external GL texture and
 * drawing them from a camera that orbits the scene origin under yaw and pitch angles. A background
 * HandlerThread owns the EGL context and takes numbered messages for surface setup, vsync ticks,
 * new decoded frames, teardown, touch drags and sensor readings. A video CustomMediaPlayer can be
 * paired with an optional looping audio player, and the audio is kept on a playlist timeline built
 * from the clips' trimmed durations. The order of calls matters: startRenderThread must initialize
 * EGL before prepareVideo can load a source. The video player's onPrepared then calls restart,
 * which seeks or starts playback. Yaw, pitch and the play flags are shared between the main
 * thread, the render thread and the player callbacks, and several flags are AtomicBoolean for that
 * reason.
 */
package com.ixrora.video360editor.ui.videoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;
import android.view.TextureView;

import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.EasingUtils;
import com.ixrora.video360editor.util.StringUtils;
import com.ixrora.video360editor.ui.opengl.GLUtilsInternal;
import com.ixrora.video360editor.ui.videoplayer.gl.EglCore;
import com.ixrora.video360editor.ui.videoplayer.gles.VideoPlayer360GLScene;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoPlayer360 extends TextureView {

    /**
     * Receiver of angle, duration, progress and state events; it may be null, and every call site
     * checks it before use.
     */
    private PlayerListener listener;
    /**
     * Decodes into the Surface made by the render thread's createDecodeSurface; it is created
     * lazily in resetVideoPlayer and reused after reset unless it reports an error.
     */
    private com.ixrora.video360editor.media.player.CustomMediaPlayer videoPlayer;
    /**
     * Separate looping audio track played over the video; null until prepareAudioPlayer runs and
     * again after releaseAudio or destroyMediaPlayers.
     */
    private com.ixrora.video360editor.media.player.CustomMediaPlayer audioPlayer;
    private RenderThread renderThread;
    /**
     * While true, a finished seek does not restart playback and checkPlaybackEnd skips the
     * trim-end check, so a caller can scrub freely.
     */
    private boolean manualSeeking;
    private Context context;
    /**
     * Gates drawing in shouldDraw; it is cleared by prepareVideo and set again by the video
     * player's onPrepared.
     */
    private boolean prepared = false;
    /**
     * Only read when the render surface becomes available, where it triggers prepareVideo;
     * startPlayback clears it.
     */
    private boolean playWhenReady = false;
    /**
     * Besides the play state, this stops VsyncCallback from posting frame ticks, which ends the
     * vsync loop until scheduleFrame is called again.
     */
    private boolean paused = false;
    private boolean ended = false;
    /**
     * Set by seekVideoTo so that onSeekCompleted starts playback; seekToPosition clears it so that
     * scrubbing does not start playback.
     */
    private boolean seeking = false;
    /**
     * Video currently played by the player
     */
    private VideoClip currentVideo;
    private List<VideoClip> playlist;
    /**
     * Current index of the playing video in the playlist
     */
    private int currentIndex = 0;
    /**
     * Playlist time at which the current clip starts, equal to the sum of the trimmed durations of
     * the clips before currentIndex; for clips of 5000 and 3000 with index 1 it is 5000.
     */
    private int currentOffset = 0;
    /**
     * Last audio given to playAudioSource; replayAudio plays it again, and releaseAudio forgets
     * it.
     */
    private com.ixrora.video360editor.media.audio.AudioItem currentAudio;
    /**
     * startPlayback starts the audio track only once this is set by the audio player's onPrepared.
     */
    private boolean audioPrepared = false;
    /**
     * When set, the audio player's onPrepared also starts the first playlist clip, so the video
     * waits for the audio to be ready.
     */
    private AtomicBoolean playlistOnReady;
    /**
     * Mixing mode described on setVolumeState; -1 means video sound only, and playing an audio
     * source switches it to 2 if no mode was chosen.
     */
    private int volumeState = -1;
    /**
     * Disables touch, sensor and play/pause toggling, makes the video player loop and turns the
     * camera by autoRotateSpeed on each drawn frame.
     */
    private boolean presentationMode = false;
    /**
     * While set, startPlayback refuses to start; playAudioSource and replayAudio clear it.
     */
    private AtomicBoolean playbackBlockedF;
    /**
     * Set by the render thread once the GL scene exists; the video player's onPrepared only calls
     * restart while it is set.
     */
    private AtomicBoolean surfaceReadyF;
    /**
     * Degrees added to yaw on each view update in presentation mode.
     */
    private float autoRotateSpeed = 0.5f;
    /**
     * Camera heading in degrees, kept in [0, 360) by normalizeYaw; recenter flings back to 90 with
     * pitch 0.
     */
    private float yaw = 90f;
    /**
     * Camera elevation in degrees, clamped to [-85, 85] on each view update.
     */
    private float pitch = 0f;
    private String name;
    /**
     * True while updateDragRotation eases the angles toward a fling target.
     */
    private boolean flinging = false;
    private long dragStartTime;
    private float dragAmountX;
    private float dragAmountY;
    /**
     * -1000 is a marker meaning the fling's start angles have not yet been captured on the render
     * thread.
     */
    private float dragStartYaw;
    private float dragStartPitch;

    public VideoPlayer360(Context context) {
        this(context, null);
    }

    public VideoPlayer360(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayer360(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // These flags are declared further down without initializers, so the constructor creates
        // them before any player callback can read them.
        seekPendingF = new AtomicBoolean(false);
        switchingVideoF = new AtomicBoolean(false);
        audioPlayOnReady = new AtomicBoolean(false);
        playlistOnReady = new AtomicBoolean(false);
        playbackBlockedF = new AtomicBoolean(false);
        surfaceReadyF = new AtomicBoolean(false);
        playlist = new ArrayList<>();
    }

    /**
     * True from the moment a seek is issued until onSeekCompleted; seekToPosition drops new
     * requests while it is set.
     */
    private AtomicBoolean seekPendingF;
    /**
     * Set while the next playlist clip is being prepared, so checkPlaybackEnd does not advance the
     * playlist a second time; the video player's onPrepared clears it.
     */
    private AtomicBoolean switchingVideoF;
    /**
     * Read by the audio player's onPrepared to decide whether to start the audio at once.
     */
    private AtomicBoolean audioPlayOnReady;

    public String getName() {
        return name;
    }

    /**
     * Renames the render thread and both players so that their log and thread names identify this
     * view; players created later get the name through applyAudioName and applyVideoName.
     */
    public void setName(String name) {
        this.name = name;
        if (renderThread != null) {
            renderThread.setName(getThreadName());
        }
        applyAudioName();
        applyVideoName();
    }

    private String getThreadName() {
        return name != null ?
                "v360 render thread : " + name : "v360 render thread : " + "undefined";
    }

    /**
     * TextureView rejects background drawables from Android N on, so the call is dropped there.
     */
    @Override
    public void setBackgroundDrawable(Drawable background) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            super.setBackgroundDrawable(background);
        }
    }

    public void setDelegate(PlayerListener delegate) {
        listener = delegate;
    }

    /**
     * clearVideo empties the playlist, so the view then runs in single-clip mode, where isPlaylist
     * is false.
     */
    public void setVideo(VideoClip video) {
        clearVideo();
        this.currentVideo = video;
    }

    /**
     * Copies the clips into the view's own list and selects the first one; an empty list makes
     * playlist.get(0) throw. The listener then receives the summed playlist duration.
     */
    public void setPreviewVideos(List<VideoClip> videos) {
        playlist.clear();
        playlist.addAll(videos);
        currentIndex = 0;
        currentOffset = 0;
        currentVideo = playlist.get(currentIndex);
        notifyPlaylistDuration();
    }

    public void setPresentationMode(boolean presentationMode) {
        this.presentationMode = presentationMode;
    }


    /**
     * Warn the player listener that the duration changed
     */
    private void notifyPlaylistDuration() {
        if (listener != null) {
            listener.onDurationChanged(getTotalDuration());
        }
    }

    /**
     * Get the duration of the whole playlist
     */
    private int getTotalDuration() {
        // A playlist sums the trimmed durations, for example 4000 + 6000 = 10000. A single clip
        // reports its full duration, and with no current video it has nothing to read from.
        int duration = 0;
        if (isPlaylist()) {
            for (VideoClip clip : playlist) {
                duration += clip.getTrimmedDuration();
            }
        } else {
            duration = currentVideo.getDuration();
        }
        return duration;
    }

    /**
     * Interface called when a player property changes (position, duration,...)
     */
    public interface PlayerListener {
        void onViewAngleChanged(float tx, float ty);

        void onDurationChanged(int duration);

        void onProgress(int currentPosition, int progressPercent);

        void onPlaybackStateChanged(boolean isPaused);

        void onEndedChanged(boolean ended);

        void onBufferStart();

        void onBufferEnd();

        void onVideoCompleted();

        void onAudioStarted();
    }

    /**
     * Rotate the video view matrix to make it feel like moving into a panorama
     *
     * @param dx  touch distance on screen X axis
     * @param dy  touch distance on screen Y axis
     */
    public void rotateView(final float dx, final float dy) {
        // Ignored before the render thread exists or in presentation mode. The applied change is
        // 0.1 degree per pixel: with dx = 100 and dy = 50, yaw falls by 10 and pitch falls by 5.
        if (renderThread != null && !presentationMode) {
            final Message msg = Message.obtain();
            msg.what = 5;
            msg.obj = new TouchDelta(-dx, dy);
            renderThread.handler.sendMessage(msg);
        }
    }

    /**
     * Change the view matrix when the device orientation changes
     *
     * @param gravity rotation matrix from the device sensors
     */
    public void setOrientation(float[] gravity) {
        // The array is posted as it is, without a copy, and the render thread turns it into
        // azimuth, pitch and roll with SensorManager.getOrientation.
        if (renderThread != null && !presentationMode) {
            final Message msg = Message.obtain();
            msg.what = 6;
            msg.obj = gravity;
            renderThread.handler.sendMessage(msg);
        }
    }

    /**
     * Play another audio over the loaded video
     */
    public void playAudioSource(com.ixrora.video360editor.media.audio.AudioItem sound,
                                boolean canPlayVideo) {
        // Rewinds a paused playlist and loads the new track as a looping source. Audio does not
        // start on prepare, and startPlayback starts it alongside the video. With canPlayVideo,
        // the first clip is started from the audio player's onPrepared.
        audioPrepared = false;
        playbackBlockedF.set(false);
        if (hasPlaylistItems() && videoPlayer != null) {
            videoPlayer.pause();
            videoPlayer.seekTo(0);
        }
        currentAudio = sound;
        if (volumeState == -1) {
            volumeState = 2;
        }
        // This must run before setLooping, because it may be what creates audioPlayer.
        prepareAudioPlayer(false, canPlayVideo);
        audioPlayer.setLooping(true);
        audioPlayer.applyDataSource(currentAudio.getFilePath());
        audioPlayer.prepareAsync();
    }

    /**
     * Flings by the difference to the home angles: from yaw 120 and pitch 30 the fling is (-30,
     * -30) over 800 ms.
     */
    public void recenter() {
        startFling(90 - yaw, 0 - pitch);
    }

    /**
     * The flags are set before any prepare so that onPrepared reads the current intent. An
     * existing player is reset and reused unless it is in error; otherwise a new one gets the
     * name, the volume and the listener.
     */
    private void prepareAudioPlayer(boolean playAudio, boolean playVideo) {
        audioPlayOnReady.set(playAudio);
        playlistOnReady.set(playVideo);
        if (audioPlayer != null && !audioPlayer.isError()) {
            audioPlayer.reset();
        } else {
            audioPlayer = new com.ixrora.video360editor.media.player.CustomMediaPlayer(context);
            applyAudioName();
            applyVolume();
            audioPlayer.setListener(
                    new com.ixrora.video360editor.media.player.CustomMediaPlayer.MediaPlayerListener() {
                        @Override
                        public void onPlaybackCompleted() {

                        }

                        @Override
                        public void onSeekCompleted() {

                        }

                        @Override
                        public void onPrepared() {
                            audioPrepared = true;
                            // Starts the audio only for playAudioOnly; playAudioSource leaves this
                            // false.
                            if (audioPlayOnReady.get() && audioPlayer != null) {
                                audioPlayer.start();
                            }
                            if (playlistOnReady.get()) {
                                playFirstVideo();
                            }
                        }

                        @Override
                        public void onStarted() {
                            if (listener != null) {
                                // The listener is invoked on the main thread through
                                // runOnMainThread.
                                AppUtils.runOnMainThread(context, new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onAudioStarted();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onReleased() {

                        }

                        @Override
                        public void onError() {
                            // An audio failure is reported to the listener as a completed video.
                            if (listener != null) {
                                listener.onVideoCompleted();
                            }
                        }
                    });
        }
    }

    private void applyAudioName() {
        if (audioPlayer != null) {
            audioPlayer.setName(getName() + " audio player");
        }
    }

    private void applyVideoName() {
        if (videoPlayer != null) {
            videoPlayer.setName(getName() + " video player");
        }
    }

    /**
     * Prepares the audio to start as soon as it is ready, and defaults to the audio-only mix if no
     * mode was chosen.
     */
    public void playAudioOnly(com.ixrora.video360editor.media.audio.AudioItem audio) {
        if (volumeState == -1) {
            volumeState = 2;
        }

        prepareAudioPlayer(true, false);
        audioPlayer.setLooping(true);

        // An empty source path falls back to getDownloadUrl() as the data source.
        String path = audio.getFilePath();
        if (StringUtils.isEmpty(path)) {
            path = audio.getDownloadUrl();
        }
        // prepareAudioPlayer cleared this flag; setting it again means the first playlist clip
        // also starts once the audio is prepared.
        playlistOnReady.set(true);
        audioPlayer.applyDataSource(path);
        audioPlayer.prepareAsync();
    }

    /**
     * Reload the last audio played if there is one
     */
    public void replayAudio() {
        // With no saved track, this returns to video-only sound, releases the audio player and
        // starts the first clip directly.
        playbackBlockedF.set(false);
        if (currentAudio != null) {
            playAudioSource(currentAudio, true);
        } else {
            volumeState = -1;
            applyVolume();
            releaseAudio();
            playFirstVideo();
        }
    }

    /**
     * @param volumeState  -1 = video sound only, 0 = quiet audio track with video sound,
     *                     1 = audio track and video sound, 2 = audio track only
     */
    public void setVolumeState(int volumeState) {
        this.volumeState = volumeState;
        applyVolume();
    }

    private void setAudioVolume(float volume) {
        if (audioPlayer != null) {
            audioPlayer.setVolume(volume, volume);
        }
    }

    private void setVideoVolume(float volume) {
        if (videoPlayer != null) {
            videoPlayer.setVolume(volume, volume);
        }
    }

    private void applyVideoOnlyVolume() {
        setVideoVolume(1);
        setAudioVolume(0);
    }

    /**
     * Values outside -1 to 2 leave both volumes unchanged. A player that does not exist yet is
     * skipped, so this is run again whenever a player is created and whenever playback starts.
     */
    private void applyVolume() {
        switch (volumeState) {
            case -1:
                applyVideoOnlyVolume();
                break;
            case 0:
                setAudioVolume(.3f);
                setVideoVolume(1);
                break;
            case 1:
                setAudioVolume(1);
                setVideoVolume(1);
                break;
            case 2:
                setAudioVolume(1);
                setVideoVolume(0);
                break;
        }
    }

    /******************** VIDEO **********************************/
    private boolean hasPlaylistItems() {
        return playlist != null && !playlist.isEmpty();
    }

    /**
     * @return true if the player plays a playlist
     */
    public boolean isPlaylist() {
        // This is the same test as hasPlaylistItems; a single clip set by setVideo is never a
        // playlist.
        return playlist != null && !playlist.isEmpty();
    }

    /**
     * Remove the current video played
     */
    private void clearVideo() {
        if (playlist != null) {
            playlist.clear();
        }
        currentVideo = null;
    }

    /**
     * @brief Ask that the video should be played when it is ready
     */
    public void requestPlay() {
        // This has no effect if the surface is already up, because playWhenReady is only read in
        // onSurfaceAvailable.
        Log.d("VideoPlayer360", "Will play when ready");
        playWhenReady = true;
    }

    /**
     * @brief Pause the video if it is playing
     */
    public void pause() {
        pauseVideo(true);
    }

    public void togglePlayPause() {
        // Paused or ended players go through restart, so trimmed clips start again from their trim
        // start.
        if (videoPlayer != null && !presentationMode) {
            if (paused || ended) {
                restart();
            } else {
                pause();
            }
        }
    }

    /**
     * Restart the video if it is paused
     */
    public void resume() {
        startPlayback();
    }

    /**
     * @brief Video is paused or not loaded -> will be played immediately on call
     */
    public void restart() {
        Log.d("VideoPlayer360", "Trying to restart");
        // Trimmed clips always seek to their trim start, and onSeekCompleted then starts playback
        // unless manual seeking is on. Untrimmed clips rewind to 0 only when ended and otherwise
        // start at once.
        if (currentVideo != null) {
            if (currentVideo.isTrimmed()) {
                seekVideoTo(currentVideo.getTrimMinTmp());
            } else {
                if (ended) {
                    seekVideoTo(0);
                } else {
                    startPlayback();
                }
            }
        } else {
            Log.e("VideoPlayer360", "video is null, cannot restart");
        }
    }

    private void playFirstVideo() {
        if (!playlist.isEmpty()) {
            // The clip is found by its file path, and the player reloads from it.
            seekToClip(playlist.get(0));
        }
    }

    /**
     * Pause the current playing video
     *
     * @param trackChange if true, the listener will be notified
     */
    private void pauseVideo(boolean trackChange) {
        // Internal seek and reset paths pass false, so the listener is not told about a pause it
        // did not ask for.
        if (videoPlayer != null) {
            Log.d("VideoPlayer360", "Pause");
            paused = true;
            videoPlayer.pause();
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                audioPlayer.pause();
            }
            if (trackChange && listener != null) {
                listener.onPlaybackStateChanged(true);
            }
        } else {
            Log.w("VideoPlayer360", "Impossible to pause a null mediaplayer");
        }
    }

    /**
     * Release the audio player and forget the current audio
     */
    public void releaseAudio() {
        if (audioPlayer != null) {
            audioPlayer.pause();
            audioPlayer.release();
            audioPlayer = null;
            audioPrepared = false;
            currentAudio = null;
        }
        // This runs even when there is no audio player, so full video volume is restored in every
        // case.
        setVolumeState(-1);
    }

    /**
     * Release both media players on the main thread. When called from another thread, it waits
     * until the players are released before returning.
     */
    public void releaseMediaPlayers() {
        // The players are always released on the main thread. The render thread calls this during
        // teardown and blocks on the semaphore until the main thread has finished.
        if (AppUtils.isMainThread()) {
            destroyMediaPlayers();
        } else {
            final Semaphore semaphore = new Semaphore(0);
            AppUtils.runOnMainThread(context, new Runnable() {
                @Override
                public void run() {
                    destroyMediaPlayers();
                    semaphore.release();
                }
            });
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                AppUtils.logAndThrow(e.getMessage());
            }
        }
    }

    private void destroyMediaPlayers() {
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
            Log.d("VideoPlayer360", "Video Media player killed");
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
            Log.d("VideoPlayer360", "Audio Media player killed");
        }
    }

    /**
     * Enable or disable manual seeking. When enabled, the video is paused; when disabled, the
     * player seeks back to the left trim point
     *
     * @param seeking   enable/disable seeking
     */
    public void setManualSeeking(boolean seeking) {
        // Leaving manual mode seeks back to the clip start, and because seekVideoTo sets seeking
        // while manualSeeking is now false, playback resumes when the seek completes.
        manualSeeking = seeking;
        if (!manualSeeking) {
            seekToVideoStart();
        } else if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    private void seekToVideoStart() {
        if (currentVideo.isTrimmed()) {
            seekVideoTo(currentVideo.getTrimMinTmp());
        } else {
            seekVideoTo(0);
        }
    }

    private void seekVideoTo(int timeMs) {
        if (videoPlayer != null) {
            // Both flags are set before the seek is issued, so onSeekCompleted clears the pending
            // state and starts playback. Without a video player, nothing happens.
            seeking = true;
            seekPendingF.set(true);
            videoPlayer.seekTo(timeMs);
        }
    }

    /**
     * Get the index of the given clip in the playlist and the time at which it starts
     */
    private int[] findClipOffset(VideoClip clip) {
        // Clips are matched by file path, and the first match wins. For A(4000), B(6000), C,
        // asking for C gives {2, 10000}. A clip that is not found gives an index equal to the list
        // size and the total duration.
        boolean videoFound = false;
        int offset = 0;
        int index = 0;
        while (!videoFound && index < playlist.size()) {
            VideoClip videoM = playlist.get(index);
            if (videoM.getFilePath().equals(clip.getFilePath())) {
                videoFound = true;
            } else {
                index++;
                offset += videoM.getTrimmedDuration();
            }
        }
        return new int[] { index, offset };
    }

    /**
     * Seek to a given clip, set it as the current video and prepare it for playback
     */
    public void seekToClip(VideoClip sVideo) {
        if (playlist != null && !playlist.isEmpty()) {
            // Pauses without notifying the listener. The audio moves to the clip's playlist start,
            // and prepareVideo reloads the source; playback resumes from the video player's
            // onPrepared.
            pauseVideo(false);

            int[] result = findClipOffset(sVideo);
            currentIndex = result[0];
            currentOffset = result[1];
            if (audioPlayer != null) {
                audioPlayer.seekTo(currentOffset);
            }
            currentVideo = playlist.get(currentIndex);
            prepareVideo();
        } else {
            Log.e("VideoPlayer360", "Cannot seek a video if the list is empty");
        }
    }

    /**
     * Start video player
     */
    private void startPlayback() {
        // Scheduling a frame restarts the vsync loop, which stops posting ticks while paused. The
        // volume is reapplied because the players may have been recreated since.
        if (playbackBlockedF.get()) {
            Log.w("VideoPlayer360", "Cannot start video player that is prevented from starting");
        } else if (videoPlayer != null) {
            setEnded(false);
            paused = false;
            playWhenReady = false;

            if (renderThread != null) {
                renderThread.scheduleFrame();
            } else {
                Log.d("VideoPlayer360", "cannot ask new frame, render thread is null");
            }
            applyVolume();
            videoPlayer.start();

            if (audioPrepared && audioPlayer != null) {
                // The audio is placed at the start of the current clip on the playlist timeline,
                // not at the video's position within the clip; after a 5000 ms first clip it
                // starts at 5000.
                int[] result = findClipOffset(currentVideo);
                audioPlayer.seekTo(result[1]);
                audioPlayer.start();
            }
            if (listener != null) {
                listener.onPlaybackStateChanged(false);
            }
            Log.d("VideoPlayer360", "Started");
        } else {
            Log.e("VideoPlayer360", "Cannot start a null video player");
        }
    }

    /**
     * Set if the current video is finished or not
     *
     * @param ended   end value
     */
    private void setEnded(boolean ended) {
        this.ended = ended;
        if (listener != null) {
            listener.onEndedChanged(ended);
        }
    }

    /******************** GL **********************************/

    /**
     * @brief Must be called when the view is destroyed/or not needed
     */
    public void releaseView() {
        Log.d("VideoPlayer360", "");
        releaseRenderThread();
    }

    /**
     * start() creates the handler, so message 1 can be sent right away; it carries the view's
     * surface texture and its width and height in arg1 and arg2.
     */
    public void startRenderThread(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d("VideoPlayer360", "Initializing render thread");
        renderThread = new RenderThread(getThreadName(), this);
        renderThread.start();
        final Message message = Message.obtain();
        message.what = 1;
        message.obj = surfaceTexture;
        message.arg1 = width;
        message.arg2 = height;
        renderThread.handler.sendMessage(message);
    }

    public void seekToPosition(int position) {
        // Requests made while a seek is pending are dropped. seeking is cleared so the completed
        // seek does not start playback. The audio follows the clip offset plus the position: 5000
        // + 1200 puts the audio at 6200.
        if (!seekPendingF.get()) {
            seeking = false;
            seekPendingF.set(true);
            videoPlayer.seekTo(position);

            if (audioPlayer != null) {
                int[] result = findClipOffset(currentVideo);
                audioPlayer.seekTo(result[1] + position);
            }
        }
    }

    /**
     * @brief Tell the player to load the current video and prepare it for playback
     */
    public void prepareVideo() {
        Log.d("VideoPlayer360", "Preparing video");
        // Clearing prepared stops drawing until the new source reports onPrepared.
        if (canPrepareVideo()) {
            prepared = false;
            loadVideoSource();
        } else {
            Log.d("VideoPlayer360", "Cannot prepare");
        }
    }

    /**
     * Returns false, without throwing, while the render thread or EGL is not ready. When the path
     * is empty, getResourceId() is passed to applyResourceId in loadVideoSource, and -1 there
     * means there is no source at all.
     */
    private boolean canPrepareVideo() {
        boolean ready = false;
        if (renderThread == null) {
            Log.w("VideoPlayer360", "RenderThread has not been initialized");
        } else if (!renderThread.isGlReady()) {
            Log.w("VideoPlayer360", "EGL is not ready");
        } else {
            if (currentVideo == null) {
                AppUtils.logAndThrow("Cannot prepare playback: video is null");
            }
            if (TextUtils.isEmpty(currentVideo.getFilePath())
                    && currentVideo.getResourceId() == -1) {
                AppUtils.logAndThrow(
                        "Cannot prepare playback: video path and file descriptor is empty");
            }
            ready = true;
        }
        return ready;
    }

    private void loadVideoSource() {
        Log.d("VideoPlayer360", "Preparing video player");
        // A reset player needs a new data source before prepareAsync. An empty path falls back to
        // the clip's resource id.
        resetVideoPlayer();
        String source = currentVideo.getFilePath();
        if (source == null || source.isEmpty()) {
            videoPlayer.applyResourceId(currentVideo.getResourceId());
        } else {
            videoPlayer.applyDataSource(source);
        }
        videoPlayer.prepareAsync();
    }

    private void resetVideoPlayer() {
        Log.d("VideoPlayer360", "Reseting video player");
        // A reused player is paused quietly and reset. A new player is only created when there is
        // none or the old one is in error, and it gets a new decode surface, which replaces the
        // render thread's previous texture.
        if (videoPlayer != null && !videoPlayer.isError()) {
            pauseVideo(false);
            videoPlayer.reset();
        } else {
            videoPlayer = new com.ixrora.video360editor.media.player.CustomMediaPlayer(context);
            applyVideoName();
            applyVolume();
            if (renderThread == null) {
                AppUtils.logAndThrow("Cannot reset video player without a rendering thread");
            }
            videoPlayer.applySurface(renderThread.createDecodeSurface());
            if (presentationMode) {
                videoPlayer.setLooping(true);
            }
            videoPlayer.setListener(
                    new com.ixrora.video360editor.media.player.CustomMediaPlayer.MediaPlayerListener() {
                        @Override
                        public void onPlaybackCompleted() {
                            // The end of the media advances the playlist or rewinds a single clip.
                            advancePlaylist();
                        }

                        @Override
                        public void onSeekCompleted() {
                            Log.d("VideoPlayer360", "Seek completed");
                            seekPendingF.set(false);
                            // Only seeks issued through seekVideoTo resume playback;
                            // seekToPosition leaves seeking false.
                            if (seeking && !manualSeeking) {
                                seeking = false;
                                startPlayback();
                            }
                        }

                        @Override
                        public void onPrepared() {
                            Log.d("VideoPlayer360", "Prepared video");
                            prepared = true;
                            if (switchingVideoF.get()) {
                                switchingVideoF.set(false);
                            }
                            if (videoPlayer != null) {
                                // In playlist mode the summed duration was already sent by
                                // setPreviewVideos, so only single clips report the player's
                                // duration.
                                if (listener != null && !isPlaylist()) {
                                    listener.onDurationChanged(videoPlayer.getDuration());
                                }
                                // Before the GL scene exists nothing is started here; restart then
                                // waits for the next prepare.
                                if (surfaceReadyF.get()) {
                                    restart();
                                }
                            }
                        }

                        @Override
                        public void onStarted() {
                            if (listener != null) {
                                listener.onBufferStart();
                            }
                        }

                        @Override
                        public void onReleased() {
                            if (listener != null) {
                                listener.onBufferEnd();
                            }
                        }

                        @Override
                        public void onError() {
                            if (listener != null) {
                                listener.onVideoCompleted();
                            }
                        }
                    });
        }
    }

    private void advancePlaylist() {
        // For trimmed clips of 4000, 6000 and 5000, finishing index 2 makes the index equal to the
        // size, so it wraps to 0 with offset 0 and the audio is paused and rewound. A list with
        // one clip seeks back to its start instead of reloading.
        if (isPlaylist()) {
            currentIndex++;
            currentOffset += currentVideo.getTrimmedDuration();
            if (currentIndex == playlist.size()) {
                currentIndex = 0;
                currentOffset = 0;
                if (audioPlayer != null) {
                    audioPlayer.pause();
                    audioPlayer.seekTo(0);
                }
            }
            if (playlist.size() > 1) {
                // Set before prepareVideo so that the per-frame trim check does not fire again
                // while the next clip loads.
                switchingVideoF.set(true);
                currentVideo = playlist.get(currentIndex);
                prepareVideo();
            } else {
                seekToVideoStart();
            }
        } else if (!manualSeeking && !videoPlayer.isLooping()) {
            seekToVideoStart();
        }
    }

    /**
     * Terminate rendering thread by clearing all GL resources
     */
    public void releaseRenderThread() {
        Log.d("VideoPlayer360", "Releasing resources");
        // Setting paused stops new vsync ticks. Teardown continues asynchronously on the render
        // thread through message 4, while this view drops its reference at once.
        paused = true;
        if (renderThread != null) {
            if (renderThread.handler != null) {
                renderThread.handler.sendEmptyMessage(4);
                Log.d("VideoPlayer360", "Resources released");
            } else {
                Log.w("VideoPlayer360",
                        "Could not release all resources, render thread handler is null");
            }
            renderThread = null;
        } else {
            Log.w("VideoPlayer360", "Could not release resources, render thread is null");
        }
    }

    public void startFling(float amountX, float amountY) {
        flinging = true;
        // The -1000 marker makes the render thread capture the start angles on the first eased
        // frame, so a fling that starts mid-drag uses the angles current at that moment.
        dragStartYaw = -1000;
        dragStartTime = System.currentTimeMillis();
        dragAmountX = amountX;
        dragAmountY = amountY;
    }

    public void stopFling() {
        flinging = false;
    }

    /**
     * Notify delegates that the view angle changed
     */
    private void notifyViewAngle(final float tx, final float ty) {
        // Called from the render thread on every view update; the listener is invoked on the main
        // thread.
        AppUtils.runOnMainThread(context, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onViewAngleChanged(tx, ty);
                }
            }
        });
    }


    private class TouchDelta {
        float dx;
        float dy;

        TouchDelta(float dx, float dy) {
            this.dx = dx;
            this.dy = dy;
        }
    }

    /**
     * Serves the GL scene its video texture and transform through TextureProvider. Messages are
     * numbered: 1 surface ready, 2 vsync tick, 3 new decoded frame, 4 teardown, 5 touch drag, 6
     * sensor reading.
     */
    private class RenderThread extends HandlerThread implements VideoPlayer360GLScene.TextureProvider {
        private VideoPlayer360 player;

        private Handler handler;
        private EglCore glContext = new EglCore();
        private SurfaceTexture surfaceTexture;
        private VideoPlayer360GLScene renderer;
        /**
         * Set when the SurfaceTexture signals a new decoded frame and cleared after the frame is
         * drawn.
         */
        private boolean frameRequested;
        private Choreographer.FrameCallback
                frameCallback = new VsyncCallback();

        /**
         * Texture containing the decoded video frame
         */
        private int textureId = -1;

        /**
         * Filled from SurfaceTexture.getTransformMatrix on each draw and handed to the scene with
         * the texture.
         */
        private float[] textureMatrix = new float[16];

        /**
         * Fixed rotation applied to the scene
         */
        private float[] rotationMatrix = new float[16];

        /**
         * View matrix for moving around the 3D scene
         */
        private float[] viewMatrix = new float[16];

        /**
         * Projection matrix for the 3d scene
         */
        private float[] projectionMatrix = new float[16];

        /**
         * Last known device orientation angles
         */
        private float[] lastOrientation = new float[3];
        /**
         * Camera position on a sphere of radius 100, recomputed from yaw and pitch and passed to
         * the renderer.
         */
        private float[] eyePosition = new float[3];
        /**
         * Forces a draw even when no new video frame has arrived, so touch and sensor changes show
         * while paused on a frame.
         */
        private boolean needsRedraw = true;

        public RenderThread(String name, VideoPlayer360 player) {
            super(name);
            this.player = player;
        }

        @Override
        public synchronized void start() {
            // The handler can only be built after super.start, because getLooper waits until the
            // thread has prepared its looper.
            super.start();
            Log.d("VideoPlayer360", "Starting rendering thread");
            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            onSurfaceAvailable((SurfaceTexture) msg.obj, msg.arg1, msg.arg2);
                            break;
                        case 2:
                            onFrameTick();
                            break;
                        case 3:
                            requestFrame();
                            break;
                        case 4:
                            onSurfaceDestroyed();
                            break;
                        case 5:
                            applyTouchDelta((TouchDelta) msg.obj);
                            break;
                        case 6:
                            applyOrientation((float[]) msg.obj);
                            break;
                    }
                }
            };
        }

        public boolean isGlReady() {
            return glContext.isInitialized();
        }

        /**
         * The scene draws the frame that drawScene latched into textureId; the player has no still
         * image.
         */
        @Override
        public boolean isVideoAvailable(boolean splitOverlay) {
            return true;
        }

        @Override
        public int getVideoTexture(boolean splitOverlay) {
            return textureId;
        }

        @Override
        public float[] getVideoTexMatrix(boolean splitOverlay) {
            return textureMatrix;
        }

        @Override
        public int getImageTexture(boolean splitOverlay) {
            // Returns -1 because the player has no image texture.
            return -1;
        }

        /**
         * Needs the EGL context from message 1. Any previous SurfaceTexture and texture are
         * released first, so each video player gets a new external texture. Every decoded frame
         * posts message 3.
         */
        private Surface createDecodeSurface() {
            Log.d("VideoPlayer360", "Creating surface texture");
            if (!glContext.isInitialized()) {
                throw new IllegalStateException("Cannot get video decode surface without GL context");
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (textureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{ textureId }, 0);
                textureId = -1;
            }
            textureId = GLUtilsInternal.generateExternalTexture();
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    handler.sendEmptyMessage(3);
                }
            });
            return new Surface(surfaceTexture);
        }

        private void scheduleFrame() {
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }

        /**
         * Initializes EGL on the view's surface and starts the vsync loop. It sets a 120-degree
         * perspective with the view's aspect ratio, for example 1080 / 1920 = 0.5625, and near and
         * far planes of 1 and 1000 that contain the eye at radius 100. surfaceReadyF is set only
         * after the scene exists.
         */
        private void onSurfaceAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.d("VideoPlayer360", "onSurfaceAvailable w: " + width + " h: " + height);
            glContext.init(surfaceTexture);
            scheduleFrame();
            GLES20.glViewport(0, 0, width, height);
            GLUtilsInternal.checkGlError("glViewport");
            Matrix.perspectiveM(projectionMatrix, 0, 120f, (float) width / height, 1f, 1000f);
            Matrix.setIdentityM(viewMatrix, 0);
            Matrix.setRotateM(rotationMatrix, 0, 90, 1, 0, 0);
            GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);

            renderer = new VideoPlayer360GLScene(getContext(), width, height, this);
            surfaceReadyF.set(true);

            if (playWhenReady) {
                // A play request made before the surface existed is served now, since
                // canPrepareVideo can now pass.
                prepareVideo();
            }
        }

        private void onFrameTick() {
            // Progress and the trim end are only checked on frames that are actually drawn.
            if (shouldDraw()) {
                drawScene();
                int currentPosition = updatePlaybackProgress();
                checkPlaybackEnd(currentPosition);
            }
        }

        private boolean shouldDraw() {
            boolean shouldDraw = false;
            if (!glContext.isInitialized()) {
                Log.d("VideoPlayer360", "context is not valid");
            } else {
                // Reposting the callback on every tick is what keeps the vsync loop running; it
                // stops when the context is invalid or when paused ticks are not sent.
                scheduleFrame();
                shouldDraw = prepared && (frameRequested || needsRedraw);
            }
            return shouldDraw;
        }

        private void drawScene() {
            glContext.makeCurrent();
            // updateTexImage needs the context to be current, and it latches the newest decoded
            // frame into textureId before the scene samples it.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(textureMatrix);
            if (flinging) {
                updateDragRotation();
            }
            // Presentation mode updates the view on every frame so that the auto-rotation
            // advances.
            if (needsRedraw || presentationMode || flinging) {
                updateViewMatrix();
            }
            renderer.setEye(eyePosition);
            renderer.update();
            renderer.draw();
            glContext.releaseCurrent();
            if (frameRequested) {
                frameRequested = false;
            }
            if (needsRedraw) {
                needsRedraw = false;
            }
        }

        /**
         * Offset 4000, player position 2500 and trim start 1000 give a playlist position of 6500
         * and a reported 5500; with a total of 10000, progress is 55. The playlist position 6500
         * is returned. Without a listener, the raw player position is returned.
         */
        private int updatePlaybackProgress() {
            int currentPosition = 0;
            if (currentVideo != null) {
                if (videoPlayer != null) {
                    currentPosition = videoPlayer.getCurrentPosition();
                }
                if (listener != null && currentPosition != -1) {
                    int totalDuration = getTotalDuration();
                    // A total of -1 falls back to the player's own duration.
                    if (totalDuration == -1 && videoPlayer != null) {
                        totalDuration = videoPlayer.getDuration();
                    }
                    int playlistPosition = currentPosition;
                    if (isPlaylist()) {
                        playlistPosition = currentOffset + currentPosition;
                        currentPosition = playlistPosition - currentVideo.getTrimMinTmp();
                    }
                    float progress = (currentPosition / (float) totalDuration) * 100f;
                    listener.onProgress(currentPosition, (int) progress);
                    // position within the whole playlist, used to detect the trim end
                    currentPosition = playlistPosition;
                }
            }
            return currentPosition;
        }

        /**
         * Change the current playing item if the trim mode is active
         *
         * @param currentPosition current video progress
         */
        private void checkPlaybackEnd(int currentPosition) {
            // In a playlist, the trim end is moved onto the playlist timeline to match the
            // position passed in: a trim end of 3000 at offset 4000 ends the clip at 7000.
            if (currentVideo != null) {
                if (currentVideo.isTrimmed()
                        && !manualSeeking
                        && !switchingVideoF.get()) {
                    int trimMax = currentVideo.getTrimMaxTmp();
                    if (isPlaylist()) {
                        trimMax += currentOffset;
                    }
                    boolean endReached = currentPosition >= trimMax ;
                    if (endReached) {
                        advancePlaylist();
                    }
                }
                // Reaching the total duration is only logged here; wrapping to the first clip is
                // done by advancePlaylist.
                if (isPlaylist() && currentPosition >= getTotalDuration()) {
                    Log.w("VideoPlayer360", "video finished");
                }
            }
        }

        private void updateDragRotation() {
            // The offset is eased with a cubic ease-out from 0 toward the fling amount over 800 ms
            // and added to the captured start angles. After 800 ms the fling stops, and the angles
            // keep their last eased value.
            float timeSinceTouch = (float) (System.currentTimeMillis() - dragStartTime);
            if (dragStartYaw == -1000) {
                dragStartYaw = yaw;
                dragStartPitch = pitch;
            }
            final float duration = 800f;
            if (timeSinceTouch > duration) {
                flinging = false;
            } else {
                final float xPos = EasingUtils.easeOutCubic(timeSinceTouch, 0, dragAmountX, duration);
                final float yPos = EasingUtils.easeOutCubic(timeSinceTouch, 0, dragAmountY, duration);
                yaw = xPos + dragStartYaw;
                pitch = yPos + dragStartPitch;
            }
        }

        private void updateViewMatrix() {
            // Pitch is clamped to ±85 so that the view direction never lines up with the (0, 1, 0)
            // up vector passed to setLookAtM.
            normalizeYaw();
            pitch = Math.max(-85, Math.min(85, pitch));
            float pitchInRad;
            float yawInRad;
            if (!presentationMode) {
                // The polar angle is 90 - pitch. With yaw 90 and pitch 0 the eye is at (0, 0,
                // 100), looking at the origin.
                pitchInRad = (float) Math.toRadians(90 - pitch);
                yawInRad = (float) Math.toRadians(yaw);
            } else {
                // Presentation mode ignores pitch and keeps the eye on the horizon while yaw
                // advances.
                yaw += autoRotateSpeed;
                normalizeYaw();
                pitchInRad = (float) Math.toRadians(90);
                yawInRad = (float) Math.toRadians(yaw);
            }
            float radius = 100f;
            eyePosition[0] = (float) (radius * Math.sin(pitchInRad) * Math.cos(yawInRad));
            eyePosition[1] = (float) (radius * Math.cos(pitchInRad));
            eyePosition[2] = (float) (radius * Math.sin(pitchInRad) * Math.sin(yawInRad));
            Matrix.setLookAtM(viewMatrix, 0,
                    eyePosition[0], eyePosition[1], eyePosition[2],
                    0.0f, 0.0f, 0.0f,
                    0.0f, 1f, 0.0f);
            notifyViewAngle(yaw, pitch);
        }

        private void normalizeYaw() {
            // Java's % keeps the sign, so -30 becomes 330 and 725 becomes 5.
            yaw = yaw % 360;
            if (yaw < 0) {
                yaw += 360;
            }
        }


        /**
         * Ask for a frame to be rendered on next repaint event
         */
        private void requestFrame() {
            frameRequested = true;
        }

        /**
         * Destroy rendering surface and terminate the thread
         */
        private void onSurfaceDestroyed() {
            Log.d("VideoPlayer360", "Surface destroyed");
            // The media players are released first, waiting on the main thread, and only then is
            // the SurfaceTexture they decode into released. After that come the GL context and the
            // scene, and quitSafely ends the looper once pending messages have run.
            surfaceReadyF.set(false);
            releaseMediaPlayers();
            if (textureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{
                                textureId },
                        0);
                textureId = -1;
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
                frameRequested = false;
            }
            needsRedraw = false;
            glContext.release();
            renderer.release();
            quitSafely();
        }

        private void applyTouchDelta(TouchDelta touchDelta) {
            // 0.1 degree per pixel; the drag only marks a redraw, and drawScene applies it on the
            // next vsync tick.
            yaw += touchDelta.dx * .1f;
            pitch += -touchDelta.dy * .1f;
            needsRedraw = true;
        }

        private void applyOrientation(float[] values) {
            // getOrientation yields azimuth, pitch and roll in radians. The first reading, seen
            // while the stored values are all zero, is only kept as the baseline.
            float[] rotation = new float[3];
            SensorManager.getOrientation(values, rotation);
            if (lastOrientation[0] == 0 && lastOrientation[1] == 0 && lastOrientation[2] == 0) {
                lastOrientation = rotation;
            } else {
                float dpitch = (float) ((rotation[1] - lastOrientation[1]) * 180f / Math.PI);
                float droll = (float) ((rotation[2] - lastOrientation[2]) * 180f / Math.PI);
                float dyaw = (float) ((rotation[0] - lastOrientation[0]) * 180f / Math.PI);
                lastOrientation = rotation;
                // The device roll chooses which angle change moves the pitch: with a roll of 90
                // degrees, the azimuth change is used. Roll changes always turn the yaw.
                float screenRotation = (float) (rotation[2] * 180f / Math.PI);
                // the pitch change depends on how the device is held
                float pitchDelta;
                if ((screenRotation > 45 && screenRotation < 135) || (screenRotation > -315
                        && screenRotation < -225)) {
                    pitchDelta = dyaw;
                } else if ((screenRotation < -45 && screenRotation > -135) || (screenRotation < 315
                        && screenRotation > 225)) {
                    pitchDelta = -dyaw;
                } else if ((screenRotation > 135 && screenRotation < 225) || (screenRotation < -135
                        && screenRotation > -225)) {
                    pitchDelta = dpitch;
                } else {
                    pitchDelta = -dpitch;
                }
                pitch -= pitchDelta;
                yaw -= droll;
                needsRedraw = true;
            }
        }

        /**
         * Posts a frame tick to the render thread on each vsync while the player is not paused
         */
        private class VsyncCallback implements Choreographer.FrameCallback {
            @Override
            public void doFrame(long frameTimeNanos) {
                // doFrame only posts a tick; rescheduling happens in shouldDraw, so the loop ends
                // while paused until scheduleFrame is called again.
                if (!paused) {
                    handler.sendEmptyMessage(2);
                }
            }
        }
    }
}
