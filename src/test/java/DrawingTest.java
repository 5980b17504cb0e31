import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The drawing parts the race rests on: vector frames, the scaled sprite and the track spline. */
public class DrawingTest {
    /**
     * A solid image of one colour, used as art and as the drawing surface.
     */
    private static Image filled(int width, int height, int color) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        return image;
    }

    /**
     * FRAMES (test data) frame 0 is 20x10: a red line (0,0)-(4,0), a 4x2 green-to-blue vertical
     * gradient rectangle at (0,2), a yellow triangle (0,5) (6,5) (0,9) and a 4x4 sprite cell at
     * (10,5). Frame 1 is a 4x4 white filled rectangle, read after the gradient's second colour.
     */
    @Test
    public void framesDrawEachItemTypeAndMirror() throws Exception {
        GameEngine engine = Phone.engine();
        SpriteFrames frames = new SpriteFrames(engine);
        // A cyan 4x4 image stands in as art, so cyan pixels can only come from the sprite cell.
        frames.load("FRAMES", filled(4, 4, 0x00FFFF));
        Image image = filled(40, 20, 0);
        Graphics g = image.getGraphics();
        // Frame 0 at (0, 0), frame 0 mirrored at (20, 10), frame 1 at (30, 0).
        frames.drawFrame(g, 0, 0, 0, 0);
        frames.drawFrame(g, 20, 10, 0, 1);
        frames.drawFrame(g, 30, 0, 1, 0);
        int[][] expected = {
            {2, 0, 0xFF0000}, {1, 3, 0x00FF00}, {1, 6, 0xFFFF00}, {11, 6, 0x00FFFF}, {15, 6, 0},
            // mirrored: each item's x becomes 20 - x, at an offset of (20, 10)
            {38, 10, 0xFF0000}, {38, 13, 0x00FF00}, {38, 16, 0xFFFF00}, {27, 16, 0x00FFFF}, {31, 16, 0},
            {32, 2, 0xFFFFFF},
        };
        for (int i = 0; i < expected.length; i++) {
            assertEquals("pixel " + i, expected[i][2], RaceTest.pixel(image, expected[i][0], expected[i][1]));
        }
        // A car cell drawn by drawOrigin leaves the rest of the screen drawable.
        SpriteFrames car = new SpriteFrames(engine);
        car.load("CAR0", filled(48, 28, 0xFF00FF));
        // At x -40 the cell lies mostly off screen; pixel (7, 10) shows the part that reaches the
        // screen was drawn.
        car.drawOrigin(g, -40, 0, 0);
        g.setColor(0xFFFFFF);
        // Drawn after drawOrigin, this pixel shows the clip no longer confines drawing to the car
        // cell.
        g.fillRect(30, 10, 1, 1);
        assertEquals(0xFF00FF, RaceTest.pixel(image, 7, 10));
        assertEquals(0xFFFFFF, RaceTest.pixel(image, 30, 10));
        assertEquals(20, frames.getWidth(0));
        // 128 is half of 256, so the 20-pixel frame measures 10.
        frames.scales[0] = 128;
        assertEquals(10, frames.getWidth(0));
    }

    @Test
    public void scaledSpriteSamplesTheNearestSourcePixel() throws Exception {
        Phone.engine();
        Image source = filled(2, 2, 0xFF0000);
        Graphics s = source.getGraphics();
        s.setColor(0x0000FF);
        s.fillRect(1, 0, 1, 1);
        s.setColor(0x00FF00);
        s.fillRect(0, 1, 2, 1);
        Image image = filled(10, 10, 0x808080);
        ScaledSprite sprite = new ScaledSprite(source);
        // 0x20000 is 2.0 in 16.16, so each source pixel becomes a 2x2 block from (1, 1): red at x
        // 1-2, blue at x 3-4, green at y 3-4, and grey from x 5 on.
        sprite.drawScaled(image.getGraphics(), 0x20000, 1, 1, 0, 0, 2, 2);
        assertEquals(0xFF0000, RaceTest.pixel(image, 2, 2));
        assertEquals(0x0000FF, RaceTest.pixel(image, 3, 1));
        assertEquals(0x0000FF, RaceTest.pixel(image, 4, 2));
        assertEquals(0x00FF00, RaceTest.pixel(image, 4, 4));
        assertEquals(0x808080, RaceTest.pixel(image, 5, 2));
        // Half size of the right column's top cell rounds to nothing, so nothing is drawn.
        sprite.drawScaled(image.getGraphics(), 0x8000, 6, 6, 1, 0, 1, 1);
        assertEquals(0x808080, RaceTest.pixel(image, 6, 6));
    }

    @Test
    public void theTrackSplineClosesItsLoop() throws Exception {
        GameEngine engine = Phone.start(Canvas.KEY_NUM5);
        SplinePath path = (SplinePath) Phone.field(engine.session.race, "splinePath");
        // 70 samples of three ints each, built to a size of 100.
        int[] map = path.buildPath(100, 70);
        int longest = 0;
        int widest = 0;
        // Samples 0 to 68 only; the closing step, stored with sample 69, is checked on its own
        // below.
        for (int i = 0; i < 69; i++) {
            longest = Math.max(longest, map[i * 3 + 2]);
            widest = Math.max(widest, Math.max(map[i * 3], map[i * 3 + 1]));
        }
        // The step from the last sample back to the first is no longer than the others.
        assertTrue(map[69 * 3 + 2] <= longest);
        assertTrue(widest >= 98 && widest <= 100);
    }
}
