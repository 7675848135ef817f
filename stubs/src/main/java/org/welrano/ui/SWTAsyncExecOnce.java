// Stand-in for the application's framework (org.welrano.ui): one queued run on the SWT thread.
package org.welrano.ui;

import org.eclipse.swt.widgets.Display;

/**
 * asyncExec queues one run on the display thread unless one is queued already; force runs a
 * queued run at once, and the queued one then does nothing.
 */
public abstract class SWTAsyncExecOnce {
	private boolean queued;

	public abstract void runOnSWTThread();

	public void asyncExec() {
		if (queued)
			return;
		queued = true;
		Display.getDefault().asyncExec(this::runQueued);
	}

	public void force() {
		runQueued();
	}

	private void runQueued() {
		if (!queued)
			return;
		queued = false;
		runOnSWTThread();
	}
}
