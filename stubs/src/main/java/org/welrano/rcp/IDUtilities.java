// Stand-in for the application's framework (org.welrano.rcp): plug-in ids.
package org.welrano.rcp;

public final class IDUtilities {

	private IDUtilities() {}

	/**
	 * The id of the plug-in that holds the class: the Bundle-SymbolicName of the plug-in whose
	 * loader defined it, else the class's package name (the plug-ins' ids are their package names).
	 */
	public static String id(Class<?> type) {
		if (type.getClassLoader() instanceof Application.PluginLoader loader)
			return loader.id;
		return type.getPackageName();
	}
}
