/*
 * Visitor callbacks, one per media kind, reached through Media.accept overrides.
 */
package com.ixrora.video360editor.model;

public interface MediaVisitor {
    void visitImage(Image image);
    void visitVideo(Video video);
    void visitVoice(Voice voice);
    void visitAudio(Audio audio);
}
