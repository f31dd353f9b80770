// Stand-in for the host viewer's tool interface: what the host calls on a tool.
package com.belteza.api.data;

import com.belteza.api.data.management.DBNode;

public interface DataObjectHandlerInterface {

	DataObject createObjectDBNode(DBNode node);

	boolean supports(DataObject object);

	void unload(DataObject object);

	boolean isWorldWindOnly();

	void open();

	void close();
}
