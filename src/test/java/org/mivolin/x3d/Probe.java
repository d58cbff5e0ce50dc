package org.mivolin.x3d;

/**
 * Reads, for the tests, what the scene keeps to itself.
 */
public class Probe {
	/** Model coordinates, 3 floats a point */
	public static float[] vert(X3DScene s) { return s.vert; }

	/** Screen coordinates of the last paint, 3 floats a point */
	public static float[] tvert(X3DScene s) { return s.tvert; }

	public static float weight(X3DScene s, int i) { return s.points.get(i).weight; }

	public static String name(X3DScene s, int i) { return s.points.get(i).name; }

	/** The net's face that face f unfolds around, or null for the first face */
	public static Face parent(Face f) { return ((Patron.FacePatron)f).parentNode; }
}
