// Stand-in for the application's framework (org.welrano.lib3d2): the camera of the 3D view; prints each call with its new state.
package org.welrano.lib3d2;

import org.welrano.ui.hid.UIVector;

public class Camera {
	private float trackX, trackY, rotationX, rotationY, zoom;

	public void addToTracking(float dx, float dy, boolean finished) {
		trackX += dx;
		trackY += dy;
		print("addToTracking(" + dx + ", " + dy + ", " + finished + ")");
	}

	public void addToRotation(float dx, float dy, boolean finished) {
		rotationX += dx;
		rotationY += dy;
		print("addToRotation(" + dx + ", " + dy + ", " + finished + ")");
	}

	public void addToZoom(float amount, UIVector pivot, boolean flag, boolean finished) {
		zoom += amount;
		print("addToZoom(" + amount + ", " + pivot + ", " + flag + ", " + finished + ")");
	}

	private void print(String call) {
		System.out.println("camera " + call + " -> tracking (" + trackX + ", " + trackY + ") rotation (" + rotationX
				+ ", " + rotationY + ") zoom " + zoom);
	}
}
