// Stand-in for the application's framework (org.welrano.ui.preferences): preference page helpers.
package org.welrano.ui.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public final class PreferencesUtilities {

	private PreferencesUtilities() {}

	/** A titled group with a grid layout. */
	public static Group preferenceGroup(Composite parent, String title) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayout(new GridLayout());
		return group;
	}
}
