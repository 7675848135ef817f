// Stand-in for the application's framework (org.welrano.ui): a holder of a widget.
package org.welrano.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.swt.widgets.Widget;

public class Managed<T extends Widget> {
	private T widget;

	public void set(T widget) {
		this.widget = widget;
	}

	public T get() {
		return widget;
	}

	public void addListener(int eventType, Listener listener) {
		widget.addListener(eventType, listener);
	}

	public void addSelectionListener(SelectionListener listener) {
		TypedListener typed = new TypedListener(listener);
		widget.addListener(SWT.Selection, typed);
		widget.addListener(SWT.DefaultSelection, typed);
	}
}
