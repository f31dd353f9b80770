// Stand-in for the host viewer's render layer: the view calls render each frame.
package com.belteza.api.rendering;

import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

public abstract class BeltezaRenderLayer {

	public BeltezaRenderLayer(int order, boolean worldWindOnly, boolean pickable) {
	}

	/** The stand-in shows no layer list, so the name goes nowhere. */
	public void setName(String name) {
	}

	/** Renders with vertices relative to the eye; pick is true in the pick pass. */
	public abstract void render(GL2 gl, Vec4 eye, boolean pick);
}
