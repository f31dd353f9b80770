/*
 * Sets up the line tool: a toolbar button, a handler service registration, a drawing render layer
 * and an Escape key hook. The button calls loadData, which ends any unfinished line and starts a
 * new LineObject held in currentDrawingObject. Escape finishes the line in progress and keeps it;
 * if that line is no longer adding, Escape unloads it through cancelAddingDataObject.
 * createObjectDBNode rebuilds saved lines from their DBNode, and currentDrawingObject is the state
 * shared by the button, the key hook and cancel.
 */
package com.belteza.drawing.line;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandler;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.ui.InputSelector;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.drawing.Activator;
import com.belteza.drawing.DrawingRenderLayer;
import com.belteza.pointcloud.PointCloudTool;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.osgi.framework.BundleContext;

public class LineTool extends DataObjectHandler
{
    /**
     * The line most recently started by loadData; null once Escape or cancel handles it.
     */
    private LineObject currentDrawingObject = null;
    private BeltezaRenderLayer drawingLayer;

    public LineTool(BundleContext context)
    {
        super(context);
        groupName = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "drawing");
        groupIcon = new ImageIcon(LineTool.class.getClassLoader().getResource("icons/drawing_line.png"));
        name = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "line");
        englishName = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "line", Locale.ENGLISH);
        icon = new ImageIcon(LineTool.class.getClassLoader().getResource("icons/drawing_line.png"));

        JButton drawingButton = new JButton(Api.resizeIcon(icon, 22));
        drawingButton.setToolTipText(name);
        drawingButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // files is null, and loadData does not use the cursor position it receives.
                loadData(null, LocationHelper.getCursorPositionAsVector());
            }
        });
        LayoutHelper.getDrawingToolbar().add(drawingButton);

        // Registered so the framework can find this handler as a DataObjectHandlerInterface.
        context.registerService(DataObjectHandlerInterface.class.getName(), this, null);
        drawingLayer = new DrawingRenderLayer(context);
        RenderSettings.addRenderLayer(drawingLayer);

        // Runs after the focused component has handled the key; returning false leaves the event
        // to other post processors.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(new KeyEventPostProcessor()
        {
            @Override
            public boolean postProcessKeyEvent(KeyEvent e)
            {
                if (currentDrawingObject != null && e.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    if (!currentDrawingObject.isAdding())
                    {
                        // Not in the middle of drawing, so end and unload the object.
                        cancelAddingDataObject();
                    }
                    else
                    {
                        // Escape during drawing keeps the line loaded; only the tool's reference
                        // to it is dropped.
                        currentDrawingObject.endLine();
                        LocationHelper.resetSearchMode();
                        currentDrawingObject = null;
                    }

                    return false;
                }

                return false;
            }
        });
    }

    /**
     * Ends the line currently being drawn and unloads it.
     */
    public void cancelAddingDataObject()
    {
        // Does nothing when no line is current.
        if (currentDrawingObject != null)
        {
            // endLine runs before unload so the click adapter is removed first.
            currentDrawingObject.endLine();
            unload(currentDrawingObject);
            LocationHelper.resetSearchMode();
            currentDrawingObject = null;
        }
    }

    protected void loadData(File[] files, Vec4 selectedPosition)
    {
        PointCloudTool.enableSnapTool(true);
        InputSelector.removeInputMode(null);

        // Without this, the old line's click adapter would keep adding nodes alongside the new
        // one.
        if (currentDrawingObject != null)
        {
            // A line still being drawn is ended and kept, as Escape does.
            currentDrawingObject.endLine();
        }

        // The constructor starts click-to-add, so this line takes the next left clicks.
        LineObject object = new LineObject(context, name);

        object.setEnabled(true);
        // objects maps each line to its service registration.
        objects.put(object, context.registerService(DataObject.class.getName(), object, null));
        object.enableHistoryTracking(true);

        currentDrawingObject = object;
    }

    public DataObject createObjectDBNode(DBNode node)
    {
        // Matches any tag that contains the line tag. Any other tag returns null.
        if (node.getTagID().contains(LineObject.getXMLTag()))
        {
            LineObject object = new LineObject(context, name);
            // fromDBNode removes the click adapter the constructor registered and clears adding.
            object.fromDBNode(node);
            objects.put(object, context.registerService(DataObject.class.getName(), object, null));
            object.enableHistoryTracking(true);
            return object;
        }

        return null;
    }

    public boolean supports(DataObject object)
    {
        return object instanceof LineObject;
    }

    public void unload(DataObject object)
    {
        // Objects of any other type are ignored.
        if (supports(object))
        {
            super.unload(object);
        }
    }

    public boolean isWorldWindOnly()
    {
        return false;
    }
}
