/*
 * Parcelable picker entry built from a Graphic's path, date, duration and size, plus UI flags for
 * selection and highlight. toGraphic rebuilds a Video or an Image from the stored path, carrying
 * over the date and, for videos only, the duration. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package com.ixrora.video360editor.ui.activities.graphicPicker;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixrora.video360editor.model.Graphic;
import com.ixrora.video360editor.model.Image;
import com.ixrora.video360editor.model.Video;

import java.util.Date;

public class GraphicPickerItem implements Parcelable {

    private Date date;
    private boolean selected;
    private boolean highlighted;
    private String source;
    private boolean video;

    private int duration;
    private String title;
    private int width;
    private int height;

    public GraphicPickerItem(Graphic graphic) {
        selected = false;
        highlighted = false;
        // The kind is taken from the Graphic's runtime type, and toGraphic uses it to choose
        // between Video and Image.
        video = graphic instanceof Video;
        date = graphic.getDateTaken();
        source = graphic.getFilePath();
        duration = graphic.getDuration();
        width = graphic.getWidth();
        height = graphic.getHeight();
    }

    public String getSource() {
        return source;
    }

    public boolean isVideo() {
        return video;
    }

    public Date getDate() {
        return date;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Width and height are not passed to the rebuilt Graphic; only the path, date and, for a
     * Video, the duration go back.
     */
    public Graphic toGraphic() {
        Graphic m = this.video ? new Video(this.source) : new Image(this.source);
        if (video) {
            m = new Video(this.source);
            m.setDuration(duration);
        } else {
            m = new Image(this.source);
        }
        m.setDateTaken(getDate());
        return m;
    }

    /**
     * Required by Parcelable to rebuild items and arrays from a Parcel.
     */
    public static final Creator<GraphicPickerItem> CREATOR = new Creator<GraphicPickerItem>() {
        @Override
        public GraphicPickerItem createFromParcel(Parcel in) {
            return new GraphicPickerItem(in);
        }

        @Override
        public GraphicPickerItem[] newArray(int size) {
            return new GraphicPickerItem[size];
        }
    };

    /**
     * Reads three flag bytes, then the date, source, duration, title, width and height, mirroring
     * writeToParcel.
     */
    protected GraphicPickerItem(Parcel in) {
        selected = in.readByte() != 0;
        highlighted = in.readByte() != 0;
        video = in.readByte() != 0;
        long tmpDate = in.readLong();
        // The -1 written for a missing date comes back as null.
        date = tmpDate != -1 ? new Date(tmpDate) : null;
        source = in.readString();
        duration = in.readInt();
        title = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (highlighted ? 1 : 0));
        dest.writeByte((byte) (video ? 1 : 0));
        // A null date is written as -1, which the Parcel constructor reads back as null.
        dest.writeLong(date != null ? date.getTime() : -1L);
        dest.writeString(source);
        dest.writeInt(duration);
        dest.writeString(title);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
