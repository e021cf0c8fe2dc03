package de.dalrero.javagui.gui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**Auxillary class for {@link EITImagePlotter}.
 * 
 */
final class ImagePanel extends JPanel {
	/**
	 * Indexed [row][column]: the first index is drawn along y, the second along x.
	 */
	private float[][] pixelData = null;
	private int pixelWidth;
	private int pixelHeight;
	private double[][] colormap;
	
	boolean autoScale = true;
	float manualMax;
	public float currentMax;
	
	private EITImagePlotter plotter = null;
	
	/**
	 * Weight of the smaller absolute extreme in the auto scale. Example: min -2, max 10, ratio
	 * 0.25 gives 0.75*10 + 0.25*2 = 8, so the range is -8..8.
	 */
	double colorRatio = 0.25;

	//--------------------------------------------------------------------------
	
	public ImagePanel(EITImagePlotter plotter, int pixWidth, int pixHeight, double[][] colormap) {
		this.plotter = plotter;
		this.pixelWidth = pixWidth;
		this.pixelHeight = pixHeight;
		this.colormap = colormap;
		pixelData = new float[pixelWidth][pixelHeight];
		for(int i = 0; i < pixelWidth; i++) {
			for(int j = 0; j < pixelHeight; j++) {
				pixelData[i][j] = 0f;
			}
		}//outer loop
		
		repaint();

	}//Constructor ---------------------------------------------------------------

	//--------------------------------------------------------------------------
	
	@Override
	public final void paint(Graphics g) {
		
		// Local reference, so a concurrent setPixelData does not swap the array mid-scan.
		float[][]data = pixelData;
		
		// Find Range of Values
		float min = data[0][0];
		float max = data[0][0];

		for(int i = 0; i < data.length; i++) {
			for(int j = 0; j < data[0].length; j++) {
				float value = data[i][j];
				if(min > value)
					min = value;
				if(max < value)
					max = value;
			}
		}
		float leftX = min;
		float rightX = max;
		
		if(autoScale) {
			float minAbs  = Math.min(Math.abs(leftX), Math.abs(rightX));
			float maxAbs = Math.max(Math.abs(leftX), Math.abs(rightX));
			// The colour range is always symmetric around zero, in both auto and manual mode.
			currentMax = (float) ((1-colorRatio)*maxAbs + colorRatio*minAbs);
			leftX = -currentMax;
			rightX = currentMax;
		}
		else {
			leftX = -manualMax;
			rightX = manualMax;
		}

		//----------------------------------------------------------------------
		// Square drawing area, centered in the panel
		int maxPixGuiHeight = Math.min(this.getWidth(), this.getHeight());

		// Despite the names, paintTransY is the horizontal offset and paintTransX the vertical
		// one.
		final int paintTransY = (int)((this.getWidth()-maxPixGuiHeight)*0.5);
		final int paintTransX = (int)((this.getHeight()-maxPixGuiHeight)*0.5);

		// Cell size is based on pixelWidth only. Example: 400 px over 32 rows gives 12 px cells;
		// fewer than one pixel per cell gives 0 and draws nothing.
		final int pixGuiLength = (int)(((float)maxPixGuiHeight)/(float)pixelWidth) ;
		if (pixGuiLength==0) System.err.println("Loosing Resolution");

		int[] rgb;
		
		// Set First Color
		rgb = mapColor(leftX, rightX, pixelData[0][0], colormap);
		g.setColor(new Color(rgb[0], rgb[1], rgb[2]));

		//----------------------------------------------------------------------
		// draw pixels
		for (int i=0; i<pixelWidth; i++) {

			for (int j=0; j<pixelHeight; j++) {
				
				
				rgb = mapColor(leftX, rightX, data[i][j], colormap);
				g.setColor(new Color(rgb[0], rgb[1], rgb[2]));
				g.fillRect(paintTransY+j*pixGuiLength, paintTransX+i*pixGuiLength, pixGuiLength, pixGuiLength);
				

			}
		}
		// paint requests another repaint each time, so the panel keeps redrawing continuously.
		plotter.repaint();
		this.repaint();
	}

	/**Map function between a point and the colorscheme
	 * 
	 * @param leftRealBoundary  lower bound of the real value range
	 * @param rightRealBoundary upper bound of the real value range
	 * @param x                 current data point
	 * @param colorScheme       colormap array, one RGB triple per row
	 */
	 private static int[] mapColor(float leftRealBoundary, float rightRealBoundary, float x, double[][] colorScheme )
	 {
		 int[] color = new int[3];

		 // A zero-width range (for example all data 0 in auto mode) is drawn as uniform grey
		 // instead of dividing by zero.
		 if (leftRealBoundary==rightRealBoundary) {

			 color[0]=180;
			 color[1]=180;
			 color[2]=180;

			 return color;

		 }

		 double ratio = (x-leftRealBoundary)/(rightRealBoundary-leftRealBoundary);

		 int scaleValue = 0;
		 int offset=0;

		 // offset is 0, so this is ratio*(length-1). Example: ratio 0.5 with 64 rows picks row 31.
		 scaleValue = (int)((1-ratio)*offset+ratio*(colorScheme.length-1));

		 // Values above the range map to the last row; values below it, and NaN which casts to 0,
		 // map to row 0 instead of indexing outside the array.
		 if (scaleValue>=colorScheme.length) {
			 scaleValue=colorScheme.length-1;
		 } else if (scaleValue<0) {
			 scaleValue=0;
		 }
		 color[0] = (int)colorScheme[scaleValue][0];
		 color[1] = (int)colorScheme[scaleValue][1];
		 color[2] = (int)colorScheme[scaleValue][2];

		 return color;

	 }//private static int[] mapColor

	 // Wrapper-----------------------------------------------------
	 public final void setPixelData(float[][] its) {
		 // Only the width follows the new array; pixelHeight keeps its constructor value, so rows
		 // must keep that length.
		 pixelWidth = its.length;
		 pixelData = its;
		 this.repaint();
	 }

	 // Wrapper----------------------------------------------------
	 public final float[][] getPixelData() {
		 return pixelData;
	 }

	 public final int getPixelWidth() {
		 return pixelWidth;
	 }

	 public final int getPixelHeight() {
		 return pixelHeight;
	 }

}
