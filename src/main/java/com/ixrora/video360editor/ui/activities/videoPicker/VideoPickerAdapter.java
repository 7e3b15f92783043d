/*
 * Binds a list of VideoPickerItem objects into RecyclerView rows. Each row shows a thumbnail, a
 * medium-style date, a minutes-and-seconds duration and a check overlay. A tap on a thumbnail
 * flips that item's own selected flag, tells the optional SelectionListener and rebinds the row.
 * Selection state therefore lives in the items, not in the adapter. The list is held by reference,
 * so setItems only swaps it and callers decide when to refresh.
 */
package com.ixrora.video360editor.ui.activities.videoPicker;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.util.MediaUtils;
import com.ixrora.video360editor.util.StringUtils;
import com.ixrora.video360editor.util.TimeFormatter;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoPickerAdapter extends RecyclerView.Adapter<VideoPickerAdapter.VideoViewHolder> {

    private LayoutInflater inflater;
    private List<VideoPickerItem> items;
    private SelectionListener listener;
    /**
     * Read once from the resource configuration at construction, so dates keep this locale's
     * medium format for the adapter's whole life.
     */
    private Locale locale;
    private Context context;

    class VideoViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private TextView dateText;
        private TextView durationText;
        private ViewGroup checkOverlay;

        private VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.video_picker_img);
            checkOverlay = (ViewGroup) itemView.findViewById(R.id.video_picker_check);
            dateText = (TextView) itemView.findViewById(R.id.video_picker_date);
            durationText = (TextView) itemView.findViewById(R.id.video_picker_duration);
        }
    }

    public VideoPickerAdapter(Context c, List<VideoPickerItem> items, SelectionListener listener) {
        inflater = LayoutInflater.from(c);
        setItems(items);
        this.listener = listener;
        this.context = c;
        Resources resources = c.getResources();
        locale = resources.getConfiguration().locale;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in the next bind or
     * item count.
     */
    public void setItems(List<VideoPickerItem> items) {
        this.items = items;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_video_picker, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, final int position) {
        final VideoPickerItem item = items.get(position);

        String path = item.getPath();
         // A path that StringUtils rejects clears the drawable, so a recycled holder does not keep
         // the thumbnail of the row it showed before.
         if(StringUtils.isNotEmpty(path)) {
             MediaUtils.loadThumbnail(holder.thumbnail, path);
         } else {
             holder.thumbnail.setImageDrawable(null);
         }

        if (item.isSelected()) {
            holder.checkOverlay.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the overlay's space, so the cell does not change
            // layout when selection toggles.
            holder.checkOverlay.setVisibility(View.INVISIBLE);
        }

        holder.dateText.setText(formatDate(item.getDate()));
        holder.durationText.setText(formatDuration(item.getDuration()));

        // A fresh listener is set on every bind and captures this item, so a tap always acts on
        // the object bound here and not on an earlier occupant of the holder.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips before the listener is called, so a listener reading isSelected
                // sees the new state; with no listener only the flag and the row change.
                if (item.isSelected()) {
                    item.setSelected(false);
                    if (listener!=null) {
                        listener.onItemDeselected(item);
                    }
                } else {
                    item.setSelected(true);
                    if (listener!=null) {
                        listener.onItemSelected(item);
                    }
                }
                // Rebinds this row so the check overlay follows the flipped flag.
                notifyItemChanged(position);
            }
        });
    }

    /**
     * A null date gives an empty string, which the row shows as blank.
     */
    private String formatDate(Date date) {
        String text = "";
        if(date != null) {
            text = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date);
        }
        return text;
    }

    private String formatDuration(int duration) {
        return TimeFormatter.formatMinSec(duration);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Both methods fire once per tap, after the item's flag has already been changed.
     */
    public interface SelectionListener {
        void onItemSelected(VideoPickerItem item);

        void onItemDeselected(VideoPickerItem item);
    }
}
