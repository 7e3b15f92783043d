package com.ixrora.videoencoder;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ixrora.videoencoder.models.BrandingConfig;
import com.ixrora.videoencoder.models.BrandingMode;
import com.ixrora.videoencoder.models.Graphic;
import com.ixrora.videoencoder.models.Image;
import com.ixrora.videoencoder.models.Project;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Singleton that runs one EncodeTask at a time and keeps later jobs in a first-in, first-out
 * queue.
 */
@SuppressWarnings("WeakerAccess")
public class VideoEncoder implements EncodeTask.EncodeTaskListener {

    public interface Delegate {
        void onStarted(long jobId);
        void onComplete(long jobId, String outputPath, long sourceDurationMs);
        void onProgress(long jobId, int position, long timeProcessedUs, long durationUs);
        void onError(long jobId, int processId, Throwable ex);
    }

    public static class EncoderType {
    }

    public static int getVersionCode() { return 23; }

    /**
     * Created only by init. Later init calls, including ones with a different tempDir, change
     * nothing.
     */
    private static VideoEncoder instance;

    /**
     * Both are set and cleared together while stateLock is held.
     */
    private EncodeJob currentJob;
    private EncodeTask runningJob;

    private String configFile;
    private String defaultDirectory;
    private String tempDirectory;
    private String pendingDirectory = null;

    private BrandingConfig brandingConfig;
    /**
     * When true, beginEdit must run before the next branding change. Loading sets it false when
     * there is no file or the read fails; a successful save sets it true.
     */
    private boolean brandingNeedsApply = true;

    private List<EncodeJob> queue = new ArrayList<>();

    /** Guards the job queue. */
    final private Semaphore runningLock = new Semaphore(1);
    /** Guards the current job state. */
    final private Semaphore stateLock = new Semaphore(1);

    private FFMpegManager ffmpegManager = new FFMpegManager();

    private Delegate delegate;

    private VideoEncoder(@NonNull String directory, String tempDirectory) {
        // Stored in the main directory rather than the temp subfolder, so clearing temp files does
        // not delete it.
        configFile = directory + File.separator + "config.0";

        if ((new File(directory)).mkdirs()) {
            Log.d("avcl.ve.VideoEncoder", "Made temp dir");
        }

        // Runs before defaultDirectory is set, so a null tempDirectory falls back to directory
        // here. this.tempDirectory is still null, so nothing is cleared on this call.
        setTempDirectory(tempDirectory == null ? directory : tempDirectory);

        loadBrandingConfig();
    }

    private void loadBrandingConfig() {
        File configFile = new File(this.configFile);
        if (!configFile.exists()) {
            brandingConfig = new BrandingConfig();
            brandingNeedsApply = false;
            return;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(configFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // Any read failure or class mismatch falls back to an empty config.
            brandingConfig = (BrandingConfig) ois.readObject();
            ois.close();
            fis.close();
        } catch (Exception e) {
            Log.w("avcl.ve.VideoEncoder", "Could not restore branding config from file", e);
            brandingConfig = new BrandingConfig();
            brandingNeedsApply = false;
        } finally {
            closeQuietly(fis);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void saveBrandingConfig() {
        FileOutputStream fos = null;
        try {
            File configFile = new File(this.configFile);
            fos = new FileOutputStream(configFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(brandingConfig);
            oos.close();
            fos.close();

            // Set only after a successful write, so the next change starts with beginEdit on the
            // saved state.
            brandingNeedsApply = true;
        } catch (Exception e) {
            Log.w("avcl.ve.VideoEncoder", "Could not save branding configuration", e);
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Initializes the Video Encoder instance. Must be called before using the encoder
     * @throws Exception Throws an exception if the encoder is not properly initialized
     */
    public static void init(Context context) throws Exception{
        init(context, null);
    }

    /**
     * Initializes the Video Encoder instance. Must be called before using the encoder
     * @param tempDir The directory to store temp files
     * @throws Exception Throws an exception if the encoder is not properly initialized
     */
    public static void init(Context context, String tempDir) throws Exception{
        if (instance == null) {
            // getExternalFilesDir returns null when shared storage is unavailable, and this line
            // then throws NullPointerException.
            String dir = context.getExternalFilesDir(null).getAbsolutePath();
            instance = new VideoEncoder(dir, tempDir);
            // Assigned after the constructor, so later setTempDirectory(null) calls fall back to
            // this directory.
            instance.defaultDirectory = dir;

            // Load the FFmpeg binary
            instance.ffmpegManager.load(context);
        }
    }

    /**
     * @return VideoEncoder instance
     * @throws Exception Throws an exception if the encoder is not properly initialized
     */
    public static VideoEncoder getInstance(Context context) throws Exception {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    /**
     * Clears the temp files that are not being used
     * @throws Exception Throws an exception if the encoder is not properly initialized
     */
    public static void clearTempFiles(Context context) throws Exception {
        VideoEncoder.init(context);
        instance.clearTempDirectory();
    }

    private void clearTempDirectory() {
        deleteRecursively(tempDirectory);
    }

    private static void deleteRecursively(String path) {
        File root = new File(path);
        if (root.exists() && root.isDirectory()) {
            // .nomedia is kept at every level so the folders stay hidden from media scanning.
            // Subdirectories are emptied but not removed.
            for (String file : root.list()) {
                if (!file.equals(".nomedia")) {
                    File subFile = new File(root, file);
                    if (subFile.isDirectory()) {
                        deleteRecursively(subFile.getAbsolutePath());
                    } else {
                        if (!subFile.delete()) {
                            Log.w("avcl.ve.VideoEncoder", "Unable to delete temporary file: " + subFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the delegate that is notified of the encoding status
     * @param delegate Delegate to notify of encoding status
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Queue a new encoding job
     * @param project Project to export to video
     * @param outPath Destination for video file
     * @param encoderType Type of encoder to use
     * @return ID of newly created EncodeJob
     */
    public long encode(Project project, String outPath, int encoderType) {
        EncodeJob job = new EncodeJob(project, outPath, encoderType);
        // Starts the job at once when nothing is running, otherwise appends it to the queue. The
        // ID is returned in both cases.
        runningLock.acquireUninterruptibly();
        stateLock.acquireUninterruptibly();
        if (runningJob == null) {
            stateLock.release();
            startJob(job);
        } else {
            queue.add(job);
            stateLock.release();
        }
        runningLock.release();
        return job.getId();
    }

    private void startJob(EncodeJob job) {
        stateLock.acquireUninterruptibly();
        currentJob = job;
        // stateLock is held through start() and onStarted. Semaphore is not reentrant, so neither
        // may call a method that takes stateLock on this thread.
        runningJob = createJob(job);
        runningJob.start();
        Delegate d = delegate;
        if (d != null) {
            d.onStarted(job.getId());
        }
        stateLock.release();
    }

    private EncodeTask createJob(EncodeJob job) {
        // Encoder type 1 uses the image encode task
        if (job.getEncoderType() != 1) {
            return new EncodeTask(job, this, ffmpegManager, tempDirectory, brandingConfig);
        } else {
            return new ImageEncodeTask(job, this, ffmpegManager, tempDirectory, brandingConfig);
        }
    }

    private void onJobFinished(long encodeJobId) {
        stateLock.acquireUninterruptibly();
        // The current job is cleared only when the finished ID matches it.
        if (encodeJobId == currentJob.getId()) {
            currentJob = null;
            runningJob = null;
        }
        stateLock.release();
        // runningLock is taken before startJob takes stateLock. setTempDirectory takes them in the
        // same order.
        runningLock.acquireUninterruptibly();
        if (queue.size() > 0) {
            // We have an element: start next job
            EncodeJob nextJob = queue.remove(0);
            startJob(nextJob);
        }
        runningLock.release();
    }

    @Override
    public void onJobCompleted(long encodeJobId, long projectDurationMillis) {
        // onComplete reads currentJob's output path, so this must run before onJobFinished clears
        // it.
        if (encodeJobId == currentJob.getId()) {
            Delegate d = delegate;
            if (d != null) {
                d.onComplete(encodeJobId, currentJob.getOutputPath(), projectDurationMillis);
            }
        }
        // A temp directory replaced during a job is deleted only after a successful completion.
        // Failures leave it in place.
        if (pendingDirectory != null) {
            deleteRecursively(pendingDirectory);
            pendingDirectory = null;
        }
        onJobFinished(encodeJobId);
    }

    @Override
    public void onJobFailed(long encodeJobId, Throwable ex) {
        int processId;
        // processId is the job's encoder type, or -1 when the job is not found.
        EncodeJob job = findJob(encodeJobId);
        if (job != null) {
            processId = job.getEncoderType();
        } else {
            processId = -1;
        }
        Delegate d = delegate;
        if (d != null) {
            d.onError(encodeJobId, processId, ex);
        }
        onJobFinished(encodeJobId);
    }

    @Override
    public void onJobProgress(long encodeJobId, int position, long timeProcessedUs, long durationUs) {
        Delegate d = delegate;
        if (d != null) {
            d.onProgress(encodeJobId, position, timeProcessedUs, durationUs);
        }
    }

    private static void applyBranding(VideoEncoder instance) {
        // beginEdit runs once for each loaded or saved config, before its first change.
        if (instance.brandingNeedsApply) {
            instance.brandingConfig.beginEdit();
            instance.brandingNeedsApply = false;
        }
    }

    /**
     * Modifies the branding configuration with a horizontal and vertical position
     * @param input The branding input
     * @param mode The type of branding
     * @param x The position to draw the content horizontally
     * @param y The position to draw the content vertically
     */
    public static void setBrandingPosition(Context context, String input, BrandingMode mode, int x, int y) throws Exception{
        VideoEncoder instance = VideoEncoder.getInstance(context);

        applyBranding(instance);
        instance.brandingConfig.setPosition(input, mode, x, y);
    }

    /**
     * Modifies the branding configuration to set the content and position
     * @param input The branding input
     * @param mode The type of branding
     * @param position The position to draw the content
     */
    public static void setBranding(Context context, String input, BrandingMode mode, int position) throws Exception {
        VideoEncoder instance = VideoEncoder.getInstance(context);

        applyBranding(instance);
        instance.brandingConfig.setContent(input, mode, position);
    }

    /**
     * Saves the new version of the branding configuration to disk
     */
    public static void saveBranding(Context context) throws Exception{
        VideoEncoder instance = VideoEncoder.getInstance(context);
        instance.saveBrandingConfig();
    }

    /**
     * Restores the branding configuration
     */
    public static void resetBranding(Context context) throws Exception{
        VideoEncoder instance = VideoEncoder.getInstance(context);
        instance.brandingConfig.restore();
    }

    /**
     * Clears the branding configuration
     */
    public static void clearBranding(Context context) throws Exception{
        VideoEncoder instance = VideoEncoder.getInstance(context);
        instance.brandingConfig.clear();
    }

    /**
     * To use streamcopy all of the videos must be the same size
     * @param project The project to compare
     * @return true If the videos need to be re-encoded
     */
    public static boolean requiresReencode(Project project) {
        List<Graphic> graphics = project.getGraphics();
        for (int i = 0; i < graphics.size(); i++) {
            // Any image or transition forces a re-encode before any file is probed.
            if (graphics.get(i) instanceof Image) {
                return true;
            }

            if (graphics.get(i).getTransition() != null) {
                // Re-encode if the graphic has a transition
                return true;
            }
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int videoWidth = -1, videoHeight = -1;
        try {
            for (int i = 0; i < graphics.size(); i++) {
                retriever.setDataSource(graphics.get(i).getPath());
                // A missing key makes Integer.valueOf throw NumberFormatException out of this method.
                int tmpVideoWidth  = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int tmpVideoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                // Every video must match the first video's size; one mismatch is enough. An empty
                // project returns false.
                if (tmpVideoWidth < 0 || tmpVideoHeight < 0 || (i != 0 && (tmpVideoWidth != videoWidth || tmpVideoHeight != videoHeight))) {
                    retriever.release();
                    return true;
                }
                if (i == 0) {
                    videoWidth = tmpVideoWidth;
                    videoHeight = tmpVideoHeight;
                }
            }
        } catch (RuntimeException e) {
            retriever.release();
            throw e;
        }

        retriever.release();

        return false;
    }

    public void setTempDirectory(String tempDirectory) {
        if (tempDirectory == null) {
            tempDirectory = defaultDirectory;
        }

        // Skipped on the first call, from the constructor. While jobs are queued or running, the
        // old directory is kept for deletion after the next completed job. A second change before
        // then replaces that record.
        if (this.tempDirectory != null) {
            runningLock.acquireUninterruptibly();
            stateLock.acquireUninterruptibly();
            if (queue.size() < 1 && currentJob == null) {
                clearTempDirectory();
            } else {
                pendingDirectory = this.tempDirectory;
            }
            stateLock.release();
            runningLock.release();
        }

        // A fixed subfolder is appended, so clearing never touches other files in the chosen
        // directory. For example, "/x" becomes "/x/videoenctmp".
        this.tempDirectory = tempDirectory + File.separator + "videoenctmp";
        if (new File(this.tempDirectory).mkdirs()) {
            Log.d("avcl.ve.VideoEncoder", "Made temp dir");
        }

        // Creating the marker can fail; that only produces a warning.
        File mediaFile = new File(this.tempDirectory, ".nomedia");
        if (!mediaFile.exists()) {
            try {
                if (!mediaFile.createNewFile()) {
                    Log.w("avcl.ve.VideoEncoder", "No indexing file was not created, temp files may be indexed!");
                }
            } catch (IOException e) {
                Log.w("avcl.ve.VideoEncoder", "No indexing file was not created", e);
            }
        }
    }

    private EncodeJob findJob(long encodeJobId) {
        stateLock.acquireUninterruptibly();
        // Checks the current job first, then the queue. Each branch releases exactly the lock it
        // still holds.
        if (currentJob.getId() == encodeJobId) {
            EncodeJob job = currentJob;
            stateLock.release();
            return job;
        } else {
            stateLock.release();
            runningLock.acquireUninterruptibly();

            for (EncodeJob job : queue) {
                if (job.getId() == encodeJobId) {
                    runningLock.release();
                    return job;
                }
            }
        }
        runningLock.release();
        return null;
    }
}
