/*
 * Shows a grid of device videos from the shared storage scanner plus a row of downloadable 360
 * sample videos, lets the user select several, and passes the chosen paths back to the caller or
 * on to the main screen. onCreate merges in samples already on disk, then either copies the
 * scanner's finished list or waits for onScanFinished before the grid replaces the loading bar.
 * Sample tiles sit outside the RecyclerView but toggle the same VideoPickerItem objects, so both
 * feed one selectedCount. Each sample download runs on its own interruptible thread that posts
 * progress and results to the UI thread.
 */
package com.ixrora.video360editor.ui.activities.videoPicker;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.data.MediaFiles;
import com.ixrora.video360editor.media.scan.VideoStorageScanner;
import com.ixrora.video360editor.ui.ConfirmDialogFragment;
import com.ixrora.video360editor.ui.activities.NoVideoActivity;
import com.ixrora.video360editor.ui.activities.main.MainActivity;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.FileUtils;
import com.ixrora.video360editor.util.MediaUtils;
import com.ixrora.video360editor.util.ViewAnimations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registered as the scanner's listener only while its scan is unfinished, and as the adapter's
 * selection listener so grid taps adjust selectedCount.
 */
public class VideoPickerActivity extends android.support.v7.app.AppCompatActivity implements VideoStorageScanner
        .ScanListener, VideoPickerAdapter.SelectionListener {
    private static final String TAG = "VideoPickerActivity";
    private RecyclerView recyclerView;
    private VideoPickerAdapter adapter;
    private List<VideoPickerItem> mediaItems;
    /**
     * True until the scanner's list has been copied in. While it is true the progress bar shows
     * and updateEmptyState does nothing.
     */
    private AtomicBoolean loading;
    private ProgressBar loadingBar;
    private View selectionFooter;
    private TextView selectionText;
    /**
     * Changed only through onItemSelected and onItemDeselected. The footer slides in when it rises
     * above zero and slides out when it drops back to zero.
     */
    private int selectedCount;
    private Animator footerAnimator;
    /**
     * Mirrors the toolbar switch. When true, filterItems passes only 360 items and
     * collectSelectedPaths drops selected non-360 ones.
     */
    private boolean show360Only = true;
    private Menu menu;
    private View noVideosView;
    private boolean hasExtraItems = false; // set once a 360 video other than the samples is found

    // Sample items' download related
    private AtomicBoolean[] downloadFlags;
    /**
     * downloadFlags[i] is true while sample i is downloading and blocks further taps on that tile.
     * downloadThreads[i] holds that worker so it can be interrupted.
     */
    private Thread[] downloadThreads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mediaItems = new ArrayList<>();
        loading = new AtomicBoolean(true);

        // Reset download related flags
        int count = MediaFiles.sampleUrls.length;
        downloadFlags = new AtomicBoolean[count];
        downloadThreads = new Thread[count];
        for (int i = 0; i < count; i++) {
            downloadFlags[i] = new AtomicBoolean(false);
            downloadThreads[i] = null;
        }

        // Samples on disk go in first so they are listed even while the scan is pending; if the
        // scanner is ready, reloadMedia replaces the list and adds them back. initViews runs last
        // so the adapter starts from the merged list.
        addDownloadedSamples();
        loadMediaSource();
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_picker_video);

        // Set up action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.video_picker_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        // Footer
        selectionFooter = findViewById(R.id.video_selection_footer);
        selectionText = (TextView) findViewById(R.id.video_selection_text);
        updateSelectionFooter();

        loadingBar = (ProgressBar) findViewById(R.id.video_piker_loading);

        // List of items
        recyclerView = (RecyclerView) findViewById(R.id.rv_video_picker);
        setupGridLayout();
        // filterItems also recomputes hasExtraItems, which updateEmptyState at the end of this
        // method reads. With the 360 filter off it returns mediaItems itself, so the adapter then
        // shares that list.
        adapter = new VideoPickerAdapter(this, filterItems(mediaItems), this);
        recyclerView.setAdapter(adapter);
        noVideosView = findViewById(R.id.no_videos_messaging);

        // Shows the progress bar instead of the grid while the scan is still pending.
        updateLoadingState();

        findViewById(R.id.video_picker_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithSelection();
            }
        });

        findViewById(R.id.picker_contact_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactPage();
            }
        });

        addSampleItems();
        updateEmptyState();
    }

    /**
     * Inflates one tile per sample URL into the fixed samples row. idx ties each tile to the same
     * index in sampleUrls, samplePaths and the download arrays, so samplePaths needs at least as
     * many entries as sampleUrls.
     */
    private void addSampleItems() {
        ViewGroup samplesContainer = (ViewGroup) findViewById(R.id.picker_samples);
        for (int i = 0; i < MediaFiles.sampleUrls.length; ++i) {
            final int idx = i;
            final ViewGroup item = (ViewGroup)
                    LayoutInflater.from(this).inflate(R.layout.item_sample_grid,
                            samplesContainer, false);
            item.findViewById(R.id.video_picker_item_footer).setVisibility(View.GONE);
            samplesContainer.addView(item);

            // A sample already on disk hides its download badge; tapping it then toggles selection
            // instead of downloading.
            if (FileUtils.fileExists(MediaFiles.samplePaths[i])) {
                item.findViewById(R.id.picker_sample_download).setVisibility(View.GONE);
            }

            // Try to get thumb from url, need to replace the extension with jpg
            String thumbUrl = MediaFiles.sampleUrls[i].replace(".mp4", ".jpg");
            MediaUtils.loadThumbnail(
                    (ImageView) item.findViewById(R.id.video_picker_img),
                    thumbUrl);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSampleClicked(item, idx);
                }
            });

            item.findViewById(R.id.picker_sample_download_cancel).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelDownload(idx);
                        }
                    });
        }
    }

    /**
     * Items made here are marked 360, so they pass filterItems' 360-only filter.
     */
    private VideoPickerItem createItem(String path) {
        // Creation date and duration are read from the file through MediaUtils, and the
        // millisecond duration is narrowed to int.
        VideoPickerItem item = new VideoPickerItem(path);
        item.setIs360(true);
        item.setDate(MediaUtils.getCreationDate(this, path));
        item.setDuration((int) MediaUtils
                .getDurationMs(this, path));
        return item;
    }

    /**
     * The linear search by path lets repeated sample taps and reloads reuse an item already
     * listed, with its selected flag, instead of adding a second one.
     */
    private VideoPickerItem getOrAddItem(String path) {
        VideoPickerItem item = null;
        for (VideoPickerItem i : mediaItems) {
            if (i.getPath().equals(path)) {
                item = i;
                break;
            }
        }
        if (item == null) {
            item = createItem(path);
            mediaItems.add(item);
        }
        return item;
    }

    /**
     * Adds an item for each sample file present on disk. Missing files are skipped, and items
     * already listed are left unchanged.
     */
    private void addDownloadedSamples() {
        for (int i = 0; i < MediaFiles.samplePaths.length; ++i) {
            if (FileUtils.fileExists(MediaFiles.samplePaths[i])) {
                getOrAddItem(MediaFiles.samplePaths[i]);
            }
        }
    }

    /**
     * A downloaded, idle sample toggles its item's selection and check mark and reports it through
     * the same callbacks as the grid. A missing file starts a download if the network is up,
     * otherwise a toast appears. A tap during a running download does nothing.
     */
    private void onSampleClicked(ViewGroup item, int idx) {
        String path = MediaFiles.samplePaths[idx];
        boolean downloaded = FileUtils.fileExists(path);
        if (downloaded && !downloadFlags[idx].get()) {
            VideoPickerItem existingItem = getOrAddItem(path);
            boolean selected = !existingItem.isSelected();
            existingItem.setSelected(selected);
            item.findViewById(R.id.video_picker_check).setVisibility(
                    selected ? View.VISIBLE : View.GONE);
            if (!selected) {
                onItemDeselected(existingItem);
            } else {
                onItemSelected(existingItem);
            }
        } else if (!downloadFlags[idx].get()) {
            if (AppUtils.isNetworkConnected(this)) {
                startDownload(item, idx);
            } else {
                AppUtils.showToast(
                        getResources().getString(R.string.music_unavailable_internet),
                        true);
            }
        }
    }

    /**
     * Called from the download thread, so the view updates are posted to the UI thread.
     */
    private void showDownloadProgress(final ViewGroup item, final int downloaded,
                                      final int total) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The percent uses a long product because downloaded * 100 in int would overflow
                // above about 21 MB (2,147,483,647 / 100). E.g. 30,000,000 of 60,000,000 bytes
                // gives 50%.
                ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.picker_sample_progress);
                progressBar.setProgress(downloaded);
                progressBar.setMax(total);
                ((TextView) item.findViewById(R.id.picker_sample_percent)).setText(
                        (int) (downloaded * 100L / total) + "%");
                // Sizes are whole mebibytes by integer division: 5,767,168 bytes shows as 5, and a
                // 52,428,800-byte file as 50.
                int currentSize = downloaded / (1024 * 1024);
                int fileSize = total / (1024 * 1024);
                ((TextView) item.findViewById(R.id.picker_sample_bytes)).setText(
                        currentSize + "/" + fileSize + " M");
            }
        });
    }

    /**
     * Runs on the download thread, where the MediaStore insert happens. The UI thread then hides
     * the progress panel, adds the sample to mediaItems, and clears the thread slot and busy flag
     * so the tile reacts to taps again.
     */
    private void onDownloadSucceeded(final ViewGroup item, final int idx, final String path) {
        MediaUtils.insertIntoMediaStore(this, path,
                "v360_sample", "v360",
                MediaUtils.getDurationSeconds(this, path));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                item.findViewById(R.id.picker_sample_download_active).setVisibility(View.GONE);
                getOrAddItem(MediaFiles.samplePaths[idx]);
                downloadThreads[idx] = null;
                downloadFlags[idx].set(false);
            }
        });
    }

    /**
     * Must run on the UI thread. It restores the download icon, zeroes the bar and clears the busy
     * flag so the next tap can retry.
     */
    private void resetDownloadView(final ViewGroup item, final int idx) {
        item.findViewById(R.id.picker_sample_download_active).setVisibility(View.GONE);
        item.findViewById(R.id.picker_sample_download_icon).setVisibility(View.VISIBLE);
        ((ProgressBar) item.findViewById(R.id.picker_sample_progress)).setProgress(0);
        downloadFlags[idx].set(false);
    }

    /**
     * Deletes the partial file on the calling thread before the UI reset, so a later tap finds no
     * file and offers the download again. messageId picks the dialog text.
     */
    private void onDownloadFailed(final ViewGroup item, final int idx, final int messageId) {
        String path = MediaFiles.samplePaths[idx];
        FileUtils.deleteFile(path);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetDownloadView(item, idx);
                ConfirmDialogFragment.show(VideoPickerActivity.this,
                        false, R.drawable.ic_popup_oops,
                        R.string.general_error_title,
                        messageId, null);
            }
        });
    }

    /**
     * Only requests the stop. The worker notices the interrupt after its current read returns,
     * then deletes the file and resets the tile itself.
     */
    private void cancelDownload(int idx) {
        if (downloadThreads[idx] != null) {
            downloadThreads[idx].interrupt();
        }
    }

    private void resetAfterCancel(final ViewGroup item, final int idx) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetDownloadView(item, idx);
            }
        });
    }

    /**
     * Ignored while a download for idx is already running. The flag is set on the UI thread before
     * the worker starts, so a second tap cannot launch a second thread.
     */
    private void startDownload(final ViewGroup item, final int idx) {
        final String url = MediaFiles.sampleUrls[idx];
        final String path = MediaFiles.samplePaths[idx];
        if (!downloadFlags[idx].get()) {
            downloadFlags[idx].set(true);
            item.findViewById(R.id.picker_sample_download_icon).setVisibility(View.GONE);
            item.findViewById(R.id.picker_sample_download_active).setVisibility(View.VISIBLE);
            // The returned Thread is stored so cancelDownload and cancelAllDownloads can interrupt
            // it.
            downloadThreads[idx] = AppUtils.runInBackground(new Runnable() {
                private void closeStreams(InputStream in, OutputStream out) {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }

                // Used only after an interrupt. It closes both streams, deletes the partial file
                // and resets the tile without an error dialog.
                private void abortDownload(InputStream in, OutputStream out, File file) {
                    closeStreams(in, out);
                    file.delete();
                    resetAfterCancel(item, idx);
                }

                @Override
                public void run() {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        URL url2 = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
                        in = conn.getInputStream();
                        if (conn != null) {
                            // getContentLength returns -1 when the server sends no length. Then
                            // the space check below passes and progress is posted only once, at
                            // the start.
                            int fileLen = conn.getContentLength();
                            File file = new File(path);
                            File parent = file.getParentFile();
                            // A missing parent directory is created. If that fails, or free space
                            // is below the announced length, the download ends through
                            // onDownloadFailed, which also deletes any file at the path.
                            if (!parent.exists() && !parent.mkdirs()) {
                                // Failed to create parent dir
                                closeStreams(in, null);
                                onDownloadFailed(item, idx, R.string.failed_to_save);
                                return;
                            }
                            StatFs stat = new StatFs(parent.getAbsolutePath());
                            if (stat.getAvailableBytes() < fileLen) {
                                // Not enough space
                                closeStreams(in, null);
                                onDownloadFailed(item, idx, R.string.no_space_left_text);
                                return;
                            }
                            out = new FileOutputStream(file);

                            byte[] buffer = new byte[1024];
                            // Posts an initial zero so the bar and labels get the total before the
                            // first chunk arrives.
                            showDownloadProgress(item, 0, fileLen);
                            if (in != null) {
                                int bytesRead;
                                int downloaded = 0;
                                int lastUpdate = 0;
                                // Reads 1 KB at a time; read returns -1 at end of stream, which
                                // ends the loop.
                                while ((bytesRead = in.read(buffer)) > 0) {
                                    out.write(buffer, 0, bytesRead);
                                    downloaded += bytesRead;
                                    // Report progress about every 1% of the file
                                    if (fileLen > 0 && (downloaded - lastUpdate >= fileLen / 100 || downloaded == fileLen)) {
                                        // The threshold is fileLen / 100 bytes. E.g. a
                                        // 50,000,000-byte file updates about every 500,000 bytes,
                                        // or roughly 489 reads, plus once at exactly the end.
                                        // Files under 100 bytes update on every chunk.
                                        showDownloadProgress(item, downloaded, fileLen);
                                        lastUpdate = downloaded;
                                    }
                                    // Thread.interrupted clears the interrupt flag as it checks
                                    // it. Because it is polled once per chunk, a cancel takes
                                    // effect between reads.
                                    if (Thread.interrupted()) {
                                        // Interrupt it
                                        abortDownload(in, out, file);
                                        return;
                                    }
                                }
                            }
                            onDownloadSucceeded(item, idx, path);
                        }
                    } catch (SocketException se) {
                        // Socket errors get a network-specific message, and any other failure gets
                        // the generic save message. Either way onDownloadFailed deletes the
                        // partial file.
                        se.printStackTrace();
                        onDownloadFailed(item, idx, R.string.failed_to_save_network_error);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onDownloadFailed(item, idx, R.string.failed_to_save);
                    } finally {
                        // The finally block closes the streams on every exit, including the early
                        // returns above.
                        closeStreams(in, out);
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video_picker, menu);
        this.menu = menu;
        // The 360 switch lives in this menu item's action view, and its changes drive
        // setShow360Only.
        menu.findItem(R.id.checkable_menu).setActionView(R.layout.layout_toggle);
        Switch toggle360 = (Switch) menu.findItem(R.id.checkable_menu).getActionView()
                .findViewById(R.id.toggle_360);
        toggle360.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setShow360Only(isChecked);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation goes through onBackPressed, so it gives the same result and next screen as
        // the back key. Every item is reported as handled.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Shared by grid taps through the adapter and by sample-tile taps in onSampleClicked.
     */
    @Override
    public void onItemSelected(VideoPickerItem item) {
        ++selectedCount;
        updateSelectionFooter();
    }

    @Override
    public void onItemDeselected(VideoPickerItem item) {
        --selectedCount;
        updateSelectionFooter();
    }

    @Override
    public void onMediaStoreScanned() {
    }

    /**
     * The work is posted to the main thread. reloadMedia runs before loading is cleared, so its
     * own updateEmptyState call does nothing and the empty state is decided once below with the
     * loaded list.
     */
    @Override
    public void onScanFinished() {
        AppUtils.runOnMainThread(this, new Runnable() {
            @Override
            public void run() {
                reloadMedia(true);
                loading.set(false);
                updateLoadingState();
                updateEmptyState();
            }
        });
    }

    private void setViewVisibility(View view, int visibility) {
        if (view != null) view.setVisibility(visibility);
    }

    /**
     * Does nothing while loading. When the 360 filter is on and filterItems found nothing beyond
     * the samples, the no-videos message replaces the grid. With the filter off, the grid is shown
     * even if it is empty.
     */
    private void updateEmptyState() {
        if (!loading.get()) {
            if (show360Only && !hasExtraItems) {
                setViewVisibility(recyclerView, View.GONE);
                setViewVisibility(noVideosView, View.VISIBLE);
            } else if (!loading.get()) {
                setViewVisibility(recyclerView, View.VISIBLE);
                setViewVisibility(noVideosView, View.GONE);
            }
        }
    }

    /**
     * refreshAdapter must run first because it recomputes hasExtraItems through filterItems, and
     * updateEmptyState reads that value.
     */
    private void setShow360Only(boolean isChecked) {
        show360Only = isChecked;
        refreshAdapter();
        updateEmptyState();
    }

    /**
     * Returns a new list of 360 items when the filter is on, otherwise the input list itself. As a
     * side effect, hasExtraItems becomes true when any 360 item exists, unless the filtered result
     * holds only samples.
     */
    private List<VideoPickerItem> filterItems(List<VideoPickerItem> items) {
        List<VideoPickerItem> filtered = items;
        if (show360Only) {
            filtered = new ArrayList<>();
            for (VideoPickerItem i : items) {
                if (i.is360()) {
                    filtered.add(i);
                }
            }
        }

        // Detect the existence of 360 videos
        if (!hasExtraItems) {
            for (VideoPickerItem i : items) {
                if (i.is360()) {
                    hasExtraItems = true;
                    break;
                }
            }
        }

        int itemsSize = filtered.size();
        // E.g. with two samples, if filtered holds just those two sample paths or is empty,
        // allSamples stays true and hasExtraItems is cleared. The no-videos message then appears
        // even though samples are downloaded.
        if (itemsSize <= MediaFiles.sampleUrls.length) {
            // We have only sample items, so let's double-check
            boolean allSamples = true;
            for (VideoPickerItem i : filtered) {
                if (!MediaFiles.isSamplePath(i.getPath())) {
                    allSamples = false;
                    break;
                }
            }

            // If only sample items are listed, show the no videos message.
            if (allSamples) {
                hasExtraItems = false;
            }
        }

        return filtered;
    }

    /**
     * Rebuilds the filtered list and redraws the whole grid. Before initViews has made the
     * adapter, it only logs a warning.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            List<VideoPickerItem> filtered = filterItems(mediaItems);
            adapter.setItems(filtered);
            adapter.notifyDataSetChanged();
        } else {
            Log.w(TAG, "adapter is null");
        }
    }

    /**
     * If the scanner has finished, its list is copied now and loading ends. Otherwise this
     * activity becomes its listener and waits for onScanFinished. With no scanner, loading stays
     * true and the progress bar stays up.
     */
    private void loadMediaSource() {
        VideoStorageScanner videoManager = ApplicationV360.getVideoManager();
        if (videoManager != null) {
            if (videoManager.getReady().get()) {
                // Use existing data
                reloadMedia(false);
                loading.set(false);
            } else {
                // Start scanning
                videoManager.setListener(this);
                loading.set(true);
            }
        }
        // Clears selection on every listed item, including items taken from the scanner, so the
        // picker starts with nothing selected.
        resetSelectionState();
    }

    private void resetSelectionState() {
        for (VideoPickerItem item : mediaItems) {
            item.setSelected(false);
        }
        selectedCount = 0;
    }

    private void updateLoadingState() {
        if (loading.get()) {
            loadingBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            loadingBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces mediaItems with the scanner's current list and carries selection over only for
     * sample items; other items keep whatever flag the scanner's objects hold. Downloaded samples
     * are added back afterwards. The adapter is refreshed only when refresh is true, and on the
     * onCreate path it does not exist yet.
     */
    private void reloadMedia(boolean refresh) {
        VideoStorageScanner videoManager = ApplicationV360.getVideoManager();
        if (videoManager != null) {
            List<VideoPickerItem> previous = new ArrayList<>(mediaItems);
            mediaItems.clear();
            mediaItems.addAll(videoManager.getVideos());
            for (VideoPickerItem old : previous) {
                if (old.isSelected() && MediaFiles.isSamplePath(old.getPath())) {
                    getOrAddItem(old.getPath()).setSelected(true);
                }
            }
            addDownloadedSamples();
            if (refresh && adapter != null) {
                List<VideoPickerItem> filtered = filterItems(mediaItems);
                adapter.setItems(filtered);
                adapter.notifyDataSetChanged();
            }
            updateEmptyState();
        }
    }

    /**
     * Works in dp to find the largest column count whose items and gaps fit the screen width. E.g.
     * on a 360 dp screen with 100 dp items and 8 dp spacing, 2 columns need 224, 3 need 332 and 4
     * need 440 > 360, giving 3 columns. A narrower screen still gets one column.
     */
    private void setupGridLayout() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float w = displayMetrics.widthPixels / displayMetrics.density;
        int itemSize = (int) getResources()
                .getDimension(R.dimen.video_picker_item_size);
        // The compound division truncates the dp size to int.
        itemSize /= displayMetrics.density;
        int spacing = (int) getResources()
                .getDimension(R.dimen.video_picker_item_spacing);
        int spacingDp = (int) (spacing / displayMetrics.density);

        int columns = 1;
        boolean done = false;
        while (!done) {
            if ((columns + 1) * (itemSize + spacingDp) + spacingDp > w) {
                done = true;
            } else {
                columns++;
            }
        }
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
        // The decoration gets spacing in pixels, the unit of item offsets, not the dp value used
        // for counting columns.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(columns, spacing, true));
    }

    /**
     * The label always updates, but the footer animates only when the count crosses between zero
     * and nonzero. A running animation is ended first, so its end state and listeners apply before
     * the new one starts.
     */
    private void updateSelectionFooter() {
        String s = getResources().getString(R.string.add) + " (" + selectedCount + ")";
        selectionText.setText(s);

        Animator anim = null;
        if (selectedCount > 0
                && selectionFooter.getVisibility() == View.GONE) {
            anim = createFooterAnimator(true);
        } else if (selectedCount <= 0
                && selectionFooter.getVisibility() == View.VISIBLE) {
            anim = createFooterAnimator(false);
        }
        if (anim != null) {
            if (footerAnimator != null && footerAnimator.isRunning()) {
                footerAnimator.end();
            }
            footerAnimator = anim;
            footerAnimator.start();
        }
    }

    /**
     * Started without a calling activity, the picker sends the selection forward to MainActivity;
     * otherwise it returns the selection to the caller with RESULT_OK. Both carry the same extras.
     */
    private void finishWithSelection() {
        Intent resultIntent;
        if (getCallingActivity() == null) {
            resultIntent = new Intent(this, MainActivity.class);
        } else {
            resultIntent = new Intent();
        }

        Bundle bundle = new Bundle();
        if (mediaItems != null) {
            ArrayList<String> selected = collectSelectedPaths();
            bundle.putStringArrayList("selected_medias", selected);
        }
        bundle.putInt("media_type", 2);
        resultIntent.putExtras(bundle);

        if (getCallingActivity() == null) {
            startActivity(resultIntent);
        } else {
            setResult(Activity.RESULT_OK, resultIntent);
        }
        finish();
    }

    private void openContactPage() {
        AppUtils.openFacebookPage(this);
    }

    /**
     * Walks the full mediaItems rather than the adapter's list. It keeps selected items and drops
     * non-360 ones while the 360 filter is on, so selections the filter hides are not returned.
     */
    private ArrayList<String> collectSelectedPaths() {
        ArrayList<String> selected = new ArrayList<>();
        for (VideoPickerItem item : mediaItems) {

            if (!item.isSelected()) {
                continue;
            }
            if (show360Only && !item.is360()) {
                continue;
            }
            selected.add(item.getPath());
        }
        return selected;
    }

    /**
     * Slides the footer to translationY 0 to show it, or down by its measured height to hide it.
     * The ViewAnimations listener handles the footer's visibility for the chosen direction.
     */
    private Animator createFooterAnimator(boolean appear) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(selectionFooter, "translationY",
                appear ? 0 : selectionFooter.getMeasuredHeight());
        anim.addListener(ViewAnimations.createVisibilityListener(selectionFooter, appear));
        anim.setDuration(getResources().getInteger(R.integer.animation_duration_medium));
        return anim;
    }

    /**
     * Interrupts every running sample download. Each worker then deletes its partial file and
     * resets its tile.
     */
    public void cancelAllDownloads() {
        for (Thread t : downloadThreads) {
            if (t != null) {
                t.interrupt();
            }
        }
    }

    /**
     * Mirrors finishWithSelection: a standalone launch moves on to NoVideoActivity, and a launch
     * for result returns RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (getCallingActivity() == null) {
            startActivity(new Intent(this, NoVideoActivity.class));
        } else {
            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
        }
        finish();
    }

    @Override
    public void onDestroy() {
        if (footerAnimator != null && footerAnimator.isRunning()) {
            footerAnimator.cancel();
        }
        // Running downloads are interrupted here so their threads stop writing once the screen is
        // gone.
        cancelAllDownloads();
        super.onDestroy();
    }
}
