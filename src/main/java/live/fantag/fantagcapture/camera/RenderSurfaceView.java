package live.fantag.fantagcapture.camera;

import app.camera.core.CameraConfig;
import app.camera.core.CameraController;
import app.camera.core.EncoderTask;
import app.camera.core.FrameRenderer;
import app.camera.core.GLRenderer;
import app.camera.core.SeekListener;
import app.camera.core.SurfaceCallback;
import app.camera.frame.VideoEncoder;
import app.render.RenderThread;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import live.fantag.fantagcapture.config.Watermark;
import live.fantag.fantagcapture.view.VerticalSlider;

/** 
 * A GLSurfaceView that renders the camera preview with a GLRenderer
 * @see GLSurfaceView
 */
public class RenderSurfaceView extends GLSurfaceView
{
	
	public GestureDetector gestureDetector;
	
	public GLRenderer renderer;
	
	public VerticalSlider slider;
	public ViewGroup controls;
	
	public float pinchDistance;
	
	/**
	 * Field initializers run before the constructor body, so this callback exists when
	 * initRenderer registers it.
	 */
	public SurfaceHolder.Callback surfaceCallback = new SurfaceCallback(this);

	/**
	 * The one pending hide of the controls; showing them again moves it.
	 */
	public final Runnable hideTask = this::hideControls;


	/**
	 * Constructor using a context for this renderSurfaceView
	 * @param context The Context for this renderSurfaceView
	 */
	public RenderSurfaceView(Context context)
	{
		// Both constructors create the gesture detector, which onTouchEvent uses on every event.
		super(context);
		gestureDetector = new GestureDetector(context, new TapListener());
		initRenderer();
	}

	/**
	 * Constructor using a context for this renderSurfaceView and a set of attributes
	 * @param context The Context for this renderSurfaceView
	 * @param attrs A list of attributes
	 */
	public RenderSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new TapListener());
		initRenderer();
	}
	
	public class TapListener extends GestureDetector.SimpleOnGestureListener
	{
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			toggleControls();
			return true;
		}
		
	}
	
	public static void toggleControls(RenderSurfaceView view)
	{
		view.toggleControls();
	}
	
	public static GLRenderer getRenderer(RenderSurfaceView view)
	{
		return view.renderer;
	}
	
	public final void toggleControls()
	{
		// controls must be set through setControls before the first tap, pause or pinch zoom.
		if (controls.getVisibility() == View.VISIBLE)
		{
			controls.setVisibility(View.GONE);
		}
		else
		{
			controls.setVisibility(View.VISIBLE);
			// Each show schedules a hide 3000 ms later, in place of any earlier one still pending.
			controls.removeCallbacks(hideTask);
			controls.postDelayed(hideTask, 3000);
		}
	}
	
	private void hideControls()
	{
		controls.setVisibility(View.GONE);
	}
	
	/**
	 * Release the renderer
	 */
	public void releaseRenderer()
	{
		GLRenderer renderer = this.renderer;
		// Dropped here too, or the next surface change would put it back on the preview.
		renderer.watermark = null;
		FrameRenderer frameRenderer = renderer.previewRenderer;
		if (frameRenderer != null)
		{
			frameRenderer.release();
		}
		for (VideoEncoder encoder : renderer.overlays)
		{
			if (encoder != null)
			{
				RenderThread renderThread = encoder.renderer;
				if (renderThread != null)
				{
					// Each render thread drops its watermark before its frame renderer does; null
					// encoders and null render threads are skipped.
					renderThread.watermark = null;
					renderThread.renderer.release();
				}
			}
		}
	}
	
	/**
	 * Reset the state of the camera controller
	 */
	public void resetCameraState()
	{
		// close runs before the fields are reset. The same singleton then gets a default config
		// and no preview texture.
		CameraController.getInstance().closeCamera();
		CameraController controller = CameraController.getInstance();
		controller.previewTexture = null;
		controller.config = CameraConfig.createDefault();
	}
	
	public void setVideoEncoder(VideoEncoder encoder)
	{
		// queueEvent runs the task on the GL thread, so the encoder is attached there rather than
		// on the caller's thread.
		queueEvent(new EncoderTask(this, encoder));
	}
	
	/**
	 * Get the height of the video during recording
	 * @return the height of the video being recorded
	 */
	public int getVideoHeight()
	{
		return CameraController.getInstance().currentInfo.height;
	}
	
	/**
	 * Get the width of the video during recording
	 * @return the width of the video being recorded
	 */
	public int getVideoWidth()
	{
		return CameraController.getInstance().currentInfo.width;
	}
	
	/**
	 * Associate a watermark object with the renderer
	 * @param watermark The Watermark object to associate with the renderer
	 * @param position The position where the watermark will be placed on the screen
	 */
	public void setWatermark(Watermark watermark, int position)
	{
		GLRenderer renderer = this.renderer;
		renderer.watermark = watermark;
		renderer.watermarkRightMargin = position;
		FrameRenderer frameRenderer = renderer.previewRenderer;
		// A null watermark is stored on the renderer but leaves the frame renderer and the
		// encoders unchanged.
		if (frameRenderer != null && watermark != null)
		{
			frameRenderer.setWatermarkPosition(renderer.watermarkRightMargin);
			FrameRenderer currentFrameRenderer = renderer.previewRenderer;
			currentFrameRenderer.watermark = watermark;
			currentFrameRenderer.markImage = watermark.markImg;
			currentFrameRenderer.markTextureId = -1;
			currentFrameRenderer.updateWatermark();
		}
		for (VideoEncoder encoder : renderer.overlays)
		{
			if (encoder != null && watermark != null)
			{
				encoder.setWatermark(watermark);
			}
		}
	}
	
	/**
	 * Initialize the renderer for this GLSurfaceView
	 */
	public final void initRenderer() 
	{
		this.renderer = new GLRenderer(this);
		
		// GLSurfaceView requires the client version to be set before setRenderer, which also
		// starts the GL thread.
		this.setEGLContextClientVersion(2);
		this.setRenderer(this.renderer);

		SurfaceHolder surfaceHolder = this.getHolder();

		//Initialize the surface holder with the push buffers type
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(surfaceCallback );
	}

	/**
	 * @return the GLRenderer instance associated with this renderSurfaceView
	 */
	public GLRenderer getRenderer()
	{
		return this.renderer;
	}
	
	/**
	 * Reset the pinch state and zoom slider before pausing
	 * @see GLSurfaceView#onPause()
	 */
	@Override
	public void onPause()
	{
		pinchDistance = 0.0f;
		slider.setProgress(0);
		super.onPause();
	}
	
	public final float getPinchDistance(MotionEvent event)
	{
        // Only the first two pointers count; points (0,0) and (30,40) give 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(y * y + x * x);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) 
	{
		int action = event.getActionMasked();

		if (event.getPointerCount() > 1)
		{
            if (action == MotionEvent.ACTION_POINTER_DOWN) 
            {
                pinchDistance = getPinchDistance(event);
            }
            else if (action == MotionEvent.ACTION_MOVE) 
            {
                float distance = getPinchDistance(event);
                CameraController cc = CameraController.getInstance();
                // Each move event makes one zoom step: any growth zooms in, and an equal or
                // smaller distance zooms out.
                if (distance > pinchDistance)
                {
                	cc.adjustZoom(true);
                }
                else
                {
                	cc.adjustZoom(false);
                }
                // Current zoom while previewing, otherwise -1.
                Camera camera;
                int zoom;
                // The slider gets -1 whenever the camera is not previewing, has no camera object,
                // or has no video size.
                if (cc.state == CameraController.State.PREVIEW && (camera = cc.camera) != null && cc.currentInfo != null)
                {
                	zoom = camera.getParameters().getZoom();
                }
                else
                {
                	zoom = -1;
                }
                slider.setProgress(zoom);
                controls.setVisibility(View.VISIBLE);
                
                // The baseline moves on every event, so the direction compares consecutive events,
                // not the start of the gesture.
                pinchDistance = distance;
            }	
		}
        // Every event reaches the gesture detector, and returning true claims the whole touch
        // stream for this view.
        this.gestureDetector.onTouchEvent(event);
        return true;
    }
	
	/**
	 * Update the maximum zoom level
	 */
	public void updateMaxProgress()
	{
		if (slider != null)
		{
			int maxZoomLevel = CameraController.getInstance().getMaxZoom();
			slider.setMax(maxZoomLevel);
		}
	}
	
	/**
	 * Set some controls to work on the renderSurfaceView
	 * @param slider The slider to control the zoom level
	 * @param controlBar The container for the controls
	 */
	public void setControls(VerticalSlider slider, ViewGroup controlBar)
	{
		this.slider = slider;
		slider.setOnSeekBarChangeListener(new SeekListener(this));
		this.controls = controlBar;
	}
}
