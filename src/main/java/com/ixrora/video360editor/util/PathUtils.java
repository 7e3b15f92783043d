package com.ixrora.video360editor.util;

import java.io.File;

public class PathUtils {

    /**
     * A null or empty path counts as missing.
     */
    public static boolean exists(String path) {
        return StringUtils.isNotEmpty(path) && new File(path).exists();
    }
}
