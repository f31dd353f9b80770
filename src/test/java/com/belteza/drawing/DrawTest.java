/*
 * Drives each tool as a user would, through the harness. The line takes a node per click and ends
 * on Escape or on its button. The rectangle takes three presses and squares its third corner. The
 * circle takes a centre press and an edge press, and its plane comes from points loaded into the
 * engine bridge, or faces the camera when no points lie near. Each rendered frame records its GL
 * calls, so the live preview can be read back as vertices.
 */
package com.belteza.drawing;

import static com.belteza.drawing.PluginHarness.assertVec;
import static com.belteza.drawing.PluginHarness.corner;
import static com.belteza.drawing.PluginHarness.cursor;
import static com.belteza.drawing.PluginHarness.escape;
import static com.belteza.drawing.PluginHarness.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.drawing.circle.CircleObject;
import com.belteza.drawing.line.LineObject;
import com.belteza.drawing.rectangle.RectangleObject;

import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DrawTest extends PluginTest {

	@Test
	void aLineTakesANodeAClickAndEndsOnEscape() throws Exception {
		escape();
		LineObject line = plugin.start("Line");
		double[][] clicks = {{0, 0, 0}, {3, 4, 0}, {3, 4, 12}};
		for (double[] c : clicks) {
			cursor(c[0], c[1], c[2]);
			plugin.frame(false);
			PluginHarness.click();
		}
		cursor(5, 5, 5);
		plugin.frame(false);
		// The live segment runs on to the cursor.
		assertVec(new Vec4(5, 5, 5).subtract3(RenderSettings.camera.eye), plugin.vectors("glVertex3d").get(3));
		escape();

		assertEquals(3, line.getPointList().size());
		assertFalse(line.isAdding());
		// The location is the mean of the three nodes: (0+3+3)/3 = 2, (0+4+4)/3 = 8/3 and
		// (0+0+12)/3 = 4.
		assertVec(new Vec4(2, 8d / 3, 4), line.getLocationAsVec4());
		// 17 is the two segment lengths added up: 5 from (0, 0, 0) to (3, 4, 0), then 12 up to (3,
		// 4, 12).
		assertEquals(17, line.getDiameter(), 1e-9);
		assertTrue(line.isPositionEditable());
		// A click after Escape must not add a fourth node.
		PluginHarness.click();
		assertEquals(3, line.getPointList().size());

		// The button again ends the line still being drawn, which takes no more nodes.
		LineObject first = plugin.start("Line");
		// This click gives the first line its one node; pressing the button again then ends it,
		// and the next click goes to the new line.
		PluginHarness.click();
		plugin.start("Line");
		PluginHarness.click();
		assertFalse(first.isAdding());
		assertEquals(1, first.getPointList().size());
	}

	@Test
	void aRectangleSquaresItsThirdCornerAndEscapeUnloadsOneBeingPlaced() throws Exception {
		// The third press at (3, 1, 0) lies 1 beyond the second corner along the first edge;
		// squaring drops that part and keeps the perpendicular 1, which gives corner 3 at (2, 1,
		// 0).
		RectangleObject rectangle = plugin.rectangle(new Vec4(0, 0, 0), new Vec4(2, 0, 0), new Vec4(3, 1, 0));

		assertFalse(rectangle.isAdding());
		assertVec(new Vec4(2, 1, 0), corner(rectangle.toDBNode(), 3));
		// The centre of (0, 0), (2, 0), (2, 1) and (0, 1) is (1, 0.5, 0), and the diameter is the
		// diagonal, sqrt(2² + 1²) = sqrt(5).
		assertVec(new Vec4(1, 0.5, 0), rectangle.getLocationAsVec4());
		assertEquals(Math.sqrt(5), rectangle.getDiameter(), 1e-9);

		RectangleObject replaced = plugin.start("Rectangle");
		plugin.frame(false);
		// One corner is placed, so the rectangle is still being placed when the button is pressed
		// again.
		press();
		RectangleObject cancelled = plugin.start("Rectangle");
		assertFalse(PluginHarness.dataObjects().contains(replaced), "the button again cancels the one being placed");
		plugin.frame(false);
		press();
		escape();
		assertFalse(PluginHarness.dataObjects().contains(cancelled));
		// A finished rectangle must outlive both the button press and Escape.
		assertTrue(PluginHarness.dataObjects().contains(rectangle));
	}

	@Test
	void aCircleLiesOnThePlaneOfThePointsAroundItsCentreOrFacesTheCamera() throws Exception {
		// Points of the plane z = 0.5 x + 0.25 y around the centre (1, 1, 0.75).
		Path points = Files.createTempFile("plane", ".txt");
		// A 5 by 5 grid spaced 0.05 around (1, 1), each point lifted onto the plane; at the
		// centre, z = 0.5 + 0.25 = 0.75.
		StringBuilder text = new StringBuilder();
		for (int i = -2; i <= 2; i++) {
			for (int j = -2; j <= 2; j++) {
				double x = 1 + i * 0.05;
				double y = 1 + j * 0.05;
				text.append(x).append(' ').append(y).append(' ').append(0.5 * x + 0.25 * y).append('\n');
			}
		}
		Files.writeString(points, text);
		XStreamEngineBridge.INSTANCE.load(points);
		Vec4 centre = new Vec4(1, 1, 0.75);
		Vec4 eye = RenderSettings.camera.eye;

		// The edge press at (3, 2, 0) is off the plane, so the expected radius is measured from
		// where the ray from the eye through that point meets the plane.
		CircleObject circle = plugin.circle(centre, new Vec4(3, 2, 0));

		assertFalse(circle.isAdding());
		Vec4 normal = new Vec4(-0.5, -0.25, 1).normalize3();
		Vec4 ray = new Vec4(3, 2, 0).subtract3(eye);
		// Ray and plane intersection: t = n·(centre − eye) / n·ray, and the hit is eye + t·ray.
		Vec4 hit = eye.add3(ray.multiply3(normal.dot3(centre.subtract3(eye)) / normal.dot3(ray)));
		assertEquals(hit.distanceTo3(centre), circle.getRadius(), 1e-6);
		assertVec(centre, circle.getLocationAsVec4());
		// An axis perpendicular to the normal and an angle equal to the angle between the normal
		// and unit Y are what a turn between those two directions has.
		assertEquals(0, circle.getRotationQuaternion().getAxis().dot3(normal), 1e-6);
		assertEquals(normal.angleBetween3(Vec4.UNIT_Y).degrees, circle.getRotationQuaternion().getAngle().degrees, 1e-6);

		// Far from the points, the plane faces the camera.
		CircleObject facing = plugin.circle(new Vec4(-5, -5, 0), new Vec4(-2, -1, 0));
		// With no points near (−5, −5, 0), the radius is the plain distance to (−2, −1, 0):
		// sqrt(3² + 4²) = 5.
		assertEquals(5, facing.getRadius(), 1e-9);
		Quaternion expected = Quaternion.fromMatrix(Matrix.fromModelLookAt(RenderSettings.camera.center, eye, RenderSettings.camera.up));
		// A dot product of 1 between unit quaternions means they are the same rotation with the
		// same sign.
		assertEquals(0, expected.dot(facing.getRotationQuaternion()) - 1, 1e-9);

		CircleObject cancelled = plugin.start("Circle");
		plugin.frame(false);
		escape();
		assertFalse(PluginHarness.dataObjects().contains(cancelled));
		// The points file is emptied and loaded again, so later tests find no points to fit a
		// plane to.
		XStreamEngineBridge.INSTANCE.load(Files.writeString(points, ""));
	}
}
