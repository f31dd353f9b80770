/*
 * Supplies property-sheet labels for rectangles: the parent rows from DataObjectRB plus translated
 * labels for the colour, lineWidth and filled properties.
 */
package com.belteza.drawing.rectangle;

import com.belteza.api.Language;
import com.belteza.api.data.DataObjectRB;
import com.belteza.drawing.Activator;

public class RectangleObjectRB extends DataObjectRB {

    /**
     * The field is static, so the table is built once and shared by every instance.
     */
    private static Object[][] results = null;

    @Override
    protected Object[][] getContents() {
        if (results == null) {
            final Object[][] dataArray = super.getContents();
            // Three extra rows follow the copied parent rows, each a key/label pair whose key
            // matches a property name bound in RectangleObject.
            results = new Object[dataArray.length + 3][2];
            for (int i = 0; i < dataArray.length; i++) {
                for (int t = 0; t < dataArray[i].length; t++) {
                    results[i][t] = dataArray[i][t];
                }
            }
            results[dataArray.length][0] = "colour"; //$NON-NLS-1$
            results[dataArray.length][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "colour");
            results[dataArray.length + 1][0] = "lineWidth"; //$NON-NLS-1$
            results[dataArray.length + 1][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "width");
            results[dataArray.length + 2][0] = "filled"; //$NON-NLS-1$
            results[dataArray.length + 2][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "filled");
        }
        return results;
    }
}
