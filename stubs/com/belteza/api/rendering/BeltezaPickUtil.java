// Stand-in for the host viewer's colour picking: objects listed under pick colours, the one picked
// from the pixel under the mouse, and whether it is being dragged.
package com.belteza.api.rendering;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public final class BeltezaPickUtil {

	private static final Map<Integer, Object> pickList = new HashMap<Integer, Object>();
	private static int lastColour = 0;
	private static Object pickedObject = null;
	private static boolean dragging = false;

	private BeltezaPickUtil() {
	}

	/** A new colour each call, never black. */
	public static synchronized Color getPickColour() {
		lastColour = lastColour % 0xFFFFFF + 1;
		return new Color(lastColour);
	}

	public static synchronized void addToPickList(int rgb, Object object) {
		pickList.put(rgb & 0xFFFFFF, object);
	}

	/** Host side: picks the object listed under the colour (alpha aside), or none, and empties the list. */
	public static synchronized void pick(int rgb) {
		pickedObject = pickList.get(rgb & 0xFFFFFF);
		pickList.clear();
	}

	public static synchronized Object getPickedObject() {
		return pickedObject;
	}

	public static boolean isDragging() {
		return dragging;
	}

	/** Host side. */
	public static void setDragging(boolean drag) {
		dragging = drag;
	}
}
