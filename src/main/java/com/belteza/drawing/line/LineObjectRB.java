/*
 * Extends the parent's resource table with translated labels for the colour and lineWidth keys.
 * The merged table is built on the first call and cached in a static field shared by all
 * instances.
 */
package com.belteza.drawing.line;

import com.belteza.api.Language;
import com.belteza.api.data.DataObjectRB;
import com.belteza.drawing.Activator;

public class LineObjectRB extends DataObjectRB
{
    /**
     * Once built, it keeps the translations that were in effect at the first call.
     */
    private static Object[][] results = null;

    @Override
    protected Object[][] getContents()
    {
        if (results == null)
        {
            Object[][] dataArray = super.getContents();

            // Two rows longer than the parent's table: a parent with 5 rows gives 7, and the new
            // keys go in rows 5 and 6.
            results = new Object[dataArray.length + 2][2];

            for (int i = 0; i < dataArray.length; i++)
            {
                for (int t = 0; t < dataArray[i].length; t++)
                {
                    results[i][t] = dataArray[i][t];
                }
            }

            results[dataArray.length][0] = "colour";
            results[dataArray.length][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "colour");
            results[dataArray.length + 1][0] = "lineWidth";
            results[dataArray.length + 1][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "width");
        }

        return results;
    }
}
