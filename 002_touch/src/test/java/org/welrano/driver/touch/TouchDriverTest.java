/*
 * Tests the touch plug-in. Synthetic SWT gesture and mouse events are fired at the view, and the
 * camera and tool lines the stubs print are matched as plain substrings, in order. Gestures must
 * move the camera, hide the cursor until GESTURE_END and swallow wheel events in between. The
 * touch preference page switches left drags between rubber band selection and camera panning, and
 * it sets the gesture factors.
 */
package org.welrano.driver.touch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.rcp.TestHost.button;
import static org.welrano.rcp.TestHost.find;
import static org.welrano.rcp.TestHost.output;
import static org.welrano.rcp.TestHost.select;
import static org.welrano.rcp.TestHost.view;

import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.welrano.rcp.TestHost;
import org.welrano.ui.SWTUtilities;

class TouchDriverTest {

	/** Asserts that the output holds these texts in this order. */
	static void expect(String output, String... texts) {
		int from = 0;
		for (String text : texts) {
			// Searching from the end of the previous hit makes the texts match in order without
			// overlap; the texts are literal, so parentheses need no escaping.
			int at = output.indexOf(text, from);
			assertTrue(at >= 0, "no '" + text + "' after " + from + " in\n" + output);
			from = at + text.length();
		}
	}

	static Event send(int type, int detail, int stateMask, int x, int y) {
		Event event = new Event();
		event.detail = detail;
		// Moves carry no button; every other event type is sent as a left-button event.
		event.button = type == SWT.MouseMove ? 0 : 1;
		event.stateMask = stateMask;
		event.x = x;
		event.y = y;
		event.count = 1;
		event.magnification = 1.0;
		view.notifyListeners(type, event);
		return event;
	}

	static void gesture(int detail, double amount, int x, int y) {
		Event event = new Event();
		event.detail = detail;
		// Both fields get the same amount, so one helper serves rotate and magnify gestures.
		event.rotation = amount;
		event.magnification = amount;
		event.xDirection = x;
		event.yDirection = y;
		view.notifyListeners(SWT.Gesture, event);
	}

	/** What a left-button drag from (10, 10) to (20, 15) in the view prints. */
	static String drag() {
		return output(() -> {
			send(SWT.MouseDown, 0, 0, 10, 10);
			send(SWT.MouseMove, 0, SWT.BUTTON1, 20, 15);
			TestHost.pump();
			send(SWT.MouseUp, 0, SWT.BUTTON1, 20, 15);
		});
	}

	static void useDragForPan(boolean on) {
		PreferenceDialog dialog = TestHost.openPreferences(Preferences.class.getName());
		// The first check box on the opened page is taken as the drag-for-pan option.
		Button box = find(dialog.getShell(), Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0)
				.findFirst().orElseThrow();
		box.setSelection(on);
		// Selection is sent by hand because setSelection fires none.
		box.notifyListeners(SWT.Selection, new Event());
		select(button(dialog.getShell(), "Apply and Close"));
	}

	@Test
	void gesturesMoveTheCameraAndHideTheCursorUntilTheirEnd() {
		Cursor cursor = view.getCursor();
		String out = output(() -> {
			gesture(SWT.GESTURE_BEGIN, 0, 0, 0);
			// The cursor is swapped for the shared no-cursor as soon as the gesture begins.
			assertSame(SWTUtilities.getNoCursor(), view.getCursor());
			gesture(SWT.GESTURE_ROTATE, 10, 0, 0);
			gesture(SWT.GESTURE_ROTATE, 15, 0, 0);
			gesture(SWT.GESTURE_MAGNIFY, 1, 0, 0);
			gesture(SWT.GESTURE_MAGNIFY, 2, 0, 0);
			gesture(SWT.GESTURE_PAN, 0, 1, 2);
			send(SWT.MouseWheel, 0, 0, 5, 5);
			gesture(SWT.GESTURE_END, 0, 0, 0);
		});
		// The camera calls are expected in this order: a rotation from the two rotate steps, a
		// zoom from the two magnify steps, addToRotation(-0.4, -0.2) from the pan (1, 2), and then
		// the finishing zoom and rotation with true.
		expect(out, "camera addToRotation(0.0, -5.0, false)", "camera addToZoom(-", ", null, false, false)",
				"camera addToRotation(-0.4, -0.2, false)", "camera addToZoom(0.0, null, false, true)",
				"camera addToRotation(0.0, 0.0, true)");
		assertFalse(out.contains("tool Begin"), "the wheel is swallowed during a gesture");
		assertSame(cursor, view.getCursor());
		assertTrue(output(() -> send(SWT.MouseWheel, 0, 0, 5, 5)).contains("NAV_ZOOM"), "and works after it");
		// Leaving the view ends the wheel zoom the previous line began.
		output(() -> send(SWT.MouseExit, 0, 0, 5, 5));

		view.setCursor(null);
		output(() -> {
			gesture(SWT.GESTURE_BEGIN, 0, 0, 0);
			gesture(SWT.GESTURE_END, 0, 0, 0);
		});
		// The cursor saved at begin was null, so the end restores null rather than the no-cursor.
		assertNull(view.getCursor(), "a view without a cursor of its own gets none back");
		view.setCursor(cursor);
	}

	@Test
	void dragForPanTracksTheCameraOnceOkStoresIt() {
		useDragForPan(true);
		Cursor cursor = view.getCursor();
		String out = drag();
		// With drag-for-pan on, the tool still gets Begin but with the rubber band off, and the
		// drag of 10 right and 5 down tracks the camera by (-10.0, 5.0), finished on release.
		expect(out, "tool Begin", "rubber band off", "camera addToTracking(-10.0, 5.0, false)",
				"camera addToTracking(0.0, 0.0, true)");
		assertSame(cursor, view.getCursor(), "the release brings the cursor back");

		useDragForPan(false);
		out = drag();
		// With drag-for-pan off, the drag reaches the tool as a rubber band and the camera is
		// untouched.
		expect(out, "tool Drag", "rubber band on");
		assertFalse(out.contains("camera"), out);
	}

	@Test
	void touchPageWithoutTouchDeviceShowsItsErrorAndOkAppliesTheFactors() {
		PreferenceDialog dialog = TestHost.openPreferences(Preferences.class.getName());
		// The test environment has no touch device, so the page shows this error, yet its fields
		// stay editable.
		assertEquals("No touch input device found", ((IPreferencePage) dialog.getSelectedPage()).getErrorMessage());
		// The zoom factor field is found by its default text, 5.000.
		Text zoom = find(dialog.getShell(), Text.class).stream().filter(t -> t.getText().equals("5.000")).findFirst()
				.orElseThrow();
		assertTrue(zoom.isEnabled());
		zoom.setText("2");
		select(button(dialog.getShell(), "Apply and Close"));
		String out = output(() -> {
			gesture(SWT.GESTURE_BEGIN, 0, 0, 0);
			gesture(SWT.GESTURE_MAGNIFY, 1, 0, 0);
			gesture(SWT.GESTURE_MAGNIFY, 2, 0, 0);
			gesture(SWT.GESTURE_END, 0, 0, 0);
		});
		// With the zoom factor set to 2, the magnify step from 1 to 2 must give this zoom.
		expect(out, "camera addToZoom(-0.02, null, false, false)");
	}
}
