/*
 * Lets the user pick a mouse scheme, edit the commands of the custom scheme and set wheel speed
 * factors. createContents builds a scheme combo, a two-column tree of the current scheme's
 * commands, a group of checkboxes for the selected command, and the wheel text fields. The tree
 * selection listener copies the selected MouseCommand into the checkboxes and records its row in
 * currentItem, and the checkbox listeners write back into that command and refresh its row. Edits
 * live in the MouseScheme objects until performApply stores them, and performCancel reloads them
 * from preferences.
 */
package org.welrano.driver.mouse;

import java.util.HashMap;

import org.welrano.driver.mouse.MouseCommand.ModifierBits;
import org.welrano.driver.mouse.MouseCommand.ModifierType;
import org.welrano.ui.CBCombo;
import org.welrano.ui.DefaultSelectionListener;
import org.welrano.ui.Managed;
import org.welrano.ui.preferences.PreferencesUtilities;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MousePreferencesPage extends PreferencePage implements
		IWorkbenchPreferencePage {
	final Managed<CBCombo> schemesUI = new Managed<CBCombo>();
	final Managed<Tree> mouseCommandsUI = new Managed<Tree>();
	final HashMap<ModifierBits, Button> modifierButtons = new HashMap<ModifierBits, Button>();
	final Managed<Button> enabledButton = new Managed<Button>();
	/**
	 * Tree row whose MouseCommand the checkboxes edit; it is null while nothing is selected, and
	 * every checkbox listener then returns early.
	 */
	TreeItem currentItem;
	/**
	 * Kept so other handlers can call it with a null event, which resyncs the checkboxes with the
	 * tree after a rebuild.
	 */
	DefaultSelectionListener selectionListener;

	Group schemeGroup;
	Group navigationGroup;
	Group wheelGroup;
	final Managed<Text> wheelVSpeed = new Managed<Text>();
	final Managed<Text> wheelHSpeed = new Managed<Text>();

	@Override
	protected Control createContents(Composite parent) {
		schemeGroup = PreferencesUtilities.preferenceGroup(parent,
				I18N.CURRENT_MOUSE_SCHEME.value());
		schemeGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		schemesUI.set(new CBCombo(schemeGroup, SWT.DEFAULT));
		for (String id : MouseScheme.getSchemeIds())
			schemesUI.get().add(MouseScheme.getSchemeLabel(id),
					MouseScheme.getSchemeImage16x16(id));

		schemesUI.get().select(MouseScheme.getScheme().getIndex());
		schemesUI.get().setToolTipText(
				I18N.SELECT_CUSTOM_TO_MODIFY_YOUR_MOUSE_SCHEME.value());
		schemesUI.get().addSelectionListener(
				new DefaultSelectionListener() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The combo was filled in getSchemeIds order, so the selection index maps
						// straight to a scheme id.
						MouseScheme.setScheme(
								MouseScheme.getSchemeIds().get(
										schemesUI.get().getSelectionIndex()),
								false);
						updateTree();
						// The rebuilt tree has no selection, so the controls are disabled and
						// currentItem is cleared.
						selectionListener.widgetSelected(null);
					}
				});
		mouseCommandsUI.set(new Tree(parent, SWT.BORDER | SWT.V_SCROLL));
		mouseCommandsUI.get().setLayoutData(
				new GridData(GridData.FILL_HORIZONTAL));
		// Rows must be tall enough for the 32-pixel mouse images in column 1, with 2 pixels to
		// spare.
		mouseCommandsUI.addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {
				event.height = Math.max(event.height,
						MouseCommand.IMAGE_HEIGHT + 2);
			}
		});
		new TreeColumn(mouseCommandsUI.get(), SWT.LEFT).setWidth(250);
		new TreeColumn(mouseCommandsUI.get(), SWT.LEFT).setWidth(250);

		navigationGroup = PreferencesUtilities.preferenceGroup(parent,
				I18N.MOUSE_BUTTONS_AND_MODIFIERS.value());
		navigationGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite hbox = new Composite(navigationGroup, SWT.NONE);
		hbox.setLayout(new RowLayout());
		hbox.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
				| GridData.VERTICAL_ALIGN_FILL));

		enabledButton.set(new Button(hbox, SWT.CHECK));
		enabledButton.get().setText(I18N.ENABLED.value());
		// Stays disabled until a command is selected in the tree.
		enabledButton.get().setEnabled(false);
		enabledButton.addSelectionListener(new DefaultSelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currentItem == null)
					return;

				((MouseCommand) currentItem.getData())
						.setEnabled(enabledButton.get().getSelection());
				updateTreeItem(currentItem);
			}
		});

		Composite hboxButtons = new Composite(navigationGroup, SWT.NONE);
		hboxButtons.setLayout(new RowLayout());
		hboxButtons.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true,
				false, 2, 1));
		Composite hboxKeys = new Composite(navigationGroup, SWT.NONE);
		hboxKeys.setLayout(new RowLayout());
		hboxKeys.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false,
				2, 1));

		for (final ModifierBits button : ModifierBits.valuesro()) {
			// the wheel gets no toggle button
			if (button == ModifierBits.WHEEL)
				continue;
			Managed<Button> buttonUI = new Managed<Button>();
			if (button.getType() == ModifierType.KEY) {
				buttonUI.set(new Button(hboxKeys, SWT.CHECK));
				buttonUI.get().setText(button.getText());
				// The MOD4 label is the literal "MOD4" only off macOS, so this hides the box on
				// those platforms.
				if (button.getText().equals("MOD4"))
					buttonUI.get().setVisible(false);
			} else {
				buttonUI.set(new Button(hboxButtons, SWT.CHECK));
				buttonUI.get().setImage(button.getImage());
			}
			buttonUI.get().setEnabled(false);
			modifierButtons.put(button, buttonUI.get());

			buttonUI.addSelectionListener(new DefaultSelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (currentItem == null)
						return;

					MouseCommand mouseCommand = (MouseCommand) currentItem.getData();

					// Finds whether any mouse-button checkbox is still ticked after this click.
					boolean hasMouseButton = false;
					for (ModifierBits bit : ModifierBits.valuesro()) {
						Button b = modifierButtons.get(bit);
						if (b != null && bit.getType() == ModifierType.BUTTON
								&& b.getSelection())
							hasMouseButton = true;
					}

					// A command that needs a mouse button may not lose its last one. If RMB was
					// the only ticked button and the user unticks it, LMB is ticked instead.
					if (!mouseCommand.isModifiersOnly() && !hasMouseButton) {
						modifierButtons.get(ModifierBits.LMB).setSelection(true);
					}

					// Copies every checkbox into the mask, so the whole command matches the boxes
					// rather than only the clicked bit.
					for (ModifierBits bit : ModifierBits.valuesro()) {
						// bits without a button (the wheel) are left unchanged
						if (modifierButtons.get(bit) == null) {
							continue;
						}
						mouseCommand.setBits(bit, modifierButtons.get(bit)
								.getSelection());
					}
					updateTreeItem(currentItem);
				}
			});
		}

		mouseCommandsUI.addSelectionListener(selectionListener = new DefaultSelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] items = mouseCommandsUI.get().getSelection();
				if (items.length > 0) {
					MouseCommand mouseCommand = (MouseCommand) items[0].getData();

					// A modifiers-only command can be neither disabled nor given mouse buttons, so
					// those controls stay off while its key boxes are enabled.
					enabledButton.get().setEnabled(
							!mouseCommand.isModifiersOnly());
					enabledButton.get().setSelection(mouseCommand.isEnabled());

					for (Button button : modifierButtons.values())
						button.setEnabled(true);

					modifierButtons.get(ModifierBits.LMB).setEnabled(
							!mouseCommand.isModifiersOnly());
					modifierButtons.get(ModifierBits.MMB).setEnabled(
							!mouseCommand.isModifiersOnly());
					modifierButtons.get(ModifierBits.RMB).setEnabled(
							!mouseCommand.isModifiersOnly());

					// WHEEL has no checkbox and is skipped, so its bit is visible only through the
					// row's image.
					for (ModifierBits bits : ModifierBits.valuesro()) {
						Button button = modifierButtons.get(bits);
						if (button != null)
							button.setSelection((mouseCommand.getBits() & bits
									.getBits()) != 0);
					}
					currentItem = items[0];
					// The group title names the command being edited, and is blanked when nothing
					// is selected.
					navigationGroup.setText(mouseCommand.getName());
				} else {
					enabledButton.get().setEnabled(false);
					for (Button button : modifierButtons.values())
						button.setEnabled(false);
					currentItem = null;
					navigationGroup.setText("");
				}
			}
		});

		wheelGroup = PreferencesUtilities.preferenceGroup(parent,
				I18N.MOUSE_WHEEL_APPLIES_TO_ALL_MOUSE_SCHEMES.value());
		wheelGroup.setLayout(new GridLayout(2, false));
		wheelGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(wheelGroup, SWT.NONE).setText(I18N.WHEEL_VERTICAL_SPEED_FACTOR
				.value());
		wheelVSpeed.set(new Text(wheelGroup, SWT.BORDER));
		wheelVSpeed.get().setLayoutData(
				new GridData(SWT.FILL, SWT.DEFAULT, true, false));
		wheelVSpeed.get().setText(
				Float.toString(MouseScheme.getWheelConfig().getVerticalScaleFactor()));

		new Label(wheelGroup, SWT.NONE).setText(I18N.WHEEL_HORIZONTAL_SPEED_FACTOR
				.value());
		wheelHSpeed.set(new Text(wheelGroup, SWT.BORDER));
		wheelHSpeed.get().setLayoutData(
				new GridData(SWT.FILL, SWT.DEFAULT, true, false));
		wheelHSpeed.get().setText(
				Float.toString(MouseScheme.getWheelConfig().getHorizontalScaleFactor()));

		updateTree();
		return parent;
	}

	@Override
	public boolean performCancel() {
		// Drops the unsaved edits held in MouseScheme, then rebuilds the tree and clears the
		// checkbox state to match.
		MouseScheme.loadFromPreferences();
		updateTree();
		selectionListener.widgetSelected(null);
		return true;
	}

	@Override
	public boolean performOk() {
		performApply();
		return true;
	}

	@Override
	protected void performApply() {
		// The wheel factors go to the shared wheel config, which the page labels as applying to
		// all schemes.
		MouseScheme.getWheelConfig().setScaleFactors(wheelVSpeed.get().getText(),
				wheelHSpeed.get().getText());
		MouseScheme.storeToPreferences();
	}

	@Override
	protected void performDefaults() {
		// After the reset, the combo, tree, checkboxes and wheel fields are each refreshed from
		// MouseScheme, since nothing else syncs them.
		MouseScheme.setDefaultScheme();
		schemesUI.get().select(MouseScheme.getScheme().getIndex());
		updateTree();
		selectionListener.widgetSelected(null);
		wheelVSpeed.get().setText(
				Float.toString(MouseScheme.getWheelConfig().getVerticalScaleFactor()));
		wheelHSpeed.get().setText(
				Float.toString(MouseScheme.getWheelConfig().getHorizontalScaleFactor()));
	}

	public void init(IWorkbench workbench) {
		// The page's own data lives in MouseScheme; the store set here belongs to the
		// org.welrano.ui plug-in, not to this package's Activator.
		setPreferenceStore(org.welrano.ui.Activator.getDefault().getPreferenceStore());
	}

	void updateTree() {
		// Checkboxes are shown only for the custom scheme, so the other schemes are read-only on
		// this page.
		navigationGroup.setVisible(MouseScheme.getScheme().getId()
				.equals(MouseScheme.CUSTOM_SCHEME));
		// Removes the old rows. Callers then run selectionListener with null so that currentItem
		// no longer refers to a removed row.
		mouseCommandsUI.get().removeAll();
		for (MouseCommand command : MouseScheme.getScheme().getRegistry().values()) {
			TreeItem item = new TreeItem(mouseCommandsUI.get(), SWT.NONE);
			item.setData(command);
			updateTreeItem(item);
		}
	}

	/**
	 * Column 0 shows the name, with the disabled text appended when the command is off. Column 1
	 * shows the key text and the button image, which is null for modifiers-only commands.
	 */
	void updateTreeItem(TreeItem item) {
		MouseCommand mouseCommand = (MouseCommand) item.getData();
		item.setText(0, mouseCommand.isEnabled() ? mouseCommand.getName()
				: mouseCommand.getName() + I18N._DISABLED.value());
		item.setText(1, mouseCommand.getKeyMaskString());
		item.setImage(1, mouseCommand.getMouseImage());
	}
}
