// Stand-in for the application's framework (org.welrano.rcp.preferences): saving a plug-in's
// preferences.
package org.welrano.rcp.preferences;

import java.io.IOException;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.welrano.rcp.Log;

public final class PluginPreferences {

	private PluginPreferences() {}

	/** Saves the plug-in's store where it is persistent and has changes; a memory store has none. */
	public static void save(AbstractUIPlugin plugin) {
		IPreferenceStore store = plugin.getPreferenceStore();
		if (store instanceof MemoryPreferencesStore || !(store instanceof IPersistentPreferenceStore persistent)
				|| !store.needsSaving())
			return;
		try {
			persistent.save();
		} catch (IOException e) {
			Log.get(plugin).severeNoDialog("Could not save the preferences.", e);
		}
	}
}
