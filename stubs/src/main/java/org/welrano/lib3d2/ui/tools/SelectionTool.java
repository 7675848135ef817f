// Stand-in for the application's framework (org.welrano.lib3d2.ui.tools): the selection tool, the view's active tool.
package org.welrano.lib3d2.ui.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.welrano.ui.hid.ITool;
import org.welrano.ui.hid.IToolKeyFilter;

/** Takes the arrow keys (the application's tools warp the cursor with them). */
public class SelectionTool implements ITool, IToolKeyFilter {
	private static boolean selectionToolDrag = true;

	/** Turns the rubber band (drag to select) on or off. */
	public static void setSelectionToolDrag(boolean drag) {
		selectionToolDrag = drag;
	}

	@Override
	public boolean filterKeyEvent(KeyEvent event) {
		return event.keyCode == SWT.ARROW_UP || event.keyCode == SWT.ARROW_DOWN || event.keyCode == SWT.ARROW_LEFT
				|| event.keyCode == SWT.ARROW_RIGHT;
	}

	@Override
	public void filteredKeyUp(KeyEvent event) {
		System.out.println("tool filteredKeyUp " + event.keyCode);
	}

	@Override
	public String toString() {
		return "selection (rubber band " + (selectionToolDrag ? "on" : "off") + ")";
	}
}
