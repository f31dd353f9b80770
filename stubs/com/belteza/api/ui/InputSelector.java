// Stand-in for the host viewer's InputSelector: the stand-in keeps no input modes.
package com.belteza.api.ui;

public final class InputSelector {

	private InputSelector() {
	}

	public static void removeInputMode(Object mode) {
	}
}
