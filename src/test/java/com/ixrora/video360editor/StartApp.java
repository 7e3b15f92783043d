package com.ixrora.video360editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.ui.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would: the splash with storage granted and mounted, then the screen it
 * opens. Prints that screen's name and texts and writes a picture of it to target/screen.png.
 * Not a test (surefire skips the name): run it with
 * {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 * With {@code -Dstart.videos=/path/a.mp4,/path/b.mp4} a project of those clips is saved first, as
 * the editor saves it, so the splash opens the editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = TestSupport.phone();
        String videos = System.getProperty("start.videos", "");
        if (!videos.isEmpty()) {
            List<VideoClip> clips = new ArrayList<>();
            for (String path : videos.split(",")) {
                clips.add(new VideoClip(new File(path.trim()).getAbsolutePath()));
            }
            VideoProject project = new VideoProject(app);
            project.setVideos(clips);
            project.save();
            System.out.println("Saved a project of " + project.getVideos().size() + " clips");
        }
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Started " + splash.getClass().getSimpleName() + ", waiting for it to open the next screen");
        TestSupport.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            throw new IllegalStateException("The splash opened no screen");
        }
        Class<? extends Activity> screenClass =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        TestSupport.idleUntil(() -> false, 1500); // lets the screen settle: fragments ready, project loaded

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen opened: " + screenClass.getSimpleName());
        printTexts(root, "  ");

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen (" + root.getWidth() + "x" + root.getHeight() + "): "
                + png.getAbsolutePath());
    }

    /** Prints the shown texts and buttons of the view tree with their view ids, a button's texts under it. */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            String kind = view instanceof Button ? "button" : view.isClickable() ? "clickable text" : "text";
            System.out.println(indent + kind + (id.isEmpty() ? "" : " [" + id + "]") + ": \""
                    + ((TextView) view).getText() + "\"");
        } else if (view.isClickable() && !id.isEmpty()) {
            System.out.println(indent + "button [" + id + "]");
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
