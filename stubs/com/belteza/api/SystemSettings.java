// Stand-in for the host viewer's SystemSettings: only the edition check that the plug-in calls.
package com.belteza.api;

public final class SystemSettings {

	private static boolean professional = false;

	private SystemSettings() {
	}

	/** The edition check: closed (false) unless a test opens it with its own call. */
	public static boolean isProfessional() {
		return professional;
	}

	/** For the tests' own calls only: no start, example or setting calls it. */
	public static void setProfessional(boolean open) {
		professional = open;
	}
}
