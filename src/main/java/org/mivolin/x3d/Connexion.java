/*
 * Models a mesh edge between two vertex indices and remembers the faces on either side of it. It
 * also steps incrementally along a projected line, carrying a depth value. Endpoints pass through
 * static scratch arrays that every instance shares: a constructor or draw loads xp/yp/zp, clip
 * trims them, initCoordinates rounds them, initHorizontal or initVertical seeds the stepper, and
 * update advances it one pixel. initGraphicsContext must run before draw, and next/upper let
 * instances be chained in position-sorted edge lists.
 */
package org.mivolin.x3d;

import java.awt.BasicStroke;
import java.awt.Graphics2D;

public class Connexion {

	public int points;

	/**
	 * A value of -1 means no face is attached; after both slots are filled, any further
	 * attachToFace call is ignored.
	 */
	int face1, face2;

	// ZBuffer
	static ZBuffer zb;

	static int[] zbpixels;

	static int zbwidth;

	static boolean traceAretesVisibles;

	static boolean traceAretesCachees;

	static Graphics2D g;

	static BasicStroke STROKE_POINTILLE;

	static BasicStroke STROKE_PLEIN;

	// primitive de trace de ligne
	int position, z;

	int x1, y1, z1, x2, y2, z2;

	int dpos, dz;

	int num, den;

	int xspan, yspan, zspan;

	int reste, zreste;

	int zbi, dzbi1, dzbi2;

	// connexions
	public int upper;

	public Connexion next;

	public Connexion(int p1, int p2) {
		points = cle(p1, p2);
		face1 = -1;
		face2 = -1;
	}

	public void attachToFace(int fi) {
		if (face1 < 0)
			face1 = fi;
		else if (face2 < 0)
			face2 = fi;
	}

	/**
	 * If f matches neither slot, face1 is returned.
	 */
	public int faceAdjacente(int f) {
		if (face1 == f)
			return face2;
		else
			return face1;
	}

	/**
	 * Orders the pair so that (5,3) and (3,5) both give 3<<16|5 = 196613; keys stay distinct only
	 * while the larger index is below 65536.
	 */
	public static int cle(int p1, int p2) {
		int swap;
		if (p1 > p2) {
			swap = p1;
			p1 = p2;
			p2 = swap;
		}

		return (p1 << 16) | p2;
	}

	/**
	 * Copies scene state into statics shared by every instance, so a later scene change is not
	 * seen until this is called again.
	 */
	public static void initGraphicsContext(X3DScene scene) {
		zb = scene.zb;
		zbpixels = zb.pixels;
		zbwidth = zb.width;
		traceAretesVisibles = scene.traceAretesVisibles;
		traceAretesCachees = scene.traceAretesCachees;
		g = scene.g;
		STROKE_POINTILLE = scene.STROKE_POINTILLE;
		STROKE_PLEIN = scene.STROKE_PLEIN;

	}

	// coordonnées temporaires
	static float xp[] = new float[2];

	/**
	 * All instances share these arrays, so only one edge can be set up or drawn at a time.
	 */
	static float yp[] = new float[2];

	static float zp[] = new float[2];

	static int xpint[] = new int[2];

	static int ypint[] = new int[2];

	static int zpint[] = new int[2];

	public Connexion() {

	}

	/**
	 * The rounded ends are left in xpint/ypint/zpint, and the caller must read them before
	 * building another instance.
	 */
	public Connexion(float x1, float y1, float z1, float x2, float y2, float z2) {
		Connexion.xp[0] = x1;
		Connexion.yp[0] = y1;
		Connexion.zp[0] = z1;
		Connexion.xp[1] = x2;
		Connexion.yp[1] = y2;
		Connexion.zp[1] = z2;
		initCoordinates();
	}

	/**
	 * Clips the segment in place, x bounds first and then y, interpolating the other coordinates.
	 * Example: with cx1=0, (-5,0)-(5,10) becomes (0,5)-(5,10). Returns false when the segment lies
	 * wholly outside.
	 */
	public boolean clip() {
		int p, q;
		// TODO: coordonnees homogenes...
		float dx = (xp[1] - xp[0]);
		float dy = (yp[1] - yp[0]);
		float dz = (zp[1] - zp[0]);
		if (xp[0] < xp[1]) {
			p = 0;
			q = 1;
		} else {
			p = 1;
			q = 0;
		}
		if (xp[q] < zb.cx1 || xp[p] > zb.cx2)
			return false;
		if (xp[p] < zb.cx1) {
			xp[p] = zb.cx1;
			yp[p] = yp[q] + (xp[p] - xp[q]) * dy / dx;
			zp[p] = zp[q] + (xp[p] - xp[q]) * dz / dx;
		}
		if (xp[q] > zb.cx2) {
			xp[q] = zb.cx2;
			yp[q] = yp[p] + (xp[q] - xp[p]) * dy / dx;
			zp[q] = zp[p] + (xp[q] - xp[p]) * dz / dx;
		}
		if (yp[0] < yp[1]) {
			p = 0;
			q = 1;
		} else {
			p = 1;
			q = 0;
		}
		if (yp[q] < zb.cy1 || yp[p] > zb.cy2)
			return false;
		if (yp[p] < zb.cy1) {
			yp[p] = zb.cy1;
			xp[p] = xp[q] + (yp[p] - yp[q]) * dx / dy;
			zp[p] = zp[q] + (yp[p] - yp[q]) * dz / dy;
		}
		if (yp[q] > zb.cy2) {
			yp[q] = zb.cy2;
			xp[q] = xp[p] + (yp[q] - yp[p]) * dx / dy;
			zp[q] = zp[p] + (yp[q] - yp[p]) * dz / dy;
		}

		return true;
	}

	/**
	 * xspan and yspan are absolute pixel extents, and draw uses them to pick the major axis.
	 */
	public void initCoordinates() {
		xpint[0] = (int) (xp[0] + 0.5);
		ypint[0] = (int) (yp[0] + 0.5);
		zpint[0] = (int) (zp[0] + 0.5);
		xpint[1] = (int) (xp[1] + 0.5);
		ypint[1] = (int) (yp[1] + 0.5);
		zpint[1] = (int) (zp[1] + 0.5);
		xspan = xpint[1] - xpint[0];
		if (xspan < 0)
			xspan = -xspan;
		yspan = ypint[1] - ypint[0];
		if (yspan < 0)
			yspan = -yspan;
	}

	public void initHorizontal() {
		int p, q;

		if (xpint[0] < xpint[1]) {
			p = 0;
			q = 1;
		} else {
			p = 1;
			q = 0;
		}

		x1 = xpint[p];
		position = y1 = ypint[p];
		z1 = z = zpint[p];

		x2 = xpint[q];
		y2 = ypint[q];
		z2 = zpint[q];

		if (y2 > y1)
			dpos = 1;
		else if (y2 < y1)
			dpos = -1;
		else
			dpos = 0;

		if (z2 > z1) {
			dz = 1;
			zspan = z2 - z1;
		} else if (z2 < z1) {
			dz = -1;
			zspan = z1 - z2;
		} else {
			zspan = 0;
			dz = 0;
		}

		// Seeding the error term at half the span makes the minor coordinate change near the
		// midpoint: with xspan=4 and yspan=1, y moves after the second step.
		reste = xspan / 2;
		zreste = reste;
		num = yspan;
		den = xspan;

		// zbi is a row-major index into the z-buffer; it moves by dzbi1 on every step and by dzbi2
		// whenever position changes.
		zbi = zbwidth * y1 + x1;
		dzbi1 = 1;
		dzbi2 = zbwidth * dpos;
	}

	public void initVertical() {
		int p, q;

		if (ypint[0] < ypint[1]) {
			p = 0;
			q = 1;
		} else {
			p = 1;
			q = 0;
		}
		position = x1 = xpint[p];
		y1 = ypint[p];
		z1 = z = zpint[p];

		x2 = xpint[q];
		y2 = ypint[q];
		z2 = zpint[q];

		if (x2 > x1)
			dpos = 1;
		else if (x2 < x1)
			dpos = -1;
		else
			dpos = 0;

		if (z2 > z1) {
			dz = 1;
			zspan = z2 - z1;
		} else if (z2 < z1) {
			dz = -1;
			zspan = z1 - z2;
		} else {
			zspan = 0;
			dz = 0;
		}

		reste = yspan / 2;
		zreste = reste;
		num = xspan;
		den = yspan;

		zbi = zbwidth * y1 + x1;
		dzbi1 = zbwidth;
		dzbi2 = dpos;
	}

	/**
	 * The while loops let position or z move several units in one step when num or zspan exceeds
	 * den; for example, num=5 and den=2 advance position by 2 or 3.
	 */
	public void update() {

		zbi += dzbi1;
		reste += num;

		while (reste >= den) {
			reste -= den;
			position += dpos;
			zbi += dzbi2;
		}

		zreste += zspan;
		while (zreste >= den) {
			zreste -= den;
			z += dz;
		}
	}

	/**
	 * Splits the edge wherever its depth crosses the z-buffer: visible runs are solid and hidden
	 * runs dashed, each only if its flag is set. With points at 0, whatever is already in xp/yp/zp
	 * is drawn.
	 */
	public void draw(float[] coords) {
		// coordonnées temporaires
		int phase;
		int x_sav, y_sav;

		// A key of 0 skips loading, so coordinates already placed in xp/yp/zp are used.
		if (points != 0) {
			// Each vertex occupies three consecutive floats (x, y, z) in coords.
			int i1 = (points >>> 16) * 3;
			int i2 = (points & 0xFFFF) * 3;

			xp[0] = coords[i1++];
			yp[0] = coords[i1++];
			zp[0] = coords[i1];

			xp[1] = coords[i2++];
			yp[1] = coords[i2++];
			zp[1] = coords[i2];
		}
		if (!clip())
			return;
		initCoordinates();

		if (xspan >= yspan) {
			// ligne horizontale
			if (xspan == 0)
				return;
			initHorizontal();
			// A pixel counts as visible when its depth is at most one above the stored z-buffer
			// value, which lets edges lying on a drawn surface show.
			if (z <= (zbpixels[zbi] + 1))
				phase = 1;
			// visible
			else
				phase = 0; // invisible

			x_sav = x1;
			y_sav = y1;

			for (int x = x1; x <= x2; x++) {
				// A run ends when visibility flips or at the last pixel; it is drawn from its
				// saved start with the stroke for its phase, and the next run starts at the
				// current pixel.
				if ((phase == 1 && z > (zbpixels[zbi] + 1))
						|| (phase == 0 && z <= (zbpixels[zbi] + 1))
						|| (x == x2)) {
					if (phase == 1 && traceAretesVisibles) {
						g.setStroke(STROKE_PLEIN);
						g.drawLine(x_sav, y_sav, x, position);
					} else if (phase == 0 && traceAretesCachees) {
						g.setStroke(STROKE_POINTILLE);
						g.drawLine(x_sav, y_sav, x, position);
					}
					phase = phase == 1 ? 0 : 1;
					x_sav = x;
					y_sav = position;

				}
				update();
			}

		} else {
			// ligne verticale
			initVertical();

			if (z <= (zbpixels[zbi] + 1))
				phase = 1; // visible
			else
				phase = 0; // invisible

			x_sav = x1;
			y_sav = y1;

			for (int y = y1; y <= y2; y++) {
				if ((phase == 1 && z > (zbpixels[zbi] + 1))
						|| (phase == 0 && z <= (zbpixels[zbi] + 1))
						|| (y == y2)) {
					if (phase == 1 && traceAretesVisibles) {
						g.setStroke(STROKE_PLEIN);
						g.drawLine(x_sav, y_sav, position, y);
					} else if (phase == 0 && traceAretesCachees) {
						g.setStroke(STROKE_POINTILLE);
						g.drawLine(x_sav, y_sav, position, y);
					}
					phase = phase == 1 ? 0 : 1;
					x_sav = position;
					y_sav = y;

				}
				update();
			}
		}
	}
}
