/*
 * Shows a live preview of a title on a SurfaceView through its own render thread. Surface
 * callbacks become numbered messages to that thread's handler. Creation sets up EGL and a
 * TitleScene; a size change sizes the scene, applies the stored settings and starts a frame loop
 * paced by Choreographer; destruction shuts the thread down and waits for it. Setters store each
 * value and forward it only once the scene exists, so earlier values take effect at the first size
 * change.
 */
package com.ixrora.video360editor.ui.activities.main.titles;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixrora.video360editor.model.Color;
import com.ixrora.video360editor.model.Graphic;
import com.ixrora.video360editor.ui.opengl.EGLCore;
import com.ixrora.video360editor.utils.UtilsAndroid;

public class TitlePreview implements SurfaceHolder.Callback {

    private Context context;
    private TitleScene scene;
    private String text;
    private TitleFont font;
    EGLCore eglCore;
    private boolean outlined;
    private TitleColors colors;
    private Graphic graphic;

    private class RenderThread extends HandlerThread {

        private Handler handler;
        private Choreographer.FrameCallback frameCallback = new FrameTicker();
        private boolean stopped;

        public RenderThread(String name) {
            super(name);
        }

        @Override
        public synchronized void start() {
            super.start();
            Log.d("TitlePreview", "Starting rendering thread");
            // getLooper waits until the started thread's looper exists, so handler is set when
            // start returns and messages can be sent at once.
            handler = new Handler(this.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Message codes: 1 sets up EGL for the surface, 2 resizes, 3 draws a frame, 4
                    // shuts down, 5 sets the text, 6 sets the font, 7 sets the graphic.
                    switch (msg.what) {
                        case 1:
                            initEgl((SurfaceHolder)msg.obj);
                            break;
                        case 2:
                            onSurfaceChanged((SurfaceHolder)msg.obj, msg.arg1, msg.arg2);
                            break;
                        case 3:
                            tick();
                            break;
                        case 4:
                            shutdown();
                            break;
                        case 5:
                            String text = (String)msg.obj;
                            applyText(text);
                            break;
                        case 6:
                            applyFont((TitleFont)msg.obj);
                            break;
                        case 7:
                            applyGraphic((Graphic)msg.obj);
                            break;
                    }
                }
            };
        }

        private void applyGraphic(Graphic graphic) {
            scene.setGraphic(graphic);
        }

        private void applyFont(TitleFont font) {
            scene.setFont(font);
        }

        private void initEgl(SurfaceHolder holder) {
            // The EGL context becomes current on the render thread before createScene, so the
            // scene is built with that context current.
            eglCore = new EGLCore(null, holder.getSurface(), false);
            eglCore.makeCurrent();
            createScene();
        }

        private void onSurfaceChanged(SurfaceHolder holder, int width, int height) {
            // Applies, after the resize, every setting stored before the scene existed; scheduling
            // the first frame then starts the tick loop.
            sizeScene(width, height);
            scheduleFrame();
        }

        private void shutdown() {
            // stopped makes any tick still queued return at once; quitSafely runs messages that
            // are already due and then ends the looper, which lets surfaceDestroyed's join return.
            stopped = true;
            scene.release();
            eglCore.release();
            this.quitSafely();
        }

        private void applyText(String text) {
            // A null scene is skipped here; the text is still applied later from the stored field
            // by sizeScene.
            if(scene!=null)
                scene.setText(text);
        }

        private void createScene() {
            scene = new TitleScene(context);
        }

        private void sizeScene(int width, int height) {
            scene.resize(width, height, 4.0f, false);
            scene.setFont(font);
            scene.setText(text);
            scene.setShowBorders(outlined);
            scene.setColors(colors);
            if(graphic!=null)
                scene.setGraphic(graphic);
        }

        private void tick() {
            // Choreographer.getInstance() belongs to the calling thread's looper, so called here,
            // frame callbacks come back on the render thread. The next frame is booked before
            // drawing. Ticks handled after shutdown are ignored.
            if(stopped)
                return;
            scheduleFrame();
            releaseScene();
        }

        private void releaseScene() {
            // Draws the scene and swaps the result onto the view's surface.
            scene.draw();
            eglCore.swapBuffers();
        }

        private void scheduleFrame() {
            // Choreographer runs a posted callback once, so tick must post again for every
            // following frame.
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }

        private class FrameTicker implements Choreographer.FrameCallback {
            @Override
            public void doFrame(long frameTimeNanos) {
                // released is the outer volatile flag; once release sets it on another thread, no
                // more tick messages are posted and the loop stops.
                if(!released) {
                    handler.sendEmptyMessage(3);
                }
            }
        }
    }

    private RenderThread renderThread;
    /**
     * Volatile because release writes it on the caller's thread while FrameTicker reads it on the
     * render thread.
     */
    private volatile boolean released = false;
    private SurfaceView surfaceView;

    public TitlePreview(Context context, SurfaceView surfaceView) {
        this.context = context;
        this.surfaceView = surfaceView;
        text = "";
        font = TitleFont.ARIAL_BLACK;
        Color startColor = new Color(1.0f, 0.7f, 0.4f, 1.0f);
        Color endColor = new Color(0.5f, 0.2f, 0.3f, 1.0f);
        colors = new TitleColors(startColor, endColor);
        registerCallback();
    }

    /**
     * Stores the value and forwards it only after the scene exists; until then sizeScene applies
     * the stored value.
     */
    public void setGraphic(Graphic graphic) {
        this.graphic = graphic;
        if(scene == null || renderThread==null)
            return;
        Message msg = Message.obtain();
        msg.what = 7;
        msg.obj = graphic;
        renderThread.handler.sendMessage(msg);
    }

    public void setText(String text) {
        this.text = text;
        if(scene == null || renderThread==null)
            return;
        Message msg = Message.obtain();
        msg.what = 5;
        msg.obj = text;
        renderThread.handler.sendMessage(msg);
    }

    public void setFont(TitleFont font) {
        this.font = font;
        if(scene == null || renderThread==null)
            return;
        Message msg = Message.obtain();
        msg.what = 6;
        msg.obj = font;
        renderThread.handler.sendMessage(msg);
    }

    public void setOutlined(boolean outlined) {
        this.outlined = outlined;
        // Stored for sizeScene; once the scene exists, it is also updated right away.
        if(scene!=null) {
            scene.setShowBorders(outlined);
        }
    }

    public void setColors(TitleColors colors) {
        this.colors = colors;
        if(scene!=null) {
            scene.setColors(colors);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d("TitlePreview", "DTT debug surface created");
        startRenderThread(surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int width, int height) {
        Log.d("TitlePreview", "DTT debug surface changed");
        resizeSurface(surfaceHolder, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d("TitlePreview", "DTT debug surface destroyed");
        // The thread is captured before release clears renderThread, so it can still be joined.
        RenderThread thread = renderThread;
        release();
        if(thread != null) {
            // Wait until the render thread has released the scene and EGL before the surface goes.
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void startRenderThread(SurfaceHolder surfaceHolder) {
        // An existing thread is only reported, and renderThread is then replaced.
        if(renderThread !=null) {
            UtilsAndroid.reportError("thread already created");
        }
        renderThread = new RenderThread("TitlePreview");
        renderThread.start();
        // released is reset before message 1 so that the new frame loop can post ticks.
        released = false;
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = surfaceHolder;
        renderThread.handler.sendMessage(msg);
    }

    /**
     * Relies on surfaceCreated having created renderThread, since SurfaceHolder calls
     * surfaceChanged after surfaceCreated.
     */
    private void resizeSurface(SurfaceHolder surfaceHolder, int width, int height) {
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = surfaceHolder;
        msg.arg1 = width;
        msg.arg2 = height;
        renderThread.handler.sendMessage(msg);
    }

    /**
     * Message 4 goes behind any messages already queued, so those run before shutdown; with no
     * thread, this only logs.
     */
    public void release() {
        Log.d("TitlePreview", "Releasing resources");
        released = true;
        if(renderThread!=null) {
            if(renderThread.handler!=null) {
                renderThread.handler.sendEmptyMessage(4);
                Log.d("TitlePreview", "Resources released");
            } else {
                Log.w("TitlePreview", "Could not release all resources, render thread handler is null");
            }
            renderThread = null;
        } else {
            Log.w("TitlePreview", "Could not release resources, render thread is null");
        }
    }

    private void registerCallback() {
        surfaceView.getHolder().addCallback(this);
    }

}
