/*
 * Caches one image as ARGB pixels with a colour-keyed transparent background, then draws any
 * source rectangle of it resized by nearest-neighbour sampling. The constructor builds the cache
 * once, and drawScaled only reads from it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledSprite {

    private int[][] cache;
    
    private int[] imageWidth;
    
    private int[] imageHeight;

    public ScaledSprite(Image image) {
	int width = image.getWidth();
	int height = image.getHeight();
	imageWidth = new int[1];
	imageHeight = new int[1];
	imageWidth[0] = width;
	imageHeight[0] = height;
	cache = new int[1][];
	cache[0] = new int[width * height];

	Image mask = Image.createImage(width, height);
	Graphics graphics1 = mask.getGraphics();

	// The image is drawn over a solid key colour, and every pixel still showing that colour is set
	// to 0, fully transparent.
	graphics1.setColor(16711935); 
	graphics1.fillRect(0, 0, width, height); 
	graphics1.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT); 

	mask.getRGB(cache[0], 0, width, 0, 0, width, height);
	for(int i = 0; i < cache[0].length; i++) { 
	    if((cache[0][i] & 0xffffff) == 16711935) {
		cache[0][i] = 0; 
	    }
	}

    }

    public final void drawScaled(Graphics graphics, int scale, int x, int y, int srcX, int srcY, int width, int height) {
	int values[];
	// The scale is 16.16 fixed point, so 0x10000 keeps the size. A 32 pixel source at 0x8000 gives
	// 16 columns and a step of 2.0, sampling from the middle of each source pair.
	int scaledHeight = height * scale >> 16;
	int scaledWidth = width * scale >> 16;

	if(scaledWidth != 0 && scaledHeight != 0) {
	    int stepX = (width << 16) / scaledWidth;
	    int stepY = (height << 16) / scaledHeight;
	    int fixedX = stepX >> 1;
	    values = new int[scaledWidth * scaledHeight];
	    int offset = imageWidth[0];

	    int index = 0; 
	    for(int h = 0; h < scaledWidth; h++) {

		int fixedY = (stepY >> 1) + (srcY << 16); 
		int column = srcX + (fixedX >> 16); 
		int end = h + scaledHeight * scaledWidth;
		// Fills one output column from top to bottom, stepping the index by the row width.
		for(int i = h; i < end; i += scaledWidth) {
		    values[i] = cache[index][column + offset * (fixedY >> 16)]; 
		    fixedY += stepY;
		}

		fixedX += stepX;
	    }

	    try {
		graphics.drawRGB(values, 0, scaledWidth, x, y, scaledWidth, scaledHeight, true);
	    } catch(Exception exception) {
	    }
	}
    }

}
