/*
 * Application subclass that owns process-wide static state: the application instance, the current
 * activity and project, an audio manager and a video storage scanner. onCreate does only light
 * setup: it starts crash reporting, installs a crash handler that tags traces with the build
 * variant, and registers lifecycle callbacks. Heavier setup waits for initializeSynchronous, which
 * is guarded by an AtomicBoolean. Until that call succeeds, any activity other than the splash is
 * sent to the splash screen. The crash handler, the pause callback and the FFmpeg out-of-space
 * listener all read the shared current project, and may save it or clean it up.
 */
package com.ixrora.video360editor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.ixrora.video360editor.common.AppLog;
import com.ixrora.video360editor.media.audio.AudioManager2;
import com.ixrora.video360editor.media.audio.ParseAudioDownloadService;
import com.ixrora.video360editor.media.ffmpeg.FFmpegManager;
import com.ixrora.video360editor.media.ffmpeg.OutOfSpaceListener;
import com.ixrora.video360editor.media.scan.VideoStorageScanner;
import com.ixrora.video360editor.data.MediaFiles;
import com.ixrora.video360editor.ui.activities.SaveActivity;
import com.ixrora.video360editor.ui.activities.SplashActivity;
import com.ixrora.video360editor.ui.activities.main.MainActivity;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.FileUtils;
import com.ixrora.video360editor.util.TimeFormatter;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class ApplicationV360
    extends Application
{

    /**
     * Set in onCreate and cleared in onTerminate. Static helpers such as hasStoragePermission and
     * initAppStorage use it as their Context, so they depend on onCreate having run.
     */
    public static Application application;
    /**
     * Created in the static initializer so it exists before any instance. It becomes true only as
     * the last step of a successful initializeSynchronous.
     */
    private static AtomicBoolean initialized;
    /**
     * Updated on every resume and never cleared on pause or destroy, so it can still refer to an
     * activity that has left the screen.
     */
    private static Activity currentActivity;
    private static VideoProject currentProject;
    private static AudioManager2 audioController;
    private static VideoStorageScanner videoManager;

    static
    {
        AppLog.debug("ApplicationV360", "class load");
        initialized = new AtomicBoolean(false);
    }

    public void onCreate()
    {
        AppLog.debug("ApplicationV360", "onCreate()");
        super.onCreate();
        ApplicationV360.application = this;
        Fabric.with(this, new Crashlytics());
        MediaFiles.prepareSamplePaths();
        setupUncaughtExceptionHandler();
        registerActivityLifecycleCallbacks(createLifecycleCallbacks());
    }

    private void setupUncaughtExceptionHandler()
    {
        // Captured once. The replacement handler forwards the rewritten throwable to it.
        final Thread.UncaughtExceptionHandler delegateHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            // Prefixes the crash's first frame with the build variant before passing it on
            public void uncaughtException(Thread thread, Throwable t)
            {
                Throwable newThrowable;
                try
                {
                    String variant;
                    StackTraceElement copy[];
                    StackTraceElement oldFirstFrame;
                    StackTraceElement newFirstFrame;
                    Throwable originalThrowableCopy;
                    Throwable cause;
                    Throwable causeCopy;
                    cause = t.getCause();
                    if (AppUtils.isDebugBuild())
                    {
                        variant = "[DEBUG] ";
                    } else
                    {
                        variant = "[RELEASE] ";
                    }
                    // With no cause, the thrown object itself is rebuilt with its first frame's
                    // file name prefixed. For example, in a release build "Editor.java" becomes
                    // "[RELEASE] Editor.java". An empty stack trace makes copy[0] throw, and the
                    // catch at 120 handles that.
                    if (cause == null)
                    {
                        copy = new StackTraceElement[t.getStackTrace().length];
                        System.arraycopy(t.getStackTrace(), 0, copy, 0, copy.length);
                        oldFirstFrame = copy[0];
                        newFirstFrame = new StackTraceElement(oldFirstFrame.getClassName(), oldFirstFrame.getMethodName(), variant + oldFirstFrame.getFileName(), oldFirstFrame.getLineNumber());
                        Log.d("", "");
                        copy[0] = newFirstFrame;
                        // getConstructor finds only a public constructor taking exactly one
                        // String. A class without one throws NoSuchMethodException, and the catch
                        // passes on the original t unchanged.
                        originalThrowableCopy = t.getClass().getConstructor(String.class).newInstance(t.getMessage());
                        originalThrowableCopy.setStackTrace(copy);
                        newThrowable = originalThrowableCopy;
                    } else
                    {
                        // With a cause, only the cause is rebuilt with the prefixed frame. It is
                        // then wrapped in a plain Throwable that carries the outer stack trace, so
                        // the outer exception's own class is not kept.
                        copy = new StackTraceElement[cause.getStackTrace().length];
                        System.arraycopy(cause.getStackTrace(), 0, copy, 0, copy.length);
                        oldFirstFrame = copy[0];
                        newFirstFrame = new StackTraceElement(oldFirstFrame.getClassName(), oldFirstFrame.getMethodName(), variant + oldFirstFrame.getFileName(), oldFirstFrame.getLineNumber());
                        copy[0] = newFirstFrame;
                        causeCopy = cause.getClass().getConstructor(String.class).newInstance(cause.getMessage());
                        causeCopy.setStackTrace(copy);
                        // Reattaches the rest of the chain below the cause, but only when there is
                        // one.
                        if (cause.getCause() != null)
                        {
                            causeCopy.initCause(cause.getCause());
                        }
                        // A message "boom" becomes "[RELEASE] boom" in a release build. A null
                        // message becomes "[RELEASE] null" through string concatenation.
                        newThrowable = new Throwable(variant + t.getMessage(), causeCopy);
                        try
                        {
                            newThrowable.setStackTrace(t.getStackTrace());
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any failure while rebuilding falls back to the original throwable, so the
                    // crash is still passed on.
                    newThrowable = t;
                    e.printStackTrace();
                }

                // Runs before delegating, so a non-empty current project gets saved before the process
                // goes down.
                releaseResources();
                // When no earlier default handler existed, the process exits with status 2
                // instead.
                if (delegateHandler != null)
                {

                delegateHandler.uncaughtException(thread, newThrowable);

                } else
                {
                System.exit(2);
                }

            }
        });
    }

    public void onTerminate()
    {
        AppLog.debug("ApplicationV360", "onTerminate()");
        super.onTerminate();
        ApplicationV360.application = null;
    }

    public void onLowMemory()
    {
        super.onLowMemory();
        AppLog.debug("ApplicationV360", "onLowMemory()");
    }

    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        AppLog.debug("ApplicationV360", "onTrimMemory()");
    }

    /**
     * Being synchronized, concurrent callers wait, and once the flag is set later calls return at
     * once. Setup runs in a fixed order: cache cleanup, then MediaFiles.init, then the scanner,
     * audio loading, audio sync, FFmpeg and the AppUtils helpers.
     */
    public static synchronized void initializeSynchronous()
    {
        if (initialized.get())
        {
            return;
        }

        long startTime = System.currentTimeMillis();

        try
        {
            // Reads the static instance set in onCreate, so this method must run after onCreate.
            Application app = application;

            TimeFormatter.initFormatters();

            //Init common modules
            initVideoCache();
            initCore();
            // Init media modules
            videoManager = new VideoStorageScanner(app);
            videoManager.start();
            audioController = new AudioManager2();
            audioController.loadLocalAudios(application);
            ParseAudioDownloadService.requestAudioSync();

            // The listener reads currentProject when it fires, not when it is registered here.
            FFmpegManager.init(app, new OutOfSpaceListener(){

                public void onOutOfSpace()
                {
                    // The current project is cleaned up before the no-space dialog is shown.
                    if(currentProject != null)
                    currentProject.cleanup();
                    handleNoSpaceLeft();
                }

            });
            AppUtils.initClipboardManager(app);
            AppUtils.initAudioManagerContext(app);
            // Set last, so isInitialized returns true only if every step above completed without
            // throwing.
            initialized.set(true);
        }
        catch(Exception e)
        {
            AppLog.error("ApplicationV360", "initializeSynchronous()", e);
            // Rather than carrying on with partly built singletons, the process is killed.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        long time = System.currentTimeMillis() - startTime;
        AppLog.debug("ApplicationV360", " initializeSynchronous() took " + time);
    }

    /**
     * Public and callable on its own. During initialization it runs before MediaFiles.init and
     * passes the V360 directory and "V360_video_" to FileUtils.deleteFilesExcept.
     */
    public static void initVideoCache()
    {
        String videoCache = MediaFiles.getV360Dir();
        FileUtils.deleteFilesExcept(videoCache, "V360_video_");
    }

    private static void initCore()
    {
        initAppStorage();
    }

    private static void initAppStorage()
    {
        MediaFiles.init(application);
    }

    public static boolean isInitialized()
    {
        return initialized.get();
    }

    public static VideoProject getCurrentProject()
    {
        return currentProject;
    }

    /**
     * Stores the reference as given. The crash handler, the pause callback and the out-of-space
     * listener later read this same object.
     */
    public static void setCurrentProject(VideoProject project)
    {
        currentProject = project;
    }

    public static AudioManager2 getAudioController()
    {
        return audioController;
    }

    public static VideoStorageScanner getVideoManager()
    {
        return videoManager;
    }

    private android.app.Application.ActivityLifecycleCallbacks createLifecycleCallbacks()
    {
        return new android.app.Application.ActivityLifecycleCallbacks() {

            public void onActivityCreated(Activity activity, Bundle bundle)
            {
                // Compares exact classes, so even a subclass of SplashActivity is redirected.
                // NEW_TASK with CLEAR_TASK replaces the existing task with the splash.
                if(!ApplicationV360.isInitialized() && !activity.getClass().equals(SplashActivity.class))
                {
                    Intent intent = new Intent(activity, SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                }
            }

            public void onActivityStarted(Activity activity)
            {
            }

            public void onActivityResumed(Activity activity)
            {
                // Recorded first, so handleNoSpaceLeft can tell which screen was last resumed.
                currentActivity = activity;
                if(!hasStoragePermission() && !activity.getClass().equals(SplashActivity.class))
                {
                }

            }

            public void onActivityPaused(Activity activity)
            {
                // Compares simple names, not classes, so any activity whose simple name is
                // MainActivity matches, whatever its package.
                if(activity.getClass().getSimpleName().equals(MainActivity.class.getSimpleName()))
                {
                    stopMediaIfIdle();
                }
            }

            public void onActivityStopped(Activity activity)
            {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
            {
            }

            public void onActivityDestroyed(Activity activity)
            {
                AppLog.debug("ApplicationV360", "onActivityDestroyed()" + activity);
            }
        };
    }

    /**
     * Called by the crash handler before it delegates, so a non-empty project is saved before the
     * process goes down.
     */
    public void releaseResources()
    {
        stopMediaIfIdle();
    }

    public static boolean hasStoragePermission()
    {
        // Uses the support-library ContextCompat with the static application as Context. It
        // returns true only when the result equals PERMISSION_GRANTED.
        return android.support.v4.content.ContextCompat.checkSelfPermission(application, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Saving the current project is its only effect; nothing is stopped here.
     */
    private void stopMediaIfIdle()
    {
        VideoProject project = getCurrentProject();
        // Saves only when a current project is set and its isEmpty() is false.
        if(project != null)
            if(!project.isEmpty())
            {
                project.save();
            }
    }

    /**
     * Reached from the out-of-space listener after the project has been cleaned up. It matches the
     * last resumed activity by simple name and casts it to show the dialog. For any other
     * activity, or none, it calls AppUtils.logAndThrow with a message naming which case occurred.
     */
    private static void handleNoSpaceLeft()
    {
        if(currentActivity != null)
            if(currentActivity.getClass().getSimpleName().equals(SaveActivity.class.getSimpleName()))
                ((SaveActivity)currentActivity).showNoSpaceDialog();
            else
                AppUtils.logAndThrow("No space left error happened on wrong activity");
        else
            AppUtils.logAndThrow("No space left error happened on no activity");
    }



}
