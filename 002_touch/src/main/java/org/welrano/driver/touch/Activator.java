/*
 * Keeps one plug-in instance in a static field that the constructor sets, so getDefault can build
 * one itself, after printing a warning, when it is called before the platform has created it.
 * Preference lookups fall back to a lazily created in-memory store whenever no OSGi bundle is
 * attached.
 */
package org.welrano.driver.touch;

import org.welrano.rcp.IDUtilities;
import org.welrano.rcp.Log;
import org.welrano.rcp.preferences.MemoryPreferencesStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Activator plug-in activator
 */
public class Activator extends AbstractUIPlugin {

	public static final String ID = IDUtilities.id(Activator.class);
	private static Activator plugin;
	
	public Log log = Log.get(this);
	
	public Activator() {
		setPlugin(this);
	}

	private static void setPlugin(Activator plugin) {
		Activator.plugin = plugin;
	}

	/**
	 * Callers such as the preference page and the touch driver always get an instance here, even
	 * outside a running platform.
	 */
	public static Activator getDefault() {
		if (plugin == null) {
			System.err.println(Activator.class.getName()+".getDefault called before plugin initialization.");
			setPlugin(new Activator());
		}
		return plugin;
	}
	
	private IPreferenceStore memoryStore;

	@Override
	public IPreferenceStore getPreferenceStore() {
		// Without an OSGi bundle, the plug-in keeps one in-memory store that every call returns.
		if (getBundle() == null) {
			if (memoryStore == null)
				memoryStore = new MemoryPreferencesStore();
			return memoryStore;
		}
		return super.getPreferenceStore();
	}

}
