/*
 * Calls the public methods that page scripts use on a running applet: camera, scale, background,
 * depth-buffer and debug switches, font and line widths, held repaints, face colours, editing of
 * points, lines and faces, the net slider, animation and loading a model from text. Each test runs
 * in one Host.edt call, so each call and paint finishes before the next check.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.swing.RepaintManager;

import org.junit.jupiter.api.Test;
import org.mivolin.x3d.Probe;
import org.mivolin.x3d.X3DScene;

/**
 * The calls that page scripts make on the running applet, made on the event thread where the
 * display paints.
 */
class ScriptTest {

	/** Counts the applet's repaint requests */
	static class Repaints extends RepaintManager {
		/**
		 * Number of addDirtyRegion calls for applets since this manager was installed.
		 */
		int count;

		@SuppressWarnings("deprecation")
		public void addDirtyRegion(Applet applet, int x, int y, int w, int h) {
			count++;
			super.addDirtyRegion(applet, x, y, w, h);
		}
	}

	@Test
	void viewCalls() throws Exception {
		Host.edt(() -> {
			JMath3D a = Host.start("obj", Host.CUBE, "nomspoints", "auto");
			// getAngles reports the elevation with its sign flipped, so 0.2 comes back as -0.2.
			a.positionCamera(0.6f, 0.2f, -0.1f);
			assertArrayEquals(new float[] {0.6f, -0.2f, -0.1f}, a.getAngles(), 1e-4f);
			a.positionCamera(0.3f, 0.4f);
			// The two-argument form resets the roll to 0.
			assertArrayEquals(new float[] {0.3f, -0.4f, 0}, a.getAngles(), 1e-4f);
			a.scale(1.5f);
			assertEquals(1.5f, a.getScale());
			a.setBackground("#102030");
			assertEquals(new Color(0x102030), a.affichage.getBackground());
			a.setBackground("102030");
			a.setBackground("#10203");
			// Neither "102030" without "#" nor five digits changes the background set before.
			assertEquals(new Color(0x102030), a.affichage.getBackground());
			a.setBackground(1, 2, 3);
			assertEquals(new Color(1, 2, 3), a.affichage.getBackground());
			a.paintZBuffer(true);
			assertTrue(a.affichage.model.printZBuffer);
			a.paintZBuffer(false);
			a.debugInfo(true);
			assertTrue(a.affichage.debugInfo);
			a.debugInfo(false);
			a.scale(1);
			// Back to scale 1 on white, so ink counts lines and names against a plain background.
			a.setBackground("#ffffff");

			int names = LoadingTest.ink(Host.paint(a));
			a.setFontSize(30);
			int large = LoadingTest.ink(Host.paint(a));
			assertTrue(large > names, names + " " + large);
			a.setLineWidth(0);
			a.setFontSize(0.1f);
			BufferedImage none = Host.paint(a);
			// Width 0 and a tiny font leave fewer than 30 dark pixels.
			assertTrue(LoadingTest.ink(none) < 30);
			a.setLineWidth(1, 0);
			BufferedImage visible = Host.paint(a);
			float[] t = Probe.tvert(a.affichage.model);
			// setLineWidth(1, 0) keeps visible edges, such as 6-2, full and draws no hidden ones,
			// such as 0-1.
			assertTrue(AppletTest.inked(visible, t, 0, 1) < 0.1f);
			assertEquals(1f, AppletTest.inked(visible, t, 6, 2), 0.01f);

			Repaints repaints = new Repaints();
			RepaintManager.setCurrentManager(repaints);
			try {
				a.dontRepaint();
				a.setBackground("#fefefe");
				a.scale(2);
				a.positionCamera(0, 0);
				// After dontRepaint, the settings change but no repaint is asked for until the
				// next paint; then scale(1) asks for exactly one.
				assertEquals(0, repaints.count);
				assertEquals(2f, a.getScale());
				assertEquals(new Color(0xfefefe), a.affichage.getBackground());
				Host.paint(a);
				a.scale(1);
				assertEquals(1, repaints.count);
			} finally {
				// Clears the counting manager so later repaints are not counted.
				RepaintManager.setCurrentManager(null);
			}
			return null;
		});
	}

	@Test
	void faceCalls() throws Exception {
		Host.edt(() -> {
			JMath3D a = Host.start("obj", Host.CUBE);
			assertEquals(8, a.nbPoints());
			assertEquals(12, a.nbLines());
			assertEquals(6, a.nbFaces());
			a.setFaceColor(2, "#ff8000", 0.5f);
			a.setFaceColor(3, "00ff80", 1);
			a.setFaceColor(4, 1, 2, 3, 0.2f);
			Host.paint(a);
			assertEquals(0xff8000, a.getFaceColor(2));
			assertEquals(127 / 255f, a.getFaceAlpha(2), 1e-6f);
			assertEquals(0x00ff80, a.getFaceColor(3));
			assertEquals(0x010203, a.getFaceColor(4));
			assertEquals(51 / 255f, a.getFaceAlpha(4), 1e-6f);
			// Face numbers run from 1 to 6 and "#fff" is not accepted, so these three calls change
			// nothing and faces 1, 5 and 6 stay uncoloured.
			a.setFaceColor(0, "#ffffff", 1);
			a.setFaceColor(7, 255, 255, 255, 1);
			a.setFaceColor(1, "#fff", 1);
			for (int f : new int[] {0, 1, 5, 6, 7})
				assertEquals(0, a.getFaceColor(f) + a.getFaceAlpha(f));
			return null;
		});
	}

	@Test
	void modelEditing() throws Exception {
		Host.edt(() -> {
			JMath3D a = Host.start("obj", Host.CUBE, "azimut", "0", "elevation", "0");
			X3DScene m = a.affichage.model;
			// addVertex returns the new 0-based index: 8 after the cube's 8 points, then 9 with
			// weight 2.
			assertEquals(8, a.addVertex(0, 0, 3));
			assertEquals(9, a.addVertex(0, 0, -3, 2));
			assertEquals(2f, Probe.weight(m, 9));
			// (1, 1, 1) is already vertex 6, so its index comes back; (0, 3, 0) is new and becomes
			// 10.
			assertEquals(6, a.addVertexIfNeeded(1, 1, 1));
			assertEquals(10, a.addVertexIfNeeded(0, 3, 0));
			a.setVertex(10, 0, 4, 0);
			a.setVertex(9, 0, 0, -4, 1);
			assertArrayEquals(new float[] {0, 0, 3, 0, 0, -4, 0, 4, 0}, Arrays.copyOfRange(Probe.vert(m), 24, 33));
			assertEquals(1f, Probe.weight(m, 9));
			// Index 11 is past the last point and is not added.
			a.setVertex(11, 9, 9, 9);
			assertEquals(11, a.nbPoints());
			a.addLine(6, 10);
			a.addLine(6, 6);
			a.addLine(6, 11);
			a.addLine(-1, 6);
			// Of the four lines only 6-10 is added: 6-6 joins a point to itself, 11 does not exist
			// and -1 is negative.
			assertEquals(13, a.nbLines());
			a.delLine(6, 10);
			a.delLine(6, 10);
			// The second delete finds nothing, and 0-6 is a cube diagonal, not a line.
			a.delLine(0, 6);
			assertEquals(12, a.nbLines());

			// a face larger than all others, coloured, is painted
			a.addFace(new int[] {4, 5, 6, 7, 8});
			a.setFaceColor(7, "#ff00ff", 1);
			BufferedImage img = Host.paint(a);
			assertNull(a.affichage.message);
			assertTrue(AppletTest.count(img, 0xff00ff) > 1000);
			assertEquals(7, a.nbFaces());

			// faces keep their colours when one before them goes
			a.setFaceColor(3, "#00ff00", 1);
			a.delFace(2);
			a.delFace(7);
			// After face 2 goes there are 6 faces, so 7 and 0 name none; green face 3 becomes face
			// 2 and the pentagon face 6.
			a.delFace(0);
			assertEquals(6, a.nbFaces());
			assertEquals(0x00ff00, a.getFaceColor(2));
			assertEquals(0xff00ff, a.getFaceColor(6));

			// a point goes with its lines and faces; the others move down and show as before
			float[] before = Probe.tvert(m).clone();
			a.delVertex(0);
			a.delVertex(11);
			assertEquals(10, a.nbPoints());
			assertEquals(9, a.nbLines());
			assertEquals(3, a.nbFaces());
			m.resortFaces();
			assertEquals(List.of(0, 1, 5, 4), m.face.get(0).vertex);
			assertEquals(List.of(1, 2, 6, 5), m.face.get(1).vertex);
			assertEquals(List.of(3, 4, 5, 6, 7), m.face.get(2).vertex);
			Host.paint(a);
			float[] after = Probe.tvert(m);
			for (int i = 0; i < 3 * 10; i++)
				assertEquals(before[i + 3], after[i], 1e-3f);
			a.delLine(5, 6);
			assertEquals(8, a.nbLines());

			// a line added to a single point has its depth in the z-buffer's range
			a.loadModel("v 0 0 0", "obj");
			a.addVertex(100, 0, 0);
			a.addLine(0, 1);
			Host.paint(a);
			float[] t = Probe.tvert(a.affichage.model);
			for (float z : new float[] {t[2], t[5]})
				assertTrue(z >= 0 && z <= 511, "depth " + z);
			return null;
		});
	}

	@Test
	void netAnimationAndLoadingCalls() throws Exception {
		Host.edt(() -> {
			// A patron value of 0 leaves the slider panel hidden until showNetSlider.
			JMath3D a = Host.start("obj", Host.CUBE, "patron", "0");
			X3DScene net = a.affichage.model;
			assertFalse(a.commandes.isVisible());
			a.showNetSlider(true);
			assertTrue(a.commandes.isVisible());
			a.unfold(0.5f);
			assertEquals(500, a.slider.getValue());
			AppletTest.around(net, 45);
			// Host.edt runs this directly here, as the test is already on the event thread.
			Host.edt(() -> { a.showNet(); return null; });
			AppletTest.around(net, 0);
			Host.paint(a);
			float[] t = Probe.tvert(net);
			for (int i = 0; i < net.nvert; i++)
				assertEquals(t[2], t[3 * i + 2], 0.5f);

			assertFalse(a.isAnimated());
			a.animationStart(0.1f, 0, 0.01f);
			assertTrue(a.isAnimated());
			// An opening step of 0.01 becomes 10 slider units.
			assertEquals(10, a.affichage.deltaOuverture);
			a.animationStop();
			assertFalse(a.isAnimated());

			// loadModel returns the same text it stores as the message, and null on success, which
			// also clears it.
			String error = a.loadModel("v 0 0 0;f 1 2 3", "obj");
			assertTrue(error.contains("DataFormatException"));
			assertEquals(error, a.affichage.message);
			assertNull(a.loadModel("v 0 0 0;v 1 0 0;v 0 1 0;f 1 2 3", "obj"));
			assertEquals(3, a.nbPoints());
			assertTrue(LoadingTest.ink(Host.paint(a), 0, 50, 400, 300) > 100);
			assertNull(a.affichage.message);

			// on a model that is no net, the slider and an opening animation open nothing
			a.slider.setValue(300);
			a.animationStart(0, 0, 0.01f);
			// Running one timer tick directly moves the slider by the step of 10 without waiting.
			a.affichage.timer.getActionListeners()[0].actionPerformed(null);
			a.animationStop();
			assertEquals(310, a.slider.getValue());
			return null;
		});
	}
}
