/*
 * Holds the vertical and horizontal scale factors for mouse wheel scrolling, starting at 16 and 0.
 * The factors can be parsed from strings, reset to those defaults, or read from and written to the
 * plugin preference store under two keys. MouseScheme keeps the one shared instance and drives its
 * loads, stores and resets.
 */
package org.welrano.driver.mouse;

public final class WheelConfig {
		
	/**
	 * Horizontal scrolling is scaled by 0 unless configured.
	 */
	private static final float DEFAULT_VERTICAL_SCALE_FACTOR = 16;
	private static final float DEFAULT_HORIZONTAL_SCALE_FACTOR = 0;

	private static final String VERTICAL_SCALE_FACTOR_KEY = "verticalScaleFactor";
	private static final String HORIZONTAL_SCALE_FACTOR_KEY = "horizontalScaleFactor";
	
	private float verticalScaleFactor = DEFAULT_VERTICAL_SCALE_FACTOR;
	private float horizontalScaleFactor = DEFAULT_HORIZONTAL_SCALE_FACTOR;
	
	public float getVerticalScaleFactor() {
		return verticalScaleFactor;
	}

	public float getHorizontalScaleFactor() {
		return horizontalScaleFactor;
	}

	/**
	 * Each factor is parsed on its own, so a bad value resets only that one: ("8", "abc") gives
	 * vertical 8 and horizontal 0, and a null string also falls back to the default.
	 */
	public void setScaleFactors(String vertical, String horizontal) {
		try {
			verticalScaleFactor = Float.parseFloat(vertical);
		} catch (Throwable e) {
			verticalScaleFactor = DEFAULT_VERTICAL_SCALE_FACTOR;
		}
		try {
			horizontalScaleFactor = Float.parseFloat(horizontal);
		} catch (Throwable e) {
			horizontalScaleFactor = DEFAULT_HORIZONTAL_SCALE_FACTOR;
		}
	}
	
	public void loadDefaults() {
		verticalScaleFactor = DEFAULT_VERTICAL_SCALE_FACTOR;
		horizontalScaleFactor = DEFAULT_HORIZONTAL_SCALE_FACTOR;
	}

	/**
	 * Only the vertical key is checked, yet both factors are then read; when the store does not
	 * contain it, the current values are kept.
	 */
	public void loadFromPreferences() {
		if (Activator.getDefault().getPreferenceStore().contains(VERTICAL_SCALE_FACTOR_KEY)) {
			verticalScaleFactor = Activator.getDefault().getPreferenceStore().getFloat(VERTICAL_SCALE_FACTOR_KEY);
			horizontalScaleFactor = Activator.getDefault().getPreferenceStore().getFloat(HORIZONTAL_SCALE_FACTOR_KEY);
		}
	}
	
	public void storeToPreferences() {
		Activator.getDefault().getPreferenceStore().setValue(VERTICAL_SCALE_FACTOR_KEY, verticalScaleFactor);
		Activator.getDefault().getPreferenceStore().setValue(HORIZONTAL_SCALE_FACTOR_KEY, horizontalScaleFactor);
	}

	/**
	 * Static because it sets store-level defaults rather than this instance's values;
	 * MouseScheme.setDefaultPreferences calls it when preferences are initialized.
	 */
	public static void setDefaultPreferences() {
		Activator.getDefault().getPreferenceStore().setDefault(VERTICAL_SCALE_FACTOR_KEY, DEFAULT_VERTICAL_SCALE_FACTOR);
		Activator.getDefault().getPreferenceStore().setDefault(HORIZONTAL_SCALE_FACTOR_KEY, DEFAULT_HORIZONTAL_SCALE_FACTOR);
	}
}
