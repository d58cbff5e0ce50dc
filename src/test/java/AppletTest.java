import static java.awt.event.MouseEvent.BUTTON1;
import static java.awt.event.MouseEvent.BUTTON3;
import static java.awt.event.MouseEvent.MOUSE_CLICKED;
import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.mivolin.x3d.Face;
import org.mivolin.x3d.Patron;
import org.mivolin.x3d.Probe;
import org.mivolin.x3d.X3DScene;

/**
 * The notice, the start in the host, and the jobs that draw and move the model.
 */
class AppletTest {

	@Test
	void mainShowsTheNotice() throws Exception {
		JMath3D.main(new String[0]);
		Frame notice = Host.edt(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isVisible() && "JMath3D 2.1".equals(f.getTitle()))
					return f;
			return null;
		});
		assertNotNull(notice);
		String text = "";
		for (Component c : ((javax.swing.JFrame)notice).getContentPane().getComponents())
			text += ((JLabel)c).getText();
		assertTrue(text.contains("applet"), text);
		Host.edt(() -> { notice.dispose(); return null; });
	}

	@Test
	void initOnTheEventThreadBuildsTheDisplayTheSliderAndTheButton() throws Exception {
		JMath3D a = Host.start("obj", Host.CUBE, "patron", "0.5 curseur");
		assertSame(a.getContentPane(), a.affichage.getParent());
		assertTrue(a.slider.isShowing());
		JButton deplie = (JButton)a.commandes.getComponent(1);
		assertTrue(deplie.isShowing());
		assertTrue(deplie.getIcon().getIconWidth() > 0);
	}

	@Test
	void cubeIsDrawnWithItsHiddenEdgesDashed() throws Exception {
		JMath3D a = Host.start("obj", Host.CUBE);
		BufferedImage img = Host.paint(a);
		float[] t = Probe.tvert(a.affichage.model);
		// From the default camera corner 7 (1, 1, 1) is in front and corner 1 (-1, -1, -1) behind.
		assertEquals(1f, inked(img, t, 6, 2), 0.01f);
		float hidden = inked(img, t, 0, 1);
		assertTrue(hidden > 0.3f && hidden < 0.9f, "dashed: " + hidden);

		// a face of 120 vertices hides the segment behind it
		String polygon = "", face = "f";
		for (int i = 0; i < 120; i++) {
			polygon += "v " + Math.cos(i * Math.PI / 60) + " " + Math.sin(i * Math.PI / 60) + " 0;";
			face += " " + (i + 1);
		}
		a = Host.start("obj", polygon + face + ";v 0.3 -0.9 -0.5;v 0.3 0.9 -0.5;l 121 122", "azimut", "0", "elevation", "0");
		img = Host.paint(a);
		assertNull(a.affichage.message);
		hidden = inked(img, Probe.tvert(a.affichage.model), 120, 121);
		assertTrue(hidden > 0.3f && hidden < 0.9f, "dashed: " + hidden);

		// an edge between points past 32767 is drawn
		a = Host.start("obj", "v 0 0 0 0;".repeat(32768) + "v -1 -1 0;v 1 1 0;l 32769 32770", "azimut", "0", "elevation", "0");
		assertEquals(1f, inked(Host.paint(a), Probe.tvert(a.affichage.model), 32768, 32769), 0.01f);
	}

	/** The share of inked pixels along the middle of the edge from point i to point j */
	static float inked(BufferedImage img, float[] t, int i, int j) {
		int n = 0, ink = 0;
		for (float s = 0.2f; s <= 0.8f; s += 0.005f, n++) {
			int x = Math.round(t[3 * i] + s * (t[3 * j] - t[3 * i]));
			int y = Math.round(t[3 * i + 1] + s * (t[3 * j + 1] - t[3 * i + 1]));
			boolean dark = false;
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++)
					dark |= (img.getRGB(x + dx, y + dy) & 0xff) < 128;
			if (dark) ink++;
		}
		return ink / (float)n;
	}

	static int count(BufferedImage img, int rgb) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if ((img.getRGB(x, y) & 0xffffff) == rgb) n++;
		return n;
	}

	@Test
	void cameraParametersSetTheView() throws Exception {
		JMath3D a = Host.start("obj", Host.CUBE, "azimut", "0.5", "elevation", "0.3", "rotationpropre", "0.2");
		assertArrayEquals(new float[] {0.5f, -0.3f, 0.2f}, a.getAngles(), 1e-4f);
		// top red, bottom blue, the others grey, all opaque
		String colours = "5(#ff0000) 3(#0000ff) 1-2, 4, 6:#808080";
		BufferedImage above = Host.paint(Host.start("obj", Host.CUBE, "couleursfaces", colours, "elevation", "0.4"));
		assertTrue(count(above, 0xff0000) > 1000);
		assertEquals(0, count(above, 0x0000ff));
		BufferedImage below = Host.paint(Host.start("obj", Host.CUBE, "couleursfaces", colours, "elevation", "-0.4"));
		assertEquals(0, count(below, 0xff0000));
		assertTrue(count(below, 0x0000ff) > 1000);
	}

	static void mouse(JMath3D a, int id, int button, int x, int y) {
		int mask = button == BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK;
		a.dispatchEvent(new MouseEvent(a, id, System.currentTimeMillis(), mask, x, y, 1, false, button));
	}

	/** Presses, drags and quickly releases; returns where the view showed the model direction p before the release */
	static float[] drag(JMath3D a, int button, int x0, int y0, int x1, int y1, float... p) throws Exception {
		return Host.edt(() -> {
			mouse(a, MOUSE_PRESSED, button, x0, y0);
			mouse(a, MOUSE_DRAGGED, button, x1, y1);
			float[] out = new float[3];
			a.affichage.amat.transform(p, out, 1);
			mouse(a, MOUSE_RELEASED, button, x1, y1);
			return out;
		});
	}

	@Test
	void mouseTurnsZoomsAndAnimates() throws Exception {
		JMath3D a = Host.start("obj", Host.CUBE, "azimut", "0", "elevation", "0");
		// dragging left carries the near side to the left, and a quick release keeps it turning
		assertTrue(drag(a, BUTTON1, 200, 150, 100, 150, 0, 0, 1)[0] < -0.9f);
		assertTrue(a.isAnimated());
		float[] turning = Host.edt(() -> a.getAngles());
		Thread.sleep(200);
		assertNotEquals(turning[0], Host.edt(() -> a.getAngles())[0]);
		// a click stops it
		Host.edt(() -> {
			for (int id : new int[] {MOUSE_PRESSED, MOUSE_RELEASED, MOUSE_CLICKED})
				mouse(a, id, BUTTON1, 200, 150);
			return null;
		});
		assertFalse(a.affichage.timer.isRunning());
		a.positionCamera(0, 0);
		// dragging up carries it up
		assertTrue(drag(a, BUTTON1, 200, 150, 200, 50, 0, 0, 1)[1] < -0.5f);
		a.positionCamera(0, 0);
		// the right button turning clockwise around the centre turns the model clockwise: right goes down
		assertEquals(1f, drag(a, BUTTON3, 300, 150, 200, 250, 1, 0, 0)[1], 1e-3f);
		Host.edt(() -> {
			a.dispatchEvent(new MouseWheelEvent(a, MouseEvent.MOUSE_WHEEL, 0, 0, 200, 150, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 3));
			return null;
		});
		assertEquals(Math.pow(1.05, 3), a.getScale(), 1e-5);
	}

	/** Angle in degrees between the normals of two faces of the net */
	static double angle(X3DScene net, Face f, Face g) {
		double[] n = normal(net, f), m = normal(net, g);
		return Math.toDegrees(Math.acos(n[0] * m[0] + n[1] * m[1] + n[2] * m[2]));
	}

	static double[] normal(X3DScene net, Face f) {
		float[] v = Probe.vert(net);
		int a = 3 * f.vertex.get(0), b = 3 * f.vertex.get(1), c = 3 * f.vertex.get(2);
		double ux = v[b] - v[a], uy = v[b + 1] - v[a + 1], uz = v[b + 2] - v[a + 2];
		double wx = v[c] - v[b], wy = v[c + 1] - v[b + 1], wz = v[c + 2] - v[b + 2];
		double x = uy * wz - uz * wy, y = uz * wx - ux * wz, z = ux * wy - uy * wx;
		double n = Math.sqrt(x * x + y * y + z * z);
		return new double[] {x / n, y / n, z / n};
	}

	/** The faces that unfold around the first face, each at the given angle from it */
	static int around(X3DScene net, double degrees) throws Exception {
		return Host.edt(() -> {
			Face root = null;
			for (Face f : net.face)
				if (Probe.parent(f) == null) root = f;
			int n = 0;
			for (Face f : net.face)
				if (Probe.parent(f) == root) {
					assertEquals(degrees, angle(net, root, f), 0.5);
					n++;
				}
			return n;
		});
	}

	@Test
	void netOpensWithItsSliderAndUnfoldsFlat() throws Exception {
		JMath3D a = Host.start("obj", Host.CUBE, "patron", "etoile 0.5 curseur");
		X3DScene net = a.affichage.model;
		assertTrue(net instanceof Patron);
		assertTrue(a.commandes.isVisible());
		assertEquals(500, a.slider.getValue());
		// half way from 90 to 180 degrees between faces: 45 degrees between their normals
		assertEquals(4, around(net, 45));
		Host.edt(() -> { a.slider.setValue(250); return null; });
		around(net, 67.5);
		// a quick flick of the slider keeps it opening
		Host.edt(() -> {
			a.slider.dispatchEvent(new MouseEvent(a.slider, MOUSE_PRESSED, 0, 0, 5, 5, 1, false, BUTTON1));
			a.slider.setValue(650);
			a.slider.dispatchEvent(new MouseEvent(a.slider, MOUSE_RELEASED, 0, 0, 5, 5, 1, false, BUTTON1));
			return null;
		});
		Thread.sleep(300);
		assertNotEquals(650, (int)Host.edt(() -> a.slider.getValue()));
		// a click on the slider stops it
		Host.edt(() -> {
			for (int id : new int[] {MOUSE_PRESSED, MOUSE_RELEASED, MOUSE_CLICKED})
				a.slider.dispatchEvent(new MouseEvent(a.slider, id, 0, 0, 5, 5, 1, false, BUTTON1));
			return null;
		});
		assertFalse(a.affichage.timer.isRunning());
		// the button lays it flat, face-on
		Host.edt(() -> { ((JButton)a.commandes.getComponent(1)).doClick(); return null; });
		around(net, 0);
		Host.paint(a);
		float[] t = Probe.tvert(net);
		for (int i = 0; i < net.nvert; i++)
			assertEquals(t[2], t[3 * i + 2], 0.5f);
		// 'ligne' unfolds the faces one after the other
		X3DScene ligne = Host.start("obj", Host.CUBE, "patron", "ligne 1").affichage.model;
		assertTrue(around(ligne, 0) < 4);
	}

	@Test
	void animationTurnsTheViewAndOpensTheNet() throws Exception {
		JMath3D a = Host.start("obj", Host.CUBE, "patron", "0", "animation", "0.05 0.02 0.02");
		assertTrue(a.isAnimated());
		float[] before = Host.edt(() -> a.getAngles());
		Thread.sleep(300);
		assertNotEquals(before[0], Host.edt(() -> a.getAngles())[0]);
		assertTrue(Host.edt(() -> a.slider.getValue()) > 0);
	}
}
