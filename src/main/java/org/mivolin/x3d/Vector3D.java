/*
 * Double-precision 3D vector arithmetic. Some methods change the vector in place and return it
 * (normalize, mult, div, orthogonalize), while scalarProduct, crossProduct and the static add
 * build new vectors, so callers must choose by whether the receiver may change.
 */
package org.mivolin.x3d;

class Vector3D implements Cloneable {

    public double x;
    public double y;
    public double z;
    
    Vector3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    //norm
    public double norm() {
        return Math.sqrt(x*x + y*y + z*z);
	}

	//vecteur unitaire
	public Vector3D normalize() {
		// A zero vector gives n = 0, so every component becomes NaN.
		double n = norm();
		x = x/n;
		y = y/n;
		z = z/n;
		return this;
	}

    
    public Vector3D scalarProduct(double d) {
        return new Vector3D(x*d, y*d, z*d);
    }
    
    /**
     * Unlike scalarProduct, scales this vector itself; e.g. (1,2,3).mult(2) leaves the receiver at
     * (2,4,6).
     */
    public Vector3D mult(double d) {
        x *= d;
        y *= d;
        z *= d;
        return this;
    }

	public Vector3D div(double d){
		x/=d;
		y/=d;
		z/=d;
		return this;
	}

	public void add(double x, double y, double z){
		this.x += x;
		this.y += y;
		this.z += z;
	}

	// dot product
	public static double dotProduct(Vector3D a, Vector3D b) {
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}


	public double dotProduct(Vector3D b) {
		return this.x * b.x + this.y * b.y + this.z * b.z;
	}




	public static Vector3D crossProduct(Vector3D a, Vector3D b) {
		Vector3D c = new Vector3D(0,0,0);
		c.x = a.y*b.z - a.z*b.y;
		c.y = a.z*b.x - a.x*b.z;
		c.z = a.x*b.y - a.y*b.x;
		return c;
	}

	public static double crossProductNorm(Vector3D a, Vector3D b) {
		double x,y,z;
		x = a.y*b.z - a.z*b.y;
		y = a.z*b.x - a.x*b.z;
		z = a.x*b.y - a.y*b.x;
		return Math.sqrt(x*x + y*y + z*z);
	}


	public static Vector3D add(Vector3D a, Vector3D b) {
		Vector3D c = new Vector3D(a.x + b.x, a.y + b.y, a.z + b.z);
		return c;
	}

	static public double angle(Vector3D a, Vector3D b) {
		// The result lies in [0, π] from acos; a zero-length argument divides by zero and yields
		// NaN.
		return Math.acos(dotProduct(a,b) / (a.norm() * b.norm()));
	}

	//orthogonalisation
	public Vector3D orthogonalize(Vector3D b) { //b unitario
		Vector3D w = b.scalarProduct(this.dotProduct(b));
		x -= w.x;
		y -= w.y;
		z -= w.z;
		return this;
	}


	// normB : carre de la norme de b
	public Vector3D orthogonalize(Vector3D b, double normB) {
		// Removes the component along b without normalizing b: with b = (2,0,0), normB = 4 and
		// this = (3,1,0), w = (3,0,0), leaving (0,1,0).
		Vector3D w = b.scalarProduct(this.dotProduct(b)/normB);
		x -= w.x;
		y -= w.y;
		z -= w.z;
		return this;
	}

	public String toString() {
		return "[" + x + ", " + y + ", " + z + "]";
	}

	public Vector3D clone() {
		try {
			return (Vector3D)super.clone();
		}catch(CloneNotSupportedException e) {
			return this;
		}
	}

}//Vector3D
