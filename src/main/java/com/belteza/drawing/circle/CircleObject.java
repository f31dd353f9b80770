/*
 * Circle data object placed interactively. While adding, each render moves the centre to the
 * cursor and re-fits the circle's plane until the first click. After that, render sets the radius
 * from where the eye-to-cursor ray meets that plane, and the second click ends adding. Drawing
 * translates to the centre relative to the eye point, applies the stored rotation and emits a
 * 301-vertex outline or filled fan in the local XY plane. Setters take a history snapshot and copy
 * the value to other selected circles. toDBNode and fromDBNode persist colour, width, radius and
 * fill.
 */
package com.belteza.drawing.circle;

import com.jogamp.opengl.GL2;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.beans.ExtendedPropertyDescriptor;
import com.l2fprod.common.beans.BeanBinder;
import com.belteza.api.Language;
import com.belteza.api.BeltezaUtils;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.OutputWriter;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.BeltezaColourPropertyEditor;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.drawing.Activator;
import com.belteza.drawing.DrawingRenderable;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Line;
import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Plane;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.osgi.framework.BundleContext;

/**
 * Circle drawing object. The circle is placed with a first click and its
 * radius is set with a second click.
 */
public class CircleObject extends DataObject implements DrawingRenderable {

	private Color colour = Color.green;
	private boolean adding = false;
	private double lineWidth = 2;
	private double radius = 0.01;
	/**
	 * 0 means the centre follows the cursor, 1 means the radius follows it, and 2 ends adding.
	 */
	private int clickCount = 0;
	private boolean filled = false;
	/**
	 * Set by calculateRotation; stays null if that method throws before assigning it, in which
	 * case the radius uses the plain cursor distance.
	 */
	private Plane plane = null;
	
	public CircleObject(BundleContext context, String name) {
		super(context, new ImageIcon(CircleObject.class.getClassLoader().getResource("icons/drawing_circle.png")), true, true, true, true);
		this.name = name;

		// Configure the object
		setLocationAsVec4(LocationHelper.getCenterPositionAsVector());
		adding = true;
		setArcballOffset(new Vec4(Double.MAX_VALUE, 0, 0));
		
		// Binds the property sheet to this object using the descriptors declared in
		// CircleBeanInfo.
		new BeanBinder(this, sheet, new CircleBeanInfo());
	}
	
	/**
	 * Fits a plane to point-cloud points selected in a small volume around the cursor, or uses a
	 * camera-facing plane when too few are found, then stores a matching rotation.
	 */
	private void calculateRotation() {
		Matrix m = Matrix.IDENTITY;

		try {
			// Select points in a radius to compute a plane
			XStreamEngineBridge.INSTANCE.clearSelectedPoints();
	
			Vec4 pos = LocationHelper.getCursorPositionAsVector();
			double[] vals = new double[4];
			vals[0] = pos.x;
			vals[1] = pos.y;
			vals[2] = pos.z;
			vals[3] = 0.25;
	
			XStreamEngineBridge.INSTANCE.selectPointsByVolume(vals, 4, false,false);
			int count = (int)XStreamEngineBridge.INSTANCE.getSelectedPointsCount();
	
			// Check if we have enough points to create a plane
			if (count > 2) {
				double[] positions = new double[count * 3];
				byte[] colours = new byte[count * 5];
				float[] gaussian = new float[count * 56];
				XStreamEngineBridge.INSTANCE.getSelectedPoints(positions, colours, gaussian, 0L, count);
				
				// Convert point data to vec4s
				List<Vec4> points = new ArrayList<Vec4>();
				for (int i = 0; i < count; i++) {
					// Positions are packed x,y,z per point; for example, point i=2 reads indices
					// 6, 7 and 8.
					points.add(new Vec4(positions[(i * 3) + 0], positions[(i * 3) + 1], positions[(i * 3) + 2]));
				}
				// Calculate the plane
				plane = BeltezaUtils.computePlane(points);
				
				// Use the information to calculate a rotation matrix
				Vec4 normal = plane.getNormal();
				Vec4 up = RenderSettings.camera.getRotateUpVector();
				Vec4 axis = normal.cross3(up);
				Angle angle = normal.angleBetween3(up);
				// Rotates about the axis perpendicular to both the plane normal and the camera's
				// up vector, by the angle between those two vectors.
				m = Matrix.fromAxisAngle(angle, axis);
				
			} else {
				// Create a plane facing the camera at the cursor
				Vec4 p1 = LocationHelper.getCursorPositionAsVector();
				Vec4 up = RenderSettings.camera.up;
				Vec4 forward = RenderSettings.camera.center.subtract3(RenderSettings.camera.eye);
				// The plane through the cursor is spanned by the camera's up and right directions,
				// so it faces the viewer.
				Vec4 right = up.cross3(forward);
				Vec4 p2 = p1.add3(up);
				Vec4 p3 = p1.add3(right);
				
				plane = Plane.fromPoints(p1, p2, p3);
				
				// Set the object rotation to match the camera
				m = Matrix.fromModelLookAt(RenderSettings.camera.center, RenderSettings.camera.eye, RenderSettings.camera.up);
			}
	
			// Clear the selected points
			XStreamEngineBridge.INSTANCE.clearSelectedPoints();
		} catch (Exception e) {}

		// Any exception above is swallowed, so this still applies m as last assigned: identity if
		// nothing was computed.
		setRotationQuaternion(Quaternion.fromMatrix(m));
	}
	
	public static String getXMLTag() {
		// Written as the node tag by toDBNode and matched by CircleTool.createObjectDBNode.
		return "DrawingCircle";
	}
	
	@Override
	public void export(OutputWriter writer) {
		
	}
	
	@Override
	public void goTo() {
    	// While being placed, the object has no settled location to navigate to.
    	if (!isAdding())
    		super.goTo();
	}
	
	public boolean getFilled() {
		return filled;
	}
	
	public void setFilled(boolean filled) {
		// History is snapshotted before the change so undo restores the old value; the other
		// setters follow the same order.
		historySnapshot();
		this.filled = filled;
		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				// The equality check keeps the object from re-applying the value to itself.
				if (!object.equals(this) && object instanceof CircleObject ) {
					((CircleObject)object).setFilled(filled);
				}
			}
		}
	}	
	
	public Color getColour() {
		return colour;
	}
	
	public boolean isAdding() {
		return adding;
	}
	
	public double getLineWidth(){
		return lineWidth;
	}
	
	public void setLineWidth (double width) {
		historySnapshot();
		lineWidth = width;
		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this) && object instanceof CircleObject ) {
					((CircleObject)object).setLineWidth(width);
				}
			}
		}
	}

	public double getDiameter() {
		return radius * 2d;
	}
	
	public double getRadius() {
		return radius;
	}
	
	public void setRadius(double radius) {
		historySnapshot();
		this.radius = radius;
		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this) && object instanceof CircleObject ) {
					((CircleObject)object).setRadius(radius);
				}
			}
		}
	}
	
	public void setColour(Color colour) {
		// A null colour changes nothing and takes no snapshot; the sheet is refreshed so it shows
		// the current colour again.
		if (colour != null) {
			historySnapshot();
			this.colour = colour;
			if (getNotifySelectedPeers()) {
				for (DataObject object : selectedObjects) {
					if (!object.equals(this) && object instanceof CircleObject ) {
						((CircleObject)object).setColour(colour);
					}
				}
			}
		} else {
			// Force the sheet to update with the last value
			updatePropertySheet();
		}
	}
	
	@Override
	public boolean getPicked() {
		return false;
	}

	/**
	 * Returns true once placement has ended. The first click returns false and stops the centre
	 * following the cursor. The second sets adding to false, enables position editing and returns
	 * true.
	 */
	public boolean click() {
		clickCount++;
		// Clears the offset set in the constructor once the centre is fixed.
		setArcballOffset(Vec4.ZERO);
		
		if (clickCount == 2) {
			adding = false;
			posEditable = true;
		}

		return !adding;
	}

	@Override
	public void render(GL2 gl, Vec4 eyePoint, boolean pick) {
		preRender(gl);

		if (isEnabled()) {
			if (adding) {
				// Position editing stays off for the whole placement phase.
				posEditable = false;
				if (clickCount == 0) {
					
					setLocationAsVec4(LocationHelper.getCursorPositionAsVector());
					calculateRotation();
				} else {
					
					if (plane != null) {
						// The plane to scan against
						Line l = new Line(eyePoint, LocationHelper.getCursorPositionAsVector().subtract3(eyePoint));
						Vec4 intersect = plane.intersect(l);					
						// Measuring to the ray-plane intersection keeps the radius in the circle's
						// own plane rather than at the depth of whatever lies under the cursor.
						radius = intersect.distanceTo3(getLocationAsVec4());
					} else {
						radius = LocationHelper.getCursorPositionAsVector().distanceTo3(getLocationAsVec4());
					}
				}
			}
			try {
				// Offset from the eye point
				gl.glMatrixMode(GL2.GL_MODELVIEW);
				gl.glPushMatrix();
				// Geometry is drawn relative to the eye point, so the translation is the centre
				// minus the eye.
				Vec4 offset = getLocationAsVec4().subtract3(eyePoint);
				gl.glTranslated(offset.x, offset.y, offset.z);

				// Apply the current rotation
				Quaternion q = getRotationQuaternion();
				gl.glRotated(q.getAngle().degrees, q.getAxis().x, q.getAxis().y, q.getAxis().z);

				// Draw the circle
				gl.glLineWidth(RenderSettings.getLineWidth((float) lineWidth));

				if (filled)
					gl.glBegin(GL2.GL_TRIANGLE_FAN);
				else
					gl.glBegin(GL2.GL_LINE_LOOP);
				gl.glColor3ub((byte)colour.getRed(), (byte)colour.getGreen(), (byte)colour.getBlue());
				
				double r = getRadius();		
				
				// i runs from 0 to 300 inclusive, so the last vertex repeats the first at angle
				// 2π. For example, i=75 gives angle π/2 and vertex (0, r). In fan mode, the first
				// perimeter vertex acts as the hub, which still covers the disc.
				for (int i = 0; i <= 300; i++) {
					double angle = 2*Math.PI*i/300;
					double x = r*Math.cos(angle);
					double y = r*Math.sin(angle);
					gl.glVertex2d(x, y);
				}
				gl.glEnd();
			} finally {
				// Restores white and pops the pushed matrix even if drawing throws.
				gl.glColor3f(1f, 1f, 1f);
				gl.glPopMatrix();
			}
			
		}
		
		postRender(gl);
	}
	
	@Override
	public DBNode toDBNode() {
		DBNode node = super.toDBNode();
		node.setTagID(getXMLTag());
		
		// Colour is stored as its packed RGB integer and the rest as their string forms.
		node.setProperty("Colour", "" + colour.getRGB());
		node.setProperty("LineWidth", "" + lineWidth);
		node.setProperty("Radius", "" + radius);
		node.setProperty("Filled", "" + filled);
		
		return node;
	}
	
	@Override
	public void fromDBNode(DBNode node) {
		super.fromDBNode(node);
		
		// A missing or malformed colour, width or radius property makes parsing throw; a missing
		// fill value reads as false.
		colour = new Color(new Integer(node.getProperty("Colour")));
		lineWidth = new Double(node.getProperty("LineWidth"));
		radius = new Double(node.getProperty("Radius"));
		filled = Boolean.parseBoolean(node.getProperty("Filled"));
		
		// A loaded circle is finished, so render no longer follows the cursor.
		adding = false;
	}
	
	@Override
	public void close() {
		super.close();
	}
	
	@Override
	public JPanel getEditor() {
		return super.getEditor();
	}

	/**
	 * This is the bean class for the circle object.
	 */
	public class CircleBeanInfo extends BaseBeanInfo {

		/**
		 * Instantiates a new circle bean info.
		 */
		public CircleBeanInfo() {
			super(CircleObject.class);

			CircleObject.this.populateBeanInfo(this);
			
			// These property names match the keys CircleObjectRB adds and the getter/setter pairs
			// on CircleObject.
			ExtendedPropertyDescriptor property = addProperty("colour");
			property.setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "advanced"));
			property.setPropertyEditorClass(BeltezaColourPropertyEditor.class);
			
			addProperty("lineWidth").setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "advanced"));	
			addProperty("radius").setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "advanced"));
			addProperty("filled").setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "advanced"));
		}
	}
}
