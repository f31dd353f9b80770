// Stand-in for the host viewer's RenderSettings: the camera, the view's mouse listeners and its
// render layers.
package com.belteza.api.rendering;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.event.MouseListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RenderSettings {

	/** The view's camera: a top-down view of the origin. */
	public static final Camera camera = new Camera();

	private static final List<MouseListener> mouseListeners = new CopyOnWriteArrayList<MouseListener>();
	private static final List<BeltezaRenderLayer> renderLayers = new CopyOnWriteArrayList<BeltezaRenderLayer>();

	private RenderSettings() {
	}

	public static class Camera {
		public Vec4 eye = new Vec4(0, 0, 50);
		public Vec4 center = Vec4.ZERO;
		public Vec4 up = Vec4.UNIT_Y;

		public Vec4 getRotateUpVector() {
			return up;
		}
	}

	public static void addMouseListener(MouseListener listener) {
		mouseListeners.add(listener);
	}

	public static void removeMouseListener(MouseListener listener) {
		mouseListeners.remove(listener);
	}

	/** Host side: the listeners that the view passes its mouse events to. */
	public static List<MouseListener> getMouseListeners() {
		return mouseListeners;
	}

	public static void addRenderLayer(BeltezaRenderLayer layer) {
		renderLayers.add(layer);
	}

	/** Host side: the layers that the view renders in order. */
	public static List<BeltezaRenderLayer> getRenderLayers() {
		return renderLayers;
	}

	public static float getRenderScale() {
		return 1f;
	}

	public static float getLineWidth(float width) {
		return width * getRenderScale();
	}
}
