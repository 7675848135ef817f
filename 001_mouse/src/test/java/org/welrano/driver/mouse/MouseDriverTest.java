/*
 * Drives the mouse plug-in through the view. Each test fires synthetic SWT events, captures what
 * the stub tool dispatcher and camera print through TestHost.output, and matches that text. The
 * plug-in's objects are reached only by reflection through Host, while the scheme id constants are
 * read directly. The scheme is set back to standard after every test, so a custom binding set by
 * one test does not reach the next. Expect checks the order of printed lines, count checks how
 * often a text occurs, and the events' doit flags show what was consumed.
 */
package org.welrano.driver.mouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.driver.mouse.Host.call;
import static org.welrano.driver.mouse.Host.constant;
import static org.welrano.driver.mouse.Host.key;
import static org.welrano.driver.mouse.Host.mouse;
import static org.welrano.driver.mouse.Host.type;
import static org.welrano.rcp.TestHost.output;
import static org.welrano.rcp.TestHost.pump;
import static org.welrano.rcp.TestHost.view;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.welrano.ui.hid.HIDTargetManager;
import org.welrano.ui.hid.IEventGrabber;

class MouseDriverTest {

	@AfterEach
	void standardScheme() {
		call(type("MouseScheme"), "setScheme", MouseScheme.DEFAULT_SCHEME, false);
	}

	/** Asserts that the output holds the patterns' matches in this order. */
	static void expect(String output, String... patterns) {
		int from = 0;
		for (String pattern : patterns) {
			var matcher = Pattern.compile(pattern).matcher(output);
			// find(from) resets the matcher and searches from that index, so each pattern must
			// match after the end of the previous match; patterns A then B fail on output "B A".
			assertTrue(matcher.find(from), "no '" + pattern + "' after " + from + " in\n" + output);
			from = matcher.end();
		}
	}

	static int count(String output, String text) {
		// The limit -1 keeps trailing empty pieces, so a text at the very end still counts: "x
		// tool Move" splits into 2 pieces, giving 1.
		return output.split(Pattern.quote(text), -1).length - 1;
	}

	/** Switches to the custom scheme and gives the command exactly these bits. */
	static void custom(String command, String... bits) {
		call(type("MouseScheme"), "setScheme", MouseScheme.CUSTOM_SCHEME, false);
		Object scheme = call(type("MouseScheme"), "getScheme");
		Object mouseCommand = call(scheme, "getCommand", constant("MouseScheme$Command", command));
		// Every modifier bit is either set or cleared, so bits the command had before are dropped;
		// a bit is set only when its toString equals one of the given names, such as RMB.
		for (Object bit : type("MouseCommand$ModifierBits").getEnumConstants())
			call(mouseCommand, "setBits", bit, List.of(bits).contains(bit.toString()));
	}

	static String click(int button, int stateMask) {
		return output(() -> {
			mouse(SWT.MouseDown, button, stateMask, 5, 5);
			// The release carries the pressed button in stateMask, as SWT reports the state before
			// the event: for button 3 this adds SWT.BUTTON1 << 2, which is SWT.BUTTON3.
			mouse(SWT.MouseUp, button, stateMask | (SWT.BUTTON1 << (button - 1)), 5, 5);
		});
	}

	/** Presses the button at (10, 10) with that click count, drags to (20, 30) and releases it. */
	static String drag(int button, int stateMask, int count) {
		int held = stateMask | (SWT.BUTTON1 << (button - 1));
		return output(() -> {
			Event down = new Event();
			down.button = button;
			down.stateMask = stateMask;
			// A count of 2 makes this press a double click, which the tool test expects to see as
			// doubleClick.
			down.count = count;
			down.x = down.y = 10;
			view.notifyListeners(SWT.MouseDown, down);
			mouse(SWT.MouseMove, 0, held, 20, 30);
			pump();
			mouse(SWT.MouseUp, button, held, 20, 30);
		});
	}

	@Test
	void navigationCommandDragsTheCamera() {
		String out = drag(2, SWT.ALT, 1);
		// Alt with the middle button matches the standard track binding (MMB MOD3), so NAV_TRACK
		// is suggested from Begin on and finished is reported true only at End.
		expect(out, "tool Begin \\(10, 10\\).*suggested NAV_TRACK .*finished false",
				"tool Drag \\(20, 30\\).*NAV_TRACK", "tool End \\(20, 30\\).*NAV_TRACK .*finished true");
	}

	@Test
	void toolButtonUsesTheActiveToolWithModifiersAndDoubleClick() {
		String out = drag(1, SWT.SHIFT, 2);
		// Shift gives the selection mode ADD with no link mode and sets alternative2 (MOD2); a
		// plain tool press suggests no camera command, hence null.
		expect(out, "tool Begin \\(10, 10\\) ADD NONE doubleClick \\| suggested null alternative2 true",
				"tool Drag \\(20, 30\\)", "tool End \\(20, 30\\).*finished true");
	}

	@Test
	void hoverCoalescesMovesBetweenEnterAndExit() {
		String out = output(() -> {
			mouse(SWT.MouseEnter, 0, 0, 1, 1);
			for (int i = 2; i <= 4; i++)
				mouse(SWT.MouseMove, 0, 0, i, i);
			mouse(SWT.MouseExit, 0, 0, 4, 4);
		});
		expect(out, "tool Enter \\(1, 1\\)", "tool Move \\(4, 4\\)", "tool Exit \\(4, 4\\)");
		// Three moves between enter and exit print a single Move, carrying the last position (4,
		// 4).
		assertEquals(1, count(out, "tool Move"));
	}

	@Test
	void wheelZoomsAndHorizontalWheelTracks() {
		Object wheel = call(type("MouseScheme"), "getWheelConfig");
		// The factors are given as strings; the vertical factor 16 times the tick count 3 gives
		// the wheel delta 48.0, and the Drag position is y = 100 + 48 = 148.
		call(wheel, "setScaleFactors", "16", "2");
		String out = output(() -> {
			Event tick = new Event();
			tick.count = 3;
			tick.x = 50;
			tick.y = 100;
			view.notifyListeners(SWT.MouseWheel, tick);
			// Waits longer than the manager's default timeout, so the zoom's End is expected
			// before the horizontal tick's tracking.
			Host.pump(HIDTargetManager.DEFAULT_TIMEOUT_MS + 200);
			view.notifyListeners(SWT.MouseHorizontalWheel, tick);
		});
		// The horizontal factor is put back to 0 after the run; with 2, three ticks were expected
		// as tracking -6.0, that is -(3 × 2).
		call(wheel, "setScaleFactors", "16", "0");
		expect(out, "tool Begin \\(50, 100\\).*suggested NAV_ZOOM .*wheel 48.0",
				"tool Drag \\(50, 148\\).*wheel 48.0 finished false", "tool End \\(\\d+, 148\\).*finished true",
				"camera addToTracking\\(-6.0, 0.0, false\\)");
	}

	@Test
	void keysAcceptCancelRedispatchAndFilteredArrows() {
		List<Event> arrow = new ArrayList<>();
		String out = output(() -> {
			key(SWT.KeyDown, SWT.CR, '\r', 0);
			key(SWT.KeyDown, SWT.ESC, (char) 27, 0);
			key(SWT.KeyDown, SWT.SHIFT, '\0', 0);
			// The Shift release still has Shift in its stateMask, as SWT reports it, yet it is
			// expected to print REPLACE LINK, so the released key is taken out of the modifiers.
			key(SWT.KeyUp, SWT.SHIFT, '\0', SWT.SHIFT);
			arrow.add(key(SWT.KeyDown, SWT.ARROW_LEFT, '\0', 0));
			arrow.add(key(SWT.KeyUp, SWT.ARROW_LEFT, '\0', 0));
		});
		expect(out, "tool Accept", "tool Cancel", "tool Move .* ADD NONE", "tool Move .* REPLACE LINK",
				"tool Move .*\n", "tool filteredKeyUp " + SWT.ARROW_LEFT);
		// Three moves in all: the Shift press, the Shift release and a third after them.
		assertEquals(3, count(out, "tool Move"));
		// The selection tool filters arrow keys, so both press and release are consumed, and the
		// release is expected to reach filteredKeyUp.
		assertFalse(arrow.get(0).doit);
		assertFalse(arrow.get(1).doit);
	}

	@Test
	void contextMenuIsBlockedWithModifiersAndDelayedForRightButtonDrag() {
		mouse(SWT.MouseMove, 0, SWT.CTRL, 5, 5);
		// With Ctrl held at the last move, the menu request is refused.
		assertFalse(mouse(SWT.MenuDetect, 0, 0, 5, 5).doit);

		// Binding zoom to the right button alone makes a right press ambiguous: the menu request
		// is refused at first, and the menu is shown only once the right click has run as a zoom.
		custom("NAVIGATION_ZOOM", "RMB");
		List<Event> shown = new ArrayList<>();
		view.getMenu().addListener(SWT.Show, shown::add);
		mouse(SWT.MouseMove, 0, 0, 5, 5);
		assertFalse(mouse(SWT.MenuDetect, 0, 0, 5, 5).doit);
		assertTrue(shown.isEmpty());
		String out = click(3, 0);
		expect(out, "tool Begin .*NAV_ZOOM", "tool End .*NAV_ZOOM");
		assertEquals(1, shown.size());
		// Hides the menu again so it does not stay open for later tests.
		view.getMenu().setVisible(false);
	}

	@Test
	void contextMenuAfterDragDependsOnTheOS() {
		String os = System.getProperty("os.name");
		try {
			for (String name : new String[] { "Windows 10", "Linux" }) {
				// The test relies on os.name being read when the events arrive; the finally block
				// puts the real value back.
				System.setProperty("os.name", name);
				mouse(SWT.MouseDown, 1, 0, 5, 5);
				mouse(SWT.MouseMove, 0, SWT.BUTTON1, 9, 9);
				pump();
				// A menu request while the left button is dragged is expected to be allowed only
				// for Linux.
				boolean allowed = mouse(SWT.MenuDetect, 0, SWT.BUTTON1, 9, 9).doit;
				mouse(SWT.MouseUp, 1, SWT.BUTTON1, 9, 9);
				// where the menu is allowed, the mouse down that comes with it is ignored
				String out = click(1, 0);
				assertEquals(name.equals("Linux"), allowed, name);
				assertEquals(name.equals("Linux"), !out.contains("tool Begin"), name);
			}
		} finally {
			System.setProperty("os.name", os);
		}
	}

	@Test
	void eventGrabberSeesEventsFirstAndConsumesThem() {
		List<IEventGrabber.State> seen = new ArrayList<>();
		// A one-element array lets the anonymous grabber see the flag flipped after the click.
		boolean[] active = { true };
		HIDTargetManager.getDefault().addEventGrabber(new IEventGrabber() {
			public boolean handle(Event event) {
				return false;
			}

			public boolean handle(MouseEvent event, State state, int kind) {
				// Only kind 3 is taken: while active it is recorded and consumed, and a click is
				// expected to give exactly one TOOL_BEGIN and no tool Begin output.
				if (active[0] && kind == 3)
					seen.add(state);
				return active[0] && kind == 3;
			}

			public boolean handle(KeyEvent event, int kind) {
				return false;
			}
		});
		String out = click(1, 0);
		// The grabber stays registered with the default manager, so it is switched off here for
		// later tests.
		active[0] = false;
		assertEquals(List.of(IEventGrabber.State.TOOL_BEGIN), seen);
		assertFalse(out.contains("tool Begin"), out);
	}

	@Test
	void commandsMatchInOrderAndToolIgnoresModifiers() {
		// Shift+Alt with the left button gives fly (LMB MOD2 MOD3), not rotate (LMB MOD3), even
		// though rotate is listed earlier.
		expect(click(1, SWT.ALT | SWT.SHIFT), "tool Begin .*suggested NAV_FLY");
		// Shift with the left button binds no camera command, so the tool gets the press with
		// nothing suggested.
		expect(click(1, SWT.SHIFT), "tool Begin .*suggested null");
		custom("NAVIGATION_ROTATE", "MMB", "MOD3");
		// With rotate rebound to MMB with Alt, the same bits as track, track still wins; it is
		// listed before rotate.
		expect(click(2, SWT.ALT), "tool Begin .*suggested NAV_TRACK");
	}

	@Test
	void toolAlternativeIsStrippedUnlessTheCommandUsesIt() {
		// Ctrl+Alt with the middle button suggests track and keeps the tool's alternative flag,
		// because track does not use MOD1.
		expect(click(2, SWT.CTRL | SWT.ALT), "tool Begin .* alternative \\| suggested NAV_TRACK");
		custom("NAVIGATION_ROTATE", "LMB", "MOD1", "MOD3");
		// Rotate now uses MOD1, the toolAlternative bit, so the alternative flag is dropped from
		// the tool options.
		expect(click(1, SWT.CTRL | SWT.ALT), "tool Begin [^\n]* \\| suggested NAV_ROTATE");
		assertFalse(click(1, SWT.CTRL | SWT.ALT).contains("alternative "));
	}

	@Test
	void modifiersSetSelectionAndLinkMode() {
		// Modifiers map to selection and link modes: none gives REPLACE LINK, Shift ADD NONE, Ctrl
		// INVERT COPY with the alternative flag, and Ctrl+Shift SUBTRACT NONE with the alternative
		// flag.
		expect(click(1, 0), "tool Begin .* REPLACE LINK \\|");
		expect(click(1, SWT.SHIFT), "tool Begin .* ADD NONE \\|");
		expect(click(1, SWT.CTRL), "tool Begin .* INVERT COPY alternative \\|");
		expect(click(1, SWT.CTRL | SWT.SHIFT), "tool Begin .* SUBTRACT NONE alternative \\|");
	}

	@Test
	void wheelIsIgnoredDuringButtonDragAndEndsWhenThePointerLeaves() {
		Event tick = new Event();
		// The tick has no position set, so x and y stay 0.
		tick.count = 1;
		String out = output(() -> {
			mouse(SWT.MouseDown, 1, 0, 5, 5);
			view.notifyListeners(SWT.MouseWheel, tick);
			mouse(SWT.MouseUp, 1, SWT.BUTTON1, 5, 5);
		});
		// A wheel tick while the left button is down starts no zoom.
		assertFalse(out.contains("NAV_ZOOM"), out);
		out = output(() -> {
			view.notifyListeners(SWT.MouseWheel, tick);
			mouse(SWT.MouseExit, 0, 0, 5, 5);
		});
		// Leaving the view ends the wheel zoom right away, before Exit, without waiting for the
		// timeout.
		expect(out, "tool Begin .*NAV_ZOOM", "tool Drag", "tool End .*NAV_ZOOM .*finished true", "tool Exit");
	}
}
