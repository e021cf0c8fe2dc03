/*
 * Draws one image at a size derived from a chosen width or height and the image's aspect ratio.
 * The image comes from a URL through ImageIO or from a file path through ImageIcon. Nothing is
 * drawn until setWidth or setHeight has set the drawing size, and loadImage keeps the current
 * width while taking the new image's ratio.
 */
package de.dalrero.mathdsp.utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public final class IconPanel extends JPanel {
    
    private Image image;
    /**
     * Width divided by height, so an image of 200 by 100 pixels gives 2.0; it is recomputed
     * whenever the image changes.
     */
    private double aspectRatio;
    /**
     * Drawing size; it stays null until setWidth or setHeight is called.
     */
    private Dimension scaledSize;
    private Color imageBackground = Color.white;
    
    public IconPanel(URL urls){
        this(null, urls);
    }
    
    public IconPanel(String image){
        this(new ImageIcon(image).getImage());
    }
    
    private IconPanel(Image image){
        this(image, null);
    }
    
    /**
     * A non-null URL takes precedence over image; if the read fails, the stack trace is printed
     * and image is not set.
     */
    private IconPanel(Image image, URL urls){
        
        if(urls != null){
            try {
                this.image = ImageIO.read(urls);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        else{
            this.image = image;
        }
        
        imageBackground = Color.WHITE;
        aspectRatio = (double)this.image.getWidth(this) / (double)this.image.getHeight(this);
    }
    
    private void scaleTo(int width, int height){
        scaledSize = new Dimension(width, height);
        
        rescaleImage();
    }
    
    public final void setWidth(int width){
        // With a ratio of 2.0, width 50 gives height 25; the cast truncates, so width 51 also
        // gives 25.
        scaleTo(width, (int)((double)width / aspectRatio));
    }
    
    public final void setHeight(int height){
        // With a ratio of 2.0, height 30 gives width 60.
        scaleTo((int)((double)height * aspectRatio), height);
    }
    
    public final void setImageBackground(Color background){
        imageBackground = background;
    }
    
    private void rescaleImage(){
        image.getScaledInstance((int)scaledSize.getWidth(), (int)scaledSize.getHeight(), Image.SCALE_SMOOTH);
    }
    
    public final void loadImage(String icon){
        image = new ImageIcon(icon).getImage();
        
        aspectRatio = (double)image.getWidth(this) / (double)image.getHeight(this);
        
        if(scaledSize != null){
            setWidth((int)scaledSize.getWidth());
        }
    }
    
    @Override
    public final void paintComponent(Graphics g){
        // Returning before super.paintComponent means not even the background is painted until a
        // size is set.
        if(image == null || scaledSize == null || imageBackground == null){
            return;
        }
        
        // The background is set before super.paintComponent so the fill uses the chosen colour;
        // drawImage also uses that colour behind transparent pixels.
        setBackground(imageBackground);
        super.paintComponent(g);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        g.drawImage(image, 0, 0, (int)scaledSize.getWidth(), (int)scaledSize.getHeight(), imageBackground, this);
    }
}
