/*
 * Tests the intro screen and the time trial it starts by driving GameEngine directly through
 * keyPressed, update and paint, with no loop thread. The first test holds scroll keys for many
 * ticks and checks the intro's first line and which screen halves blink. The second starts a time
 * trial with the 0 key and checks the best lap against ticks counted at 20 a second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The intro screen's instructions, and the time trial it starts. */
public class IntroTest {
    /** Which halves of the screen the blinking markers change: {upper, lower}. */
    private static boolean[] markers(GameEngine engine) {
        Image lit = Image.createImage(engine.width, engine.height);
        Image dark = Image.createImage(engine.width, engine.height);
        // The two paints differ only in blinkTimer, so any pixel that changes belongs to something
        // that blinks.
        engine.blinkTimer = 4;
        engine.paint(lit.getGraphics());
        engine.blinkTimer = 0;
        engine.paint(dark.getGraphics());
        boolean[] found = new boolean[2];
        for (int y = 0; y < engine.height; y++) {
            for (int x = 0; x < engine.width; x++) {
                if (RaceTest.pixel(lit, x, y) != RaceTest.pixel(dark, x, y)) {
                    // Rows above height / 2 count as the upper half; with a height of 320, row 159
                    // is upper and row 160 lower.
                    found[y < engine.height / 2 ? 0 : 1] = true;
                }
            }
        }
        return found;
    }

    /**
     * The key stays held across every tick, so update sees it down each time.
     */
    private static int scroll(GameEngine engine, int key, int ticks) throws Exception {
        engine.keyPressed(key);
        for (int tick = 0; tick < ticks; tick++) {
            engine.update();
        }
        engine.keyReleased(key);
        return ((Integer) Phone.field(Phone.field(engine, "intro"), "firstLine")).intValue();
    }

    @Test
    public void theInstructionsScrollBetweenTheirEnds() throws Exception {
        GameEngine engine = Phone.engine();
        assertEquals(0, engine.session.phase);
        boolean[] atTop = markers(engine);
        assertFalse(atTop[0]);
        assertTrue(atTop[1]);
        // The arrow's key code sets downArrow; KEY_NUM8 below sets downDigit, so both scroll
        // routes are checked.
        int down = scroll(engine, engine.getKeyCode(Canvas.DOWN), 20);
        assertTrue(down > 0);
        // Held far longer than the text, it stops with the last line in view.
        int end = scroll(engine, Canvas.KEY_NUM8, 400);
        assertTrue(end > down);
        assertEquals(end, scroll(engine, Canvas.KEY_NUM8, 40));
        boolean[] atEnd = markers(engine);
        assertTrue(atEnd[0]);
        assertFalse(atEnd[1]);
        assertEquals(0, scroll(engine, Canvas.KEY_NUM2, 400));
        // Scroll keys never set selectKey, so the intro stays up.
        assertEquals(0, engine.session.phase);
    }

    @Test
    public void theTimeTrialTimesTheBestLap() throws Exception {
        // The 0 key makes startRace build a single car, so the car count is 1.
        GameEngine engine = Phone.start(Canvas.KEY_NUM0);
        RaceSim race = engine.session.race;
        assertEquals(1, race.queryState(20, 0));
        RaceTest.drive(engine, null, false, 2);
        assertEquals(-1, race.queryState(28, race.playerIndex));
        int ticks = 0;
        while (race.queryState(1, race.playerIndex) == 1) {
            engine.update();
            ticks++;
        }
        // 20 ticks a second; the lap timer counts from the start line.
        int best = race.queryState(28, race.playerIndex) * 60 + race.queryState(29, race.playerIndex);
        // For example, a 30 s lap in 610 ticks passes, since 610 / 20 is 30.
        assertTrue(best + " s in " + ticks + " ticks", best > 10 && Math.abs(best - ticks / 20) <= 1);
        // twoDigits pads minutes below 10, so a 75 s lap reads "BEST 01:".
        assertEquals("BEST 0" + best / 60 + ":", ((String) Phone.field(engine, "hudBest")).substring(0, 8));
    }
}
