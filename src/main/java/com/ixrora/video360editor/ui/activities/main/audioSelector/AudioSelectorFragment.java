/*
 * Drives the audio section of the editor screen: the chosen-audio card or its tap-to-add
 * placeholder, a volume toggle, a shuffle button and a horizontal preview list backed by
 * AudioListAdapter. The hosting activity must implement Delegate, which is told when the selector
 * is ready, when audio is previewed, chosen, removed or its preview cleared, and when the volume
 * level changes. Audio arrives by three routes: the picker activity's result, the use button in
 * the preview list, and selectAudio called by the host. selectedAudio holds the current choice,
 * and both bindAudio and the card/placeholder swap read it, so it must be set before they run.
 */
package com.ixrora.video360editor.ui.activities.main.audioSelector;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.R;
import com.ixrora.video360editor.common.WrapContentLinearLayoutManager;
import com.ixrora.video360editor.media.audio.AudioItem;
import com.ixrora.video360editor.ui.activities.audioPicker.AudioPickerActivity;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.FileUtils;
import com.ixrora.video360editor.util.MediaMetadataUtils;
import com.ixrora.video360editor.util.MediaUtils;
import com.ixrora.video360editor.util.StringUtils;
import com.ixrora.video360editor.util.ViewAnimations;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

/**
 * Fragment used for picking audio data
 */

public class AudioSelectorFragment extends Fragment implements AudioListAdapter.AudioActionListener {

    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private static final int PICK_AUDIO = 1;

    /**
     * Volume step from 0 (low) to 2 (high); a newly chosen audio starts at 2.
     */
    private int volumeLevel = 2;

    private ViewGroup volumeContainer;
    private ImageView volumeIcon;
    private RelativeLayout audioContainer;
    private ViewGroup addAudioContainer;
    private ImageView audioThumbnail;
    private TextView titleText;
    private TextView artistText;
    private ImageView deleteButton;
    private RecyclerView previewList;
    private View placeholderView;

    private AudioListAdapter previewAdapter;
    private int animationDuration;
    /**
     * The last card/placeholder swap, kept so a new swap can end it first.
     */
    private Animator visibilityAnimator;

    private Delegate delegate;

    /**
     * Current audio, or null when none; decides whether the card or the placeholder is shown.
     */
    private AudioItem selectedAudio;

    /**
     * Default Constructor
     */
    public AudioSelectorFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_selector, container, false);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only the host activity can be the delegate, so attaching to anything else fails at once
        // rather than on the first callback.
        if (activity instanceof Delegate) {
            delegate = (Delegate)activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement Delegate");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up on the activity, not on this fragment's own view, so they must exist
        // once the activity is created; the host is told only after they are wired.
        initViews();
        delegate.onSelectorReady(this);
    }

    @Override
    public void onDestroyView() {
        // The list's adapter registered itself with the app-wide audio controller in initViews.
        if (previewAdapter != null && ApplicationV360.getAudioController() != null) {
            ApplicationV360.getAudioController().removeListener(previewAdapter);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Log.e("DEBUG", "onResume of HomeFragment");
        super.onResume();
    }

    private void initViews() {
        addAudioContainer = (ViewGroup)getActivity().findViewById(R.id.mrl_add_audio);
        placeholderView = getActivity().findViewById(R.id.txt_tap_to_add_audio);
        audioContainer = (RelativeLayout)getActivity().findViewById(R.id.rl_audio_container);
        audioThumbnail = (ImageView) getActivity().findViewById(R.id.img_audio_thumbnail);
        titleText = (TextView) getActivity().findViewById(R.id.txt_audio_title);
        artistText = (TextView) getActivity().findViewById(R.id.txt_audio_artist);
        deleteButton = (ImageView) getActivity().findViewById(R.id.img_music_delete);
        volumeContainer = (ViewGroup)getActivity().findViewById(R.id.mrl_change_volume);
        volumeIcon = (ImageView)getActivity().findViewById(R.id.img_change_volume);
        previewList = (RecyclerView)getActivity().findViewById(R.id.rv_audio_preview_list);
        // The adapter registers with the audio controller when built, which onDestroyView undoes.
        previewAdapter = new AudioListAdapter(getActivity(), this, previewList);
        previewList.setAdapter(previewAdapter);
        previewList.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        OverScrollDecoratorHelper.setUpOverScroll(previewList, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);
        // An audio chosen before the views existed is shown now.
        if(selectedAudio != null) {
            bindAudio();
        }
        addAudioContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAudioPicker();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAudio();
            }
        });
        volumeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleVolume(false);
            }
        });
        getActivity().findViewById(R.id.mrl_shuffle_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shuffleAudio();
            }
        });
        // Used for each half of the card/placeholder swap.
        animationDuration = getResources().getInteger(R.integer.animation_duration_medium);
    }

    private void openAudioPicker() {
        Intent audioPickerIntent = new Intent(getActivity(), AudioPickerActivity.class);
        startActivityForResult(audioPickerIntent, PICK_AUDIO);
    }

    private void updateVolumeIcon() {
        // Values outside 0 to 2 leave the icon unchanged.
        switch (volumeLevel) {
            case 0:
                volumeIcon.setImageBitmap(MediaUtils.loadBitmapResource(getContext(), R.drawable.ic_music_volume_low));
                break;
            case 1:
                volumeIcon.setImageBitmap(MediaUtils.loadBitmapResource(getContext(), R.drawable.ic_music_volume_medium));
                break;
            case 2:
                volumeIcon.setImageBitmap(MediaUtils.loadBitmapResource(getContext(), R.drawable.ic_music_volume_high));
                break;
        }
    }

    /**
     * With reset the level returns to 2; otherwise it steps through 0, 1, 2 and back to 0, e.g.
     * from 2 the increment gives 3, which wraps to 0 and shows the low icon. Either way the host
     * hears the new level.
     */
    private void cycleVolume(boolean reset) {
        if(reset) {
            volumeLevel = 2;
        } else {
            volumeLevel++;
            if (volumeLevel == 3) {
                volumeLevel = 0;
            }
        }
        updateVolumeIcon();
        delegate.onVolumeChanged(volumeLevel);
    }

    /**
     * Hides the card with the swap animation and tells the host; the preview list is left as it
     * is.
     */
    private void clearAudio() {
        selectedAudio = null;
        animateAudioVisibility();
        delegate.onAudioRemoved();
    }

    private void shuffleAudio() {
        // An empty preview list shows a toast instead of shuffling.
        if(previewAdapter != null && previewAdapter.getItemCount() >= 1) {
            previewAdapter.playRandom();
        } else {
            AppUtils.showToast(getResources().getString(R.string.no_music_available), true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, and only the picker's request code is handled.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_AUDIO:
                    applyPickedAudio(data);
                    break;
            }
        }
    }

    private void applyPickedAudio(Intent data) {
        // The result must carry a Serializable AudioItem under the key "audio"; without it nothing
        // changes.
        Bundle bundle = data.getExtras();
        if(bundle != null) {
            if (bundle.containsKey("audio")) {
                AudioItem audioItem = (AudioItem) bundle.getSerializable("audio");
                selectedAudio = audioItem;
                onAudioChosen();
            }
        }
    }

    private void bindAudio() {
        String title = selectedAudio.getTitle();
        String artist = selectedAudio.getArtist();
        String key = selectedAudio.getFilePath();

        // With no file path, the download URL stands in as the key for the fallback title.
        if(!StringUtils.isNotEmpty(key)) {
            key = selectedAudio.getDownloadUrl();
        }

        boolean validTitle = title != null && !title.isEmpty();
        boolean validArtist = artist != null && !artist.isEmpty();
        // Fallback rules: a missing title takes the artist and blanks the artist line, e.g. a null
        // title with artist "Band" shows "Band" alone; with neither, the title becomes the key's
        // file name without extension; a title with no artist just blanks the artist.
        if(!validTitle || !validArtist) {
            if(!validTitle) {
                if(validArtist) {
                    title = artist;
                } else {
                    title = FileUtils.getFileNameWithoutExtension(key);
                }
                artist = "";
            } else {
                artist = "";
            }
        }

        titleText.setText(title);
        artistText.setText(artist);
        Bitmap thumbnail = null;

        // Thumbnail sources are tried in order: thumbnail file, cover from the audio file,
        // in-memory bitmap. After that come the URL placeholder and then the default icon.
        if(selectedAudio.getThumbnailPath() != null) {
            thumbnail = BitmapFactory.decodeFile(selectedAudio.getThumbnailPath());
        }

        if(thumbnail == null && StringUtils.isNotEmpty(selectedAudio.getFilePath())) {
            thumbnail = MediaMetadataUtils.getCoverBitmap(selectedAudio);
        }

        if(thumbnail == null && selectedAudio.getThumbnail() != null) {
            thumbnail = selectedAudio.getThumbnail();
        }

        if(thumbnail != null) {
            audioThumbnail.setImageBitmap(thumbnail);
        } else if(StringUtils.isNotEmpty(selectedAudio.getThumbnailUrl())) {
            MediaUtils.loadPlaceholderThumbnail(audioThumbnail, selectedAudio.getThumbnailUrl());
        } else {
            audioThumbnail.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_music_empty));
        }
    }

    /**
     * Cancel audio visibility animation
     */
    public void cancelAnimation() {
        // end() rather than cancel() jumps the running swap to its final state, so its listeners
        // still set the end visibility before a new one starts.
        if (visibilityAnimator != null && visibilityAnimator.isRunning()) {
            visibilityAnimator.end();
        }
    }

    /**
     * Refresh views
     */
    public void refreshViews() {
        // Sets the card and placeholder at once with no animation; exactly one of them ends
        // visible at full alpha.
        if(selectedAudio != null) {
            bindAudio();
        }
        audioContainer.setAlpha(selectedAudio != null ? 1 : 0);
        audioContainer.setVisibility(selectedAudio != null ? View.VISIBLE : View.GONE);
        placeholderView.setAlpha(selectedAudio == null ? 1 : 0);
        placeholderView.setVisibility(selectedAudio == null ? View.VISIBLE : View.GONE);
    }

    private void animateAudioVisibility() {
        // Any running swap is ended first so two animators never act on the same views' alpha.
        cancelAnimation();
        boolean hasAudio = selectedAudio != null;
        visibilityAnimator = buildVisibilityAnimator(hasAudio);
        visibilityAnimator.start();
    }

    private Animator buildVisibilityAnimator(boolean show) {
        Animator hideAnimator;
        Animator showAnimator;

        // The hide half always fades whichever view is visible now, so when the card is already
        // shown and show is true, both halves act on the card: it fades out, is rebound and fades
        // back in.
        final View fromView = audioContainer.getVisibility() == View.VISIBLE ? audioContainer : placeholderView;
        hideAnimator = ObjectAnimator.ofFloat(fromView, "alpha", 0);
        hideAnimator.addListener(ViewAnimations.createVisibilityListener(fromView, false));
        final View toView = show ? audioContainer : placeholderView;
        showAnimator = ObjectAnimator.ofFloat(toView, "alpha", 1);
        showAnimator.addListener(ViewAnimations.createVisibilityListener(toView, true));
        // When showing, bindAudio runs once the old view is fully faded, so the new text and
        // artwork appear while hidden.
        if(show) {
            hideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    bindAudio();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(hideAnimator, showAnimator);
        // AnimatorSet.setDuration applies to each child, so the whole swap takes twice
        // animationDuration.
        set.setDuration(animationDuration);
        return set;
    }

    /**
     * Sets the displayed volume level
     * @param volume the volume
     */
    public void setVolume(int volume) {
        // Unlike cycleVolume, this only updates the icon and does not call onVolumeChanged back.
        volumeLevel = volume;
        updateVolumeIcon();
    }

    private void onAudioChosen() {
        // A new choice resets the volume to high, which also reports level 2 to the host, before
        // the card animates in and the host gets the audio.
        cycleVolume(true);
        animateAudioVisibility();
        delegate.onAudioSelected(selectedAudio);
    }

    /**
     * Selects an audio
     * @param audioItem the audio to select
     */
    public void selectAudio(AudioItem audioItem) {
        // Host-driven selection: views change at once without animation and the volume level is
        // kept, but the host is still told through onAudioSelected.
        this.selectedAudio = audioItem;
        updateVolumeIcon();
        refreshViews();
        delegate.onAudioSelected(selectedAudio);
    }

    @Override
    public void onAudioSelected(AudioItem audioItem) {
        // The preview list's use button lands here and takes the same path as a picked audio.
        selectedAudio = audioItem;
        onAudioChosen();
    }

    @Override
    public void onAudioPreview(AudioItem audioItem) {
        delegate.onAudioPreview(audioItem);
    }

    @Override
    public void onAudioCleared() {
        delegate.onPreviewCleared();
    }

    /**
     * Stops the audio preview playback
     */
    public void stopPreview() {
        // Null until initViews has run.
        if(previewAdapter != null) {
            previewAdapter.stopPlaying();
        }
    }

    /**
     * Clears the previewed audio
     */
    public void resetAudio() {
        // Clears the list highlight, which calls no listener, then reports onPreviewCleared
        // itself.
        if(previewAdapter != null) {
            previewAdapter.clearPlaying();
        }
        onAudioCleared();
    }

    /**
     * Activities using this fragment should implement this delegate.
     */
    public interface Delegate {
        /**
         * onAudioSelected and onAudioRemoved follow the card, onAudioPreview and onPreviewCleared
         * follow the preview list, onVolumeChanged receives 0 to 2, and onSelectorReady fires once
         * the views are wired.
         */
        void onAudioSelected(AudioItem audio);
        void onSelectorReady(AudioSelectorFragment selector);
        void onAudioPreview(AudioItem audio);
        void onVolumeChanged(int volume);
        void onAudioRemoved();
        void onPreviewCleared();
    }
}
