/*
 * Checks saving and restoring, export, moving and turning, and goTo. A drawing's DBNode given to
 * the newest tool that supports it must yield an object of the same class, registered as a
 * service, whose own node agrees on every key in SAVED. A node of another kind gives null, and one
 * with no colour throws. Moving or turning a finished line or rectangle must carry its nodes and
 * fire one change each time.
 */
package com.belteza.drawing;

import static com.belteza.drawing.PluginHarness.assertVec;
import static com.belteza.drawing.PluginHarness.corner;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.OutputWriter;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.drawing.circle.CircleObject;
import com.belteza.drawing.line.LineObject;
import com.belteza.drawing.rectangle.RectangleObject;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SaveMoveTest extends PluginTest {

	/**
	 * Keys of all three kinds, so each kind is compared on keys it may not write too; the Point_
	 * and P keys sample the line's nodes and the rectangle's corners, one axis or more each.
	 */
	private static final String[] SAVED = {"Name", "LocationX", "LocationY", "LocationZ", "RotationX", "RotationY", "RotationZ",
			"RotationW", "Colour", "LineWidth", "Filled", "Radius", "Count", "Point_0_X", "Point_1_Y", "Point_2_Z", "P1X", "P2Y",
			"P3X", "P3Y", "P3Z"};

	@Test
	void eachKindComesBackFromItsNodeThroughItsOwnTool() throws Exception {
		LineObject line = plugin.line(new Vec4(0, 0, 0), new Vec4(2, 0, 0), new Vec4(2, 3, 1));
		RectangleObject rectangle = plugin.rectangle(new Vec4(0, 0, 0), new Vec4(2, 0, 0), new Vec4(3, 1, 0));
		CircleObject circle = plugin.circle(new Vec4(1, 1, 0), new Vec4(1, 3, 0));
		line.setColour(Color.BLUE);
		line.setLineWidth(4);
		rectangle.setFilled(true);
		circle.setFilled(true);
		circle.setRadius(1.5);

		for (DataObject original : new DataObject[] {line, rectangle, circle}) {
			DBNode node = original.toDBNode();
			DataObject restored = PluginHarness.toolFor(original).createObjectDBNode(node);
			assertEquals(original.getClass(), restored.getClass());
			assertTrue(PluginHarness.dataObjects().contains(restored));
			for (String key : SAVED) {
				assertEquals(node.getProperty(key), restored.toDBNode().getProperty(key), key);
			}
		}
		// A node of another kind gives null and leaves the line being drawn to Escape.
		LineObject drawing = plugin.start("Line");
		// The line's tool gets a circle's node and must refuse it.
		assertNull(PluginHarness.toolFor(line).createObjectDBNode(circle.toDBNode()));
		PluginHarness.escape();
		// Escape still ends the line being drawn, so the refused node left it untouched.
		assertFalse(drawing.isAdding());
		DBNode noColour = rectangle.toDBNode();
		noColour.setProperty("Colour", null);
		// With no colour the node must fail with NumberFormatException rather than restore with
		// some other colour.
		assertThrows(NumberFormatException.class, () -> PluginHarness.toolFor(rectangle).createObjectDBNode(noColour));
	}

	@Test
	void aLineExportsItsNameAndNodes() throws Exception {
		LineObject line = plugin.line(new Vec4(0, 0, 0), new Vec4(2, 0, 1));
		StringWriter text = new StringWriter();
		line.export(new OutputWriter(text));
		// The name on the first line, then one line per node with its coordinates as Java prints
		// doubles, each line ending in a newline.
		assertEquals("Line\n0.0 0.0 0.0\n2.0 0.0 1.0\n", text.toString());
	}

	@Test
	void aFinishedLineOrRectangleCarriesItsNodesWhenMovedOrTurned() throws Exception {
		Quaternion quarterTurn = Quaternion.fromAxisAngle(Angle.fromDegrees(90), Vec4.UNIT_Z);
		LineObject line = plugin.line(new Vec4(0, 0, 0), new Vec4(2, 0, 0));
		List<Object> told = new ArrayList<Object>();
		line.addPropertyChangeListener(told::add);
		// The line's centre is (1, 0, 0), so moving it to (3, 0, 0) shifts both nodes by 2 along
		// x, with one change event.
		line.setLocationAsVec4(new Vec4(3, 0, 0));
		assertVec(new Vec4(2, 0, 0), line.getPointList().get(0).getPosition());
		assertVec(new Vec4(4, 0, 0), line.getPointList().get(1).getPosition());
		assertEquals(1, told.size());
		line.setRotationQuaternion(quarterTurn);
		// A quarter turn about z around the centre (3, 0, 0) takes the offset (−1, 0, 0) to (0,
		// −1, 0), so the first node goes to (3, −1, 0).
		assertVec(new Vec4(3, -1, 0), line.getPointList().get(0).getPosition());
		assertVec(new Vec4(3, 1, 0), line.getPointList().get(1).getPosition());
		assertEquals(2, told.size());

		RectangleObject rectangle = plugin.rectangle(new Vec4(0, 0, 0), new Vec4(2, 0, 0), new Vec4(2, 1, 0));
		rectangle.addPropertyChangeListener(told::add);
		// The centre (1, 0.5, 0) moves to (3, 0.5, 0), a shift of 2 along x: corner 1 goes to (2,
		// 0, 0) and corner 3 to (4, 1, 0).
		rectangle.setLocationAsVec4(new Vec4(3, 0.5, 0));
		assertVec(new Vec4(2, 0, 0), corner(rectangle.toDBNode(), 1));
		assertVec(new Vec4(4, 1, 0), corner(rectangle.toDBNode(), 3));
		assertEquals(3, told.size());
		// The turn is composed with the present rotation, so only the quarter turn is added;
		// around (3, 0.5), corner 1's offset (−1, −0.5) becomes (0.5, −1), giving (3.5, −0.5).
		rectangle.setRotationQuaternion(quarterTurn.multiply(rectangle.getRotationQuaternion()));
		assertVec(new Vec4(3.5, -0.5, 0), corner(rectangle.toDBNode(), 1));
		assertVec(new Vec4(3.5, 1.5, 0), corner(rectangle.toDBNode(), 2));
		assertEquals(4, told.size());
	}

	@Test
	void goToCentresTheCameraOnAFinishedDrawingOnly() throws Exception {
		RenderSettings.Camera camera = RenderSettings.camera;
		Vec4 eye = camera.eye;
		try {
			LineObject placing = plugin.start("Line");
			placing.goTo();
			// A line still being drawn must leave the camera's centre where it was, at zero.
			assertVec(Vec4.ZERO, camera.center);
			LineObject line = plugin.line(new Vec4(4, 0, 0), new Vec4(6, 0, 0));
			line.goTo();
			assertVec(new Vec4(5, 0, 0), camera.center);
			// The line's centre is (5, 0, 0); the eye stands back along the view direction by
			// twice the diameter of 2, which gives (5, 0, 4).
			assertVec(new Vec4(5, 0, 4), camera.eye);
		} finally {
			// The camera is static and shared, so it is put back whether or not the checks pass.
			camera.center = Vec4.ZERO;
			camera.eye = eye;
		}
	}
}
