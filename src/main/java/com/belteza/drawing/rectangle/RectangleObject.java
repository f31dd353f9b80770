/*
 * Models a 3D rectangle with three DrawingNode corners, placed by three clicks and drawn with
 * OpenGL as a quad. While the rectangle is being added, render moves the corners that are not yet
 * fixed to the cursor, and click fixes them one at a time. The third click ends adding, squares
 * the corner and derives the rotation. Every corner move runs calculateP3 through the shared
 * listener, which keeps p2–p3 at right angles to p1–p2. The fourth corner is never stored and is
 * computed at draw time. The location and rotation setters move the three corners about the
 * centre, and toDBNode/fromDBNode save and restore colour, width, fill and the corner coordinates.
 */
package com.belteza.drawing.rectangle;

import com.jogamp.opengl.GL2;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.beans.ExtendedPropertyDescriptor;
import com.l2fprod.common.beans.BeanBinder;
import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.OutputWriter;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.ui.BeltezaColourPropertyEditor;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.drawing.Activator;
import com.belteza.drawing.DrawingNode;
import com.belteza.drawing.DrawingRenderable;

import gov.nasa.worldwind.geom.Line;
import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Plane;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.osgi.framework.BundleContext;

public class RectangleObject extends DataObject implements DrawingRenderable {

    private Color colour = Color.GREEN;
    private boolean adding = false;
    private double lineWidth = 2D;
    /**
     * p1 and p3 are opposite corners and p2 is the corner between them; the fourth corner is p3 +
     * (p1 - p2).
     */
    private final DrawingNode p1 = new DrawingNode(Vec4.ZERO, true);
    private final DrawingNode p2 = new DrawingNode(Vec4.ZERO, true);
    private final DrawingNode p3 = new DrawingNode(Vec4.ZERO, true);
    /**
     * Counts presses during placement: at 0 all corners follow the cursor, at 1 p1 is fixed, at 2
     * p2 is fixed, and at 3 placement ends.
     */
    private int clickCount = 0;
    private boolean filled = false;
    /**
     * Rotation in force before the last rotation or earth-correction change; rebuildPositions
     * undoes it before applying the new one.
     */
    private Quaternion previousRotation = Quaternion.IDENTITY;
    /**
     * Set once a history snapshot has been taken for the current drag, so each drag records one
     * snapshot; render clears it whenever no drag is in progress.
     */
    private boolean savedChange = true;

    /**
     * Shared by all three corners, so moving any corner re-squares p3 and notifies listeners.
     */
    private final PropertyChangeListener pcl = new PropertyChangeListener() {

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            calculateP3();
            firePropertyChanged();
        }
    };

    public RectangleObject(final BundleContext context, final String name) {
        super(context, new ImageIcon(RectangleObject.class.getClassLoader().getResource("icons/drawing_square.png")), true, true, true, true);
        this.name = name;
        p1.addPositionListener(pcl);
        p2.addPositionListener(pcl);
        p3.addPositionListener(pcl);
        adding = true;
        // The arcball offset keeps this value until the first click sets it to zero.
        setArcballOffset(new Vec4(Double.MAX_VALUE, 0D, 0D));
        // Binds the bean properties to the property sheet; the names in RectangleBeanInfo must
        // match the getter/setter pairs in this class.
        new BeanBinder(this, sheet, new RectangleBeanInfo());
    }

    public static String getXMLTag() {
        return "DrawingRectangle";
    }

    public void export(final OutputWriter writer) {
    }

    @Override
    public void goTo() {
        // While the rectangle is still being placed its corners follow the cursor, so there is no
        // settled location to go to.
        if (!isAdding()) {
            super.goTo();
        }
    }

    public boolean getFilled() {
        return filled;
    }

    public void setFilled(final boolean filled) {
        // A history snapshot is taken before the value changes. When peer notification is on, each
        // other selected RectangleObject gets the same value; setLineWidth and setColour work the
        // same way.
        historySnapshot();
        this.filled = filled;
        if (getNotifySelectedPeers()) {
            for (final DataObject object : selectedObjects) {
                if (!object.equals(this)) {
                    if (object instanceof RectangleObject) {
                        ((RectangleObject) object).setFilled(filled);
                    }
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

    public double getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(final double width) {
        historySnapshot();
        lineWidth = width;
        if (getNotifySelectedPeers()) {
            for (final DataObject object : selectedObjects) {
                if (!object.equals(this)) {
                    if (object instanceof RectangleObject) {
                        ((RectangleObject) object).setLineWidth(width);
                    }
                }
            }
        }
    }

    /**
     * With a right angle at p2, the p1–p3 diagonal is the longer of the two. Sides 4 and 3 give
     * side 4 and diagonal 5, so 5 is returned.
     */
    public double getDiameter() {
        final double side = p1.getPosition().distanceTo3(p2.getPosition());
        final double diagonal = p1.getPosition().distanceTo3(p3.getPosition());
        return Math.max(side, diagonal);
    }

    public void setColour(final Color colour) {
        if (colour != null) {
            historySnapshot();
            this.colour = colour;
            if (getNotifySelectedPeers()) {
                for (final DataObject object : selectedObjects) {
                    if (!object.equals(this)) {
                        if (object instanceof RectangleObject) {
                            ((RectangleObject) object).setColour(colour);
                        }
                    }
                }
            }
        } else {
            // A null colour changes nothing, and the sheet is refreshed so the editor shows the
            // colour still in use.
            updatePropertySheet();
        }
    }

    @Override
    public Vec4 getLocationAsVec4() {
        // Midpoint of the p1–p3 diagonal, which is the centre: p1 (0,0,0) and p3 (4,3,0) give
        // (2,1.5,0).
        return p1.getPosition().add3(p3.getPosition()).divide3(2d);
    }

    /**
     * Called on each left press during placement; returns true once placement is over, which is
     * from the third call on.
     */
    public boolean click() {
        clickCount++;
        setArcballOffset(Vec4.ZERO);
        if (clickCount == 3) {
            adding = false;
            posEditable = true;
            calculateP3();
            // Passing the current centre gives a zero offset, so the corners stay put while the
            // base class records the location.
            setLocationAsVec4(getLocationAsVec4());
            calculateRotations();
        }
        return !adding;
    }

    private void calculateRotations() {
        try {
            final Plane plane = Plane.fromPoints(p1.getPosition(), p2.getPosition(), p3.getPosition());
            // The axes are the first side p2−p1, the second side p2−p3 and the plane normal.
            final Matrix m = Matrix.fromAxes(new Vec4[] {p2.getPosition().subtract3(p1.getPosition()), p2.getPosition().subtract3(p3.getPosition()), plane.getNormal()});
            Quaternion q = Quaternion.fromMatrix(m);
            // With earth correction on and the centre on the globe, the rotation that carries the
            // z axis onto the centre direction is taken out of q.
            if (LocationHelper.isOnGlobe(getLocationAsVec4()) && getCorrectForEarth()) {
                final Quaternion quaternion =
                        Quaternion.fromAxisAngle(getLocationAsVec4().angleBetween3(new Vec4(0, 0, 1)), new Vec4(0, 0, 1).cross3(getLocationAsVec4()));
                q = q.multiply(quaternion.getInverse());
            }
            setRotationQuaternion(q);
        } catch (final Exception e) {
            // degenerate points: keep the current rotation
        }
    }

    @Override
    public void setLocationAsVec4(final Vec4 location) {
        // The offset is computed before any corner moves, because the current centre is derived
        // from p1 and p3.
        final Vec4 offset = location.subtract3(getLocationAsVec4());
        p1.setPosition(p1.getPosition().add3(offset));
        p2.setPosition(p2.getPosition().add3(offset));
        p3.setPosition(p3.getPosition().add3(offset));
        super.setLocationAsVec4(location);
        firePropertyChanged();
    }

    @Override
    public void setRotationQuaternion(final Quaternion rotation) {
        previousRotation = getRotationQuaternion();
        super.setRotationQuaternion(rotation);
        // During placement the corners come from the cursor and calculateRotations sets the
        // rotation each frame, so the corners are not rotated.
        if (!adding) {
            rebuildPositions();
        }
    }

    @Override
    public void setCorrectForEarth(final boolean earth) {
        previousRotation = getRotationQuaternion();
        super.setCorrectForEarth(earth);
        rebuildPositions();
    }

    private void rebuildPositions() {
        // The centre is read once before the loop, because moving p1 or p3 would otherwise shift
        // the pivot partway through.
        final Vec4 currentLocation = getLocationAsVec4();
        final List<DrawingNode> nodes = new ArrayList<DrawingNode>();
        nodes.add(p1);
        nodes.add(p2);
        nodes.add(p3);
        for (final DrawingNode node : nodes) {
            // Each corner is moved to the origin, the previous rotation is undone, the current one
            // is applied, and the corner is moved back about the same centre.
            node.setPosition(node.getPosition().subtract3(currentLocation));
            node.setPosition(node.getPosition().transformBy3(previousRotation.getInverse()));
            node.setPosition(node.getPosition().transformBy3(getRotationQuaternion()));
            node.setPosition(node.getPosition().add3(currentLocation));
        }
        firePropertyChanged();
    }

    private void calculateP3() {
        try {
            final Plane plane = Plane.fromPoints(p1.getPosition(), p2.getPosition(), p3.getPosition());
            final Vec4 normal = plane.getNormal();
            // The first side crossed with the normal lies in the plane at right angles to p1–p2,
            // and projecting p3 onto the line through p2 in that direction squares the corner at
            // p2. For example, p1 (0,0,0), p2 (4,0,0), p3 (5,3,0) moves p3 to (4,3,0).
            final Vec4 direction = p2.getPosition().subtract3(p1.getPosition()).cross3(normal);
            final Line l = new Line(p2.getPosition(), direction);
            p3.setPosition(l.nearestPointTo(p3.getPosition()));
        } catch (final Exception e) {
            // degenerate points: leave p3 where it is
        }
    }

    @Override
    public boolean getPicked() {
        return p1.isPicked() || p2.isPicked() || p3.isPicked();
    }

    @Override
    public void render(final GL2 gl, final Vec4 eyePoint, final boolean pick) {
        preRender(gl);
        if (isEnabled()) {
            // The first two clicks fix p1 and then p2; until the third click the remaining corners
            // track the cursor.
            if (adding) {
                posEditable = false;
                switch (clickCount) {
                    case 0:
                        p1.setPosition(LocationHelper.getCursorPositionAsVector());
                        p2.setPosition(LocationHelper.getCursorPositionAsVector());
                        p3.setPosition(LocationHelper.getCursorPositionAsVector());
                        break;
                    case 1:
                        p2.setPosition(LocationHelper.getCursorPositionAsVector());
                        p3.setPosition(LocationHelper.getCursorPositionAsVector());
                        break;
                    case 2:
                        p3.setPosition(LocationHelper.getCursorPositionAsVector());
                        // After the second click, p3 tracks the cursor but is squared against
                        // p1–p2, and the rotation is updated for the preview.
                        calculateP3();
                        calculateRotations();
                        break;
                }
            } else {
                // One history snapshot per drag of a picked corner: it is taken on the first frame
                // of the drag, and the flag is cleared when dragging stops.
                if (getPicked() && !savedChange && BeltezaPickUtil.isDragging()) {
                    historySnapshot();
                    savedChange = true;
                } else if (!BeltezaPickUtil.isDragging()) {
                    savedChange = false;
                }
            }
            try {
                gl.glLineWidth(RenderSettings.getLineWidth((float) lineWidth));
                if (filled) {
                    gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
                } else {
                    gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
                }
                // Casting the 0–255 components to byte keeps the bit pattern, which glColor3ub
                // reads as unsigned.
                gl.glColor3ub((byte) colour.getRed(), (byte) colour.getGreen(), (byte) colour.getBlue());
                final Vec4 vec = p1.getPosition().subtract3(p2.getPosition());
                // The fourth corner completes the parallelogram: p1 (0,0,0), p2 (4,0,0), p3
                // (4,3,0) give p4 (0,3,0). Vertices are sent relative to the eye point in
                // perimeter order.
                final Vec4 p4 = p3.getPosition().add3(vec);
                gl.glBegin(GL2.GL_QUADS);
                gl.glVertex3d(p1.getPosition().x - eyePoint.x, p1.getPosition().y - eyePoint.y, p1.getPosition().z - eyePoint.z);
                gl.glVertex3d(p2.getPosition().x - eyePoint.x, p2.getPosition().y - eyePoint.y, p2.getPosition().z - eyePoint.z);
                gl.glVertex3d(p3.getPosition().x - eyePoint.x, p3.getPosition().y - eyePoint.y, p3.getPosition().z - eyePoint.z);
                gl.glVertex3d(p4.x - eyePoint.x, p4.y - eyePoint.y, p4.z - eyePoint.z);
                gl.glEnd();
                if (isPositionEditable()) {
                    final Color newColour = colour.darker().darker();
                    gl.glColor3ub((byte) newColour.getRed(), (byte) newColour.getGreen(), (byte) newColour.getBlue());
                    // Handles use a darker colour and a point size five times the line width, so a
                    // width of 2 gives 10.
                    gl.glPointSize((float) (lineWidth * 5D));
                    p1.render(gl, eyePoint, pick);
                    p2.render(gl, eyePoint, pick);
                    p3.render(gl, eyePoint, pick);
                }
            } finally {
                // Resets the GL state changed above so later renderables don't inherit it, even if
                // drawing throws.
                gl.glColor3f(1f, 1f, 1f);
                gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
                gl.glLineWidth(1f);
                gl.glPointSize(1f);
            }
        }
        postRender(gl);
    }

    @Override
    public DBNode toDBNode() {
        final DBNode node = super.toDBNode();
        node.setTagID(getXMLTag());
        // Colour is stored as its packed RGB int; every value is saved as a string and parsed back
        // by fromDBNode.
        node.setProperty("Colour", "" + colour.getRGB());
        node.setProperty("LineWidth", "" + lineWidth);
        node.setProperty("Filled", "" + filled);
        node.setProperty("P1X", "" + p1.getPosition().x);
        node.setProperty("P1Y", "" + p1.getPosition().y);
        node.setProperty("P1Z", "" + p1.getPosition().z);
        node.setProperty("P2X", "" + p2.getPosition().x);
        node.setProperty("P2Y", "" + p2.getPosition().y);
        node.setProperty("P2Z", "" + p2.getPosition().z);
        node.setProperty("P3X", "" + p3.getPosition().x);
        node.setProperty("P3Y", "" + p3.getPosition().y);
        node.setProperty("P3Z", "" + p3.getPosition().z);
        return node;
    }

    @Override
    public void fromDBNode(final DBNode node) {
        super.fromDBNode(node);
        colour = new Color(new Integer(node.getProperty("Colour")));
        lineWidth = new Double(node.getProperty("LineWidth"));
        filled = Boolean.parseBoolean(node.getProperty("Filled"));
        p1.setPosition(new Vec4(Double.parseDouble(node.getProperty("P1X")), Double.parseDouble(node.getProperty("P1Y")), Double.parseDouble(node.getProperty("P1Z"))));
        p2.setPosition(new Vec4(Double.parseDouble(node.getProperty("P2X")), Double.parseDouble(node.getProperty("P2Y")), Double.parseDouble(node.getProperty("P2Z"))));
        p3.setPosition(new Vec4(Double.parseDouble(node.getProperty("P3X")), Double.parseDouble(node.getProperty("P3Y")), Double.parseDouble(node.getProperty("P3Z"))));
        // A restored rectangle is complete, so placement mode is turned off and render leaves the
        // corners alone.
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

    public class RectangleBeanInfo extends BaseBeanInfo {

        public RectangleBeanInfo() {
            super(RectangleObject.class);
            populateBeanInfo(this);
            // Three properties go under the translated "advanced" category, and colour uses the
            // colour editor. The names match the keys added by RectangleObjectRB.
            final ExtendedPropertyDescriptor property = addProperty("colour");
            property.setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "advanced"));
            property.setPropertyEditorClass(BeltezaColourPropertyEditor.class);
            addProperty("lineWidth").setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "advanced"));
            addProperty("filled").setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "advanced"));
        }
    }

}
