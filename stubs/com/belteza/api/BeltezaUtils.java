// Stand-in for the host viewer's BeltezaUtils: the plane fit that the circle tool calls.
package com.belteza.api;

import gov.nasa.worldwind.geom.Plane;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.util.WWMath;

import java.util.List;

public final class BeltezaUtils {

	private BeltezaUtils() {
	}

	/**
	 * The least-squares plane through the points: it passes through their average, and its normal
	 * is the least prominent principal axis.
	 */
	public static Plane computePlane(List<Vec4> points) {
		Vec4 centre = Vec4.computeAveragePoint(points);
		Vec4 normal = WWMath.computePrincipalAxes(points)[2].normalize3();
		return new Plane(normal.x, normal.y, normal.z, -normal.dot3(centre));
	}
}
