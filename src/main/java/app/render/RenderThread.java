/*
 * Runs an OpenGL ES render loop on its own thread, drawing a camera texture into a window surface
 * through an EGL context that may share another context. Callers start it with start, which waits
 * until the loop is running, then call setWindow, which blocks until the loop has built the EGL
 * window and renderer in initGl. Each drawFrame queues one draw; the loop takes requests under
 * lock, draws outside it, and waits when nothing is queued. quit flags released and waits until
 * the loop has torn down the GL state.
 */
package app.render;

import app.camera.core.CameraController;
import app.camera.core.CameraInfo;
import app.camera.core.FrameRenderer;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import live.fantag.fantagcapture.config.Watermark;

public final class RenderThread implements Runnable {

    /**
     * Monitor guarding the request fields below; every wait and notifyAll in this class goes
     * through it.
     */
    public final Object lock = new Object();

    public EglCore eglCore;
    public EglCore.EglWindow eglWindow;

    public EGLContext sharedContext;

    /**
     * Handed over by setWindow; initGl clears it to null, which is the signal setWindow waits for.
     */
    public Object pendingWindow;

    public boolean released;
    public boolean pendingSetup;
    /**
     * Count of queued drawFrame requests; the loop consumes one per iteration, so three calls made
     * before it wakes yield three draws.
     */
    public int pendingDraws;

    public boolean recordable;

    public Watermark watermark;

    public int textureId = -1;
    /**
     * Two 4x4 matrices back to back: indices 0-15 hold the MVP matrix and 16-31 the texture
     * matrix.
     */
    public float[] matrices = new float[32];

    public FrameRenderer renderer;

    /**
     * Called only from run while lock is held, which lock.notifyAll requires. Tearing down first
     * means a later setWindow replaces the old context and surface.
     */
    public void initGl() {

        // Just in case
        releaseGl();

        // Init EGL
        eglCore = new EglCore(sharedContext, false, recordable);
        eglWindow = eglCore.createWindow(pendingWindow);
        eglWindow.makeCurrent();

        // Init Shader
        CameraInfo info = CameraController.getInstance().currentInfo;
        // Size and viewport both come from the current camera's width and height, not from the
        // window.
        renderer = new FrameRenderer(textureId, false);
        if (watermark != null)
            renderer.setWatermark(watermark);
        renderer.setSize(info.width, info.height);
        renderer.setViewport(info.width, info.height);
        // Clearing the window and notifying wakes setWindow, which waits for exactly this.
        pendingWindow = null;
        lock.notifyAll();

    }

    public void releaseGl() {

        // The surface is detached from the thread before it is destroyed.
        if (eglWindow != null) {
            eglWindow.eglCore.makeNothingCurrent();
            eglWindow.eglCore.destroySurface(eglWindow.surface);
            eglWindow.surface = EGL14.EGL_NO_SURFACE;
            eglWindow = null;
        }

        if (renderer != null) {
            if (renderer.program >= 0)
                GLES20.glDeleteProgram(renderer.program);
            renderer.program = -1;
            renderer = null;
        }

        if (eglCore != null) {

            if (eglCore.display != EGL14.EGL_NO_DISPLAY) {

                // A failed destroy only drains the EGL error state; teardown continues regardless.
                if (!EGL14.eglDestroyContext(eglCore.display, eglCore.context)) {
                    EGL14.eglGetError();
                }
                eglCore.context = EGL14.EGL_NO_CONTEXT;

                // context was just set to EGL_NO_CONTEXT, so this destroys defaultContext whenever
                // it is still set.
                if (eglCore.defaultContext != eglCore.context) {
                    if (!EGL14.eglDestroyContext(eglCore.display, eglCore.defaultContext)) {
                        EGL14.eglGetError();
                    }
                    eglCore.defaultContext = EGL14.EGL_NO_CONTEXT;
                }

                EGL14.eglTerminate(eglCore.display);
                EGL14.eglReleaseThread();
            }

            eglCore.display = EGL14.EGL_NO_DISPLAY;
            eglCore.context = EGL14.EGL_NO_CONTEXT;
            eglCore = null;
        }

    }

    @Override
    public void run() {

        // start holds lock until it waits, so this block runs only once start is waiting and its
        // wake-up cannot be missed.
        synchronized (lock) {
            released = false;
            pendingSetup = false;
            pendingDraws = 0;
            lock.notifyAll();
        }

        while (true) {

            boolean canDraw;

            // Setup is checked before draws, so a window set and a frame queued together are drawn
            // on the new surface.
            synchronized (lock) {

                // released
                if (released)
                    break;

                // check pending setup
                if (pendingSetup) {
                    pendingSetup = false;
                    initGl();
                }

                // check pending draw
                canDraw = pendingDraws > 0;
                if (canDraw)
                    pendingDraws--;

            }

            // render
            if (canDraw) {

                // Drawing runs outside lock so callers are not blocked during GL work; before
                // initGl has run, the queued request is consumed without drawing.
                if (eglCore != null && textureId >= 0) {

                    eglWindow.makeCurrent();

                    // Draw
                    GLES20.glClearColor(1.0f, 1.0f, 0.0f, 1f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    // Texture input
                    renderer.draw();

                    // Swap
                    if (!EGL14.eglSwapBuffers(eglWindow.eglCore.display, eglWindow.surface)) {
                        EGL14.eglGetError();
                        // swap error
                    }

                }

            } else {

                // wait for request
                synchronized (lock) {
                    try {
                        // Woken by drawFrame, setWindow or quit; an interrupt leaves the loop and
                        // goes straight to teardown.
                        lock.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }

            }

        }

        // released
        synchronized (lock) {
            // Setting released here also covers the interrupt exit, so later drawFrame, setWindow
            // and quit calls return at once; the notify wakes quit.
            released = true;
            releaseGl();
            lock.notifyAll();
        }

    }

    /**
     * Start render thread and wait
     *
     * @param name Thread name
     */
    public static RenderThread start(String name) {

        RenderThread thread = new RenderThread();

        synchronized (thread.lock) {

            // A null or empty name falls back to the default thread name.
            Thread t = new Thread(thread, TextUtils.isEmpty(name) ? "RenderHandler" : name);

            t.start();

            try {
                // Waits for run's first notify, so the loop is live before any request is posted.
                thread.lock.wait();
            } catch (InterruptedException ignored) {
            }

        }

        return thread;
    }

    /**
     * Queues one draw; a matrix that is null or shorter than 16 floats becomes identity, so a
     * 9-element texture matrix yields identity.
     */
    public void drawFrame(int textureId, float[] mvpMatrix, float[] texMatrix) {

        synchronized (lock) {

            // Released
            if (released)
                return;

            // Set texture
            this.textureId = textureId;

            // No mvp matrix?
            if (mvpMatrix == null || mvpMatrix.length < 16)
                Matrix.setIdentityM(matrices, 0);
            else
                System.arraycopy(mvpMatrix, 0, matrices, 0, 16);

            // No texture matrix?
            if (texMatrix == null || texMatrix.length < 16)
                Matrix.setIdentityM(matrices, 16);
            else
                System.arraycopy(texMatrix, 0, matrices, 16, 16);

            // Pending request
            pendingDraws++;

            lock.notifyAll();

        }

    }

    /**
     * The type check runs before taking lock, so an unsupported window throws on the caller's
     * thread without touching state. Both matrices reset to identity until the next drawFrame.
     */
    public void setWindow(EGLContext sharedContext, int textureId, Object window, boolean recordable) {

        if (!(window instanceof Surface) && !(window instanceof SurfaceTexture) && !(window instanceof SurfaceHolder))
            throw new RuntimeException("unsupported window type:" + window);

        synchronized (lock) {

            // Released
            if (released)
                return;

            // Set share context
            this.sharedContext = sharedContext;

            // Set texture
            this.textureId = textureId;

            // Set window
            this.pendingWindow = window;

            // Set recordable
            this.recordable = recordable;

            // Pending request
            pendingSetup = true;

            // Set matrix
            Matrix.setIdentityM(matrices, 0);
            Matrix.setIdentityM(matrices, 16);

            // Notify
            lock.notifyAll();

            try {
                // Blocks until initGl has taken the window (or the thread is released); other
                // notifications, such as a drawFrame's, wait on.
                while (pendingWindow != null && !released) {
                    lock.wait();
                }
            } catch (InterruptedException ignored) {
            }

        }

    }

    /**
     * Blocks until run's exit block has called releaseGl and notified; a second call returns at
     * once.
     */
    public void quit() {

        synchronized (lock) {

            // Released
            if (released)
                return;

            // Request release
            released = true;
            lock.notifyAll();

            try {
                lock.wait();
            } catch (InterruptedException ignored) {
            }

        }

    }

}
