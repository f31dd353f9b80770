/*
 * Keeps every registered DataObject service that also implements DrawingRenderable in a list, and
 * draws the list each frame in insertion order. The service tracker's callbacks add and remove
 * list entries as services come and go. render iterates over that same list with point size scaled
 * by the render scale and point smoothing on.
 */
package com.belteza.drawing;

import com.jogamp.opengl.GL2;
import com.belteza.api.data.DataObject;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaRenderLayer;

import gov.nasa.worldwind.geom.Vec4;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * A layer which renders all registered drawing objects.
 */
public class DrawingRenderLayer extends BeltezaRenderLayer {

	private final ServiceTracker objectTracker;

	private final List<DrawingRenderable> renderables = new ArrayList<DrawingRenderable>();

	public DrawingRenderLayer(BundleContext context) {
		super(4, false, true);

		setName("Measurement Layer");

		objectTracker = new ServiceTracker(context, DataObject.class.getName(), new ServiceTrackerCustomizer() {

			@Override
			public Object addingService(ServiceReference sr) {
				DataObject obj = (DataObject)context.getService(sr);
				
				if (obj instanceof DrawingRenderable) {
					DrawingRenderLayer.this.renderables.add((DrawingRenderable)obj);
				}
				// The service count is released at once; the object itself stays referenced from
				// the list until its service is removed.
				context.ungetService(sr);
				// Returning the object, never null, makes the tracker track every DataObject
				// service, so removedService is called for each one later.
				return obj;
			}

			@Override
			public void removedService(ServiceReference sr, Object t) {
				DataObject obj = (DataObject)context.getService(sr);
				
				if (obj instanceof DrawingRenderable) {
					DrawingRenderLayer.this.renderables.remove(obj);
				}
				context.ungetService(sr);
			}

			@Override
			public void modifiedService(ServiceReference sr, Object t) {
			}
		});
		objectTracker.open();
	}

	@Override
	public void render(GL2 gl, Vec4 camera, boolean pick) {
		// Draw all objects
		try {
			for (int i = 0; i < renderables.size(); i++) {
				// Point size and smoothing are reset before every object, so a state change made
				// by one renderable does not carry into the next.
				gl.glPointSize(5f * RenderSettings.getRenderScale());
				gl.glEnable(GL2.GL_POINT_SMOOTH);
				renderables.get(i).render(gl, camera, pick);
			}
		} finally {
			// Runs even if a renderable throws, leaving the colour white and smoothing off for
			// later layers.
			gl.glColor3f(1f, 1f, 1f);
			gl.glDisable(GL2.GL_POINT_SMOOTH);
		}
	}
}
