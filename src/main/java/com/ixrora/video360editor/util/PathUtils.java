package com.ixrora.video360editor.util;

public class PathUtils {

    /**
     * A null or empty path counts as missing.
     */
    public static boolean exists(String path) {
        return path != null && FileUtils.fileExists(path);
    }
}
