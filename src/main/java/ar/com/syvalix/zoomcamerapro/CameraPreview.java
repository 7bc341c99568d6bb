/*
 * Ties one camera to a SurfaceView. The holder's callbacks start the camera's preview once the
 * surface exists and stop it when the surface is destroyed.
 */
package ar.com.syvalix.zoomcamerapro;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The camera's preview surface. ZoomCamera.setCamera makes one for each camera it opens and
 * MediaRecorder records from its holder's surface. The preview starts once the surface exists and
 * stops when it goes away. Everything in between (photos, mode and size changes) ZoomCamera stops
 * and restarts itself, so a change of the surface's size leaves the preview as it is.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;

		mHolder = getHolder();
		// Registering here makes surfaceCreated run for this holder as soon as the view's surface
		// is made.
		mHolder.addCallback(this);
		// needed by devices before Android 3.0
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The display must be set before startPreview. On a failure the stack trace is printed
			// and the preview stays off.
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// ZoomCamera resizes the view itself and restarts the preview when it needs to.
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera may already be released by ZoomCamera.
		try {
			// Any exception, such as one from a released camera, is dropped so that tearing down
			// the surface never fails.
			mCamera.stopPreview();
		} catch (Exception e) {
		}
	}
}
