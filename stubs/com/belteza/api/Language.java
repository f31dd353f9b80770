// Stand-in for the host viewer's Language: texts come from the ResourceBundle named by the file.
package com.belteza.api;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Language {

	private Language() {
	}

	public static String getTranslatedText(String file, String key) {
		return getTranslatedText(file, key, Locale.getDefault());
	}

	/** The text of key in the bundle named file; a missing key gives the key itself. */
	public static String getTranslatedText(String file, String key, Locale locale) {
		try {
			return ResourceBundle.getBundle(file, locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
