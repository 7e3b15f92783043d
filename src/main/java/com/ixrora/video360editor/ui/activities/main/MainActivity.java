/*
 * Runs the main editing screen: it holds the current VideoProject, shows its clips in a horizontal
 * list, plays them in a 360 player fragment, and lets the user trim, sort, delete and duplicate
 * clips, pick a soundtrack and start saving. In onCreate a fresh project is created before the
 * views, because the list adapter is built on the project's clip list. A saved project, or a
 * playlist refresh, is put off through loadOnReady and loadVideoOnReady until both the player
 * fragment and the audio selector fragment have reported ready. The edit, music, sort and trim
 * panels are driven by editActive, musicActive, trimActive and currentMode. Each transition is
 * built as an AnimatorSet and run through startAnimation, which ends any transition still running.
 * When the project has no clips, the activity finishes and opens NoVideoActivity.
 */
package com.ixrora.video360editor.ui.activities.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.VideoProject;
import com.ixrora.video360editor.data.MediaFiles;
import com.ixrora.video360editor.common.ExportListener;
import com.ixrora.video360editor.common.WrapContentLinearLayoutManager;
import com.ixrora.video360editor.config.ConfigActivity;
import com.ixrora.video360editor.config.ConfigPermissions;
import com.ixrora.video360editor.media.VideoClip;
import com.ixrora.video360editor.media.audio.AudioItem;
import com.ixrora.video360editor.ui.ConfirmDialogFragment;
import com.ixrora.video360editor.ui.activities.NoVideoActivity;
import com.ixrora.video360editor.ui.activities.SaveActivity;
import com.ixrora.video360editor.ui.activities.SettingsActivity;
import com.ixrora.video360editor.ui.activities.main.audioSelector.AudioSelectorFragment;
import com.ixrora.video360editor.ui.activities.main.dragdrop.MediaReorderCallback;
import com.ixrora.video360editor.ui.activities.main.dragdrop.SelectedMediaAdapter;
import com.ixrora.video360editor.ui.activities.videoPicker.VideoPickerActivity;
import com.ixrora.video360editor.ui.videoplayer.VideoPlayer360Fragment;
import com.ixrora.video360editor.ui.videoplayer.controls.VideoPlayer360ControlsFragment;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.FileUtils;
import com.ixrora.video360editor.util.PathUtils;
import com.ixrora.video360editor.util.TimeFormatter;
import com.ixrora.video360editor.util.ViewAnimations;
import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import jp.wasabeef.recyclerview.animators.ScaleInAnimator;
import me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

public class MainActivity extends AppCompatActivity
		implements SelectedMediaAdapter.MediaSelectionListener, AudioSelectorFragment.Delegate, VideoPlayer360Fragment.Delegate, VideoPlayer360ControlsFragment.Delegate
{
	
	private TextView saveText;
	
	private ImageView saveCheck;
	
	/**
	 * Found by id in setupMusicControls; audioReady records whether it has reported ready through
	 * onSelectorReady.
	 */
	private AudioSelectorFragment audioSelector;
	
	private ViewGroup audioLayout;
	
	private ViewGroup musicButton;
	
	private ImageView musicButtonImage;
	
	private ViewGroup videoListLayout;
	
	private ViewGroup addVideosLayout;
	
	private ViewGroup editButton;
	
	private ImageView editButtonImage;
	
	private ViewGroup editOptionsLayout;
	
	private RecyclerView selectedImagesList;
	
	/**
	 * Built in setupVideoList on the project's clip list; createProject rebinds it with setItems
	 * when the project is replaced.
	 */
	private SelectedMediaAdapter selectedMediaAdapter;
	
	private ViewGroup sortLayout;
	
	private ViewGroup sortButton;
	
	private ViewGroup sortRightButton;
	
	private ViewGroup sortLeftButton;
	
	private ViewGroup deleteButton;
	
	private ViewGroup trimButton;
	
	private ViewGroup trimLayout;
	
	private ViewGroup trimLastSecondsLayout;
	
	private ViewGroup trimContentsLayout;
	
	private RangeSeekBar<Integer> trimRangeBar;
	
	private TextView rangeMinText;
	
	private TextView rangeMaxText;
	
	private TextView trimDurationText;
	
	/**
	 * Last lower percent seen from the trim bar; the change listener compares each new value
	 * against it to tell which thumb moved.
	 */
	private int rangeMin;
	
	/**
	 * Last upper percent seen from the trim bar; loadTrimValues sets it to 100 when no clip is
	 * selected.
	 */
	private int rangeMax;
	
	private SwitchCompat trimLastSecondsSwitch;
	
	
	private ViewGroup duplicateButton;
	
	private VideoPlayer360Fragment videoPlayerFragment;
	
	private VideoPlayer360ControlsFragment videoControlsFragment;
	
	/**
	 * Current project; createProject replaces it and registers each new one with ApplicationV360.
	 */
	private VideoProject projectManager;
	
	/**
	 * True while the edit panel is open; openMusicPanel clears it, and openEditPanel clears
	 * musicActive.
	 */
	private AtomicBoolean editActive;
	
	private AtomicBoolean musicActive;
	
	/**
	 * Transition started last; startAnimation ends it before starting another.
	 */
	private Animator currentAnimator;
	
	/**
	 * Set by onFragmentReady; together with audioReady it gates playlist loading.
	 */
	private AtomicBoolean playerReady;
	
	/**
	 * Set by onSelectorReady; setupMusicControls resets it to false.
	 */
	private AtomicBoolean audioReady;
	
	/**
	 * Created once and reused, so quick volume changes replace the text of one toast.
	 */
	private Toast volumeToast;
	
	// Dimensions
	private int editControlsHeight;
	
	/**
	 * Full list height in trim mode; the trim panel grows by the difference between this and
	 * editControlsHeight.
	 */
	private int trimControlsHeight;
	
	/**
	 * List height when neither the edit panel nor the music panel is open.
	 */
	private int baseControlsHeight;
	
	private int musicControlsHeight;
	
	/**
	 * Read from an integer resource and passed to setDuration, so it is in milliseconds.
	 */
	private int shortAnimDuration;
	
	private int mediumAnimDuration;
	
	/**
	 * Set by buildToolSwitchAnimator when the options start sliding out, and reset to NONE when a
	 * slide-out fallback ends; it stays null until a tool is first opened, and buildModeAnimator
	 * treats null like NONE.
	 */
	private ToolMode currentMode;
	
	/**
	 * True from enterTrimMode until clearSelection; refreshVideoList, onMediaListChanged and
	 * onMediaSelected check it.
	 */
	private boolean trimActive = false;
	
	private ViewGroup mainContent;
	
	/**
	 * Its height is animated between the base, music, edit and trim heights, and its measured
	 * width sets the slide distances of the tool layouts and edit options.
	 */
	private ViewGroup editListLayout;
	
	private Toolbar toolbar;
	
	/**
	 * Toolbar content that is cross-faded against the titled toolbar by buildToolbarTitleAnimator.
	 */
	private RelativeLayout toolbarContainer;
	
	private ViewGroup newProjectButton;
	
	private ViewGroup saveButton;
	
	/**
	 * When the intent marks a launch from the splash screen, no selected media are read from the
	 * extras.
	 */
	private boolean fromSplash = false;
	
	/**
	 * Set in onCreate when the project starts empty but a saved project file exists;
	 * onPlayerAndAudioReady then calls loadProject.
	 */
	private boolean loadOnReady = false;
	
	/**
	 * Set by refreshPlayer when the fragments were not ready yet, so onPlayerAndAudioReady can
	 * retry.
	 */
	private boolean loadVideoOnReady = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Crash reporting is set up only outside debug builds.
		if(!AppUtils.isDebugBuild())
		{
			Fabric.with(this, new Crashlytics());
		}
		
		editActive = new AtomicBoolean(false);
		musicActive = new AtomicBoolean(false);
		
		shortAnimDuration = getResources().getInteger(R.integer.animation_duration_short);
		mediumAnimDuration = getResources().getInteger(R.integer.animation_duration_medium);
		
		baseControlsHeight = getResources().getDimensionPixelSize(R.dimen.controls_base_height);
		musicControlsHeight = getResources().getDimensionPixelSize(R.dimen.controls_music_height);
		editControlsHeight = getResources().getDimensionPixelSize(R.dimen.controls_edit_height);
		trimControlsHeight = getResources().getDimensionPixelSize(R.dimen.controls_trim_height);
		
		playerReady = new AtomicBoolean(false);
		audioReady = new AtomicBoolean(false);
		
		// Must run before setupViews, because setupVideoList builds the adapter on
		// projectManager.getVideos().
		createProject();
		
		setupViews();
		
		// Runs after setupViews, because loadSelectedMedia goes on to refreshVideoList, which
		// notifies the adapter.
		readIntentExtras();
		
		// The clip list is still empty only if the extras added nothing. In that case a saved
		// project file puts the load off until both fragments are ready; with no file the activity
		// moves to the no-video screen.
		if(projectManager.isEmpty() && FileUtils.fileExists(MediaFiles.getProjectJsonPath(this)))
		{
			loadOnReady = true;
		}
		else if(projectManager.isEmpty())
		{
			openNoVideo();
		}
	}
	
	private void readIntentExtras()
	{
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// getBoolean returns false when the key is missing, so an intent without the flag is
			// handled as a launch with selected media.
			fromSplash = extras.getBoolean("from_splash");
			
			if(!fromSplash)
			{
				loadSelectedMedia(extras);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only an OK result from the video picker adds clips; a result that is neither OK nor
		// canceled is only logged, and the current project is kept.
		if(resultCode == RESULT_OK)
		{
			if(requestCode == ConfigActivity.REQUEST_PICKER)
			{
				Bundle extras = data.getExtras();
				if(extras != null)
				{
					loadSelectedMedia(extras);
				}
			}
		}
		else if(resultCode != RESULT_CANCELED)
		{
			Log.d("MainActivity", "Resuming project");
		}
	}
	
	private void loadSelectedMedia(Bundle extras)
	{
		// Only video paths are handled here
		ArrayList<String> selectedPaths = extras.getStringArrayList("selected_medias");
		// A missing or empty path list shows the error toast; a media type of 0 does nothing.
		if(selectedPaths != null && !selectedPaths.isEmpty())
		{
			int mediaType = extras.getInt("media_type");
			if(mediaType != 0)
			{
				switch(mediaType)
				{
					// The only media type acted on; each non-empty path becomes a new VideoClip.
					case 2:
						List<VideoClip> selectedVideos = new ArrayList<>();
						for(String selPath : selectedPaths)
						{
							if(selPath != null && !selPath.isEmpty())
							{
								selectedVideos.add(new VideoClip(selPath));
							}
						}
						
						if(projectManager != null)
						{
							// appendAll returns {first position, count}, which refreshVideoList
							// uses as the inserted range; {3, 2} notifies positions 3 and 4 as
							// inserted.
							int[] indices = projectManager.appendAll(selectedVideos);
							
							refreshVideoList(indices, true, false);
						}
						break;
					default:
						break;
				}
			}
		}
		else
		{
			AppUtils.showToast("Oops! We encountered a little error. Please try again.", true);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Stops playback while the screen is in the background; onResume does not restart it.
		if(videoPlayerFragment != null)
		{
			videoPlayerFragment.pause();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	private void setupViews()
	{
		setContentView(R.layout.activity_main);
		// Keeps the display on while the editor is in the foreground.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		// The up arrow shown in mode titles cancels the active mode instead of leaving the
		// activity.
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onToolbarNavigate();
			}
		});
		
		saveButton = (ViewGroup)findViewById(R.id.btn_save);
		saveText = (TextView)findViewById(R.id.txt_save);
		saveCheck = (ImageView)findViewById(R.id.save_check);
		newProjectButton = (ViewGroup)findViewById(R.id.btn_new_project);
		
		editOptionsLayout = (ViewGroup)findViewById(R.id.layout_edit_options);
		editButton = (ViewGroup)findViewById(R.id.btn_edit);
		editButtonImage = (ImageView)findViewById(R.id.btn_edit_img);
		
		deleteButton = (ViewGroup)findViewById(R.id.btn_delete);
		
		duplicateButton = (ViewGroup)findViewById(R.id.btn_duplicate);
		
		toolbarContainer = (RelativeLayout)findViewById(R.id.tb_toolbar_container);
		
		editListLayout = (ViewGroup)findViewById(R.id.layout_video_list_edit);
		
		// setupMusicControls and setupVideoList reset audioReady and playerReady, so readiness is
		// counted only from callbacks that come after these views exist.
		setupMusicControls();
		setupSortButtons();
		setupVideoList();
		setupTrimControls();
		
		mainContent = (ViewGroup)findViewById(R.id.main_content);
		
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// While a panel is open the save button shows a check mark (see
				// buildSaveButtonAnimator) and acts as cancel; only in the base state does it
				// start saving.
				if(editActive.get() || musicActive.get())
				{
					cancelActiveMode();
				}
				else
				{
					onSaveClicked();
				}
			}
		});
		
		editButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onEditClicked();
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				deleteSelected();
			}
		});
		
		duplicateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				duplicateSelected();
			}
		});
		
		newProjectButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onNewProjectClicked();
			}
		});
		
		ViewGroup settingsButton = (ViewGroup)findViewById(R.id.btn_settings);
		settingsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openSettings();
			}
		});
	}
	
	private void setupSortButtons()
	{
		sortLayout = (ViewGroup)findViewById(R.id.layout_sort);
		
		sortButton = (ViewGroup)findViewById(R.id.btn_sort);
		sortRightButton = (ViewGroup)findViewById(R.id.btn_sort_right);
		sortLeftButton = (ViewGroup)findViewById(R.id.btn_sort_left);
		
		sortButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The title is set here, before the switch animator runs; buildToolSwitchAnimator
				// sets the sort title again when the options have slid out.
				toolbar.setTitle("Sort");
				startAnimation(buildSortAnimator(true, false));
			}
		});
		
		sortRightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The right button sorts newest first and the left button oldest first; both
				// refresh the whole list as changed.
				sortDateDescending();
			}
		});
		
		sortLeftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				sortDateAscending();
			}
		});
	}
	
	private void setupTrimControls()
	{
		trimButton = (ViewGroup)findViewById(R.id.btn_trim);
		trimLayout = (ViewGroup)findViewById(R.id.layout_trim);
		trimContentsLayout = (ViewGroup)findViewById(R.id.layout_trim_contents);
		trimLastSecondsLayout = (ViewGroup)findViewById(R.id.layout_trim_last_seconds);
		trimRangeBar = (RangeSeekBar)findViewById(R.id.range_seek_bar);
		rangeMinText = (TextView)findViewById(R.id.range_seek_bar_min_text);
		rangeMaxText = (TextView)findViewById(R.id.range_seek_bar_max_text);
		trimDurationText = (TextView)findViewById(R.id.trim_duration_value);
		trimLastSecondsSwitch = (SwitchCompat)findViewById(R.id.btn_trim_last_seconds);
		
		trimButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Trimming needs a selected clip, because every trim helper reads getSelectedVideo
				// without a null check.
				if(projectManager.getSelectedVideo() == null)
				{
					AppUtils.showToast(getResources().getString(R.string.none_selected), true);
				}
				else
				{
					startAnimation(buildTrimAnimator(true, false));
					enterTrimMode();
				}
			}
		});
		
		// With this flag the listener fires during dragging, so the player seeks while a thumb is
		// moved.
		trimRangeBar.setNotifyWhileDragging(true);
		trimRangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>()
		{
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Integer minValue, Integer maxValue)
			{
				// The Integer arguments are unboxed for the comparison. If both thumbs differ,
				// changedMin is true and the player seeks to the lower edge.
				boolean changedMin = minValue != rangeMin;
				boolean changedMax = maxValue != rangeMax;
				
				if(changedMin || changedMax)
				{
					applyTrimRange(minValue, maxValue, changedMin);
				}
				
				// Stored after applyTrimRange so that the next callback compares against these
				// values.
				rangeMin = minValue;
				rangeMax = maxValue;
			}
		});
		
		trimRangeBar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d("MainActivity", "Do not remove ! It fixes the on click 'pause' bug");
			}
		});
		
		trimRangeBar.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Manual seeking is on only between finger down and finger up; returning false
				// lets the bar still handle the touch.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					videoPlayerFragment.setManualSeeking(true);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					videoPlayerFragment.setManualSeeking(false);
				}
				
				return false;
			}
		});
		
		trimLastSecondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
			{
				// Also fires when enterTrimMode calls setChecked and the state changes, since
				// CompoundButton notifies only on a real change.
				setTrimLastSeconds(isChecked);
			}
		});
	}
	
	private void setupMusicControls()
	{
		// Set true only by onSelectorReady.
		audioReady.set(false);
		
		audioSelector = (AudioSelectorFragment)getSupportFragmentManager().findFragmentById(R.id.audio_selector_fragment);
		
		audioLayout = (ViewGroup)findViewById(R.id.audio_layout);
		// Hidden at startup; buildFadeAnimator cross-fades it with the video list when the music
		// panel opens.
		audioLayout.setVisibility(View.GONE);
		
		musicButton = (ViewGroup)findViewById(R.id.btn_music);
		musicButtonImage = (ImageView)findViewById(R.id.btn_music_img);
		
		musicButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onMusicClicked();
			}
		});
	}
	
	private void setupVideoList()
	{
		playerReady.set(false);
		
		videoListLayout = (ViewGroup)findViewById(R.id.video_list_layout);
		addVideosLayout = (ViewGroup)findViewById(R.id.mrl_add_videos);
		
		selectedImagesList = (RecyclerView)findViewById(R.id.rv_selected_images);
		
		videoPlayerFragment = (VideoPlayer360Fragment)getSupportFragmentManager().findFragmentById(R.id.video_player_fragment_preview);
		videoControlsFragment = (VideoPlayer360ControlsFragment)getSupportFragmentManager().findFragmentById(R.id.video_player_fragment_preview_controls);
		
		videoPlayerFragment.setTitle("main player");
		// Player and controls fragments are linked both ways, so each can call the other.
		videoPlayerFragment.setControlsFragment(videoControlsFragment);
		videoControlsFragment.setPlayerFragment(videoPlayerFragment);
		
		// The adapter works on the project's own clip list, not on a copy made here, so project
		// operations such as appendAll or removeSelected show up after the matching notify call.
		selectedMediaAdapter = new SelectedMediaAdapter(this, projectManager.getVideos(), this);
		selectedImagesList.setAdapter(selectedMediaAdapter);
		selectedImagesList.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		selectedImagesList.setItemAnimator(new ScaleInAnimator()
		{
			@Override
			public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo)
			{
				// The same view is reused, so the change is handled as an item change event
				dispatchAnimationFinished(oldHolder);
				// Both holders are reported finished at once and false is returned, so no change
				// animation is left pending after notifyItemRangeChanged, as used after sorting.
				if(oldHolder != newHolder)
				{
					dispatchAnimationFinished(newHolder);
				}
				return false;
			}
		});
		
		
		// The reorder callback wraps the adapter and is handed to the over-scroll adapter, which
		// also gets the list; the bounce decorator built from them is not kept in a field.
		MediaReorderCallback reorderCallback = new MediaReorderCallback(selectedMediaAdapter);
		new HorizontalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(selectedImagesList, reorderCallback));
		
		addVideosLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openVideoPicker();
			}
		});
	}
	
	private void onEditClicked()
	{
		// The edit button toggles the edit panel; closing it picks the animation that matches the
		// current tool through buildModeAnimator.
		if(!editActive.get())
		{
			openEditPanel();
		}
		else
		{
			closeEditPanel();
		}
	}
	
	private void onToolbarNavigate()
	{
		cancelActiveMode();
	}
	
	private void openSettings()
	{
		if(projectManager != null)
		{
			// Saves before leaving, because finish() ends this activity and the settings screen is
			// opened in its place.
			projectManager.save();
		}
		
		startActivity(new Intent(this, SettingsActivity.class));
		finish();
	}
	
	private void onNewProjectClicked()
	{
		ConfirmDialogFragment.show(this, true, R.drawable.ic_popup_new, R.string.popup_new_project_title, R.string.popup_new_project_desc, new ConfirmDialogFragment.DialogListener()
		{
			@Override
			public void onConfirm(DialogFragment dialog)
			{
				// Confirming deletes the saved project file first, so a later onCreate does not
				// find it and load it again; resetProject then moves to the no-video screen.
				if(projectManager != null)
				{
					projectManager.deleteProjectFile();
				}
				resetProject();
				dialog.dismiss();
			}
			
			@Override
			public void onNegative(DialogFragment dialog)
			{
				dialog.dismiss();
			}
			
			@Override
			public void onClose(DialogFragment fragment)
			{
				// Closing the dialog counts as declining it.
				onNegative(fragment);
			}
		});
	}
	
	private void onMusicClicked()
	{
		if(musicActive.get())
		{
			closeMusicPanel();
		}
		else
		{
			openMusicPanel();
		}
	}
	
	private void closeMusicPanel()
	{
		// The flag is cleared before the animation starts, so clicks during the transition already
		// see the panel as closed.
		musicActive.set(false);
		
		if(audioSelector != null)
		{
			// Clears the selector's audio state before the panel collapses.
			audioSelector.resetAudio();
		}
		
		startAnimation(buildMusicPanelAnimator(false));
	}
	
	private void openMusicPanel()
	{
		musicActive.set(true);
		
		// Edit mode cancellation
		if(editActive.get())
		{
			editActive.set(false);
			startAnimation(buildMusicModeAnimator(true));
		}
		else
		{
			startAnimation(buildMusicPanelAnimator(true));
		}
	}
	
	private void setTrimLastSeconds(boolean value)
	{
		// Needs a selected clip: both refresh calls read getSelectedVideo and dereference it.
		projectManager.setAutoTrim(value);
		updateTrimLabels();
		updateTrimSeekBar();
	}
	
	private void duplicateSelected()
	{
		VideoClip video = projectManager.getSelectedVideo();
		if(video != null)
		{
			// Built with the VideoClip copy constructor and inserted right after the original; the
			// returned range is notified as an insertion.
			VideoClip duplicate = new VideoClip(video);
			int[] indices = projectManager.insertAfter(duplicate, video);
			
			refreshVideoList(indices, true, false);
		}
		else
		{
			AppUtils.showToast(getResources().getString(R.string.none_selected), true);
		}
	}
	
	private void deleteSelected()
	{
		if(projectManager.getSelectedVideo() != null)
		{
			ConfirmDialogFragment.show(this, true, R.drawable.ic_popup_warning, R.string.popup_delete_title, R.string.popup_delete_desc, new ConfirmDialogFragment.DialogListener()
			{
				@Override
				public void onConfirm(DialogFragment dialog)
				{
					dialog.dismiss();
					
					if(selectedMediaAdapter != null)
					{
						// Selection is cleared in the adapter before removeSelected changes the
						// list, so the adapter keeps no selected position in the removed range.
						selectedMediaAdapter.setSelectedPosition(-1);
					}
					int[] indices = projectManager.removeSelected();
					
					// The removed range is notified; if the project is now empty, refreshVideoList
					// moves to the no-video screen.
					refreshVideoList(indices, false, true);
				}
				
				@Override
				public void onNegative(DialogFragment dialog)
				{
					dialog.dismiss();
				}
				
				@Override
				public void onClose(DialogFragment fragment)
				{
					onNegative(fragment);
				}
			});
		}
		else
		{
			AppUtils.showToast(getResources().getString(R.string.none_selected), true);
		}
	}
	
	private void openEditPanel()
	{
		editActive.set(true);
		
		// Mirror of openMusicPanel: when the music panel is open, its audio state is reset and
		// buildMusicModeAnimator switches back to edit; otherwise the edit panel opens from the
		// base state.
		if(musicActive.get())
		{
			musicActive.set(false);
			if(audioSelector != null)
			{
				audioSelector.resetAudio();
			}
			
			startAnimation(buildMusicModeAnimator(false));
		}
		else
		{
			startAnimation(buildEditModeAnimator(true, true));
		}
	}
	
	private AnimatorSet buildModeAnimator()
	{
		// Closing the edit panel from sort or trim slides that tool out and then collapses the
		// panel without the options (fallback direction false); otherwise the options slide out
		// with the panel.
		if(currentMode == ToolMode.SORT)
		{
			return buildSortAnimator(false, false);
		}
		else if(currentMode == ToolMode.TRIM)
		{
			return buildTrimAnimator(false, false);
		}
		return buildEditModeAnimator(false, true);
	}
	
	private void closeEditPanel()
	{
		editActive.set(false);
		startAnimation(buildModeAnimator());
	}
	
	private void clearSelection()
	{
		// Ends trim mode; applyTrim is called on every clip in the project, not only the selected
		// one.
		trimActive = false;
		
		for(VideoClip video : projectManager.getVideos())
		{
			video.applyTrim();
		}
		
		projectManager.setSelectedVideo(null);
		selectedMediaAdapter.clearSelection();
		
		// Reloads the whole playlist in place of the single trimmed clip preview.
		refreshPlayer();
		// With closeMusic true the trim layout slides out and the fallback reopens the edit
		// options, so the user goes back to the edit panel and editActive stays true.
		startAnimation(buildTrimAnimator(false, true));
	}
	
	private void sortDateDescending()
	{
		projectManager.sortNewestFirst();
		
		// The range {0, size} marks every item as changed. With zero clips the count check fails,
		// and refreshVideoList does a full refresh and then opens the no-video screen.
		refreshVideoList(new int[] { 0, projectManager.getVideos().size() }, false, false);
		
		// Show a small toast with the performed action
		AppUtils.showToast(getResources().getString(R.string.sort_date_descending), false);
	}
	
	private void sortDateAscending()
	{
		projectManager.sortOldestFirst();
		
		refreshVideoList(new int[] { 0, projectManager.getVideos().size() }, false, false);
		
		// Show a small toast with the performed action
		AppUtils.showToast(getResources().getString(R.string.sort_date_ascending), false);
	}
	
	private void loadProject()
	{
		// When a project object exists, the saved state is restored into it; otherwise a new one
		// is loaded from disk.
		if(projectManager != null)
		{
			projectManager.restoreProject();
		}
		else
		{
			projectManager = VideoProject.load(this);
		}
		
		// The list is refreshed only when the loaded project has clips; null indices cause a full
		// data-set refresh.
		if(!(projectManager.getVideos() == null || projectManager.getVideos().size() <= 0))
		{
			refreshVideoList(null, false, false);
		}
		
		if(audioReady.get() && audioSelector != null)
		{
			// The volume is set only when the selector is ready; otherwise onSelectorReady
			// applies it later.
			audioSelector.setVolume(projectManager.getAudioVolume());
		}
		
		// A saved soundtrack goes to the selector when the selector exists; without it, the track
		// is loaded into the player directly.
		if(projectManager.getAudio() != null)
		{
			if(audioSelector != null)
			{
				audioSelector.selectAudio(projectManager.getAudio());
			}
			else
			{
				loadAudioTrack(false, true);
			}
		}
	}
	
	private void applyTrimRange(Integer min, Integer max, boolean changedMin)
	{
		Log.d("MainActivity", "min : " + min + " max : " + max);
		VideoClip video = projectManager.getSelectedVideo();
		// Percents from the bar are stored on the clip; the getTrimMinTmp and getTrimMaxTmp values
		// that follow are the time values updateTrimLabels formats with formatMinSecMillis.
		video.setTrimPercent(min, max);
		
		// Seek to the edge that was moved
		if(changedMin)
		{
			videoPlayerFragment.seekTo(video.getTrimMinTmp());
		}
		else
		{
			videoPlayerFragment.seekTo(video.getTrimMaxTmp());
		}
		
		updateTrimLabels();
	}
	
	private void onSaveClicked()
	{
		// An empty validation string means the project is valid; any other text is shown as the
		// toast message.
		String error = projectManager.getValidationError();
		if(error.isEmpty())
		{
			ConfirmDialogFragment.show(this, true, R.drawable.ic_popup_save, R.string.popup_save_title, R.string.popup_save_desc, new ConfirmDialogFragment.DialogListener()
			{
				@Override
				public void onConfirm(DialogFragment dialog)
				{
					// saveProject validates again and may first ask for the storage permission.
					saveProject();
					dialog.dismiss();
				}
				
				@Override
				public void onNegative(DialogFragment dialog)
				{
					dialog.dismiss();
				}
				
				@Override
				public void onClose(DialogFragment fragment)
				{
					onNegative(fragment);
				}
			});
		}
		else
		{
			AppUtils.showShortToast(error);
		}
	}
	
	private void cancelActiveMode()
	{
		// Edit mode takes precedence. Sort slides back to the edit options, trim leaves through
		// clearSelection, and with no tool open the edit panel closes. With only music open, the
		// music panel closes.
		if(editActive.get())
		{
			if(currentMode == ToolMode.SORT)
			{
				startAnimation(buildSortAnimator(false, true));
			}
			else if(currentMode == ToolMode.TRIM)
			{
				clearSelection();
			}
			else
			{
				closeEditPanel();
			}
		}
		else if(musicActive.get())
		{
			closeMusicPanel();
		}
	}
	
	private void openVideoPicker()
	{
		// The result comes back through onActivityResult with the same request code.
		startActivityForResult(new Intent(this, VideoPickerActivity.class), ConfigActivity.REQUEST_PICKER, null);
	}
	
	private void refreshVideoList(int[] indices, boolean inserted, boolean removed)
	{
		if(selectedMediaAdapter != null)
		{
			// indices holds the first position and the item count
			if(indices != null && indices.length == 2 && indices[1] >= 1)
			{
				if(inserted)
				{
					selectedMediaAdapter.notifyItemRangeInserted(indices[0], indices[1]);
				}
				else if(removed)
				{
					selectedMediaAdapter.notifyItemRangeRemoved(indices[0], indices[1]);
				}
				else
				{
					selectedMediaAdapter.notifyItemRangeChanged(indices[0], indices[1]);
				}
			}
			else
			{
				selectedMediaAdapter.clearSelection();
				selectedMediaAdapter.notifyDataSetChanged();
			}
		}
		
		if(!projectManager.isEmpty())
		{
			// In trim mode any list change leaves trim through clearSelection, which refreshes the
			// player itself; otherwise only the playlist is reloaded.
			if(trimActive)
			{
				clearSelection();
			}
			else
			{
				refreshPlayer();
			}
		}
		else
		{
			openNoVideo();
		}
	}
	
	private void loadAudioTrack(boolean refreshSelector, boolean autoPlay)
	{
		// With refreshSelector true, the selector views are refreshed first.
		if(refreshSelector)
		{
			stopAudioSelector();
		}
		
		if(videoPlayerFragment != null)
		{
			AudioItem audioItem = projectManager.getAudio();
			if(audioItem != null)
			{
				// A local file is played at once; otherwise a non-empty download URL starts a
				// download that sets the track when it finishes; with neither, a toast reports the
				// missing path.
				if(PathUtils.exists(audioItem.getFilePath()))
				{
					videoPlayerFragment.setAudioTrack(audioItem, autoPlay);
				}
				else if(!audioItem.getDownloadUrl().isEmpty())
				{
					downloadAudio(audioItem);
				}
				else
				{
					AppUtils.showShortToast("No audio path found");
				}
			}
			else
			{
				// With no soundtrack, playback simply resumes.
				videoPlayerFragment.resumePlayback();
			}
		}
	}
	
	private void downloadAudio(final AudioItem audioItem)
	{
		// Playback is paused while the song downloads and is restarted through setAudioTrack with
		// autoplay in onFinish.
		videoPlayerFragment.pause();
		
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Downloading song");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog cannot be canceled by the user, so only onError or onFinish dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
		progressDialog.show();
		
		ApplicationV360.getAudioController().downloadAudio(audioItem, this, new ExportListener()
		{
			@Override
			public void onProgress(final double progress)
			{
				Log.d("MainActivity", "progress : " + String.valueOf(progress));
				// Each listener callback posts its UI work through runOnMainThread, so the
				// callbacks may arrive on any thread.
				AppUtils.runOnMainThread(MainActivity.this, new Runnable()
				{
					@Override
					public void run()
					{
						// Progress arrives as a fraction and the dialog max is 100, so 0.42 shows
						// as 42.
						progressDialog.setProgress((int)(progress * 100.0));
					}
				});
			}
			
			@Override
			public void onError(final String error)
			{
				AppUtils.runOnMainThread(MainActivity.this, new Runnable()
				{
					@Override
					public void run()
					{
						progressDialog.dismiss();
						Log.e("MainActivity", error);
						AppUtils.showShortToast("Could not download audio");
					}
				});
			}
			
			@Override
			public void onFinish()
			{
				AppUtils.runOnMainThread(MainActivity.this, new Runnable()
				{
					@Override
					public void run()
					{
						progressDialog.dismiss();
						videoPlayerFragment.setAudioTrack(audioItem, true);
					}
				});
			}
		});
		
		Log.d("MainActivity", "start dwn");
	}
	
	private void openNoVideo()
	{
		Intent intent = new Intent(this, NoVideoActivity.class);
		
		if(videoPlayerFragment != null)
		{
			videoPlayerFragment.pause();
			// The reference is cleared after pausing, so later calls that check
			// videoPlayerFragment for null skip the player.
			videoPlayerFragment = null;
		}
		
		// The activity finishes itself and opens the no-video screen in its place.
		finish();
		startActivity(intent);
	}
	
	private void refreshPlayer()
	{
		// The whole clip list is handed over as the playlist only when both fragments are ready
		// and the project has clips; until then the request is remembered in loadVideoOnReady.
		if(isPlayerAndAudioReady())
		{
			loadVideoOnReady = false;
			
			if(videoPlayerFragment != null && projectManager != null && !projectManager.isEmpty())
			{
				videoPlayerFragment.setPlaylist(projectManager.getVideos());
			}
		}
		else
		{
			// Retried once both fragments are ready
			loadVideoOnReady = true;
		}
	}
	
	private boolean isPlayerAndAudioReady()
	{
		return audioReady.get() && playerReady.get();
	}
	
	@Override
	public void onMediaListChanged(List<VideoClip> videos)
	{
		// In trim mode the playlist is left alone, so the preview of the clip being trimmed stays
		// loaded.
		if(!trimActive)
		{
			refreshPlayer();
		}
	}
	
	@Override
	public void onMediaSelected(VideoClip video)
	{
		projectManager.setSelectedVideo(video);
		// Trim values are loaded for every selection change; with null they reset to 0 and 100.
		loadTrimValues();
		
		// Deselecting during trim leaves trim mode through cancelActiveMode. Selecting another
		// clip during trim reloads trim mode for it. Otherwise the player jumps to the clip only
		// if it is already playing.
		if(video == null)
		{
			if(trimActive)
			{
				cancelActiveMode();
			}
			else
			{
				refreshPlayer();
			}
		}
		else if(trimActive)
		{
			enterTrimMode();
		}
		else if(videoPlayerFragment != null && videoPlayerFragment.isPlaying())
		{
			playSelectedVideo(video);
		}
	}
	
	private void enterTrimMode()
	{
		trimActive = true;
		
		// Labels, stored range, seek bar and preview are all read from the selected clip, which
		// the trim button and onMediaSelected make sure is set.
		updateTrimLabels();
		loadTrimValues();
		updateTrimSeekBar();
		previewSelectedVideo();
		
		// setChecked calls the switch listener only when the state differs, and the listener
		// writes the same auto-trim value back and refreshes the labels and bar.
		trimLastSecondsSwitch.setChecked(projectManager != null && projectManager.isAutoTrim());
	}
	
	private void playSelectedVideo(VideoClip video)
	{
		if(videoPlayerFragment != null)
		{
			videoPlayerFragment.showVideo(video);
		}
	}
	
	private void loadTrimValues()
	{
		VideoClip video = projectManager.getSelectedVideo();
		
		if(video != null)
		{
			// Keeping these in step with the clip makes the next seek bar callback compare against
			// the clip's stored trim rather than against the previous clip's.
			rangeMax = video.getTrimMaxPercent();
			rangeMin = video.getTrimMinPercent();
		}
		else
		{
			rangeMax = 100;
			rangeMin = 0;
		}
	}
	
	private void previewSelectedVideo()
	{
		if(videoPlayerFragment != null)
		{
			videoPlayerFragment.loadVideo(projectManager.getSelectedVideo());
		}
	}
	
	private void updateTrimLabels()
	{
		VideoClip video = projectManager.getSelectedVideo();
		int minValue = video.getTrimMinTmp();
		int maxValue = video.getTrimMaxTmp();
		
		// The duration is the difference of the two trim times; with 1500 and 4000 the label shows
		// the formatted 2500.
		int durationValue = maxValue - minValue;
		
		// A value of -1 leaves the matching label as it was.
		if(minValue != -1)
		{
			rangeMinText.setText(TimeFormatter.formatMinSecMillis(minValue));
		}
		if(maxValue != -1)
		{
			rangeMaxText.setText(TimeFormatter.formatMinSecMillis(maxValue));
		}
		trimDurationText.setText(TimeFormatter.formatMinSecMillis(durationValue));
	}
	
	private void updateTrimSeekBar()
	{
		VideoClip video = projectManager.getSelectedVideo();
		
		// Setting the thumbs from the clip's percents can call the change listener, which compares
		// against rangeMin and rangeMax.
		trimRangeBar.setSelectedMinValue(video.getTrimMinPercent());
		trimRangeBar.setSelectedMaxValue(video.getTrimMaxPercent());
	}
	
	private void saveProject()
	{
		String error = projectManager.getValidationError();
		// The project is validated again, since the state may have changed while the dialog was
		// open.
		if(error.isEmpty())
		{
			int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				// Saving continues in onRequestPermissionsResult; if the permission is denied,
				// nothing happens.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ConfigPermissions.WRITE_EXTERNAL_STORAGE);
			}
			else
			{
				openSaveActivity();
			}
		}
		else
		{
			AppUtils.showShortToast(error);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case ConfigPermissions.WRITE_EXTERNAL_STORAGE:
				// Only a granted result opens the save screen; any other request code is ignored.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					openSaveActivity();
				}
		}
	}
	
	private void openSaveActivity()
	{
		// The editor finishes once the save screen opens.
		this.startActivity(new Intent(this, SaveActivity.class));
		finish();
	}
	
	private void stopAudioSelector()
	{
		Log.d("MainActivity", "");
		// Expects audioSelector to have been found in setupMusicControls; it only calls
		// refreshViews on it.
		audioSelector.refreshViews();
	}
	
	private void resetProject()
	{
		// Replaces the project, resumes playback, refreshes the selector views and then leaves for
		// the no-video screen.
		createProject();
		
		if(videoPlayerFragment != null)
		{
			videoPlayerFragment.resumePlayback();
		}
		
		stopAudioSelector();
		
		openNoVideo();
	}
	
	private void createProject()
	{
		if(projectManager != null)
		{
			// The old project is reset before the new one replaces it.
			projectManager.reset();
		}
		
		projectManager = new VideoProject(this);
		
		// Null during onCreate, because setupViews has not built the adapter yet; later calls
		// point the adapter at the new clip list.
		if(selectedMediaAdapter != null)
		{
			selectedMediaAdapter.setItems(projectManager.getVideos());
			
			selectedMediaAdapter.notifyDataSetChanged();
		}
		
		// The application-level current project always refers to this project.
		ApplicationV360.setCurrentProject(projectManager);
	}
	
	private void onPlayerAndAudioReady()
	{
		// Whichever ready callback comes second passes this check. If the player reports first,
		// nothing happens until onSelectorReady. A pending project load takes precedence over a
		// pending playlist refresh.
		if(isPlayerAndAudioReady())
		{
			Log.d("MainActivity", "fragments created");
			
			if(loadOnReady)
			{
				loadProject();
			}
			else if(loadVideoOnReady)
			{
				refreshPlayer();
			}
		}
	}
	
	@Override
	public void onFragmentReady(VideoPlayer360Fragment fragment)
	{
		playerReady.set(true);
		
		onPlayerAndAudioReady();
	}
	
	@Override
	public void onControlsAttached(VideoPlayer360ControlsFragment fragment)
	{
	}
	
	@Override
	public void onBackPressed()
	{
		// With no panel open, back asks to start a new project; with a panel open, it cancels that
		// mode.
		if(!editActive.get() && !musicActive.get())
		{
			onNewProjectClicked();
		}
		else
		{
			cancelActiveMode();
		}
	}
	
	@Override
	public void onPlaybackEnded()
	{
		// The player delegate's playback-ended callback opens the error dialog.
		showLoadError();
	}
	
	private void showLoadError()
	{
		ConfirmDialogFragment.show(this, false, R.drawable.ic_popup_oops, R.string.dialog_error_title, R.string.dialog_error_message, new ConfirmDialogFragment.DialogListener()
		{
			@Override
			public void onConfirm(DialogFragment dialog)
			{
				// Confirm, negative and close all just dismiss the dialog.
				onNegative(dialog);
			}
			
			@Override
			public void onNegative(DialogFragment dialog)
			{
				dialog.dismiss();
			}
			
			@Override
			public void onClose(DialogFragment fragment)
			{
				onNegative(fragment);
			}
		});
	}
	
	@Override
	public void onSelectorReady(AudioSelectorFragment fragment)
	{
		audioReady.set(true);
		
		// The stored project volume is pushed to the selector as soon as it reports ready;
		// loadProject does this only when the selector is already ready.
		if(projectManager != null)
		{
			audioSelector.setVolume(projectManager.getAudioVolume());
		}
		
		onPlayerAndAudioReady();
	}
	
	@Override
	public void onAudioSelected(AudioItem audioItem)
	{
		// The choice is stored on the project and loaded with autoplay; downloading is handled by
		// loadAudioTrack when no local file exists.
		projectManager.setAudio(audioItem);
		loadAudioTrack(false, true);
	}
	
	@Override
	public void onAudioRemoved()
	{
		// After clearing, loadAudioTrack resumes plain playback if the project reports no audio.
		projectManager.clearAudio();
		loadAudioTrack(false, true);
	}
	
	@Override
	public void onAudioPreview(AudioItem audioItem)
	{
		if(videoPlayerFragment != null)
		{
			videoPlayerFragment.playAudioTrack(audioItem);
		}
	}
	
	@Override
	public void onPreviewCleared()
	{
		if(videoPlayerFragment != null)
		{
			videoPlayerFragment.stopAudio();
		}
	}
	
	@Override
	public void onVolumeChanged(int level)
	{
		// Stored on the project so that a later load or a selector becoming ready restores it.
		projectManager.setAudioVolume(level);
		
		if(videoPlayerFragment != null)
		{
			videoPlayerFragment.setVolume(level);
		}
		
		// Rudimentary toast
		if(volumeToast == null)
		{
			volumeToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		// Levels 0, 1 and 2 each have a message; any other level shows the toast with its previous
		// text, which is empty the first time.
		switch(level)
		{
			case 0:
				volumeToast.setText(getResources().getString(R.string.volume_low));
				break;
			case 1:
				volumeToast.setText(getResources().getString(R.string.volume_normal));
				break;
			case 2:
				volumeToast.setText(getResources().getString(R.string.volume_video_mute));
				break;
			default:
				break;
		}
		volumeToast.show();
	}
	
	@Override
	public void onAudioStopped()
	{
		if(audioSelector != null)
		{
			audioSelector.stopPreview();
		}
	}
	
	private void setViewSize(final View view, final int width, final boolean horizontal)
	{
		// The width parameter is applied as the height when horizontal is false. Setting the
		// layout params again makes the view lay out with the new size.
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if(horizontal)
		{
			layoutParams.width = width;
		}
		else
		{
			layoutParams.height = width;
		}
		view.setLayoutParams(layoutParams);
	}
	
	private void setViewWidth(final View view, final int width)
	{
		setViewSize(view, width, true);
	}
	
	private void setViewHeight(final View view, final int height)
	{
		setViewSize(view, height, false);
	}
	
	private Animator animateViewSize(final View view, final int originalHW, final boolean horizontal)
	{
		// Animates from the view's current measured size to the target, so it starts from wherever
		// an earlier transition left the view; each step writes the size through setViewWidth or
		// setViewHeight.
		ValueAnimator animator = ValueAnimator.ofInt(horizontal ? view.getMeasuredWidth() : view.getMeasuredHeight(), originalHW);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				int val = (Integer)valueAnimator.getAnimatedValue();
				if(horizontal)
				{
					setViewWidth(view, val);
				}
				else
				{
					setViewHeight(view, val);
				}
			}
		});
		animator.setDuration(mediumAnimDuration);
		return animator;
	}
	
	private Animator buildSaveButtonAnimator(final boolean showCheck)
	{
		AnimatorSet animator = new AnimatorSet();
		// When showCheck is true, the check fades in, the text fades out, and the button width
		// goes to the main_save_height dimension. When false, the text comes back and the width
		// returns to save_btn_width. All three play together.
		final View firstView = showCheck ? saveCheck : saveText;
		final View secondView = showCheck ? saveText : saveCheck;
		
		int endSize = getResources().getDimensionPixelSize(showCheck ? R.dimen.main_save_height : R.dimen.save_btn_width);
		
		Animator disappear = ObjectAnimator.ofFloat(secondView, "alpha", 0F);
		disappear.addListener(ViewAnimations.createVisibilityListener(secondView, false));
		Animator appear = ObjectAnimator.ofFloat(firstView, "alpha", 1F);
		appear.addListener(ViewAnimations.createVisibilityListener(firstView, true));
		Animator resize = animateViewSize(saveButton, endSize, true);
		
		animator.setDuration(mediumAnimDuration);
		animator.playTogether(appear, disappear, resize);
		
		return animator;
	}
	
	private Animator buildToolbarTitleAnimator(final boolean upwards, final String title)
	{
		final AnimatorSet set = new AnimatorSet();
		// Opening fades toolbarContainer out and then the titled toolbar in; closing fades the
		// toolbar out first and then the container back in. setDuration on the set applies
		// shortAnimDuration to each step.
		ObjectAnimator disappear = ObjectAnimator.ofFloat(toolbarContainer, "alpha", upwards ? 0F : 1F);
		ObjectAnimator appear = ObjectAnimator.ofFloat(toolbar, "alpha", upwards ? 1F : 0F);
		if(upwards)
		{
			set.playSequentially(disappear, appear);
		}
		else
		{
			set.playSequentially(appear, disappear);
		}
		
		set.setDuration(shortAnimDuration);
		set.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator)
			{
				if(upwards)
				{
					// The toolbar is made visible at alpha 0 with its title before the fade, and
					// setupStartValues re-reads the start values so the fade begins from that
					// state.
					toolbar.setVisibility(View.VISIBLE);
					toolbar.setTitle(title);
					toolbar.setAlpha(0F);
					set.setupStartValues();
				}
				else
				{
					toolbarContainer.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onAnimationEnd(Animator animator)
			{
				if(upwards)
				{
					toolbarContainer.setVisibility(View.GONE);
				}
				else
				{
					toolbar.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animator)
			{
			}
			
			@Override
			public void onAnimationRepeat(Animator animator)
			{
			}
		});
		
		return set;
	}
	
	private Animator buildChildSlideAnimator(final View view, int viewPosition, int viewCount, final boolean upwards)
	{
		// Each child gets an equal slot of the list width. For a child at slot i whose left edge
		// is i × slot, moving by endTranslationX puts that slot just off the left edge. With an
		// 800 px list and 4 children, the slot is 200 and child 1 has a start of 300 and an end of
		// -400.
		int containerWidth = editListLayout.getMeasuredWidth() / viewCount;
		int initialDelay = mediumAnimDuration + 100;
		
		int startTranslationX = (viewPosition * 2 + 1) * containerWidth / 2;
		// With 4 children and a medium duration of 300, the total is 400: child 0 waits 300 and
		// runs 100, child 3 waits 0 and runs 400, so all slide-ins end together.
		int startDelay = (viewCount - (viewPosition + 1)) * initialDelay / viewCount;     //Distributes the animation offset (inverse order)
		int animDuration = initialDelay - startDelay;
		
		final int endTranslationX = -(containerWidth / 2 + startTranslationX);
		
		AnimatorSet set = new AnimatorSet();
		final ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(view, "translationX", upwards ? 0 : endTranslationX);
		
		if(upwards)
		{
			slideAnimator.setInterpolator(new OvershootInterpolator(1F));
			slideAnimator.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animator)
				{
					// Slide-in starts from off-screen left, is reset through setupStartValues and
					// overshoots to 0; the start delay is applied only in this direction.
					view.setTranslationX(endTranslationX);
					slideAnimator.setupStartValues();
					view.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationEnd(Animator animator)
				{
				
				}
				
				@Override
				public void onAnimationCancel(Animator animator)
				{
				
				}
				
				@Override
				public void onAnimationRepeat(Animator animator)
				{
				
				}
			});
		}
		else
		{
			slideAnimator.setInterpolator(new AnticipateInterpolator(1F));
		}
		slideAnimator.setDuration(animDuration);
		
		set.play(slideAnimator);
		
		if(upwards)
		{
			set.setStartDelay(startDelay);
		}
		
		return set;
	}
	
	private Animator buildEditOptionsAnimator(boolean upwards)
	{
		int childCount = editOptionsLayout.getChildCount();
		AnimatorSet set = new AnimatorSet();
		
		AnimatorSet.Builder animatorBuilder = null;
		for(int i = 0; i < childCount; ++i)
		{
			View child = editOptionsLayout.getChildAt(i);
			Animator an = buildChildSlideAnimator(child, i, childCount, upwards);
			// Sliding in, every child plays together with its own delay. Sliding out, child 0
			// plays first and all other children play after it.
			if(i == 0)
			{
				animatorBuilder = set.play(an);
			}
			else
			{
				if(upwards)
				{
					animatorBuilder.with(an);
				}
				else
				{
					animatorBuilder.before(an);
				}
			}
		}
		
		// The container gets a visibility listener from ViewAnimations that is passed the same
		// direction flag.
		set.addListener(ViewAnimations.createVisibilityListener(editOptionsLayout, upwards));
		
		return set;
	}
	
	private AnimatorSet buildMusicModeAnimator(final boolean upwards)
	{
		AnimatorSet set = new AnimatorSet();
		toolbar.setTitle(getResources().getString(upwards ? R.string.toolbar_title_music : R.string.toolbar_title_edit));
		
		// The list height goes to the music height when switching to music, and back to the edit
		// height when returning.
		Animator resizeAnimator = animateViewSize(editListLayout, upwards ? musicControlsHeight : editControlsHeight, false);
		AnimatorSet.Builder bld = set.play(buildFadeAnimator(upwards));
		if(upwards)
		{
			// Switching to music, the active tool slides out first and uses the resize as its
			// fallback in place of an edit-mode animator; with no tool the options slide out
			// first. The fade between list and audio panel plays after either. Returning, the fade
			// runs first, then the options slide in and the list resizes.
			if(currentMode == ToolMode.SORT)
			{
				bld.after(buildSortModeAnimator(false, false, resizeAnimator));
			}
			else if(currentMode == ToolMode.TRIM)
			{
				bld.after(buildTrimModeAnimator(false, false, resizeAnimator));
			}
			else
			{
				bld.with(resizeAnimator).after(buildEditOptionsAnimator(false));
			}
		}
		else
		{
			bld.before(buildEditOptionsAnimator(true)).before(resizeAnimator);
		}
		
		set.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator)
			{
				if(upwards)
				{
					editButtonImage.setImageResource(R.drawable.ic_edit);
					musicButtonImage.setImageResource(R.drawable.ic_music_selected);
				}
				else
				{
					editButtonImage.setImageResource(R.drawable.ic_edit_selected);
					musicButtonImage.setImageResource(R.drawable.ic_music);
				}
			}
			
			@Override
			public void onAnimationEnd(Animator animator)
			{
				
			}
			
			@Override
			public void onAnimationCancel(Animator animator)
			{
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animator)
			{
				
			}
		});
		
		return set;
	}
	
	private AnimatorSet buildEditModeAnimator(final boolean upwards, boolean showEditPanel)
	{
		AnimatorSet set = new AnimatorSet();
		// The save button morph is the anchor that all other parts of the edit transition are
		// timed against.
		AnimatorSet.Builder builder = set.play(buildSaveButtonAnimator(upwards));
		String titleEdit = getResources().getString(R.string.toolbar_title_edit);
		// When the toolbar is already showing a title and the panel opens, only the title text
		// changes; otherwise the toolbar is cross-faded.
		if(toolbar.getVisibility() == View.VISIBLE && upwards)
		{
			toolbar.setTitle(titleEdit);
		}
		else
		{
			builder.with(buildToolbarTitleAnimator(upwards, titleEdit));
		}
		
		Animator resizeAnimator = animateViewSize(editListLayout, upwards ? editControlsHeight : baseControlsHeight, false);
		resizeAnimator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator)
			{
				if(upwards)
				{
					editButtonImage.setImageResource(R.drawable.ic_edit_selected);
				}
				else
				{
					editButtonImage.setImageResource(R.drawable.ic_edit);
				}
			}
			
			@Override
			public void onAnimationEnd(Animator animator)
			{
			
			}
			
			@Override
			public void onAnimationCancel(Animator animator)
			{
			
			}
			
			@Override
			public void onAnimationRepeat(Animator animator)
			{
			
			}
		});
		
		// Opening plays the button morph and resize together and then slides the options in.
		// Closing with showEditPanel slides the options out with the morph and resizes after.
		// Without it, the options are taken as already hidden, as in the slide-out fallbacks.
		if(upwards)
		{
			builder.with(resizeAnimator).before(buildEditOptionsAnimator(true));
			if(showEditPanel)
			{
				builder.before(buildEditOptionsAnimator(true));
			}
		}
		else
		{
			if(showEditPanel)
			{
				builder.with(buildEditOptionsAnimator(false)).before(resizeAnimator);
			}
			else
			{
				builder.with(resizeAnimator);
			}
		}
		
		return set;
	}
	
	private Animator buildFadeAnimator(final boolean upwards)
	{
		AnimatorSet set = new AnimatorSet();
		// Opening fades the video list out over mediumAnimDuration and then the audio layout in;
		// closing fades the audio layout out and then the list back in.
		Animator appear = ObjectAnimator.ofFloat(audioLayout, "alpha", upwards ? 1F : 0F);
		appear.addListener(ViewAnimations.createVisibilityListener(audioLayout, upwards));
		Animator disappear = ObjectAnimator.ofFloat(videoListLayout, "alpha", upwards ? 0F : 1F);
		disappear.addListener(ViewAnimations.createVisibilityListener(videoListLayout, !upwards));
		disappear.setDuration(mediumAnimDuration);
		
		set.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator)
			{
				// The view that will fade in is set to alpha 0 at the start, and the start values
				// are re-read so that it does not flash at full opacity.
				if(upwards)
				{
					audioLayout.setAlpha(0F);
				}
				else
				{
					videoListLayout.setAlpha(0F);
				}
				set.setupStartValues();
			}
			
			@Override
			public void onAnimationEnd(Animator animator)
			{
				// When the audio layout has finished fading in, the selector views are refreshed.
				if(upwards)
				{
					// Refreshes the state view
					stopAudioSelector();
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animator)
			{
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animator)
			{
				
			}
		});
		
		if(upwards)
		{
			set.playSequentially(disappear, appear);
		}
		else
		{
			set.playSequentially(appear, disappear);
		}
		
		return set;
	}
	
	private AnimatorSet buildMusicPanelAnimator(final boolean upwards)
	{
		AnimatorSet set = new AnimatorSet();
		// Opening or closing music from the base state plays the save button morph, list resize,
		// toolbar title cross-fade and the list/audio fade together.
		AnimatorSet.Builder animatorBuilder = set.play(buildSaveButtonAnimator(upwards)).with(animateViewSize(editListLayout, upwards ? musicControlsHeight : baseControlsHeight, false)).with(buildToolbarTitleAnimator(upwards, getResources().getString(R.string.toolbar_title_music)));
		
		set.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				
				if(upwards)
				{
					musicButtonImage.setImageResource(R.drawable.ic_music_selected);
				}
				else
				{
					musicButtonImage.setImageResource(R.drawable.ic_music);
				}
			}
			
			@Override
			public void onAnimationEnd(Animator animator)
			{
			
			}
			
			@Override
			public void onAnimationCancel(Animator animator)
			{
			
			}
			
			@Override
			public void onAnimationRepeat(Animator animator)
			{
			
			}
		});
		animatorBuilder.with(buildFadeAnimator(upwards));
		
		return set;
	}
	
	private AnimatorSet buildToolSwitchAnimator(final View layout, final Animator heightAnimator, final ToolMode newToolMode, final String title)
	{
		final AnimatorSet set = new AnimatorSet();
		// The edit options slide out, together with heightAnimator when one is given, and the tool
		// layout slides in after them.
		Animator optionsAnimator = buildEditOptionsAnimator(false);
		optionsAnimator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				// The mode changes when the options start leaving, so code that checks currentMode
				// during the transition already sees the new tool.
				currentMode = newToolMode;
			}
			
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// The title changes and the layouts swap only after the options are gone.
				toolbar.setTitle(title);
				editOptionsLayout.setVisibility(View.GONE);
				layout.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationCancel(Animator animation)
			{
			}
			
			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}
		});
		
		AnimatorSet.Builder bld = set.play(optionsAnimator);
		if(heightAnimator != null)
		{
			bld.with(heightAnimator);
		}
		
		Animator anim = ObjectAnimator.ofFloat(layout, "translationX", 0);
		anim.setDuration(mediumAnimDuration);
		anim.setInterpolator(new OvershootInterpolator(1F));
		bld.before(anim);
		
		set.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator)
			{
				// The tool layout is placed one list width to the right before anything plays, so
				// it slides in from off-screen to translation 0.
				layout.setTranslationX(editListLayout.getMeasuredWidth());
				set.setupStartValues();
			}
			
			@Override
			public void onAnimationEnd(Animator animator)
			{
			
			}
			
			@Override
			public void onAnimationCancel(Animator animator)
			{
			
			}
			
			@Override
			public void onAnimationRepeat(Animator animator)
			{
			
			}
		});
		
		return set;
	}
	
	private Animator[] buildSlideOutAnimators(final View layout, final boolean upwards, Animator fallbackAnimator)
	{
		// The tool layout slides out to the right by one list width and is hidden at the end.
		Animator anim = ObjectAnimator.ofFloat(layout, "translationX", editListLayout.getMeasuredWidth());
		anim.setInterpolator(new AnticipateInterpolator(1F));
		anim.setDuration(mediumAnimDuration);
		anim.addListener(ViewAnimations.createVisibilityListener(layout, false));
		
		if(fallbackAnimator == null)
		{
			// With no fallback given, direction true reopens the edit panel with its options, and
			// false collapses the edit panel without animating the options, which are already
			// hidden.
			fallbackAnimator = buildEditModeAnimator(upwards, upwards);
		}
		
		fallbackAnimator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
			}
			
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// currentMode goes back to NONE only when the fallback ends, so the tool stays
				// current during the whole slide-out.
				currentMode = ToolMode.NONE;
			}
			
			@Override
			public void onAnimationCancel(Animator animation)
			{
			}
			
			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}
		});
		
		return new Animator[] { anim, fallbackAnimator };
	}
	
	private AnimatorSet buildSlideAnimator(final View layout, final Animator heightAnimator, final boolean upwards, Animator fallbackAnimator)
	{
		AnimatorSet set = new AnimatorSet();
		
		Animator[] anims = this.buildSlideOutAnimators(layout, upwards, fallbackAnimator);
		
		AnimatorSet.Builder bld = set.play(anims[0]);
		if(heightAnimator != null)
		{
			bld.with(heightAnimator);
		}
		// Returning to the edit options plays the fallback together with the slide; closing plays
		// the fallback after it.
		if(upwards)
		{
			bld.with(anims[1]);
		}
		else
		{
			bld.before(anims[1]);
		}
		
		return set;
	}
	
	private AnimatorSet buildSortAnimator(final boolean upwards, final boolean closeMusic)
	{
		return buildSortModeAnimator(upwards, closeMusic, null);
	}
	
	private AnimatorSet buildSortModeAnimator(final boolean upwards, final boolean closeMusic, Animator fallbackAnimator)
	{
		// Sort has no extra height, so it only switches layouts. closeMusic becomes the fallback
		// direction: true returns to the edit options, false closes the edit panel.
		return upwards ? buildToolSwitchAnimator(sortLayout, null, ToolMode.SORT, getResources().getString(R.string.toolbar_title_sort)) : buildSlideAnimator(sortLayout, null, closeMusic, fallbackAnimator);
	}
	
	private AnimatorSet buildTrimAnimator(final boolean upwards, final boolean closeMusic)
	{
		return buildTrimModeAnimator(upwards, closeMusic, null);
	}
	
	private AnimatorSet buildTrimModeAnimator(final boolean upwards, final boolean closeMusic, Animator fallbackAnimator)
	{
		AnimatorSet set = new AnimatorSet();
		
		AnimatorSet contentAnimSet = new AnimatorSet();
		
		int animTime = shortAnimDuration + 100;
		
		// The trim panel adds the difference between trim and edit heights; with heights of 300
		// and 200 it grows by 100 px.
		final int trimExtraHeight = trimControlsHeight - editControlsHeight;
		
		if(upwards)
		{
			final Animator resizeAnimator = animateViewSize(trimLayout, trimExtraHeight, false);
			final Animator listResizeAnimator = animateViewSize(editListLayout, trimControlsHeight, false);
			
			ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(trimContentsLayout, "translationY", 0F);
			translateAnimator.setInterpolator(new OvershootInterpolator(1F));
			translateAnimator.setDuration(animTime);
			ObjectAnimator appear = ObjectAnimator.ofFloat(trimContentsLayout, "alpha", 1F);
			appear.setDuration(animTime);
			appear.setDuration(animTime);
			contentAnimSet.playTogether(translateAnimator, appear);
			
			// The trim panel grows to the extra height while the list grows to the trim height;
			// after that the contents slide up and fade in over shortAnimDuration + 100.
			set.play(resizeAnimator).with(listResizeAnimator).before(contentAnimSet);
			
			set.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animator)
				{
					// Before the set plays, the panel is collapsed and made visible, and its
					// contents are pushed down by the extra height at alpha 0.3.
					setViewHeight(trimLayout, 0);
					trimLayout.setVisibility(View.VISIBLE);
					trimContentsLayout.setTranslationY(trimExtraHeight);
					trimContentsLayout.setAlpha(0.3F);
					resizeAnimator.setupStartValues();
				}
				
				@Override
				public void onAnimationEnd(Animator animator)
				{
				
				}
				
				@Override
				public void onAnimationCancel(Animator animator)
				{
				
				}
				
				@Override
				public void onAnimationRepeat(Animator animator)
				{
				
				}
			});
			
			// The whole expand set becomes the height animator of the tool switch, so it plays
			// while the edit options slide out; the trim-last-seconds layout then slides in.
			set = this.buildToolSwitchAnimator(trimLastSecondsLayout, set, ToolMode.TRIM, getResources().getString(R.string.toolbar_title_trim));
		}
		else
		{
			ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(trimContentsLayout, "translationY", trimExtraHeight);
			translateAnimator.setInterpolator(new AnticipateInterpolator(1F));
			translateAnimator.setDuration(animTime);
			ObjectAnimator disappear = ObjectAnimator.ofFloat(trimContentsLayout, "alpha", 0F);
			disappear.setDuration(animTime);
			final Animator slideVisibility = animateViewSize(trimLayout, 0, false);
			slideVisibility.addListener(ViewAnimations.createVisibilityListener(trimLayout, false));
			slideVisibility.setDuration(mediumAnimDuration);
			
			Animator[] anims = buildSlideOutAnimators(trimLastSecondsLayout, closeMusic, fallbackAnimator);
			contentAnimSet.playTogether(anims[1], slideVisibility);
			
			// Closing fades and slides the contents down while the trim-last-seconds layout slides
			// out. After that, the fallback and the collapse of the trim panel to height 0 play
			// together, and the panel is hidden at the end.
			set.play(disappear).with(translateAnimator).with(anims[0]).before(contentAnimSet);
		}
		
		return set;
	}
	
	private void startAnimation(Animator an)
	{
		if(currentAnimator != null && currentAnimator.isRunning())
		{
			// end() jumps the running transition to its final values and fires its end listeners,
			// so visibility changes and the currentMode reset still happen.
			currentAnimator.end();
		}
		
		// Any audio preview is stopped at each transition, but only once the selector has reported
		// ready.
		if(audioReady.get() && audioSelector != null)
		{
			audioSelector.stopPreview();
		}
		
		currentAnimator = an;
		currentAnimator.start();
	}
}
