// Stand-in for the application's framework (org.welrano.ui.hid): a position in a view.
package org.welrano.ui.hid;

import org.eclipse.swt.graphics.Point;

public final class UIVector {
	public static final UIVector ZERO = new UIVector(0, 0);

	private final int x;
	private final int y;

	private UIVector(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public static UIVector fromSWT(int x, int y) {
		return new UIVector(x, y);
	}

	public Point getSWT() {
		return new Point(x, y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
