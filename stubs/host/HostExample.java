// A stand-in for the host viewer, which is not to be had: a short example that does the viewer's
// part for the drawing plug-in and no more. It starts the embedded OSGi framework, loads a point
// file into the point-cloud engine stand-in, opens a window with the drawing toolbar, a JOGL view
// and the editor of the newest drawing, and starts the plug-in's Activator.
package host;

import com.belteza.api.data.DataObject;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.drawing.Activator;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.glu.GLU;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;

public final class HostExample implements GLEventListener {

	/** The framework's context, which the plug-in gets. */
	static BundleContext context;

	private final GLU glu = new GLU();
	private final GLJPanel view = new GLJPanel(new GLCapabilities(GLProfile.get(GLProfile.GL2)));
	private final double[] modelview = new double[16];
	private final double[] projection = new double[16];
	private final int[] viewport = new int[4];
	/** The mouse position of a press whose pick pass is still to be rendered. */
	private Point pickAt = null;

	public static void main(String[] args) throws Exception {
		GLProfile.initSingleton();
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("drawing-host").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Felix framework = new Felix(config);
		framework.start();
		context = framework.getBundleContext();
		if (args.length > 0) {
			XStreamEngineBridge.INSTANCE.load(Paths.get(args[0]));
		}
		Activator activator = new Activator();
		SwingUtilities.invokeAndWait(() -> {
			try {
				new HostExample().open(framework, activator);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private void open(Felix framework, Activator activator) throws Exception {
		JFrame frame = new JFrame("Drawing plug-in host example");
		JPanel editor = new JPanel(new BorderLayout());
		editor.setPreferredSize(new Dimension(280, 600));
		view.setPreferredSize(new Dimension(800, 600));
		view.addGLEventListener(this);
		MouseAdapter mouse = new ViewMouse();
		view.addMouseListener(mouse);
		view.addMouseMotionListener(mouse);
		frame.add(LayoutHelper.getDrawingToolbar(), BorderLayout.NORTH);
		frame.add(view, BorderLayout.CENTER);
		frame.add(editor, BorderLayout.EAST);

		// The editor shows the sheet of the newest drawing.
		context.addServiceListener(event -> {
			if (event.getType() == ServiceEvent.REGISTERED) {
				DataObject object = (DataObject) context.getService(event.getServiceReference());
				SwingUtilities.invokeLater(() -> {
					editor.removeAll();
					editor.add(object.getEditor());
					editor.revalidate();
					editor.repaint();
				});
			}
		}, "(" + Constants.OBJECTCLASS + "=" + DataObject.class.getName() + ")");

		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				try {
					activator.stop(context);
					framework.stop();
					framework.waitForStop(5000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		activator.start(context);
		frame.validate();
		new Timer(40, e -> view.repaint()).start();
	}

	@Override
	public void init(GLAutoDrawable drawable) {
		drawable.getGL().setSwapInterval(0);
	}

	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
	}

	@Override
	public void dispose(GLAutoDrawable drawable) {
	}

	@Override
	public void display(GLAutoDrawable drawable) {
		GL2 gl = drawable.getGL().getGL2();
		RenderSettings.Camera camera = RenderSettings.camera;
		Vec4 look = camera.center.subtract3(camera.eye);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		glu.gluPerspective(45, (double) drawable.getSurfaceWidth() / Math.max(1, drawable.getSurfaceHeight()),
				look.getLength3() / 1000, look.getLength3() * 100);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		// The eye is the origin: the plug-in sends its vertices relative to it.
		glu.gluLookAt(0, 0, 0, look.x, look.y, look.z, camera.up.x, camera.up.y, camera.up.z);
		gl.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, modelview, 0);
		gl.glGetDoublev(GL2.GL_PROJECTION_MATRIX, projection, 0);
		gl.glGetIntegerv(GL2.GL_VIEWPORT, viewport, 0);
		gl.glDisable(GL2.GL_DEPTH_TEST);

		if (pickAt != null) {
			// The pick pass: every pickable drawn in its own colour, read back under the mouse.
			gl.glDisable(GL2.GL_BLEND);
			gl.glDisable(GL2.GL_DITHER);
			gl.glClearColor(0f, 0f, 0f, 1f);
			gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
			renderLayers(gl, camera.eye, true);
			ByteBuffer pixel = ByteBuffer.allocate(4);
			gl.glReadPixels(pickAt.x, viewport[3] - 1 - pickAt.y, 1, 1, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, pixel);
			BeltezaPickUtil.pick(((pixel.get(0) & 0xFF) << 16) | ((pixel.get(1) & 0xFF) << 8) | (pixel.get(2) & 0xFF));
			pickAt = null;
		}

		gl.glClearColor(0.1f, 0.1f, 0.15f, 1f);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
		gl.glPointSize(2f);
		gl.glColor3f(0.7f, 0.7f, 0.7f);
		gl.glBegin(GL2.GL_POINTS);
		for (Vec4 point : XStreamEngineBridge.INSTANCE.getPoints()) {
			gl.glVertex3d(point.x - camera.eye.x, point.y - camera.eye.y, point.z - camera.eye.z);
		}
		gl.glEnd();
		renderLayers(gl, camera.eye, false);
	}

	private static void renderLayers(GL2 gl, Vec4 eye, boolean pick) {
		for (BeltezaRenderLayer layer : RenderSettings.getRenderLayers()) {
			layer.render(gl, eye, pick);
		}
	}

	/** The mouse position unprojected onto the plane z = 0. */
	private Vec4 unproject(MouseEvent e) {
		double[] near = new double[3];
		double[] far = new double[3];
		int y = viewport[3] - 1 - e.getY();
		glu.gluUnProject(e.getX(), y, 0, modelview, 0, projection, 0, viewport, 0, near, 0);
		glu.gluUnProject(e.getX(), y, 1, modelview, 0, projection, 0, viewport, 0, far, 0);
		Vec4 eye = RenderSettings.camera.eye;
		double t = (-eye.z - near[2]) / (far[2] - near[2]);
		return new Vec4(eye.x + near[0] + t * (far[0] - near[0]), eye.y + near[1] + t * (far[1] - near[1]), 0);
	}

	/** The view's mouse: moves set the cursor position, presses pick first, every event goes on. */
	private final class ViewMouse extends MouseAdapter {

		@Override
		public void mouseMoved(MouseEvent e) {
			LocationHelper.setCursorPosition(unproject(e));
			view.repaint();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			mouseMoved(e);
		}

		@Override
		public void mousePressed(MouseEvent e) {
			LocationHelper.setCursorPosition(unproject(e));
			pickAt = e.getPoint();
			view.display();
			BeltezaPickUtil.setDragging(BeltezaPickUtil.getPickedObject() != null);
			for (MouseListener listener : RenderSettings.getMouseListeners()) {
				listener.mousePressed(e);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			BeltezaPickUtil.setDragging(false);
			for (MouseListener listener : RenderSettings.getMouseListeners()) {
				listener.mouseReleased(e);
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			for (MouseListener listener : RenderSettings.getMouseListeners()) {
				listener.mouseClicked(e);
			}
		}
	}
}
