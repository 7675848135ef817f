/*
 * Tests the mouse plug-in's preference page and scheme model: the schemes declared in plugin.xml,
 * the defaults the initializer stores, and edits made through the page's widgets. TestHost finds
 * the widgets by type, label, text or image. The scheme table test is the only one with an order,
 * so JUnit runs it first and it sees the command table before any other test edits the custom
 * scheme. The model is read back by reflection through Host. Later tests end by cancelling the
 * dialog, restoring defaults or switching the scheme back.
 */
package org.welrano.driver.mouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.driver.mouse.Host.call;
import static org.welrano.driver.mouse.Host.type;
import static org.welrano.rcp.TestHost.button;
import static org.welrano.rcp.TestHost.find;
import static org.welrano.rcp.TestHost.openPreferences;
import static org.welrano.rcp.TestHost.select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.welrano.swt.ImageRegistry;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MousePreferencesTest {

	static Object scheme() {
		return call(type("MouseScheme"), "getScheme");
	}

	/** Each command of the scheme as its id and the names of its bits. */
	static List<String> commands() {
		List<String> commands = new ArrayList<>();
		// Each entry is the command id followed by the names of its set bits, in the enum's order,
		// such as "zoom RMB MOD3".
		for (Object command : (Object[]) call(scheme(), "getCommands")) {
			String text = (String) call(command, "getId");
			for (Object bit : type("MouseCommand$ModifierBits").getEnumConstants())
				if (((int) call(command, "getBits") & (int) call(bit, "getBits")) != 0)
					text += " " + bit;
			commands.add(text);
		}
		return commands;
	}

	static Tree commandTree(Shell shell) {
		// The command tree is told apart from other trees by having exactly two columns.
		return find(shell, Tree.class).stream().filter(t -> t.getColumnCount() == 2).findFirst().orElseThrow();
	}

	static TreeItem item(Shell shell, String name) {
		Tree tree = commandTree(shell);
		// Matches by prefix of the first column; selecting the item and firing Selection makes the
		// page show that command's controls.
		TreeItem item = Arrays.stream(tree.getItems()).filter(i -> i.getText(0).startsWith(name)).findFirst()
				.orElseThrow();
		tree.setSelection(item);
		select(tree);
		return item;
	}

	static void toggle(Button button, boolean on) {
		// setSelection alone fires no event, so Selection is sent to run the page's listener.
		button.setSelection(on);
		select(button);
	}

	static Shell openCustomScheme() {
		Shell shell = openPreferences(null).getShell();
		Combo schemes = find(shell, Combo.class).get(0);
		// Index 1 is the custom scheme, matching the order in which the scheme ids are listed.
		schemes.select(1);
		select(schemes);
		return shell;
	}

	@Test
	@Order(1)
	void schemesAndTheirCommandsComeFromPluginXml() {
		Class<?> schemes = type("MouseScheme");
		assertEquals(List.of(MouseScheme.DEFAULT_SCHEME, MouseScheme.CUSTOM_SCHEME), call(schemes, "getSchemeIds"));
		assertEquals("Standard", call(schemes, "getSchemeLabel", MouseScheme.DEFAULT_SCHEME));
		assertEquals("Custom", call(schemes, "getSchemeLabel", MouseScheme.CUSTOM_SCHEME));
		// Both schemes start from the same table, in the order the scheme returns its commands.
		List<String> table = List.of("tool LMB", "toolAlternative MOD1", "selectionReplace", "selectionAdd MOD2",
				"selectionInvert MOD1", "selectionSubtract MOD1 MOD2", "track MMB MOD3", "rotate LMB MOD3",
				"zoom RMB MOD3", "fly LMB MOD2 MOD3", "toolAlternative2 MOD2");
		for (String id : List.of(MouseScheme.DEFAULT_SCHEME, MouseScheme.CUSTOM_SCHEME)) {
			call(schemes, "setScheme", id, false);
			assertEquals(table, commands(), id);
		}
		call(schemes, "setScheme", MouseScheme.DEFAULT_SCHEME, false);
	}

	@Test
	void defaultPreferencesAreRegisteredAtStart() {
		IPreferenceStore store = (IPreferenceStore) call(call(type("Activator"), "getDefault"), "getPreferenceStore");
		assertEquals(MouseScheme.DEFAULT_SCHEME, store.getDefaultString("scheme"));
		assertTrue(store.getDefaultBoolean("zoom.RMB") && store.getDefaultBoolean("zoom.MOD3"));
		assertTrue(!store.getDefaultBoolean("zoom.LMB") && !store.getDefaultBoolean("zoom.MOD1"));
		assertEquals(16f, store.getDefaultFloat("verticalScaleFactor"));
	}

	@Test
	void pageEditsTheCustomSchemeAndKeepsWhatIsApplied() {
		Shell shell = openCustomScheme();
		TreeItem zoom = item(shell, "Zoom");
		// The mouse button toggles are the buttons that carry an image.
		List<Button> mouseButtons = find(shell, Button.class).stream().filter(b -> b.getImage() != null).toList();
		// Turning off RMB, zoom's only button, is expected to leave LMB selected, as the later
		// "zoom LMB MOD1 MOD3" confirms.
		toggle(mouseButtons.get(2), false);
		assertTrue(mouseButtons.get(0).getSelection(), "the last mouse button is kept");
		toggle(button(shell, "Ctrl"), true);
		// The text column shows the modifiers in brackets; the mouse button is shown by the image
		// in the same column.
		assertEquals("+ [Ctrl] [Alt]", zoom.getText(1));
		assertSame(ImageRegistry.getPluginImage(Host.ID, "/icons/0001_32x32.png"), zoom.getImage(1));
		// The vertical wheel factor field is found by its default text, 16.0.
		find(shell, Text.class).stream().filter(t -> t.getText().equals("16.0")).findFirst().orElseThrow().setText("8");
		select(button(shell, "Apply"));

		toggle(button(shell, "Ctrl"), false);
		// Cancel drops the Ctrl change made after Apply, so Ctrl stays in the applied binding.
		select(button(shell, "Cancel"));
		assertEquals(MouseScheme.CUSTOM_SCHEME, call(scheme(), "getId"));
		assertTrue(commands().contains("zoom LMB MOD1 MOD3"), commands().toString());
		assertEquals(8f, call(call(type("MouseScheme"), "getWheelConfig"), "getVerticalScaleFactor"));

		shell = openPreferences(null).getShell();
		// Restore Defaults puts the page back to the standard scheme and factor 16.0, which become
		// active after Apply and Close.
		select(button(shell, "Restore Defaults"));
		assertEquals(0, find(shell, Combo.class).get(0).getSelectionIndex());
		assertTrue(find(shell, Text.class).stream().anyMatch(t -> t.getText().equals("16.0")));
		select(button(shell, "Apply and Close"));
		assertEquals(MouseScheme.DEFAULT_SCHEME, call(scheme(), "getId"));
	}

	@Test
	void switchingTheSchemeClearsTheCommandBeingEdited() {
		Shell shell = openCustomScheme();
		item(shell, "Zoom");
		Combo schemes = find(shell, Combo.class).get(0);
		schemes.select(0);
		select(schemes);
		schemes.select(1);
		select(schemes);
		// Switching away and back rebuilds the tree with nothing selected, so the modifier buttons
		// stay disabled.
		assertFalse(button(shell, "Ctrl").getEnabled(), "no command is selected in the new tree");
		select(button(shell, "Cancel"));
	}

	@Test
	void eachCustomCommandKeepsItsOwnEnabledFlag() {
		Shell shell = openCustomScheme();
		item(shell, "Track");
		// Only Track is disabled and applied; every other command is expected to stay enabled.
		toggle(button(shell, "Enabled"), false);
		select(button(shell, "Apply"));
		select(button(shell, "Cancel"));
		List<String> disabled = new ArrayList<>();
		for (Object command : (Object[]) call(scheme(), "getCommands"))
			if (!(boolean) call(command, "isEnabled"))
				disabled.add((String) call(command, "getId"));
		assertEquals(List.of("track"), disabled);
		call(type("MouseScheme"), "setScheme", MouseScheme.DEFAULT_SCHEME, true);
	}
}
