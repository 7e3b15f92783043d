/*
 * Drives the bottom editing panel of the video editor: a horizontal list of the project's clips
 * and photos, plus sub-editors for sorting, trimming, splitting, focus, titles and transitions.
 * Button clicks arrive in onClick, which either acts on the project's selected graphic directly or
 * animates into a sub-editor. The slide animations record the open sub-editor in the mode field
 * and set it back to -1 when they slide out. Leaving a mode goes through buildPanelTransition,
 * which first runs handleModeExit to commit that mode's edits and then chains the exit animations.
 * Playback, preview and project events go to the host activity through the Delegate interface,
 * which onAttach requires the host to implement.
 */
package com.ixrora.video360editor.ui.activities.main.videoEditor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.common.Size;
import com.ixrora.video360editor.common.WrapContentLinearLayoutManager;
import com.ixrora.video360editor.config.ConfigFile;
import com.ixrora.video360editor.model.Graphic;
import com.ixrora.video360editor.model.Image;
import com.ixrora.video360editor.model.MediaBuilder;
import com.ixrora.video360editor.model.ProjectV360;
import com.ixrora.video360editor.model.Video;
import com.ixrora.video360editor.model.transitions.model.types.color.TransitionCrossfade;
import com.ixrora.video360editor.model.transitions.model.types.color.TransitionFadeToBlack;
import com.ixrora.video360editor.model.transitions.model.types.color.TransitionFadeToWhite;
import com.ixrora.video360editor.ui.PopupManager;
import com.ixrora.video360editor.ui.activities.capture.CaptureActivity;
import com.ixrora.video360editor.ui.activities.graphicPicker.GraphicPickerActivity;
import com.ixrora.video360editor.ui.activities.graphicPicker.GraphicPickerItem;
import com.ixrora.video360editor.ui.activities.main.EditorFragment;
import com.ixrora.video360editor.ui.activities.main.titles.TitleColors;
import com.ixrora.video360editor.ui.activities.main.titles.TitleEncoder;
import com.ixrora.video360editor.ui.activities.main.titles.TitleFont;
import com.ixrora.video360editor.ui.activities.main.titles.TitlePreview;
import com.ixrora.video360editor.ui.activities.main.videoList.GraphicListAdapter;
import com.ixrora.video360editor.ui.activities.main.videoList.ItemTouchHelperCallback;
import com.ixrora.video360editor.ui.customViews.TextBackgroundView;
import com.ixrora.video360editor.utils.UtilsAnalytics;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsAnimation;
import com.ixrora.video360editor.utils.UtilsFile;
import com.ixrora.video360editor.utils.UtilsMedia;
import com.ixrora.video360editor.utils.UtilsTime;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.ScaleInAnimator;

import me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

import thirdParty.CustomFontTextView;
import thirdParty.k4l_video_trimmer.OnRangeSeekBarListener;
import thirdParty.k4l_video_trimmer.RangeSeekBarView;
import thirdParty.k4l_video_trimmer.TimeLineView;

/**
 * Serves as the click listener for every button it wires, as the clip list adapter's delegate for
 * selection, reorder and add events, and as the delegate of both timelines so that their loaders
 * can be hidden once frames are loaded.
 */
public class VideoEditorFragment extends EditorFragment implements View.OnClickListener, GraphicListAdapter.Delegate,
        TimeLineView.Delegate {

    private static final String TAG = VideoEditorFragment.class.getSimpleName();

    // Edit modes
    private static final int MODE_TRIM = 0;
    /**
     * Modes 1 to 5 follow MODE_TRIM; createModeAnimator maps each of them to its own exit
     * animation.
     */
    private static final int MODE_SORT = 1;
    private static final int MODE_FOCUS = 2;
    private static final int MODE_TITLE = 3;
    private static final int MODE_SPLIT = 4;
    private static final int MODE_TRANSITIONS = 5;

    // Values
    private static final String[][] COLOR_PAIRS = {{"#000000", "#ffffff"},
            {"#ff1212", "#ffffff"}, {"#ff7612", "#ffffff"}, {"#3564ba", "#ffffff"}, {"#a935ba", "#ffffff"},
            {"#d5ff12", "#000000"}, {"#ffffff", "#000000"}, {"#f7e3d5", "#000000"}, {"#f7d5e7", "#000000"},
            {"#d9f7d5", "#000000"}, {"#f0d5f7", "#000000"}};
    /**
     * Cached once so that cycleTextFont can wrap by the array length and saveTitleClip can pick
     * the font by index.
     */
    private static final TitleFont[] FONTS = TitleFont.values();

    /**
     * Host activity, bound in onAttach. Every preview, playback and project notification of this
     * fragment goes through it.
     */
    private VideoEditorFragment.Delegate videoEditorDelegate;

    /**
     * Pixel heights read in onCreate: one row of edit controls, the taller panel used by trim and
     * split, and the title editor panel.
     */
    private int controlsEditHeight;
    private int controlsEditDoubleHeight;
    private int controlsTextHeight;

    /**
     * The open sub-editor as one of the MODE_ constants, or -1 when only the edit buttons are
     * shown. It is set when a slide-in starts and reset when a slide-out or the transition
     * fade-out ends, so it still names the old mode while an exit animation is being built.
     */
    private int mode = -1;

    // Title settings
    private TitlePreview titlePreview = null;
    /**
     * Index into COLOR_PAIRS. applyTextColors uses the first colour of each pair as the background
     * and the second as the text colour. cycleTextColor wraps the index back to 0 after the last
     * of the 11 pairs.
     */
    private int colorPairIndex = 0;
    /**
     * Index into FONTS. It wraps to 0 in cycleTextFont and picks the typeface for both the
     * indicator and the encoder.
     */
    private int fontIndex = 0;
    /**
     * Title duration step, kept between 1 and 5 by cycleTextDuration. It selects the ic_<n>
     * drawable that is shown and is passed unchanged to the title encoder as the duration.
     */
    private int durationIndex = 4;

    // Editing state
    private GraphicListAdapter graphicAdapter;
    /**
     * Video being split. prepareSplitEditor sets it, and it is cleared once the split is applied
     * or split mode is exited.
     */
    private Video selectedVideo;
    /**
     * Last known trim thumb positions, in the units returned by getTrimMinPercent and
     * getTrimMaxPercent. onSeek compares against them to tell whether the reported thumb really
     * moved.
     */
    private int trimStart;
    private int trimEnd;
    /**
     * Activity view that buildPanelTransition fades in or out.
     */
    private View videoLayout;

    // Views
    private View editScrollLayout;

    private ViewGroup splitRangeLayout;
    private ViewGroup splitRangeContents;
    private ViewGroup splitInstructions;
    private SeekBar splitSeekBar;
    private TimeLineView splitTimeline;
    private TextView splitTimeText;
    private ProgressBar splitLoader;
    /**
     * Committed trim start of selectedVideo at the moment split mode opened. The split point is
     * measured from here, and the new leading clip starts here.
     */
    private int splitBaseTime;

    private ViewGroup editOptionsLayout;
    private ViewGroup sortLayout;

    private ViewGroup videoListLayout;

    private View textVideoBaseButton;
    private View textBorderButton;
    private ImageView textDurationIcon;
    private CustomFontTextView textFontIndicator;
    private TextBackgroundView textColorIndicator;
    /**
     * Non-null, together with saveProgressDialog, only from the start of a title encode until
     * resetTitleEditor. isTitleEncoding and the back handling depend on this pair.
     */
    private TitleEncoder titleEncoder;
    private ProgressDialog saveProgressDialog;

    private View splitButton;
    private ViewGroup trimButton;
    private View photoDurationButton;
    private ImageView photoDurationIcon;

    private ViewGroup focusLayout;
    private View focusFrame;

    private ViewGroup transitionLayout;
    private View crossfadeButton;

    private SwitchCompat trimLastSecondsSwitch;
    private RangeSeekBarView trimRangeSeekBar;
    private ViewGroup trimLayout;
    private ViewGroup trimContentsLayout;
    private ViewGroup trimLastSecondsLayout;
    private TextView trimMinText;
    private TextView trimMaxText;
    private TextView trimDurationText;

    private TimeLineView trimTimeline;
    private ProgressBar trimLoader;

    private ViewGroup textStyleOptions;
    private View textStyleIcon;
    private EditText textContentEdit;
    private SurfaceView titlePreviewView;
    private ViewGroup textLayout;


    /**
     * Throws a RuntimeException when the host does not implement Delegate, so later calls on
     * videoEditorDelegate need no null checks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VideoEditorFragment.Delegate) {
            videoEditorDelegate = (VideoEditorFragment.Delegate) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement Delegate");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here because the animators compare these heights against the live panel
        // heights on every transition.
        controlsEditHeight = getResources().getDimensionPixelSize(R.dimen.controls_edit_height);
        controlsEditDoubleHeight = getResources().getDimensionPixelSize(R.dimen.controls_edit_with_double_submenu_height);
        controlsTextHeight = getResources().getDimensionPixelSize(R.dimen.controls_edit_text_height);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        applyPickedGraphics(extras);
                    }
                    break;
                default:
                    break;
            }
        }
        else {
            Log.d(TAG, "Resuming project");
        }
    }

    /**
     * Keeps the picked items whose source passes UtilsFile.isValidFile, appends them to the
     * project and returns the array from project.addGraphics, which refreshGraphicList reads as
     * {first position, count}. Returns null when the bundle holds no items under itemList or the
     * project is null. refreshGraphicList treats null as a cleared selection and rebinds the whole
     * list.
     */
    public static int[] computeInsertIndices(Bundle bundle, ProjectV360 project) {
        // copy over the images/video to the current project
        ArrayList<GraphicPickerItem> selected = bundle.getParcelableArrayList("itemList");
        List<Graphic> newItemList = new ArrayList<>();
        if (selected != null && !selected.isEmpty()) {
            for (GraphicPickerItem item : selected) {
                // validate selections
                String sel = item.getSource();
                if (UtilsFile.isValidFile(sel)) {
                    newItemList.add(item.toGraphic());
                }
            }

            if (project != null) {
                int[] indices = project.addGraphics(newItemList);
                newItemList.clear();
                return indices;
            }
        }
        return null;
    }

    /**
     * With animate set, refreshGraphicList animates the inserted range in and moves the preview to
     * its first position. Nothing is refreshed before the list adapter exists.
     */
    private void applyPickedGraphics(Bundle bundle) {
        int[] indices = computeInsertIndices(bundle, project);
        if (graphicAdapter != null) {
            refreshGraphicList(indices, true, false);
        }
    }

    @Override
    public void onDestroyView() {
        // Frees the title preview and detaches the trim timeline from this fragment, so the
        // timeline stops calling back into views that are gone.
        super.onDestroyView();
        if (titlePreview != null) {
            titlePreview.release();
        }
        if (trimTimeline != null)
            trimTimeline.setDelegate(null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_editor, container, false);
    }

    @Override
    protected void setupUI(Bundle savedInstanceState) {
        videoLayout = getActivity().findViewById(R.id.video_layout);
        editOptionsLayout = (ViewGroup) getView().findViewById(R.id.layout_edit_options);
        editScrollLayout = getView().findViewById(R.id.layout_edit_scroll);

        photoDurationButton = getView().findViewById(R.id.btn_photo_duration);
        // The icon sits inside the button, which is why it is looked up from the button rather
        // than from the root view.
        photoDurationIcon = (ImageView) photoDurationButton.findViewById(R.id.photo_duration_image);

        initSortControls();
        initGraphicList();
        initTrimControls();
        initFocusControls();
        initTextControls();
        initSplitControls();
        initTransitionControls();

        getView().findViewById(R.id.btn_delete).setOnClickListener(this);
        getView().findViewById(R.id.btn_duplicate).setOnClickListener(this);
        photoDurationButton.setOnClickListener(this);
    }

    /**
     * The sort button opens the sort panel; the two side buttons apply the newest-first and
     * oldest-first sorts.
     */
    private void initSortControls() {
        sortLayout = (ViewGroup) getView().findViewById(R.id.layout_sort);
        getView().findViewById(R.id.btn_sort).setOnClickListener(this);
        getView().findViewById(R.id.btn_sort_right).setOnClickListener(this);
        getView().findViewById(R.id.btn_sort_left).setOnClickListener(this);
    }

    /**
     * Maps seek bar progress 0 to 100 onto the range from splitBaseTime to the video's trim end.
     * For example, with base 4000, trim max 14000 and progress 50, newTime is 4000 + 10000 × 0.5 =
     * 9000. That becomes the temporary trim start, the label shows the 5000 offset, and playback
     * jumps to 9000.
     */
    private void applySplitSeek(int progress) {
        if (selectedVideo != null) {
            float ratio = progress / 100f;
            int diff = selectedVideo.getTrimMax() - splitBaseTime;
            int newTime = splitBaseTime + (int) (diff * ratio);

            selectedVideo.setTrimTmp(newTime, selectedVideo.getTrimMax());
            splitTimeText.setText(UtilsTime.formatDuration(selectedVideo.getTrimMinTmp() - splitBaseTime));
            videoEditorDelegate.setPlaybackPosition(selectedVideo.getTrimMinTmp());
        }
    }

    private void initSplitControls() {
        splitButton = getView().findViewById(R.id.btn_split);
        splitRangeLayout = (ViewGroup) getView().findViewById(R.id.layout_split_range);
        splitInstructions = (ViewGroup) getView().findViewById(R.id.split_instructions);
        splitRangeContents = (ViewGroup) getView().findViewById(R.id.layout_split_range_contents);
        splitSeekBar = (SeekBar) getView().findViewById(R.id.split_seekbar);
        splitTimeline = (TimeLineView) getView().findViewById(R.id.split_timeline);
        splitTimeText = (TextView) getView().findViewById(R.id.split_time);
        splitLoader = (ProgressBar) getView().findViewById(R.id.split_loader);

        splitTimeline.setDelegate(this);
        // Every progress change, whether from the user or from code, moves the split point. The
        // touch callbacks only swap the thumb drawable to show that a drag is active.
        splitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                applySplitSeek(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.split_handle_active));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.split_handle));
            }
        });

        getView().findViewById(R.id.btn_split).setOnClickListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTrimControls() {
        trimButton = (ViewGroup) getView().findViewById(R.id.btn_trim);
        trimLayout = (ViewGroup) getView().findViewById(R.id.layout_trim);
        trimContentsLayout = (ViewGroup) getView().findViewById(R.id.layout_trim_contents);
        trimLastSecondsLayout = (ViewGroup) getView().findViewById(R.id.layout_trim_last_seconds);
        trimRangeSeekBar = (RangeSeekBarView) getView().findViewById(R.id.range_seek_bar);
        trimTimeline = (TimeLineView) getView().findViewById(R.id.trim_timeline);
        trimMinText = (TextView) getView().findViewById(R.id.range_seek_bar_min_text);
        trimMaxText = (TextView) getView().findViewById(R.id.range_seek_bar_max_text);
        trimDurationText = (TextView) getView().findViewById(R.id.trim_duration_value);
        trimLastSecondsSwitch = (SwitchCompat) getView().findViewById(R.id.btn_trim_last_seconds);
        trimLoader = (ProgressBar) getView().findViewById(R.id.trim_loader);

        trimTimeline.setDelegate(this);
        trimRangeSeekBar.addOnRangeSeekBarListener(new OnRangeSeekBarListener() {

            @Override
            public void onThumbInitialized(RangeSeekBarView bar, int thumb, float value) {

            }

            @Override
            public void onSeek(RangeSeekBarView bar, int thumb, float value) {
                int valSet = (int) value;

                // thumb 0 is the minimum handle
                boolean minChanged = thumb == 0 && trimStart != valSet;
                boolean maxChanged = thumb != 0 && trimEnd != valSet;

                if (minChanged) {
                    applyTrimBound(valSet, trimEnd, true);
                    trimStart = valSet;
                }
                else if (maxChanged) {
                    applyTrimBound(trimStart, valSet, false);
                    trimEnd = valSet;
                }
            }

            @Override
            public void onSeekStart(RangeSeekBarView bar, int thumb, float value) {
                // Tells the host that a drag is in progress for the whole gesture, between seek
                // start and seek stop.
                videoEditorDelegate.setSeeking(true);
            }

            @Override
            public void onSeekStop(RangeSeekBarView bar, int thumb, float value) {
                videoEditorDelegate.setSeeking(false);
            }
        });

        // Clicks on the range bar reach onClick, where its case does nothing. That keeps them from
        // climbing to parent views through the default branch.
        trimRangeSeekBar.setOnClickListener(this);
        trimLastSecondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Auto-trim is a project setting, so the change is applied to the project first
                // and the labels and bar are then reloaded from it.
                applyTrimLastSeconds(isChecked);
            }
        });

        trimButton.setOnClickListener(this);
    }

    /**
     * Shows the temporary trim bounds of the selected video. A bound of -1 leaves its label as it
     * was, but the duration label is always rewritten as max minus min.
     */
    private void updateTrimLabels() {
        Graphic selectedGraphic = project.getSelectedGraphic();
        if (selectedGraphic instanceof Video) {
            Video video = (Video) selectedGraphic;
            int minVal = video.getTrimMinTmp();
            int maxVal = video.getTrimMaxTmp();
            int dur = maxVal - minVal;
            if (minVal != -1) {
                trimMinText.setText(UtilsTime.formatDuration(minVal));
            }
            if (maxVal != -1) {
                trimMaxText.setText(UtilsTime.formatDuration(maxVal));
            }
            trimDurationText.setText(UtilsTime.formatDuration(dur));
        }
        else {
            Log.w(TAG, "updating trim seek bar not on video");
        }
    }

    private void loadTrimPreview() {
        Graphic selectedGraphic = project.getSelectedGraphic();

        // The trim button opens this editor only for durations of at least 2000, so the minimum
        // range set below is at most 1.0. A duration of 20000 gives 0.1. The loader stays visible
        // until onTimelineLoaded hides it.
        if (selectedGraphic instanceof Video) {
            Video video = (Video) selectedGraphic;

            trimLoader.setVisibility(View.VISIBLE);

            trimTimeline.setVideo(Uri.fromFile(new File(video.getFilePath())));
            trimRangeSeekBar.setThumbValue(0, video.getTrimMinPercent());
            trimRangeSeekBar.setThumbValue(1, video.getTrimMaxPercent());

            // never allow less than 2 seconds
            trimRangeSeekBar.setMinRangePercent(2000.0F / selectedGraphic.getDuration());
        }
        else {
            Log.w(TAG, "updating trim seek bar not on video");
        }
    }

    /**
     * The focus frame belongs to the activity and is faded by createFocusAnimator. Tapping the
     * focus panel itself only shows the info popup.
     */
    private void initFocusControls() {
        focusLayout = (ViewGroup) getView().findViewById(R.id.layout_focus);
        focusFrame = getActivity().findViewById(R.id.focus_frame);
        focusLayout.setOnClickListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTextControls() {
        textLayout = (ViewGroup) getView().findViewById(R.id.layout_text);
        textStyleIcon = getView().findViewById(R.id.edit_text_style_ic);
        textDurationIcon = (ImageView) getView().findViewById(R.id.text_duration_image);
        textFontIndicator = (CustomFontTextView) getView().findViewById(R.id.text_font_indicator);
        textColorIndicator = (TextBackgroundView) getView().findViewById(R.id.text_color_indicator);
        textVideoBaseButton = getView().findViewById(R.id.btn_text_video_base);
        textBorderButton = getView().findViewById(R.id.btn_text_border);
        textStyleOptions = (ViewGroup) getView().findViewById(R.id.text_style_options);
        textContentEdit = (EditText) getView().findViewById(R.id.text_content);

        // Mirrors every edit into the live preview. saveTitleClip reads the final text from the
        // field again.
        textContentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (titlePreview != null) {
                    titlePreview.setText(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        titlePreviewView = (SurfaceView) getActivity().findViewById(R.id.title_preview);
        // Consumes every touch on the preview surface and turns only ACTION_UP into a click, so
        // touches never reach views underneath it.
        titlePreviewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        // Created before the apply calls below so that those calls also push the initial colours
        // and font into the preview.
        titlePreview = new TitlePreview(getContext(), titlePreviewView);

        getView().findViewById(R.id.btn_titles).setOnClickListener(this);
        getView().findViewById(R.id.text_style_toggle).setOnClickListener(this);
        getView().findViewById(R.id.btn_text_duration).setOnClickListener(this);
        getView().findViewById(R.id.btn_text_font).setOnClickListener(this);
        getView().findViewById(R.id.btn_text_colors).setOnClickListener(this);
        textVideoBaseButton.setOnClickListener(this);
        textBorderButton.setOnClickListener(this);

        applyTextColors();
        applyTextFont();
        applyTextDurationIcon();
    }

    /**
     * Updates both the on-button indicator and the live preview from the current pair, converting
     * the same hex strings once for Android and once for the model Color type.
     */
    private void applyTextColors() {
        String[] pair = COLOR_PAIRS[colorPairIndex];
        textColorIndicator.setBackgroundColor(Color.parseColor(pair[0]));
        textColorIndicator.setTextColor(Color.parseColor(pair[1]));
        if (titlePreview != null) {
            titlePreview.setColors(new TitleColors(new com.ixrora.video360editor.model.Color(pair[0]), new com.ixrora.video360editor.model.Color(pair[1])));
        }
    }

    /**
     * Creates a new Typeface on every call, loading it from the app assets with the font's
     * toString() as the asset path.
     */
    private void applyTextFont() {
        TitleFont font = FONTS[fontIndex];
        textFontIndicator.setTypeface(Typeface.createFromAsset(getContext().getAssets(), font.toString()));
        if (titlePreview != null) {
            titlePreview.setFont(font);
        }
    }

    /**
     * Resolves the drawable by name at runtime. For example, durationIndex 4 looks up "ic_4".
     * getIdentifier returns 0 when no drawable has that name, and in that case the icon is left
     * unchanged.
     */
    private void applyTextDurationIcon() {
        String colorIdString = "ic_" + durationIndex;
        int textDurationResourceId = getResources().getIdentifier(colorIdString, "drawable", getContext().getPackageName());
        if (textDurationResourceId != 0)
            textDurationIcon.setImageResource(textDurationResourceId);
    }

    /**
     * The black and white fades are always clickable. updateTransitionState enables the crossfade
     * only when it can apply.
     */
    private void initTransitionControls() {
        transitionLayout = (ViewGroup) getView().findViewById(R.id.layout_transition);
        crossfadeButton = getView().findViewById(R.id.transition_fade_cross);
        crossfadeButton.setOnClickListener(this);
        getView().findViewById(R.id.btn_transitions).setOnClickListener(this);
        getView().findViewById(R.id.transition_fade_black).setOnClickListener(this);
        getView().findViewById(R.id.transition_fade_white).setOnClickListener(this);
    }

    /**
     * The crossfade needs a following graphic, so it is enabled only when the selection is not the
     * last item. For example, with 3 graphics, index 2 or no selection (-1) dims it to 0.4 alpha.
     * The button for the project's current transition class is then re-highlighted, and the
     * preview range is refreshed.
     */
    private void updateTransitionState() {
        int selectedIndex = project.getSelectedGraphic() == null ? -1 : project.getGraphics().indexOf(project.getSelectedGraphic());
        boolean selectionIsValid = selectedIndex >= 0 && selectedIndex < project.getGraphics().size() - 1;
        crossfadeButton.setEnabled(selectionIsValid);
        crossfadeButton.setAlpha(selectionIsValid ? 1.0f : 0.4f);

        // Only the three classes below map to a button. Any other class leaves every button
        // unselected after the clear.
        Class transClass = project.getTransitionClass();

        clearTransitionSelection();

        if (transClass != null) {
            int transId = -1;
            if (transClass == TransitionCrossfade.class) {
                transId = R.id.transition_fade_cross;
            }
            else if (transClass == TransitionFadeToBlack.class) {
                transId = R.id.transition_fade_black;
            }
            else if (transClass == TransitionFadeToWhite.class) {
                transId = R.id.transition_fade_white;
            }

            if (transId > -1) {
                getView().findViewById(transId).setSelected(true);
            }
        }

        notifyTransitionRange();
    }

    /**
     * Only acts in transitions mode. It previews the selected graphic together with the next one,
     * or just the selected one when it is last. For example, index 1 of 3 previews items 1 and 2,
     * while index 2 of 3 previews item 2 alone.
     */
    private void notifyTransitionRange() {
        if (mode == MODE_TRANSITIONS) {
            int selectedIndex = project.getGraphics().indexOf(project.getSelectedGraphic());
            if (selectedIndex >= 0 && selectedIndex <= project.getGraphics().size() - 1) {
                int max = (selectedIndex < project.getGraphics().size() - 1 ? 2 : 1);
                videoEditorDelegate.previewTransition(project.getGraphics().subList(selectedIndex, selectedIndex + max));
            }
        }
    }

    private void initGraphicList() {
        // Builds the horizontal clip list over the project's own graphics list, with drag support
        // from ItemTouchHelperCallback and an overscroll bounce.
        videoListLayout = (ViewGroup) getView().findViewById(R.id.video_list_layout);
        RecyclerView rvSelectedImages = (RecyclerView) getView().findViewById(R.id.rv_selected_images);

        graphicAdapter = new GraphicListAdapter(getContext(), project.getGraphics(), this);
        rvSelectedImages.setAdapter(graphicAdapter);
        rvSelectedImages.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // Attach animation
        rvSelectedImages.setItemAnimator(new ScaleInAnimator() {
            // Returns false after passing each distinct holder to f. Under the ItemAnimator
            // contract, false means no pending change animation is queued for
            // runPendingAnimations.
            @Override
            public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull ItemHolderInfo preInfo, @NonNull ItemHolderInfo postInfo) {
                f(oldHolder);
                if (oldHolder != newHolder) {
                    f(newHolder);
                }
                return false;
            }
        });

        // The same callback serves the drag helper and the overscroll adapter, which uses it to
        // avoid bouncing while an item is being dragged.
        ItemTouchHelperCallback callback = new ItemTouchHelperCallback(graphicAdapter);

        // Overscroll bounce effect
        new HorizontalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(rvSelectedImages, callback));

        getView().findViewById(R.id.mrl_add_videos).setOnClickListener(this);
    }

    /**
     * The popup id must match handlesDialog and onDialogViewCreated, which wire its confirm
     * button.
     */
    private void showFocusInfo() {
        PopupManager.showInfoPopup(getActivity(), "focusInfoDialog", R.layout.dialog_focus_info);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden button takes no space in the row.
     */
    private void setViewEnabledVisible(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Photos get the duration button and videos get trim and split. With no selection, isImage is
     * false, so the video buttons show. The photo icon is ic_2 for 2000, ic_10 for 10000, and ic_5
     * for any other duration.
     */
    private void updateBottomButtons() {
        Graphic sel = project.getSelectedGraphic();
        boolean isImage = sel != null && sel instanceof Image;

        setViewEnabledVisible(photoDurationButton, isImage);
        setViewEnabledVisible(trimButton, !isImage);
        setViewEnabledVisible(splitButton, !isImage);

        if (isImage) {
            int icon = R.drawable.ic_5;
            if (sel.getDuration() == 2000) {
                icon = R.drawable.ic_2;
            }
            else if (sel.getDuration() == 10000) {
                icon = R.drawable.ic_10;
            }
            photoDurationIcon.setImageResource(icon);
        }
    }

    /**
     * A selection that is not an Image does nothing. After cycling, the host receives the
     * project's total transition duration and the icon is refreshed.
     */
    private void onPhotoDurationClicked() {
        if (project.getSelectedGraphic() == null) {
            UtilsAndroid.showToast(getResources().getString(R.string.none_selected_photo), false);
        }
        else if (project.getSelectedGraphic() instanceof Image) {
            // cycle through durations
            Image image = (Image) project.getSelectedGraphic();
            image.cycleDuration();
            videoEditorDelegate.setPhotoDuration(project.getTotalTransitionDuration());
            updateBottomButtons();
        }
    }

    /**
     * Wraps after the last pair. With the 11 pairs, index 10 goes back to 0.
     */
    private void cycleTextColor() {
        colorPairIndex++;
        if (colorPairIndex > COLOR_PAIRS.length - 1) {
            colorPairIndex = 0;
        }
        applyTextColors();
    }

    private void cycleTextFont() {
        fontIndex++;
        if (fontIndex > FONTS.length - 1) {
            fontIndex = 0;
        }
        applyTextFont();
    }

    /**
     * Starting from the initial 4, taps give 5, 1, 2, and so on.
     */
    private void cycleTextDuration() {
        // currently only durations  1, 2, 3, 4 and 5 are allowed
        durationIndex++;
        if (durationIndex > 5) {
            durationIndex = 1;
        }
        applyTextDurationIcon();
    }

    private void applyTrimLastSeconds(boolean enabled) {
        project.setAutoTrimActive(enabled);
        updateTrimLabels();
        // Reloading the preview re-reads the trim percentages, which change when auto-trim is
        // toggled.
        loadTrimPreview();
    }

    /**
     * Inserts a copy right after the selected graphic and animates it in. The analytics event is
     * logged even when nothing is selected.
     */
    private void duplicateSelected() {
        Graphic selected = project.getSelectedGraphic();
        if (selected != null) {
            Graphic copy = MediaBuilder.copyOf(selected);
            refreshGraphicList(project.insertGraphicAfter(copy, selected), true, false);
        }
        else {
            UtilsAndroid.showToast(getResources().getString(R.string.none_selected), true);
        }
        UtilsAnalytics.logEditAction("duplicate");
    }

    /**
     * Titles are refused for Videos whose hasParentVideo is true, which includes clips made by
     * replaceSelectedWithTitle. Any other selection opens the title editor.
     */
    private void onTitlesClicked() {
        if (project.getSelectedGraphic() == null) {
            UtilsAndroid.showToast(getResources().getString(R.string.none_selected), true);
        }
        else if (!(project.getSelectedGraphic() instanceof Video) || !project.getSelectedGraphic().hasParentVideo()) {
            videoEditorDelegate.onTitleEditorOpened();

            AnimatorSet trim = createTitleAnimator(true);
            startAnimator(trim);
        }
        else {
            UtilsAndroid.showToast(getResources().getString(R.string.invalid_video_selected_for_title), true);
        }
        UtilsAnalytics.logEditAction("title");
    }

    /**
     * The direction follows the current visibility of the style row, so repeated taps alternate
     * between opening and closing it.
     */
    private void toggleTextStyleOptions() {
        AnimatorSet bottomPanelTransition = createTextAnimator(textStyleOptions.getVisibility() != View.VISIBLE);
        startAnimator(bottomPanelTransition);
    }

    /**
     * Only asks for confirmation. The actual removal happens in onDialogConfirmed under the same
     * dialog id.
     */
    private void confirmDeleteSelected() {
        if (project.getSelectedGraphic() != null) {
            PopupManager.showConfirmPopup(getActivity(), "deleteClipConfirmDialog", true, R.drawable.ic_popup_warning, R.string.popup_delete_title, R.string.popup_delete_desc);
        }
        else {
            UtilsAndroid.showToast(getResources().getString(R.string.none_selected), true);
        }

        UtilsAnalytics.logEditAction("delete");
    }

    /**
     * The transitions check uses the trimmed duration against 2000, unlike trim, which checks the
     * full duration. On entry, the adapter switches to transition mode and the buttons are synced
     * with the project.
     */
    private void onTransitionsClicked() {
        if (project.getSelectedGraphic() == null) {
            UtilsAndroid.showToast(getResources().getString(R.string.none_selected), true);
        }
        else if (isTooShort(project.getSelectedGraphic(), true)) {
            UtilsAndroid.showToast(getResources().getString(R.string.selected_too_short), false);
        }
        else {
            AnimatorSet trim = createTransitionAnimator(true);
            startAnimator(trim);
            if (graphicAdapter != null) {
                graphicAdapter.setTransitionMode(true);
            }
            updateTransitionState();
        }
        UtilsAnalytics.logEditAction("transitions");
    }

    /**
     * Expects each ViewGroup child of the transition layout to hold a container whose first child
     * is the selectable icon. Non-ViewGroup children are skipped.
     */
    private void clearTransitionSelection() {
        // clear other selections
        for (int i = 0; i < transitionLayout.getChildCount(); i++) {
            View child = transitionLayout.getChildAt(i);
            if (child instanceof ViewGroup) {
                View buttonContainer = (View) ((ViewGroup) child).getChildAt(0);
                View iconView = ((ViewGroup) buttonContainer).getChildAt(0);
                iconView.setSelected(false);
            }
        }
    }

    /**
     * Tapping the selected button removes the transition with applyTransition(null, 0). Tapping
     * another one clears the rest and applies its class with 1000. An unmatched id would apply a
     * null class with 1000.
     */
    private void onTransitionButtonClicked(View view) {
        boolean isSelected = view.isSelected();

        if (isSelected) {
            view.setSelected(false);
            project.applyTransition(null, 0);
        }
        else {
            clearTransitionSelection();

            // apply selected
            view.setSelected(true);
            int id = view.getId();

            Class clazz = null;
            if (id == R.id.transition_fade_white) {
                clazz = TransitionFadeToWhite.class;
            }
            else if (id == R.id.transition_fade_black) {
                clazz = TransitionFadeToBlack.class;
            }
            else if (id == R.id.transition_fade_cross) {
                clazz = TransitionCrossfade.class;
            }

            project.applyTransition(clazz, 1000);
        }

        notifyTransitionRange();
    }

    /**
     * Clearing the encoder and dialog before createPanelAnimator is what lets the title mode
     * close. The rebuilt transition runs handleModeExit, so saveTitleClip is called again, finds
     * empty text and returns. isTitleEncoding is then false, so the panel slides out instead of
     * staying cancelled.
     */
    private void resetTitleEditor() {
        textContentEdit.setText("");

        titleEncoder = null;
        saveProgressDialog = null;

        AnimatorSet bottomPanelTransition = createPanelAnimator(bottomPanel, true);
        startAnimator(bottomPanelTransition);
    }

    /**
     * Either field alone counts, covering the gap between the dialog's creation and the encoder's.
     */
    private boolean isTitleEncoding() {
        return titleEncoder != null || saveProgressDialog != null;
    }

    /**
     * Starts encoding the title into a video clip behind a cancellable progress dialog. The
     * preview is released first, even when encoding is already running or the text is empty. The
     * encoder's onEncoded callback puts the result in place of the selection, and both its finish
     * and its cancel paths end in resetTitleEditor.
     */
    private void saveTitleClip() {
        titlePreview.release();

        if (isTitleEncoding()) {
            return;
        }

        final String titleText = textContentEdit.getText().toString();

        if (titleText.isEmpty()) {
            return;
        }

        final TitleFont font = FONTS[fontIndex];
        final String[] colors = COLOR_PAIRS[colorPairIndex];
        final int duration = durationIndex;
        // The two toggle buttons keep their on or off state only as alpha, 1.0 for on and 0.4 for
        // off. e means the selected graphic is used as the background and f means the text is
        // outlined.
        final boolean e = textVideoBaseButton.getAlpha() == 1.0f;
        final boolean f = textBorderButton.getAlpha() == 1.0f;

        // Switches the dialog into a non-cancellable cancelling state and disables its button
        // before asking the encoder to stop. Removing the listener keeps a second cancel from
        // running this again. The dialog is dismissed later in onCancelled.
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                saveProgressDialog.setIndeterminate(true);
                saveProgressDialog.setMessage(getResources().getString(R.string.cancelling));
                saveProgressDialog.setCancelable(false);
                saveProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                titleEncoder.cancel();
                saveProgressDialog.setOnCancelListener(null);
            }
        };

        // Overriding cancel routes the back key and the negative button, which calls
        // dialog.cancel(), through the same listener.
        saveProgressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog) {
            @Override
            public void cancel() {
                cancelListener.onCancel(saveProgressDialog);
            }
        };

        TitleEncoder.EncoderListener encoderListener = new TitleEncoder.EncoderListener() {
            @Override
            public void onEncoded(Video result) {
                saveProgressDialog.dismiss();
                replaceSelectedWithTitle(result);

                // analytics
                UtilsAnalytics.logTitleCreated(font.name(), colors[0], colors[1], duration, titleText.length(), e, f);
            }

            @Override
            public void onCancelled() {
                saveProgressDialog.dismiss();
                resetTitleEditor();
            }

            @Override
            public void onProgress(float progress) {
                saveProgressDialog.setProgress((int) progress);
            }
        };

        titleEncoder = new TitleEncoder(getContext(), encoderListener);

        PopupManager.setupProgressDialog(saveProgressDialog, getResources().getString(R.string.save_title_clip));
        saveProgressDialog.setCancelable(true);
        saveProgressDialog.setCanceledOnTouchOutside(false);
        saveProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        saveProgressDialog.setOnCancelListener(cancelListener);
        saveProgressDialog.show();

        String path = ConfigFile.getOutputPath(getContext());

        Size predictedResolution = UtilsMedia.getResolution(project.getSelectedGraphic());
        // Falls back to 1920 × 960 when UtilsMedia cannot determine a resolution for the
        // selection.
        if (predictedResolution == null) {
            predictedResolution = new Size(1920, 960);
        }

        titleEncoder.configure(predictedResolution,
                titleText,
                font,
                f,
                new TitleColors(new com.ixrora.video360editor.model.Color(colors[0]), new com.ixrora.video360editor.model.Color(colors[1])),
                e ? project.getSelectedGraphic() : null,
                duration);

        titleEncoder.start(path);

        // Clearing the text now makes the next saveTitleClip call, from the mode exit after
        // encoding, return early.
        textContentEdit.getText().clear();
    }

    /**
     * The selection is dropped before inserting so that no item stays highlighted. The title
     * records the replaced graphic's file path as its parent and goes in front of that graphic
     * with an insert animation.
     */
    private void replaceSelectedWithTitle(Video title) {
        Graphic oldGraphic = project.getSelectedGraphic();
        project.setSelectedGraphic(null);
        graphicAdapter.clearSelection();

        title.setParentVideoPath(oldGraphic.getFilePath());
        refreshGraphicList(project.insertGraphicBefore(title, oldGraphic), true, false);

        resetTitleEditor();
    }

    /**
     * Both sorts rebind every row with a changed notification from 0 across the whole list,
     * without an insert animation.
     */
    private void sortByDateDescending() {
        project.sortNewestFirst();
        refreshGraphicList(new int[]{0, project.getGraphics().size()}, false, false);
        UtilsAndroid.showToast(getResources().getString(R.string.sort_date_descending), false);
    }

    private void sortByDateAscending() {
        project.sortOldestFirst();
        refreshGraphicList(new int[]{0, project.getGraphics().size()}, false, false);
        UtilsAndroid.showToast(getResources().getString(R.string.sort_date_ascending), false);
    }

    /**
     * Writes the moved bound as a percentage onto the selected graphic and seeks playback to the
     * matching temporary trim time, so the frame under the moved thumb is shown.
     */
    private void applyTrimBound(Integer min, Integer max, boolean isMin) {
        Log.d(TAG, "min : " + min + " max : " + max);

        Graphic selected = project.getSelectedGraphic();

        // apply selected to percentage
        if (isMin) {
            selected.setTrimMinPercent(min);
            videoEditorDelegate.setPlaybackPosition(selected.getTrimMinTmp());
        }
        else {
            selected.setTrimMaxPercent(max);
            videoEditorDelegate.setPlaybackPosition(selected.getTrimMaxTmp());
        }

        updateTrimLabels();
    }

    /**
     * With a capture session active, the project is saved and the activity is replaced by the
     * capture screen. Otherwise the picker opens with request code 1, which onActivityResult
     * handles.
     */
    private void onAddVideosClicked() {
        if (ApplicationV360.instance.getCaptureSession() != null) {
            project.saveProject();
            getActivity().finish();
            startActivity(new Intent(getActivity(), CaptureActivity.class));
        }
        else {
            startActivityForResult(new Intent(getActivity(), GraphicPickerActivity.class), 1, null);
        }
    }

    /**
     * selectedIndex is {first position, count}. Only a two-element array with count of at least 1
     * drives a ranged notification: inserted when animate is set, removed when remove is set, and
     * changed otherwise. Anything else, including null, clears the selection and rebinds the whole
     * list. Afterwards the host is told whether the project still has graphics.
     */
    private void refreshGraphicList(int[] selectedIndex, boolean animate, boolean remove) {
        if (graphicAdapter != null) {
            if (selectedIndex != null && selectedIndex.length == 2 && selectedIndex[1] >= 1) {
                if (animate) {
                    graphicAdapter.notifyItemRangeInserted(selectedIndex[0], selectedIndex[1]);
                }
                else if (remove) {
                    graphicAdapter.notifyItemRangeRemoved(selectedIndex[0], selectedIndex[1]);
                }
                else {
                    graphicAdapter.notifyItemRangeChanged(selectedIndex[0], selectedIndex[1]);
                }
            }
            else {
                // selected was removed
                project.setSelectedGraphic(null);
                graphicAdapter.clearSelection();
                graphicAdapter.notifyDataSetChanged();
            }
        }

        // Transitions are rebuilt after every list change. Only animated inserts move the preview
        // to the first new position; the other refreshes pass -2.
        if (!project.hasNoGraphics()) {
            videoEditorDelegate.onProjectEdited();
            project.refreshTransitions();
            if (animate && selectedIndex != null) {
                videoEditorDelegate.setPreviewState(false, selectedIndex[0]);
            }
            else {
                videoEditorDelegate.setPreviewState(false, -2);
            }
        }
        else {
            videoEditorDelegate.onProjectEmpty();
        }
    }

    /**
     * Order matters: labels, then the stored thumb bounds, then the bar and timeline, then the
     * preview. setChecked fires the switch listener only when the state actually changes, and that
     * listener reloads the bar again.
     */
    private void prepareTrimEditor() {
        updateTrimLabels();
        readTrimBounds();
        loadTrimPreview();
        requestTrimPreview();

        trimLastSecondsSwitch.setChecked(project != null && project.isAutoTrimActive());
    }

    /**
     * Casts without a check. The split button is hidden for Images by updateBottomButtons, and
     * onGraphicToggled leaves split mode when a non-Video is picked. The timeline shows only the
     * current temporary trim range.
     */
    private void prepareSplitEditor() {
        selectedVideo = (Video) project.getSelectedGraphic();
        splitBaseTime = selectedVideo.getTrimMin();
        requestSplitPreview();
        splitLoader.setVisibility(View.VISIBLE);
        splitTimeline.setVideoRange(Uri.fromFile(new File(selectedVideo.getFilePath())), selectedVideo.getTrimMinTmp(), selectedVideo.getTrimMaxTmp());
        // Setting progress alone does not notify when the bar is already at 50, so the split point
        // is applied explicitly.
        splitSeekBar.setProgress(50);
        applySplitSeek(splitSeekBar.getProgress());
    }

    /**
     * Falls back to the full 0 to 100 range when no video is selected.
     */
    private void readTrimBounds() {
        Graphic selectedGraphic = project.getSelectedGraphic();
        if (selectedGraphic != null && selectedGraphic instanceof Video) {
            Video video = (Video) selectedGraphic;
            trimEnd = video.getTrimMaxPercent();
            trimStart = video.getTrimMinPercent();
        }
        else {
            Log.w(TAG, "reinitializing trim memory not on video");
            trimEnd = 100;
            trimStart = 0;
        }
    }

    private void requestSplitPreview() {
        videoEditorDelegate.setPreviewState(true, -1);
    }

    private void requestTrimPreview() {
        if (project.getSelectedGraphic() instanceof Video) {
            videoEditorDelegate.setPreviewState(true, -1);
        }
        else {
            Log.w(TAG, "Trying to start trim preview not on video");
        }
    }

    /**
     * With autoTrim set, the trimmed duration is checked; otherwise the full duration is. Either
     * way, the minimum is 2000, the same floor the trim bar enforces.
     */
    private boolean isTooShort(Graphic graphic, boolean autoTrim) {
        int duration = autoTrim ? graphic.getTrimmedDuration() : graphic.getDuration();
        return duration < 2000;
    }

    @Override
    public void onClick(View view) {
        // Each id maps to one action. Clicks on ids not listed are forwarded to the parent view by
        // the default branch.
        switch (view.getId()) {
            case R.id.btn_sort:
                delegate.setToolbarTitle(R.string.toolbar_title_sort);
                startAnimator(createSortAnimator(true));
                UtilsAnalytics.logEditAction("sort");
                break;

            case R.id.btn_sort_right:
                sortByDateDescending();
                break;

            case R.id.btn_sort_left:
                sortByDateAscending();
                break;

            case R.id.btn_trim:
                // Trim is gated on the full duration because it edits the untrimmed range, while
                // split and transitions work inside the trimmed one.
                if (project.getSelectedGraphic() == null) {
                    UtilsAndroid.showToast(getResources().getString(R.string.none_selected), true);
                }
                else if (isTooShort(project.getSelectedGraphic(), false)) {
                    UtilsAndroid.showToast(getResources().getString(R.string.selected_too_short), false);
                }
                else {
                    startAnimator(createTrimAnimator(true));
                    prepareTrimEditor();
                }
                UtilsAnalytics.logEditAction("trim");
                break;

            case R.id.btn_split:
                if (project.getSelectedGraphic() == null) {
                    UtilsAndroid.showToast(getResources().getString(R.string.none_selected), true);
                }
                else if (isTooShort(project.getSelectedGraphic(), true)) {
                    UtilsAndroid.showToast(getResources().getString(R.string.selected_too_short), false);
                }
                else {
                    startAnimator(createSplitAnimator(true));
                    prepareSplitEditor();
                }
                UtilsAnalytics.logEditAction("split");
                break;

            case R.id.btn_photo_duration:
                onPhotoDurationClicked();
                break;

            case R.id.layout_focus:
                showFocusInfo();
                break;

            case R.id.btn_text_colors:
                cycleTextColor();
                break;

            case R.id.text_style_toggle:
                toggleTextStyleOptions();
                break;

            case R.id.btn_text_font:
                cycleTextFont();
                break;

            case R.id.btn_text_video_base:
                // Toggles the button between 1.0 and 0.4 alpha, which is its only stored state,
                // then shows or removes the selected graphic behind the preview text.
                textVideoBaseButton.setAlpha(textVideoBaseButton.getAlpha() == 1.0 ? 0.4f : 1.0f);
                if (titlePreview != null) {
                    titlePreview.setGraphic(textVideoBaseButton.getAlpha() == 1.0f ? project.getSelectedGraphic() : null);
                }
                break;

            case R.id.btn_text_duration:
                cycleTextDuration();
                break;

            case R.id.btn_text_border:
                textBorderButton.setAlpha(textBorderButton.getAlpha() == 1.0 ? 0.4f : 1.0f);
                if (titlePreview != null) {
                    titlePreview.setOutlined(textBorderButton.getAlpha() == 1.0f);
                }
                break;

            case R.id.btn_titles:
                onTitlesClicked();
                break;

            case R.id.btn_transitions:
                onTransitionsClicked();
                break;

            case R.id.transition_fade_white:
            case R.id.transition_fade_black:
            case R.id.transition_fade_cross:
                onTransitionButtonClicked(view);
                break;

            case R.id.btn_duplicate:
                duplicateSelected();
                break;

            case R.id.btn_delete:
                confirmDeleteSelected();
                break;

            case R.id.range_seek_bar:
                break;

            case R.id.mrl_add_videos:
                onAddVideosClicked();
                break;

            default:
                // Climbs the view tree until an ancestor's id matches a case, so taps on icons or
                // labels inside a button act as taps on the button. The climb stops at the first
                // parent that is not a View.
                ViewParent parent = view.getParent();
                if (parent != null && parent instanceof View) {
                    onClick((View) parent);
                }
                break;
        }
    }

    @Override
    public boolean shouldHandleBack(boolean eventually) {
        if (mode == MODE_SPLIT) {
            project.setSelectedGraphic(null);
            graphicAdapter.clearSelection();
            if (selectedVideo.getTrimmedDuration() < 2000 ||
                    (selectedVideo.getTrimMinTmp() - splitBaseTime) < 2000) {
                selectedVideo.setTrimTmp(splitBaseTime, selectedVideo.getTrimMax());
                UtilsAndroid.showToast(getResources().getString(R.string.split_too_short, 2), true);
            }
            else if (selectedVideo.getTrimMinTmp() != splitBaseTime) {
                selectedVideo.applyTrim();
                Video newVideo = new Video(selectedVideo);
                newVideo.setTrimTmp(splitBaseTime, selectedVideo.getTrimMinTmp());
                newVideo.applyTrim();
                refreshGraphicList(project.insertGraphicBefore(newVideo, selectedVideo), true, false);
                selectedVideo = null;
            }
        }

        // Any open mode is closed by building and starting a panel transition, and the back press
        // is reported as handled.
        if (mode != -1) {
            AnimatorSet transitionSet = new AnimatorSet();
            buildPanelTransition(transitionSet, true, true, false);
            startAnimator(transitionSet);
            return true;
        }
        return false;
    }

    /**
     * Commits the mode's edits before its exit animation: trim pushes the changes to all graphics
     * and drops the selection, focus confirms, title starts encoding, and split forgets the video.
     */
    private void handleModeExit(int previousMode) {
        switch (previousMode) {
            case MODE_TRIM:
                project.updateAllGraphics();
                project.setSelectedGraphic(null);
                graphicAdapter.clearSelection();
                break;

            case MODE_FOCUS:
                videoEditorDelegate.onFocusConfirmed();
                break;

            case MODE_TITLE:
                saveTitleClip();
                break;

            case MODE_SPLIT:
                selectedVideo = null;
                break;

            default:
                break;
        }
    }

    @Override
    public boolean isBackEnabled() {
        // Back is blocked while in transitions mode with transitions set and no preview playing,
        // or while a title is encoding. These are the same cases in which buildPanelTransition
        // cancels.
        return !(mode == MODE_TRANSITIONS && project.hasTransitions() && !videoEditorDelegate.isPreviewPlaying()) &&
                !(mode == MODE_TITLE && isTitleEncoding());
    }

    @Override
    public void onGraphicsReordered(List<Graphic> items) {
        // Stops the trim or split preview because the previewed item may have moved. The null
        // indices then clear the selection and rebind the list.
        if (mode == MODE_TRIM || mode == MODE_SPLIT) {
            videoEditorDelegate.setPreviewState(false, -2);
        }
        UtilsAnalytics.logReorder();
        refreshGraphicList(null, false, false);
    }

    @Override
    public void onGraphicToggled(Graphic graphic, boolean toggled) {
        // Deselecting in trim, focus or transitions closes that mode, then stores the new
        // selection.
        if ((!toggled || graphic == null) && (
                mode == MODE_TRIM ||
                        mode == MODE_FOCUS ||
                        mode == MODE_TRANSITIONS)) {
            shouldHandleBack(true);
            project.setSelectedGraphic(toggled ? graphic : null);
        }
        else if (toggled && mode == MODE_SPLIT && (isTooShort(graphic, true) || !(graphic instanceof Video))) {
            project.setSelectedGraphic(graphic);
            getActivity().onBackPressed();
        }
        else {
            // Switching to another long-enough Video commits the current trim first;
            // handleModeExit clears the selection, so the adapter reselects the new graphic. Any
            // other pick closes trim mode.
            if (mode == MODE_TRIM) {
                if ((graphic instanceof Video) && mode == MODE_TRIM && !isTooShort(graphic, false)) {
                    handleModeExit(mode);
                    if (graphicAdapter != null) {
                        graphicAdapter.selectGraphic(graphic);
                    }
                }
                else {
                    shouldHandleBack(true);
                    project.setSelectedGraphic(toggled ? graphic : null);
                    return;
                }
            }

            // The selection is stored before readTrimBounds and the prepare calls, because they
            // all read it from the project.
            project.setSelectedGraphic(toggled ? graphic : null);

            readTrimBounds();

            if (toggled) {
                if (mode == MODE_TRIM) {
                    prepareTrimEditor();
                }
                else if (mode == MODE_SPLIT) {
                    prepareSplitEditor();
                }
                else if (mode == MODE_FOCUS) {
                    videoEditorDelegate.setPreviewState(true, -1);
                }
                else if (mode == MODE_TRANSITIONS) {
                    updateTransitionState();
                }
                else {
                    videoEditorDelegate.setPreviewState(false, -1);
                }
            }


            updateBottomButtons();
        }
    }

    @Override
    public void onAddItemClicked() {
        videoEditorDelegate.onAddGraphicsRequested();
    }

    @Override
    public void onTimelineLoaded(TimeLineView time) {
        trimLoader.setVisibility(View.GONE);
        splitLoader.setVisibility(View.GONE);
    }

    @Override
    public boolean handlesDialog(String id) {
        // These ids must match the ones passed to PopupManager in showFocusInfo and
        // confirmDeleteSelected.
        return id.equals("focusInfoDialog") || id.equals("deleteClipConfirmDialog");
    }

    @Override
    public void onDialogConfirmed(String id, DialogFragment dialog) {
        switch (id) {
            case "deleteClipConfirmDialog":
                dialog.dismiss();

                // The adapter's selection is cleared before removal. The removed range is animated
                // out, and an invalid range falls back to a full rebind.
                if (graphicAdapter != null) {
                    graphicAdapter.setSelectedPosition(-1);
                }
                refreshGraphicList(project.removeSelectedGraphic(), false, true);

                break;
            default:
                dialog.dismiss();
                break;
        }
    }

    @Override
    public void onDialogCancelled(String id, DialogFragment dialog) {
        onDialogClosed(id, dialog);
    }

    @Override
    public void onDialogClosed(String id, DialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void onDialogViewCreated(String id, final DialogFragment dialog, View v) {
        if (id.equals("focusInfoDialog")) {
            v.findViewById(R.id.focus_info_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    public void refreshAdapter() {
        graphicAdapter.refreshItems();
    }

    /**
     * Points the adapter at the project's current list, for example after the project's graphics
     * were replaced.
     */
    public void resetAdapterItems() {
        if (graphicAdapter != null) {
            graphicAdapter.setItems(project.getGraphics());
            graphicAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The standard animation duration plus 100, used as the total length of the staggered slides.
     */
    private int getAnimationDelay() {
        return UtilsAnimation.getDuration(getContext()) + 100;
    }

    /**
     * Splits length so that later items run longer. With length 400 and 4 items, item 0 gets
     * offset 300 and duration 100, and item 3 gets offset 0 and duration 400. Sliding in, the
     * offset becomes a start delay, so all items finish together at 400. Sliding out there is no
     * delay, so earlier items finish first.
     */
    private void applyStagger(int pos, int numItems, Animator target, long length, boolean in) {
        long offset = length * (numItems - (pos + 1)) / numItems;
        long full = length - offset;

        if (in) {
            Interpolator interpolator = new OvershootInterpolator(1f);
            target.setInterpolator(interpolator);
        }
        else {
            Interpolator interpolator = new AnticipateInterpolator(1f);
            target.setInterpolator(interpolator);
        }

        target.setDuration(full);
        if (in) {
            target.setStartDelay(offset);
        }
    }

    private Animator createSlideAnimator(final View view, int itemWidth, int pos, int numItems, boolean in) {
        // raw is the centre of item pos, and offset moves the item left past its own right edge.
        // With itemWidth 100 and pos 2, raw is 250 and offset is -300.
        int raw = (2 * pos + 1) * itemWidth / 2;
        int duration = getAnimationDelay();
        final int offset = -(raw + itemWidth / 2);

        AnimatorSet set = new AnimatorSet();

        final ObjectAnimator translate = ObjectAnimator.ofFloat(view, "translationX", in ? 0 : offset);

        if (in) {
            // A visible view is moved to the start position at once so it does not show at rest
            // before a delayed start. The start listener repeats this and re-reads the start
            // value, because the view may have moved in the meantime.
            if (view.getVisibility() != View.GONE) {
                view.setTranslationX(offset);
            }
            translate.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setTranslationX(offset);
                    translate.setupStartValues();
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        applyStagger(pos, numItems, translate, duration, in);

        set.play(translate);

        return set;
    }

    /**
     * Slides every edit button, with the stagger from createSlideAnimator. Sliding in, all items
     * play together. Sliding out, item 0 plays first and the rest follow together after it.
     */
    private Animator createChildrenAnimator(boolean in) {
        int numItems = editOptionsLayout.getChildCount();
        AnimatorSet set = new AnimatorSet();

        int width = getResources().getDimensionPixelSize(R.dimen.edit_button_width);

        AnimatorSet.Builder builder = null;
        for (int i = 0; i < numItems; i++) {
            Animator current = createSlideAnimator(editOptionsLayout.getChildAt(i), width, i, numItems, in);
            if (i == 0) {
                builder = set.play(current);
            }
            else {
                if (in) {
                    builder.with(current);
                }
                else {
                    builder.before(current);
                }

            }
        }

        set.addListener(UtilsAnimation.visibilityListener(editScrollLayout, in));

        return set;
    }

    private AnimatorSet createSlideInAnimator(View content, int mode, int title, int targetHeight) {
        return createSlideTransition(content, mode, title, targetHeight, true);
    }

    /**
     * Slides the edit buttons out and, once they are gone, hides the edit row, shows vg and sets
     * the toolbar title. When enter is set, vg then slides in from the right edge. The bottom
     * panel resizes to targetHeight alongside the buttons when its height differs.
     */
    private AnimatorSet createSlideTransition(final View vg, final int mode, final int title, final int targetHeight, final boolean enter) {
        final AnimatorSet transitionSet = new AnimatorSet();
        AnimatorSet.Builder builder = null;

        // apply children animation
        Animator editButtons = createChildrenAnimator(false);
        editButtons.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The mode is set as soon as the buttons start leaving, not when the content
                // arrives.
                VideoEditorFragment.this.mode = mode;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                delegate.setToolbarTitle(title);

                editScrollLayout.setVisibility(View.GONE);
                vg.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        builder = transitionSet.play(editButtons);

        if (enter) {
            // slide the content in afterwards
            Animator translateContent = ObjectAnimator.ofFloat(vg, "translationX", 0f);
            translateContent.setDuration(UtilsAnimation.getDuration(getContext()));
            translateContent.setInterpolator(new OvershootInterpolator(1f));
            builder.before(translateContent);
        }

        if (bottomPanel.getHeight() != targetHeight) {
            Animator resize = UtilsAnimation.heightAnimator(bottomPanel, targetHeight, false);
            resize.setDuration(UtilsAnimation.getDuration(getContext()));
            builder.with(resize);
        }

        transitionSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // vg starts one panel width to the right, and setupStartValues captures that
                // position so the slide runs from there to 0.
                if (enter) {
                    vg.setTranslationX(bottomPanel.getMeasuredWidth());
                }
                transitionSet.setupStartValues();
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        return transitionSet;
    }

    /**
     * Slides the view out to the right by the panel width and sets the mode back to -1 when done,
     * so this is where most modes end.
     */
    private AnimatorSet createSlideOutAnimator(View view) {
        final AnimatorSet set = new AnimatorSet();

        Animator translateContent = ObjectAnimator.ofFloat(view, "translationX", bottomPanel.getMeasuredWidth());
        translateContent.setInterpolator(new AnticipateInterpolator(1f));
        translateContent.setDuration(UtilsAnimation.getDuration(getContext()));
        translateContent.addListener(UtilsAnimation.visibilityListener(view, false));

        translateContent.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mode = -1;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        set.play(translateContent);
        return set;
    }

    /**
     * Returns the exit animation for a mode, or null for -1 or any value without a mapping.
     */
    private AnimatorSet createModeAnimator(int mode) {
        if (mode == MODE_TRIM) {
            return createTrimAnimator(false);
        }
        else if (mode == MODE_SPLIT) {
            return createSplitAnimator(false);
        }
        else if (mode == MODE_SORT) {
            return createSortAnimator(false);
        }
        else if (mode == MODE_FOCUS) {
            return createFocusAnimator(false);
        }
        else if (mode == MODE_TITLE) {
            return createTitleAnimator(false);
        }
        else if (mode == MODE_TRANSITIONS) {
            return createTransitionAnimator(false);
        }
        else {
            return null;
        }
    }

    private AnimatorSet createSortAnimator(boolean enter) {
        if (enter) {
            return createSlideInAnimator(sortLayout, MODE_SORT, R.string.toolbar_title_sort, controlsEditHeight);
        }
        else {
            return createSlideOutAnimator(sortLayout);
        }
    }

    /**
     * The focus frame fades together with the panel slide, in when entering and out when leaving.
     */
    private AnimatorSet createFocusAnimator(boolean enter) {
        AnimatorSet set;
        if (enter) {
            set = createSlideInAnimator(focusLayout, MODE_FOCUS, R.string.focus, controlsEditHeight);
        }
        else {
            set = createSlideOutAnimator(focusLayout);
        }

        Animator alpha = ObjectAnimator.ofFloat(focusFrame, "alpha", enter ? 1f : 0f);
        alpha.addListener(UtilsAnimation.visibilityListener(focusFrame, enter));
        alpha.setDuration(UtilsAnimation.getDuration(getContext()));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(set, alpha);
        return animatorSet;
    }

    private AnimatorSet createSplitAnimator(boolean enter) {
        return createSubPanelAnimator(MODE_SPLIT, R.string.toolbar_title_split, splitRangeLayout, splitRangeContents, splitInstructions, controlsEditDoubleHeight, enter);
    }

    private AnimatorSet createTrimAnimator(boolean enter) {
        return createSubPanelAnimator(MODE_TRIM, R.string.toolbar_title_trim, trimLayout, trimContentsLayout, trimLastSecondsLayout, controlsEditDoubleHeight, enter);
    }

    /**
     * Opens a sub-panel of height minus one row, for example double height 2x gives x. Entering,
     * vg grows from 0 to that size, and its contents then rise from targetHeight with alpha from
     * 0.3 to 1, while `last` slides in and the bottom panel grows to the full height. Exiting, the
     * fade, shrink, drop and slide-out play together.
     */
    private AnimatorSet createSubPanelAnimator(final int mode, final int titleId, final ViewGroup vg, final ViewGroup contents, final ViewGroup last, int height, boolean enter) {
        final AnimatorSet set = new AnimatorSet();

        final AnimatorSet transitions = new AnimatorSet();

        int translationDuration = UtilsAnimation.getShortDuration(getContext()) + 100;
        final int targetHeight = height - controlsEditHeight;

        if (enter) {
            AnimatorSet.Builder builder = null;
            if (vg.getHeight() != targetHeight) {
                Animator resize = UtilsAnimation.heightAnimator(vg, targetHeight, false);
                resize.setDuration(UtilsAnimation.getDuration(getContext()));
                builder = set.play(resize);
            }

            Animator translate = ObjectAnimator.ofFloat(contents, "translationY", 0f);
            translate.setInterpolator(new OvershootInterpolator(1f));
            translate.setDuration(translationDuration);

            Animator alpha = ObjectAnimator.ofFloat(contents, "alpha", 1f);
            alpha.setDuration(translationDuration);

            alpha.setDuration(translationDuration);
            transitions.playTogether(translate, alpha);

            if (builder != null) {
                builder.before(transitions);
            }
            else {
                builder = set.play(transitions);
            }

            Animator lastEnter = createSlideInAnimator(last, mode, titleId, height);
            builder.with(lastEnter);

            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                    // vg is collapsed and its contents are pushed down before the first frame, so
                    // the resize and rise animate from those positions.
                    UtilsAnimation.setHeight(vg, 0);
                    vg.setVisibility(View.VISIBLE);

                    contents.setTranslationY(targetHeight);
                    contents.setAlpha(0.3f);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        else {
            Animator translate = ObjectAnimator.ofFloat(contents, "translationY", targetHeight);
            translate.setInterpolator(new AnticipateInterpolator(1f));
            translate.setDuration(translationDuration);

            Animator alpha = ObjectAnimator.ofFloat(contents, "alpha", 0f);
            alpha.setDuration(translationDuration);

            AnimatorSet.Builder builder = set.play(alpha);

            if (vg.getHeight() != 0) {
                Animator resize = UtilsAnimation.heightAnimator(vg, 0, false);
                resize.addListener(UtilsAnimation.visibilityListener(vg, false));
                resize.setDuration(UtilsAnimation.getDuration(getContext()));
                builder.with(resize);
            }

            AnimatorSet lastExit = createSlideOutAnimator(last);

            builder.with(translate).with(lastExit).before(transitions);
        }

        return set;
    }

    /**
     * When the style options are shown, one edit button row is added to the text panel height.
     */
    private int getPanelHeight(boolean enter) {
        // adds a button row while the text style options are shown
        return enter ? controlsTextHeight + getResources().getDimensionPixelOffset(R.dimen.edit_button_height) : controlsTextHeight;
    }

    /**
     * Entering, the clip list fades out and the title preview fades in alongside the text panel
     * slide-in. The preview receives the current style when the fade starts. Leaving, the text
     * panel slides out first, then the fades run, and the host is told the editor closed when they
     * end.
     */
    private AnimatorSet createTitleAnimator(final boolean enter) {
        Animator resizeVideo = UtilsAnimation.fadeAnimator(videoListLayout, !enter, true);
        Animator videoAlpha = UtilsAnimation.fadeAnimator(titlePreviewView, enter, true);
        videoAlpha.setDuration(UtilsAnimation.getDuration(getContext()));

        videoAlpha.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (enter) {
                    videoEditorDelegate.onTitleEditorOpened();
                    titlePreview.setOutlined(textBorderButton.getAlpha() == 1.0f);
                    applyTextFont();
                    applyTextColors();

                    if (project.getSelectedGraphic() != null) {
                        titlePreview.setGraphic(textVideoBaseButton.getAlpha() == 1.0f ? project.getSelectedGraphic() : null);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!enter) {
                    videoEditorDelegate.onTitleEditorClosed();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        AnimatorSet fadeOut = new AnimatorSet();
        final AnimatorSet.Builder builder = fadeOut.play(videoAlpha);
        builder.with(resizeVideo);

        if (enter) {
            resizeVideo.setDuration(getAnimationDelay() + 100);

            Animator slideIn = createSlideInAnimator(textLayout, MODE_TITLE, R.string.add_text_title, getPanelHeight(false));
            builder.with(slideIn);
        }
        else {
            resizeVideo.setDuration(UtilsAnimation.getDuration(getContext()));
            Animator slideOut = createSlideOutAnimator(textLayout);
            builder.after(slideOut);
        }

        return fadeOut;
    }

    /**
     * Entering, the buttons slide away without moving the transition layout, and the layout then
     * fades in. Leaving, the fade-out alone runs, and the layout is hidden and the mode cleared at
     * its end.
     */
    private AnimatorSet createTransitionAnimator(boolean enter) {
        AnimatorSet set = new AnimatorSet();

        AnimatorSet slide = null;
        if (enter) {
            slide = createSlideTransition(transitionLayout, MODE_TRANSITIONS, R.string.toolbar_title_transitions, controlsEditHeight, false);
        }

        AnimatorSet alpha = UtilsAnimation.fadeAnimatorSet(transitionLayout, enter, UtilsAnimation.getDuration(getContext()));

        if (!enter) {
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    transitionLayout.setVisibility(View.GONE);
                    mode = -1;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        if (enter) {
            set.playSequentially(slide, alpha);
        }
        else {
            set.play(alpha);
        }

        return set;
    }

    /**
     * Entering, the style icon spins from 540 to 0 while the panel grows, and the options then
     * slide in across the panel width split evenly among them. Leaving, the spin and the slide-out
     * run together before the panel shrinks.
     */
    private AnimatorSet createTextAnimator(boolean enter) {
        AnimatorSet set = new AnimatorSet();
        Animator toggle = ObjectAnimator.ofFloat(textStyleIcon, "rotation",
                enter ? 540 : 0, enter ? 0 : 540);
        toggle.setDuration(UtilsAnimation.getDuration(getContext()));
        toggle.setInterpolator(new AnticipateOvershootInterpolator());

        int numItems = textStyleOptions.getChildCount();
        AnimatorSet textStyleSet = new AnimatorSet();

        int itemWidth = bottomPanel.getWidth() / numItems;

        AnimatorSet.Builder builder = null;
        for (int i = 0; i < numItems; i++) {
            Animator current = createSlideAnimator(textStyleOptions.getChildAt(i), itemWidth, i, numItems, enter);
            if (i == 0) {
                builder = textStyleSet.play(current);
            }
            else {
                if (enter) {
                    builder.with(current);
                }
                else {
                    builder.before(current);
                }
            }
        }

        textStyleSet.addListener(UtilsAnimation.visibilityListener(textStyleOptions, enter));

        Animator resize = UtilsAnimation.heightAnimator(bottomPanel, getPanelHeight(enter), false);
        resize.setDuration(UtilsAnimation.getDuration(getContext()));

        AnimatorSet.Builder setBuilder = set.play(toggle);
        if (enter) {
            setBuilder.with(resize).before(textStyleSet);
        }
        else {
            setBuilder.with(textStyleSet).before(resize);
        }

        return set;
    }

    /**
     * Builds the animation that leaves the current mode, or the plain panel change when no mode is
     * open, into set. It returns true, leaving set unfinished, when transitions mode has
     * transitions but no playing preview, or when a title is encoding. handleModeExit has already
     * run in those cases. Otherwise it resets the toolbar title and returns false.
     */
    private boolean buildPanelTransition(final AnimatorSet set, final boolean enter, final boolean animateMain, final boolean resetMode) {
        AnimatorSet.Builder builder = null;
        List<Animator> animators = new LinkedList<>();

        // With resetMode set, enter alone decides whether the video layout fades in. Otherwise it
        // always fades in.
        boolean inverse = !resetMode || enter;

        if (videoLayout.getAlpha() != (inverse ? 1.0f : 0.0f)) {
            Animator videoAlpha = UtilsAnimation.fadeAnimator(videoLayout, inverse, true);
            videoAlpha.setDuration(UtilsAnimation.getShortDuration(getContext()));
            animators.add(videoAlpha);
        }

        Animator resize = null;

        // Entering, the panel shrinks or grows to one edit row; otherwise it goes to
        // BASE_PANEL_HEIGHT. The resize goes first when entering and last otherwise. In trim and
        // split it is marked to run with the first animator.
        if (animateMain) {
            int height = enter ? controlsEditHeight : BASE_PANEL_HEIGHT;

            if (bottomPanel.getHeight() != height) {
                Animator panelResize = UtilsAnimation.heightAnimator(bottomPanel, height, false);
                panelResize.setDuration(UtilsAnimation.getDuration(getContext()));

                // only in trim and split mode the resize runs together with the first animator
                if (mode == MODE_TRIM || mode == MODE_SPLIT) {
                    resize = panelResize;
                }

                animators.add(enter ? 0 : animators.size(), panelResize);
            }
        }

        if (mode != -1) {
            handleModeExit(mode);
            if (mode == MODE_FOCUS || mode == MODE_TRIM || mode == MODE_SPLIT) {
                videoEditorDelegate.setPreviewState(false, -2);

                if (mode == MODE_FOCUS) {
                    videoEditorDelegate.onFocusModeLeft();
                    videoEditorDelegate.setControlsEnabled(true);
                }

            }
            else if (mode == MODE_TRANSITIONS) {
                if (project.hasTransitions() && !videoEditorDelegate.isPreviewPlaying()) {
                    return true;
                }
                else {
                    if (graphicAdapter != null) {
                        graphicAdapter.setTransitionMode(false);
                    }
                    videoEditorDelegate.setPreviewState(false, -2);
                }
            }
            else if (mode == MODE_TITLE && isTitleEncoding()) {
                return true;
            }

            Animator instruction = createModeAnimator(mode);

            // The mode's exit goes first when entering and last otherwise. The edit buttons then
            // slide back in.
            animators.add(enter ? 0 : animators.size(), instruction);

            if (enter) {
                Animator trim = createChildrenAnimator(true);
                animators.add(trim);
            }
        }
        else {
            if (enter || editScrollLayout.getVisibility() == View.VISIBLE) {
                Animator trim = createChildrenAnimator(enter);
                animators.add(enter ? animators.size() : 0, trim);
            }
        }

        // Every later animator is attached to the first one's builder, so all of them start
        // together once the first ends. Only the marked resize runs alongside the first.
        while (animators.size() > 0) {
            Animator current = animators.remove(0);

            if (builder == null) {
                builder = set.play(current);
            }
            else {
                if (current == resize) {
                    builder.with(current);
                }
                else {
                    builder.before(current);
                }
            }
        }

        delegate.setToolbarTitle(getDefaultTitle());
        return false;
    }

    /***
     * Generates an animator for the bottom panel
     * @param panel the bottom panel
     * @return the animator set
     */
    public AnimatorSet animateBottomPanel(View panel) {
        bottomPanel = panel;
        AnimatorSet set = new AnimatorSet();
        // Stores the panel for the animators to size against. A cancelled transition yields null,
        // so callers must check.
        boolean cancel = buildPanelTransition(set, false, true, false);
        return cancel ? null : set;
    }

    @Override
    public AnimatorSet createPanelAnimator(@NonNull View view, boolean eventual) {
        // Extends the base animation. eventual is used for both enter and animateMain, with
        // resetMode set, and a cancelled transition returns null.
        AnimatorSet set = super.createPanelAnimator(view, eventual);
        boolean cancel = buildPanelTransition(set, eventual, eventual, true);
        return cancel ? null : set;
    }

    /**
     * Callbacks the host activity must provide, as checked in onAttach. Positions passed to
     * setPreviewState include the -1 and -2 values used throughout this fragment.
     */
    public interface Delegate {
        void previewTransition(List<Graphic> graphics);

        void setPreviewState(boolean active, int position);

        void setSeeking(boolean seeking);

        void setPlaybackPosition(int position);

        void setControlsEnabled(boolean enabled);

        void setPhotoDuration(int duration);

        void onTitleEditorOpened();

        void onTitleEditorClosed();

        void onProjectEdited();

        void onFocusConfirmed();

        void onFocusModeLeft();

        void onProjectEmpty();

        void onAddGraphicsRequested();

        boolean isPreviewPlaying();
    }
}
