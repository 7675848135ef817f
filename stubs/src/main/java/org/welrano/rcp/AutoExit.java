// Stand-in for the application's framework (org.welrano.rcp): the idle exit. The real application
// exits after idling; this stand-in only records the time of the latest user input.
package org.welrano.rcp;

public final class AutoExit {
	private static volatile long lastInput = System.currentTimeMillis();

	private AutoExit() {}

	public static void timeStamp() {
		lastInput = System.currentTimeMillis();
	}
}
