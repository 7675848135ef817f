// Stand-in for the application's framework (org.welrano.ui): SWT helpers.
package org.welrano.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;

public final class SWTUtilities {
	private static Cursor noCursor;

	private SWTUtilities() {}

	/** Adds a display filter that runs before the filters already added for that event type. */
	public static void prependFilter(Display display, int type, Listener listener) {
		Listener[] earlier = filters(display, type);
		for (Listener filter : earlier)
			display.removeFilter(type, filter);
		display.addFilter(type, listener);
		for (Listener filter : earlier)
			display.addFilter(type, filter);
	}

	private static Listener[] filters(Display display, int type) {
		try {
			// SWT has no public getter for display filters
			Field field = Display.class.getDeclaredField("filterTable");
			field.setAccessible(true);
			Object table = field.get(display);
			if (table == null)
				return new Listener[0];
			Method getListeners = table.getClass().getDeclaredMethod("getListeners", int.class);
			getListeners.setAccessible(true);
			return (Listener[]) getListeners.invoke(table, type);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One shared invisible cursor. */
	public static Cursor getNoCursor() {
		if (noCursor == null) {
			PaletteData palette = new PaletteData(new RGB[] { new RGB(0, 0, 0), new RGB(255, 255, 255) });
			ImageData source = new ImageData(16, 16, 1, palette);
			source.transparentPixel = 0;
			noCursor = new Cursor(Display.getDefault(), source, 0, 0);
		}
		return noCursor;
	}
}
