/*
 * Handler that starts the camera preview of a CameraRender when any message arrives, as long as a
 * camera is still open.
 */
package tdg.ru.canbus.lancia.common.controls;

import android.os.Handler;
import android.os.Message;

class PreviewHandler extends Handler {
	final CameraRender render;

	PreviewHandler(CameraRender render) {
		// The handler is bound to the looper of the thread that builds the CameraRender.
		super();
		this.render = render;
	}

	@Override
	public void handleMessage(Message msg) {
		if (render.camera != null) {
			render.camera.startPreview();
		}
		super.handleMessage(msg);
	}
}
