/*
 * Declares an empty package-private class with no fields or methods.
 */
package org.mivolin.x3d;

class X3DNode {

}
