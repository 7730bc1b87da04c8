/*
 * Runs on the main looper after the preview starts and is queued only when a listener is set. It
 * updates the camera view's maximum progress and applies the initial mode once landscape is
 * loaded.
 */
package app.camera.core;

public class PreviewStartTask implements Runnable {
	public final GLRenderer renderer;

	public PreviewStartTask(GLRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void run() {
		final CaptureFragment callback = (CaptureFragment) GLRenderer.getCallback(renderer);
		if (callback.cameraView != null) {
			callback.cameraView.updateMaxProgress();

			if (callback.isLandscapeLoaded) {
				callback.applyInitialMode();
			}
		}
	}
}
