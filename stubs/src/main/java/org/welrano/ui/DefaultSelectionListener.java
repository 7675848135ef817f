// Stand-in for the application's framework (org.welrano.ui): a selection listener whose methods
// do nothing until overridden.
package org.welrano.ui;

import org.eclipse.swt.events.SelectionAdapter;

public class DefaultSelectionListener extends SelectionAdapter {
}
