/*
 * Checks rendering through the recorded GL calls and dragging of handles. In the plain pass every
 * drawing's vertices appear relative to the eye, and the circle is placed with one glTranslated.
 * In the pick pass each node is a GL_POINTS vertex in its own colour; handles() maps those
 * vertices back to world positions, so a test can pick a handle by colour and drag it by moving
 * the cursor over frames while dragging is on.
 */
package com.belteza.drawing;

import static com.belteza.drawing.PluginHarness.assertVec;
import static com.belteza.drawing.PluginHarness.corner;
import static com.belteza.drawing.PluginHarness.cursor;
import static com.belteza.drawing.PluginHarness.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.data.DataObject;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.drawing.circle.CircleObject;
import com.belteza.drawing.line.LineObject;
import com.belteza.drawing.rectangle.RectangleObject;
import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RenderDragTest extends PluginTest {

	/** The handles of the last frame: each point's position (not eye-relative) and its colour. */
	private Map<Vec4, Integer> handles() {
		Map<Vec4, Integer> handles = new LinkedHashMap<Vec4, Integer>();
		int colour = 0;
		boolean points = false;
		for (Object[] call : plugin.calls) {
			if (call[0].equals("glColor3ub")) {
				// Packs the three unsigned bytes as 0xRRGGBB; the & 0xFF undoes Java's signed
				// bytes, so (byte) −1 counts as 255 and (1, 2, 3) gives 0x010203.
				colour = ((Byte) call[1] & 0xFF) << 16 | ((Byte) call[2] & 0xFF) << 8 | ((Byte) call[3] & 0xFF);
			} else if (call[0].equals("glBegin")) {
				// Each glBegin decides whether the vertices after it count as handles.
				points = call[1].equals(GL2.GL_POINTS);
			} else if (points && call[0].equals("glVertex3d")) {
				Vec4 eye = RenderSettings.camera.eye;
				// The eye is added back, so keys are world positions; a second handle at the same
				// position would replace the first.
				handles.put(new Vec4((Double) call[1] + eye.x, (Double) call[2] + eye.y, (Double) call[3] + eye.z), colour);
			}
		}
		return handles;
	}

	@Test
	void everyDrawingIsRenderedInBothPassesUntilItIsUnloaded() throws Exception {
		Vec4 eye = RenderSettings.camera.eye;
		plugin.line(new Vec4(0, 0, 0), new Vec4(2, 0, 0));
		plugin.rectangle(new Vec4(0, 0, 1), new Vec4(2, 0, 1), new Vec4(2, 1, 1));
		CircleObject circle = plugin.circle(new Vec4(5, 5, 0), new Vec4(6, 5, 0));

		plugin.frame(false);
		List<Vec4> vertices = plugin.vectors("glVertex3d");
		// (2, 0, 0) is the line's end, (2, 1, 1) the rectangle's third corner and (0, 1, 1) its
		// fourth, which the tool derives from the other three.
		for (Vec4 point : new Vec4[] {new Vec4(2, 0, 0), new Vec4(0, 1, 1), new Vec4(2, 1, 1)}) {
			assertTrue(vertices.stream().anyMatch(v -> v.distanceTo3(point.subtract3(eye)) < 1e-9), point + " drawn");
		}
		// Only the circle translates, once, to its centre (5, 5, 0) relative to the eye.
		assertEquals(List.of(new Vec4(5, 5, 0).subtract3(eye)), plugin.vectors("glTranslated"));

		plugin.frame(true);
		Map<Vec4, Integer> handles = handles();
		assertEquals(5, handles.size());
		// Five distinct colours, so each handle can be picked on its own.
		assertEquals(5, handles.values().stream().distinct().count());
		assertEquals(1, plugin.vectors("glTranslated").size(), "the circle is drawn in the pick pass too");
		// Picks by the colour of the handle at (2, 0, 1), the rectangle's second corner; the
		// picked object must be a DrawingNode at that position.
		BeltezaPickUtil.pick(handles.get(new Vec4(2, 0, 1)));
		assertVec(new Vec4(2, 0, 1), ((DrawingNode) BeltezaPickUtil.getPickedObject()).getPosition());
		// A node built as not pickable must return false from a pick-pass render.
		assertFalse(new DrawingNode(new Vec4(1, 1, 1), false).render(PluginHarness.gl, eye, true), "a node that is not pickable");

		// Unloading through the circle's own tool must take it out of the layer, so no
		// glTranslated is left.
		PluginHarness.toolFor(circle).unload(circle);
		plugin.frame(false);
		assertEquals(List.of(), plugin.vectors("glTranslated"));
	}

	/** Picks the handle at from, then drags it to each target, a frame each; gives the changes told. */
	private List<Object> drag(DataObject object, Vec4 from, Vec4... targets) {
		List<Object> told = new ArrayList<Object>();
		object.addPropertyChangeListener(told::add);
		// A plain frame and then a pick frame, so the handles and their colours are from the
		// present state.
		plugin.frame(false);
		plugin.frame(true);
		BeltezaPickUtil.pick(handles().get(from));
		// Dragging is switched on only when something was picked.
		BeltezaPickUtil.setDragging(BeltezaPickUtil.getPickedObject() != null);
		for (Vec4 target : targets) {
			cursor(target.x, target.y, target.z);
			// Each move reaches the layer only through a frame, since no other event is sent.
			plugin.frame(false);
		}
		BeltezaPickUtil.setDragging(false);
		// One last frame with dragging off, which the history checks show ends the drag with one
		// snapshot.
		plugin.frame(false);
		return told;
	}

	@Test
	void aDraggedHandleFollowsTheCursorWithOneSnapshotADrag() throws Exception {
		RectangleObject rectangle = plugin.rectangle(new Vec4(0, 0, 0), new Vec4(2, 0, 0), new Vec4(3, 1, 0));
		int history = rectangle.getHistory().size();
		// Corner 2 goes from (2, 0, 0) to (3, 0, 0) and corner 3 follows from (2, 1, 0) to (3, 1,
		// 0), keeping the square; the repeated target changes nothing, and three frames of drag
		// still give one snapshot.
		assertFalse(drag(rectangle, new Vec4(2, 0, 0), new Vec4(2.5, 0, 0), new Vec4(3, 0, 0), new Vec4(3, 0, 0)).isEmpty());
		assertVec(new Vec4(3, 0, 0), corner(rectangle.toDBNode(), 2));
		assertVec(new Vec4(3, 1, 0), corner(rectangle.toDBNode(), 3));
		assertEquals(history + 1, rectangle.getHistory().size());
		// A second drag gives a second snapshot: one per drag, not one per frame.
		drag(rectangle, new Vec4(3, 0, 0), new Vec4(4, 0, 0), new Vec4(4, 0, 0));
		assertEquals(history + 2, rectangle.getHistory().size());

		LineObject line = plugin.line(new Vec4(0, 0, 0), new Vec4(2, 0, 0));
		history = line.getHistory().size();
		List<Object> told = drag(line, new Vec4(2, 0, 0), new Vec4(2, 3, 0), new Vec4(2, 4, 0));
		// The change event names the line itself as its source.
		assertSame(line, ((PropertyChangeEvent) told.get(0)).getSource());
		assertVec(new Vec4(2, 4, 0), line.getPointList().get(1).getPosition());
		assertEquals(history + 1, line.getHistory().size());
	}
}
