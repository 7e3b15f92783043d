package com.ixrora.video360editor.ui.activities.main.audioSelector;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrora.video360editor.R;

import me.grantland.widget.AutofitTextView;

/**
 * Holds the child views of one audio preview row, looked up once here so binding code reads these
 * fields instead of searching the view tree again.
 */
class AudioPreviewViewHolder extends RecyclerView.w {
    public ViewGroup extraContainer;
    public ImageView audioBarsImage;
    public TextView useThisText;
    public View bufferDots;

    public ViewGroup previewLayout;
    public ImageView thumbnail;
    public AutofitTextView titleText;
    public AutofitTextView artistText;

    /**
     * An id missing from the layout leaves its field null; a cast throws if an id names a view of
     * another type.
     */
    public AudioPreviewViewHolder(View view) {
        super(view);
        thumbnail = (ImageView) view.findViewById(R.id.audio_preview_thumb);
        titleText = (AutofitTextView) view.findViewById(R.id.audio_preview_title);
        artistText = (AutofitTextView) view.findViewById(R.id.audio_preview_artist);
        previewLayout = (ViewGroup) view.findViewById(R.id.audio_preview_layout);
        extraContainer = (ViewGroup) view.findViewById(R.id.rl_container_extra);
        audioBarsImage = (ImageView) view.findViewById(R.id.img_audio_bars);
        useThisText = (TextView) view.findViewById(R.id.txt_use_this);
        bufferDots = view.findViewById(R.id.buffer_dots);
    }
}
