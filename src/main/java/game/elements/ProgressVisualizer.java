/*
 * Draws a circular progress ring as a GL triangle strip that starts at the top and sweeps the
 * share of the circle given by progress divided by totalValue. The setters only store values, so
 * updateGraphic must be called afterwards to rebuild the color and vertices. The constructor draws
 * the initial ring with totalValue 0, which is a full gray ring.
 */
package game.elements;

import android.graphics.PointF;
import android.opengl.GLES20;

import display.gl.GLLine;

import game.geometry.Vertex;

import java.util.ArrayList;

public class ProgressVisualizer extends SceneElement
{

	private int hauptFarbe = 0xff00ff00;
	
    static float SIZE = 40.0f;
    static float PADDING = 20.0f;
    private static float THICK = 8.0f;
    static float MOVE_SPEED = 20.0f;
    private static final int START_ANGLE = 90;
    
    
    private GLLine glLine=null;

	private float step=20;
	private float progress=0;
	private float totalValue=0;

    public ProgressVisualizer()
    {
    	 GLLine  glElement = new GLLine();
    	 glElement.setWidth(5.0f);
         glElement.setPosition(0,0);
         glElement.setShapeType(GLES20.GL_TRIANGLE_STRIP);
        
         setGlLine(glElement);
    	
         setColor(0xff444444);
         getSize().set(SIZE, SIZE);
         
         setGlElement(glElement);
 	    this.setzOrder(7);
 	    this.setFadeInterval(4);
 	   updateGraphic();  
    }
    
    public void setHauptFarbe(int color)
    {
    	this.hauptFarbe =color;
    }
    
    private void setGlLine(GLLine glLine)
	{
		this.glLine = glLine;
		
	}

	public void setStep(float step)
    {
    	this.step=step;
    }

    public void setProgress(float progress)
    {
    	this.progress =progress;
    }
    public float getTotalValue()
    {
    	return this.totalValue;
    }
    public void setTotalValue(float totalValue)
    {
    	this.totalValue =totalValue;
    	
    }
    
    
    public void updateGraphic()
	{
		 // The vertex list is built locally and handed to glLine in one call.
		 synchronized (this) 
		 {		
			 
		 int color;
		 ArrayList<Vertex> vertices = new ArrayList<Vertex>();		 
		 
		 float factor = 1.0f;
		 // With no total, the whole ring is drawn in gray, or in light red while the element is
		 // leaving; progress above the total turns the ring yellow.
		 if (this.totalValue==0) color= (getElementState() == Element.State.LEAVING)?0xffff8080 :0xff888888;
		 else 
		 {
			 color=(this.progress > this.totalValue)?0xffffff00:hauptFarbe;
			 factor=this.progress / this.totalValue;
		 }
		 setColor(color);
		 		 
		// End angle in radians; factor 0.25 gives 90-90 = 0 degrees, a quarter circle.
		double endRad= Math.PI* (START_ANGLE-360*factor) /180.0;
		
			 for(double arc=0;arc<=360.0;arc+=this.step)
			 {
				double rad = Math.PI* (START_ANGLE-arc) /180.0;
				 // Clamping puts the last vertex pair exactly on the end angle, and the break
				 // below then ends the strip; with step 20 and factor 0.25, arcs 0 to 80 are used,
				 // then 100 is clamped to 0.
				 if(rad<endRad) rad=endRad;
				
				// Flipping mirrors x only, so the sweep runs the other way round.
				double xFactor=(getFlipX())?-1.0d:1.0d;
				Vertex v1 = new Vertex();
				v1.x = Math.cos(rad)  * xFactor / 2  ;
				v1.y = -Math.sin(rad) / 2 ;
				
				// Inner radius ratio is 1-8/40 = 0.8, so each pair spans radius 0.5 outside to 0.4
				// inside.
				float tFactor=1-(THICK/ SIZE);
				Vertex v2 = new Vertex(v1.x*tFactor ,v1.y*tFactor);
				vertices.add(v1);
				vertices.add(v2);
				if(rad==endRad) break;
			 }			 
			 glLine.setVertices(vertices);

		 }
		   
	}
}
