// Stand-in for the host viewer's render layer: the view calls render each frame.
package com.belteza.api.rendering;

import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

public abstract class BeltezaRenderLayer {

	private String name = "";

	public BeltezaRenderLayer(int order, boolean worldWindOnly, boolean pickable) {
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Renders with vertices relative to the eye; pick is true in the pick pass. */
	public abstract void render(GL2 gl, Vec4 eye, boolean pick);
}
