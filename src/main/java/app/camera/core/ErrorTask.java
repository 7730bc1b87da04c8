/*
 * A Runnable queued on the main-looper handler that passes a CameraException to the renderer's
 * listener, cast to CaptureFragment, when a listener is set.
 */
package app.camera.core;

import live.fantag.fantagcapture.camera.CameraException;

public class ErrorTask implements Runnable {
	public final GLRenderer renderer;
	public final CameraException error;

	public ErrorTask(GLRenderer renderer, CameraException error) {
		this.renderer = renderer;
		this.error = error;
	}

	@Override
	public void run() {
		if (GLRenderer.getCallback(renderer) != null) {
			final CaptureListener callback = GLRenderer.getCallback(renderer);
			((CaptureFragment) callback).reportError(error);
		}
	}
}
