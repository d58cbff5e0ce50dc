/*
 * Checks that models reach the display from inline OBJ text, from files found beside the document
 * and from Géospace figure text, that a failed load leaves a message that is painted, and that the
 * parameters for point names, face colours, line widths, depth buffer, debug box, scale and
 * background change what is drawn. Each test starts the applet through Host and runs inside
 * Host.edt, so loading, paints and checks follow one another on the event thread. Pixel checks
 * count dark pixels with ink, or reuse AppletTest.inked and AppletTest.count.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mivolin.x3d.Probe;
import org.mivolin.x3d.X3DScene;

/**
 * The models, their loading errors, and the parameters that dress them, on the event thread where
 * the display paints.
 */
class LoadingTest {

	/** The model, its faces in their initial order */
	static X3DScene model(JMath3D a) {
		// Tests that read m.face by index call this first, so index 0 is the face of the first f
		// statement.
		a.affichage.model.resortFaces();
		return a.affichage.model;
	}

	@Test
	void inlineObjGivesItsPointsLinesAndFaces() throws Exception {
		Host.edt(() -> {
			JMath3D a = Host.start("obj", "v 0 0 0;v 0.4e+1 0 0 3;v 0 4 \\;0;# v 9 9 9;v 0 0 40 e-1;"
					+ "f 1/1/1 2/2/2 3/3/3;f 1//1 -3//2 4//3;fo 2/1 3/2 4/3;l 1 -1", "azimut", "0", "elevation", "0");
			X3DScene m = model(a);
			assertArrayEquals(new float[] {0, 0, 0, 4, 0, 0, 0, 4, 0, 0, 0, 4}, Arrays.copyOf(Probe.vert(m), 12), 1e-5f);
			assertEquals(4, a.nbPoints());
			assertEquals(3f, Probe.weight(m, 1));
			assertEquals(List.of(0, 1, 2), m.face.get(0).vertex);
			assertEquals(List.of(0, 1, 3), m.face.get(1).vertex);
			assertEquals(List.of(1, 2, 3), m.face.get(2).vertex);
			assertEquals(6, a.nbLines());
			// the barycentre, at x = 12 / 6 = 2, is the centre of the view
			Host.paint(a);
			float[] t = Probe.tvert(m);
			float centre = a.affichage.getWidth() / 2f;
			// With azimut and elevation 0, x = 0 and x = 4 lie equally far on either side of the
			// centre at x = 2, so their screen offsets from the middle of the display have ratio
			// -1.
			assertEquals(-1f, (t[3] - centre) / (t[0] - centre), 1e-3f);
			return null;
		});
	}

	@Test
	void objRejectsAFifthCoordinateAndAThirdSlash() throws Exception {
		// Both texts go straight to FiltreObj.open without the applet and must throw rather than
		// be read loosely.
		for (String text : new String[] {"v 1 2 3 4 5", "v 1 2 3\nf 1/1/1/1"})
			assertThrows(DataFormatException.class, () -> new FiltreObj().open(new StringReader(text), new X3DScene()));
	}

	@Test
	void modelFileIsReadBesideTheDocumentAndItsExtensionChoosesTheFilter(@TempDir Path dir) throws Exception {
		Host.edt(() -> {
			// A file holds one statement per line, so the inline semicolons become newlines.
			Files.writeString(dir.resolve("cube.obj"), Host.CUBE.replace(';', '\n'));
			Files.writeString(dir.resolve("cube.txt"), Host.CUBE.replace(';', '\n'));
			Files.writeString(dir.resolve("figure.g3w"), "Bonjour");
			java.net.URL base = new File(dir.toFile(), "page.html").toURI().toURL();
			// The file is resolved against the folder of page.html; "model" and "fichier" both
			// name it.
			assertEquals(6, Host.start(base, "model", "cube.obj").nbFaces());
			assertEquals(8, Host.start(base, "fichier", "cube.obj").nbPoints());
			// A .txt file sets no error message and loads no point.
			JMath3D other = Host.start(base, "model", "cube.txt");
			assertNull(other.affichage.message);
			assertEquals(0, other.nbPoints());
			// The .g3w extension sends "Bonjour" to the Géospace reader, whose error names the
			// expected heading.
			assertTrue(Host.start(base, "model", "figure.g3w").affichage.message.contains("Figure Géospace"));
			return null;
		});
	}

	/**
	 * Semicolons split its lines, as in inline OBJ text; the test below shows it loads without
	 * error.
	 */
	static final String FIGURE = "Figure Géospace;Figure en fil de fer;Numéro de version: 3.2;"
			+ " Uxyz par rapport à la petite dimension de la fenêtre: 1;"
			+ " Rotations de Rxyz: verticale: 10 east 20 north 0;"
			+ " Paramètres de position de Rxyz: 1 2 3; A = Point(1, 2, 3)";

	@Test
	void geospaceTextIsCheckedEachTime() throws Exception {
		Host.edt(() -> {
			// Loading valid text again after the failure must give no message, so an error does
			// not carry over to the next load.
			assertNull(Host.start("textedelafigure", FIGURE).affichage.message);
			String error = Host.start("textedelafigure", "Bonjour").affichage.message;
			assertTrue(error.contains("Le texte doit commencer par \"Figure Géospace\""), error);
			assertNull(Host.start("textedelafigure", FIGURE).affichage.message);
			assertTrue(Host.start("textedelafigure", "Figure Géospace;Figure en bois").affichage.message.contains("inconnu"));
			return null;
		});
	}

	/** Dark pixels, those of lines and letters */
	static int ink(BufferedImage img, int x0, int y0, int x1, int y1) {
		// Only the low byte, blue, is compared, which on a white background picks out black lines
		// and letters.
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if ((img.getRGB(x, y) & 0xff) < 128) n++;
		return n;
	}

	static int ink(BufferedImage img) {
		return ink(img, 0, 0, img.getWidth(), img.getHeight());
	}

	@Test
	void loadErrorIsShown() throws Exception {
		Host.edt(() -> {
			// Index 9 on three vertices makes the load fail; the message then shows as dark text
			// in the strip from (3, 8) to (100, 22).
			JMath3D a = Host.start("obj", "v 0 0 0;v 1 0 0;v 0 1 0;f 1 2 9");
			assertTrue(a.affichage.message.contains("DataFormatException"), a.affichage.message);
			assertTrue(ink(Host.paint(a), 3, 8, 100, 22) > 20);
			return null;
		});
	}

	@Test
	void pointNamesAreDrawnBesideThePoints() throws Exception {
		Host.edt(() -> {
			// With "auto", named points get letters in order; the second point, of weight 0, gets
			// no name, so the third is B.
			X3DScene auto = model(Host.start("obj", "v 0 0 0;v 1 0 0 0;v 0 1 0;l 1 2;l 2 3", "nomspoints", "auto"));
			assertEquals(Arrays.asList("A", null, "B"), Arrays.asList(Probe.name(auto, 0), Probe.name(auto, 1), Probe.name(auto, 2)));
			// A dot leaves its point unnamed, and points past the end of the list stay unnamed.
			X3DScene list = model(Host.start("obj", Host.CUBE, "nomspoints", "P . R"));
			assertEquals(Arrays.asList("P", null, "R", null), Arrays.asList(Probe.name(list, 0), Probe.name(list, 1), Probe.name(list, 2), Probe.name(list, 3)));
			int none = ink(Host.paint(Host.start("obj", Host.CUBE)));
			int names = ink(Host.paint(Host.start("obj", Host.CUBE, "nomspoints", "auto")));
			int large = ink(Host.paint(Host.start("obj", Host.CUBE, "nomspoints", "auto", "taillepolice", "30")));
			assertTrue(none < names && names < large, none + " " + names + " " + large);
			return null;
		});
	}

	@Test
	void faceColoursInBothForms() throws Exception {
		Host.edt(() -> {
			// Face 1 has no alpha and gets 1; .5 gives 127/255 and .25 gives 64/255. Face 5 is
			// never coloured and reports 0 for both colour and alpha.
			JMath3D a = Host.start("obj", Host.CUBE, "couleursfaces", "1(#ff0000) 2(#00ff00, .5) 3 à 4, 6:#0000ff, .25");
			int[] colours = new int[6];
			float[] alphas = new float[6];
			for (int f = 1; f <= 6; f++) {
				colours[f - 1] = a.getFaceColor(f);
				alphas[f - 1] = a.getFaceAlpha(f);
			}
			assertArrayEquals(new int[] {0xff0000, 0x00ff00, 0xff, 0xff, 0, 0xff}, colours);
			assertArrayEquals(new float[] {1, 127 / 255f, 64 / 255f, 64 / 255f, 0, 64 / 255f}, alphas, 1e-6f);
			// "a", "-" and "to" work as ranges too, "3-3" names one face, and face 6, outside all
			// ranges, stays 0.
			JMath3D ranges = Host.start("obj", Host.CUBE, "couleursfaces", "1 a 2, 3-3, 4 to 5:#123456");
			assertEquals(0x123456, ranges.getFaceColor(5));
			assertEquals(0, ranges.getFaceColor(6));
			JMath3D toutes = Host.start("obj", Host.CUBE, "couleursfaces", "toutes:#abcdef, .5");
			assertEquals(0xabcdef, toutes.getFaceColor(6));
			assertEquals(127 / 255f, toutes.getFaceAlpha(1), 1e-6f);
			return null;
		});
	}

	@Test
	void faceColourRangesStopAtTheLastFace() throws Exception {
		// Ranges past face 6 are cut: "5 à 9" colours faces 5 and 6 only, and "7" and "9-12"
		// change nothing, so face 6 keeps red. face.get(4) is face 5.
		X3DScene cube = new X3DScene(new StringReader(Host.CUBE.replace(';', '\n')), new FiltreObj());
		cube.setFaceColor("5 à 9", "ff0000", 1);
		cube.setFaceColor("7", "00ff00", 1);
		cube.setFaceColor("9-12", "00ff00", 1);
		assertEquals(0, cube.face.get(3).getColor());
		assertEquals(0xff0000, cube.face.get(4).getColor());
		assertEquals(0xff0000, cube.face.get(5).getColor());
	}

	@Test
	void displaySettings() throws Exception {
		Host.edt(() -> {
			// hidden edges: one width draws them dashed, a second width of 0 hides them
			JMath3D one = Host.start("obj", Host.CUBE, "epaisseur", "1");
			BufferedImage thin = Host.paint(one);
			float[] t = Probe.tvert(one.affichage.model);
			// The same cube and view give the same projected points, so t from the first applet
			// serves here.
			BufferedImage thick = Host.paint(Host.start("obj", Host.CUBE, "epaisseur", "3 0"));
			assertTrue(AppletTest.inked(thin, t, 0, 1) > 0.3f);
			assertTrue(AppletTest.inked(thick, t, 0, 1) < 0.1f);
			assertTrue(ink(thick) > 2 * ink(thin));
			assertEquals(0, ink(Host.paint(Host.start("obj", Host.CUBE, "epaisseur", "0"))));
			// the depth buffer image covers the view
			BufferedImage zbuffer = Host.paint(Host.start("obj", Host.CUBE, "zbuffer", "oui"));
			// No white pixel is left once the depth image is drawn.
			assertEquals(0, AppletTest.count(zbuffer, 0xffffff));
			// the debug box
			assertEquals(0xffffff, thin.getRGB(100, 100) & 0xffffff);
			// Pixel (100, 100) is plain background without the debug parameter; an empty value is
			// enough to switch the box on.
			assertNotEquals(0xffffff, Host.paint(Host.start("obj", Host.CUBE, "debug", "")).getRGB(100, 100) & 0xffffff);
			// scale, and echelle after it
			assertEquals(2f, Host.start("obj", Host.CUBE, "scale", "3", "echelle", "2").getScale());
			JMath3D scaled = Host.start("obj", Host.CUBE, "scale", "2");
			Host.paint(scaled);
			float[] t2 = Probe.tvert(scaled.affichage.model);
			// t[0] and t[18] are the screen x of vertices 0 and 6, so doubling the scale doubles
			// their distance.
			assertEquals(2 * (t[18] - t[0]), t2[18] - t2[0], 0.01f);
			// background
			assertEquals(0x336699, Host.paint(Host.start("obj", Host.CUBE, "couleurfond", "#336699")).getRGB(1, 1) & 0xffffff);
			// Both parameter names set the same background.
			assertEquals(0x336699, Host.paint(Host.start("obj", Host.CUBE, "background", "#336699")).getRGB(1, 1) & 0xffffff);
			return null;
		});
	}
}
