/*
 * Bundle start and stop hook for the drawing tools. Start builds the circle, line and rectangle
 * tools and opens them only when the system reports the professional edition. Stop closes them.
 */
package com.belteza.drawing;

import com.belteza.api.SystemSettings;
import com.belteza.drawing.circle.CircleTool;
import com.belteza.drawing.line.LineTool;
import com.belteza.drawing.rectangle.RectangleTool;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	// Language file name
	public static final String LANGUAGE_FILE_NAME = "Drawing";

	private static LineTool lineTool;
	private static RectangleTool rectangleTool;
	private static CircleTool circleTool;
			
	@Override
	public void start(BundleContext context) throws Exception {	
		if (SystemSettings.isProfessional()) {
			circleTool = new CircleTool(context);
			lineTool = new LineTool(context);
			rectangleTool = new RectangleTool(context);
			
			lineTool.open();
			rectangleTool.open();
			circleTool.open();			
		}		
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		// All three tools are created together in start, so a null lineTool means none were
		// created and none need closing.
		if (lineTool != null) {
			lineTool.close();
			rectangleTool.close();
			circleTool.close();
		}
	}

}
