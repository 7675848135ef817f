// Stand-in for the application's framework (org.welrano.ui.hid): a tool of a view.
package org.welrano.ui.hid;

public interface ITool {
}
