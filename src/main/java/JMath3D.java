/*
 * Shows a 3D model in an X3DJPanel beside a hidden column holding a vertical slider and an unfold
 * button. init builds the widgets on the event thread, then reads page parameters in a fixed
 * order: model source, point names, face colours, optional net wrapping, line width, z-buffer,
 * font size, camera, background and animation. The public methods after init let page scripts
 * change the scene, colours, camera and animation, and most repaint unless dontRepaint() has set
 * the panel's flag. The slider and the net share one scale where 1000 means an opening of 1.0.
 * main only opens a window saying the program must run inside a web page.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.mivolin.x3d.Face;
import org.mivolin.x3d.Patron;
import org.mivolin.x3d.X3DImportFilter;
import org.mivolin.x3d.X3DJPanel;
import org.mivolin.x3d.X3DScene;

public class JMath3D extends JApplet
	implements ActionListener, ChangeListener, FocusListener {
	/* Composants graphiques */
	X3DJPanel affichage;
	/**
	 * The two borders are swapped onto the root pane by focusGained and focusLost.
	 */
	Border bordureActive = BorderFactory.createLineBorder(Color.black);
	Border bordureInactive = BorderFactory.createEmptyBorder();
	JPanel commandes = new JPanel();
	/**
	 * Slider values 0 to 1000 become openings 0 to 1 in stateChanged, by dividing by 1000.
	 */
	JSlider slider = new JSlider(JSlider.VERTICAL, 0, 1000, 0);

	String mdname = null;
	
	/**
	 * Milliseconds; a slider press and release closer together than this counts as a flick that
	 * starts the opening animation.
	 */
	long SEUIL_ANIM = 500;
	long startTime;
	int sliderDerniereValeur;
	
	/**
	 * The match is case-sensitive: "OBJ", "x3d" or any other extension gets the base
	 * X3DImportFilter.
	 */
	X3DImportFilter getImportFilter(String ext) {
		if (ext.equals("obj"))
			return new FiltreObj();
		if (ext.equals("g3w"))
			return new FiltreG3w();
		return new X3DImportFilter();
	}
	
	private void createGUI() {
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));
		
		affichage.setBackground(Color.white);
		getContentPane().add(affichage);

		// Mouse events on the applet are forwarded to the panel, which handles rotation and zoom
		// itself.
		addMouseListener(affichage);
		addMouseMotionListener(affichage);
		addMouseWheelListener(affichage);
		
		addFocusListener(this);

		commandes.setLayout(new BoxLayout(commandes, BoxLayout.Y_AXIS));
		// Stays hidden until the patron parameter holds "curseur" or a script calls
		// showNetSlider(true).
		commandes.setVisible(false);
		
		slider.setAlignmentX(Component.CENTER_ALIGNMENT);
		slider.setPaintTicks(true);
		slider.setMajorTickSpacing(250);
		slider.addChangeListener(this);
		slider.addMouseListener(new MouseListener(){
			public void mousePressed(MouseEvent e) {
				startTime = System.currentTimeMillis();
				sliderDerniereValeur = slider.getValue();
			}

			// AWT delivers a click after the release of a press that did not move, so a plain
			// click stops any timer the release has just started.
			public void mouseClicked(MouseEvent e) {
				affichage.timer.stop();
			}

			public void mouseReleased(MouseEvent e) {
				if(System.currentTimeMillis() - startTime < SEUIL_ANIM) {
					// Speed is a quarter of the distance moved: pressed at 200 and released at 600
					// within the threshold gives 400 >> 2 = 100 per timer tick; the shift floors,
					// so -3 gives -1.
					affichage.deltaOuverture = (slider.getValue() - sliderDerniereValeur) >> 2;
					if(!affichage.timer.isRunning())
						affichage.timer.start();
				}else{
					affichage.timer.stop();
				}
			}

			public void mouseEntered(MouseEvent e) {}

			public void mouseExited(MouseEvent e) {}
		});
		
		commandes.add(slider);
		
		// Pressing it sends the "deplie" command to actionPerformed, which opens the net fully.
		JButton deplie = new JButton(new ImageIcon(getClass().getResource("patron.png")));
		deplie.setMaximumSize(new Dimension(50,30));
		deplie.setAlignmentX(Component.CENTER_ALIGNMENT);
		deplie.setActionCommand("deplie");
		deplie.addActionListener(this);
		commandes.add(deplie);
		
		getContentPane().add(commandes);
		
	}
	
	public void init() {
		// The panel must exist before createGUI, which adds it and registers it as listener.
		affichage = new X3DJPanel(this, slider);
		try{
			// Builds the components on the event thread and waits, so the parameter handling below
			// finds them in place. A host that calls init on the event thread gets them directly.
			if(SwingUtilities.isEventDispatchThread()) createGUI();
			else SwingUtilities.invokeAndWait(new Runnable(){
				public void run() {
					createGUI();
				}
			});
		}catch(Exception e) {
			// A failure is only logged; parameter handling still runs against whatever widgets
			// were built.
			System.err.println("createGUI didn't successfully complete");
		}
		
		affichage.debugInfo = getParameter("debug") != null;
		
		// A missing or malformed value makes Float.valueOf throw, which is swallowed, so 1.0
		// stays; "echelle" is read last and wins over "scale".
		affichage.scalefudge = 1.0f;
		try{ affichage.scalefudge = Float.valueOf(getParameter("scale")); }catch(Exception e) {};
		try{ affichage.scalefudge = Float.valueOf(getParameter("echelle")); }catch(Exception e) {};
		
		String ext = "obj";

		Reader r = null;
		try{
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			
			// Sources are tried in order: inline obj text, inline g3w text, then a file relative
			// to the page. Semicolons become newlines, so "v 0 0 0;v 1 0 0" is read as two lines.
			String tmpObj = getParameter("obj");
			if(tmpObj != null && tmpObj.length() > 0) {
				r = new StringReader(tmpObj.replace(";", "\n"));
				ext = "obj";
			}
			if(r == null) {
				String g3w = getParameter("textedelafigure");
				if(g3w != null && g3w.length() > 0) {
					r = new StringReader(g3w.replace(";", "\n"));
					ext = "g3w";
				}
			}
			
			if(r == null) {
				mdname = getParameter("model");
				if(mdname == null)
					mdname = getParameter("fichier");
				if(mdname != null && mdname.length() > 0) {
					r = new InputStreamReader(new URL(getDocumentBase(), mdname).openStream());
					// "cube.g3w" gives "g3w"; a name with no dot gives the whole name, which falls
					// through to the base filter.
					ext = mdname.substring(mdname.lastIndexOf(".") + 1);
				}
			}
			
			// With no source parameter r is still null here and is passed as is.
			X3DScene scene = new X3DScene(r, getImportFilter(ext));

			String pointNames = null;
			try{ pointNames = getParameter("nomspoints"); }catch(Exception e) {};
			if(pointNames != null) {
				if(pointNames.equals("auto"))
					scene.autoPointNames();
				else {
					// Names are split on single whitespace characters and "." marks an unnamed
					// point: "A . C" gives A, an empty name, and C.
					String[] tmptab = pointNames.split("\\s");
					for(int i = 0; i < tmptab.length; i++)
						if(tmptab[i].equals(".")) tmptab[i] = "";
					scene.setPointNames(tmptab);
				}
			}
			
			String couleursfaces = null;
			try{ couleursfaces = getParameter("couleursfaces"); }catch(Exception e) {};
			if(couleursfaces != null) {
				Matcher m;
				// First syntax, face(#rrggbb[, alpha]): "3(#ff0000, .5)" makes face 3 red at alpha
				// 0.5. Alpha must be written .d or 0.d; without it alpha is 1.
				m = Pattern.compile("(\\d+)\\(#([0-9a-fA-F]{6})(?:,\\s*(0?\\.\\d+))?\\)").matcher(couleursfaces);
				while(m.find()) {
					float alpha = m.group(3) != null ? Float.parseFloat(m.group(3)) : 1f;
					scene.setFaceColor(m.group(1),	m.group(2),	alpha);
				}
				String nbfaces = "\\d+(?:\\s*(?:a|à|-|to)\\s*\\d+)?\\s*";
				// Second syntax, list:#rrggbb[, alpha]: "1 à 3, 5:#00ff00" splits into "1 à 3" and
				// "5", each passed as text to setFaceColor, which handles ranges and "toutes".
				m = Pattern.compile("(toutes|" + nbfaces + "(?:,\\s*" + nbfaces + ")*):#([0-9a-fA-F]{6})(?:,\\s*(0?\\.\\d+))?").matcher(couleursfaces);
				/*
				 * Liste de faces ('toutes', ou des numéros et intervalles « a », « à », « - », « to »
				 * séparés par des virgules), puis ':#' et la couleur rrggbb, puis un alpha optionnel.
				 */
				while(m.find()) {
					float alpha = m.group(3) != null ? Float.parseFloat(m.group(3)) : 1f;
					String[] facestr = m.group(1).split("\\s*,\\s*");
					for(int idx = 0; idx < facestr.length; idx++)
						scene.setFaceColor(facestr[idx], m.group(2),alpha);
				}
				
			}
			String patron = getParameter("patron");
			if(patron != null) {
				// "ligne .5 curseur" gives a Patron in mode 2, opening 0.5, slider at 500 and the
				// controls shown; "etoile" or no word gives mode 1.
				Matcher m = Pattern.compile("(ligne|etoile)?\\s*(1|\\.\\d+|0(?:\\.\\d+)?)(?:\\s+(curseur))?", Pattern.CASE_INSENSITIVE).matcher(patron);
				if(m.find()) {
					if(m.group(1) != null && m.group(1).toLowerCase().equals("ligne"))
						scene = new Patron(scene,2);
					else
						scene = new Patron(scene,1);
					float ouverture = Float.valueOf(m.group(2));
					((Patron)scene).ouvre(ouverture);
					affichage.isPatron =  true;
					// Moving the slider fires stateChanged, but the panel does not hold this scene
					// until setModel below.
					slider.setValue(Math.round(ouverture * 1000));
					if(m.group(3) != null)
						commandes.setVisible(true);
				}
			}
			
			String epaisseur = getParameter("epaisseur");
			if (epaisseur != null) {
				// One number sets both widths and two set min and max: "2" gives 2 and 2, "1 3"
				// gives 1 and 3.
				Matcher m = Pattern.compile("([\\d.]+)(?:\\s+)?([\\d.]+)?").matcher(epaisseur);
				if(m.find()) {
					float epmin = Float.parseFloat(m.group(1));
					float epmax = epmin;
					if(m.group(2)!=null)
						epmax = Float.parseFloat(m.group(2));
					scene.setLineWidth(epmin,epmax);
				}
			}
			
			try {
				// Only the exact text "oui" enables it; a missing parameter throws a
				// NullPointerException that is caught, leaving the flag untouched.
				scene.printZBuffer = getParameter("zbuffer").equals("oui");
			} catch (Exception e) {}
			
			float taillepolice = 0.0f;
			try{ taillepolice = Float.valueOf(getParameter("taillepolice")); }catch(Exception e) {};
			// Zero, a negative value or a missing parameter leaves the scene's font size alone.
			if(taillepolice > 0)
				scene.setFontSize(taillepolice);
			
			// Defaults are π/8 for both angles; parameters replace them in the same unit.
			float azimut = (float) Math.PI / 8.0f;
			float elevation = (float) Math.PI / 8.0f;
			float rotationPropre = 0.0f;
			try{ azimut = Float.valueOf(getParameter("azimut")); }catch(Exception e) {};
			try{ elevation = Float.valueOf(getParameter("elevation")); }catch(Exception e) {};
			try{ rotationPropre = Float.valueOf(getParameter("rotationpropre")); }catch(Exception q) {};
			affichage.positionCamera(azimut, elevation, rotationPropre);

			short fond[] = {255,255,255};
			String bgcolor = getParameter("couleurfond");
			if(bgcolor == null || bgcolor.length() == 0)
				bgcolor = getParameter("background");
			// couleurfond wins over background, and only the exact form #rrggbb is accepted;
			// anything else keeps white.
			if(bgcolor != null && bgcolor.length() > 0) {
				Matcher m3 = Pattern.compile("^#([a-fA-F0-9]{6})$").matcher(bgcolor);
				if(m3.find()) {
					int color = Integer.parseInt(m3.group(1), 16);
					// Bytes are taken from the low end backwards: "#336699" fills fond[2]=0x99,
					// fond[1]=0x66, fond[0]=0x33.
					for(int i=2; i>=0; i--, color>>=8)
						fond[i] = (short)(color&0xff);
				}
			}
			affichage.setBackground(new Color(fond[0],fond[1],fond[2]));
			
			// Set last so the panel gets the scene after it may have been wrapped in a Patron and
			// configured.
			affichage.setModel(scene);

			String animation = getParameter("animation");
			if(animation != null) {
				// The first number is the vertical step dy and the second dx; a third, the opening
				// step, is used only for a net.
				Matcher m2 = Pattern.compile("([+-]?[\\d.]+)\\s+([+-]?[\\d.]+)(?:\\s+([+-]?[\\d.]+))?").matcher(animation);
				if(m2.find()) {
					float dy = Float.parseFloat(m2.group(1));
					float dx = Float.parseFloat(m2.group(2));
					float dO = 0;
					if(m2.group(3) != null && affichage.isPatron)
						dO = Float.parseFloat(m2.group(3));
					animationStart(dy, dx, dO);
				}
			}
		} catch (Exception e) {
			// Any failure while reading parameters is shown as text in the panel rather than
			// thrown to the host.
			affichage.message = "init:"+e.toString();
		}
		try {
			// The reader is closed even when loading failed.
			if(r != null) r.close();
		}catch(Exception f) {
			affichage.message = "close:"+f.toString();
		}
	}

	public void focusGained(FocusEvent e) {
		rootPane.setBorder(bordureActive);
		repaint();
	}
	public void focusLost(FocusEvent e) {
		rootPane.setBorder(bordureInactive);
		repaint();
	}

	public void stateChanged(ChangeEvent e) {
		JSlider source = (JSlider)e.getSource();
		int val = source.getValue();
		// For a net, a value of 250 gives an opening of 0.25; other models only repaint.
		if(affichage.model instanceof Patron)
			((Patron)affichage.model).ouvre(val / 1000.0f);
		repaint();
	}

	public void actionPerformed(ActionEvent e) {
		if("deplie".equals(e.getActionCommand())) {
			// Moving the slider to 1000 first keeps it in step with the fully opened net.
			slider.setValue(1000);
			affichage.depliePatron();
		}
	}
	
	public void dontRepaint() {
		// Nothing in this class sets the flag back to false, so later setters stop repainting.
		affichage.dontRepaint = true;
	}

	public void positionCamera(float azimut, float elevation)
		throws Exception
	{
		affichage.positionCamera(azimut, elevation);
	}
	public void positionCamera(float azimut, float elevation, float rotationPropre)
		throws Exception
	{
		affichage.positionCamera(azimut, elevation, rotationPropre);
	}
	
	public float[] getAngles() {
		return affichage.amat.getScreenRotations();
	}

	public void setLineWidth(float width) {
		affichage.model.setLineWidth(width,width);
		if(!affichage.dontRepaint)
			repaint();
	}
	
	public void setLineWidth(float minwidth, float maxwidth) {
		affichage.model.setLineWidth(minwidth,maxwidth);
		if(!affichage.dontRepaint)
			repaint();
	}

	public void setBackground(String color) {
		// Same #rrggbb format as the background parameter; other text is ignored silently.
		Matcher matcher = Pattern.compile("^#([a-fA-F0-9]{6})$").matcher(color);
		if(matcher.find()) {
			int colorint = Integer.parseInt(matcher.group(1), 16);
			short b = (short)(colorint & 0xFF);
			colorint >>= 8;
			short g = (short)(colorint & 0xFF);
			colorint >>= 8;
			short r = (short)(colorint & 0xFF);
			setBackground(r, g, b);
		}
	}
	
	public void setBackground(int r, int g, int b) {

		affichage.setBackground(new Color(r,g,b));

		if(!affichage.dontRepaint)
			repaint();
	}
	
	public void setFontSize(float tp) {
		if(tp > 0)
			affichage.model.setFontSize(tp);
		if(!affichage.dontRepaint)
			repaint();
	}

	public void paintZBuffer(boolean zBuf) {
		affichage.model.printZBuffer = zBuf;
		if(!affichage.dontRepaint)
			repaint();
	}
	
	/*
	 * Échelle globale (fudge)
	 */
	public float getScale() {
		return affichage.scalefudge;
	}
	public void scale(float fudge) {
		affichage.scalefudge = fudge;
		if(!affichage.dontRepaint)
			repaint();
	}
	
	public void debugInfo(boolean b) {
		affichage.debugInfo = b;
		if(!affichage.dontRepaint)
			repaint();
	}
	
	public int getFaceColor(int face) {
		// Face numbers are 1-based; resortFaces runs before the list is read at face - 1.
		// Out-of-range numbers return 0.
		if(face > 0 && face <= affichage.model.face.size()) {
			affichage.model.resortFaces();
			return affichage.model.face.get(face - 1).getColor();
		}
		return 0;
	}
	
	public float getFaceAlpha(int face) {
		if(face > 0 && face <= affichage.model.face.size()) {
			affichage.model.resortFaces();
			// The stored alpha runs 0 to 255 and is returned on a 0 to 1 scale: 255 gives 1.0.
			return affichage.model.face.get(face - 1).alpha / 255f;
		}
		return 0;
	}

	public void setFaceColor(int face, String color, float alpha) {
		// Checked before the '#' is stripped, so "#fff" is rejected, while "#ffffff" and "ffffff"
		// pass.
		if(color.length() < 6) return;
		if(color.charAt(0) == '#')
			color = color.substring(1);
		if(face > 0 && face <= affichage.model.face.size()) {
			affichage.model.resortFaces();
			affichage.model.face.get(face - 1).setColor(color, alpha);
			if(!affichage.dontRepaint) repaint();
		}
	}
	
	public void setFaceColor(int face, int r, int g, int b, float alpha) {
		if(face > 0 && face <= affichage.model.face.size()) {
			affichage.model.resortFaces();
			affichage.model.face.get(face - 1).setColor(r,g,b,alpha);
			if(!affichage.dontRepaint) repaint();
		}
	}
	
	public int nbPoints() { return affichage.model.nvert; }
	public int nbLines() { return affichage.model.ncon; }
	public int nbFaces() { return affichage.model.face.size(); }
	
	public int addVertex(float x, float y, float z, float w) { return affichage.model.addVertex(x,y,z,w); }
	public int addVertex(float x, float y, float z) { return affichage.model.addVertex(x,y,z); }
	
	public int addVertexIfNeeded(float x, float y, float z, float w) { return affichage.model.addVertexIfNeeded(x,y,z,w); }
	public int addVertexIfNeeded(float x, float y, float z) { return affichage.model.addVertexIfNeeded(x,y,z); }
	
	public void setVertex(int i, float x, float y, float z, float w) {
		// Out-of-range indices are ignored; neither overload repaints.
		if(i >= 0 && i < affichage.model.nvert)
			affichage.model.setVert(i,x,y,z,w);
	}
	public void setVertex(int i, float x, float y, float z) {
		if(i >= 0 && i < affichage.model.nvert)
			affichage.model.setVert(i,x,y,z);
	}
	
	public void delVertex(int i) {
		if(i >= 0 && i < affichage.model.nvert) {
			affichage.model.delVertex(i);
			if(!affichage.dontRepaint) repaint();
		}
	}
	
	public void addLine(int a, int b) {
		// Both ends must be existing vertices and different; unlike delLine, nothing is repainted
		// here.
		if(a >= 0 && a < affichage.model.nvert
			&& b >= 0 && b < affichage.model.nvert
			&& a != b
		) {
			affichage.model.addLine(a,b);
		}
	}
	public void delLine(int a, int b) {
		if(a >= 0 && a < affichage.model.nvert
			&& b >= 0 && b < affichage.model.nvert
			&& a != b
		) {
			affichage.model.delLine(a,b);
			if(!affichage.dontRepaint) repaint();
		}
	}
	
	public void addFace(int[] vertices) {
		// The new face gets the 0-based position as its number, while delFace and the colour
		// methods take 1-based numbers. Vertex indices are not range-checked here; sceneInit runs
		// after they are attached.
		int i=affichage.model.face.size();
		affichage.model.face.add(new Face(i));
		for(int j=0; j < vertices.length; j++)
			affichage.model.face.get(i).attachVertex(vertices[j]);
		affichage.model.sceneInit();
	}
	public void delFace(int f) {
		// Face numbers are 1-based, as in setFaceColor.
		if(f > 0 && f <= affichage.model.face.size()) {
			affichage.model.delFace(f - 1);
			if(!affichage.dontRepaint) repaint();
		}
	}
	
	public void showNetSlider(boolean b) {
		commandes.setVisible(b);
		if(!affichage.dontRepaint)
			repaint();
	}
	
	/**
	 * Requires the model to be a Patron, else the cast throws. The slider is set first, and its
	 * stateChanged applies the same opening.
	 */
	public void unfold(float ouverture) {
		slider.setValue(Math.round(ouverture * 1000));
		((Patron)affichage.model).ouvre(ouverture);
		if(!affichage.dontRepaint) repaint();
	}
	
	public void showNet() {
		slider.setValue(1000);
		affichage.depliePatron();
	}
	
	public void animationStart(float dy, float dx, float dO) {
		// Scaled to slider units: dO = 0.01 gives 10 per tick, whereas a slider flick stores its
		// own distance / 4.
		affichage.deltaOuverture = Math.round(dO * 1000);
		affichage.deltax = dx;
		affichage.deltay = dy;
		if(!affichage.timer.isRunning())
			affichage.timer.start();
	}
	
	public void animationStop() {
		affichage.timer.stop();
	}
	
	public boolean isAnimated() {
		// True only when the timer runs and at least one step is non-zero.
		return affichage.timer.isRunning()
			&& (affichage.deltaOuverture != 0 || affichage.deltax != 0 || affichage.deltay != 0);
	}
	
	/**
	 * Returns null on success and the error text otherwise; on error the panel shows the message
	 * and repaints even when dontRepaint is set.
	 */
	public String loadModel(String string, String ext) {

		Reader r = new StringReader(string.replace(";", "\n"));
		try{
			X3DScene scene = new X3DScene(r, getImportFilter(ext));
			affichage.message = null;
			affichage.setModel(scene);
			if(!affichage.dontRepaint)
				repaint();
		}catch(Exception err) {
			affichage.message = err.toString();
			repaint();
			return err.toString();
		}
	
	return null;
	}
	
	/**
	 * Shown in the title of the window that main opens.
	 */
	public static String version = "2.1";
	private static void createAndShowOSGUI() {
		JFrame.setDefaultLookAndFeelDecorated(true);
		JFrame frame = new JFrame("JMath3D "+JMath3D.version);
		// Three rows, one per label.
		frame.setLayout(new GridLayout(3, 1));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JLabel lab1 = new JLabel(" JMath3D ne peut pas être démarré comme ceci.");
		JLabel lab2 = new JLabel(" C'est une applet qui doit être intégrée à une page web. ");
		JLabel lab3 = new JLabel(" Pour l'instant...");

		frame.getContentPane().add(lab1);
		frame.getContentPane().add(lab2);
		frame.getContentPane().add(lab3);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	public static void main(String[] args) {
		// The window is built on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowOSGUI();
			}
		});
	}
}
