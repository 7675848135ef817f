/*
 * Maps each enum constant to a translated string, looked up by the constant's own name in a
 * resource bundle that is loaded once when the enum class initializes. If loading fails, the error
 * is printed and the bundle stays null. Both value methods then return I18Ncaf.flagText of the
 * name for a null bundle or a missing key. The varargs form passes the found text through
 * MessageFormat.
 */
package org.welrano.driver.touch;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.welrano.caf.I18Ncaf;

/**
 * I18N
 */
public enum I18N {
	/**
	 * Adjust touch input parameters.
	 */
	ADJUST_TOUCH_INPUT_PARAMTERS,
	/**
	 * Zoom speed factor:
	 */
	ZOOM_SPEED_FACTOR,
	/**
	 * Tumble speed factor:
	 */
	TUMBLE_SPEED_FACTOR,
	/**
	 * Pan speed factor:
	 */
	PAN_SPEED_FACTOR,
	/**
	 * Use drag for Pan (disables rubber band selection).
	 */
	USE_DRAG_FOR_PAN_DISABLES_RUBBER_BAND_SELECTION,
	/**
	 * No touch input device found
	 */
	NO_TOUCH_INPUT_DEVICE_FOUND;

	private final static ResourceBundle RESOURCE_BUNDLE;

	static {
		RESOURCE_BUNDLE = getBundle();
	}
	static ResourceBundle getBundle() {
		try {
			return ResourceBundle.getBundle("I18N", Locale.getDefault( ), new ResourceBundle.Control( ) {
				@Override
				public String toBundleName(String baseName, Locale locale) {
					String name = super.toBundleName(baseName, locale);
					// The standard control appends the locale to the base name, so for locale
					// de_DE the lookup name becomes "/OSGI-INF/l10n/I18N_de_DE", with shorter
					// fallbacks tried the same way.
					return "/OSGI-INF/l10n/" + name;
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return translation
	 */
	public String value() {
		if (RESOURCE_BUNDLE == null ) {
			return I18Ncaf.flagText(toString());
		}
		if (RESOURCE_BUNDLE.containsKey(toString())) {
			return RESOURCE_BUNDLE.getString(toString());
		}
		return I18Ncaf.flagText(toString());
	}

	@SuppressWarnings("javadoc")
	public String value(Object ...args) {
		if (RESOURCE_BUNDLE == null ) {
			return I18Ncaf.flagText(toString());
		}
		if (RESOURCE_BUNDLE.containsKey(toString())) {
			return MessageFormat.format(RESOURCE_BUNDLE.getString(toString()), args);
		}
		return I18Ncaf.flagText(toString());
	}
}
