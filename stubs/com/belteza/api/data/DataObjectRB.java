// Stand-in for the host viewer's base resource bundle of a DataObject's property labels.
package com.belteza.api.data;

import java.util.ListResourceBundle;

public class DataObjectRB extends ListResourceBundle {

	@Override
	protected Object[][] getContents() {
		return new Object[][] {{"name", "Name"}};
	}
}
