/*
 * Helpers for the mouse tests. They fire SWT mouse and key events straight at the view's listeners
 * and return each event, so a test can read its doit flag afterwards. They also spin the display
 * for a given time and reach the plug-in's classes by reflection through the loader the
 * application keeps for this plug-in id.
 */
package org.welrano.driver.mouse;

import static org.welrano.rcp.TestHost.view;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.welrano.rcp.Application;

/** What the mouse tests send to the view, and their calls into the plug-in's own classes. */
final class Host {
	static final String ID = "org.welrano.driver.mouse";

	/**
	 * Busy-waits on the wall clock, dispatching queued display work and spinning when none is
	 * queued, so anything due within the given time runs; readAndDispatch only works on the
	 * display's thread.
	 */
	static void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			if (!view.getDisplay().readAndDispatch())
				Thread.onSpinWait();
	}

	static Event send(Widget widget, int type, int button, int stateMask, int x, int y) {
		Event event = new Event();
		event.button = button;
		event.stateMask = stateMask;
		event.x = x;
		event.y = y;
		// The count is 1, so each press here is a single click; a test that needs a double click
		// builds its own event.
		event.count = 1;
		widget.notifyListeners(type, event);
		return event;
	}

	static Event mouse(int type, int button, int stateMask, int x, int y) {
		return send(view, type, button, stateMask, x, y);
	}

	static Event key(int type, int keyCode, char character, int stateMask) {
		Event event = new Event();
		event.keyCode = keyCode;
		event.character = character;
		event.stateMask = stateMask;
		view.notifyListeners(type, event);
		return event;
	}

	/** Calls a public method of the plug-in's own classes, which only its loader holds. */
	static Object call(Object target, String method, Object... args) {
		try {
			// A Class target means a static call: its methods are searched and invoked with a null
			// receiver.
			Class<?> type = target instanceof Class<?> c ? c : target.getClass();
			// The first public method with that name and argument count is used; argument types
			// are not compared, so same-arity overloads are chosen by whatever order getMethods
			// returns.
			for (var m : type.getMethods())
				if (m.getName().equals(method) && m.getParameterCount() == args.length)
					return m.invoke(target instanceof Class ? null : target, args);
			throw new NoSuchMethodException(method);
		} catch (ReflectiveOperationException e) {
			// Reflective failures become an AssertionError carrying the cause, so the test fails
			// without declaring checked exceptions.
			throw new AssertionError(e);
		}
	}

	static Class<?> type(String name) {
		try {
			// Names are relative to the plug-in package, such as MouseScheme$Command for a nested
			// type; if no plug-in with this id was loaded, getLoader gives null and this line
			// throws NullPointerException.
			return Application.getLoader(ID).loadClass(ID + "." + name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object constant(String enumType, String name) {
		return Enum.valueOf((Class) type(enumType), name);
	}
}
