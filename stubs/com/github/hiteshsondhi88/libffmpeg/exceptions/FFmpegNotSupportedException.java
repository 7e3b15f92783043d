// Stand-in for the FFmpeg Android library (not served): thrown by FFmpeg.loadBinary when FFmpeg
// cannot run on this system.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
