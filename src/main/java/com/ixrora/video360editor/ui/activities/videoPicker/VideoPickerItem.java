/*
 * Holds one picker entry: a path fixed at construction, plus a mutable selection flag, 360 flag,
 * date and duration that the picker adapter reads when binding.
 */
package com.ixrora.video360editor.ui.activities.videoPicker;

import java.util.Date;

public class VideoPickerItem {

    private String path;
    /**
     * Flipped by the adapter's click handler, so the selection survives rebinding and scrolling of
     * the row.
     */
    private boolean selected;
    private boolean is360;
    private Date date;

    /**
     * Plain int passed unchanged to TimeFormatter.formatMinSec for display.
     */
    private int duration;

    /**
     * Starts unselected, not 360 and with a null date, which the adapter shows as empty text.
     * duration stays 0 until set.
     */
    public VideoPickerItem(String path) {
        super();
        this.path = path;
        selected = false;
        is360 = false;
        date = null;
    }

    public String getPath() {
        return path;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean is360() {
        return is360;
    }

    public void setIs360(boolean is360) {
        this.is360 = is360;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
