/*
 * Registers default preference values for the mouse scheme, its commands and wheel scaling, all by
 * delegating to MouseScheme.
 */
package org.welrano.driver.mouse;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	public PreferenceInitializer() {}

	@Override
	public void initializeDefaultPreferences() {
		MouseScheme.setDefaultPreferences();
	}		
	
}
