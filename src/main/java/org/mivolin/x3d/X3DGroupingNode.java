/*
 * Node with a transform matrix and an initially empty child-node list.
 */
package org.mivolin.x3d;

import java.util.ArrayList;
import java.util.List;

class X3DGroupingNode extends X3DNode {

	Matrix3D transformMatrix;
	List<X3DNode> childNodes = new ArrayList<>(4);

}
