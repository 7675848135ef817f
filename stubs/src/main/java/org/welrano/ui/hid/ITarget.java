// Stand-in for the application's framework (org.welrano.ui.hid): the options that a tool action carries.
package org.welrano.ui.hid;

public interface ITarget {
	enum SelectionMode {
		REPLACE, ADD, INVERT, SUBTRACT
	}

	enum LinkMode {
		LINK, NONE, COPY
	}

	enum SuggestedTool {
		NAV_TRACK, NAV_ROTATE, NAV_ZOOM, NAV_FLY
	}

	interface IToolOptions {
		SelectionMode getSelectionMode();

		LinkMode getLinkMode();

		boolean isDoubleClick();

		boolean isFirstClick();

		boolean isAlternative();

		boolean isAlternative2();

		boolean wasArrowKey();

		float mouseWheelDelta();

		boolean isESC();

		boolean isFinished();

		SuggestedTool getSuggestedTool();
	}
}
