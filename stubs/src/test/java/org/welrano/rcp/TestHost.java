package org.welrano.rcp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.welrano.lib3d2.C3DOnscreen;

/** The plug-ins' tests: the host started once as the start starts it, and what they do with it. */
public final class TestHost {
	private static final Shell shell;
	/** The 3D view of the host, started on first use with the plug-ins at the roots in host.roots. */
	public static final C3DOnscreen view;
	static {
		try {
			shell = Application.start(System.getProperty("host.roots").split(","));
			view = (C3DOnscreen) shell.getChildren()[0];
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private TestHost() {}

	public static void pump() {
		while (Display.getDefault().readAndDispatch())
			;
	}

	/** What the view's tools and camera print while the steps run. */
	public static String output(Runnable steps) {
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

	public static <T> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite composite)
				found.addAll(find(composite, type));
		}
		return found;
	}

	public static Button button(Composite parent, String text) {
		return find(parent, Button.class).stream().filter(b -> text.equals(b.getText().replace("&", ""))).findFirst()
				.orElseThrow();
	}

	public static void select(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
		pump();
	}

	/** The preference dialog open at the page with that id, or at the first page for null. */
	public static PreferenceDialog openPreferences(String pageId) {
		PreferenceDialog dialog = Application.createPreferenceDialog(shell);
		if (pageId != null)
			dialog.setSelectedNode(pageId);
		dialog.setBlockOnOpen(false);
		dialog.open();
		pump();
		return dialog;
	}
}
