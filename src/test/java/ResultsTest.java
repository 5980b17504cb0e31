/*
 * Plays races up to the results screen, phase 6, and checks the list's rows, the blinking player
 * row and scrolling. It then checks which key starts the next race, on which track, and with which
 * racer slots. raceUntilOut drives to phase 2, runs 300 more ticks, wrecks the player through
 * RaceTest.damage and waits for phase 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The results after a race, the next race from there, and the way back to the intro. */
public class ResultsTest {
    /** Races a while, wrecks the player's car and waits for the results. */
    private static void raceUntilOut(GameEngine engine) throws Exception {
        RaceTest.drive(engine, null, false, 2);
        // During these ticks, the steering keys keep the values drive last set.
        for (int tick = 0; tick < 300; tick++) {
            engine.update();
        }
        RaceSim race = engine.session.race;
        RaceTest.damage().invoke(race, race.playerIndex, 100);
        // Allows up to 1000 ticks from the wreck to the results.
        for (int tick = 0; engine.session.phase != 6; tick++) {
            assertTrue(tick < 1000);
            engine.update();
        }
    }

    @Test
    public void theResultsFollowThePlacesWithThePlayerInView() throws Exception {
        GameEngine engine = Phone.start(Canvas.KEY_NUM5);
        raceUntilOut(engine);
        RaceSim race = engine.session.race;
        ItemList list = (ItemList) Phone.field(engine, "results");
        ListItem[] items = (ListItem[]) Phone.field(list, "items");
        int[] slots = (int[]) Phone.field(engine, "racerSlots");
        for (int racer = 0; racer < 24; racer++) {
            int place = race.queryState(2, racer);
            // Rows are ordered by place, so place p sits at index p - 1; the winner's row is
            // items[0].
            ListItem row = items[place - 1];
            assertTrue(row.text, row.text.startsWith(place + ". CAR " + GameEngine.carIds[slots[racer]]));
            assertEquals(racer == race.playerIndex, row.blink);
            if (racer == race.playerIndex) {
                // The row's top, less scrollOffset, must keep the whole row within the list's
                // height.
                int y = row.y - list.scrollOffset;
                assertTrue(y >= 0 && y + row.height <= list.height);
            }
        }
        // The player, out and last, is scrolled to; UP scrolls back and stops at the top.
        int before = list.scrollOffset;
        // UP is a game action, so its code comes from getKeyCode. Held for 200 ticks, it must
        // scroll back to 0 and no further.
        engine.keyPressed(engine.getKeyCode(Canvas.UP));
        for (int tick = 0; tick < 200; tick++) {
            engine.update();
        }
        assertEquals(0, list.scrollOffset);
        engine.keyReleased(engine.getKeyCode(Canvas.UP));
        // A positive starting offset shows that the list had scrolled down to the player's row.
        assertTrue(before > 0);
    }

    @Test
    public void aTimeTrialsSingleRowStaysPutUnderDown() throws Exception {
        GameEngine engine = Phone.start(Canvas.KEY_NUM0);
        raceUntilOut(engine);
        ItemList list = (ItemList) Phone.field(engine, "results");
        // A DOWN held for one tick must leave the offset at 0.
        engine.keyPressed(engine.getKeyCode(Canvas.DOWN));
        engine.update();
        engine.keyReleased(engine.getKeyCode(Canvas.DOWN));
        assertEquals(0, list.scrollOffset);
    }

    @Test
    public void fireRunsTheNextTrackWithTheSameCarsThenTheTracksMirrored() throws Exception {
        GameEngine engine = Phone.start(Canvas.KEY_NUM5);
        int[] slots = (int[]) Phone.field(engine, "racerSlots");
        raceUntilOut(engine);
        Phone.press(engine, Canvas.KEY_NUM5);
        // race is read only once, so the checks after FIRE expect the next track to be loaded into
        // this same RaceSim.
        RaceSim race = engine.session.race;
        assertEquals(1, engine.session.phase);
        assertEquals(1, Phone.field(race, "trackId"));
        // The next race must keep the very same racerSlots array, not a copy.
        assertSame(slots, Phone.field(engine, "racerSlots"));
        assertEquals(24, race.queryState(20, 0));
        raceUntilOut(engine);
        // After the race on track 1, FIRE must give track 0 mirrored, and that race must reach
        // phase 2.
        Phone.press(engine, engine.getKeyCode(Canvas.FIRE));
        assertEquals(0, Phone.field(race, "trackId"));
        assertEquals(Boolean.TRUE, Phone.field(race, "mirrored"));
        RaceTest.drive(engine, null, false, 2);
    }

    @Test
    public void zeroGoesBackToTheIntroFromWhichANewRaceRuns() throws Exception {
        GameEngine engine = Phone.start(Canvas.KEY_NUM5);
        int[] slots = (int[]) Phone.field(engine, "racerSlots");
        raceUntilOut(engine);
        // Key 0 from the results returns to the intro, phase 0. A race started from there must get
        // a new racerSlots array.
        Phone.press(engine, Canvas.KEY_NUM0);
        assertEquals(0, engine.session.phase);
        Phone.press(engine, Canvas.KEY_NUM5);
        assertNotSame(slots, Phone.field(engine, "racerSlots"));
        raceUntilOut(engine);
    }
}
