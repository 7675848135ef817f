// Stand-in for the application's framework (org.welrano.ui.hid): a mouse driver, which lets event grabbers see its events first.
package org.welrano.ui.hid;

public interface IMouseDriver extends IHIDDriver {
	void addEventGrabber(IEventGrabber eventGrabber);

	void removeEventGrabber(IEventGrabber eventGrabber);
}
