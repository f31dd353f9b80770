// Stand-in for the host viewer's LocationHelper: the 3D position under the cursor, as the view (or
// a test) last set it.
package com.belteza.api.ui.helpers;

import com.belteza.api.rendering.RenderSettings;

import gov.nasa.worldwind.geom.Vec4;

public final class LocationHelper {

	private static final double EARTH_POLAR_RADIUS = 6356752.3;

	private static volatile Vec4 cursorPosition = Vec4.ZERO;

	private LocationHelper() {
	}

	public static Vec4 getCursorPositionAsVector() {
		return cursorPosition;
	}

	/** Host side. */
	public static void setCursorPosition(Vec4 position) {
		cursorPosition = position;
	}

	public static Vec4 getCenterPositionAsVector() {
		return RenderSettings.camera.center;
	}

	public static void resetSearchMode() {
	}

	public static boolean isOnGlobe(Vec4 position) {
		return position.getLength3() >= EARTH_POLAR_RADIUS;
	}
}
