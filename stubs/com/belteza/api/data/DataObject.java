// Stand-in for the host viewer's DataObject: the base of every object the viewer shows, with its
// transform, history, listeners and property sheet.
package com.belteza.api.data;

import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.jogamp.opengl.GL2;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.propertysheet.PropertySheet;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.osgi.framework.BundleContext;

public abstract class DataObject {

	/** The host's selection; the first one is the object whose sheet is being edited. */
	protected static List<DataObject> selectedObjects = new ArrayList<DataObject>();

	protected String name = "";
	protected final PropertySheetPanel sheet = new PropertySheetPanel();
	protected boolean posEditable;

	private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
	private final List<DBNode> history = new ArrayList<DBNode>();
	private Vec4 location = Vec4.ZERO;
	private Quaternion rotation = Quaternion.IDENTITY;
	private boolean enabled = false;
	private boolean correctForEarth = false;
	private boolean historyTracking = false;

	/** Sets its fields only: the subclass's own fields are not set yet. */
	public DataObject(BundleContext context, ImageIcon icon, boolean posEditable, boolean rotationEditable,
			boolean scaleEditable, boolean deletable) {
		this.posEditable = posEditable;
		sheet.setMode(PropertySheet.VIEW_AS_CATEGORIES);
	}

	/** Host side: sets the selection. */
	public static void setSelectedObjects(List<DataObject> objects) {
		selectedObjects = objects;
	}

	public abstract double getDiameter();

	public abstract void export(OutputWriter writer);

	public Vec4 getLocationAsVec4() {
		return location;
	}

	public void setLocationAsVec4(Vec4 location) {
		this.location = location;
	}

	public Quaternion getRotationQuaternion() {
		return rotation;
	}

	public void setRotationQuaternion(Quaternion rotation) {
		this.rotation = rotation;
	}

	/** The view's arcball is not stood in for, so the offset goes nowhere. */
	public void setArcballOffset(Vec4 offset) {
	}

	public boolean getCorrectForEarth() {
		return correctForEarth;
	}

	public void setCorrectForEarth(boolean correctForEarth) {
		this.correctForEarth = correctForEarth;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isPositionEditable() {
		return posEditable;
	}

	public void enableHistoryTracking(boolean enable) {
		historyTracking = enable;
	}

	/** While tracking is on, keeps the object's present state in its history. */
	public void historySnapshot() {
		if (historyTracking) {
			history.add(toDBNode());
		}
	}

	/** Host side: the snapshots taken so far. */
	public List<DBNode> getHistory() {
		return history;
	}

	/** True when this is the object being edited, so a change goes once to the other selected ones. */
	public boolean getNotifySelectedPeers() {
		return !selectedObjects.isEmpty() && selectedObjects.get(0) == this;
	}

	/** Host side. */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(listener);
	}

	public void firePropertyChanged() {
		listeners.firePropertyChange("object", null, this);
	}

	public void updatePropertySheet() {
		sheet.readFromObject(this);
	}

	public JPanel getEditor() {
		JPanel editor = new JPanel(new BorderLayout());
		editor.add(sheet);
		return editor;
	}

	public void populateBeanInfo(BaseBeanInfo info) {
		info.addProperty("name");
	}

	/** Centres the camera on the object, its eye along the view direction at twice the diameter. */
	public void goTo() {
		RenderSettings.Camera camera = RenderSettings.camera;
		Vec4 direction = camera.center.subtract3(camera.eye).normalize3();
		camera.center = getLocationAsVec4();
		camera.eye = camera.center.subtract3(direction.multiply3(2d * getDiameter()));
	}

	public DBNode toDBNode() {
		DBNode node = new DBNode();
		node.setProperty("Name", name);
		node.setProperty("LocationX", "" + location.x);
		node.setProperty("LocationY", "" + location.y);
		node.setProperty("LocationZ", "" + location.z);
		node.setProperty("RotationX", "" + rotation.x);
		node.setProperty("RotationY", "" + rotation.y);
		node.setProperty("RotationZ", "" + rotation.z);
		node.setProperty("RotationW", "" + rotation.w);
		return node;
	}

	public void fromDBNode(DBNode node) {
		setName(node.getProperty("Name"));
		setLocationAsVec4(new Vec4(value(node, "LocationX"), value(node, "LocationY"), value(node, "LocationZ")));
		setRotationQuaternion(new Quaternion(value(node, "RotationX"), value(node, "RotationY"),
				value(node, "RotationZ"), value(node, "RotationW")));
	}

	private static double value(DBNode node, String key) {
		return Double.parseDouble(node.getProperty(key));
	}

	public void preRender(GL2 gl) {
	}

	public void postRender(GL2 gl) {
	}

	public void close() {
	}
}
