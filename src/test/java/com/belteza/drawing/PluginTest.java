/*
 * Starts a fresh harness before each test and, after it, clears dragging, picking and selection,
 * which are static host state, before stopping the plug-in, so none of them carries into the next
 * test.
 */
package com.belteza.drawing;

import com.belteza.api.data.DataObject;
import com.belteza.api.rendering.BeltezaPickUtil;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** A test of the plug-in started afresh behind the edition check, and stopped after. */
abstract class PluginTest {

	PluginHarness plugin;

	@BeforeEach
	void startPlugin() throws Exception {
		plugin = new PluginHarness();
	}

	@AfterEach
	void stopPlugin() throws Exception {
		BeltezaPickUtil.setDragging(false);
		BeltezaPickUtil.pick(0);
		DataObject.setSelectedObjects(List.of());
		plugin.stop();
	}
}
