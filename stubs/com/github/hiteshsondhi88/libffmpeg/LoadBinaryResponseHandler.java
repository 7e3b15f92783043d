// Stand-in for the FFmpeg Android library (not served): callbacks of FFmpeg.loadBinary. Override
// the ones needed.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onSuccess() {
    }

    public void onFailure() {
    }
}
