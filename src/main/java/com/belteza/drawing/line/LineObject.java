/*
 * A polyline that the user builds by left-clicking in the render view, drawn as one GL line strip
 * through its nodes. The constructor registers a mouse adapter that appends a DrawingNode at the
 * cursor on each left click. endLine stops this: it removes the adapter, moves the object's
 * location to the centroid of the nodes and makes the position editable. Later moves or rotations
 * through the location and rotation setters apply the same transform to every node in
 * rebuildPositions, using the location and rotation saved just before the super setter runs. The
 * line saves to and loads from DBNode properties, and render takes one undo snapshot per drag of a
 * picked node.
 */
package com.belteza.drawing.line;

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

import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;

public class LineObject extends DataObject implements DrawingRenderable
{
    /**
     * Nodes in drawing order: render joins them in this order and getDiameter sums the gaps
     * between neighbours. fromDBNode replaces this list object, so a list obtained earlier from
     * getPointList goes stale after a load.
     */
    private ArrayList<DrawingNode> points = new ArrayList<>();
    /**
     * The same instance is added in the constructor and removed in endLine, fromDBNode and close.
     */
    private final MouseAdapter addPointMouseAdapter;
    private Color colour = Color.GREEN;
    /**
     * True while clicks append nodes. It stops the location and rotation setters from moving nodes
     * and makes render draw a trailing segment to the cursor.
     */
    private boolean adding = false;
    private double lineWidth = 2d;
    /**
     * Set after the first snapshot of a drag, so later frames of the same drag take no more
     * snapshots; cleared on any frame without a drag.
     */
    private boolean savedChange = true;
    /**
     * Transform captured just before each change; rebuildPositions undoes it before applying the
     * new one.
     */
    private Vec4 previousLocation = Vec4.ZERO;
    private Quaternion previousRotation = Quaternion.IDENTITY;
    /**
     * Turns a node position change into a change event for the whole line.
     */
    private final PropertyChangeListener pcl = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            firePropertyChanged();
        }
    };

    public LineObject(BundleContext context, String name)
    {
        super(context, new ImageIcon(LineObject.class.getClassLoader().getResource("icons/drawing_line.png")), true, true, true, true);
        this.name = name;
        // adding is still false here, but rebuildPositions does nothing while the list is empty.
        setLocationAsVec4(Vec4.ZERO);

        addPointMouseAdapter = new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent me)
            {
                if (SwingUtilities.isLeftMouseButton(me))
                {
                    adding = true;
                    Vec4 pos = LocationHelper.getCursorPositionAsVector();
                    DrawingNode node = new DrawingNode(pos, true);
                    // Lets a later drag of this node fire a change of the line.
                    node.addPositionListener(pcl);
                    points.add(node);
                }
            }
        };

        // From here on, each left click in the render view adds a node, until endLine, fromDBNode
        // or close removes the adapter.
        RenderSettings.addMouseListener(addPointMouseAdapter);
        adding = true;
        new BeanBinder(this, sheet, new LineBeanInfo());
    }

    /**
     * The nodes are copied into the existing list without attaching pcl to them.
     */
    public void setPoints(List<DrawingNode> pointList)
    {
        points.clear();
        points.addAll(pointList);
    }

    public static String getXMLTag()
    {
        return "DrawingLine";
    }

    public void export(OutputWriter writer)
    {
        List<Vec4> positions = new ArrayList<>();

        for (int i = 0; i < points.size(); i++)
        {
            positions.add(points.get(i).getPosition());
        }

        writer.writeData(getName(), positions);
    }

    public void goTo()
    {
        // While nodes are still being added, the view does not move to the object.
        if (!isAdding())
        {
            super.goTo();
        }
    }

    /**
     * Centroid example: nodes at (0,0,0), (2,0,0) and (4,6,0) sum to (6,6,0); divided by 3 this
     * gives (2,2,0). An empty list leaves ZERO.
     */
    public void endLine()
    {
        Vec4 centroid = Vec4.ZERO;

        if (points.size() > 0)
        {
            for (DrawingNode p : points)
            {
                centroid = centroid.add3(p.getPosition());
            }

            centroid = centroid.divide3(points.size());
        }

        // adding is still true, so the setter moves only the object's origin to the centroid and
        // leaves the nodes where they were clicked.
        setLocationAsVec4(centroid);
        adding = false;
        posEditable = true;
        RenderSettings.removeMouseListener(addPointMouseAdapter);
    }

    public Color getColour()
    {
        return colour;
    }

    public boolean isAdding()
    {
        return adding;
    }

    public double getLineWidth()
    {
        return lineWidth;
    }

    public void setLineWidth(double width)
    {
        // The snapshot comes before the assignment, so undo restores the old width.
        historySnapshot();
        lineWidth = width;

        // With peer notification on, the width is also set on every other selected LineObject.
        if (getNotifySelectedPeers())
        {
            for (DataObject object : selectedObjects)
            {
                if (!object.equals(this) && object instanceof LineObject)
                    ((LineObject)object).setLineWidth(width);
            }
        }
    }

    public void setColour(Color colour)
    {
        // A null colour leaves the field unchanged and takes no snapshot. The property sheet is
        // refreshed so it shows the kept colour again.
        if (colour != null)
        {
            historySnapshot();
            this.colour = colour;

            if (getNotifySelectedPeers())
            {
                for (DataObject object : selectedObjects)
                {
                    if (!object.equals(this) && object instanceof LineObject)
                        ((LineObject)object).setColour(colour);
                }
            }
        }
        else
        {
            updatePropertySheet();
        }
    }

    /**
     * Returns the live list, so a caller's changes reach rendering and saving.
     */
    public List<DrawingNode> getPointList()
    {
        return points;
    }

    public void setLocationAsVec4(Vec4 location)
    {
        previousLocation = getLocationAsVec4();
        previousRotation = getRotationQuaternion();
        super.setLocationAsVec4(location);

        // While nodes are still being added, only the object's location changes and the clicked
        // nodes stay put.
        if (!adding)
        {
            rebuildPositions();
        }
    }

    public void setRotationQuaternion(Quaternion rotation)
    {
        previousRotation = getRotationQuaternion();
        previousLocation = getLocationAsVec4();
        super.setRotationQuaternion(rotation);

        if (!adding)
        {
            rebuildPositions();
        }
    }

    public void setCorrectForEarth(boolean earth)
    {
        previousRotation = getRotationQuaternion();
        previousLocation = getLocationAsVec4();
        super.setCorrectForEarth(earth);
        // Unlike the other two setters, this one rebuilds even while adding.
        rebuildPositions();
    }

    /**
     * Each node is turned about the previous location: shifted into local space, the old rotation
     * undone, the current one applied, and shifted back. Then all nodes move by the change in
     * location. Example with no rotation change: the previous location is (1,0,0) and the new one
     * (3,0,0). A node at (2,5,0) comes back to (2,5,0) after the rotation steps, then the offset
     * (2,0,0) moves it to (4,5,0).
     */
    private void rebuildPositions()
    {
        if (!points.isEmpty())
        {
            for (DrawingNode point : points)
            {
                point.setPosition(point.getPosition().subtract3(previousLocation));
                point.setPosition(point.getPosition().transformBy3(previousRotation.getInverse()));
                point.setPosition(point.getPosition().transformBy3(getRotationQuaternion()));
                point.setPosition(point.getPosition().add3(previousLocation));
            }

            Vec4 offset = getLocationAsVec4().subtract3(previousLocation);

            for (DrawingNode point : points)
            {
                point.setPosition(point.getPosition().add3(offset));
            }

            firePropertyChanged();
        }
    }


    /**
     * The line counts as picked when any one of its nodes is picked.
     */
    public boolean getPicked()
    {
        for (DrawingNode node : points)
        {
            if (node.isPicked())
                return true;
        }

        return false;
    }

    public void render(GL2 gl, Vec4 eyePoint, boolean pick)
    {
        preRender(gl);

        if (adding)
        {
            // Cleared again on every frame while drawing; only endLine sets it back.
            posEditable = false;
        }

        if (isEnabled() && !points.isEmpty())
        {
            if (!adding)
            {
                // The first frame that sees a picked node being dragged takes the snapshot, and
                // savedChange blocks the rest of that drag. Any frame with no drag resets the flag
                // for the next one.
                if (getPicked() && !savedChange && BeltezaPickUtil.isDragging())
                {
                    historySnapshot();
                    savedChange = true;
                }
                else if (!BeltezaPickUtil.isDragging())
                {
                    savedChange = false;
                }
            }

            try
            {
                gl.glLineWidth(RenderSettings.getLineWidth((float)lineWidth));
                gl.glBegin(GL2.GL_LINE_STRIP);
                // Colour set inside glBegin applies to every following vertex.
                gl.glColor3ub((byte)colour.getRed(), (byte)colour.getGreen(), (byte)colour.getBlue());

                for (DrawingNode point : points)
                {
                    // Each vertex is given as its offset from eyePoint.
                    gl.glVertex3d(point.getPosition().x - eyePoint.x, point.getPosition().y - eyePoint.y, point.getPosition().z - eyePoint.z);
                }

                // While drawing, the strip ends at the cursor, previewing the segment the next
                // click would add.
                if (adding)
                {
                    Vec4 mousePoint = LocationHelper.getCursorPositionAsVector();
                    gl.glVertex3d(mousePoint.x - eyePoint.x, mousePoint.y - eyePoint.y, mousePoint.z - eyePoint.z);
                }

                gl.glEnd();

                if (isPositionEditable())
                {
                    // Node handles are drawn two shades darker than the line, with a point size of
                    // five times the line width.
                    Color newColour = colour.darker().darker();
                    gl.glColor3ub((byte)newColour.getRed(), (byte)newColour.getGreen(), (byte)newColour.getBlue());
                    gl.glPointSize((float)(lineWidth * 5));

                    for (DrawingNode point : points)
                    {
                        point.render(gl, eyePoint, pick);
                    }
                }
            }
            finally
            {
                // Restores white and unit sizes even if drawing throws, so later renderers start
                // from defaults.
                gl.glColor3f(1f, 1f, 1f);
                gl.glLineWidth(1f);
                gl.glPointSize(1f);
            }
        }

        postRender(gl);
    }

    /**
     * Sums the lengths of the line's segments.
     * @return The total length of the line, or 10 if it has fewer than two points
     */
    public double getDiameter()
    {
        // Returns 10 for zero or one node. Example: nodes (0,0,0), (3,4,0) and (3,4,12) give 5 +
        // 12 = 17.
        double length = 10d;

        if (points.size() > 1)
        {
            length = 0;

            for (int i = 0; i < points.size() - 1; i++)
            {
                length += points.get(i).getPosition().distanceTo3(points.get(i + 1).getPosition());
            }
        }

        return length;
    }

    /**
     * Convert to a database node
     *
     * @return node
     */
    public DBNode toDBNode()
    {
        DBNode node = super.toDBNode();
        node.setTagID(getXMLTag());
        // fromDBNode reads Count to know how many Point_i keys to parse.
        node.setProperty("Count", "" + points.size());
        int count = 0;

        for (DrawingNode point : points)
        {
            // Keys are numbered in list order, so a reload keeps the node order.
            node.setProperty("Point_" + count + "_X", "" + point.getPosition().x);
            node.setProperty("Point_" + count + "_Y", "" + point.getPosition().y);
            node.setProperty("Point_" + count + "_Z", "" + point.getPosition().z);
            count++;
        }

        // Stored as the packed ARGB int; new Color(int) on load ignores the alpha byte.
        node.setProperty("Colour", "" + colour.getRGB());
        node.setProperty("LineWidth", "" + lineWidth);
        return node;
    }

    /**
     * Convert from a database node
     *
     * @param node node
     */
    public void fromDBNode(DBNode node)
    {
        super.fromDBNode(node);
        // Loaded nodes replace any existing ones and get no pcl listener.
        points = new ArrayList<>();
        // A loaded line is finished, so the click adapter registered by the constructor is
        // removed.
        RenderSettings.removeMouseListener(addPointMouseAdapter);
        LocationHelper.resetSearchMode();
        // A missing or non-numeric property makes these parses throw.
        colour = new Color(new Integer(node.getProperty("Colour")));
        lineWidth = new Double(node.getProperty("LineWidth"));
        int count = new Integer(node.getProperty("Count"));

        for (int i = 0; i < count; i++)
        {
            double x = new Double(node.getProperty("Point_" + i + "_X"));
            double y = new Double(node.getProperty("Point_" + i + "_Y"));
            double z = new Double(node.getProperty("Point_" + i + "_Z"));
            points.add(new DrawingNode(new Vec4(x, y, z), true));
        }

        adding = false;
    }

    public void close()
    {
        super.close();
        // Needed when the object closes while it is still collecting clicks.
        RenderSettings.removeMouseListener(addPointMouseAdapter);
    }

    public JPanel getEditor()
    {
        return super.getEditor();
    }

    /**
     * Exposes colour, with the colour editor, and lineWidth in the translated advanced category.
     */
    public class LineBeanInfo extends BaseBeanInfo
    {
        public LineBeanInfo()
        {
            super(LineObject.class);
            populateBeanInfo(this);

            ExtendedPropertyDescriptor property = addProperty("colour");
            property.setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "advanced"));
            property.setPropertyEditorClass(BeltezaColourPropertyEditor.class);

            property = addProperty("lineWidth");
            property.setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "advanced"));

        }
    }
}
