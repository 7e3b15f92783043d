/*
 * Shows a stream of 360-degree video frames on an OpenGL ES 2.0 surface that draws only on
 * request, and turns pan, fling and reset gestures into view rotation. When the GL surface is
 * created, the inner renderer makes an external texture and a SurfaceTexture on the GL thread and
 * hands that SurfaceTexture to the listener on the UI thread. Each new frame, pan or fling
 * requests a render. The draw pass advances any fling and then updates and draws the scene, which
 * reads the video texture and its matrix back through the renderer's TextureProvider methods.
 * Gesture calls arrive on the UI thread while drawing runs on the GL thread, so the renderer
 * methods that change rotation or fling state synchronize on the renderer.
 */
package com.ixrora.video360editor.ui.activities.capture;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.ixrora.video360editor.model.Color;
import com.ixrora.video360editor.ui.opengl.GLUtilsInternal;
import com.ixrora.video360editor.ui.videoplayer.controls.VideoPlayerGestureListener;
import com.ixrora.video360editor.ui.videoplayer.gles.VideoPlayer360GLScene;
import com.ixrora.video360editor.utils.UtilsAndroid;
import com.ixrora.video360editor.utils.UtilsEase;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Video360SurfaceView extends GLSurfaceView implements VideoPlayerGestureListener.ActionReceiver {

    SurfaceRenderer renderer;
    TextureReadyListener textureListener;

    /**
     * Receives the SurfaceTexture built in onSurfaceCreated, always on the UI thread by way of
     * dispatchTexture.
     */
    interface TextureReadyListener {
        void onTextureReady(SurfaceTexture st);
    }

    Context context;

    public Video360SurfaceView(Context context, TextureReadyListener textureListener) {
        super(context);

        this.context = context;
        this.textureListener = textureListener;

        initRenderer();
    }

    private void initRenderer() {
        // A GLES 2.0 context with an 8-bit RGBA config, a 16-bit depth buffer and no stencil; the
        // translucent holder format matches the alpha channel requested here.
        setEGLContextClientVersion(2);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        renderer = new SurfaceRenderer(getContext());
        setRenderer(renderer);
        // In WHEN_DIRTY mode nothing is drawn until requestRender, so every input path below and
        // every new video frame must call it.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Sets an absolute yaw and pitch in degrees; before onSurfaceCreated has built the scene, the
     * renderer ignores the call.
     */
    public void panView(float yaw, float pitch) {
        renderer.setPosition(yaw, pitch);
        requestRender();
    }

    @Override
    public void onPan(float deltaX, float deltaY) {
        renderer.panBy(deltaX, deltaY);
        requestRender();
    }

    @Override
    public void resetView() {
        // Resets the view to yaw 90 and pitch 0 degrees.
        panView(90, 0);
    }

    @Override
    public void onFling(float velocityX, float velocityY) {
        beginFling(velocityX, velocityY, true);
    }

    /**
     * Starts an eased fling from the current rotation; after this first render, the renderer keeps
     * requesting frames until the fling time runs out.
     */
    public void beginFling(float velocityX, float velocityY, boolean removeNavbar) {
        renderer.startFling(velocityX, velocityY);
        requestRender();
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void stopFling() {
        // Only clears the fling flag, so the next frame skips the animation and the rotation stays
        // wherever the last fling frame left it.
        renderer.stopFling();
    }

    /**
     * Runs on the GL thread from onSurfaceCreated and posts the listener call to the UI thread;
     * with a null listener the texture is never handed out.
     */
    synchronized void dispatchTexture(final SurfaceTexture st) {
        if (textureListener != null) {
            UtilsAndroid.runOnUiThread(context, new Runnable() {
                @Override
                public void run() {
                    textureListener.onTextureReady(st);
                }
            });
        }
    }

    /**
     * Owns the GL-side state: the scene, the external video texture and its SurfaceTexture, and
     * the fling animation values shared with the UI thread.
     */
    private class SurfaceRenderer implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer,
            VideoPlayer360GLScene.TextureProvider {
        private String logTag = "VideoRender";
        private int textureId;
        VideoPlayer360GLScene scene;
        private SurfaceTexture surfaceTexture;
        /**
         * Reused 4x4 buffer, refilled with the SurfaceTexture transform on each getVideoTexMatrix
         * call.
         */
        private float[] textureMatrix = new float[16];

        /**
         * Wall-clock start of the current fling in milliseconds, the zero point for animateFling's
         * elapsed time.
         */
        private long lastTouchTime = 0;

        private boolean animating = false;
        /**
         * Yaw and pitch captured when the fling starts; each animation frame adds its eased offset
         * to these values instead of to the current rotation.
         */
        private float startX = 0;
        private float startY = 0;
        /**
         * Total yaw and pitch change the fling eases toward, taken directly from the gesture
         * velocities.
         */
        private float deltaX = 0;
        private float deltaY = 0;

        SurfaceRenderer(Context context) {
        }

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // The scene and texture need a current GL context, so they are built here; until then,
            // setPosition, panBy and startFling do nothing because of their null checks.
            scene = new VideoPlayer360GLScene(getContext(), this);
            scene.setBackgroundColor(new Color(0f, 1f, 0f, 1f));
            textureId = GLUtilsInternal.generateExternalTexture();
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);
            // If the EGL context is recreated, this method runs again and a new SurfaceTexture is
            // built and dispatched, so the listener can be called more than once.
            dispatchTexture(surfaceTexture);
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            scene.setViewport(width, height);
        }

        @Override
        public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // The frame callback may arrive off the GL thread; requestRender may be called from
            // any thread.
            requestRender();
        }

        synchronized void setPosition(float yawDeg, float pitchDeg) {
            if (scene != null) scene.setRotation(yawDeg, pitchDeg);
        }

        synchronized void panBy(float yawDelta, float pitchDelta) {
            // The deltas are subtracted, so a pan of yawDelta 10 from yaw 90 leaves yaw 80.
            if (scene != null) scene.setRotation(scene.getYaw() - yawDelta,
                    scene.getPitch() - pitchDelta);
        }

        synchronized void startFling(float velocityX, float velocityY) {
            if (scene != null) {
                lastTouchTime = System.currentTimeMillis();
                animating = true;
                deltaX = velocityX;
                deltaY = velocityY;
                startX = scene.getYaw();
                startY = scene.getPitch();
            }
        }

        synchronized void stopFling() {
            animating = false;
        }

        /**
         * Each frame sets the rotation to the start values plus the offsets UtilsEase gives for
         * the time since startFling, with 0 and the stored deltas as bounds over 800 ms.
         */
        private synchronized void animateFling() {
            if (!animating) return;
            float timeTick = System.currentTimeMillis() - lastTouchTime;
            final float duration = 800;
            float deltaX = UtilsEase.ease(timeTick, 0f, this.deltaX, duration);
            float deltaY = UtilsEase.ease(timeTick, 0f, this.deltaY, duration);
            scene.setRotation(startX + deltaX, startY + deltaY);
            // Requesting another render from inside the draw keeps frames coming under WHEN_DIRTY
            // until 800 ms have passed.
            if (timeTick >= duration) animating = false; else requestRender();
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            // The fling is advanced before update and draw so the new rotation shows in this same
            // frame.
            if(animating) animateFling();
            scene.update();
            scene.draw();
            checkGlError("display");
            // glFinish blocks until every queued GL command for this frame has completed.
            GLES20.glFinish();
        }

        private void checkGlError(String op) {
            int error;
            // The first error found is logged and thrown, so the loop body runs at most once.
            while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                Log.e(logTag, op + ": glError " + error);
                throw new RuntimeException(op + ": glError " + error);
            }
        }

        @Override
        public int getVideoTexture(boolean drawDispatched) {
            // updateTexImage latches the newest decoded frame into textureId; it must run on the
            // GL thread with this context current, which holds during the scene's draw.
            surfaceTexture.updateTexImage();
            return textureId;
        }

        @Override
        public float[] getVideoTexMatrix(boolean drawDispatched) {
            surfaceTexture.getTransformMatrix(textureMatrix);
            // After the stream transform, the texture coordinates are translated by 1 along y.
            Matrix.translateM(textureMatrix, 0, 0, 1, 0);
            return textureMatrix;
        }

        @Override
        public boolean isVideoAvailable(boolean textureIsIdle) {
            // Always true, so the scene treats video as available from the first frame.
            return true;
        }

        @Override
        public int getImageTexture(boolean drawDispatched) {
            // Texture name 0 is returned; this renderer supplies only the video texture.
            return 0;
        }
    }
}
