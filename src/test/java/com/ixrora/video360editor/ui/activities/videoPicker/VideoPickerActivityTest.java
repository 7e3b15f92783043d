/*
 * Tests the video picker's scan, its 360 filter, its selection into a new editor project, and the
 * sample tiles that download clips. The scan merges camera folders under an added external dir
 * with rows from the MediaStoreRows provider. It runs when freshProcess starts the process, so
 * storage, the provider and the network must be set up first. MediaFiles.sampleUrls is a shared
 * static array that tests may point at a local HttpServer. restore therefore copies the original
 * URLs back, deletes the sample files and stops the server. Fixture videos come from ffmpeg with a
 * creation date, and 360 ones get spherical metadata from MetadataWriter.
 */
package com.ixrora.video360editor.ui.activities.videoPicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.TestSupport;
import com.ixrora.video360editor.data.MediaFiles;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.media.metadata.MetadataWriter;
import com.ixrora.video360editor.ui.activities.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class VideoPickerActivityTest {

    /**
     * Copied before any test changes the shared array, so restore can put the app's URLs back.
     */
    private final String[] originalUrls = MediaFiles.sampleUrls.clone();
    private HttpServer server;

    @Before
    public void noSamplesYet() {
        TestSupport.phone();
        // Deleting any downloaded samples makes each test start with every sample tile not yet
        // downloaded.
        for (String path : MediaFiles.samplePaths) {
            new File(path).delete();
        }
    }

    @After
    public void restore() {
        System.arraycopy(originalUrls, 0, MediaFiles.sampleUrls, 0, originalUrls.length);
        for (String path : MediaFiles.samplePaths) {
            new File(path).delete();
        }
        if (server != null) {
            // Stops at once, without waiting for exchanges still open.
            server.stop(0);
        }
    }

    @Test
    public void listsCameraAndMediaStoreVideosFilters360AndConfirmsSelectionIntoProject() throws Exception {
        String root = ShadowEnvironment.addExternalDir("sdcard").getAbsolutePath();
        // Lengths of 2, 4, 1 and 3 s make each tile recognisable by its duration label; flat lacks
        // the 360 metadata.
        String b = video(root + "/DCIM/Accessorycamera/360 CAM/trip/B.mp4", 2, "2023-01-01", true);
        String flat = video(root + "/DCIM/Accessorycamera/360 CAM/flat.mp4", 4, "2022-01-01", false);
        String a = video(root + "/Android/data/com.arashivision.insta360air/A.mp4", 1, "2021-01-01", true);
        String c = video(root + "/DCIM/Camera/C.mp4", 3, "2000-01-01", true);
        // C's MediaStore date (2022-06-01) is newer than its file date (2000), B is also found by
        // the folder scan, and gone.mp4 has no file.
        MediaStoreRows.rows = Arrays.asList(
                new Object[] {c, date("2022-06-01"), 3000},
                new Object[] {b, date("2023-01-01"), 2000},
                new Object[] {root + "/DCIM/Camera/gone.mp4", date("2024-01-01"), 5000});
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        // The storage scan runs as the process starts, with MediaStore in place.
        TestSupport.freshProcess();

        VideoPickerActivity picker = Robolectric.buildActivity(VideoPickerActivity.class).setup().get();
        RecyclerView grid = picker.findViewById(R.id.rv_video_picker);
        TestSupport.idleUntil(() -> picker.findViewById(R.id.video_piker_loading).getVisibility() == View.GONE, 20000);

        // 360 only (the default): newest first, told apart by their durations.
        assertEquals(Arrays.asList("00:02", "00:03", "00:01"), durations(grid));
        View toggle = ((Toolbar) picker.findViewById(R.id.video_picker_toolbar)).getMenu()
                .findItem(R.id.checkable_menu).getActionView().findViewById(R.id.toggle_360);
        toggle.performClick();
        TestSupport.idle();
        // With the filter off, flat (4 s, 2022-01-01) falls between C and A.
        assertEquals(Arrays.asList("00:02", "00:03", "00:04", "00:01"), durations(grid));
        toggle.performClick();
        TestSupport.idle();
        assertEquals(Arrays.asList("00:02", "00:03", "00:01"), durations(grid));

        tap(grid, 0);
        tap(grid, 1);
        tap(grid, 2);
        // A second tap on position 1 deselects C, leaving B and A selected, hence "(2)".
        tap(grid, 1);
        TextView footerText = picker.findViewById(R.id.video_selection_text);
        assertEquals(picker.getString(R.string.add) + " (2)", footerText.getText().toString());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.video_selection_footer).getVisibility());

        picker.findViewById(R.id.video_picker_confirm).performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(picker.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.idle();
        List<String> clips = new ArrayList<>();
        for (VideoClip clip : ApplicationV360.getCurrentProject().getVideos()) {
            clips.add(clip.getFilePath());
        }
        // The project takes the selected clips in the order they were tapped.
        assertEquals(Arrays.asList(b, a), clips);
        assertFalse(main.isFinishing());
    }

    @Test
    public void mediaStoreRowWithoutPathDoesNotDropTheRowsAfterIt() throws Exception {
        String root = ShadowEnvironment.addExternalDir("sdcard").getAbsolutePath();
        String c = video(root + "/DCIM/Camera/C.mp4", 3, "2000-01-01", true);
        MediaStoreRows.rows = Arrays.asList(
                new Object[] {null, date("2024-01-01"), 5000},
                new Object[] {c, date("2022-06-01"), 3000});
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        TestSupport.freshProcess();

        VideoPickerActivity picker = Robolectric.buildActivity(VideoPickerActivity.class).setup().get();
        TestSupport.idleUntil(() -> picker.findViewById(R.id.video_piker_loading).getVisibility() == View.GONE, 20000);
        // Only C is listed; the pathless row is skipped.
        assertEquals(Arrays.asList("00:03"), durations((RecyclerView) picker.findViewById(R.id.rv_video_picker)));
    }

    @Test
    public void sampleDownloadsWithProgressAndCanBeSelected() throws Exception {
        // From the address the app names, which the tests' hosts file sends to server/start.sh's
        // sample server.
        File served = new File("server/media/v360_samples/v360_kitesurfing.mp4");
        // Checks that the first sample still points at the address the test hosts resolve to the
        // sample server.
        assertEquals("http://cdn.example/v360_samples/v360_kitesurfing.mp4", MediaFiles.sampleUrls[0]);
        VideoPickerActivity picker = openPickerOnline();
        ViewGroup tile = sampleTile(picker, 0);

        tile.performClick();
        // The tap starts the download, and the active state shows at once.
        assertEquals(View.VISIBLE, tile.findViewById(R.id.picker_sample_download_active).getVisibility());
        File file = new File(MediaFiles.samplePaths[0]);
        // The download runs in the background, so the looper is idled for up to 20 s until the
        // active view hides.
        TestSupport.idleUntil(() -> tile.findViewById(R.id.picker_sample_download_active).getVisibility() == View.GONE,
                20000);
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(file.toPath()));
        // Whole megabytes by integer division; for example, 3,500,000 bytes gives 3, shown as "3/3
        // M".
        int mb = (int) (served.length() / (1024 * 1024));
        assertEquals("100%", text(tile, R.id.picker_sample_percent));
        assertEquals(mb + "/" + mb + " M", text(tile, R.id.picker_sample_bytes));
        ProgressBar progress = tile.findViewById(R.id.picker_sample_progress);
        // The progress bar counts bytes, so both its value and its maximum equal the file length.
        assertEquals(served.length(), progress.getProgress());
        assertEquals(served.length(), progress.getMax());

        // Once downloaded, a tap on the tile selects it instead of downloading again.
        tile.performClick();
        assertEquals(View.VISIBLE, tile.findViewById(R.id.video_picker_check).getVisibility());
        assertEquals(picker.getString(R.string.add) + " (1)", text(picker, R.id.video_selection_text));
        picker.findViewById(R.id.video_picker_confirm).performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, next).setup();
        TestSupport.idle();
        assertEquals(1, ApplicationV360.getCurrentProject().getVideos().size());
        assertEquals(MediaFiles.samplePaths[0], ApplicationV360.getCurrentProject().getVideos().get(0).getFilePath());
    }

    @Test
    public void failedSampleDownloadShowsErrorAndCancelStopsOne() throws Exception {
        // The slow response waits on this latch halfway through its body, so the test can cancel
        // mid-download.
        CountDownLatch release = new CountDownLatch(1);
        startServer(noisyVideo(), release);
        // The missing sample's path is unknown to the server, so it gets a 404.
        MediaFiles.sampleUrls[1] = url("/v360_samples/missing.mp4");
        MediaFiles.sampleUrls[2] = url("/v360_samples/slow.mp4");
        VideoPickerActivity picker = openPickerOnline();

        ViewGroup missing = sampleTile(picker, 1);
        missing.performClick();
        // Waits for the error dialog the failed download opens.
        TestSupport.idleUntil(() -> picker.getFragmentManager().findFragmentByTag("Dialog") != null, 20000);
        DialogFragment dialog = (DialogFragment) picker.getFragmentManager().findFragmentByTag("Dialog");
        assertNotNull(dialog);
        assertEquals(picker.getString(R.string.failed_to_save), text(dialog.getView(), R.id.popup_desc));
        assertEquals(View.VISIBLE, missing.findViewById(R.id.picker_sample_download_icon).getVisibility());
        // A failed download leaves no partial file behind.
        assertFalse(new File(MediaFiles.samplePaths[1]).exists());
        dialog.dismiss();

        ViewGroup slow = sampleTile(picker, 2);
        slow.performClick();
        // Waits until a non-zero percent shows, meaning the first quarter of the file has arrived.
        TestSupport.idleUntil(() -> !text(slow, R.id.picker_sample_percent).isEmpty()
                && !text(slow, R.id.picker_sample_percent).equals("0%"), 20000);
        slow.findViewById(R.id.picker_sample_download_cancel).performClick();
        // Released only after the cancel, so the server thread can finish and the cancel is seen
        // mid-transfer.
        release.countDown();
        TestSupport.idleUntil(() -> slow.findViewById(R.id.picker_sample_download_icon).getVisibility() == View.VISIBLE,
                20000);
        assertEquals(View.GONE, slow.findViewById(R.id.picker_sample_download_active).getVisibility());
        // A cancelled download leaves no file behind.
        assertFalse(new File(MediaFiles.samplePaths[2]).exists());
    }

    /** MediaStore's video table as the scanner queries it: path, date taken, duration. */
    public static class MediaStoreRows extends TestSupport.Provider {
        /**
         * Static, because Robolectric builds the provider itself; each test sets the rows before
         * registering it.
         */
        static List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Column order matches the three values in each row array: path, date taken in epoch
            // ms, duration in ms.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    /** A picker on a phone that is online, with room for the samples, and nothing else scanned. */
    private VideoPickerActivity openPickerOnline() throws Exception {
        Context app = TestSupport.phone();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network, so the picker treats the phone as online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Gives the sample directory's filesystem free blocks, so the picker sees room for the
        // downloads.
        ShadowStatFs.registerStats(new File(MediaFiles.samplePaths[0]).getParentFile(), 100000, 100000, 100000);
        TestSupport.freshProcess();
        VideoPickerActivity picker = Robolectric.buildActivity(VideoPickerActivity.class).setup().get();
        TestSupport.idleUntil(() -> picker.findViewById(R.id.video_piker_loading).getVisibility() == View.GONE, 20000);
        return picker;
    }

    private static ViewGroup sampleTile(VideoPickerActivity picker, int index) {
        return (ViewGroup) ((ViewGroup) picker.findViewById(R.id.picker_samples)).getChildAt(index);
    }

    private void startServer(File mp4, CountDownLatch release) throws Exception {
        byte[] body = Files.readAllBytes(mp4.toPath());
        // Port 0 lets the system choose a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor, so the slow handler waiting on the latch cannot hold up other
        // requests such as the 404.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/sample.mp4") || path.endsWith("/slow.mp4")) {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (path.endsWith("/slow.mp4")) {
                        // Sends the first quarter and flushes it so the client sees progress, then
                        // waits up to 20 s for the latch.
                        out.write(body, 0, body.length / 4);
                        out.flush();
                        try {
                            release.await(20, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // An interrupted wait ends the response without the rest of the body.
                            return;
                        }
                        out.write(body, body.length / 4, body.length - body.length / 4);
                    } else {
                        out.write(body);
                    }
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** An mp4 of random frames, so it is big enough (over 1 MB) to count in megabytes. */
    private static File noisyVideo() throws Exception {
        File file = File.createTempFile("picker-sample", ".mp4");
        file.deleteOnExit();
        // Per-frame noise at -qp 0 keeps the one-second file large enough to show in whole
        // megabytes.
        TestSupport.run(Arrays.asList("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "testsrc=size=320x160:rate=25:duration=1", "-vf", "noise=alls=100:allf=t",
                "-c:v", "libx264", "-qp", "0", "-pix_fmt", "yuv420p", file.getAbsolutePath()));
        return file;
    }

    /** An mp4 recorded on the given day; a 360 one gets the spherical metadata the app writes. */
    private static String video(String path, int seconds, String day, boolean is360) throws Exception {
        TestSupport.run(Arrays.asList("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "testsrc=size=320x160:rate=25:duration=" + seconds, "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-metadata", "creation_time=" + day + "T12:00:00Z", path));
        if (is360) {
            // Only 360 videos get the spherical metadata the picker's filter looks for.
            new MetadataWriter().writeMetadata(path, new File(path).getName());
        }
        return path;
    }

    private static long date(String day) {
        // Noon UTC on the given day, in epoch milliseconds, as MediaStore's DATE_TAKEN holds it.
        return java.time.Instant.parse(day + "T12:00:00Z").toEpochMilli();
    }

    private static List<String> durations(RecyclerView grid) {
        // A full 1080 × 1920 layout gives every tile a view holder before the labels are read.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            texts.add(text(grid.findViewHolderForAdapterPosition(i).itemView, R.id.video_picker_duration));
        }
        return texts;
    }

    private static void tap(RecyclerView grid, int position) {
        // Lays the grid out first so the tapped position has a holder.
        durations(grid);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.video_picker_img).performClick();
        TestSupport.idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(VideoPickerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
