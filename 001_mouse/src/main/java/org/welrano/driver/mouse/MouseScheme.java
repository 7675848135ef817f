package org.welrano.driver.mouse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welrano.rcp.ExtensionRegistry;
import org.welrano.swt.ImageRegistry;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.swt.graphics.Image;

/**
 * Holds the active mouse scheme in static state. Each scheme loads its commands lazily from the
 * "mouseCommand" extensions under its own id.
 */
public final class MouseScheme {

	/**
	 * Commands enumerated in the same order as the array returned by getCommands().
	 */
	public enum Command {
		TOOL,
		TOOL_ALTERNATIVE,
		SELECTION_REPLACE,
		SELECTION_ADD,
		SELECTION_INVERT,
		SELECTION_SUBTRACT,
		NAVIGATION_TRACK,
		NAVIGATION_ROTATE,
		NAVIGATION_ZOOM,
		NAVIGATION_FLY,
		TOOL_ALTERNATIVE2,
	}

	final static String DEFAULT_SCHEME = "com.procedural.cityengine";
	final static String CUSTOM_SCHEME = "com.procedural.cityengine.custom";

	private static MouseScheme currentScheme; // The currently active mouse scheme.
	private static List<String> schemeIds; // List of available scheme ids.
	private static Map<String, String> schemeLabels; // Maps a scheme id to its label.

	private static WheelConfig wheelConfig = new WheelConfig();

	private String id;
	private int index;
	private ExtensionRegistry<MouseCommand> registry;
	private MouseCommand[] commands;

	private MouseScheme(String id) {
		this.id = id;
		// The index is -1 when the id is not among the extension parents. setScheme relies on this
		// to fall back to the default scheme.
		this.index = getSchemeIds().indexOf(id);
	}

	public String getId() {
		return id;
	}

	int getIndex() {
		return index;
	}

	/**
	 * Returns an integer describing the modifier bits and mouse button that activate the given command in this mouse scheme.
	 * 
	 * @param command Any mouse command from the Commands enumeration.
	 * @return An integer made of a combination of modifier bits and mouse button bits.
	 */
	int getBits(Command command) {
		// If the registry has no entry for a name listed in getCommands, that slot is null and
		// this throws a NullPointerException.
		MouseCommand mouseCommand = getCommand(command);
		return mouseCommand.getBits();
	}

	public MouseCommand[] getCommands() {
		if (commands == null) {
			// The order of the commands array must match the order of indices in the Commands enumeration!
			commands = new MouseCommand[] { getRegistry().get("tool"),
											getRegistry().get("toolAlternative"),
											getRegistry().get("selectionReplace"),
											getRegistry().get("selectionAdd"),
											getRegistry().get("selectionInvert"),
											getRegistry().get("selectionSubtract"),
											getRegistry().get("track"),
											getRegistry().get("rotate"),
											getRegistry().get("zoom"),
											getRegistry().get("fly"),
											getRegistry().get("toolAlternative2")
			};
		}
		return commands;
	}

	/**
	 * Uses the ordinal as the array index, so adding an enum constant without adding an array
	 * entry throws ArrayIndexOutOfBoundsException.
	 */
	public MouseCommand getCommand(Command command) {
		return getCommands()[command.ordinal()];
	}

	/**
	 * Returns the list of available mouse scheme ids.
	 */
	public static List<String> getSchemeIds() {
		if (schemeIds == null) {
			// Both the list and the labels are filled before the static field is set, so a
			// non-null schemeIds always means the labels exist.
			List<String> schemeIds = new ArrayList<>();
			schemeLabels = new HashMap<>();
			ExtensionRegistry.getParentIdentifiers(Activator.ID, "mouseCommand", schemeIds, schemeLabels);		
			MouseScheme.schemeIds = schemeIds;
		}	
		return schemeIds;
	}

	public static String getSchemeLabel(String id) {
		getSchemeIds(); // Ensure the label hash map is populated!
		return schemeLabels.get(id);
	}

	public static Image getSchemeImage16x16(String id) {
		// The 32x32 icon file is requested at 16 by 16.
		return ImageRegistry.getPluginImage(Activator.ID, "/icons/" + id + "_32x32.png", 16, 16);
	}

	Map<String, MouseCommand> getRegistry() {
		if (registry == null) {
			registry = new ExtensionRegistry<MouseCommand>(Activator.ID, "mouseCommand", id) {

				@Override
				protected void configure(String id, MouseCommand command, IConfigurationElement element) {
					// ORs together every modifier bit whose attribute starts with "t" or "T". A
					// missing attribute contributes nothing.
					int modifierBits = 0;
					for (MouseCommand.ModifierBits bit : MouseCommand.ModifierBits.valuesro()) {
						modifierBits |= mask(element, bit);
					}
					// Unlike the modifier attributes, these three attributes must be present,
					// otherwise toLowerCase throws a NullPointerException.
					command.init(element.getAttribute("name"), element.getAttribute("id"), modifierBits,
							element.getAttribute("enabled").toLowerCase().startsWith("t"),
							element.getAttribute("modifierOnly").toLowerCase().startsWith("t"),
							element.getAttribute("unidimensional").toLowerCase().startsWith("t"));
					
					if (id.equals(CUSTOM_SCHEME)) {
						// Commands of the custom scheme take their settings from the preferences.
						command.loadFromPreferences();
					}
				}
				
				private int mask(IConfigurationElement element, MouseCommand.ModifierBits bit) {
					String attribute = element.getAttribute(bit.name());
					if (attribute == null) {
						return 0;
					}
					return attribute.toLowerCase().startsWith("t")? bit.getBits() : 0;
				}
			};
		}
			
		return registry.getRegistry();
	}

	boolean hasRightMouseButtonDragCommand() {
		// The test is exact equality, so a right button drag combined with any modifier does not
		// count.
		if (getBits(Command.NAVIGATION_TRACK) == MouseCommand.ModifierBits.RMB.getBits()) {
			return true;
		}
		if (getBits(Command.NAVIGATION_ROTATE) == MouseCommand.ModifierBits.RMB.getBits()) {
			return true;
		}
		if (getBits(Command.NAVIGATION_ZOOM) == MouseCommand.ModifierBits.RMB.getBits()) {
			return true;
		}
		if (getBits(Command.NAVIGATION_FLY) == MouseCommand.ModifierBits.RMB.getBits()) {
			return true;
		}
		return false;
	}

	public static MouseScheme getScheme() {
		if (currentScheme == null) {
			loadFromPreferences();
		}
		return currentScheme;
	}

	public static void setScheme(String id, boolean updatePreference) {
		// The first instance only probes whether the id is known. A fresh instance is always
		// built, which drops the cached registry and command array.
		currentScheme = new MouseScheme(id);
		if (currentScheme.index < 0) {
			id = DEFAULT_SCHEME;
		}
		currentScheme = new MouseScheme(id);
		if (updatePreference) {
			storeToPreferences();
		}
	}

	public static void setDefaultScheme() {
		// Reset the commands of the custom mouse scheme to their defaults
		setScheme(CUSTOM_SCHEME, false);
		for (MouseCommand command : getScheme().getRegistry().values()) {
			command.loadDefaults();
		}
		setScheme(DEFAULT_SCHEME, false);
		wheelConfig.loadDefaults();
	}

	public static void loadFromPreferences() {
		// An unknown or unset id falls back to DEFAULT_SCHEME inside setScheme.
		setScheme(Activator.getDefault().getPreferenceStore().getString("scheme"), false);
		if (getScheme().getId().equals(CUSTOM_SCHEME)) {
			// Ensure that all commands of the custom mouse scheme are reading their data from preferences.
			for (MouseCommand command : getScheme().getRegistry().values()) {
				command.loadFromPreferences();
			}
		}
		wheelConfig.loadFromPreferences();
	}

	public static void storeToPreferences() {
		// Only the custom scheme's commands are persisted. For other schemes only the id is
		// stored.
		Activator.getDefault().getPreferenceStore().setValue("scheme", getScheme().getId());
		if (getScheme().getId().equals(CUSTOM_SCHEME)) {
			for (MouseCommand command : getScheme().getRegistry().values()) {
				command.storeToPreferences();
			}
		}
		wheelConfig.storeToPreferences();
	}
	
	static void setDefaultPreferences() {
		Activator.getDefault().getPreferenceStore().setDefault("scheme", DEFAULT_SCHEME);
		// Defaults are registered only for the commands of the current scheme. If no scheme is
		// active yet, getScheme first loads one from the preferences.
		for (MouseCommand command : getScheme().getRegistry().values()) {
			command.setDefaultPreferences();
		}
		WheelConfig.setDefaultPreferences();
	}

	public static WheelConfig getWheelConfig() {
		return wheelConfig;
	}

}
