package org.welrano.driver.mouse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.rcp.Application;

/** The mouse plug-in, started once as the host starts it, and what the tests do with it. */
final class Host {
	static final String ID = "org.welrano.driver.mouse";
	static final Shell shell;
	static final C3DOnscreen view;
	static {
		try {
			shell = Application.start("target/classes");
			view = (C3DOnscreen) shell.getChildren()[0];
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static void pump() {
		while (Display.getDefault().readAndDispatch())
			;
	}

	static void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			if (!Display.getDefault().readAndDispatch())
				Thread.onSpinWait();
	}

	/** What the view's tools and camera print while the steps run. */
	static String output(Runnable steps) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			steps.run();
			pump();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	static Event send(Widget widget, int type, int button, int stateMask, int x, int y) {
		Event event = new Event();
		event.button = button;
		event.stateMask = stateMask;
		event.x = x;
		event.y = y;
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
			Class<?> type = target instanceof Class<?> c ? c : target.getClass();
			for (var m : type.getMethods())
				if (m.getName().equals(method) && m.getParameterCount() == args.length)
					return m.invoke(target instanceof Class ? null : target, args);
			throw new NoSuchMethodException(method);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Class<?> type(String name) {
		try {
			return Application.getLoader(ID).loadClass(ID + "." + name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object constant(String enumType, String name) {
		return Enum.valueOf((Class) type(enumType), name);
	}

	static <T> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite composite)
				found.addAll(find(composite, type));
		}
		return found;
	}

	static Button button(Composite parent, String text) {
		return find(parent, Button.class).stream().filter(b -> text.equals(b.getText().replace("&", ""))).findFirst().orElseThrow();
	}

	static void select(Widget widget) {
		widget.notifyListeners(org.eclipse.swt.SWT.Selection, new Event());
		pump();
	}

	static PreferenceDialog openPreferences() {
		PreferenceDialog dialog = Application.createPreferenceDialog(shell);
		dialog.setBlockOnOpen(false);
		dialog.open();
		pump();
		return dialog;
	}
}
