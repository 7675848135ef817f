// Stand-in for the application's framework (org.welrano.ui.hid): a driver of input devices.
package org.welrano.ui.hid;

import org.eclipse.swt.widgets.Control;

public interface IHIDDriver {
	void registerControl(Control control, boolean keyOnly);

	void unregisterControl(Control control);
}
