/*
 * Repeating task that invalidates a ViewDraw while its render source reports itself active, then
 * posts itself again on the view's handler.
 */
package tdg.ru.canbus.lancia.common.controls;

class InvalidateTask implements Runnable {
	final ViewDraw view;

	InvalidateTask(ViewDraw view) {
		this.view = view;
	}

	@Override
	public void run() {
		if (view.renderSource != null && view.renderSource.isActive()) {
			view.invalidate();
		}
		// Планируем следующий запуск
		if (view.renderSource == null) {
			// Without a source, the task keeps polling every 2 seconds and does not stop until
			// ViewDraw.stopRedraw removes it.
			view.handler.postDelayed(this, 2000);
		} else {
			// The delay is 1000 / max(5, frame rate) in integer math: 30 fps gives 33 ms, and 2
			// fps is raised to 5, giving 200 ms.
			view.handler.postDelayed(this,
					(1000 / Math.max(5, view.renderSource.getFrameRate())));
		}
	}
}
