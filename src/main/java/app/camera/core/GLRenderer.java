/*
 * Renders the legacy camera preview in a GLSurfaceView and feeds the same frames to encoders.
 * onSurfaceCreated makes an external OES texture and a SurfaceTexture on it. onSurfaceChanged
 * checks camera access, opens CameraController and starts its preview on that texture, then builds
 * the offscreen and preview renderers. onDrawFrame takes the newest frame, draws it into the
 * offscreen framebuffer, draws the preview from that framebuffer's texture, and on every second
 * frame asks each overlay encoder for a frame. frameAvailable and the overlays loop are guarded by
 * the renderer's monitor. Errors and preview start are reported on the main thread through
 * ErrorTask and PreviewStartTask.
 */
package app.camera.core;

import app.camera.core.exception.CameraOpenException;
import app.camera.core.exception.CameraStartException;
import app.camera.core.exception.NoCameraException;
import app.camera.core.exception.PermissionException;
import app.camera.core.gl.OffscreenRenderer;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import app.camera.frame.VideoEncoder;
import app.camera.util.HandlerQueue;

import java.io.IOException;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import live.fantag.fantagcapture.camera.CameraException;
import live.fantag.fantagcapture.config.Watermark;

import static android.opengl.GLES20.*;

public class GLRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    public GLSurfaceView glView;
    public OffscreenRenderer offscreenRenderer;
    public SurfaceTexture surfaceTexture;
    /**
     * GL callbacks run on the GL thread, so listener work is posted to the main looper through
     * this queue.
     */
    public HandlerQueue handler = new HandlerQueue(Looper.getMainLooper());
    public FrameRenderer previewRenderer;
    public CaptureListener callback;
    public int watermarkRightMargin;
    /**
     * Set by onFrameAvailable and cleared by onDrawFrame after updateTexImage, always while
     * holding this renderer's lock.
     */
    public boolean frameAvailable = false;
    /**
     * GL name of the external OES texture that the camera writes into; -1 until onSurfaceCreated.
     */
    public int textureName = -1;
    public int previewTextureId;
    /**
     * Set once openCamera and startPreview have returned without an exception; nothing in this
     * class clears it, so later onSurfaceChanged calls skip straight to resizing.
     */
    public boolean cameraStarted;
    public Watermark watermark;
    /**
     * Flipped on every frame, and overlays are encoded only when it turns true. Starting at true,
     * frame 1 sets it to false and skips, frame 2 sets it to true and encodes, and so on.
     */
    public boolean overlaysPending = true;
    public List<VideoEncoder> overlays = new ArrayList<>();
    /**
     * Texture transform taken from the SurfaceTexture on each new frame and passed both to the
     * offscreen shader and to each encoder.
     */
    public final float[] transformMatrix = DisplayUtils.createMatrix();

    /**
     * Static accessor that ErrorTask and PreviewStartTask use to reach the listener.
     */
    public static CaptureListener getCallback(GLRenderer renderer) {
        return renderer.callback;
    }

    public GLRenderer(GLSurfaceView glView) {
        this.glView = glView;
        this.offscreenRenderer = new OffscreenRenderer();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        // Runs for every new GL context; objects from an earlier context are gone, so the texture
        // is generated again.
        final int[] textureName = new int[1];
        glGenTextures(1, textureName, 0);
        this.textureName = textureName[0];
        // A new GL context (after a pause) gets a new texture and renderers; the old ones go.
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        previewRenderer = null;
        surfaceTexture = new SurfaceTexture(this.textureName);
        surfaceTexture.setOnFrameAvailableListener(this);


        // Set up the rendering state
        glDisable(GL_DEPTH_TEST);
        glDisable(GL_CULL_FACE);
        glDisable(GL_BLEND);
        // Linear filtering and clamp-to-edge wrapping; external OES textures allow only
        // clamp-to-edge.
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureName);
        glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        //INITIALIZE CAMERA :
        boolean shutDown;
        // shutDown marks a missing permission or a missing camera; the camera is then not opened,
        // and the renderers are set up only if an earlier call had started the camera.
        shutDown = false;
        try {
            DisplayUtils.ensureCameraAvailable(glView.getContext());
        } catch (PermissionException e) {
            e.printStackTrace();
            final CameraException error = new CameraException(CameraException.SetupFailed, "Camera permission not granted");
            shutDown = true;
            // Errors are queued only when a listener is set; otherwise only the stack trace is
            // printed.
            if (null != callback) {
                handler.enqueue(new ErrorTask(this, error));
            }
        } catch (NoCameraException e) {
            e.printStackTrace();
            final CameraException error = new CameraException(CameraException.DeviceError, "No Camera found");
            shutDown = true;
            if (null != callback) {
                handler.enqueue(new ErrorTask(this, error));
            }
        }
        if (!shutDown) {
            // The state is read before the texture swap so that a preview which moves to the new
            // texture is not restarted.
            CameraController.State cameraState = CameraController.getInstance().state;
            CameraController cm = CameraController.getInstance();
            // The camera always takes this context's SurfaceTexture, and a running preview is
            // switched onto it in place.
            cm.previewTexture = surfaceTexture;
            if (cm.state == CameraController.State.PREVIEW && cm.camera != null && cm.previewTexture != null) {
                try {
                    cm.camera.setPreviewTexture(cm.previewTexture);
                } catch (IOException e) {
                    // The camera is closed and opened again below on the new texture.
                    cm.closeCamera();
                    cameraState = cm.state;
                }
            }
            // For example, after closeCamera above the state is INIT, so the camera is opened
            // again and the preview restarts on the new texture.
            if (cameraState != CameraController.State.PREVIEW) {
                try {
                    CameraController.getInstance().openCamera();
                    CameraController.getInstance().startPreview();
                    if (null != callback) {
                        handler.enqueue(new PreviewStartTask(this));
                    }
                    cameraStarted = true;

                } catch (CameraOpenException e) {
                    e.printStackTrace();
                    final CameraException error = new CameraException(CameraException.SetupFailed, "Fail to start camera preview :");
                    if (null != callback) {
                        handler.enqueue(new ErrorTask(this, error));
                    }
                } catch (CameraStartException e) {
                    e.printStackTrace();
                    final CameraException error = new CameraException(CameraException.DeviceError, "Fail to start camera preview :");
                    if (null != callback) {
                        handler.enqueue(new ErrorTask(this, error));
                    }
                }
            }
        }
        // Also runs when the camera started in an earlier call, so every surface change updates
        // the view size and frame size.
        if (cameraStarted) {
            // Preview :
            if (this.previewRenderer == null) {

                // Created once per GL context. The offscreen pass samples the camera texture, and
                // its color texture feeds the preview renderer.
                this.offscreenRenderer.textureId = this.textureName;

                this.offscreenRenderer.init();

                previewTextureId = this.offscreenRenderer.textures[0];
                this.previewRenderer = new FrameRenderer(previewTextureId, true);

            }

            // Width and height come from the CameraInfo chosen by the last successful openCamera
            // and are used as the frame size.
            CameraInfo info = CameraController.getInstance().currentInfo;
            this.previewRenderer.setViewSize(width, height);
            this.previewRenderer.setFrameSize(info.width, info.height);

            // The watermark and its right margin are applied again on every surface change.
            if (watermark != null) {
                this.previewRenderer.markRightMargin = watermarkRightMargin;
                this.previewRenderer.setWatermark(this.watermark);
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (this) {
            // The flag is checked and cleared under the lock that onFrameAvailable takes, so a
            // frame that arrives during the check is not lost; with no new frame, the last texture
            // and matrix are drawn again.
            if (frameAvailable) {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(transformMatrix);
                frameAvailable = false;
            }
        }
        // Render the camera texture into the offscreen framebuffer
        OffscreenRenderer offscreen = offscreenRenderer;
        // Skipped until init has given the offscreen renderer a program and a size and textureId
        // holds the camera texture.
        if (-1 != offscreen.program && offscreen.textureId != -1 && offscreen.width != -1) {
            glBindFramebuffer(GL_FRAMEBUFFER, offscreen.framebuffers[0]);
            glViewport(0, 0, offscreen.width, offscreen.height);
            glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
            glUseProgram(offscreen.program);
            // Queued GL tasks run here on the GL thread, with the offscreen program bound and
            // before the draw.
            while (!offscreen.pendingTasks.isEmpty()) {
                offscreen.pendingTasks.removeFirst().run();
            }
            // Interleaved vertices: 3 position floats, then 2 texture coordinate floats
            ((Buffer) offscreen.vertexBuffer).position(0);
            // A stride of 20 bytes is five 4-byte floats per vertex, and the second pointer starts
            // three elements in, at the texture coordinates.
            glVertexAttribPointer(offscreen.positionHandle, 3, GL_FLOAT, false, 20, offscreen.vertexBuffer);
            glEnableVertexAttribArray(offscreen.positionHandle);
            ((Buffer) offscreen.vertexBuffer).position(3);
            glVertexAttribPointer(offscreen.texCoordHandle, 2, GL_FLOAT, false, 20, offscreen.vertexBuffer);
            glEnableVertexAttribArray(offscreen.texCoordHandle);
            int mvpMatrixHandle = offscreen.mvpMatrixHandle;
            // A uniform is set only when the shader has it; a missing uniform has location -1.
            if (mvpMatrixHandle >= 0) {
                glUniformMatrix4fv(mvpMatrixHandle, 1, false, offscreen.mvpMatrix, 0);
            }
            int texMatrixHandle = offscreen.texMatrixHandle;
            if (texMatrixHandle >= 0) {
                glUniformMatrix4fv(texMatrixHandle, 1, false, transformMatrix, 0);
            }
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, offscreen.textureId);
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
            // Binding framebuffer 0 sends the preview draw to the window instead of the offscreen
            // target.
            glBindFramebuffer(GL_FRAMEBUFFER, 0);
        }
        // Null until a camera has started in onSurfaceChanged.
        if (previewRenderer != null) {
            previewRenderer.draw();
        }
        overlaysPending = !overlaysPending;
        if (overlaysPending) {
            synchronized (this) {
                if (overlays != null && !overlays.isEmpty()) {
                    // Every encoder gets the same transform matrix, and null entries are skipped;
                    // while encoding holds the lock, onFrameAvailable waits.
                    for (VideoEncoder oe : GLRenderer.this.overlays) {
                        if (oe != null) {
                            oe.encodeFrame(transformMatrix);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            // Only raises the flag; the SurfaceTexture may call this on any thread, and the GL
            // work waits for onDrawFrame.
            frameAvailable = true;
        }
    }
}
