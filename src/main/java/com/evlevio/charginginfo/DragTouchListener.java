/*
 * Moves an overlay window with the finger. On touch-down it records the window's layout position
 * and the screen position of the touch. On each move it shifts the window by how far the finger
 * has travelled since then, and pushes the new position through the WindowManager.
 */
package com.evlevio.charginginfo;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * listens to dragging
 */
class DragTouchListener implements
		View.OnTouchListener {
	private int initialX;
	private int initialY;
	private float touchStartX;
	private float touchStartY;
	OverlayService overlayService;
	WindowManager windowManager;
	WindowManager.LayoutParams layoutParams;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            : the instance of OverlayService class
	 * @param layoutParams
	 *            : layout that will change with the drag
	 * @param windowManager
	 *            : the window manager that updates the layout
	 */
	DragTouchListener(OverlayService parent,
			WindowManager.LayoutParams layoutParams,
			WindowManager windowManager) {
		overlayService = parent;
		this.windowManager = windowManager;
		this.layoutParams = layoutParams;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			initialX = layoutParams.x;
			initialY = layoutParams.y;

			touchStartX = event.getRawX();
			touchStartY = event.getRawY();
			return true;
		case MotionEvent.ACTION_UP:
			return true;
		case MotionEvent.ACTION_MOVE:
			// Raw coordinates are relative to the screen, so moving the window does not shift
			// them. For example, a window at x 100, touched at 300 and dragged to 350, moves to x
			// 150.
			layoutParams.x = initialX
					+ (int) (event.getRawX() - touchStartX);
			layoutParams.y = initialY
					+ (int) (event.getRawY() - touchStartY);

			windowManager.updateViewLayout(
					overlayService.overlayView,
					layoutParams);
			return true;
		}

		return false;
	}

}
