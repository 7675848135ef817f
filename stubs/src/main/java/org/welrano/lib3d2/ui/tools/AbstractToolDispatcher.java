// Stand-in for the application's framework (org.welrano.lib3d2.ui.tools): a view's tool dispatcher; prints each action.
package org.welrano.lib3d2.ui.tools;

import org.welrano.ui.hid.ITarget.IToolOptions;
import org.welrano.ui.hid.ITargetToolDispatcher;
import org.welrano.ui.hid.ITool;
import org.welrano.ui.hid.UIVector;

public abstract class AbstractToolDispatcher<T extends ITool> implements ITargetToolDispatcher {
	private final T activeTool;

	protected AbstractToolDispatcher(T activeTool) {
		this.activeTool = activeTool;
	}

	/** The active tool. */
	public T getHighestPriorityTool() {
		return activeTool;
	}

	@Override
	public void dispatch(ToolAction action, UIVector position, IToolOptions options) {
		System.out.println("tool " + action + " " + position + " " + options + "| suggested " + options.getSuggestedTool()
				+ " alternative2 " + options.isAlternative2() + " wheel " + options.mouseWheelDelta() + " finished "
				+ options.isFinished() + " " + activeTool);
	}
}
