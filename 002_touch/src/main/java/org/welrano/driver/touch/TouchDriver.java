/*
 * Turns SWT touch gestures into camera navigation through the shared HIDTargetManager. Rotate and
 * magnify events send the difference from the previous event of the same gesture, pan gestures
 * tumble the camera, and gesture end sends closing zero steps with true as the last argument.
 * While a gesture runs, mouse-wheel events are grabbed and the control's cursor is hidden, then
 * restored. With mouse-pan on, button drags that carry a tool state pan the camera by the pointer
 * movement times the pan factor.
 */
package org.welrano.driver.touch;

import org.welrano.lib3d2.ui.tools.SelectionTool;
import org.welrano.ui.SWTUtilities;
import org.welrano.ui.hid.HIDTargetManager;
import org.welrano.ui.hid.IEventGrabber;
import org.welrano.ui.hid.IHIDDriver;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.GestureEvent;
import org.eclipse.swt.events.GestureListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * TouchDriver
 */
public class TouchDriver implements IHIDDriver, GestureListener,
		IEventGrabber {
	
	private HIDTargetManager hidManager;
	private boolean rotate;
	private boolean zoom;
	private boolean gesture;
	/**
	 * Zoom step computed from the previous magnify event; each later event sends the change from
	 * it.
	 */
	private float lastZoom;
	private float lastRotate;
	private float fZoom;
	private float fRotate;
	private float fTrack;
	private boolean disableWheel;
	private boolean registered;
	/**
	 * Static, so every driver shares the setting that Preferences.performOk updates.
	 */
	private static boolean useMouseForTrack;

	private int lastTrackX;
	private int lastTrackY;

	private Cursor svCursor;
	
	/**
	 * Constructor
	 */
	public TouchDriver() {
		setMouseForTrack(Activator.getDefault().getPreferenceStore().getBoolean(Preferences.PB_MOUSE_TRACK));
		fZoom = getPref(Preferences.PF_ZOOM, Preferences.PF_ZOOM_DEF);
		fRotate = getPref(Preferences.PF_ROTATE, 1.0f);
		fTrack = getPref(Preferences.PF_TRACK, 1.0f);
	}

	@Override
	public void registerControl(Control control, boolean ignore) {
		if (ignore) {
			return;
		}
		control.addGestureListener(this);
		// The grabber is added once per driver however many controls register.
		if (!registered) {
			registered = true;
			HIDTargetManager.getDefault().addEventGrabber(this);
		}
	}

	@Override
	public void unregisterControl(Control control) {
		control.removeGestureListener(this);
	}
	
	/**
	 * Writes the default back when the stored value is under 0.1, including an unset 0, so the
	 * store and the page show it afterwards.
	 */
	private static float getPref(String key, float defaultValue) {
		float value = Activator.getDefault().getPreferenceStore().getFloat(key);
		if (value < 0.1f){
			value = defaultValue;
			Activator.getDefault().getPreferenceStore().setValue(key, value);
		}
		return value;
	}
	
	@Override
	public void gesture(GestureEvent event) {
		if (event.detail == SWT.GESTURE_BEGIN) {
			rotate = false;
			zoom = false;
			gesture = true;
			// Factors are reread at every gesture start, so edits on the preference page apply
			// from the next gesture.
			fZoom = getPref(Preferences.PF_ZOOM, Preferences.PF_ZOOM_DEF);
			fRotate = getPref(Preferences.PF_ROTATE, 1.0f);
			fTrack = getPref(Preferences.PF_TRACK, 1.0f);
			disableWheel = true;
			hideCursor(event);
		}
		if (event.detail == SWT.GESTURE_ROTATE) {
			if (rotate) {
				// The first rotate event only records the angle. Later ones send the difference,
				// so angles of 10 then 14 send -4.
				getManager().requestCameraNavigation(this, HIDTargetManager.DEFAULT_TIMEOUT_MS).addToRotation(0, (float) (lastRotate - event.rotation), false);
			} else {
				hideCursor(event);
			}
			lastRotate = (float) event.rotation;
			rotate = true;
		}
		if (event.detail == SWT.GESTURE_MAGNIFY) {

			// With fZoom 5, a magnification of 2.0 gives 0.01*5*2 = 0.1 and 0.5 gives 0.01*5*(-2)
			// = -0.1, so shrinking and growing are symmetric.
			float zoomDelta = 0.01f * fZoom * (float)(event.magnification < 1.0 ? -1/event.magnification : event.magnification);
			
			if (zoom) {
				// Going from magnification 1.25 (step 0.0625) to 2.0 (step 0.1) sends 0.0625 - 0.1
				// = -0.0375.
				getManager().requestCameraNavigation(this, HIDTargetManager.DEFAULT_TIMEOUT_MS).addToZoom(lastZoom - zoomDelta, null, false, false);
			} else {
				hideCursor(event);
			}
			lastZoom = zoomDelta;
			zoom = true;
		}
		if (event.detail == SWT.GESTURE_PAN) {
			// A pan with yDirection 10 and tumble factor 1 sends -2 as the first rotation
			// argument. Setting rotate makes gesture end send a closing rotation.
			getManager().requestCameraNavigation(this, HIDTargetManager.DEFAULT_TIMEOUT_MS).addToRotation(fRotate * -event.yDirection * 0.2f, fRotate * -event.xDirection * 0.2f, false);
			rotate = true;
		}
		if (event.detail == SWT.GESTURE_END) {
			if (zoom) {
				getManager().requestCameraNavigation(this, HIDTargetManager.DEFAULT_TIMEOUT_MS).addToZoom(0, null, false, true);
			}
			if (rotate) {
				getManager().requestCameraNavigation(this, HIDTargetManager.DEFAULT_TIMEOUT_MS).addToRotation(0, 0, true);
			}
			zoom = false;
			rotate = false;
			disableWheel = false;
			gesture = false;
			showCursor(event);
		}
	}


	private HIDTargetManager getManager() {
		if (hidManager == null) {
			hidManager = HIDTargetManager.getDefault();
		}
		return hidManager;
	}

	@Override
	public boolean handle(Event event) {
		// Returns true only for wheel events during a gesture, from GESTURE_BEGIN until
		// GESTURE_END.
		if (disableWheel && //
			(event.type == SWT.MouseHorizontalWheel || event.type == SWT.MouseVerticalWheel)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean handle(MouseEvent event, State state, int kind) {
		// Mouse input is handled for kinds other than moves, enters and exits, for moves only with
		// a button pressed, or during any gesture. Otherwise the cursor is restored.
		if ((kind != SWT.MouseEnter && kind != SWT.MouseExit && (kind != SWT.MouseMove || (event.stateMask & SWT.BUTTON_MASK) != 0)) || inGesture()) {
			if (useMouseForTrack && state != null) {
				// The deltas are from the last handled position, which is recorded on every state.
				// If the previous point was 100,50 and the current is 90,60, dx is 10 and dy is
				// -10.
				int dx = lastTrackX - event.x;
				int dy = lastTrackY - event.y;
				
				switch (state) {
				case TOOL_BEGIN:
					hideCursor(event);
					break;
				case TOOL_DRAG:
					getManager().requestCameraNavigation(this, HIDTargetManager.DEFAULT_TIMEOUT_MS).addToTracking(fTrack * dx, fTrack * -dy, false);
					break;
				case TOOL_END:
					getManager().requestCameraNavigation(this, HIDTargetManager.DEFAULT_TIMEOUT_MS).addToTracking(fTrack * dx, fTrack * -dy, true);
					showCursor(event);
					break;
				default:
					break;
				}
				lastTrackX = event.x;
				lastTrackY = event.y;
			}
		} else {
			showCursor(event);
		}
		return false;
	}

	@Override
	public boolean handle(KeyEvent event, int kind) {
		return false;
	}
	
	/**
	 * Mouse pan and selection-tool drag are mutually exclusive: enabling one disables the other.
	 */
	public static void setMouseForTrack(boolean useMouseForTrack) {
		TouchDriver.useMouseForTrack = useMouseForTrack;
		SelectionTool.setSelectionToolDrag(!useMouseForTrack);
	}
	
	private void hideCursor(TypedEvent event) {
		// The cursor is saved only when it is not already the hidden one, so repeated calls during
		// a gesture keep the original cursor.
		Cursor cursor = ((Control)event.getSource()).getCursor();
		if (cursor != SWTUtilities.getNoCursor()) {
			svCursor = cursor;
			((Control)event.getSource()).setCursor(SWTUtilities.getNoCursor());
		}
	}

	private void showCursor(TypedEvent event) {
		// svCursor is kept after restoring, so later calls set it again. A null one, saved from a
		// control without a cursor of its own, is set back only over the hidden cursor.
		if (svCursor != null || ((Control)event.getSource()).getCursor() == SWTUtilities.getNoCursor()) {
			((Control)event.getSource()).setCursor(svCursor);
		}
	}

	/**
	 * True from gesture begin, or from any rotate, magnify or pan event, until gesture end clears
	 * all three flags.
	 */
	private boolean inGesture() {
		return rotate || zoom || gesture;
	}
}
