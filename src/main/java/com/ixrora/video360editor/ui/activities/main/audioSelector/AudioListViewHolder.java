/*
 * Holds the views of one audio list row for a RecyclerView adapter, looked up once when the holder
 * is created so binding a row needs no further searches. The public fields give the adapter direct
 * access to the thumbnail, title and artist texts, the extra panel, audio bars, use label and
 * buffering dots.
 */
package com.ixrora.video360editor.ui.activities.main.audioSelector;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrora.video360editor.R;

import me.grantland.widget.AutofitTextView;

class AudioListViewHolder extends RecyclerView.ViewHolder {

    public ImageView thumb;
    public AutofitTextView title;
    public AutofitTextView artist;
    public ViewGroup layout;
    public ViewGroup layoutExtra;
    public ImageView audioBars;
    public TextView useAudio;
    public View bufferDots;


    /**
     * Each cast fails if the row layout uses a different view type for that id.
     */
    public AudioListViewHolder(View view) {
        super(view);
        thumb = (ImageView) view.findViewById(R.id.audio_preview_thumb);
        title = (AutofitTextView) view.findViewById(R.id.audio_preview_title);
        artist = (AutofitTextView) view.findViewById(R.id.audio_preview_artist);

        layout = (ViewGroup) view.findViewById(R.id.audio_preview_layout);
        layoutExtra = (ViewGroup) view.findViewById(R.id.rl_container_extra);
        audioBars = (ImageView) view.findViewById(R.id.img_audio_bars);
        useAudio = (TextView) view.findViewById(R.id.txt_use_this);
        bufferDots = view.findViewById(R.id.buffer_dots);
    }
}
