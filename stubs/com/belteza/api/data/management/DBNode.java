// Stand-in for the host viewer's database node: a tag and string properties.
package com.belteza.api.data.management;

import java.util.LinkedHashMap;
import java.util.Map;

public class DBNode {

	private String tagID = "";
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public String getTagID() {
		return tagID;
	}

	public void setTagID(String tagID) {
		this.tagID = tagID;
	}

	/** The value stored under key, or null when there is none. */
	public String getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}
}
