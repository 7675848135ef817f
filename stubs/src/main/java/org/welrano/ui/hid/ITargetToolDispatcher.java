// Stand-in for the application's framework (org.welrano.ui.hid): hands tool actions to a view's tools.
package org.welrano.ui.hid;

import org.welrano.ui.hid.ITarget.IToolOptions;

public interface ITargetToolDispatcher {
	enum ToolAction {
		Enter, Exit, Move, Begin, Drag, End, Accept, Cancel
	}

	void dispatch(ToolAction action, UIVector position, IToolOptions options);
}
