// Stand-in for the host viewer's export writer: a name line, then one "x y z" line a point.
package com.belteza.api.data;

import gov.nasa.worldwind.geom.Vec4;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.List;

public class OutputWriter {

	private final Writer writer;

	public OutputWriter(Writer writer) {
		this.writer = writer;
	}

	public void writeData(String name, List<Vec4> points) {
		try {
			writer.write(name + "\n");
			for (Vec4 point : points) {
				writer.write(point.x + " " + point.y + " " + point.z + "\n");
			}
			writer.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
