/*
 * Surface view that shows the live picture of the default camera, driven by the surface callbacks.
 * surfaceCreated opens the camera and attaches it to the holder. surfaceChanged picks a preview
 * size and asks PreviewHandler to start the preview. surfaceDestroyed or releaseCamera stops and
 * frees it. The package-visible camera field is shared with PreviewHandler, and a null value makes
 * every step a no-op.
 */
package tdg.ru.canbus.lancia.common.controls;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class CameraRender extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Null whenever no camera is open, and PreviewHandler reads it directly.
	 */
	Camera camera;
	private Handler previewHandler = new PreviewHandler(this);

	public CameraRender(Context context) {
		super(context);
		setupHolder();
	}

	public CameraRender(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupHolder();
	};

	public CameraRender(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupHolder();
	};

	private void setupHolder() {
		SurfaceHolder holder = getHolder();
		if (holder != null) {
			holder.addCallback(this);
			// Push-buffer surfaces are what older Android versions need to show a camera preview.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	public void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			int bestHeight;
			int bestWidth;
			if (sizes != null) {
				bestHeight = 0;
				bestWidth = 0;
				// 720x480 wins as soon as it is listed; otherwise a size is kept only if it beats
				// the current best in both width and height. For example, 640x480 then 1280x720
				// then 800x600 gives 640x480, then 1280x720, and 800x600 is skipped because 800 <
				// 1280.
				for (Camera.Size size : sizes) {
					if (size.width == 720 && size.height == 480) {
						bestHeight = 480;
						bestWidth = 720;
						break;
					} else if (bestWidth < size.width
							&& bestHeight < size.height) {
						bestWidth = size.width;
						bestHeight = size.height;
					}
				}
			} else {
				// With no list of sizes, 720x480 is asked for directly.
				bestHeight = 480;
				bestWidth = 720;
			}
			parameters.setPreviewSize(bestWidth, bestHeight);
			// The picture size is set only where the camera lists it, since setParameters rejects
			// a size it does not support.
			List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
			if (pictureSizes != null && pictureSizes.contains(camera.new Size(bestWidth, bestHeight)))
				parameters.setPictureSize(bestWidth, bestHeight);
			camera.setParameters(parameters);
			// The preview is started by PreviewHandler about 10 ms later, not here; its null check
			// skips the start if the camera was released in the meantime.
			previewHandler.sendEmptyMessageDelayed(1, 10);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (Exception e) {

			// If opening or attaching fails, any camera already opened is freed and the field is
			// left null, so the other callbacks do nothing.
			if (camera != null)
				camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
