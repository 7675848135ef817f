/*
 * Supplies localized text for the mouse driver's labels, where each enum constant is a key looked
 * up by its own name in one resource bundle. The bundle is loaded once, when the enum is first
 * used. If the bundle failed to load or lacks a key, the key name goes to I18Ncaf.flagText instead
 * of throwing.
 */
package org.welrano.driver.mouse;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.welrano.caf.I18Ncaf;

public enum I18N {
	WHEEL_VERTICAL_SPEED_FACTOR,
	WHEEL_HORIZONTAL_SPEED_FACTOR,
	CURRENT_MOUSE_SCHEME,
	SELECT_CUSTOM_TO_MODIFY_YOUR_MOUSE_SCHEME,
	MOUSE_BUTTONS_AND_MODIFIERS,
	ENABLED,
	MOUSE_WHEEL_APPLIES_TO_ALL_MOUSE_SCHEMES,
	_DISABLED,
	LEFT_BUTTON,
	MIDDLE_BUTTON,
	RIGHT_BUTTON,
	WHEEL,
	NONE_,
	;

	private static final ResourceBundle RESOURCE_BUNDLE;
	static {
		RESOURCE_BUNDLE = getBundle();
	}

	static ResourceBundle getBundle() {
		try {
			return ResourceBundle.getBundle("I18N", Locale.getDefault(),
					new ResourceBundle.Control() {
						@Override
						public String toBundleName(String baseName, Locale locale) {
							String bundleName = super.toBundleName(baseName, locale);
							// super.toBundleName gives a name such as I18N_de for a German locale,
							// so the lookup looks under /OSGI-INF/l10n/ instead of the package
							// root.
							return "/OSGI-INF/l10n/" + bundleName;
						}
					});
		} catch (Throwable e) {
			e.printStackTrace();
			// A null bundle makes every value call fall back to the flagged key name.
			return null;
		}
	}

	public String value() {
		if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(toString())) {
			return I18Ncaf.flagText(toString());
		}
		return RESOURCE_BUNDLE.getString(toString());
	}

	public String value(Object... args) {
		if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(toString())) {
			return I18Ncaf.flagText(toString());
		}
		return MessageFormat.format(RESOURCE_BUNDLE.getString(toString()), args);
	}
}
