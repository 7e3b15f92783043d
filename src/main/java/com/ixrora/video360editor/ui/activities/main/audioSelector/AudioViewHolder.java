package com.ixrora.video360editor.ui.activities.main.audioSelector;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrora.video360editor.R;

/**
 * Holds the child views of one audio preview row, looked up once here so binding code reads these
 * fields instead of searching the view tree again.
 */
class AudioViewHolder extends RecyclerView.ViewHolder {
    public ViewGroup selectedIndicator;
    public ImageView audioBars;
    public TextView useButton;
    public View bufferDots;

    public ViewGroup itemRoot;
    public ImageView thumbnail;
    public TextView titleText;
    public TextView artistText;

    /**
     * An id missing from the layout leaves its field null; a cast throws if an id names a view of
     * another type.
     */
    public AudioViewHolder(View view) {
        super(view);
        thumbnail = (ImageView) view.findViewById(R.id.audio_preview_thumb);
        titleText = (TextView) view.findViewById(R.id.audio_preview_title);
        artistText = (TextView) view.findViewById(R.id.audio_preview_artist);
        itemRoot = (ViewGroup) view.findViewById(R.id.audio_preview_layout);
        selectedIndicator = (ViewGroup) view.findViewById(R.id.rl_container_extra);
        audioBars = (ImageView) view.findViewById(R.id.img_audio_bars);
        useButton = (TextView) view.findViewById(R.id.txt_use_this);
        bufferDots = view.findViewById(R.id.buffer_dots);
    }
}
