/*
 * Creates and manages circle objects. A toolbar button starts a new circle, a mouse listener
 * forwards left clicks to the circle being placed until it reports placement has finished, and
 * Escape cancels placement. New and database-restored circles are registered as DataObject
 * services, which is how DrawingRenderLayer's tracker finds them for drawing. The handler itself
 * registers as a DataObjectHandlerInterface service.
 */
package com.belteza.drawing.circle;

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

public class CircleTool extends DataObjectHandler {

	/**
	 * The circle still being placed, or null when none is; shared by the button, keyboard and
	 * mouse callbacks.
	 */
	private CircleObject currentDrawingObject = null;

	/**
	 * Instantiates a new circle tool.
	 *
	 * @param context the context
	 */
	public CircleTool(BundleContext context) {
		super(context);
		groupName = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "drawing");
		groupIcon = new ImageIcon(CircleTool.class.getClassLoader().getResource("icons/drawing_line.png"));

		name = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "circle");
		englishName = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "circle", Locale.ENGLISH);
		icon = new ImageIcon(CircleTool.class.getClassLoader().getResource(
				"icons/drawing_circle.png"));

		JButton drawingButton = new JButton(Api.resizeIcon(icon, 22));
		drawingButton.setToolTipText(name);
		drawingButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				 // Passes no files, only the cursor position.
				 loadData(null, LocationHelper.getCursorPositionAsVector());
			}
		});
		LayoutHelper.getDrawingToolbar().add(drawingButton);

		context.registerService(DataObjectHandlerInterface.class.getName(), this, null);
		
		// Add a global post processor to catch escape
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(new KeyEventPostProcessor() {	
			@Override
			public boolean postProcessKeyEvent(KeyEvent e) {
				if (currentDrawingObject != null) {
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
						// Escape only cancels an unfinished circle; a finished one is left alone.
						if (currentDrawingObject.isAdding())
							cancelAddingDataObject();
						
						return false;
					}
				}
				// Returns false in every case, so other key event post-processors still see the
				// event.
				return false;	
			}
		});
		
		RenderSettings.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					if (currentDrawingObject != null) {						
						// click returns true after the second click, so the tool stops forwarding
						// clicks to that circle.
						if (currentDrawingObject.click()) {
							currentDrawingObject = null;
						}
					}
				}
			}				
		});	
	}
	
	/**
	 * Removes the circle being placed. The two clicks ensure its click count reaches exactly two
	 * whether it had zero or one click, so adding ends before unload. Clearing the field
	 * afterwards stops later mouse clicks reaching the removed object.
	 */
	public void cancelAddingDataObject() {
		if (currentDrawingObject != null) {
			currentDrawingObject.click();
			currentDrawingObject.click();
			unload(currentDrawingObject);
			currentDrawingObject = null;
		}		
	}
	
	@Override
	protected void loadData(File[] file, Vec4 selectedPosition) {
		PointCloudTool.enableSnapTool(true);
		
		InputSelector.removeInputMode(null);
		// A circle still being placed is cancelled before the new one starts.
		cancelAddingDataObject();
		
		CircleObject object = new CircleObject(context, name);
		object.setEnabled(true);
		
		// Register the service
		objects.put(object, context.registerService(DataObject.class.getName(), object, null));
		object.enableHistoryTracking(true);
		currentDrawingObject = object;
	}

	@Override
	public DataObject createObjectDBNode(DBNode node) {
		// Any tag containing the circle tag is accepted; other tags return null and create
		// nothing.
		if (node.getTagID().contains(CircleObject.getXMLTag())) {
			CircleObject object = new CircleObject(context, name);
			object.fromDBNode(node);
			objects.put(object, context.registerService(DataObject.class.getName(), object, null));
			object.enableHistoryTracking(true);
			return object;
		} else {
			return null;
		}
	}

	@Override
	public void unload(DataObject object) {
		// Non-circle objects are ignored rather than passed to the base handler.
		if (supports(object)) {
			super.unload(object);			
		}		
	}
	
	@Override
	public boolean supports(DataObject object) {
		return object instanceof CircleObject;
	}
	
	@Override
	public boolean isWorldWindOnly() {
		return false;
	}
}
