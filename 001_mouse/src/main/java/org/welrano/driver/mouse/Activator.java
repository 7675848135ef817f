package org.welrano.driver.mouse;

import org.welrano.rcp.IDUtilities;
import org.welrano.rcp.Log;
import org.welrano.rcp.preferences.MemoryPreferencesStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String ID = IDUtilities.id(Activator.class);

	// The shared instance
	private static Activator plugin;

	public Log log = Log.get(this);

	/**
	 * The constructor
	 */
	public Activator() {
		setPlugin(this);
	}

	private static void setPlugin(Activator plugin) {
		Activator.plugin = plugin;
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		if (plugin == null) {
			System.err.println(Activator.class.getName()
					+ ".getDefault called before plugin initialization.");
			setPlugin(new Activator());
		}
		return plugin;
	}

	private IPreferenceStore memoryStore;

	@Override
	public IPreferenceStore getPreferenceStore() {
		// Without an OSGi bundle there is no plug-in store, so the plug-in keeps one in-memory
		// store that every call returns.
		if (getBundle() == null) {
			if (memoryStore == null)
				memoryStore = new MemoryPreferencesStore();
			return memoryStore;
		}
		return super.getPreferenceStore();
	}
}
