package org.mivolin.x3d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * this class represents a 3D scene
 * 
 */
public class X3DScene {

	// ----------------------------------------------------------------------------
	//
	// ATTRIBUTS
	//
	// ----------------------------------------------------------------------------
	

	/**
	 * coordinate array associated with transformation matrix 'mat', 3 float per
	 * point (x, y, z)
	 */
	float vert[];
	/**
	 * the number of points (also used to test if the model is empty or not)
	 */
	public int nvert = 0;

	/**
	 * if points array must be extended
	 */
	int maxvert = 0;

	/**
	 * coordinate array ready to draw, associated with matrix 'mat', 3 float per
	 * point (x, y, z)
	 */
	float tvert[];

	/**
	 * list of points with names and weights (usefull to calculate barycenter)
	 */
	List<Point3D> points;
	
	/**
	 * points have names ?
	 */
	boolean vertexNames;

	/**
	 * number of line connectors
	 */
	public int ncon;
	
	/**
	 * Line Connector List
	 */
	HashMap<Integer, Connexion> connexion;
	

	/**
	 * The face array
	 */
	public List<Face> face;



	/**
	 * Longest number of vertices in any face
	 */
	int maxVerticesPerFace;


	/**
	 * Are the faces in their initial order ?
	 */
	boolean facesAreSortedByInitialOrder;

	/**
	 * True if current drawing matrix has been applied to the vertices
	 */
	boolean transformed;

	/**
	 * matrix to apply for drawing
	 */
	Matrix3D mat;

	/**
	 * font for points names
	 */
	Font police;

	/**
	 * font size (for print)
	 */
	int fontSize;

	/**
	 * Coordinate weighted average
	 */
	float XBarycentre, YBarycentre, ZBarycentre;


	/**
	 * The radius of the model, measured from the barycentre.
	 */
	 float modelRadius;

	/**
	 * Hidden surface removal buffer
	 */
	public ZBuffer zb;

	/**
	 * Set to true to display buffer (debug)
	 */
	public boolean printZBuffer;

	/**
	 * The output context for x3dScene
	 */
	public Graphics2D g;

	/**
	 * Used for plot visible lines (hidden lines are dashed)
	 */
	BasicStroke STROKE_POINTILLE;
	/**
	 * The solid stroke for visible edges. Both strokes are null when both widths are 0 or less.
	 */
	BasicStroke STROKE_PLEIN;
	

	boolean traceAretesVisibles; // Trace visible edges ?
	boolean traceAretesCachees; // Trace hidden edges ?


	// ----------------------------------------------------------------------------
	//
	// CONSTRUCTORS
	//
	// ----------------------------------------------------------------------------

	/**
	 * Constructor with no argument
	 */
	public X3DScene() {

		ncon = 0;
		connexion = new HashMap<Integer, Connexion>(30);
		
		face = new ArrayList<Face>(10);
		maxVerticesPerFace = 0;
		facesAreSortedByInitialOrder = true;
		fontSize = 0; // undefined
		points = new ArrayList<Point3D>(30);
		vertexNames = false;

		// Starts with width 1 for both visible and hidden edges.
		setLineWidth(1, 1);
		printZBuffer = false;
		
		this.police = null;
		
		this.mat = new Matrix3D();
		
		sceneInit();
	}

	/**
	 * Constructor with a "X3DImportFilter"
	 * @param X3DImportFilter : a source filter defining how to load a 3D model
	 */
	public X3DScene(Reader reader, X3DImportFilter filter) throws Exception {

		// etabli les éléments par défaut
		this();
		
		// puis essaie ouvrir le source du model s'il en existe un
		if (reader != null && filter != null) {
			
			// Ouverture du X3DScene (de X3DScene)
			filter.open(reader, this);
		}

		// Initialise les attributs de X3DScene
		this.sceneInit();
	}

	/**
	 * Complément d'initialisation si ficier .x3d chargé
	 */
	public void sceneInit() {
		findBS();


		// This value only grows. fillZBuffer sizes its scratch arrays from it, so sceneInit must
		// run after the last face is added.
		for (Face face : face) {
			if (face.nbVertices > maxVerticesPerFace) {
				maxVerticesPerFace = face.nbVertices;
			}
		}
	}

	// ----------------------------------------------------------------------------
	//
	// METHODES
	//
	// ----------------------------------------------------------------------------


	/**
	 * findBS
	 * Calculate average weighted coordinate
	 */
	void findBS() {
		// An empty model leaves the barycentre and radius unchanged.
		if (nvert <= 0)
			return;

		int p = 0;

		float totalPtWeight=0;
		float pond;
		float xAverage=0;
		float yAverage=0;
		float zAverage=0;
		for (int i = 0; i < nvert; i++) {
			pond=points.get(i).weight;
			xAverage += vert[p++] * pond;
			yAverage += vert[p++] * pond;
			zAverage += vert[p++] * pond;
			totalPtWeight+=pond;

		}
		
		// If all weights are zero, the sums are zero too, so the barycentre becomes the origin
		// instead of NaN.
		if (totalPtWeight==0)
			totalPtWeight=1;
		// With weights, (0,0,0) w1 and (4,0,0) w3 give X = 12/4 = 3.
		XBarycentre = xAverage / totalPtWeight;
		YBarycentre = yAverage / totalPtWeight;
		ZBarycentre = zAverage / totalPtWeight;

		// The radius covers every point, including zero-weight ones. In the example above it is 3.
		float maxRadiusSquared = 0;
		int j = 0;
		for (int i = 0; i < nvert; i++) {
			float dx = vert[j++] - XBarycentre;
			float dy = vert[j++] - YBarycentre;
			float dz = vert[j++] - ZBarycentre;
			float rad2 = dx * dx + dy * dy + dz * dz;
			if (rad2 > maxRadiusSquared)
				maxRadiusSquared = rad2;
		}
		modelRadius = (float) Math.sqrt(maxRadiusSquared);
		

	}

	/**
	 * Specifies the line width
	 * @param epVisible
	 * @param epCache
	 */
	public void setLineWidth(float epVisible, float epCache) {

		STROKE_POINTILLE = null;
		STROKE_PLEIN = null;

		// No plot if 0 thick
		traceAretesVisibles = true; // Trace edges ?
		traceAretesCachees = true; // Trace hidden edges ?

		// inutile de tracer des lignes d'épaisseur nulle
		if (epVisible <= 0)
			traceAretesVisibles = false;
		if (epCache <= 0)
			traceAretesCachees = false;

		// Both strokes stay null here, and both trace flags are false.
		if (epVisible <= 0 && epCache <= 0)
			return;


		float epMax=(epVisible>epCache)? epVisible : epCache;		
		// Dashes scale with the thicker width. Widths 1 and 2 give 10 on and 10 off.
		float[] dash = new float[] {5f*epMax, 5f*epMax};
		STROKE_POINTILLE = new BasicStroke(Math.max(epCache, 0),BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f);
		STROKE_PLEIN = new BasicStroke(Math.max(epVisible, 0), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f);


	}

	/**
	 * font size 
	 * @param newFontSize
	 */
	public void setFontSize(float newFontSize) {
		// Rounds half up for positive sizes: 10.4 gives 10 and 10.5 gives 11. The font itself
		// keeps the exact float size.
		fontSize =  (int)(newFontSize+0.5f);
		
		if (police != null)
			police = police.deriveFont(newFontSize);

	}
	
	/**
	 * Associate name to points
	 * @param : the names of the points in the scene
	 */
	public void setPointNames(String[] names) {

		// Names go in order only to points with positive weight. Zero-weight points are skipped
		// without consuming a name. An empty name consumes a slot but keeps the old name, and
		// surplus names are ignored.
		vertexNames = true;
		int j = 0;
		for (int i = 0; i < nvert; i++) {
			if (j >= names.length)
				break;

			Point3D pt=points.get(i);
			if (pt.weight > 0) {

				if (names[j].length() > 0)
					pt.name = names[j];
				
				j++;
			}
		}
	}

	/**
	 * Auto-nomme les points si ça n'a pas été fait
	 */
	public void autoPointNames() {
		// Only the first 26 positive-weight points get a letter.
		setPointNames(new String[] {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
				"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
				"X", "Y", "Z", });

	}

	/**
	 * Assign a color and an opacity to faces
	 * @param: ref, the faces to apply the color on ("toutes", a face number or a range)
	 * @param: hexColor, the color
	 * @param: opacity, the opacity
	 */
	public void setFaceColor(String ref, String hexColor, float opacity)
			throws Exception {

		// Face numbers are 1-based.
		int first=1;
		int last=face.size();
		String[] a;
		
		if (!ref.equals("toutes")) {
			
			// "3-5" gives ["3","5"]. A leading non-digit, as in "-3", gives an empty first part,
			// and parseInt throws on it.
			a= ref.split("[^0-9]+"); // split strips '+' et '-' !
			
			first = Integer.parseInt(a[0]);
			if (first < 1 || first > face.size()) return;	
			
			last=first;
			
			// Only exactly two numbers make a range. More parts colour the first face only. A last
			// below first colours nothing.
			if (a.length==2) {
				last=Integer.parseInt(a[1]);
				if (last > face.size()) 
					last=face.size();
			}
				
			}
			
		// Actually assign face colors
		for (int f = first; f <= last; f++) {
			Face faceCourante = face.get(f - 1);
			faceCourante.setColor(hexColor, opacity);
		}

	}

	/**
	 * Restores the initial order of the faces
	 */
	public void resortFaces() {
		if (facesAreSortedByInitialOrder)
			return;
		for (int i = 0; i < face.size(); i++) {
			Face f = face.get(i);
			// This overwrites zMoyen with a key taken from initialPosition, so Face's own ordering
			// rebuilds the initial order. Depth keys return only at the next fillZBuffer.
			f.zMoyen = face.size() - f.initialPosition;
		}
		Collections.sort(face);
		
		facesAreSortedByInitialOrder = true;
	}

	/**
	 * For dynamic loading of model. 
	 */
	public int addVertex(float x, float y, float z) {
		return addVertex(new Point3D(1f), x, y, z);
	}

	public int addVertex(float x, float y, float z, float weight) {
		return addVertex(new Point3D(weight), x, y, z);
	}

	/**
	 * The vert array and the points list stay parallel: index i is the same point in both.
	 */
	public int addVertex(Point3D pt, float x, float y, float z) {
	
		// Capacity starts at 100 points and then doubles (200, 400, ...), with 3 floats per point.
		if (nvert >= maxvert) {
			if (vert == null) {
				maxvert = 100; // Anything for a fresh start
				vert = new float[maxvert * 3];
				
			} else {
				// must enlarge the point array
				maxvert *= 2;
				float newVert[] = new float[maxvert * 3]; 
				System.arraycopy(vert, 0, newVert, 0, vert.length);
				vert = newVert;
				
			}
		}
	
		int j=nvert*3;
		
		vert[j++] = x; vert[j++] = y; vert[j] = z;
		nvert++;
			
		points.add(pt);
		return nvert - 1;
	
	}

	/**
	 * Adds a vertex (if not already exist)
	 */
	public int addVertexIfNeeded(float x, float y, float z) {
		return addVertexIfNeeded(x, y, z, 1);
	}

	/**
	 * This is a linear search with exact float equality. On a match the weight argument is
	 * ignored.
	 */
	public int addVertexIfNeeded(float x, float y, float z, float weight) {

		for (int i = 0; i < nvert; i++) {
			int j = i * 3;
			if (vert[j] == x && vert[j + 1] == y && vert[j + 2] == z)
				return i;
		}
		
		return addVertex(new Point3D(weight), x, y, z);

	}

	/**
	 * Change point coordinates
	 */
	public void setVert(int indexVert, float x, float y, float z) {

		// indexVert should be below nvert. The barycentre and radius are not recomputed until
		// findBS runs.
		int j = indexVert * 3;
		vert[j++] = x;
		vert[j++] = y;
		vert[j] = z;
	
	}

	/**
	 * Change weight & coordinates
	 */
	public void setVert(int indexVert, float x, float y, float z, float weight) {
		
		setVert(indexVert, x, y, z);
		points.get(indexVert).weight = weight;
	
	}
	
	/**
	 * Create a line between 2 indexes of points
	 * @param a First vertex
	 * @param b Second vertex
	 */
	public Connexion addLine(int a, int b) {

		// Lines are deduplicated by key. ncon counts only newly created lines.
		int cle = Connexion.cle(a, b);
		Connexion connect = connexion.get(cle);
		if (connect != null) {
			return connect;
		}

		connect = new Connexion(a, b);
		connexion.put(cle, connect);
		ncon++;
		return connect;

	}

	/**
	 * Removes the line between 2 indexes of points, if there is one
	 */
	public void delLine(int a, int b) {
		if (connexion.remove(Connexion.cle(a, b)) != null)
			ncon--;
	}

	/**
	 * Removes the face at this index of the initial order. The faces after it move down one place.
	 */
	public void delFace(int f) {
		resortFaces();
		Face enlevee = face.remove(f);
		for (Face autre : face)
			if (autre.initialPosition > enlevee.initialPosition)
				autre.initialPosition--;
	}

	/**
	 * Removes a point, the lines that end at it and the faces that use it. The points after it
	 * move down one index, and the remaining lines and faces follow them.
	 */
	public void delVertex(int indexVert) {
		System.arraycopy(vert, indexVert * 3 + 3, vert, indexVert * 3, (nvert - indexVert - 1) * 3);
		points.remove(indexVert);
		nvert--;

		HashMap<Integer, Connexion> lignes = new HashMap<Integer, Connexion>(connexion.size() * 2);
		for (Connexion c : connexion.values()) {
			int a = c.points >>> 16, b = c.points & 0xFFFF;
			if (a != indexVert && b != indexVert) {
				c.points = Connexion.cle(a > indexVert ? a - 1 : a, b > indexVert ? b - 1 : b);
				lignes.put(c.points, c);
			}
		}
		connexion = lignes;
		ncon = lignes.size();

		resortFaces();
		for (int f = face.size() - 1; f >= 0; f--) {
			List<Integer> sommets = face.get(f).vertex;
			if (sommets.contains(indexVert))
				delFace(f);
			else
				for (int k = 0; k < sommets.size(); k++)
					if (sommets.get(k) > indexVert)
						sommets.set(k, sommets.get(k) - 1);
		}
	}

	/**
	 * Applies the transformation matrix to all points
	 */
	void transform() {

		// Callers must clear transformed after changing mat or the vertices. tvert is reused when
		// it is large enough.
		if (transformed || nvert <= 0)
			return;

		if (tvert == null || tvert.length < nvert * 3) {
			tvert = new float[nvert * 3];
		}
		
		mat.transform(vert, tvert, nvert);
		transformed = true;
	}

	/**
	 * fillZBuffer
	 * Sort the faces, then draw it
	 * (see "initGraphicsContext")
	 */
	void fillZBuffer() {

		
		zb.clear();
		
		// Sized by maxVerticesPerFace, so no face may exceed it.
		int xArray[] = new int[maxVerticesPerFace];
		int yArray[] = new int[maxVerticesPerFace];
		
		for (Face f : face) {
			f.calculeZMoyen(tvert);
			
		}

		Collections.sort(face);
		facesAreSortedByInitialOrder = false;
		
		// Must follow the sort so faces fill in sorted order against the current tvert.
		Face.init(zb, tvert);

		// Draw faces
		for (Face f : face) {
			f.fill();

			// Faces with alpha 0 only mark the z-buffer and are never painted.
			if (f.alpha>0) { // il y a du relief et/ou de la couleur
				// Coloriage du polygone de face si besoin (non bouché)
				g.setColor(new Color(f.R, f.G, f.B, f.alpha));

				int j=0;
				for (Integer indVer : f.vertex) {
					int k=indVer*3;
					// Adding 0.5 then casting rounds toward zero for negatives: -1.7 gives -1.2,
					// then -1.
					xArray[j] = (int)(tvert[k++] + 0.5);
					yArray[j] = (int)(tvert[k] + 0.5);
					j++;
				}
				g.fillPolygon(xArray, yArray, f.nbVertices);
			}
		}

		// The debug image is drawn over the filled faces.
		if (printZBuffer) {
			zb.paint(g);
		}
			
	}

	/**
	 * Apply current graphics transform to the model, and draw it.
	 */
	void paint() throws Exception {

		if (vert == null || nvert <= 0)
			return; // No model.

		// Installe le contexte graphique 
		Connexion.initGraphicsContext(this);

		// Must precede fillZBuffer, which reads tvert.
		transform();

		// Remplit le Z-buffer et dessine les faces
		fillZBuffer();
		
		// A partir d'ici les dessins sont en noir par défaut
		g.setColor(Color.black);

		// Point names are not drawn when the scene has no lines.
		if (ncon <= 0) { // Si pas de ligne connectrice
			return;
		}

		if (traceAretesCachees || traceAretesVisibles) {

			// si au moins une des 2 lignes est visible


			for (Connexion c: connexion.values()) {
				
				c.draw(tvert);
				
			}

		}

		// affichage des noms des points
		if (vertexNames) {
			// The font is built once and cached. A fontSize of 0 means the context font's own size
			// is used.
			if (police == null) {
				police = g.getFont();
				if (fontSize==0)
					fontSize=police.getSize();
				else 
					police = police.deriveFont((float)fontSize);
				police = police.deriveFont(Font.ITALIC);
			}
			g.setFont(police);
			
			// With fontSize 12, k is 4 and j is 9: the label moves 9 px outward from the panel
			// centre, then is shifted to roughly centre it.
			int k=fontSize / 2 - 2;
			int j = fontSize * 75 / 100; // taille de la tangente
			for (int i = 0; i < nvert; i++) {
				String name =  points.get(i).name;
				if (name != null) {
					// calcul du vecteur radial à l'origine
					
					int x1 = (int) tvert[i * 3] - zb.width / 2;
					int y1 = (int) tvert[i * 3 + 1] - zb.height / 2;
					int dist = (int) Math.sqrt(x1 * x1 + y1 * y1);
					
					// A point exactly at the centre has no radial direction, so its label sits on
					// the point.
					if (dist != 0) {
						x1 = (int) tvert[i * 3] + j * x1 / dist;
						y1 = (int) tvert[i * 3 + 1] + j * y1 / dist;
					} else {
						x1 = (int) tvert[i * 3];
						y1 = (int) tvert[i * 3 + 1];
					}
					g.drawString(name, x1 - k, y1 + k);
				}
			}
		}

	}

}
