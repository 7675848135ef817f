/*
 * Models one mouse-driven command as a bit mask that mixes SWT mouse-button bits with keyboard
 * modifier bits, plus an enabled flag. init records the starting mask as the default, and setBits,
 * loadFromPreferences and loadDefaults then change the live mask. Preferences hold one boolean per
 * ModifierBits constant under keys like id.NAME, plus id.enabled, so the default, load and store
 * methods must share that key scheme. The mask is rendered as text through maskToString and as a
 * 32x32 icon whose file name encodes the set buttons.
 */
package org.welrano.driver.mouse;

import org.welrano.rcp.preferences.PluginPreferences;
import org.welrano.swt.ImageRegistry;
import org.welrano.util.Version;
import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

public class MouseCommand {
	public static final int IMAGE_HEIGHT = 32;
	private String name;
	private String id;
	/**
	 * Live mask of SWT.BUTTONx and SWT.MODx bits, while defaultBits keeps the value given to init.
	 */
	private int bits;
	private int defaultBits;
	private boolean enabled;
	private boolean modifiersOnly;
	private boolean unidimensional;

	/**
	 * Must run before use, because it sets both the live mask and the default mask to the same
	 * bits.
	 */
	public void init(String name, String id, int bits, boolean enabled,
			boolean modifiersOnly, boolean unidimensional) {
		this.name = name;
		this.id = id;
		this.bits = bits;
		this.defaultBits = bits;
		this.enabled = enabled;
		this.modifiersOnly = modifiersOnly;
		this.unidimensional = unidimensional;
	}

	/**
	 * Preference key for one bit: an id of "zoom" with MOD1 gives "zoom.MOD1".
	 */
	public String getKey(ModifierBits bits) {
		return id + "." + bits.name();
	}

	public int getBits() {
		return bits;
	}

	public void setBits(ModifierBits bits, boolean on) {
		if (on)
			this.bits |= bits.getBits();
		else
			this.bits &= ~bits.getBits();
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	/**
	 * Shows key modifiers only. An empty set becomes the NONE_ text, and commands that also need a
	 * mouse button get a "+ " prefix, as in "+ [A] [B]".
	 */
	public String getKeyMaskString() {
		String text = maskToString(bits, ModifierType.KEY);
		if (text.length() == 0)
			text = I18N.NONE_.value();
		return isModifiersOnly() ? text : ("+ " + text);
	}

	public String getKeyMaskStringWithoutNone() {
		String text = maskToString(bits, ModifierType.KEY);
		return isModifiersOnly() || text.length() == 0 ? text : ("+ " + text);
	}

	public String getKeyMaskString(String separator) {
		return maskToString(bits, ModifierType.KEY, "", "", separator);
	}

	@Override
	public String toString() {
		return "MouseCommand(" + id + ")[ "
				+ maskToString(bits, ModifierType.BUTTON) + " ] [ "
				+ maskToString(bits, ModifierType.KEY) + " ]";
	}

	private static String maskToString(int bitMask, ModifierType type) {
		return maskToString(bitMask, type, "[", "]", " ");
	}

	/**
	 * Walks ModifierBits in declaration order and keeps the bits of the given type that are set.
	 * It wraps each text in prefix and suffix and joins the pieces with separator, so LMB|MOD1
	 * with type KEY yields only the MOD1 text.
	 */
	public static String maskToString(int bitMask, ModifierType type,
			String prefix, String suffix, String separator) {
		StringBuilder sb = new StringBuilder();
		for (ModifierBits field : ModifierBits.valuesro()) {
			if (field.getType() == type && (bitMask & field.getBits()) != 0) {
				if (sb.length() > 0)
					sb.append(separator);
				sb.append(prefix);
				sb.append(field.getText());
				sb.append(suffix);
			}
		}
		return sb.toString();
	}

	public static enum ModifierType {
		BUTTON, KEY
	}

	public static enum ModifierBits {
		LMB(SWT.BUTTON1, ModifierType.BUTTON, I18N.LEFT_BUTTON.value(),
				"/icons/0001_32x32.png"), MMB(SWT.BUTTON2, ModifierType.BUTTON,
				I18N.MIDDLE_BUTTON.value(), "/icons/0010_32x32.png"), RMB(
				SWT.BUTTON3, ModifierType.BUTTON, I18N.RIGHT_BUTTON.value(),
				"/icons/0100_32x32.png"), WHEEL(SWT.BUTTON5,
				ModifierType.BUTTON, I18N.WHEEL.value(), "/icons/1000_32x32.png"),

		MOD1(SWT.MOD1, ModifierType.KEY, getText(SWT.MOD1), null), MOD2(
				SWT.MOD2, ModifierType.KEY, getText(SWT.MOD2), null), MOD3(
				SWT.MOD3, ModifierType.KEY, getText(SWT.MOD3), null), MOD4(
				SWT.MOD4, ModifierType.KEY, getText(SWT.MOD4), null);

		private int bits;
		private ModifierType type;
		private String text;
		private String image;
		/**
		 * OR of every constant's bits, filled by the static block below once all constants exist.
		 */
		private static int mask;

		private static ModifierBits[] cachedValues;
		static {
			for (ModifierBits b : ModifierBits.values()) {
				mask |= b.getBits();
			}
		}

		public static final int ALL_KEY_MODIFIERS = SWT.MOD1 | SWT.MOD2
				| SWT.MOD3 | SWT.MOD4;

		ModifierBits(int bits, ModifierType type, String text, String image) {
			this.bits = bits;
			this.type = type;
			this.text = text;
			this.image = image;
		}

		public int getBits() {
			return bits;
		}

		public ModifierType getType() {
			return type;
		}

		public String getText() {
			return text;
		}

		public Image getImage() {
			return ImageRegistry.getPluginImage(Activator.ID, image);
		}

		public static int getMask() {
			return mask;
		}

		/**
		 * Off macOS, MOD4 keeps the literal label "MOD4", which the preferences page matches in
		 * order to hide that checkbox.
		 */
		private static String getText(int modifier) {
			if (modifier == SWT.MOD4 && Version.getOS() != Version.OS.MACOSX)
				return "MOD4";
			String s = LegacyActionTools.convertAccelerator(modifier);
			return s.substring(0, s.length() - 2);
		}

		/**
		 * Caches values() so repeated loops skip the copy it makes on each call; callers share
		 * this array and must not change it.
		 */
		public static final ModifierBits[] valuesro() {
			if (cachedValues == null)
				cachedValues = ModifierBits.values();
			return cachedValues;
		}

	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isModifiersOnly() {
		return modifiersOnly;
	}

	public boolean isUnidimensional() {
		return unidimensional;
	}

	/**
	 * The digits give WHEEL, RMB, MMB and LMB in that order, so LMB|RMB gives
	 * /icons/0101_32x32.png, the same naming the per-button icons use.
	 */
	public Image getMouseImage() {
		if (isModifiersOnly())
			return null;

		String imageName = "/icons/";
		imageName += (bits & ModifierBits.WHEEL.getBits()) != 0 ? "1" : "0";
		imageName += (bits & ModifierBits.RMB.getBits()) != 0 ? "1" : "0";
		imageName += (bits & ModifierBits.MMB.getBits()) != 0 ? "1" : "0";
		imageName += (bits & ModifierBits.LMB.getBits()) != 0 ? "1" : "0";
		imageName += "_32x32.png";

		return ImageRegistry.getPluginImage(Activator.ID, imageName);
	}

	/**
	 * Defaults come from defaultBits, not the live mask, so a reset store returns to the values
	 * given to init.
	 */
	public void setDefaultPreferences() {
		for (ModifierBits field : ModifierBits.valuesro()) {
			Activator.getDefault().getPreferenceStore()
					.setDefault(getKey(field), (defaultBits & field.getBits()) != 0);
		}
		// Without a default, storing false would leave the key unset.
		Activator.getDefault().getPreferenceStore().setDefault(id + ".enabled", enabled);
	}

	public void loadFromPreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		for (ModifierBits field : ModifierBits.valuesro()) {
			String key = getKey(field);
			// A stored key wins; otherwise only this bit is reset to its default, and the other
			// bits are left as they are.
			if (store.contains(key)) {
				if (store.getBoolean(key))
					this.bits |= field.getBits();
				else
					this.bits &= ~field.getBits();
			} else {
				this.bits &= ~field.getBits();
				this.bits |= defaultBits & field.getBits();
			}
		}
		// A command with no stored flag keeps the one it was given.
		if (store.contains(id + ".enabled"))
			enabled = store.getBoolean(id + ".enabled");
	}

	/**
	 * Writes every bit, including WHEEL, which the page has no checkbox for, and then saves the
	 * plug-in's preferences.
	 */
	public void storeToPreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		for (ModifierBits field : ModifierBits.valuesro()) {
			store.setValue(getKey(field), (this.bits & field.getBits()) != 0);
		}
		store.setValue(id + ".enabled", isEnabled());
		PluginPreferences.save(Activator.getDefault());
	}

	/**
	 * Restores only the mask; the enabled flag is left unchanged.
	 */
	public void loadDefaults() {
		this.bits = defaultBits;
	}
}
