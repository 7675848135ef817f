// Stand-in for the application's framework (org.welrano.rcp.preferences): a field editor for a
// float in a range.
package org.welrano.rcp.preferences;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits a float in [min, max], shown with the given number of decimals. An empty, unparsable or
 * out-of-range text shows an error and leaves the page invalid.
 */
public class FloatFieldEditor extends StringFieldEditor {
	private final float min;
	private final float max;
	private final int digits;

	public FloatFieldEditor(String name, String labelText, Composite parent, float min, float max, int digits) {
		super(name, labelText, parent);
		this.min = min;
		this.max = max;
		this.digits = digits;
		setErrorMessage(String.format("Enter a number from %s to %s", min, max));
	}

	private boolean showsError;

	@Override
	protected boolean checkState() {
		try {
			float value = Float.parseFloat(getTextControl().getText().trim());
			if (value >= min && value <= max) {
				// clears only its own error, so the page's other messages stay
				if (showsError)
					clearErrorMessage();
				showsError = false;
				return true;
			}
		} catch (NumberFormatException e) {
			// shown below
		}
		showErrorMessage();
		showsError = true;
		return false;
	}

	@Override
	protected void doLoad() {
		show(getPreferenceStore().getFloat(getPreferenceName()));
	}

	@Override
	protected void doLoadDefault() {
		show(getPreferenceStore().getDefaultFloat(getPreferenceName()));
	}

	private void show(float value) {
		getTextControl().setText(String.format("%." + digits + "f", value));
	}

	@Override
	protected void doStore() {
		getPreferenceStore().setValue(getPreferenceName(), Float.parseFloat(getTextControl().getText().trim()));
	}
}
