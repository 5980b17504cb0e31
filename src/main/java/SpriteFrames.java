/*
 * Draws animation frames described by a binary frame-info file onto a MIDP Graphics canvas, using
 * lines, rectangles, triangles and cut-outs of one shared image. load reads the file once and
 * records each frame's start position, size and default scale, skipping over item records to reach
 * the next frame. It then keeps the reader, so that drawFrame and drawOrigin can seek back to a
 * frame and decode its items on every call. Item coordinates are mirrored first, then scaled in
 * 8.8 fixed point (256 = 1.0), then offset by the draw position. load must run before any drawing,
 * and after release both draw methods return without drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames
{
  private GameEngine engine;
  private Image image;
  /**
   * Holds the image painter that drawFrame and drawOrigin fall back to when image is null.
   */
  private ScaledSprite imagePainter;
  private DataReader reader;
  /**
   * Stores the reader position of each frame's item-count byte. It is null before load and after
   * release, and the draw methods test it for that.
   */
  private int[] frameOffsets;
  private int[] frameWidths, frameHeights;
  /**
   * Holds each frame's scale in 8.8 fixed point, where 256 draws at stored size. load resets every
   * entry to 256, and drawFrame draws nothing for a frame whose scale is 0.
   */
  int[] scales;
  /**
   * Below this scale drawFrame skips a frame's image items; load sets it to 64, which is a quarter
   * of full size.
   */
  private int[] minScales;

  public final void release()
  {
    image = null;
    imagePainter = null;
    frameOffsets = null;
    reader = null;
    frameWidths = null;
    frameHeights = null;
    scales = null;
    minScales = null;
  }

  public SpriteFrames(GameEngine engine)
  {
    this.engine = engine;
    reader = null;
  }

  /**
   * The stored width is scaled in fixed point, so a frame 40 wide at scale 128 reports 20.
   */
  public final int getWidth(int frame) { return frameWidths[frame] * scales[frame] >> 8; }

  public final int getHeight(int frame) { return frameHeights[frame] * scales[frame] >> 8; }

  /**
   * The skip counts below match the bytes drawFrame reads for each item type. If they drifted
   * apart, every later frameOffsets entry would point into the middle of a record.
   */
  public final void load(String frameInfoFile, Image image)
  {
    boolean useScaledSpriteDrawer = false;
    if (useScaledSpriteDrawer)
    {
      if (image != null)
        imagePainter = new ScaledSprite(image);
       else
         imagePainter = null;
    } else
    {
      this.image = image;
    }

    // The reader is positioned through its field, so it is reset to the start before parsing.
    DataReader reader = this.engine.openReader(frameInfoFile);
    reader.position = 0;
    int numFrames = reader.readUnsignedByte();
    frameOffsets = new int[numFrames];
    frameWidths = new int[numFrames];
    frameHeights = new int[numFrames];
    scales = new int[numFrames];
    minScales = new int[numFrames];

    for (int i = 0; i < numFrames; i++)
    {
      // The offset is taken before the count byte, so drawFrame re-reads the count and the frame
      // size itself.
      frameOffsets[i] = reader.position;

      int numItems = reader.readUnsignedByte();

      frameWidths[i] = reader.readShort();
      frameHeights[i] = reader.readShort();

      scales[i] = 256;
      minScales[i] = 64;

      for (int j = 0; j < numItems; j++)
      {
        // Type 0 is a line, 1 a rectangle, 2 a triangle, and any other value an image cut-out.
        int type = reader.readUnsignedByte();

        if (type != 0)
          if (type == 1)
          {
            // read the rectangle
            // skip color, x, y, width, height
            reader.skip(12);

            // For rectangles a stop count of 0 draws an outline and 1 a solid fill; only counts
            // above 1 carry a second color.
            byte numHGradStops2 = reader.readByte();
            if (numHGradStops2 > 1)
              // skip the second gradient color
              reader.skip(4);
          } else if (type == 2)
          {
            // read the triangle
            // skip color and the three points
            reader.skip(16);

            // For triangles any non-zero stop count carries a second color.
            byte numHGradStops1 = reader.readByte();
            if (numHGradStops1 != 0)
              // skip the second gradient color
              reader.skip(4);
          } else
          {
            // read the sprite
            reader.skip(12);
          }
        else
          // read the line
          reader.skip(12);
      }
    }
    // Both draw methods share this reader and move its position.
    this.reader = reader;
  }

  /**
   * Sorts the vertices with three compare-swaps so that y1 <= y2 <= y3, then fills scanlines as
   * one-pixel-high rects. nxa walks the long edge from v1 to v3, and nxb walks v1 to v2 and then
   * v2 to v3. A color2 of -1 fills flat; otherwise the color is interpolated per row.
   */
  private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color1, int color2)
  {
    if (y1 > y2)
    {
      int temp = x1; x1 = x2; x2 = temp;
      temp = y1; y1 = y2; y2 = temp;
    }
    if (y2 > y3)
    {
      int temp = x2; x2 = x3; x3 = temp;
      temp = y2; y2 = y3; y3 = temp;
    }
    if (y1 > y2)
    {
      int temp = x1; x1 = x2; x2 = temp;
      temp = y1; y1 = y2; y2 = temp;
    }

    // Edge steps are in 16.16 fixed point. For example, x1 0 and x3 10 with heightBot 5 give a
    // step of 2<<16, which is 2 pixels per row.
    int dxa = (x2 - x1) << 16;
    int dxb = (x3 - x1) << 16;
    int dxc = (x3 - x2) << 16;

    int heightTop = y2 - y1;
    int heightBot = y3 - y1;
    int heightInv = y3 - y2;

    int nxa = x1 << 16;
    int nxb;
    int dxdy_top;
    // With a flat top the short edge starts at x2, so the bottom half spans from v2 to the long
    // edge.
    if (heightTop != 0)
    {
      nxb = nxa;
      dxdy_top = dxa / heightTop;
    } else
    {
      nxb = x2 << 16;
      dxdy_top = 0;
    }
    // A zero height gives a zero slope instead of dividing by zero.
    int dxdy_bot;
    if (heightBot != 0)
      dxdy_bot = dxb / heightBot;
     else
       dxdy_bot = 0;
    int dxdy_inv;
    if (heightInv != 0)
      dxdy_inv = dxc / heightInv;
     else
       dxdy_inv = 0;

    if (color2 == -1)
    {
      g.setColor(color1);
      // y1 serves as the current row, so the second loop carries on from row y2.
      while (heightTop > 0)
      {
        int rn = nxa >> 16;
        int ln = nxb >> 16;

        // Either edge may lie on the left, so the span runs from the smaller x up to, but not
        // including, the larger one.
        if (ln > rn)
          g.fillRect(rn, y1, ln - rn, 1);
         else
           g.fillRect(ln, y1, rn - ln, 1);

        nxa += dxdy_bot;
        nxb += dxdy_top;

        heightTop--;
        y1++;
      }

      while (heightInv > 0)
      {
        int rn = nxa >> 16;
        int ln = nxb >> 16;

        if (ln > rn)
          g.fillRect(rn, y1, ln - rn, 1);
         else
           g.fillRect(ln, y1, rn - ln, 1);

        nxa += dxdy_bot;
        nxb += dxdy_inv;

        heightInv--;
        y1++;
      }
    } else
    {
      // Channels are held in 8.8 fixed point, and >>8 turns them back into 0..255 components. For
      // red going 0 to 255 over 5 rows, r2 is 65280, the step is 13056, and the fourth row gets
      // 39168>>8 = 153.
      int r1 = (color1 & 0xff0000) >> 8;
      int g1 = color1 & 0xff00;
      int b1 = (color1 & 0xff) << 8;

      int r2 = (color2 & 0xff0000) >> 8;
      int g2 = color2 & 0xff00;
      int b2 = (color2 & 0xff) << 8;

      int r_d = r2 - r1;
      int g_d = g2 - g1;
      int b_d = b2 - b1;

      // When hTotal is 0 no row is drawn, so the division is only skipped.
      int hTotal = heightTop + heightInv;
      if (hTotal != 0)
      {
        r_d /= hTotal; g_d /= hTotal; b_d /= hTotal;
      }

      while (heightTop > 0)
      {
        int rn = nxa >> 16;
        int ln = nxb >> 16;

        g.setColor(r1 >> 8, g1 >> 8, b1 >> 8);
        if (ln > rn)
          g.fillRect(rn, y1, ln - rn, 1);
         else
           g.fillRect(ln, y1, rn - ln, 1);

        r1 += r_d; g1 += g_d; b1 += b_d;

        nxa += dxdy_bot;
        nxb += dxdy_top;

        heightTop--;
        y1++;
      }

      while (heightInv > 0)
      {
        int rn = nxa >> 16;
        int ln = nxb >> 16;

        g.setColor(r1 >> 8, g1 >> 8, b1 >> 8);
        if (ln > rn)
          g.fillRect(rn, y1, ln - rn, 1);
         else
           g.fillRect(ln, y1, rn - ln, 1);

        r1 += r_d; g1 += g_d; b1 += b_d;

        nxa += dxdy_bot;
        nxb += dxdy_inv;

        heightInv--;
        y1++;
      }
    }
  }

  /**
   * Paints 2-pixel bands and takes one color step per band, dividing the difference by half the
   * size so the last band nears color2. With verticalRect the bands stack down the y axis;
   * otherwise they run across x. A height of 5 gives bands at y and y+2, then a one-pixel row at
   * y+4.
   */
  public static void fillGradientRect(Graphics g, int x, int y, int width, int height, int color1, int color2,
    boolean verticalRect)
  {
    int r1 = (color1 & 0xff0000) >> 8;
    int g1 = color1 & 0xff00;
    int b1 = (color1 & 0xff) << 8;

    int r2 = (color2 & 0xff0000) >> 8;
    int g2 = color2 & 0xff00;
    int b2 = (color2 & 0xff) << 8;

    int r_d = r2 - r1;
    int g_d = g2 - g1;
    int b_d = b2 - b1;

    if (verticalRect)
    {
      int num2 = height >> 1;

      // A size of 0 or 1 makes num2 0 and skips the division; with size 1 the loop is skipped and
      // one row is drawn in color1.
      if (num2 != 0)
      {
        r_d /= num2; g_d /= num2; b_d /= num2;
      }

      int i = y;
      int n = i + height;

      while (i < n - 1)
      {
        g.setColor(r1 >> 8, g1 >> 8, b1 >> 8);
        g.fillRect(x, i, width, 2);

        r1 += r_d;
        g1 += g_d;
        b1 += b_d;

        i += 2;
      }

      if (i == n - 1)
      {
        g.setColor(r1 >> 8, g1 >> 8, b1 >> 8);
        g.fillRect(x, i, width, 1);
      }
    } else
    {
      int num2 = width >> 1;

      if (num2 != 0)
      {
        r_d /= num2; g_d /= num2; b_d /= num2;
      }

      int i = x;
      int n = i + width;

      while (i < n - 1)
      {
        g.setColor(r1 >> 8, g1 >> 8, b1 >> 8);
        g.fillRect(i, y, 2, height);

        r1 += r_d;
        g1 += g_d;
        b1 += b_d;

        i += 2;
      }

      if (i == n - 1)
      {
        g.setColor(r1 >> 8, g1 >> 8, b1 >> 8);
        g.fillRect(i, y, 1, height);
      }
    }
  }

  /**
   * mirroringMode 1 flips x, 2 flips y and 3 flips both; any other value mirrors nothing. Items
   * are decoded from the shared reader in file order.
   */
  public final void drawFrame(Graphics canvas, int x, int y, int frame, int mirroringMode)
  {
    if (frameOffsets == null || this.reader == null)
      return;
    if (frame < 0 || frame >= frameOffsets.length)
      return;

    int scale = scales[frame];
    if (scale == 0)
      return;

    DataReader reader = this.reader;

    reader.position = frameOffsets[frame];

    int numItems = reader.readUnsignedByte();
    short frameWidth = reader.readShort();
    short frameHeight = reader.readShort();

    for (int i = 0; i < numItems; i++)
    {
      int type = reader.readUnsignedByte();

      if (type == 0)
      {
        // draw the line
        int color = reader.readValue();
        int left = reader.readShort();
        int top = reader.readShort();
        int right = reader.readShort();
        int bottom = reader.readShort();

        // Points are reflected within the frame, so with frameWidth 40 a left of 10 becomes 30.
        if (mirroringMode != 0)
        {
          if (mirroringMode == 1 || mirroringMode == 3)
          {
            left = frameWidth - left;
            right = frameWidth - right;
          }

          if (mirroringMode == 2 || mirroringMode == 3)
          {
            top = frameHeight - top;
            bottom = frameHeight - bottom;
          }
        }

        // Scaling is about the frame's own origin and happens before x and y are added. For
        // example, 100 at scale 128 becomes 50.
        if (scale != 256)
        {
          int left_s = left * scale;
          int top_s = top * scale;
          int right_s = right * scale;
          int bottom_s = bottom * scale;

          left = left_s >> 8;
          top = top_s >> 8;
          right = right_s >> 8;
          bottom = bottom_s >> 8;
        }

        left += x;
        top += y;
        right += x;
        bottom += y;

        canvas.setColor(color);
        canvas.drawLine(left, top, right, bottom);
      } else if (type == 1)
      {
        // draw the rectangle
        int color1 = reader.readValue();
        int left = reader.readShort();
        int top = reader.readShort();
        // Stored sizes are one less than the pixel count. drawRect below subtracts 1 again because
        // it covers width+1 pixels.
        int width = reader.readShort() + 1;
        int height = reader.readShort() + 1;

        if (mirroringMode != 0)
        {
          // The reflected left is taken from the old right edge, so the rectangle keeps its size.
          if (mirroringMode == 1 || mirroringMode == 3)
            left = frameWidth - (left + width);

          if (mirroringMode == 2 || mirroringMode == 3)
            top = frameHeight - (top + height);
        }

        if (scale != 256)
        {
          // Scaling the corners rather than the size maps an edge shared by two rectangles to the
          // same pixel.
          int right = left + width;
          int bottom = top + height;

          int left_s = left * scale;
          int top_s = top * scale;
          int right_s = right * scale;
          int bottom_s = bottom * scale;

          left = left_s >> 8;
          top = top_s >> 8;
          right = right_s >> 8;
          bottom = bottom_s >> 8;

          width = right - left;
          height = bottom - top;
        }

        left += x;
        top += y;

        // The stop count follows the geometry, and when present the second color follows the
        // count.
        byte numHGradStops = reader.readByte();

        canvas.setColor(color1);

        if (numHGradStops == 0)
          // draw the frame rectangle
          canvas.drawRect(left, top, width - 1, height - 1);
         else if (numHGradStops == 1)
           // draw the filled rectangle
           canvas.fillRect(left, top, width, height);
         else
         {
           // draw the gradient-filled rectangle
           int color2 = reader.readValue();

           // A count of 2 stacks bands vertically; any other count of 2 or more, or a negative
           // count, uses horizontal bands.
           if (numHGradStops == 2)
             fillGradientRect(canvas, left, top, width, height, color1, color2, true);  // vertical rectangle
            else
              fillGradientRect(canvas, left, top, width, height, color1, color2, false);  // horizontal rectangle
         }

      } else if (type == 2)
      {
        // draw the triangle
        int color1 = reader.readValue();

        int x1 = reader.readShort();
        int y1 = reader.readShort();
        int x2 = reader.readShort();
        int y2 = reader.readShort();
        int x3 = reader.readShort();
        int y3 = reader.readShort();

        if (mirroringMode != 0)
        {
          if (mirroringMode == 1 || mirroringMode == 3)
          {
            x1 = frameWidth - x1;
            x2 = frameWidth - x2;
            x3 = frameWidth - x3;
          }

          if (mirroringMode == 2 || mirroringMode == 3)
          {
            y1 = frameHeight - y1;
            y2 = frameHeight - y2;
            y3 = frameHeight - y3;
          }
        }

        if (scale != 256)
        {
          int x1_s = x1 * scale;
          int y1_s = y1 * scale;
          int x2_s = x2 * scale;
          int y2_s = y2 * scale;
          int x3_s = x3 * scale;
          int y3_s = y3 * scale;

          x1 = x1_s >> 8;
          y1 = y1_s >> 8;
          x2 = x2_s >> 8;
          y2 = y2_s >> 8;
          x3 = x3_s >> 8;
          y3 = y3_s >> 8;
        }

        x1 += x;
        y1 += y;
        x2 += x;
        y2 += y;
        x3 += x;
        y3 += y;

        byte numHGradStops = reader.readByte();

        if (numHGradStops == 0)
          fillTriangle(canvas, x1, y1, x2, y2, x3, y3, color1, -1);
         else
         {
           int color2 = reader.readValue();

           fillTriangle(canvas, x1, y1, x2, y2, x3, y3, color1, color2);
         }

      } else
      {
        // draw the sprite
        int spX = reader.readShort();
        int spY = reader.readShort();
        short spWidth = reader.readShort();
        short spHeight = reader.readShort();
        short offX = reader.readShort();
        short offY = reader.readShort();

        if (mirroringMode != 0)
        {
          if (mirroringMode == 1 || mirroringMode == 3)
            spX = frameWidth - (spX + spWidth);

          if (mirroringMode == 2 || mirroringMode == 3)
            spY = frameHeight - (spY + spHeight);
        }

        // The check comes after mirroring and before scaling, so a too-small frame still reads its
        // record and skips only the drawing.
        if (scale < minScales[frame])
          continue;

        if (scale != 256)
        {
          // Only the item's centre is scaled, never its size. With spX 20, width 10 and scale 128,
          // the centre 25 becomes 12 and spX becomes 7.
          int x_s = spX + (spWidth >> 1);
          int y_s = spY + (spHeight >> 1);

          x_s *= scale;
          y_s *= scale;

          x_s >>= 8;
          y_s >>= 8;

          spX = x_s - (spWidth >> 1);
          spY = y_s - (spHeight >> 1);
        }

        spX += x;
        spY += y;

        if (this.image != null)
        {
          // The clip exposes only the destination rectangle, and the whole image is shifted so
          // that (offX, offY) lands at (spX, spY). Afterwards the clip is reset to the full engine
          // screen, not to the caller's clip.
          canvas.setClip(spX, spY, spWidth, spHeight);

          canvas.drawImage(this.image, spX - offX, spY - offY, Graphics.TOP | Graphics.LEFT);

          canvas.setClip(0, 0, this.engine.width, this.engine.height);
        } else if (imagePainter != null)
          imagePainter.drawScaled(canvas, 65536, spX, spY, offX, offY, spWidth, spHeight);
      }
    }
  }

  /**
   * Draws a frame's first item as an image cut-out at its stored position, with no mirroring or
   * scaling. The first item must be an image record, because its type byte is read and ignored.
   */
  public final void drawOrigin(Graphics canvas, int x, int y, int frame)
  {
    if (frameOffsets == null || this.reader == null)
      return;
    if (frame < 0 || frame >= frameOffsets.length)
      return;

    DataReader reader = this.reader;

    reader.position = frameOffsets[frame];

    // skip the item count and the frame size
    reader.readUnsignedByte();
    reader.readShort();
    reader.readShort();

    // read the first item as a sprite
    reader.readUnsignedByte();

    int spX = reader.readShort() * 65536 >> 16;
    short spY = reader.readShort();
    short width = reader.readShort();
    short height = reader.readShort();

    short itemOffX = reader.readShort();
    short itemOffY = reader.readShort();

    int left = spX + x;
    int top = spY + y;

    if (this.image != null)
    {
      canvas.setClip(left, top, width, height);

      canvas.drawImage(this.image, left - itemOffX, top - itemOffY, Graphics.TOP | Graphics.LEFT);

      canvas.setClip(0, 0, this.engine.width, this.engine.height);
    } else if (this.imagePainter != null)
    {
      this.imagePainter.drawScaled(canvas, 65536, left, top, itemOffX, itemOffY, width, height);
    }
  }
}
