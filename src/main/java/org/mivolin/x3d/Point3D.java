/*
 * Carries a named, weighted point; the name-only constructor sets the weight to 1.0, and clone
 * returns a field copy, or this itself on failure.
 */
package org.mivolin.x3d;

class Point3D implements Cloneable {
    
	public float weight;

	public String name;

	Point3D(float weight) {  
		this.weight  = weight;
		this.name = null;
	}

	Point3D(String name) {
		this.name= name;
		this.weight = 1.0f;
	}

	Point3D(String name, float weight) {
		this.name= name;
		this.weight  = weight;
	}

	public Point3D clone() {
		try {
			return (Point3D)super.clone();
		}catch(CloneNotSupportedException e) {
			return this;
		}
	}
	
}
