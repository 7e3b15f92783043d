package com.ixrora.video360editor.config;

/**
 * Util class for misc configurations related to permissions.
 *
 */
public class ConfigPermissions {

    /**
     * These are permission request codes, kept distinct from Constants.READ_EXTERNAL_STORAGE (0).
     */
    public static final int WRITE_EXTERNAL_STORAGE = 1;
    public static final int WRITE_INTERNAL_STORAGE = 2;
}
