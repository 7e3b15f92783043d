/*
 * Gives FFmpeg jobs a per-instance busy flag: start sets it only when it is clear, and finish
 * clears it. Separate instances therefore do not block one another.
 */
package com.ixrora.video360editor.media.ffmpeg2;

import android.util.Log;

import com.ixrora.video360editor.util.FileUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FFMpegOperation
{
    private AtomicBoolean running = new AtomicBoolean(false);
    
    protected FFMpegOperation()
    {
    }
    
    /**
     * Returns true and marks the instance busy when it is idle; otherwise it logs the operation
     * name and returns false.
     */
    protected boolean start(String operation)
    {
        if (this.running.get())
        {
            Log.e(FFMpegOperation.class.getSimpleName(), "Impossible to init a process already running : " + operation);
            return false;
        }
        this.running.set(true);
        
        return true;
    }
    
    protected void finish()
    {
        this.running.set(false);
    }
    
    protected String resolvePath(String path)
    {
        path = FileUtils.encodeSpacesInUrl(path);
        
        return path;
    }
}
