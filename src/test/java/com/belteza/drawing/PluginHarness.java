/*
 * Plays the host for the tests. One embedded Felix framework serves the whole run as a service
 * registry. Each harness starts its own Activator with the edition check opened, maps the last
 * three toolbar buttons by tooltip and takes the last render layer as its drawing layer. Input
 * reaches the plug-in by the host's routes: the cursor through LocationHelper, mouse events
 * through RenderSettings' listeners and Escape through the keyboard focus manager. Frames go into
 * a GL2 that appends every call to a static list, which tests read back after each frame.
 */
package com.belteza.drawing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belteza.api.SystemSettings;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.drawing.circle.CircleObject;
import com.belteza.drawing.line.LineObject;
import com.belteza.drawing.rectangle.RectangleObject;
import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * Does the host's part for the tests: the plug-in started by its Activator in one embedded
 * framework, behind the edition check opened by the test's own call, and driven as the host view
 * drives it, with a GL2 that records its calls.
 */
final class PluginHarness {

	/**
	 * Static, so the framework starts once, when the class is first used, and every harness
	 * registers into the same registry.
	 */
	static final BundleContext context = startFramework();

	/**
	 * Source of every synthetic mouse and key event.
	 */
	private static final Component source = new JPanel();

	/**
	 * Each harness owns its Activator, so stop() stops only what this harness started.
	 */
	final Activator activator = new Activator();
	final DrawingRenderLayer layer;
	/**
	 * Keyed by tooltip text, so tests name tools as "Line", "Rectangle" and "Circle"; each value
	 * is the button's first action listener only.
	 */
	final Map<String, ActionListener> buttons = new HashMap<String, ActionListener>();
	/** Each GL call of the last frame: its name, then its arguments. */
	static final List<Object[]> calls = new ArrayList<Object[]>();
	static final GL2 gl = recordingGl();

	PluginHarness() throws Exception {
		// The check is closed again in finally, so a start that throws cannot leave it open for
		// later tests.
		SystemSettings.setProfessional(true);
		try {
			activator.start(context);
		} finally {
			SystemSettings.setProfessional(false);
		}
		Component[] tools = LayoutHelper.getDrawingToolbar().getComponents();
		// Takes the last three components, so buttons left by earlier starts are skipped; fewer
		// than three components gives a negative index and an exception.
		for (int i = tools.length - 3; i < tools.length; i++) {
			AbstractButton button = (AbstractButton) tools[i];
			buttons.put(button.getToolTipText(), button.getActionListeners()[0]);
		}
		List<?> layers = RenderSettings.getRenderLayers();
		// The newest layer is taken as this harness's, so nothing may add a layer between the
		// start and this line.
		layer = (DrawingRenderLayer) layers.get(layers.size() - 1);
	}

	/** GL2 has too many methods for a java.lang.reflect.Proxy, so Byte Buddy makes the recorder, once. */
	private static GL2 recordingGl() {
		try {
			return (GL2) new ByteBuddy().subclass(Object.class).implement(GL2.class).method(ElementMatchers.isAbstract())
					.intercept(InvocationHandlerAdapter.of((proxy, method, args) -> {
						List<Object> call = new ArrayList<Object>();
						call.add(method.getName());
						// A call with no arguments records its name alone; arguments are kept
						// boxed, so readers cast them back to Double or Byte.
						if (args != null) {
							call.addAll(Arrays.asList(args));
						}
						calls.add(call.toArray());
						// Every GL method returns null, so the recorder only suits the calls whose
						// results the layer ignores.
						return null;
					}).withoutMethodCache()).make().load(GL2.class.getClassLoader()).getLoaded()
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static BundleContext startFramework() {
		try {
			Map<String, String> config = new HashMap<String, String>();
			config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("drawing-test").toString());
			Felix framework = new Felix(config);
			framework.start();
			return framework.getBundleContext();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The services of the class, oldest first. */
	@SuppressWarnings("unchecked")
	static <T> List<T> services(Class<T> type) throws Exception {
		List<T> services = new ArrayList<T>();
		ServiceReference<?>[] references = context.getServiceReferences(type.getName(), null);
		// OSGi gives null rather than an empty array when no service of the class is registered,
		// so the result is then an empty list.
		if (references != null) {
			// service.id grows with each registration, so sorting on it puts the newest service
			// last, which start() and toolFor() rely on.
			Arrays.sort(references, (a, b) -> Long.compare((Long) a.getProperty(Constants.SERVICE_ID),
					(Long) b.getProperty(Constants.SERVICE_ID)));
			for (ServiceReference<?> reference : references) {
				services.add((T) context.getService(reference));
			}
		}
		return services;
	}

	static List<DataObject> dataObjects() throws Exception {
		return services(DataObject.class);
	}

	/** The newest tool that handles the object. */
	static DataObjectHandlerInterface toolFor(DataObject object) throws Exception {
		// The last match wins, so the newest registration that supports the object is chosen over
		// older ones from earlier starts; with no match the result is null.
		DataObjectHandlerInterface handler = null;
		for (DataObjectHandlerInterface tool : services(DataObjectHandlerInterface.class)) {
			if (tool.supports(object)) {
				handler = tool;
			}
		}
		return handler;
	}

	/** Presses the tool's toolbar button and gives the object it starts. */
	@SuppressWarnings("unchecked")
	<T extends DataObject> T start(String tool) throws Exception {
		// The listener gets a null event. The object it starts is taken to be the newest
		// DataObject service, and an empty registry makes get(-1) throw.
		buttons.get(tool).actionPerformed(null);
		List<DataObject> objects = dataObjects();
		return (T) objects.get(objects.size() - 1);
	}

	static void cursor(double x, double y, double z) {
		LocationHelper.setCursorPosition(new Vec4(x, y, z));
	}

	/** A left-button press, as the view passes it on. */
	static void press() {
		for (MouseListener listener : RenderSettings.getMouseListeners()) {
			// The event's x and y are 0; the place of the press is whatever cursor() last set.
			listener.mousePressed(new MouseEvent(source, MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1));
		}
	}

	/** A left click, as the view passes it on. */
	static void click() {
		for (MouseListener listener : RenderSettings.getMouseListeners()) {
			listener.mouseClicked(new MouseEvent(source, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1));
		}
	}

	static void escape() {
		// Only a key press is sent, with no release or typed event, and it reaches whatever
		// dispatchers are registered with the current focus manager.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(
				new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
	}

	/** Renders one frame through the drawing layer, as the view does, from the camera's eye. */
	void frame(boolean pick) {
		// Cleared first, so earlier frames and calls made outside a frame do not mix into this
		// frame's record.
		calls.clear();
		// The eye is the reference point, so every recorded vertex and translation is relative to
		// it.
		layer.render(gl, RenderSettings.camera.eye, pick);
	}

	/** The x, y and z arguments of each of the last frame's calls of the GL method, such as glVertex3d. */
	List<Vec4> vectors(String method) {
		List<Vec4> vectors = new ArrayList<Vec4>();
		for (Object[] call : calls) {
			if (call[0].equals(method)) {
				// Expects three Double arguments after the name; a call with any other argument
				// types throws ClassCastException here.
				vectors.add(new Vec4((Double) call[1], (Double) call[2], (Double) call[3]));
			}
		}
		return vectors;
	}

	/** A line with these nodes, ended with Escape. */
	LineObject line(Vec4... nodes) throws Exception {
		LineObject line = start("Line");
		for (Vec4 node : nodes) {
			// No frame between clicks, unlike placed(); the line takes its node on each click.
			cursor(node.x, node.y, node.z);
			click();
		}
		escape();
		return line;
	}

	/** Starts the tool's drawing and places it with a frame and a press at each point. */
	private <T extends DataObject> T placed(String tool, Vec4... points) throws Exception {
		T drawing = start(tool);
		for (Vec4 point : points) {
			cursor(point.x, point.y, point.z);
			// A frame at each point before the press, as the view renders between a move and a
			// press.
			frame(false);
			press();
		}
		return drawing;
	}

	/** A rectangle placed at each corner. */
	RectangleObject rectangle(Vec4... corners) throws Exception {
		return placed("Rectangle", corners);
	}

	/** A circle placed at its centre and at its edge. */
	CircleObject circle(Vec4 centre, Vec4 edge) throws Exception {
		return placed("Circle", centre, edge);
	}

	static void assertVec(Vec4 expected, Vec4 actual) {
		// The message shows both vectors when they are more than 1e-9 apart.
		assertEquals(0, expected.distanceTo3(actual), 1e-9, expected + " != " + actual);
	}

	/** Corner i of a saved rectangle. */
	static Vec4 corner(DBNode node, int i) {
		// Reads the P{i}X, P{i}Y and P{i}Z keys; a missing key gives Double.parseDouble a null,
		// which throws NullPointerException.
		return new Vec4(Double.parseDouble(node.getProperty("P" + i + "X")), Double.parseDouble(node.getProperty("P" + i + "Y")),
				Double.parseDouble(node.getProperty("P" + i + "Z")));
	}

	void stop() throws Exception {
		activator.stop(context);
	}
}
