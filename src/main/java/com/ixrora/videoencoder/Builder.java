/*
 * Assembles a Project from images, videos and optional music and voice-over tracks through chained
 * calls. Each add inserts its clip at the given index and makes it the current graphic.
 * withTransition attaches a transition as that graphic's out-transition and holds the same object
 * as pending, so the next added clip takes it as its in-transition. build clears the pending and
 * current state and hands the collected list and tracks to a new Project.
 */
package com.ixrora.videoencoder;

import android.util.Log;

import com.ixrora.videoencoder.models.Audio;
import com.ixrora.videoencoder.models.Graphic;
import com.ixrora.videoencoder.models.Image;
import com.ixrora.videoencoder.models.Project;
import com.ixrora.videoencoder.models.Video;
import com.ixrora.videoencoder.transitions.Transition;

import java.util.ArrayList;
import java.util.List;

public class Builder {

    private List<Graphic> graphics = new ArrayList<>();
    private Audio musicTrack;
    private Audio voiceTrack;

    private Transition pendingTransition = null;
    private Graphic currentGraphic = null;

    public Builder withTransition(Class<?> transitionClass, int transitionDuration, int transitionOverlap) {
        // Returns null instead of this when there is no class or no clip has been added yet, so a
        // chained call must not follow. If construction fails, the error is only logged and no
        // transition is set.
        if (transitionClass == null || currentGraphic == null) {
            return null;
        }
        try {
            // The class needs a public (long, long) constructor; reflection unboxes and widens the
            // int arguments to match it.
            Transition newTransition = (Transition)transitionClass.getConstructor(long.class, long.class).newInstance(transitionDuration, transitionOverlap);
            currentGraphic.setOutTransition(newTransition);
            pendingTransition = newTransition;
        } catch (Exception e) {
            Log.w("avcl.ve.Builder", "Could not instantiate transition with class: " + transitionClass.getName() , e);
        }
        return this;
    }

    public Builder addImage(int position, String path, int inDuration) {
        Image img = new Image(path);
        img.setDuration(inDuration);
        // Consumes the pending transition so it links exactly two clips. For example, addImage(0,
        // ...), then withTransition(...), then addVideo(1, ...) gives the image an out-transition
        // and the video the same object as its in-transition.
        if (pendingTransition != null) {
            img.setInTransition(pendingTransition);
            pendingTransition = null;
        }
        // Indexed add shifts later clips right and throws if position is greater than the current
        // size.
        graphics.add(position, img);
        currentGraphic = img;
        return this;
    }

    public Builder addVideo(int position, String path, int inPoint, int outPoint, int inDuration, float videoVolume) {
        Video vid = new Video(path);
        vid.setInPoint(inPoint);
        vid.setOutPoint(outPoint);
        vid.setDuration(inDuration);
        vid.setVolume(videoVolume);
        if (pendingTransition != null) {
            vid.setInTransition(pendingTransition);
            pendingTransition = null;
        }
        graphics.add(position, vid);
        currentGraphic = vid;
        return this;
    }

    public Builder setMusic(String filePath, int startOffset, float volume) {
        musicTrack = new Audio(filePath);
        musicTrack.setStartOffset(startOffset);
        musicTrack.setVolume(volume);
        return this;
    }

    public Builder setVoiceOver(String filePath, int startOffset, float volume) {
        voiceTrack = new Audio(filePath);
        voiceTrack.setStartOffset(startOffset);
        voiceTrack.setVolume(volume);
        return this;
    }

    public Project build() {
        pendingTransition = null;
        currentGraphic = null;
        Project project = new Project();
        project.setGraphics(graphics);
        project.setMusic(musicTrack);
        project.setVoiceOver(voiceTrack);
        return project;
    }
}
