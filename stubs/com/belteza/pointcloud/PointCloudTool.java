// Stand-in for the host viewer's PointCloudTool: it only keeps the snap flag.
package com.belteza.pointcloud;

public final class PointCloudTool {

	private static boolean snapEnabled = false;

	private PointCloudTool() {
	}

	public static void enableSnapTool(boolean enable) {
		snapEnabled = enable;
	}
}
