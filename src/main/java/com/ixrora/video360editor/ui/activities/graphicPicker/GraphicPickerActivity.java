/*
 * Lets the user pick videos or photos from device storage, plus a fixed set of downloadable sample
 * videos, and hands the selection on. The picked list goes back to the caller as a result, or to a
 * newly started MainActivity. onCreate sets up the per-sample download state, adds samples already
 * on disk and reads the media type. It then hooks into the shared storage scanner and builds the
 * views. When the scanner reports images done, the activity reloads allItems from it and
 * re-filters them into the adapter. photoMode, set by the intent or the tabs, decides which items
 * filterItems keeps and which of the two selection lists counts. Each sample download runs on its
 * own thread, tracked by index in downloadActive and downloadThreads, and posts its UI changes
 * back with runOnUiThread.
 */
package com.ixrora.video360editor.ui.activities.graphicPicker;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import com.ixrora.video360editor.config.ConfigFile;
import com.ixrora.video360editor.media.GraphicStorageScanner;
import com.ixrora.video360editor.model.Video;
import com.ixrora.video360editor.ui.PopupManager;
import com.ixrora.video360editor.ui.activities.NoVideoActivity;
import com.ixrora.video360editor.ui.activities.capture.CaptureActivity;
import com.ixrora.video360editor.ui.activities.main.MainActivity;
import com.ixrora.video360editor.ui.activities.settings.SettingsActivity;
import com.ixrora.video360editor.utils.UtilsAnalytics;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsAnimation;
import com.ixrora.video360editor.utils.UtilsFile;
import com.ixrora.video360editor.utils.UtilsMedia;
import com.ixrora.videoencoder.VideoEncoder;
import com.crashlytics.android.Crashlytics;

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

import jp.wasabeef.recyclerview.animators.FadeInUpAnimator;

public class GraphicPickerActivity extends AppCompatActivity implements View.OnClickListener, GraphicStorageScanner.Listener, GraphicPickerAdapter.Delegate,
        InvalidGraphicDialogFragment.Delegate {

    /**
     * Request code for the settings screen; onActivityResult matches it to jump straight to
     * capture once a camera is available.
     */
    private static final int REQUEST_VISIT_SETTINGS = 100;

    private TextView selectionText;
    private View noVideosView;
    private View footerView;
    private ProgressBar loadingProgress;
    private RecyclerView recyclerView;
    private GraphicPickerAdapter adapter;

    /**
     * Starts true in onCreate and becomes false only when the scanner has finished images, either
     * already in initScanner or later in onImagesScanned. Until then the spinner shows and
     * updateEmptyState changes nothing.
     */
    private AtomicBoolean scanning;

    /**
     * Every known item: samples present on disk, scanned items and finished sample downloads.
     * reloadItems replaces its contents with the scanner's items, and filterItems derives what the
     * grid shows from it.
     */
    private ArrayList<GraphicPickerItem> allItems;
    /**
     * Selections are kept per type and survive tab switches; getSelectedList and getSelectedCount
     * pick the list that matches photoMode.
     */
    private ArrayList<GraphicPickerItem> selectedVideos;
    private ArrayList<GraphicPickerItem> selectedPhotos;


    /**
     * Starts true, so only 360 items are listed until the menu switch changes it through
     * setShow360.
     */
    private boolean show360 = true;
    /**
     * Written only as a side effect of filterItems and read by updateEmptyState, so a filter pass
     * must run before the empty state is judged.
     */
    private boolean hasEditableItems = false;
    private boolean photoMode = false;
    private View captureButton;
    private int mediaType;
    /**
     * One flag per sample, at the same index as ConfigFile.SAMPLE_URLS and SAMPLE_PATHS. It is set
     * before the worker thread starts, so repeated clicks cannot begin a second download of the
     * same sample.
     */
    private AtomicBoolean[] downloadActive;
    /**
     * Worker thread per sample index, kept so cancelDownload and interruptDownloads can interrupt
     * it; onDownloadFinished sets the slot back to null.
     */
    private Thread[] downloadThreads;
    /**
     * The most recent footer slide, kept so a new slide can end it first and onDestroy can cancel
     * it.
     */
    private Animator footerAnimator;
    /**
     * Running total across both selection lists, raised and lowered by the selection callbacks;
     * resetSelection uses it to tell updateFooter how many items were just cleared.
     */
    int selectedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allItems = new ArrayList<>();

        selectedVideos = new ArrayList<>();
        selectedPhotos = new ArrayList<>();
        scanning = new AtomicBoolean(true);
        mediaType = 0;

        // Arrays sized to the sample list and filled before addSampleItems and setupSampleViews
        // index into them.
        downloadActive = new AtomicBoolean[ConfigFile.SAMPLE_URLS.length];
        downloadThreads = new Thread[ConfigFile.SAMPLE_URLS.length];
        for (int i = 0; i < downloadActive.length; i++) {
            downloadActive[i] = new AtomicBoolean(false);
            downloadThreads[i] = null;
        }

        // Samples already on disk enter allItems before the first filter pass. Views come last so
        // the adapter and tabs see photoMode and the scan state. Before setupViews, updateFooter
        // does nothing because selectionText is still null.
        addSampleItems();

        // Initialise the page according to how we were opened.
        readIntentExtras();

        // Get our details by scanning the device.
        initScanner();

        setupViews();
    }

    /**
     * getInt yields 0 when media_type is absent; only the value 4 turns on photo mode, and any
     * other value leaves video mode.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mediaType = extras.getInt("media_type");
        }

        if (mediaType == 4) {
            photoMode = true;
        }
    }

    private void setupViews() {
        setContentView(R.layout.activity_picker_video);

        Toolbar toolbar = findViewById(R.id.video_picker_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.b(true);
            actionBar.a(true);
            actionBar.a("");
        }

        footerView = findViewById(R.id.video_selection_footer);
        selectionText = findViewById(R.id.video_selection_text);
        captureButton = findViewById(R.id.capture_button);
        captureButton.setOnClickListener(this);
        // Count and increment are both 0 here, so no slide is started; this only sets the label
        // and the capture button visibility.
        updateFooter(0);
        loadingProgress = findViewById(R.id.video_piker_loading);

        recyclerView = findViewById(R.id.rv_video_picker);
        // Index 0 is the column count and index 1 the even gap in pixels.
        final int[] gridSizes = computeGridSizes();
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, gridSizes[0]);
        recyclerView.setLayoutManager(layoutManager);

        int minSpacing = gridSizes[1];
        // The footer height is added to the bottom padding so the last row can scroll clear of the
        // footer.
        int bottomPadding = minSpacing + getResources().getDimensionPixelSize(R.dimen.picker_footer_height);
        recyclerView.setPaddingRelative(0, 0, minSpacing, bottomPadding);
        recyclerView.setItemAnimator(new FadeInUpAnimator());

        // This first filter pass also sets hasEditableItems, which updateEmptyState reads at the
        // end of this method.
        adapter = new GraphicPickerAdapter(this, filterItems(allItems), minSpacing, this);
        recyclerView.setAdapter(adapter);
        noVideosView = findViewById(R.id.no_videos_messaging);
        updateLoadingVisibility();

        findViewById(R.id.video_picker_confirm).setOnClickListener(this);
        findViewById(R.id.picker_contact_button).setOnClickListener(this);

        // Tabs appear only when the device SDK level is at least the encoder's version code;
        // otherwise the tab layout is hidden, but its listener is still attached.
        boolean showTabs = Build.VERSION.SDK_INT >= VideoEncoder.getVersionCode();
        TabLayout tabLayout = findViewById(R.id.picker_tab_layout);

        final TabLayout.Tab tabPhoto = tabLayout.getTabAt(0);
        CharSequence photoTitle = tabPhoto != null ? tabPhoto.d() : null;
        // The tab at this index switches to photos. If tab 0 is titled with the photos string, the
        // index is 0, so tab 0 gives photos and tab 1 gives videos. Any other title, or a missing
        // tab, makes it 1.
        final int selectedTabIndex = !(photoTitle != null && photoTitle.equals(getResources().getString(R.string.tab_photos))) ? 1 : 0;

        // Only the first override has a body; it sends the chosen tab's position to photo or video
        // mode. The other two are empty.
        tabLayout.a(new TabLayout.OnTabSelectedListener() {
            @Override
            public void a(TabLayout.Tab tab) {
                if (tab.getPosition() == selectedTabIndex) {
                    switchToPhotoTab();
                } else {
                    switchToVideoTab();
                }
            }

            @Override
            public void b(TabLayout.Tab tab) {

            }

            @Override
            public void c(TabLayout.Tab tab) {

            }
        });



        if (!showTabs){
            tabLayout.setVisibility(View.GONE);
        }

        setupSampleViews();

        updateEmptyState();
    }

    /**
     * Inflates one tile per sample URL. The download icon is hidden when the file already sits at
     * its SAMPLE_PATHS entry. The thumbnail is loaded from the same URL with .mp4 swapped for
     * .jpg, so clip.mp4 loads clip.jpg.
     */
    private void setupSampleViews() {
        ViewGroup videoPickerGroup = findViewById(R.id.picker_samples);

        for (int i = 0; i < ConfigFile.SAMPLE_URLS.length; i++) {

            final ViewGroup sample = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.item_sample_grid, videoPickerGroup, false);
            // Final copy of the loop index for the click listeners below.
            final int index = i;
            sample.findViewById(R.id.video_picker_item_footer).setVisibility(View.GONE);
            videoPickerGroup.addView(sample);
            if (UtilsFile.exists(ConfigFile.SAMPLE_PATHS[i])) {
                sample.findViewById(R.id.picker_sample_download).setVisibility(View.GONE);
            }

            ImageView image = sample.findViewById(R.id.video_picker_img);
            UtilsMedia.loadThumbnail(image, ConfigFile.SAMPLE_URLS[index].replace(".mp4", ".jpg"));

            sample.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSampleClicked(sample, index);
                }
            });
            sample.findViewById(R.id.picker_sample_download_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelDownload(index);
                }
            });
        }
    }

    /**
     * Reads metadata and duration from the file at path, so the file must exist; the new item
     * starts highlighted.
     */
    private GraphicPickerItem createItem(String path){
        Video video = new Video(path);
        video.setMetadata(UtilsMedia.readMetadata(this, path));
        video.setDuration((int)UtilsMedia.getDuration(this, path));

        GraphicPickerItem item = new GraphicPickerItem(video);
        item.setHighlighted(true);
        return item;
    }

    /**
     * Linear search by exact path string. A repeat call for the same path returns the existing
     * item instead of adding a duplicate; a new item is appended to the end.
     */
    private GraphicPickerItem getOrAddItem(String path) {
        GraphicPickerItem item = null;
        for (GraphicPickerItem i : allItems) {
            if (i.getPath().equals(path)) {
                item = i;
                break;
            }
        }
        if (item == null) {
            item = createItem(path);
            allItems.add(item);
        }
        return item;
    }

    /**
     * Only samples already on disk are added here; the others join allItems when their download
     * finishes.
     */
    private void addSampleItems() {
        for (int i = 0; i < ConfigFile.SAMPLE_PATHS.length; i++) {
            if (UtilsFile.exists(ConfigFile.SAMPLE_PATHS[i])) {
                getOrAddItem(ConfigFile.SAMPLE_PATHS[i]);
            }
        }
    }

    /**
     * Both branches do nothing while a download for this index is running. With the file on disk,
     * the click toggles selection. Without it, the click starts a download if the network is up,
     * or shows a toast if not.
     */
    private void onSampleClicked(final ViewGroup sample, final int index) {
        String path = ConfigFile.SAMPLE_PATHS[index];
        boolean clicked = UtilsFile.exists(path);
        if (clicked) {
            if (!downloadActive[index].get()) {
                GraphicPickerItem item = getOrAddItem(path);
                // clicked is reused: it now means the tile was already checked. The check mark is
                // read before being flipped, so a visible mark leads to deselection.
                clicked = sample.findViewById(R.id.video_picker_check).getVisibility() == View.VISIBLE;
                sample.findViewById(R.id.video_picker_check).setVisibility(clicked ? View.GONE : View.VISIBLE);
                if (clicked) {
                    onItemDeselected(item);
                } else {
                    onItemSelected(item);
                }
            }
        } else {
            if (!downloadActive[index].get()) {
                if (UtilsAndroid.isNetworkAvailable(this)) {
                    startDownload(sample, index);
                } else {
                    UtilsAndroid.showToast(getResources().getString(R.string.music_unavailable_internet), true);
                }
            }
        }
    }

    /**
     * Called from the download thread and posted to the UI thread. The percentage is computed in
     * long so current * 100 cannot overflow int for large files. For example, 5,000,000 of
     * 20,000,000 bytes gives 25%. The size text uses integer division by 1048576, so 5,000,000
     * bytes shows as 4.
     */
    private void updateDownloadProgress(final ViewGroup sample, final int current, final int total) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar = sample.findViewById(R.id.picker_sample_progress);
                progressBar.setProgress(current);
                progressBar.setMax(total);
                String percentage = ((long) current * 100 / total) + "%";
                ((TextView) sample.findViewById(R.id.picker_sample_percent)).setText(percentage);
                ((TextView) sample.findViewById(R.id.picker_sample_bytes)).setText(getResources().getString(R.string.video_download_progress_text, current / 1048576, total / 1048576));
            }
        });
    }

    /**
     * Runs on the download thread. If the file is not on disk it logs to Crashlytics and returns.
     * Otherwise it registers the file as media and then, on the UI thread, hides the progress,
     * adds the item to allItems and frees the slot.
     */
    private void onDownloadFinished(final ViewGroup sample, final int index, final String path) {
        if (!new File(path).exists()) {
            Crashlytics.logException(new Throwable("Sample video still doesn't exist : " + path));
            return;
        }
        UtilsMedia.registerMedia(this, path, "v360_sample", "v360", UtilsMedia.getDuration(this, path));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sample.findViewById(R.id.picker_sample_download_active).setVisibility(View.GONE);
                getOrAddItem(ConfigFile.SAMPLE_PATHS[index]);
                downloadThreads[index] = null;
                downloadActive[index].set(false);
            }
        });

    }

    /**
     * Must run on the UI thread; it restores the download icon, zeroes the progress and clears the
     * flag so the next click can start again.
     */
    private void resetSampleView(ViewGroup sample, int index) {
        sample.findViewById(R.id.picker_sample_download_active).setVisibility(View.GONE);
        sample.findViewById(R.id.picker_sample_download_icon).setVisibility(View.VISIBLE);
        ((ProgressBar) sample.findViewById(R.id.picker_sample_progress)).setProgress(0);
        downloadActive[index].set(false);
    }

    /**
     * The partial file is deleted first so onSampleClicked will not treat a half-written file as a
     * downloaded sample. message is a string resource id for the popup.
     */
    private void onDownloadFailed(final ViewGroup sample, final int index, final int message) {
        UtilsFile.delete(ConfigFile.SAMPLE_PATHS[index]);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetSampleView(sample, index);
                PopupManager.showPopup(GraphicPickerActivity.this, null, false, R.drawable.ic_popup_oops, R.string.general_error_title, message, -1);
            }
        });
    }

    /**
     * Only interrupts the thread; the download loop checks for interruption after each chunk and
     * does its own cleanup through onDownloadCancelled.
     */
    private void cancelDownload(final int index) {
        if (downloadThreads[index] != null) {
            downloadThreads[index].interrupt();
        }
    }

    private void onDownloadCancelled(final ViewGroup sample, final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetSampleView(sample, index);
            }
        });
    }


    /**
     * The flag is set on the UI thread before the worker starts. The worker opens the connection,
     * makes the parent folder and checks free space. It then streams the body in 1024-byte chunks,
     * reporting progress and checking for interruption after each one. Finally it closes the
     * streams and calls onDownloadFinished. A SocketException reports a network error, any other
     * exception a generic save error, and finally closes everything and disconnects.
     */
    private void startDownload(final ViewGroup sample, final int index) {
        final String url = ConfigFile.SAMPLE_URLS[index];
        final String savePath = ConfigFile.SAMPLE_PATHS[index];
        if (!downloadActive[index].get()) {
            downloadActive[index].set(true);
            sample.findViewById(R.id.picker_sample_download_icon).setVisibility(View.GONE);
            sample.findViewById(R.id.picker_sample_download_active).setVisibility(View.VISIBLE);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    HttpURLConnection connection = null;

                    try {
                        URL resourceUrl = new URL(url);
                        connection = (HttpURLConnection) resourceUrl.openConnection();
                        if (connection == null) {
                            return;
                        }
                        inputStream = connection.getInputStream();
                        boolean init = false;
                        int max = 0;
                        byte[] buffer;

                        int read;
                        // Bytes per progress report, about 1% of the content length; 50,000,000
                        // bytes gives 500,000. An unknown length of -1 makes max -1, so the
                        // free-space test passes and the max > 0 guard below skips progress
                        // updates inside the loop.
                        int percentCalculator = connection.getContentLength() / 100;
                        max = connection.getContentLength();
                        File fileToSave = new File(savePath);
                        File parentFolder = fileToSave.getParentFile();
                        boolean parentExists = parentFolder.exists();
                        if (!parentExists) {
                            // mkdirs returns false when it cannot create the folder, which leads
                            // to the failed_to_save path below.
                            parentExists = parentFolder.mkdirs();
                        }
                        if (parentExists) {
                            // The whole declared length must fit in the free space of the target
                            // folder before the output file is opened.
                            long bytesAvailable = new StatFs(parentFolder.getAbsolutePath()).getAvailableBytes();
                            if (bytesAvailable >= max) {
                                outputStream = new FileOutputStream(fileToSave);
                            } else {
                                onDownloadFailed(sample, index, R.string.no_space_left_text);
                                return;
                            }
                        } else {
                            onDownloadFailed(sample, index, R.string.failed_to_save);
                            return;
                        }
                        buffer = new byte[1024];
                        updateDownloadProgress(sample, 0, max);
                        int bytesRead = 0, lastReported = 0;
                        if (inputStream != null) {
                            // The loop stops when read returns -1 at end of stream, or 0.
                            while ((read = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, read);
                                bytesRead += read;
                                // Progress is reported once at least percentCalculator bytes have
                                // arrived since the last report, or when the exact total is
                                // reached. With max 50,000,000 that is roughly every 500,000 bytes
                                // plus a final 50,000,000.
                                if (max > 0 && (bytesRead - lastReported >= percentCalculator || bytesRead == max)) {
                                    updateDownloadProgress(sample, bytesRead, max);
                                    lastReported = bytesRead;

                                }
                                // Thread.interrupted also clears the interrupt flag. On cancel the
                                // streams are closed and the partial file deleted before the view
                                // is reset; the finally block still runs and disconnects.
                                if (Thread.interrupted()) {
                                    try {
                                        if (inputStream != null) {
                                            inputStream.close();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    try {
                                        if (outputStream != null) {
                                            outputStream.close();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    fileToSave.delete();
                                    onDownloadCancelled(sample, index);
                                    return;
                                }
                            }
                            // init becomes true only after a full read, so onDownloadFinished is
                            // skipped when the connection gave no input stream.
                            init = true;
                        }
                        // Closing before onDownloadFinished means the file is complete on disk
                        // when it is checked and registered.
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (init) {
                            onDownloadFinished(sample, index, savePath);
                        }
                    } catch (SocketException ex) {
                        ex.printStackTrace();
                        onDownloadFailed(sample, index, R.string.failed_to_save_network_error);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        onDownloadFailed(sample, index, R.string.failed_to_save);
                    } finally {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            };
            // The thread is stored for cancelDownload and interruptDownloads.
            downloadThreads[index] = UtilsAndroid.startThread(runnable);
        }
    }

    /**
     * The toggle in the menu's action view drives the 360 filter through setShow360.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video_picker, menu);

        menu.findItem(R.id.checkable_menu).setActionView(R.layout.layout_toggle);
        Switch toggle = menu.findItem(R.id.checkable_menu).getActionView().findViewById(R.id.toggle_360);

        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setShow360(isChecked);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The home arrow goes through onBackPressed, so it follows the same caller-or-not logic; true
     * is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * The item goes to the list for its type. The increment of 1 lets updateFooter work out the
     * previous count and decide whether the footer should slide in.
     */
    @Override
    public void onItemSelected(GraphicPickerItem item) {
        if (item.isVideo()) {
            selectedVideos.add(item);
        } else {
            selectedPhotos.add(item);
        }
        selectedCount++;
        updateFooter(1);
    }

    @Override
    public void onItemDeselected(GraphicPickerItem item) {
        if (item.isVideo()) {
            selectedVideos.remove(item);
        } else {
            selectedPhotos.remove(item);
        }
        selectedCount--;
        updateFooter(-1);
    }

    /**
     * The picked item is not used; only the invalid-items warning dialog is shown, tagged errdia.
     */
    @Override
    public void onItemPicked(GraphicPickerItem item) {
        PopupManager.showDialog(this, "errdia", false, R.drawable.ic_popup_warning, R.string.dialog_invalid_items_title, R.string.invalid_items_notice);

    }

    /**
     * The scanner callback may arrive off the main thread, so view work is moved there. scanning
     * is cleared first so the spinner hides and reloadItems' empty-state check sees the scan as
     * done. reload is true because the adapter exists by now.
     */
    @Override
    public void onImagesScanned() {
        UtilsAndroid.runOnMainThread(this, new Runnable() {
            @Override
            public void run() {
                scanning.set(false);
                updateLoadingVisibility();
                reloadItems(true);
            }
        });
    }

    /**
     * Left empty; only the images-scanned callback drives this screen.
     */
    @Override
    public void onVideosScanned() {

    }

    /**
     * Null-safe, so it works before setupViews, and it skips setting a visibility the view already
     * has.
     */
    private void setViewVisibility(View v, int visibility) {
        if (v != null && v.getVisibility() != visibility) {
            v.setVisibility(visibility);
        }
    }

    /**
     * Shows the appropriate empty state for the current item list.
     */
    private void updateEmptyState() {
        // The empty message needs four things: the scan is done, video mode is on, the 360 filter
        // is on, and there are no 360 videos of the user's own. While scanning, neither branch
        // runs and the views are left as they are.
        if (!scanning.get() && !photoMode && show360 && !hasEditableItems) {
            // No 360 videos of the user's own to show, so show the empty message instead of the grid.
            setViewVisibility(recyclerView, View.GONE);
            setViewVisibility(noVideosView, View.VISIBLE);
            UtilsAnalytics.markSamplesSeen();

        } else if (!scanning.get()) {
            setViewVisibility(recyclerView, View.VISIBLE);
            setViewVisibility(noVideosView, View.GONE);
        }
    }

    /**
     * filterItems inside refreshAdapter updates hasEditableItems before updateEmptyState reads it.
     */
    private void setShow360(boolean show) {
        show360 = show;

        UtilsAnalytics.logToggled360Filter();
        refreshAdapter();
        updateEmptyState();
    }

    /**
     * An item is kept when its type fits the mode, videos in video mode and non-videos in photo
     * mode, and when the 360 filter is off or the item is 360. In video mode with the filter on, a
     * 360 video is kept while a flat video or a photo is dropped. hasEditableItems is set from the
     * full unfiltered list.
     */
    private List<GraphicPickerItem> filterItems(List<GraphicPickerItem> unfiltered) {
        List<GraphicPickerItem> matching = new ArrayList<>();
        for (GraphicPickerItem item : unfiltered) {
            if (item.isVideo() && item.is360()) {
                hasEditableItems = true;
            }
            if ((photoMode && item.isVideo()) || (!photoMode && !item.isVideo())) {
                // Setting item to null marks it as excluded for the check below without a second
                // condition.
                item = null;
            }

            if (item != null && (!show360 || item.is360())) {
                matching.add(item);
            }
        }
        if (!photoMode) {
            // If only sample videos match, there are no editable videos of the user's own.
            if (matching.size() <= ConfigFile.SAMPLE_URLS.length) {
                boolean allSamples = true;
                for (GraphicPickerItem item : matching) {
                    if (!ConfigFile.isSample(item.getPath())) {
                        allSamples = false;
                        break;
                    }
                }

                if (allSamples) {
                    hasEditableItems = false;
                }
            }
        }

        // Counts 360 items in the full list that are neither samples nor app videos and logs the
        // count, only when analytics allows the prompt.
        if (UtilsAnalytics.canShowOwnVideosPrompt()) {
            int ownVideos = 0;
            for (GraphicPickerItem item : unfiltered) {
                if (item.is360() && !ConfigFile.isSample(item.getPath()) && !ConfigFile.isAppVideo(item.getPath())) {
                    ownVideos++;
                }
            }
            UtilsAnalytics.logOwnVideoCount(ownVideos);
        }

        return matching;
    }

    private void refreshAdapter() {
        // Re-filter the items and hand them to the adapter.
        if (adapter != null) {
            updateAdapter(filterItems(allItems));
        } else {
            Log.w("GraphicPickerActivity", "adapter is null");
        }
    }


    /**
     * replaceItems is used while the grid is visible and setItems otherwise; the choice rests only
     * on the grid's visibility.
     */
    private void updateAdapter(List<GraphicPickerItem> items) {
        if (adapter != null) {
            if (recyclerView.getVisibility() == View.VISIBLE) {
                adapter.replaceItems(items);
            } else {
                adapter.setItems(items);
            }
        }
    }

    /**
     * If the shared scanner has already finished, items load at once with reload false because the
     * adapter does not exist yet. Otherwise this activity becomes its listener. With no scanner,
     * scanning stays true from onCreate and the spinner keeps showing.
     */
    private void initScanner() {
        GraphicStorageScanner scanner = ApplicationV360.getGraphicStorageScanner();
        if (scanner != null) {
            if (scanner.getImagesScanned().get()) {
                reloadItems(false);
                scanning.set(false);
            } else {
                scanner.setListener(this);
                scanning.set(true);
            }
        }
        resetSelection();
    }

    /**
     * Clears the selection of all items and updates the footer.
     */
    private void resetSelection() {
        // Passing minus the running count makes updateFooter see the previous count as the current
        // count plus selectedCount, so a footer that was showing slides out.
        for (GraphicPickerItem item : allItems) {
            item.setSelected(false);
        }
        selectedVideos.clear();
        selectedPhotos.clear();
        updateFooter(-selectedCount);
    }

    private void updateLoadingVisibility() {
        if (scanning.get()) {
            loadingProgress.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            loadingProgress.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces allItems with the scanner's items. reload also pushes the filtered list to the
     * adapter. updateEmptyState runs either way and stays null-safe before the views exist.
     */
    private void reloadItems(boolean reload) {
        GraphicStorageScanner scanner = ApplicationV360.getGraphicStorageScanner();
        if (scanner != null) {
            allItems.clear();
            allItems.addAll(scanner.getItems());
            if (reload && adapter != null) {
                // Adapter can be null if the screen hasn't been shown yet.
                adapter.setItems(filterItems(allItems));
                adapter.notifyDataSetChanged();
            }
            updateEmptyState();
        }
    }


    /**
     * Columns are as many item-plus-gap slots as fit after one leading gap, and the leftover width
     * is split over columns plus one gaps. With a width of 1080, item 300 and gap 20: floor(1060 /
     * 320) = 3 columns, then (1080 - 900) / 4 = 45 pixels. The int cast comes before the division,
     * so the division is integer.
     */
    private int[] computeGridSizes() {

        float realscreenWidth = (float) getResources().getDisplayMetrics().widthPixels;
        float itemTotalWidth = getResources().getDimension(R.dimen.video_picker_item_size);
        float minSpacing = getResources().getDimension(R.dimen.video_picker_item_min_spacing);

        int numCols = (int) Math.floor((realscreenWidth - minSpacing) / (itemTotalWidth + minSpacing));
        int spacing = (int) (realscreenWidth - (numCols * itemTotalWidth)) / (numCols + 1);

        return new int[]{numCols, spacing};
    }

    private int getSelectedCount() {
        if (photoMode) {
            return selectedPhotos.size();
        } else {
            return selectedVideos.size();
        }
    }

    /**
     * increment is the change in the visible count since the last call, so prevCount = count -
     * increment. The footer animates only when the count crosses zero: count 1 with increment 1
     * gives prev 0 and a slide in, while count 3 with increment 1 does nothing. A running slide is
     * ended first so its final state applies before the new one starts.
     */
    private void updateFooter(int increment) {
        if (selectionText != null) {
            int count = getSelectedCount();
            selectionText.setText(getResources().getString(R.string.add_with_count, count));
            int prevCount = count - increment;
            Animator header = null;
            if (count > 0 && prevCount <= 0) {
                //footeraddvisible
                header = createFooterAnimator(true);

            } else if (count <= 0 && prevCount > 0) {
                //footeraddinvisible
                header = createFooterAnimator(false);
            }


            if (header != null) {
                if (footerAnimator != null) {
                    if (footerAnimator.isRunning()) {
                        footerAnimator.end();
                    }
                }
                footerAnimator = header;
                footerAnimator.start();
            }

            // Only show the capture button if we have no selected items.
            // Capture button is not visible in photo mode or if capture is unavailable
            captureButton.setVisibility(!photoMode && canCapture() && count < 1 ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Checks both lists, whatever the mode, against the adapter's isSelectable by path. Any
     * failures open the invalid-items dialog; otherwise the result is returned at once.
     */
    private void checkAndProceed() {

        ArrayList<GraphicPickerItem> errors = new ArrayList<>();

        for (GraphicPickerItem i : selectedPhotos) {
            if (adapter != null && !adapter.isSelectable(i.getPath())) {
                errors.add(i);
            }
        }

        for (GraphicPickerItem i : selectedVideos) {
            if (adapter != null && !adapter.isSelectable(i.getPath())) {
                errors.add(i);
            }
        }


        if (errors.size() > 0) {
            // The dialog is given the failing items; its confirm button comes back through
            // onConfirm with that same list.
            InvalidGraphicDialogFragment.newInstance(errors)
                    .a(e(), "Bad input");
        } else {
            returnResult();
        }

    }

    /**
     * The selection is left unchanged and the user stays on the picker.
     */
    @Override
    public void onCancel(DialogFragment fragment, List<GraphicPickerItem> invalidVideos) {
        fragment.b();
    }

    /**
     * Removes each invalid item from the list for its type and runs the check again; the removed
     * items no longer fail it, so the flow can reach returnResult.
     */
    @Override
    public void onConfirm(DialogFragment fragment, List<GraphicPickerItem> invalidVideos) {

        fragment.b();

        for (GraphicPickerItem p : invalidVideos) {
            if (p.isVideo()) {
                selectedVideos.remove(p);
            } else {
                selectedPhotos.remove(p);
            }
        }

        checkAndProceed();
    }

    @Override
    public void onClose(DialogFragment fragment) {
        fragment.b();

    }

    /**
     * Whatever resultCode settings returned, a camera now being present sends the user to capture
     * and closes the picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VISIT_SETTINGS) {
            if (ApplicationV360.session.getCamera() != null) {
                startActivity(new Intent(this, CaptureActivity.class));
                finish();
            }
        }
    }

    /**
     * With a camera present this leaves through onBackPressed; without one the user is sent to
     * settings, and onActivityResult takes over on return.
     */
    private void handleCaptureClicked() {
        if (ApplicationV360.session.getCamera() != null) {
            onBackPressed();
        } else {
            // Can't take them straight to capture right now.
            startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_VISIT_SETTINGS);
        }
    }

    private void onConfirmClicked() {
        checkAndProceed();
    }

    /**
     * Started for a result, it sets RESULT_OK with the bundle. Started directly, it opens
     * MainActivity with the same bundle. allItems is assigned in onCreate and never set to null,
     * so the bundle always carries itemList and media_type 2, whichever mode is active.
     */
    private void returnResult() {
        Intent intent;
        if (getCallingActivity() != null) {
            intent = new Intent();
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        Bundle bundle = new Bundle();
        if (allItems != null) {
            ArrayList<GraphicPickerItem> items = getSelectedList();
            bundle.putParcelableArrayList("itemList", items);
            bundle.putInt("media_type", 2);
        }
        intent.putExtras(bundle);

        if (getCallingActivity() == null) {
            startActivity(intent);
        } else {
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void openContact() {
        // Open the contact page.
        UtilsAndroid.openContactPage(this);
    }

    /**
     * Capture counts as available when a camera exists or the session allows capture.
     */
    private boolean canCapture() {
        return ApplicationV360.session.getCamera() != null || ApplicationV360.session.isCaptureEnabled();
    }

    /**
     * The previous count is read before the flip so the footer can animate a change of list. With
     * 2 videos and 0 photos selected, switching to photos passes -2, so prevCount is 2 and the
     * footer slides out.
     */
    private void setPhotoMode(boolean photoMode) {
        int prevCount = getSelectedCount();
        this.photoMode = photoMode;
        updateFooter(getSelectedCount() - prevCount);
        refreshAdapter();
        updateEmptyState();
    }

    private void switchToPhotoTab() {
        setPhotoMode(true);
    }

    private void switchToVideoTab() {

        setPhotoMode(false);
    }

    /**
     * Returns the live list, which returnResult puts straight into the bundle.
     */
    private ArrayList<GraphicPickerItem> getSelectedList() {
        if (photoMode) {
            return selectedPhotos;
        } else {
            return selectedVideos;
        }
    }

    /**
     * translationY 0 shows the footer; its measured height moves it down by its own height.
     */
    private Animator createFooterAnimator(boolean visible) {
        Animator animator = ObjectAnimator.ofFloat(footerView, "translationY", visible ? 0f : footerView.getMeasuredHeight());
        animator.addListener(UtilsAnimation.visibilityListener(footerView, visible));
        animator.setDuration(getResources().getInteger(R.integer.animation_duration_medium));
        return animator;
    }

    /**
     * Interrupts each download thread still referenced; each worker deletes its partial file and
     * resets its tile when it notices.
     */
    public void interruptDownloads() {
        for (Thread th : downloadThreads) {
            if (th != null) {
                th.interrupt();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Started directly, back goes to NoVideoActivity instead of leaving an empty back stack.
        // Started for a result, it reports RESULT_CANCELED to the caller.
        if (getCallingActivity() == null) {
            // This was started as the top level activity. Do NOT just empty the back stack.
            Intent i = new Intent(this, NoVideoActivity.class);
            startActivity(i);
        } else {
            // Restore the calling activity if the user backs out of here.
            setResult(RESULT_CANCELED, new Intent());
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // The footer animation is stopped and downloads are interrupted before the activity is
        // torn down.
        if (footerAnimator != null && footerAnimator.isRunning()) {
            footerAnimator.cancel();
        }
        interruptDownloads();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.capture_button: {
                handleCaptureClicked();
                break;
            }
            case R.id.video_picker_confirm: {
                onConfirmClicked();
                break;
            }
            case R.id.picker_contact_button: {
                openContact();
                break;
            }
            // Unknown ids climb to the parent view and retry, so a click on a child view inside a
            // known button still reaches that button's branch.
            default: {
                // Pass the click on to the parent view.
                if (v.getParent() != null && v.getParent() instanceof View) {
                    onClick((View) v.getParent());
                }
                break;
            }
        }
    }
}
