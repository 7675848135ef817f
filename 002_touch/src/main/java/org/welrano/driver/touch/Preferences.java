/*
 * Workbench preference page for touch navigation that edits three speed factors and the mouse-pan
 * flag. They are stored in the plug-in's preference store under the keys below, which TouchDriver
 * reads as well. init replaces any factor under 0.1 with its default and reports a missing touch
 * device. On OK the stored flag is pushed into TouchDriver.
 */
package org.welrano.driver.touch;

import org.welrano.rcp.preferences.FloatFieldEditor;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preferences
 */
public class Preferences extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {
	
	static final String PF_ZOOM = "zoom";
	static final String PF_ROTATE = "rotate";
	static final String PF_TRACK = "track";
	static final String PB_MOUSE_TRACK = "mouseTrack";
	/**
	 * Default zoom factor, also used by TouchDriver when it finds a stored zoom value under 0.1.
	 */
	public static final float PF_ZOOM_DEF = 5.0f;

	/**
	 * Constructor
	 */
	public Preferences() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription(I18N.ADJUST_TOUCH_INPUT_PARAMTERS.value());
	}

	@Override
	protected void createFieldEditors() {
		
		// Each factor editor is bounded to the range 0.1 to 10, matching the 0.1 floor used when
		// defaults are filled in.
		addField(new FloatFieldEditor(PF_ZOOM, I18N.ZOOM_SPEED_FACTOR.value(), getFieldEditorParent(), 0.1f, 10f, 3));
		addField(new FloatFieldEditor(PF_ROTATE, I18N.TUMBLE_SPEED_FACTOR.value(), getFieldEditorParent(), 0.1f, 10f, 3));
		addField(new FloatFieldEditor(PF_TRACK, I18N.PAN_SPEED_FACTOR.value(), getFieldEditorParent(), 0.1f, 10f, 3));
		addField(new BooleanFieldEditor(PB_MOUSE_TRACK, I18N.USE_DRAG_FOR_PAN_DISABLES_RUBBER_BAND_SELECTION.value(), BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent()));
	}

	@Override
	public boolean performOk() {
		// Stores the editors first, then applies the stored mouse-pan choice to the driver, which
		// also toggles SelectionTool drag.
		boolean ok = super.performOk();
		TouchDriver.setMouseForTrack(getPreferenceStore().getBoolean(PB_MOUSE_TRACK));
		return ok;
	}
	
	@Override
	public void init(IWorkbench workbench) {
		// A float key that was never set reads as 0, so a fresh store gets zoom 5 and tumble and
		// pan 1 here, the same thresholds TouchDriver.getPref applies.
		if (getPreferenceStore().getFloat(PF_ZOOM) < 0.1f) {
			getPreferenceStore().setValue(PF_ZOOM, PF_ZOOM_DEF);
		}
		if (getPreferenceStore().getFloat(PF_ROTATE) < 0.1f) {
			getPreferenceStore().setValue(PF_ROTATE, 1);
		}
		if (getPreferenceStore().getFloat(PF_TRACK) < 0.1f) {
			getPreferenceStore().setValue(PF_TRACK, 1);
		}

		// The page still opens without touch hardware, showing only the error message.
		if (!Display.getDefault().getTouchEnabled()) {
			setErrorMessage(I18N.NO_TOUCH_INPUT_DEVICE_FOUND.value());
		}
	}
}
