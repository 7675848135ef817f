// Stand-in for the application's framework (org.welrano.ui): a read-only combo with images.
package org.welrano.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** A read-only combo whose items carry an image; the selected item's image shows beside it. */
public class CBCombo extends Composite {
	private final Label image;
	private final Combo combo;
	private final List<Image> images = new ArrayList<>();

	public CBCombo(Composite parent, int style) {
		super(parent, SWT.NONE);
		setLayout(new RowLayout());
		image = new Label(this, SWT.NONE);
		combo = new Combo(this, SWT.READ_ONLY | SWT.DROP_DOWN);
		combo.addListener(SWT.Selection, e -> showImage());
	}

	public void add(String text, Image itemImage) {
		combo.add(text);
		images.add(itemImage);
	}

	public void select(int index) {
		combo.select(index);
		showImage();
	}

	public int getSelectionIndex() {
		return combo.getSelectionIndex();
	}

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		combo.setToolTipText(text);
	}

	public void addSelectionListener(SelectionListener listener) {
		combo.addSelectionListener(listener);
	}

	private void showImage() {
		int index = combo.getSelectionIndex();
		image.setImage(index < 0 ? null : images.get(index));
		layout();
	}
}
