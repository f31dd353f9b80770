/*
 * Lets the user draw rectangles and rebuilds saved ones. The toolbar button calls loadData, which
 * registers a new RectangleObject and keeps it as currentDrawingObject. Each left mouse press is
 * then passed to that object's click, and once click reports that placement is finished the tool
 * lets go of it. Escape, or starting another rectangle, cancels one still being placed, and
 * createObjectDBNode rebuilds rectangles from stored nodes.
 */
package com.belteza.drawing.rectangle;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandler;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.InputSelector;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.drawing.Activator;
import com.belteza.pointcloud.PointCloudTool;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;

public class RectangleTool extends DataObjectHandler {

    /**
     * Non-null only while a rectangle is being placed; cleared when its placement ends or is
     * cancelled.
     */
    private RectangleObject currentDrawingObject = null;

    public RectangleTool(final BundleContext context) {
        super(context);
        groupName = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "drawing"); //$NON-NLS-1$
        groupIcon = new ImageIcon(RectangleTool.class.getClassLoader().getResource("icons/drawing_line.png"));
        name = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "rectangle"); //$NON-NLS-1$
        englishName = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "rectangle", Locale.ENGLISH); //$NON-NLS-1$
        icon = new ImageIcon(RectangleTool.class.getClassLoader().getResource("icons/drawing_square.png"));
        final JButton drawingButton = new JButton(Api.resizeIcon(icon, 22));
        drawingButton.setToolTipText(name);
        drawingButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // The new rectangle starts at the cursor position, and no files are passed.
                loadData(null, LocationHelper.getCursorPositionAsVector());
            }
        });
        LayoutHelper.getDrawingToolbar().add(drawingButton);
        context.registerService(DataObjectHandlerInterface.class.getName(), this, null);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(new KeyEventPostProcessor() {

            @Override
            public boolean postProcessKeyEvent(final KeyEvent e) {
                if (currentDrawingObject != null) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        if (currentDrawingObject.isAdding()) {
                            cancelAddingDataObject();
                        }
                        // Returning false leaves the key event unconsumed for other
                        // post-processors.
                        return false;
                    }
                }
                return false;
            }
        });
        RenderSettings.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(final MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    if (currentDrawingObject != null) {
                        // click returns true from the third press on, after which this tool no
                        // longer passes presses to that rectangle.
                        if (currentDrawingObject.click()) {
                            currentDrawingObject = null;
                        }
                    }
                }
            }
        });
    }

    public void cancelAddingDataObject() {
        if (currentDrawingObject != null) {
            // Two extra clicks advance the click count before the object is unloaded and dropped.
            currentDrawingObject.click();
            currentDrawingObject.click();
            unload(currentDrawingObject);
            currentDrawingObject = null;
        }
    }

    protected void loadData(final File[] files, final Vec4 selectedPosition) {
        // Snapping is enabled and any active input mode is removed before placement begins.
        PointCloudTool.enableSnapTool(true);
        InputSelector.removeInputMode(null);
        // A rectangle still being placed is cancelled before the new one starts.
        cancelAddingDataObject();
        final RectangleObject object = new RectangleObject(context, name);
        object.setEnabled(true);
        objects.put(object, context.registerService(DataObject.class.getName(), object, null));
        // History tracking is switched on after the object is registered and before any click
        // fixes a corner.
        object.enableHistoryTracking(true);
        currentDrawingObject = object;
    }

    public DataObject createObjectDBNode(final DBNode node) {
        // Matches any tag that contains the rectangle tag; any other node gives null.
        if (node.getTagID().contains(RectangleObject.getXMLTag())) {
            final RectangleObject object = new RectangleObject(context, name);
            object.fromDBNode(node);
            objects.put(object, context.registerService(DataObject.class.getName(), object, null));
            // History tracking is switched on only after the saved state has been restored.
            object.enableHistoryTracking(true);
            return object;
        }
        return null;
    }

    @Override
    public void unload(final DataObject object) {
        // Only RectangleObject instances are unloaded by this handler; any other object is
        // ignored.
        if (supports(object)) {
            super.unload(object);
        }
    }

    public boolean supports(final DataObject object) {
        return (object instanceof RectangleObject);
    }

    public boolean isWorldWindOnly() {
        return false;
    }

}
