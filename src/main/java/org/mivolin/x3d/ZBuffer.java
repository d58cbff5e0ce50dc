package org.mivolin.x3d;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Arrays;

/**
 *
 *  This class implements a two-dimensional buffer of int values,
 *  used for hidden surface removal (HSR).  The buffer is shared
 *  with an Image so that it can be displayed.
 *
 */
public class ZBuffer {

    /**
     * A row-major array of width*height, shared with the image, so writes show on the next paint.
     */
    public int[] pixels;
    
    /**
     * the maximum z value, determine the depth of the 3D scene 
     * (could be applied to coordinates or face.zMoyen)
     */
    public static int ZMAX=0x1FF; // 511

    /**
     * The bounds are inclusive, so cx2 is width-1.
     */
    public int cx1, cy1, cx2, cy2; // The clip rect, bounds within which any 
    // drawing must occur.
    
    public int width,  // The width and height of the buffer.
    height;

    Component parentComponent; // a component used to create the image
    MemoryImageSource transfert;// could be use to transfert an array of 
    // int to an Image
    Image image;

    // ----------------------------------------------------------------------------
    //
    // CONTRUCTOR
    //
    // ----------------------------------------------------------------------------

    /**
     * Create a ZBuffer and create a memory Image,
     * sharing the buffer pixels.
     */
    public ZBuffer(int width, int height, Component parentComponent) {
        
        this.width = width;
        this.height = height;
        
        this.parentComponent=parentComponent;
        cx1=0; cy1=0;
        cx2=width-1;
        cy2=height-1;

        this.pixels = new int[width*height];
        // The pixels array itself is handed over, with scan width equal to width.
        transfert= new MemoryImageSource(width,height, new DirectColorModel(32,0x00ff0000,0x0000ff00,0xff*2,0x00000000), pixels, 0,width);
        
        // These settings make newPixels() resend the whole array each time.
        transfert.setAnimated(true);
        transfert.setFullBufferUpdates(true);
        image=this.parentComponent.createImage(transfert);
    }


    // ----------------------------------------------------------------------------
    //
    // PUBLIC METHODS
    //
    // ----------------------------------------------------------------------------


    /**
     * Clear the data buffer by assigning the same initial value to all pixels.
     */
    public void clear() {

        // Every cell gets the same start value before any face is drawn.
        Arrays.fill(this.pixels, 0x7f000fff);
    }


    /**
     * Paints the contents of the z-buffer onto a graphics context.
     */
    public void paint(Graphics g) {

    	// Must come before drawImage so the image reflects the current array.
    	transfert.newPixels();
    	g.drawImage(image,0,0,null);
    


    }
    

}  // end class ZBuffer
