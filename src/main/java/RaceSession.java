/**
 * What the engine and RaceSim share about the race under way. Phases: 0 the intro, 1 the
 * countdown, 2 racing, 3 the player out, 4 the player finished, 5 stopped in the pit box, 6 the
 * results. RaceSim zeroes phaseTimer on a phase change and on a hint; the engine counts it up once
 * a tick.
 */
public final class RaceSession {
    int phase;
    /**
     * Ticks since the last phase change or hint, 20 a second.
     */
    int phaseTimer;
    boolean hintShown;
    RaceSim race;
    PitStop pitStop;
}
