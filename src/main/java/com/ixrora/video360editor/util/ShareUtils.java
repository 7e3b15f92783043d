package com.ixrora.video360editor.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ShareUtils {

    /**
     * Opens the system chooser to send the video file as "video/mp4". The title is shown on the
     * chooser.
     */
    public static void shareVideo(String title, String filePath, Activity activity) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        activity.startActivity(Intent.createChooser(shareIntent, title));
    }
}
