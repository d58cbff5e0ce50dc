package org.mivolin.x3d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;

/**
 * Draws an X3DScene through a z-buffer sized once at construction. Dragging rotates the model, a
 * short click toggles the timer animation, and the wheel scales it.
 */
public class X3DJPanel extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener {

	public X3DScene model;
	
	public boolean isPatron = false;

    public JSlider slider;
	ZBuffer zb;
    int height, width;        // Size of the panel.

    public Matrix3D amat=new Matrix3D(); // The current transformation.
    Matrix3D prevMat = new Matrix3D(); //utilisé lors d'un déplacement de la souris : état initial

	public Timer timer; //Thread de déplacement par timer Swing
	public int deltaOuverture=0; //variation de l'ouverture de la pyramide
	public int delay=60; //délai du timer en ms
	public long SEUIL_ANIM = 500; // seuil en ms d'un clic de souris quand on a besoin d'un "clic" (lancer ou arrêt de l'animation)
	long startTime; // mis à jour à chaque clic souris
	
	public float deltax; //variation de l'angle X (rotation)
	public float deltay; //variation de l'angle Y (rotation)
	boolean bloqueRotation; 
	
    public float scaleFactor; // Scale factor, depends on screen resolution.
    public float scalefudge; // Extra scale factor applied by user.

    public boolean debugInfo; //écrire les informations de enligne

	public Font police; // Font used for the debugging information.
    public String message = null;

    public boolean dontRepaint = false; 
    
    int prevx, prevy;    // Mouse position during drag.
    int button;          // Button during drag.

    public X3DJPanel(Container container, JSlider slider) {
        setMinimumSize(new Dimension(50,50));
        // Very large preferred and maximum sizes let a layout hand all spare room to this panel.
        setPreferredSize(new Dimension(32767,32767));
        setMaximumSize(new Dimension(32767,32767));

        // The z-buffer below is sized from these values only once, so a later resize of the panel
        // does not resize it.
        width = container.getWidth(); 
        height = container.getHeight();
        zb = new ZBuffer(width, height, this);
        this.slider=slider;
        
        deltaOuverture=0;
        
        // The timer is created stopped and reads delay only here. Coalescing merges queued ticks
        // so a slow repaint does not build a backlog.
        timer =new Timer(delay, taskPerformer);
        timer.setCoalesce(true);
	    
     }

    /**
     * Sets the model that is to be displayed in the panel.  This will
     * reset the scale factor.
     */
    public void setModel(X3DScene m) { 
        // A zero radius, as with one point or an empty scene, would divide by zero. For a 400x300
        // panel and radius 50, the factor is 300/100 = 3, so the radius spans 150 px, half the
        // smaller side.
        if (m.modelRadius == 0)
            scaleFactor = 1;
        else {
            scaleFactor = Math.min(width,height)/(2.0F*m.modelRadius);
        }
        this.model = m;
        }
        

    public void paintComponent(Graphics g) {

        long renderTime = System.currentTimeMillis(); // for measuring frame rate

        super.paintComponent(g);

        // Cleared on every paint so positionCamera requests repaints again after this frame.
        dontRepaint = false;
        
        if (message != null) {  // There is a problem with the model.
            g.drawString("Error in model:",3,20); 
            g.drawString(message,10,40);
            return;
        }

        // Hints and fonts are set on a copy, so they never leak into g. The copy is disposed at
        // the end.
        Graphics2D g2D = (Graphics2D)g.create();
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        if (police == null)
            police = g2D.getFont();
       
        if (model != null) {
        	model.g=g2D;
        	model.mat.unit();  // Reset modelview transformation matrix to 
        	// identity.  The model is translated to the origin, then
        	// the current rotation and the scale are applied, and
        	// finally the model is centered in the panel.
        	model.mat.translate(-model.XBarycentre, -model.YBarycentre, -model.ZBarycentre);
        	model.mat.mult(amat);
        	// The z scale maps the radius to ZMAX/2. For radius 10 the scale is 511/20 = 25.55, so
        	// z in [-10,10] becomes [-255.5,255.5], then roughly 0..511 after adding 255.
        	// A zero radius, as setModel guards, keeps the z scale at 1.
        	model.mat.scale(scaleFactor*scalefudge,
        			scaleFactor*scalefudge, model.modelRadius == 0 ? 1 : ZBuffer.ZMAX/(2.0F*model.modelRadius) );
        	model.mat.translate((getSize().width) / 2, (getSize().height) / 2, ZBuffer.ZMAX/2);



        		// transform() skips work while this flag is true, so it must be cleared after mat
        		// is rebuilt.
        		model.transformed = false;
        		try {
        			model.zb = zb;
                    model.paint();
                }
                catch (Exception e) {
                    // Dropping the model and keeping the message makes every later paint show only
                    // the error.
                    model = null;
                    debugInfo=false;
                    message = "paintComponent : "+e.toString();
                    g.drawString("Error in model:",3,20); 
                    g.drawString(message,10,40);
                }
            }

        /* If the debugging information is turned on, then draw it in
         * a box in the upper left corner of the drawing area.
         */

        if (debugInfo) {
        	g2D.setColor(new Color(0,0,0,50));
        	g2D.fillRect(5,5,150,100);
        	g2D.setColor(new Color(0,0,0,200));
        	g2D.setStroke(new BasicStroke());
        	g2D.drawRect(5,5,150,100);
            g2D.setFont(police);
            float[] azeli = amat.getScreenRotations();
            g2D.drawString("Échelle = " + scalefudge, 10,20);
            g2D.drawString("Azimut = " + azeli[0], 10,35);
            g2D.drawString("Élévation = " + -azeli[1], 10,50);
            g2D.drawString("Rot.Propre = " + azeli[2], 10,65);
            // This times only this paint call, not the interval between frames.
            int elapsed = (int)(System.currentTimeMillis() - renderTime); // Time in milliseconds.
            String speedString;
            // Integer division is used. For 7 ms, 10000/7 = 1428, then /10 gives 142. A paint
            // under 1 ms shows "plein".
            if (elapsed > 0)
                speedString = "" +  (Math.round(10000/elapsed) / 10);
            else
                speedString = "plein";
            g2D.drawString("FPS = " + speedString, 10,80);  //frames per second
            }

        g2D.dispose();  // Done with local graphics context g2D.

    	}

	/* 
	 * Gestionnaire de Timer (animation)
     */
    ActionListener taskPerformer = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
        	//si animation avec modif de l'ouverture du patron
        	if (deltaOuverture!=0) {
        		// The value bounces between 0 and 1000 by negating the step. From 995 with step 10
        		// it reaches 1005, is clamped to 1000, and the step becomes -10.
        		int valeur=slider.getValue();
        		valeur+=deltaOuverture;
        		//animation inversée aux bornes du slider
        		if (valeur>1000) {
        			valeur=1000;
            		deltaOuverture=-deltaOuverture;
        		}
        		else if (valeur<0) {
        			valeur=0;
            		deltaOuverture=-deltaOuverture;
        		}
        		slider.setValue(valeur);
        		// Only a Patron opens; ouvre receives 0..1.
        		if (model instanceof Patron) {
        			((Patron)model).ouvre(valeur/1000f);
        			}
        		
        	}
        	// The timer keeps spinning at twice the last drag deltas per tick, unless a press or
        	// click has locked rotation.
        	if (!bloqueRotation && (deltax != 0 || deltay !=0)) {
        			amat.yrot(deltay*2);
            		amat.xrot(deltax*2);
        	}
        	repaint();
        }
    };
    
    /**
     * Déplie le patron
     */
    public void depliePatron() {
        // The model must be a Patron. Its returned matrix becomes the camera.
        positionCamera( ((Patron)model).depliePatron() );
    }


    /**
     * Positionne la caméra en fonction de la matrice passée
     */
    public void positionCamera(Matrix3D m){
    	amat.copyFrom(m);
    	if (!dontRepaint) {
    	repaint();
    	}
    	
    }

    /**
     * Positionne la caméra en fonction de son azimut et de son élévation
     */
    public void positionCamera(float azim, float eleva) throws Exception {
        // Elevation is applied negated, which is why the debug box prints -azeli[1].
        amat.screen();
        amat.yrot(azim);
        amat.xrot(-eleva);
    	if (!dontRepaint) {
    	repaint();
    	}
    	
    }
    
    /**
     * Positionne la caméra en fonction de son azimut, son élévation et sa rotation propre
     */
    public void positionCamera(float azim, float eleva, float rotp) throws Exception {
        amat.screen();
        amat.yrot(azim);
        amat.xrot(-eleva);
        amat.zrot(rotp);
    	if (!dontRepaint) {
    	repaint();
    	}
    	
    }


    
    /**
     * Clears every motion source and leaves rotation locked until a short release restarts the
     * timer.
     */
    public void mouseClicked(MouseEvent evt) {
    	//le clic de souris stoppe l'animation, mais attention !
    	//il faut aussi bloquer la boucle de rotation
    	timer.stop();
        deltaOuverture=0;
        deltax = deltay = 0;
        bloqueRotation=true;
        
    }

    /**
     * Each drag rebuilds amat from this snapshot, so rotation follows the total displacement since
     * the press instead of accumulating steps.
     */
    public void mousePressed(MouseEvent evt) {
        prevx = evt.getX();
        prevy = evt.getY();
        button = evt.getButton();
        prevMat.copyFrom(amat);
        bloqueRotation=true; 
        startTime=System.currentTimeMillis();
    }
    
    /**
     * Only a press-to-release shorter than SEUIL_ANIM toggles the animation. Longer presses, such
     * as drags, leave it unchanged.
     */
    public void mouseReleased(MouseEvent evt) {
    	//le temps de clic a-t-il été inférieur au seuil d'animation ?
    	if ( System.currentTimeMillis() - startTime < SEUIL_ANIM) {
    		//l'animation était arrêtée => elle démarre
    		if (!timer.isRunning()) {
    			timer.start();
    			// deltax and deltay still hold the last drag, so starting right after a drag spins
    			// the model.
    			bloqueRotation=false; //on redébloque la boucle de rotation, si besoin
    		}
    		//l'animation tournait => elle s'arrête
    		else {
    			timer.stop();
                deltax = deltay = 0; //permet d'éviter l'état "rotation seule en cours"
    		}
    	}
    }

    public void mouseEntered(MouseEvent evt) {
    }
    
    public void mouseExited(MouseEvent evt) {
    }
    
    public void mouseDragged(MouseEvent evt) {
        int x = evt.getX();
        int y = evt.getY();
        amat.copyFrom(prevMat); 
        if (button == MouseEvent.BUTTON1) {  // Rotate model.
            // Deltas are fractions of the panel size. A 100 px drag to the left on a 400 px panel
            // gives deltay 0.25, which is yrot(1.5) here and yrot(0.5) per timer tick.
            deltay = (prevx - x)/ (float)getSize().width;
            deltax = (prevy - y)/ (float)getSize().height;
            amat.yrot(deltay*6);
            amat.xrot(deltax*6);
            }
        else if (button == MouseEvent.BUTTON3) {
            // Rotate model around view axis.
            int px = prevx - getSize().width/2;  // mouse position relative to center
            int py = prevy - getSize().height/2;
            int cx = x - getSize().width/2;
            int cy = y - getSize().height/2;
            int dotprod = px*cx + py*cy;
            int crossprod = px*cy - py*cx;
            float rotateAngle;    // Angle of rotation, in radians, measured from previous
            // to current mouse position.

            // This is the angle from the press vector to the current one. For press (100,0) and
            // current (0,100) the dot product is 0 and the cross product is 10000, giving +PI/2. A
            // negative dot product adds PI to reach the far half.
            if (dotprod > 0)
                rotateAngle = (float)(Math.atan((double)crossprod/dotprod));
            else if (dotprod < 0)
                rotateAngle =(float)( Math.PI + Math.atan((double)crossprod/dotprod));
            else
                rotateAngle = (float)( Math.signum(crossprod) * Math.PI/2);
            amat.zrot(-rotateAngle);
        }
        repaint();
    }
    
    public void mouseMoved(MouseEvent evt) { 
    }

    public void mouseWheelMoved(MouseWheelEvent evt) {
        // Each notch multiplies the scale by 1.05, so 3 notches give about x1.158 and -3 give
        // about x0.864. A scale of 0 stays 0.
        int notches = evt.getWheelRotation();
        
        // notches < 0 = rotation de la molette ver la gauche
        // notches > 0 = rotation de la molette vers la droite
        
        scalefudge *= Math.pow(1.05, notches);
        repaint();
    }



}
