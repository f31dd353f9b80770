// Stand-in for the host viewer's Api: only the icon helper that the plug-in calls.
package com.belteza.api;

import java.awt.Image;

import javax.swing.ImageIcon;

public final class Api {

	private Api() {
	}

	public static ImageIcon resizeIcon(ImageIcon icon, int size) {
		return new ImageIcon(icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
	}
}
