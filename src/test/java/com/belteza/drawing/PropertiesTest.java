/*
 * Checks the property sheet in each drawing's editor: which properties each kind shows, with their
 * labels and categories, and how an edit on the sheet of the first selected object reaches that
 * object and the other selected objects of the same kind, each taking one history snapshot.
 */
package com.belteza.drawing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belteza.api.data.DataObject;
import com.belteza.drawing.circle.CircleObject;
import com.belteza.drawing.line.LineObject;
import com.belteza.drawing.rectangle.RectangleObject;
import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PropertiesTest extends PluginTest {

	/** The properties of the object's editor, by name. */
	private static Map<String, Property> sheet(DataObject object) {
		Map<String, Property> properties = new LinkedHashMap<String, Property>();
		// The sheet must be the editor panel's first component, or the cast fails.
		for (Property property : ((PropertySheetPanel) object.getEditor().getComponent(0)).getProperties()) {
			properties.put(property.getName(), property);
		}
		return properties;
	}

	/** Each property's label and category. */
	private static String labels(DataObject object) {
		StringBuilder labels = new StringBuilder();
		for (Property property : sheet(object).values()) {
			// Writes name=label/category; an empty category leaves nothing after the slash, as in
			// "name=Name/".
			labels.append(property.getName()).append('=').append(property.getDisplayName()).append('/').append(property.getCategory()).append(' ');
		}
		return labels.toString().trim();
	}

	@Test
	void theSheetShowsAndEditsTheProperties() throws Exception {
		LineObject line = plugin.line(new Vec4(0, 0, 0), new Vec4(1, 0, 0));
		RectangleObject rectangle = plugin.rectangle(new Vec4(0, 0, 0), new Vec4(1, 0, 0), new Vec4(1, 1, 0));
		CircleObject circle = plugin.circle(new Vec4(0, 0, 0), new Vec4(1, 0, 0));
		CircleObject other = plugin.circle(new Vec4(3, 0, 0), new Vec4(4, 0, 0));
		assertEquals("name=Name/ colour=Colour/Advanced lineWidth=Width/Advanced", labels(line));
		assertEquals("name=Name/ colour=Colour/Advanced lineWidth=Width/Advanced filled=Filled/Advanced", labels(rectangle));
		assertEquals("name=Name/ colour=Colour/Advanced lineWidth=Width/Advanced radius=Radius/Advanced filled=Filled/Advanced",
				labels(circle));

		// The circle comes first, so its sheet is the one being edited; the line and the other
		// circle are the peers.
		DataObject.setSelectedObjects(List.of(circle, line, other));
		int history = circle.getHistory().size();
		int otherHistory = other.getHistory().size();
		Map<String, Property> sheet = sheet(circle);
		sheet.get("colour").setValue(Color.RED);
		assertEquals(Color.RED, circle.getColour());
		// The snapshot is taken before the change, so the new history entry still holds the old
		// colour, green.
		assertEquals(Color.GREEN.getRGB(), Integer.parseInt(circle.getHistory().get(history).getProperty("Colour")));
		assertEquals(Color.RED, other.getColour());
		assertEquals(otherHistory + 1, other.getHistory().size());
		// The selected line keeps green, so only peers of the circle's own kind follow the edit.
		assertEquals(Color.GREEN, line.getColour());

		sheet.get("radius").setValue(2.5d);
		sheet.get("filled").setValue(true);
		// Radius and filled reach the other circle as the colour did.
		assertEquals(2.5, other.getRadius());
		assertEquals(true, other.getFilled());

		// A null colour is ignored: the object keeps red and the sheet still shows it.
		sheet.get("colour").setValue(null);
		assertEquals(Color.RED, circle.getColour());
		assertEquals(Color.RED, sheet.get("colour").getValue());
	}
}
