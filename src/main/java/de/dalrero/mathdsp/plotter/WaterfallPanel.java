/*
 * Renders a waterfall image of 300×400 pixels, where each image row shows one 512-channel data row
 * colored through a shared color scale. A light gray axis strip at the bottom is labeled in keV or
 * channels. Rows are drawn into the image and shown by paintComponent at offset (10,10). Mouse
 * clicks turn screen rows into rowLines entries to set and compare marks. Pause flag, mark line,
 * unit choice and dataset index are static, so all panels share them.
 */
package de.dalrero.mathdsp.plotter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.Timer;

public final class WaterfallPanel extends JComponent {
  private BufferedImage image;
  /**
   * These static fields are shared by every instance and read by static methods such as isPaused
   * and getMarkLine. A markLine of -1 means no mark.
   */
  private static Boolean useKeV = true;
  private static Boolean paused = false;
  private static int markLine = -1;
  private static int datasetIndex = 0;
  private static int channelOffset = 0;
  private static int axisHeight = 15;
  private int width = 300;
  private int height = 400;
  private int columns;
  int markDistance = 0;
  int markedRow = -1;
  private float binScale;
  /**
   * Holds the timer of the most recently constructed panel, since each constructor overwrites it.
   */
  public static Timer repaintTimer;
  private int[] rowLines;
  private float[][] data;
  //calibration
  private double calibSlope = 0.1644;
  private double calibOffset = 6.1225;
  
  //set calibration data
  public void setCalibration(String calibdata){
	  System.out.println(calibdata);
	  // Expects two tokens separated by one space, offset first and slope second, e.g. "6.1225
	  // 0.1644". Values are parsed as float and widened to double.
	  String[] temp=calibdata.split(" ");
	  calibSlope=Float.valueOf(temp[1].trim());
	  calibOffset=Float.valueOf(temp[0].trim());
  }
  
  public static void setKeV(boolean keV){
    useKeV = keV;
  }

  public static void togglePaused(){
	  paused = !paused;
  }
  public static boolean isPaused() {
    return paused;
  }
  public final int getPlotHeight(){
    return height - axisHeight;
  }
  public static int getDataset(){
    return datasetIndex;
  }
  public static int getMarkLine() {
    return markLine;
  }
  public static void clearMark(){
    markLine = -1;
  }
  public WaterfallPanel(int dataset, int setnchan) {
    super();
    columns = 512;
    datasetIndex = 0;
    image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    addMouseListener(new MarkMouseAdapter());
    // 512 / 300 ≈ 1.7067 data channels per pixel column.
    binScale =(float) columns / width;
    repaintTimer = new Timer (800, new RepaintTimerListener (this));
    repaintTimer.start();
    //init arrays
    rowLines = new int[height];
    data = new float[height][columns];
    //display axis
    repaint();
    drawAxis();
  }
    
  public static void setDataset(int dataset){ 
    datasetIndex = dataset; 
  }
  public static int getBaseIndex(){
    return 0;
  }
 
  public final void redraw() {
    //clear
    Graphics2D wf = image.createGraphics();
    wf.setColor(Color.BLACK);
    wf.fillRect(0, 0, width, height);
    for (int i = 0; i < getPlotHeight(); i++){
      drawRow(i,data[i]);
    }
    if (markLine >= 0) {
      drawMarkers();
    }
    drawAxis();
    repaint();
  }
  public final float[] getRow (int rowid) {
    rowid = findRow(rowid);
    return data[rowid];
  }
   
  //draw one row of data; a negative row first shifts the image down by one row
  public final void drawRow(Integer row, float[] chs){
    // Shifting runs from the bottom of the plot area upward so each row is copied before it is
    // overwritten. Row 383 moves to 384 first, and row 0 ends up copied into row 1 before the new
    // data lands in row 0.
    if(row < 0){
      //shift every row down by one
      for(Integer i = 0; i < width; i++){
        for(int j = getPlotHeight()-2; j >= 0; j--){
          int newColor = image.getRGB(i, j); 
          image.setRGB(i, j+1, newColor);
        }
      }
      row = 0;
    }
    float max = ColorScale.getMaxValue();
    //calculate color for each column in image
    for(Integer i = 0; i < width; i++){
      // Pixel column 299 reads channel round(299 × 1.7067) = 510, so indices stay below 512.
      float value = chs[Math.round(i * binScale)];
      if(ColorScale.isLogScale()&&value>0){
        value = (float)Math.log(value);
      }
      if (value >= max){
        // value to large for colormap, just make > overflow region (white)
        image.setRGB(i, row, ColorScale.packColor(0, 255, 255, 255));
      }
      else {
        try{
          // Maps value into 1536 color steps offset by one, so value = max/2 picks colorMap[769].
          // An index outside the map throws, and that pixel keeps its old color.
          image.setRGB(i, row, ColorScale.colorMap[Math.round(value/max*1536.0F) + 1]);
        }
        catch (ArrayIndexOutOfBoundsException e){
          System.out.println("Exeption Newline() : "
			+ "Value:"+value+"|" + "max:"+max+"|" + "ncol:1536|");
        }
      }
    }
  }
  public final void drawMarkers(){

    int y = findRow(markLine);
    Graphics2D wf = image.createGraphics();
    wf.setColor(Color.GRAY);
    if (markLine >= 0 && markLine < 0
    && markLine > rowLines[getPlotHeight()]){
      wf.drawLine(0, y, width, y);
    }
    if (markDistance > 0 && markedRow < 0
    && markedRow > rowLines[getPlotHeight()]) {
      y = findRow(markedRow);
      wf.drawLine(0, y, width, y);
      repaint();
    }
  }

  private void drawAxis(){
    Graphics2D wf = image.createGraphics();
    wf.setColor(Color.LIGHT_GRAY);
    // keV mode draws six ticks at 500 to 3000; channel mode draws five at 100 to 500.
    int max = useKeV?7:6;
    wf.fillRect(0, height-axisHeight, width, height);
    int mult = useKeV?500:100;
    
    int i1; 
    for (int i = 1; i < max; i++){
      if (useKeV)
        i1 = (int)( (i*500 - calibOffset)/calibSlope);else i1 = i*100;
      int ptx = Math.round(i1/binScale);
      wf.setColor(Color.GRAY);
      wf.drawLine( ptx, 0, ptx, height-axisHeight);
      wf.setColor(Color.BLACK);
      wf.drawString(Integer.toString(i*mult),ptx - 15, height-2);
    }
    String unit= useKeV?"keV":"Ch";
    wf.drawString(unit,0,height-2);  
  }

  @Override
  public Dimension getPreferredSize(){
    return new Dimension(width, height);
  }
  
  @Override
  public void paintComponent(Graphics g){
    // This 10-pixel offset is why the click handlers subtract 10 from the mouse y.
    g.drawImage(image, 10, 10, null);
    drawAxis(); 
  }
  
  final class MarkMouseAdapter extends MouseAdapter {
    private WaterfallPanel waterfall;
    MarkMouseAdapter() {
      super();
      waterfall = WaterfallPanel.this;
    }
    @Override
    public final void mouseClicked(MouseEvent e) {
      //only with datasets 
      if(datasetIndex > 0){
        if (e.getButton() == MouseEvent.BUTTON1 && e.getY() >= 10) { 
          waterfall.selectLine(e.getY()-10);
        }
        //Distance measurement
        if (e.getButton() == MouseEvent.BUTTON3 && markLine > 0) {
          if ((waterfall.markDistance > 0)
          && (waterfall.findRow(waterfall.markedRow) > 0)) {
            waterfall.drawRow(waterfall.findRow(
            markLine + waterfall.markDistance),
            waterfall.getRow(markLine + waterfall.markDistance));
          }
          // The clicked row is converted through rowLines, and markDistance becomes the gap. When
          // the clicked value is not above markLine, it becomes the new markLine: markLine 20 and
          // a click value of 12 give distance 8 and markLine 12.
          waterfall.markedRow = waterfall.rowLines[e.getY()-10];
          if (waterfall.markedRow > markLine) {
            waterfall.markDistance = (waterfall.markedRow - markLine);
          }
          else {
            waterfall.markDistance = (markLine - waterfall.markedRow);
            markLine = waterfall.markedRow;
          }
          waterfall.drawMarkers();
        }
      }
    }
  }

  /**
   * Linear search for the first image row whose rowLines entry equals markidx, returning -1 if
   * none. getRow depends on a match, since data[-1] throws.
   */
  public final int findRow(int markidx){
    int retvalue = -1;
    for(int i = 0; (i < rowLines.length) && (retvalue < 0); i++){
      retvalue = rowLines[i] == markidx? i : retvalue;
    }
    return retvalue;
  }
	
  final void selectLine(int markline) {
    try {
      // A row outside rowLines, such as a click below the image, throws and is only logged.
      setMark(rowLines[markline]);
    }
    catch (ArrayIndexOutOfBoundsException e) {
      System.out.println("line: " + markline);
    }
  }

  /**
   * Enables the applet's four mark buttons and redraws the old mark row and its distance partner
   * from data, then resets the distance. Rows found at index 0 are skipped by the > 0 checks.
   */
  public final void setMark(int newmark){
    WaterfallApplet.saveHitButton.setEnabled(true);
    WaterfallApplet.specterButton.setEnabled(true);
    WaterfallApplet.markUpButton.setEnabled(true);
    WaterfallApplet.markDownButton.setEnabled(true);
    int oldmark = markLine;
    markLine = newmark;
    if (findRow(oldmark) > 0){
      drawRow(findRow(oldmark), getRow(oldmark) );

    }
    if (findRow(markedRow) > 0){
      drawRow(findRow(oldmark + markDistance),
      getRow(oldmark + markDistance) );
    }
    markDistance = 0;
    drawMarkers();
    repaint();
  }
}
