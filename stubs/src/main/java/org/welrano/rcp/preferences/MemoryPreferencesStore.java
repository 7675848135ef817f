// Stand-in for the application's framework (org.welrano.rcp.preferences): a preference store
// kept in memory only.
package org.welrano.rcp.preferences;

import org.eclipse.jface.preference.PreferenceStore;

/** JFace's PreferenceStore with no file. */
public class MemoryPreferencesStore extends PreferenceStore {

    /** Nothing to write: the values live in memory only. */
    @Override
    public void save() {
    }
}
