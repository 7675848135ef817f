// Stand-in for the application's framework (org.welrano.swt): images of the plug-ins.
package org.welrano.swt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.welrano.rcp.Application;

public final class ImageRegistry {
	private static final Map<String, Image> images = new HashMap<>();

	private ImageRegistry() {}

	/** The image at path in that plug-in, cached; null where the plug-in has no such file. */
	public static Image getPluginImage(String pluginId, String path) {
		return getPluginImage(pluginId, path, -1, -1);
	}

	/** As above, scaled to width by height when both are positive. */
	public static Image getPluginImage(String pluginId, String path, int width, int height) {
		if (path == null)
			return null;
		String key = pluginId + path + "@" + width + "x" + height;
		if (!images.containsKey(key))
			images.put(key, load(pluginId, path, width, height));
		return images.get(key);
	}

	private static Image load(String pluginId, String path, int width, int height) {
		ClassLoader loader = Application.getLoader(pluginId);
		try (InputStream in = loader == null ? null : loader.getResourceAsStream(path)) {
			if (in == null)
				return null;
			ImageData data = new ImageData(in);
			return new Image(Display.getDefault(), width > 0 && height > 0 ? data.scaledTo(width, height) : data);
		} catch (IOException e) {
			return null;
		}
	}
}
