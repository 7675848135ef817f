// Stand-in for the application's framework (org.welrano.ui.hid): joins the drivers, their event grabbers and the 3D view.
package org.welrano.ui.hid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Widget;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.Camera;

public final class HIDTargetManager {
	/** A wheel zoom ends this long after its last tick. */
	public static final int DEFAULT_TIMEOUT_MS = 300;

	private static final HIDTargetManager manager = new HIDTargetManager();

	private final List<IHIDDriver> drivers = new ArrayList<>();
	private final List<IEventGrabber> grabbers = new ArrayList<>();
	private C3DOnscreen view;

	public static HIDTargetManager getDefault() {
		return manager;
	}

	public void addDriver(IHIDDriver driver) {
		drivers.add(driver);
		if (driver instanceof IMouseDriver mouseDriver)
			grabbers.forEach(mouseDriver::addEventGrabber);
	}

	/** Registers the view with every driver; its camera is the one that navigation moves. */
	public void addView(C3DOnscreen view) {
		this.view = view;
		for (IHIDDriver driver : drivers)
			driver.registerControl(view, false);
	}

	/** Hands the grabber to every mouse driver, one added later too. */
	public void addEventGrabber(IEventGrabber grabber) {
		grabbers.add(grabber);
		for (IHIDDriver driver : drivers)
			if (driver instanceof IMouseDriver mouseDriver)
				mouseDriver.addEventGrabber(grabber);
	}

	/** The dispatcher of the 3D view that the widget is, null for any other widget. */
	public ITargetToolDispatcher getToolDispatcher(Widget widget) {
		return widget instanceof C3DOnscreen onscreen ? onscreen.getToolDispatcher() : null;
	}

	public Camera requestCameraNavigation(Object requester, int timeoutMs) {
		return view.getCamera();
	}
}
