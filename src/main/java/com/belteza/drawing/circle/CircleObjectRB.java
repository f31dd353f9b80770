/*
 * Supplies property-sheet labels for circles. It copies the inherited key/label rows and appends
 * four rows for colour, line width, radius and filled, with labels translated from the drawing
 * language file. The array is built on the first call and cached in a static field shared by every
 * instance.
 */
package com.belteza.drawing.circle;

import com.belteza.api.Language;
import com.belteza.api.data.DataObjectRB;
import com.belteza.drawing.Activator;

public class CircleObjectRB extends DataObjectRB {

	private static Object[][] results = null;

	@Override
	protected Object[][] getContents() {
		if (results == null) {
			Object[][] dataArray = super.getContents();

			// If the parent returns 10 rows, the new entries land at indices 10 to 13.
			results = new Object[dataArray.length + 4][2];

			for (int i = 0; i < dataArray.length; i++) {
				for (int t = 0; t < dataArray[i].length; t++)
					results[i][t] = dataArray[i][t];
			}
			
			results[dataArray.length][0] = "colour";
			results[dataArray.length][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "colour");

			results[dataArray.length + 1][0] = "lineWidth";
			results[dataArray.length + 1][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "width");
			
			results[dataArray.length + 2][0] = "radius";
			results[dataArray.length + 2][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "radius");
			
			results[dataArray.length + 3][0] = "filled";
			results[dataArray.length + 3][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "filled");
		}
		return results;

	}

}
