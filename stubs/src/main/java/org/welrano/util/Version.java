// Stand-in for the application's framework (org.welrano.util): the running platform.
package org.welrano.util;

public final class Version {
	public enum OS {
		WINDOWS, LINUX, MACOSX
	}

	private Version() {}

	public static OS getOS() {
		String name = System.getProperty("os.name").toLowerCase();
		if (name.startsWith("windows"))
			return OS.WINDOWS;
		return name.startsWith("mac") ? OS.MACOSX : OS.LINUX;
	}
}
