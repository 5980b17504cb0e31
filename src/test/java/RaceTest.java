/*
 * Drives races through the engine in the headless emulator and checks what the engine exposes: the
 * phase after each stage, racer counts and places from queryState, countdown pixels, pit stop and
 * HUD fields, sparks, and the knock-out state. Private state is read through Phone's reflection
 * helpers. drive stands in for the player by setting the steering keys before each update, and
 * paints a frame after it when a Graphics is given. Each test starts from the intro with key 5,
 * and the seeded Random gives the same race on every run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The race job as the engine runs it: countdown, ticks, render, pit stop, knock-out and finish. */
public class RaceTest {
    /**
     * Plays the player until the phase is endPhase: steers to the road's middle, or into the pit lane
     * of track 0 (entry at segment 525) and to its right when toPit is set. Draws each frame when g
     * is given.
     */
    static void drive(GameEngine engine, Graphics g, boolean toPit, int endPhase) throws Exception {
        RaceSim race = engine.session.race;
        int player = race.playerIndex;
        // The arrays are fetched once and the loop reads their live values each tick. Column 0 of
        // racerPhysics is used as the lateral position, and column 0 of racerMotion as the
        // distance along the track.
        int[][] lateral = (int[][]) Phone.field(race, "racerPhysics");
        int[][] motion = (int[][]) Phone.field(race, "racerMotion");
        int[] segment = (int[]) Phone.field(race, "racerTrackPos");
        // trackData holds 13 bytes per segment, so racerTrackPos divided by 13 is the segment
        // index, and byte 5 of a record is the segment type.
        byte[] track = (byte[]) Phone.field(race, "trackData");
        for (int tick = 0; engine.session.phase != endPhase; tick++) {
            // Fails past 8000 ticks, or on any phase other than 0, 1, 2 or 5. The loop test runs
            // first, so reaching endPhase (3 or 4) ends the loop before this check.
            assertTrue("phase " + engine.session.phase + " after " + tick + " ticks",
                    tick < 8000 && (engine.session.phase < 3 || engine.session.phase == 5));
            int at = segment[player] / 13;
            // Barrier segments (types 3 and 4) cost health beyond the road's edge.
            boolean barrier = false;
            for (int ahead = 0; ahead < 4; ahead++) {
                // Looks at the current segment and the next three, wrapping at the end of
                // trackData.
                int type = track[(segment[player] + ahead * 13) % track.length + 5];
                barrier |= type == 3 || type == 4;
            }
            // Aims for the middle by default. With toPit and no barrier ahead, it aims for -2000
            // from segment 490 and -2800 from 524; at segment 510, for example, the target is
            // -2000.
            int target = !toPit || at < 490 || barrier ? 0 : at < 524 ? -2000 : -2800;
            // Passes the cars ahead on the side with more room, as bumps cost health.
            for (int other = 0; other < lateral.length && at < 524; other++) {
                int gap = motion[other][0] - motion[player][0];
                int side = lateral[other][0] - lateral[player][0];
                // A car counts if it is less than 163840 ahead and either within 600 sideways or
                // between the player and the target. The XOR is positive when the side offset and
                // the target's offset from that car share a sign. The target then moves 700 past
                // that car toward the middle, and the last such car wins. From segment 524 on, the
                // loop does not run, so the pit target holds.
                if (other != player && gap > 0 && gap < 163840 && (Math.abs(side) < 600 || (side ^ (target - lateral[other][0])) > 0)) {
                    target = lateral[other][0] + (lateral[other][0] > 0 ? -700 : 700);
                }
            }
            if (barrier) {
                // Near a barrier, the target is kept within 800 of the middle, even while passing
                // a car.
                target = Math.max(-800, Math.min(800, target));
            }
            // A 200 dead band on each side of the target leaves both keys up close to it.
            engine.leftKey = lateral[player][0] < target - 200;
            engine.rightKey = lateral[player][0] > target + 200;
            engine.update();
            if (g != null) {
                engine.paint(g);
            }
        }
    }

    @Test
    public void aRaceIsDrivenToTheFinish() throws Exception {
        // Key 5 gives phase 1, and queryState code 20 must report the 24 racers ranked below.
        GameEngine engine = Phone.start(Canvas.KEY_NUM5);
        RaceSim race = engine.session.race;
        int player = race.playerIndex;
        assertEquals(1, engine.session.phase);
        assertEquals(24, race.queryState(20, 0));
        // The player's queryState code 1 must read 1 on reaching phase 2, and 3 on reaching phase
        // 4.
        drive(engine, null, false, 2);
        assertEquals(1, race.queryState(1, player));
        drive(engine, null, false, 4);
        assertEquals(3, race.queryState(1, player));
        // The places are a ranking of all 24 cars.
        boolean[] taken = new boolean[25];
        for (int racer = 0; racer < 24; racer++) {
            int place = race.queryState(2, racer);
            assertTrue("place " + place, place >= 1 && place <= 24 && !taken[place]);
            taken[place] = true;
        }
        assertTrue(engine.session.hintShown);
    }

    @Test
    public void theCountdownIsDrawnOverTheTrack() throws Exception {
        GameEngine engine = Phone.start(Canvas.KEY_NUM5);
        Image image = Image.createImage(engine.width, engine.height);
        for (int tick = 0; tick < 30; tick++) {
            engine.update();
        }
        engine.paint(image.getGraphics());
        // queryState code 22 gives the sky colour. It is masked to 24 bits to match pixel, which
        // drops alpha.
        int sky = engine.session.race.queryState(22, 0) & 0xFFFFFF;
        // A quarter of the way down the left edge must be sky, while near the bottom middle the
        // track covers it.
        assertEquals(sky, pixel(image, 1, engine.height / 4));
        assertTrue(pixel(image, engine.width / 2, engine.height - 40) != sky);
        // The first of the three lamps is lit after 20 ticks, the second not before 40.
        int lamp = (engine.width - 32) / 2 + 4;
        // The lamp is sampled 4 pixels into a 32-pixel span centred on screen, and the next one 12
        // pixels to its right. Both are sampled 8 pixels below the large line height: full red
        // when lit, dim red when not.
        int top = engine.largeLineHeight + 8;
        assertEquals(0xFF0000, pixel(image, lamp, top));
        assertEquals(0x400000, pixel(image, lamp + 12, top));
    }

    @Test
    public void aPitStopInTheBoxRestoresTheCar() throws Exception {
        GameEngine engine = Phone.start(Canvas.KEY_NUM5);
        RaceSim race = engine.session.race;
        ((int[]) Phone.field(race, "racerHealth"))[race.playerIndex] = 60;
        Image image = Image.createImage(engine.width, engine.height);
        // Phase 5 is reached in the pit box, and every frame is painted on the way.
        drive(engine, image.getGraphics(), true, 5);
        assertTrue(engine.session.pitStop.timeLeft > 0);
        assertTrue(race.queryState(6, race.playerIndex) <= 60);
        // The HUD holds the low health level before the stop and 0 for both levels after it.
        int low = race.queryState(26, race.playerIndex);
        assertTrue(low > 0);
        assertEquals(low, Phone.field(engine, "hudHealth"));
        // Leaving the stop, health must be 100 and timeLeft -1. One more update is needed before
        // both HUD levels read 0.
        drive(engine, image.getGraphics(), false, 2);
        assertEquals(100, race.queryState(6, race.playerIndex));
        assertEquals(-1, engine.session.pitStop.timeLeft);
        engine.update();
        assertEquals(0, Phone.field(engine, "hudHealth"));
        assertEquals(0, Phone.field(engine, "hudStamina"));
    }

    @Test
    public void aWreckedPlayerThrowsSparksAndIsOut() throws Exception {
        GameEngine engine = Phone.start(Canvas.KEY_NUM5);
        RaceSim race = engine.session.race;
        drive(engine, null, false, 2);
        // Here 100 damage must return TRUE, which marks the player's car as wrecked.
        assertEquals(Boolean.TRUE, damage().invoke(race, race.playerIndex, 100));
        Graphics g = Image.createImage(engine.width, engine.height).getGraphics();
        engine.update();
        engine.paint(g);
        int live = 0;
        // A spark is live while its element 4 is positive; one update and paint after the wreck
        // must leave at least one.
        for (int[] spark : (int[][]) Phone.field(engine, "sparks")) {
            live += spark[4] > 0 ? 1 : 0;
        }
        assertTrue(live > 0);
        drive(engine, g, false, 3);
        // Once phase 3 is reached, the player's queryState code 35 must read 2.
        assertEquals(2, race.queryState(35, race.playerIndex));
    }

    @Test
    public void aWreckedCarOfAnotherTeamLeavesThePlayerRacing() throws Exception {
        GameEngine engine = Phone.start(Canvas.KEY_NUM5);
        RaceSim race = engine.session.race;
        drive(engine, null, false, 2);
        damage().invoke(race, 0, 100);
        // Waits up to 1000 ticks for racer 0's queryState code 35 to reach 2, then expects the
        // race to still be in phase 2.
        for (int tick = 0; race.queryState(35, 0) != 2; tick++) {
            assertTrue(tick < 1000);
            engine.update();
        }
        assertEquals(2, engine.session.phase);
    }

    static java.lang.reflect.Method damage() throws Exception {
        // damageRacer is private, so it is reached by reflection and called through invoke.
        java.lang.reflect.Method damage = RaceSim.class.getDeclaredMethod("damageRacer", int.class, int.class);
        damage.setAccessible(true);
        return damage;
    }

    /**
     * Reads a single pixel with getRGB and masks off alpha, so results compare with 0xRRGGBB
     * constants.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
