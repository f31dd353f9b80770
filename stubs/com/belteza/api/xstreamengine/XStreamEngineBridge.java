// Stand-in for the host viewer's point-cloud engine: the points that the host loaded, and a
// selection of them by volume.
package com.belteza.api.xstreamengine;

import gov.nasa.worldwind.geom.Vec4;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class XStreamEngineBridge {

	public static final XStreamEngineBridge INSTANCE = new XStreamEngineBridge();

	private final List<Vec4> points = new ArrayList<Vec4>();
	private final List<Vec4> selected = new ArrayList<Vec4>();

	private XStreamEngineBridge() {
	}

	/** Host side: replaces the points with those of an "x y z" text file, a point a line. */
	public synchronized void load(Path file) throws IOException {
		points.clear();
		for (String line : Files.readAllLines(file)) {
			String[] xyz = line.trim().split("\\s+");
			if (xyz.length >= 3) {
				points.add(new Vec4(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2])));
			}
		}
	}

	/** Host side. */
	public synchronized List<Vec4> getPoints() {
		return new ArrayList<Vec4>(points);
	}

	/** Selects the points within volume[3] of (volume[0], volume[1], volume[2]). */
	public synchronized void selectPointsByVolume(double[] volume, int length, boolean add, boolean remove) {
		Vec4 centre = new Vec4(volume[0], volume[1], volume[2]);
		for (Vec4 point : points) {
			if (point.distanceTo3(centre) <= volume[3]) {
				selected.add(point);
			}
		}
	}

	public synchronized long getSelectedPointsCount() {
		return selected.size();
	}

	/** Copies x, y and z of count selected points, from the first one, into positions. */
	public synchronized void getSelectedPoints(double[] positions, byte[] colours, float[] gaussian, long first, int count) {
		for (int i = 0; i < count; i++) {
			Vec4 point = selected.get((int) first + i);
			positions[i * 3] = point.x;
			positions[i * 3 + 1] = point.y;
			positions[i * 3 + 2] = point.z;
		}
	}

	public synchronized void clearSelectedPoints() {
		selected.clear();
	}
}
