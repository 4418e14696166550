/*
 * Shows a camera's preview on a SurfaceView that registers itself as its own holder's callback.
 * The preview is attached to the holder again each time the surface is created or changed, and
 * refreshCamera can swap in another camera with a new preview size.
 */
package hk.solravik.ane;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview on its own surface, restarting it whenever the surface comes up or
 * changes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * The camera that the surface callbacks act on; refreshCamera replaces it.
	 */
	private Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	/**
	 * The preview is stopped before the size is changed and then restarted on the same holder.
	 * Later surface callbacks act on the new camera.
	 */
	public void refreshCamera(Camera camera, int width, int height) {
		mCamera = camera;
		mCamera.stopPreview();
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setPreviewSize(width, height);
		mCamera.setParameters(parameters);
		startPreview();
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			// If the display cannot be attached, the error is only logged and the preview is not
			// started.
			Log.d("myApp", e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mCamera.stopPreview();
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
