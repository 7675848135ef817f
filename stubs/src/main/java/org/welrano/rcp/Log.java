// Stand-in for the application's framework (org.welrano.rcp): a log that writes to standard error.
package org.welrano.rcp;

public final class Log {
	private final String owner;

	private Log(String owner) {
		this.owner = owner;
	}

	public static Log get(Object owner) {
		return new Log(owner.getClass().getName());
	}

	/** Logs the message and stack trace without showing a dialog. */
	public void severeNoDialog(String message, Throwable e) {
		System.err.println("SEVERE [" + owner + "] " + message);
		if (e != null)
			e.printStackTrace();
	}
}
