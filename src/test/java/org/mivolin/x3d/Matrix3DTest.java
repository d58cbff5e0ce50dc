/*
 * Checks that each Matrix3D call applies after the transforms it already holds, and that the three
 * angles from getScreenRotations, replayed after screen() as y, x and z turns, give back the same
 * rotation, even looking straight down.
 */
package org.mivolin.x3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class Matrix3DTest {

	/**
	 * Maps one point through m and returns its image in a new array.
	 */
	static float[] apply(Matrix3D m, float... p) {
		float[] out = new float[3];
		m.transform(p, out, 1);
		return out;
	}

	@Test
	void eachStepAppliesAfterTheCurrentOne() {
		Matrix3D m = new Matrix3D();
		m.translate(1, 0, 0);
		m.scale(2, 3, 4);
		// The origin is translated to (1,0,0), then scaled to (2,0,0); likewise (1,1,1) becomes
		// (2,1,1), then (4,3,4).
		assertArrayEquals(new float[] {2, 0, 0}, apply(m, 0, 0, 0));
		assertArrayEquals(new float[] {4, 3, 4}, apply(m, 1, 1, 1));
		Matrix3D quart = new Matrix3D();
		quart.zrot(-Math.PI / 2);
		m.mult(quart);
		// The quarter turn, applied last, carries (2,0,0) to (0,2,0).
		assertArrayEquals(new float[] {0, 2, 0}, apply(m, 0, 0, 0), 1e-5f);
	}

	/** Same rotation: same images of the three axes */
	static void assertSameRotation(Matrix3D m, Matrix3D n) {
		for (float[] axis : new float[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}})
			assertArrayEquals(apply(m, axis), apply(n, axis), 1e-4f);
	}

	/**
	 * Replays the angles r[0], r[1] and r[2] as y, x and z turns, in that order.
	 */
	static Matrix3D rebuild(float[] r) {
		Matrix3D m = new Matrix3D();
		m.screen();
		m.yrot(r[0]);
		m.xrot(r[1]);
		m.zrot(r[2]);
		return m;
	}

	@Test
	void screenRotationsRebuildAnyRotation() {
		Matrix3D m = new Matrix3D();
		m.screen();
		m.yrot(0.7);
		m.xrot(-0.4);
		// drags, as the mouse makes them
		m.yrot(2.1);
		m.xrot(1.3);
		m.zrot(-2.5);
		m.yrot(-0.3);
		assertSameRotation(m, rebuild(m.getScreenRotations()));
		// looking straight down, where azimut and rotation turn around one axis
		Matrix3D haut = rebuild(new float[] {0.4f, (float)(Math.PI / 2), 0.9f});
		assertSameRotation(haut, rebuild(haut.getScreenRotations()));
		// a net's face-on frame
		Matrix3D net = new Matrix3D(0, 0, -1, 0, 1, 0, 1, 0, 0);
		assertSameRotation(net, rebuild(net.getScreenRotations()));
	}
}
