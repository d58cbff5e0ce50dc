import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Joins the applet as its host does: a stub hands the parameters and the document base, the size
 * is set before init, init runs on the event thread, and the applet then shows in a window.
 * Starting a new applet closes the last one.
 */
class Host implements AppletStub {
	static final int WIDTH = 400, HEIGHT = 300;
	/** A cube of side 2 around the origin: faces back, front, bottom, right, top, left */
	static final String CUBE = "v -1 -1 -1;v 1 -1 -1;v 1 1 -1;v -1 1 -1;v -1 -1 1;v 1 -1 1;v 1 1 1;v -1 1 1;"
			+ "f 1 4 3 2;f 5 6 7 8;f 1 2 6 5;f 2 3 7 6;f 3 4 8 7;f 4 1 5 8";
	static JFrame frame;
	static JMath3D applet;

	final Map<String, String> params = new HashMap<>();
	URL base;

	/** Parameters as name, value pairs */
	static JMath3D start(String... nameValues) throws Exception {
		return start(null, nameValues);
	}

	static JMath3D start(URL base, String... nameValues) throws Exception {
		Host stub = new Host();
		stub.base = base;
		for (int i = 0; i < nameValues.length; i += 2)
			stub.params.put(nameValues[i], nameValues[i + 1]);
		return edt(() -> {
			if (frame != null) {
				applet.affichage.timer.stop();
				frame.dispose();
			}
			applet = new JMath3D();
			applet.setStub(stub);
			applet.setSize(WIDTH, HEIGHT);
			applet.init();
			frame = new JFrame();
			frame.add(applet);
			frame.getContentPane().setPreferredSize(applet.getSize());
			frame.pack();
			frame.setVisible(true);
			return applet;
		});
	}

	/** What the display draws */
	static BufferedImage paint(JMath3D a) throws Exception {
		return edt(() -> {
			BufferedImage img = new BufferedImage(a.affichage.getWidth(), a.affichage.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			a.affichage.paint(g);
			g.dispose();
			return img;
		});
	}

	/** Runs on the event thread, as the display's own paints do */
	static <T> T edt(Callable<T> c) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			return c.call();
		FutureTask<T> task = new FutureTask<>(c);
		SwingUtilities.invokeLater(task);
		return task.get();
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return null; }
	public void appletResize(int width, int height) {}
}
