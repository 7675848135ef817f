package org.welrano.driver.touch;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.rcp.Application;

/** Both plug-ins, started once as the host starts them, and what the tests do with them. */
final class Host {
	static final Shell shell;
	static final C3DOnscreen view;
	static {
		try {
			shell = Application.start("../001_mouse/target/classes", "target/classes");
			view = (C3DOnscreen) shell.getChildren()[0];
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static void pump() {
		while (Display.getDefault().readAndDispatch())
			;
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

	static Event send(int type, int detail, int stateMask, int x, int y) {
		Event event = new Event();
		event.detail = detail;
		event.button = type == SWT.MouseMove ? 0 : 1;
		event.stateMask = stateMask;
		event.x = x;
		event.y = y;
		event.count = 1;
		event.magnification = 1.0;
		view.notifyListeners(type, event);
		return event;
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

	/** The dialog open at the Touch page. */
	static PreferenceDialog openTouchPage() {
		PreferenceDialog dialog = Application.createPreferenceDialog(shell);
		dialog.setSelectedNode(Preferences.class.getName());
		dialog.setBlockOnOpen(false);
		dialog.open();
		pump();
		return dialog;
	}

	static void press(PreferenceDialog dialog, String text) {
		find(dialog.getShell(), org.eclipse.swt.widgets.Button.class).stream()
				.filter(b -> text.equals(b.getText().replace("&", ""))).findFirst().orElseThrow()
				.notifyListeners(SWT.Selection, new Event());
		pump();
	}
}
