// Stand-in for the application's framework (org.welrano.ui.hid): sees a mouse driver's events first; true consumes one.
package org.welrano.ui.hid;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;

public interface IEventGrabber {
	enum State {
		TOOL_MOVE, TOOL_BEGIN, TOOL_DRAG, TOOL_END
	}

	boolean handle(Event event);

	boolean handle(MouseEvent event, State state, int kind);

	boolean handle(KeyEvent event, int kind);
}
