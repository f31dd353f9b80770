/*
 * Checks the plug-in's lifecycle through its Activator. Started while the edition check is closed,
 * it must add nothing. Started through the harness, which opens the check, it must add three
 * toolbar buttons named Line, Rectangle and Circle, three handler services and one render layer.
 * Stopping it must take back the data object a tool started.
 */
package com.belteza.drawing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

class ActivatorTest {

	@Test
	void startCreatesTheToolsOnlyBehindTheEditionCheckAndStopUnloadsTheirObjects() throws Exception {
		BundleContext context = PluginHarness.context;
		// The framework, toolbar and layer list are static and shared by every test in the run, so
		// earlier starts may have left their own entries; every check below is made relative to
		// these counts.
		int buttons = LayoutHelper.getDrawingToolbar().getComponentCount();
		int handlers = PluginHarness.services(DataObjectHandlerInterface.class).size();
		int layers = RenderSettings.getRenderLayers().size();

		// SystemSettings' check is closed here, so this start is expected to leave the toolbar and
		// the handler services as they were.
		new Activator().start(context);
		assertEquals(buttons, LayoutHelper.getDrawingToolbar().getComponentCount());
		assertEquals(handlers, PluginHarness.services(DataObjectHandlerInterface.class).size());

		// The harness constructor opens the check only around its own start, so this second start
		// is the one expected to register the tools.
		PluginHarness plugin = new PluginHarness();
		assertEquals(buttons + 3, LayoutHelper.getDrawingToolbar().getComponentCount());
		assertEquals(handlers + 3, PluginHarness.services(DataObjectHandlerInterface.class).size());
		assertEquals(Set.of("Line", "Rectangle", "Circle"), plugin.buttons.keySet());
		assertEquals(layers + 1, RenderSettings.getRenderLayers().size());

		DataObject line = plugin.start("Line");
		assertTrue(PluginHarness.dataObjects().contains(line));
		// Stopping the harness's own Activator must unload the object its tool started, which the
		// service registry then no longer lists.
		plugin.stop();
		assertFalse(PluginHarness.dataObjects().contains(line));
	}
}
