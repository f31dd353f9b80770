package com.belteza.drawing;

import com.jogamp.opengl.GL2;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.ui.helpers.LocationHelper;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The Class DrawingNode.
 */
public class DrawingNode {
	
	/** The node position. */
	private Vec4 position = Vec4.ZERO;

	/** Whether the node is registered as a pick object. */
	private boolean pickable = false;
	
	/** The pick colour. */
	private Color pickColour;
	/**
	 * This stays false for a node built with pickable false, so such a node is never drawn as
	 * picked.
	 */
	private boolean picked = false;

	/** Notifies listeners of position changes. */
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this.position);

	/**
	 * Instantiates a new drawing node.
	 *
	 * @param position the position
	 * @param pickable the pickable
	 */
	public DrawingNode(Vec4 position, boolean pickable) {
		this.position = position;
		this.pickable = pickable;
	}

	/**
	 * Adds the position listener.
	 *
	 * @param pcl the pcl
	 */
	public void addPositionListener(PropertyChangeListener pcl) {
		pcs.addPropertyChangeListener(pcl);
	}

	/**
	 * Sets the node position.
	 *
	 * @param point the point
	 */
	public void setPosition(Vec4 point) {
		position = point;
		// The stored position always has w of 1.0, e.g. (2, 3, 4, 0) is kept as (2, 3, 4, 1).
		if (position.w != 1.0) {
			position = new Vec4(point.x, point.y, point.z, 1.0);
		}
	}

	/**
	 * Gets the node position.
	 *
	 * @return the node position
	 */
	public Vec4 getPosition() {
		return position;
	}
	
	public boolean isPicked() {
		return picked;
	}

	/**
	 * Render node.
	 *
	 * @param gl the gl
	 * @param camera the camera position
	 * @param pick the picking flag
	 * @return whether the node is picked
	 */
	public boolean render(GL2 gl, Vec4 camera, boolean pick) {
		
		if (pickable) {
			if (pick) {
				pickColour = BeltezaPickUtil.getPickColour();
				BeltezaPickUtil.addToPickList(pickColour.getRGB(), this);
				// During the pick pass the node reports not picked; the result is read on the next
				// normal pass.
				picked = false;
			} else {
				picked = BeltezaPickUtil.getPickedObject() == this;			
			}
		}

		// Draw node
		gl.glPushAttrib(GL2.GL_CURRENT_BIT);
		if (picked) {
			gl.glColor3ub((byte)255,(byte)0,(byte)0);
			if (BeltezaPickUtil.isDragging()) {
				setPosition(LocationHelper.getCursorPositionAsVector());
				// Listeners get the dragged position as the new value, but the old value is always
				// Position.ZERO.
				pcs.firePropertyChange("position", Position.ZERO, position);
			}
			
		} else if (pick && pickable) {
			// The node is drawn in its own pick colour, so the pick buffer maps back to this node.
			gl.glColor3ub((byte) this.pickColour.getRed(), (byte) this.pickColour.getGreen(), (byte) this.pickColour.getBlue());
		}
		gl.glBegin(GL2.GL_POINTS);
		{
		// The vertex is relative to the camera.
		gl.glVertex3d(position.x - camera.x, position.y - camera.y, position.z - camera.z);
		}
		gl.glEnd();		 
		gl.glPopAttrib();
		
		return picked;
	}
}
