// Stand-in for the application's framework (org.welrano.caf): translation helpers.
package org.welrano.caf;

public final class I18Ncaf {

	private I18Ncaf() {}

	/** The key marked as untranslated, e.g. !KEY!. */
	public static String flagText(String key) {
		return "!" + key + "!";
	}
}
