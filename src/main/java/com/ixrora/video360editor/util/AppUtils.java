package com.ixrora.video360editor.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AppUtils {

    /**
     * Always false, so every message from logAndThrow gets the "[RELEASE]" prefix.
     */
    public static boolean isDebugBuild() {
        return false;
    }

    /**
     * Log the given message and throw a runtime exception with the same message.
     *
     * @param message Message to be logged and thrown as a {@link RuntimeException}.
     * @throws RuntimeException Always thrown with the provided message.
     */
    public static void logAndThrow(String message) {
        if (isDebugBuild()) {
            message = "[DEBUG] " + message;
        } else {
            message = "[RELEASE] " + message;
        }

        // Construct an exception and drop this method's frame from its stack trace.
        RuntimeException e = new RuntimeException(message);
        // Frame 0 is logAndThrow itself. Dropping it makes the trace start at the caller.
        StackTraceElement[] messedStackTrace = e.getStackTrace();
        StackTraceElement[] orderedStackTrace = new StackTraceElement[messedStackTrace.length - 1];
        System.arraycopy(messedStackTrace, 1, orderedStackTrace, 0, orderedStackTrace.length);
        e.setStackTrace(orderedStackTrace);
        // The exception is printed here, so the message reaches the log even if a caller catches
        // it.
        e.printStackTrace();

        // Finally throw the exception.
        throw e;
    }

    /**
     * Run the given {@link Runnable} on main thread using the provided {@link Context}. If null is passed as {@link
     * Context} the default {@link ApplicationV360#application} is used.
     *
     * @param context Context whose main looper is used, may be null.
     * @param runnable Executor.
     */
    public static void runOnMainThread(Context context, Runnable runnable) {
        // A null context falls back to the application instance.
        context = context == null ? ApplicationV360.application : context;

        // The runnable is always posted, so it runs later even when this is called on the main
        // thread.
        new Handler(context.getMainLooper()).post(runnable);
    }

    public static Thread runInBackground(Runnable runnable) {
        // Each call starts a new, unpooled thread. The returned thread lets the caller join or
        // interrupt it.
        Thread thread = new Thread(runnable);

        thread.start();

        return thread;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // There is no active network when getActiveNetworkInfo returns null.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Uses reflection. Any exception, such as the class not existing on the device, is swallowed,
     * and the call does nothing.
     */
    public static void initClipboardManager(Context context) {
        try {
            String manager_class_name = "android.sec.clipboard.ClipboardUIManager";

            Class<?> ClipboardManager = Class.forName(manager_class_name);
            Method getInstance = ClipboardManager.getDeclaredMethod("getInstance", Context.class);

            getInstance.setAccessible(true);
            getInstance.invoke(null, context);
        } catch (Exception ignored) {

        }
    }

    /**
     * Sets a static AudioManager field by reflection. Any failure, including a missing field, is
     * ignored.
     */
    public static void initAudioManagerContext(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            Field mContext_static = AudioManager.class.getDeclaredField("mContext_static");
            mContext_static.setAccessible(true);
            mContext_static.set(AudioManager.class, context);
        } catch (Exception ignore) {

        }
    }

    /**
     * Uses the application context, so no activity is needed. It must still be called on a thread
     * with a Looper.
     */
    public static void showToast(String msg, boolean longToast) {
        Context appContext = ApplicationV360.application;

        if (longToast) {
            Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showShortToast(String msg) {
        showToast(msg, false);
    }

    /**
     * Starts an activity to send an email.
     *
     * @param context Context for program and resources.
     * @param email Email address to which the email is to be sent.
     * @param subject Optional subject of the email to be sent.
     * @param body Optional message to be included in the mail.
     */
    public static void sendEmail(Context context, String email, String subject, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        String uri = "mailto:" + Uri.encode(email);

        if (subject != null) {
            // The subject opens the query with "?" and the body adds "&" after it, e.g.
            // "mailto:<email>?subject=<s>&body=<b>".
            uri += "?subject=" + Uri.encode(subject);
        }
        if (body != null) {
            uri += (subject != null ? "&" : "?") + "body=" + Uri.encode(body);
        }

        Uri data = Uri.parse(uri);
        emailIntent.setData(data);
        try {
            context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.email_chooser_prompt)));
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(context.getResources().getString(R.string.no_email_available), true);
        }
    }

    public static void openUrlFromResource(Context context, int urlResId) {
        openUrl(context, context.getResources().getString(urlResId));
    }

    public static void openUrl(Context context, String url) {
        // ActivityNotFoundException is not caught here.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openFacebookPage(Context context) {
        String facebookUrl = context.getResources().getString(R.string.facebook_url);
        String url = null;

        // open Facebook from app
        PackageManager pm = context.getPackageManager();
        try {
            // The version is only read to test whether the app is installed. NameNotFoundException
            // leaves url null, so the web URL is used.
            int versionCode = pm.getPackageInfo("com.facebook.katana", 0).versionCode;

            // FB App installed
            url = "fb://page/YOUR_PAGE_ID";
        } catch (PackageManager.NameNotFoundException e) {

        }

        if (url == null) {
            openUrl(context, facebookUrl);
        } else {
            try {
                // open page in FB app
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                openUrl(context, facebookUrl);
            }
        }
    }

}
