// Stand-in for the application's framework (org.welrano.lib3d2): the 3D view, drawn as a plain canvas.
package org.welrano.lib3d2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.lib3d2.ui.tools.SelectionTool;
import org.welrano.ui.hid.ITargetToolDispatcher;

public class C3DOnscreen extends Canvas {
	private final Camera camera = new Camera();
	private final ITargetToolDispatcher dispatcher = new AbstractToolDispatcher<SelectionTool>(new SelectionTool()) {
	};
	private boolean buttonHeld;

	public C3DOnscreen(Composite parent, int style) {
		super(parent, style);
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_CROSS));
		Menu menu = new Menu(this);
		new MenuItem(menu, SWT.PUSH).setText("Frame View");
		setMenu(menu);
		// SWT's GTK controls report each mouse press as a GESTURE_BEGIN that no GESTURE_END
		// follows; the drivers would take it as a touch gesture that never ends. These listeners
		// run before the drivers', and an event whose type is set to None reaches no later one.
		addListener(SWT.MouseDown, e -> buttonHeld = true);
		addListener(SWT.MouseUp, e -> buttonHeld = false);
		addListener(SWT.Gesture, e -> {
			if (e.detail == SWT.GESTURE_BEGIN && buttonHeld)
				e.type = SWT.None;
		});
	}

	public boolean hasScrollbars() {
		return (getStyle() & (SWT.H_SCROLL | SWT.V_SCROLL)) != 0;
	}

	public Camera getCamera() {
		return camera;
	}

	public ITargetToolDispatcher getToolDispatcher() {
		return dispatcher;
	}
}
