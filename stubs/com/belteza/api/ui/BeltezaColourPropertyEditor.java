// Stand-in for the host viewer's colour editor: l2fprod's colour editor.
package com.belteza.api.ui;

import com.l2fprod.common.beans.editor.ColorPropertyEditor;

public class BeltezaColourPropertyEditor extends ColorPropertyEditor {
}
