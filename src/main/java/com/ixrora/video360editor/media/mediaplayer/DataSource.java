/*
 * Holds either a file path or a numeric id as a media source, one of the two per instance.
 */
package com.ixrora.video360editor.media.mediaplayer;

/**
 * Small class to encapsulate source of data
 */
public class DataSource {

    private String path;
    /**
     * -1 marks a source built from a path.
     */
    private int id;

    public DataSource(String path) {
        this.path = path;
        this.id = -1;
    }

    public DataSource(int id) {
        this.id = id;
        this.path = null;
    }



    public String getPath() {
        return path;
    }

    public int getId() {
        return id;
    }

    /**
     * Path sources use the path; id sources use its decimal text, e.g. 7 gives "7".
     */
    public String toKey() {
        if(path != null)return path;
        return String.valueOf(id);
    }

}
