// Stand-in for the application's framework (org.welrano.ui.hid): a tool that takes keys before the widgets do.
package org.welrano.ui.hid;

import org.eclipse.swt.events.KeyEvent;

public interface IToolKeyFilter {
	/** @return true if the tool takes the key, which is then vetoed */
	boolean filterKeyEvent(KeyEvent event);

	void filteredKeyUp(KeyEvent event);
}
