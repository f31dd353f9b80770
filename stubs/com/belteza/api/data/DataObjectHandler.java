// Stand-in for the host viewer's DataObjectHandler: keeps a tool's objects and their services.
package com.belteza.api.data;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public abstract class DataObjectHandler implements DataObjectHandlerInterface {

	protected final BundleContext context;
	protected String groupName;
	protected ImageIcon groupIcon;
	protected String name;
	protected String englishName;
	protected ImageIcon icon;
	protected final Map<DataObject, ServiceRegistration> objects = new LinkedHashMap<DataObject, ServiceRegistration>();

	public DataObjectHandler(BundleContext context) {
		this.context = context;
	}

	protected abstract void loadData(File[] files, Vec4 selectedPosition);

	@Override
	public void unload(DataObject object) {
		ServiceRegistration registration = objects.remove(object);
		if (registration != null) {
			registration.unregister();
		}
		object.close();
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
		for (DataObject object : new ArrayList<DataObject>(objects.keySet())) {
			unload(object);
		}
	}
}
