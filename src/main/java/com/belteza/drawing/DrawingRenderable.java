package com.belteza.drawing;

import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

/**
 * The Interface DrawingRenderable.
 */
public interface DrawingRenderable {

	/**
	 * Render.
	 *
	 * @param gl the gl
	 * @param camera the camera
	 * @param pick the pick
	 */
	public void render(GL2 gl, Vec4 camera, boolean pick);
	
	/**
	 * Reports whether this object is currently picked.
	 */
	public boolean getPicked();
}
