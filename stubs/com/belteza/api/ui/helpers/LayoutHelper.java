// Stand-in for the host viewer's LayoutHelper: the one drawing toolbar.
package com.belteza.api.ui.helpers;

import javax.swing.JToolBar;

public final class LayoutHelper {

	private static final JToolBar drawingToolbar = new JToolBar();

	private LayoutHelper() {
	}

	public static JToolBar getDrawingToolbar() {
		return drawingToolbar;
	}
}
