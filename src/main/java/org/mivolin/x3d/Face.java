package org.mivolin.x3d;

import java.util.ArrayList;
import java.util.List;

/**
 * Polygon with vertex indices and colour. The static part is a scan-line z-buffer filler shared by
 * all faces, so init must run first and fills cannot overlap.
 */
public class Face implements Comparable<Face> {
	private static final int INITIAL_VERTICES = 100;

	// Vertex de la face
	public List<Integer> vertex = new ArrayList<>(20);

	/**
	 * Kept equal to vertex.size() by attachVertex.
	 */
	public int nbVertices = 0;

	// pseudo z-index
	public int zMoyen;

	public int initialPosition;

	// couleur de la face
	public short R, G, B;

	public short alpha = 0;

	// ScanLineFill

	static ZBuffer zb;

	static int[] pixels;

	static int cx1, cy1, cx2, cy2;

	static int width, height;

	static float[] coords;

	static int nbClippedVertices, nbClippedVertices_work;

	static float x[] = new float[INITIAL_VERTICES];

	static float y[] = new float[INITIAL_VERTICES];

	static float z[] = new float[INITIAL_VERTICES];

	static float x_work[] = new float[INITIAL_VERTICES];

	static float y_work[] = new float[INITIAL_VERTICES];

	static float z_work[] = new float[INITIAL_VERTICES];

	protected static Connexion[] edges;

	public Face(int ip) {
		initialPosition = ip;
	}

	/**
	 * edges is indexed by row in a row fill and by column in a column fill, hence sized to the
	 * larger dimension. Each entry is an empty list head.
	 */
	public static void init(ZBuffer zbuffer, float[] coordinates) {
		coords = coordinates;
		zb = zbuffer;
		pixels = zb.pixels;
		cx1 = zb.cx1;
		cy1 = zb.cy1;
		cx2 = zb.cx2;
		cy2 = zb.cy2;
		width = zb.width;
		height = zb.height;

		int n = Math.max(height, width);

		edges = new Connexion[n];
		for (int i = 0; i < n; i++) {
			edges[i] = new Connexion();
		}
	}

	/**
	 * Orders faces by descending zMoyen.
	 */
	public int compareTo(Face f) {
		return f.zMoyen - zMoyen;
	}

	/**
	 * Mean vertex z. With no vertices, 0/0 gives NaN, which the cast turns into 0.
	 */
	public void calculeZMoyen(float[] coordinates) {
		float zm = 0;
		for (Integer ip : vertex) {
			int index = ip * 3;
			zm += coordinates[index + 2];
		}
		zMoyen = (int) (zm / nbVertices);
	}

	public void attachVertex(int p) {
		vertex.add(p);
		nbVertices++;
	}

	public int getColor() {
		// Packs 0xRRGGBB, e.g. R=1, G=2, B=3 gives 0x010203.
		return (R << 8 | G) << 8 | B;
	}

	public void setColor(String aRGBHexCode, float alphaF) {
		// The 0.49 offset rounds, with exact halves going down: 0.5 gives 127, 1.0 gives 255.
		alpha = (short) (255 * alphaF + 0.49);
		// Only the low 24 bits become RGB. A non-hex string throws NumberFormatException.
		int c1 = Integer.parseInt(aRGBHexCode, 16);
		B = (short) (c1 & 255);
		int c2 = c1 >> 8;
		G = (short) (c2 & 255);
		R = (short) ((c2 >> 8) & 255);
	}

	public void setColor(int r, int g, int b, float alphaF) {
		alpha = (short) (255 * alphaF + 0.49);
		B = (short) b;
		G = (short) g;
		R = (short) r;
	}

	// utilise l'aglorithme des active edge lists
	public void fill() {

		// The work buffers grow to hold the face and the vertices that clipping adds to it.
		if (nbVertices + 4 > x_work.length) {
			int n = nbVertices + 4;
			x = new float[n]; y = new float[n]; z = new float[n];
			x_work = new float[n]; y_work = new float[n]; z_work = new float[n];
		}
		nbClippedVertices_work = 0;
		for (Integer ip : vertex) {
			int index = ip * 3;
			x_work[nbClippedVertices_work] = coords[index];
			y_work[nbClippedVertices_work] = coords[index + 1];
			z_work[nbClippedVertices_work] = coords[index + 2];
			nbClippedVertices_work++;
		}

		clip();

		// If every vertex is clipped away, these extremes stay unset and the scan range below
		// comes out empty, so nothing is filled.
		float miny = Float.MAX_VALUE, maxy = Float.MIN_VALUE, minx = Float.MAX_VALUE, maxx = Float.MIN_VALUE;

		for (int i = 0; i < nbClippedVertices; i++) {
			if (x[i] > maxx)
				maxx = x[i];
			if (x[i] < minx)
				minx = x[i];
			if (y[i] > maxy)
				maxy = y[i];
			if (y[i] < miny)
				miny = y[i];
		}

		// Rows are scanned when the clipped polygon is at least as tall as it is wide, columns
		// otherwise. The range is clamped to the clip rectangle.
		if ((maxy - miny) >= (maxx - minx)) {
			scanFillHorizontal(Math.max((int) miny, cy1),
					Math.min(((int) maxy) + 1, cy2));
		} else {
			scanFillVertical(Math.max((int) minx, cx1),
					Math.min(((int) maxx) + 1, cx2));
		}

	}

	// scan medians
	protected void scanFillHorizontal(int yi, int yf) {
		Connexion active = new Connexion();

		// creation de la table geante de connexions:
		// une liste chainee pour chaque y
		buildEdgeListHorizontal();

		// remplissage
		for (int y = yi; y <= yf; y++) {
			// Edges starting here join before the fill. Afterwards finished edges leave, the rest
			// advance, and the list is re-sorted because positions may cross. Clearing the bucket
			// leaves the shared table empty for the next face.
			buildActiveList(y, active);
			fillScanHorizontal(y, active);
			updateActiveList(y, active);
			resortActiveList(active);
			// fin de la partie active de la table geante de contours
			edges[y].next = null;
		}
	}

	/**
	 * Column counterpart of scanFillHorizontal.
	 */
	protected void scanFillVertical(int xi, int xf) {
		Connexion active = new Connexion();

		// creation de la table geante de connexions:
		// une liste chainee pour chaque x
		buildEdgeListVertical();

		// remplissage
		for (int x = xi; x <= xf; x++) {
			buildActiveList(x, active);
			fillScanVertical(x, active);
			updateActiveList(x, active);
			resortActiveList(active);
			// fin de la partie active de la table geante de contours
			edges[x].next = null;
		}
	}

	/**
	 * Keeps the list ascending by position. The list head's own position is ignored, and an equal
	 * position goes before existing ones.
	 */
	protected void insertEdge(Connexion list, Connexion edge) {
		Connexion q = list;
		Connexion p = q.next;
		while (p != null) {
			if (edge.position > p.position)
				p = (q = p).next;
			else
				break;
		}
		q.next = edge;
		edge.next = p;
	}

	/**
	 * For each polygon edge (i1 is the previous vertex), ends are ordered by rising y and level
	 * edges are skipped. i2 finds the next vertex past the upper end with a different y, which
	 * tells whether the outline keeps rising there. The search ends because y[i1] differs.
	 */
	protected void buildEdgeListHorizontal() {
		int vi;
		int i1 = nbClippedVertices - 1;
		for (vi = 0; vi < nbClippedVertices; vi++) {
			if (y[i1] < y[vi]) {
				int i2 = vi;
				while (y[vi] == y[i2]) {
					i2 = (i2 + 1) % nbClippedVertices;
				}
				makeEdgeRecHorizontal(i1, vi, y[i2]);
			} else if (y[i1] > y[vi]) {
				int i2 = i1;
				while (y[i1] == y[i2]) {
					i2 = (i2 + nbClippedVertices - 1) % nbClippedVertices;
				}
				makeEdgeRecHorizontal(vi, i1, y[i2]);
			}
			i1 = vi;
		}
	}

	protected void buildEdgeListVertical() {
		int vi;
		int i1 = nbClippedVertices - 1;
		for (vi = 0; vi < nbClippedVertices; vi++) {
			if (x[i1] < x[vi]) {
				int i2 = vi;
				while (x[vi] == x[i2]) {
					i2 = (i2 + 1) % nbClippedVertices;
				}
				makeEdgeRecVertical(i1, vi, x[i2]);
			} else if (x[i1] > x[vi]) {
				int i2 = i1;
				while (x[i1] == x[i2]) {
					i2 = (i2 + nbClippedVertices - 1) % nbClippedVertices;
				}
				makeEdgeRecVertical(vi, i1, x[i2]);
			}
			i1 = vi;
		}
	}

	/**
	 * If the outline keeps rising past the upper vertex, upper drops by one so that the shared row
	 * is counted only by the next edge, keeping the span pairs even.
	 */
	protected void makeEdgeRecHorizontal(int i1, int i2, float next_y) {

		Connexion e_edge;

		/* create edge record and jam in correct list */
		e_edge = new Connexion(x[i1], y[i1], z[i1], x[i2], y[i2], z[i2]);
		// The constructor left the rounded ends in Connexion's statics, so they are read before
		// any other Connexion is built. Ends rounding to one row give no edge.
		if (e_edge.yspan == 0)
			return;
		e_edge.initVertical(); // init rendering vars
		e_edge.upper = Connexion.ypint[1];
		if (y[i2] < next_y)
			e_edge.upper--; /* adjust upper y */
		// Only edges overlapping the clip rows are bucketed, under their start row.
		if (Connexion.ypint[0] <= cy2 && e_edge.upper >= cy1) {
			insertEdge(edges[Connexion.ypint[0]], e_edge);
		}
	}

	protected void makeEdgeRecVertical(int i1, int i2, float next_x) {

		Connexion e_edge;

		/* create edge record and jam in correct list */
		e_edge = new Connexion(x[i1], y[i1], z[i1], x[i2], y[i2], z[i2]);
		if (e_edge.xspan == 0)
			return;
		e_edge.initHorizontal(); // init rendering vars
		e_edge.upper = Connexion.xpint[1];
		if (x[i2] < next_x)
			e_edge.upper--; /* adjust upper x */
		if (Connexion.xpint[0] <= cx2 && e_edge.upper >= cx1) {
			insertEdge(edges[Connexion.xpint[0]], e_edge);
		}
	}

	// Pour chaque couple de lignes de contour, remplir la ligne.
	protected void fillScanHorizontal(int y, Connexion active) {
		// Active edges are taken in left/right pairs, and a lone last edge is ignored. z is
		// interpolated across the span and written only where it is smaller than the stored depth.
		Connexion p1, p2;
		int p, z, zi1, zi2, z1, dz, zispan;
		int position, ypos;
		p1 = active.next;
		while (p1 != null) {
			p2 = p1.next;
			if (p2 == null)
				return;
			position = p1.position;
			ypos = p2.position;
			z = p1.z;
			zi1 = p1.z;
			zi2 = p2.z;
			zispan = ypos - position;
			// With a zero span, p >= zispan would always hold and the z loop would never end.
			if (zispan == 0)
				zispan = 1;
			if (zi2 > zi1) {
				z1 = zi2 - zi1;
				dz = 1;
			} else if (zi2 < zi1) {
				z1 = zi1 - zi2;
				dz = -1;
			} else {
				z1 = 0;
				dz = 0;
			}
			p = zispan / 2;

			// Both ends of the span are filled.
			int i = position + y * width;
			int f = ypos + y * width;

			while (i <= f) {
				if (z < pixels[i])
					pixels[i] = z;
				i++;
				p += z1;
				while (p >= zispan) {
					p -= zispan;
					z += dz;
				}
			}
			p1 = p2.next;
		}
	}

	/**
	 * Column counterpart; steps down by width.
	 */
	protected void fillScanVertical(int x, Connexion active) {
		Connexion p1, p2;
		int p, z, zi1, zi2, z1, dz, zispan;
		int position, ypos;
		p1 = active.next;
		while (p1 != null) {
			p2 = p1.next;
			if (p2 == null)
				return;
			position = p1.position;
			ypos = p2.position;
			z = p1.z;
			zi1 = p1.z;
			zi2 = p2.z;
			zispan = ypos - position;
			if (zispan == 0)
				zispan = 1;
			if (zi2 > zi1) {
				z1 = zi2 - zi1;
				dz = 1;
			} else if (zi2 < zi1) {
				z1 = zi1 - zi2;
				dz = -1;
			} else {
				z1 = 0;
				dz = 0;
			}
			p = zispan / 2;

			int i = x + position * width;
			int f = x + ypos * width;

			while (i <= f) {
				if (z < pixels[i])
					pixels[i] = z;
				i += width;
				p += z1;
				while (p >= zispan) {
					p -= zispan;
					z += dz;
				}
			}
			p1 = p2.next;
		}
	}

	protected void buildActiveList(int y, Connexion active) {
		Connexion p, q;
		p = edges[y].next;
		// pour chaque ligne qui commence a cette position
		while (p != null) {
			q = p.next;
			// l'inserer dans la liste active
			insertEdge(active, p);
			p = q;
		}
	}

	// annuler les lignes dont c'est la derniere ligne, update() aux autres
	protected void updateActiveList(int y, Connexion active) {
		// An edge leaves once the row equal to its upper has been filled.
		Connexion q = active;
		Connexion p = active.next;
		while (p != null) {
			if (y >= p.upper) {
				p = q.next = p.next;
			} else {
				p.update();

				q = p;
				p = p.next;
			}
		}

	}

	// retrier la liste active selon les positions
	protected void resortActiveList(Connexion active) {
		// Reinsertion sort, since update may have changed the order.
		Connexion q, p = active.next;
		active.next = null;
		while (p != null) {
			q = p.next;
			insertEdge(active, p);
			p = q;
		}
	}

	//
	// SUTHERLAND HODGMAN
	//
	void clip() {
		// Passes run left, y <= cy2, right, then y >= cy1. Each pass reads the work buffers and
		// writes x/y/z, which outputToInput copies back; the final result stays in x/y/z.
		SutherlandHodgmanPolygonClip(1); // left
		outputToInput();
		SutherlandHodgmanPolygonClip(2); // top
		outputToInput();
		SutherlandHodgmanPolygonClip(3); // right
		outputToInput();
		SutherlandHodgmanPolygonClip(0); // bottom
	}

	void outputToInput() {
		// Copies back to front, leaving nbClippedVertices at 0, which the next pass resets anyway.
		nbClippedVertices_work = nbClippedVertices;
		while (nbClippedVertices > 0) {
			nbClippedVertices--;
			x_work[nbClippedVertices] = x[nbClippedVertices];
			y_work[nbClippedVertices] = y[nbClippedVertices];
			z_work[nbClippedVertices] = z[nbClippedVertices];
		}
	}

	// Sutherland Hodgman Polygon Clip
	// in_code = limite de decoupage
	void SutherlandHodgmanPolygonClip(int in_code) {
		/*
		 * Goes around the polygon checking each vertex to see if it is inside
		 * the boundary, where the boundary is dependent on the inCode.
		 */

		int i1, i2;
		boolean inside1, inside2;

		nbClippedVertices = 0;
		// Starting i1 at the last vertex closes the polygon. in-in emits the end, out-in the
		// crossing then the end, in-out the crossing only.
		i1 = nbClippedVertices_work - 1;
		for (i2 = 0; i2 < nbClippedVertices_work; i2++) {
			inside1 = inside(i1, in_code);
			inside2 = inside(i2, in_code);
			if (inside2 == true) {
				if (inside1 == true) {
					output(i2);
				} else {
					outputIntersect(i1, i2, in_code);
					output(i2);
				}
			} else if (inside1 == true) {
				outputIntersect(i1, i2, in_code);
			}
			i1 = i2;
		}

	}

	boolean inside(int i2, int in_code) {
		// the boundaries are designed with in_code
		// 0 = bottom
		// 1 = left
		// 2 = top
		// 3 = right
		switch (in_code) {

		case 1: /*
				 * If the point is greater than the minimum x value it is inside
				 * the boundary
				 */
			if (x_work[i2] >= cx1)
				return true;
			break;
		case 3: /*
				 * If the point is less than the maximum x value it is inside
				 * the boundary
				 */
			if (x_work[i2] <= cx2)
				return true;
			break;
		case 0: /*
				 * If the point is greater than the minimum y value it is inside
				 * the boundary
				 */
			if (y_work[i2] >= cy1)
				return true;
			break;
		case 2: /*
				 * If the point is less than the maximum y value it is inside
				 * the boundary
				 */
			if (y_work[i2] <= cy2)
				return true;
			break;
		}
		return false;

	}

	void outputIntersect(int i1, int i2, int in_code) {
		/*
		 * Calculate the intersection where the out code determines the boundary
		 * to take the intersection with
		 */

		float ax, ay, az;
		float dx, dy, dz;

		ax = ay = az = 0;
		// Only called when the ends lie on opposite sides of the bound, so the divisor is never
		// zero.
		dx = (x_work[i2] - x_work[i1]);
		dy = (y_work[i2] - y_work[i1]);
		dz = (z_work[i2] - z_work[i1]);

		switch (in_code) {
		case 0: // bottom
			ay = cy1;
			ax = x_work[i1] + (ay - y_work[i1]) * dx / dy;
			az = z_work[i1] + (ay - y_work[i1]) * dz / dy;
			break;
		case 1: // left
			ax = cx1;
			ay = y_work[i1] + (ax - x_work[i1]) * dy / dx;
			az = z_work[i1] + (ax - x_work[i1]) * dz / dx;
			break;
		case 2: // top
			ay = cy2;
			ax = x_work[i1] + (ay - y_work[i1]) * dx / dy;
			az = z_work[i1] + (ay - y_work[i1]) * dz / dy;
			break;
		case 3: // right
			ax = cx2;
			ay = y_work[i1] + (ax - x_work[i1]) * dy / dx;
			az = z_work[i1] + (ax - x_work[i1]) * dz / dx;
			break;
		}
		output(ax, ay, az);
	}

	void output(int i1) {
		output(x_work[i1], y_work[i1], z_work[i1]);
	}

	void output(float ax, float ay, float az) {
		// Vertices past the buffers' size are dropped.
		if (nbClippedVertices < x.length) {
			x[nbClippedVertices] = ax;
			y[nbClippedVertices] = ay;
			z[nbClippedVertices] = az;
			nbClippedVertices++;
		}
	}
}
