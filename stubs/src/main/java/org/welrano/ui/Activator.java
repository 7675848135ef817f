// Stand-in for the application's framework (org.welrano.ui): the application's UI plug-in.
package org.welrano.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.welrano.rcp.preferences.MemoryPreferencesStore;

public final class Activator {
	private static final Activator plugin = new Activator();
	private final IPreferenceStore store = new MemoryPreferencesStore();

	public static Activator getDefault() {
		return plugin;
	}

	public IPreferenceStore getPreferenceStore() {
		return store;
	}
}
