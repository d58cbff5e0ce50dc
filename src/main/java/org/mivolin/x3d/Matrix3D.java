package org.mivolin.x3d;

/**
 * Affine transform on floats: a 3x3 linear part (rows xx xy xz, yx yy yz, zx zy zz) and a
 * translation (xo, yo, zo). A point p becomes (xx*p.x + xy*p.y + xz*p.z + xo, ...).
 * Every operation applies its transform after the current one. Angles are in radians.
 */
public class Matrix3D {
	float xx, xy, xz, xo;
	float yx, yy, yz, yo;
	float zx, zy, zz, zo;

	/**
	 * Identity
	 */
	public Matrix3D() {
		unit();
	}

	/**
	 * Linear part given by its rows, no translation
	 */
	public Matrix3D(double xx, double xy, double xz, double yx, double yy, double yz,
			double zx, double zy, double zz) {
		this.xx = (float)xx; this.xy = (float)xy; this.xz = (float)xz;
		this.yx = (float)yx; this.yy = (float)yy; this.yz = (float)yz;
		this.zx = (float)zx; this.zy = (float)zy; this.zz = (float)zz;
	}

	public void unit() {
		xx = 1; xy = 0; xz = 0; xo = 0;
		yx = 0; yy = 1; yz = 0; yo = 0;
		zx = 0; zy = 0; zz = 1; zo = 0;
	}

	/**
	 * Vue d'un modèle écrit comme un fichier OBJ (x à droite, y en haut, z vers l'observateur)
	 * sur l'écran (x à droite, y en bas, z vers le fond).
	 */
	public void screen() {
		unit();
		yy = -1;
		zz = -1;
	}

	public void copyFrom(Matrix3D m) {
		xx = m.xx; xy = m.xy; xz = m.xz; xo = m.xo;
		yx = m.yx; yy = m.yy; yz = m.yz; yo = m.yo;
		zx = m.zx; zy = m.zy; zz = m.zz; zo = m.zo;
	}

	public void translate(float x, float y, float z) {
		xo += x;
		yo += y;
		zo += z;
	}

	public void scale(float sx, float sy, float sz) {
		xx *= sx; xy *= sx; xz *= sx; xo *= sx;
		yx *= sy; yy *= sy; yz *= sy; yo *= sy;
		zx *= sz; zy *= sz; zz *= sz; zo *= sz;
	}

	/**
	 * this = m applied after this
	 */
	public void mult(Matrix3D m) {
		float lxx = m.xx * xx + m.xy * yx + m.xz * zx;
		float lxy = m.xx * xy + m.xy * yy + m.xz * zy;
		float lxz = m.xx * xz + m.xy * yz + m.xz * zz;
		float lxo = m.xx * xo + m.xy * yo + m.xz * zo + m.xo;

		float lyx = m.yx * xx + m.yy * yx + m.yz * zx;
		float lyy = m.yx * xy + m.yy * yy + m.yz * zy;
		float lyz = m.yx * xz + m.yy * yz + m.yz * zz;
		float lyo = m.yx * xo + m.yy * yo + m.yz * zo + m.yo;

		float lzx = m.zx * xx + m.zy * yx + m.zz * zx;
		float lzy = m.zx * xy + m.zy * yy + m.zz * zy;
		float lzz = m.zx * xz + m.zy * yz + m.zz * zz;
		float lzo = m.zx * xo + m.zy * yo + m.zz * zo + m.zo;

		xx = lxx; xy = lxy; xz = lxz; xo = lxo;
		yx = lyx; yy = lyy; yz = lyz; yo = lyo;
		zx = lzx; zy = lzy; zz = lzz; zo = lzo;
	}

	/**
	 * Rotation around the screen x axis: a positive angle carries the near side (z < 0) up (y < 0).
	 */
	public void xrot(double theta) {
		float c = (float)Math.cos(theta);
		float s = (float)Math.sin(theta);
		mult(new Matrix3D(1, 0, 0, 0, c, s, 0, -s, c));
	}

	/**
	 * Rotation around the screen y axis: a positive angle carries the near side to the left.
	 */
	public void yrot(double theta) {
		float c = (float)Math.cos(theta);
		float s = (float)Math.sin(theta);
		mult(new Matrix3D(c, 0, s, 0, 1, 0, -s, 0, c));
	}

	/**
	 * Rotation around the view axis: a negative angle turns clockwise on the screen.
	 */
	public void zrot(double theta) {
		float c = (float)Math.cos(theta);
		float s = (float)Math.sin(theta);
		mult(new Matrix3D(c, s, 0, -s, c, 0, 0, 0, 1));
	}

	/**
	 * Transforms n points, 3 floats each, from in to out.
	 */
	public void transform(float in[], float out[], int n) {
		for (int i = 0; i < n * 3; i += 3) {
			float x = in[i], y = in[i + 1], z = in[i + 2];
			out[i] = x * xx + y * xy + z * xz + xo;
			out[i + 1] = x * yx + y * yy + z * yz + yo;
			out[i + 2] = x * zx + y * zy + z * zz + zo;
		}
	}

	/**
	 * Returns {a, b, c} such that screen(); yrot(a); xrot(b); zrot(c) rebuilds the rotation.
	 * The rotation applied after screen() is R = this * screen (screen is its own inverse),
	 * and its last row is {-cos b sin a, -sin b, cos b cos a}.
	 */
	public float[] getScreenRotations() {
		// colonnes 1 et 2 de R : celles de this, changées de signe
		float rxy = -xy, ryy = -yy, rzx = zx, rzy = -zy, rzz = -zz;
		double b = Math.asin(Math.max(-1, Math.min(1, -rzy)));
		double a, c;
		if (Math.abs(rzy) < 0.99999f) {
			a = Math.atan2(-rzx, rzz);
			c = Math.atan2(rxy, ryy);
		} else {
			// cos b = 0 : a et c tournent autour du même axe, c = 0 suffit
			a = Math.atan2(-xz, xx);
			c = 0;
		}
		return new float[] {(float)a, (float)b, (float)c};
	}
}
