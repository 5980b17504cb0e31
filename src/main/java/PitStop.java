import javax.microedition.lcdui.Graphics;

/**
 * The player's pit stop. RaceSim.render starts it when the car halts in its box (phase 5); the
 * engine counts it down each tick, then restores the player and sets phase 2 again.
 */
public final class PitStop {
    private GameEngine engine;
    /** Ticks left, or -1 while no stop runs. */
    int timeLeft;
    private int reason;

    public PitStop(GameEngine engine) {
        this.engine = engine;
        this.timeLeft = -1;
    }

    /**
     * severity 1..6 comes from stamina and health; every point adds a second. reason 0 is both,
     * 1 stamina and 2 health. An instant stop ends on the next tick.
     */
    public final void show(int severity, boolean instant, int reason) {
        // Severity 1 gives 40 ticks, 2 s, and severity 6 gives 140 ticks, 7 s; paint divides by
        // 140, so the longest stop starts with a full bar.
        this.timeLeft = instant ? 0 : 20 + severity * 20;
        this.reason = reason;
    }

    final void update() {
        // Only counts while a stop runs; reaching -1 ends it exactly once, and an instant stop (0)
        // ends on the next tick.
        if (this.timeLeft >= 0 && --this.timeLeft < 0) {
            RaceSim race = this.engine.session.race;
            // The player is restored before racing resumes in phase 2.
            race.resetRacer(race.playerIndex);
            this.engine.session.phase = 2;
        }
    }

    final void paint(Graphics g) {
        if (this.timeLeft < 0) {
            return;
        }
        String work = this.reason == 0 ? "Stamina and health" : this.reason == 1 ? "Stamina" : "Health";
        int lineHeight = this.engine.largeLineHeight;
        int top = (this.engine.height >> 1) - lineHeight * 2;
        g.setColor(0);
        g.fillRect(0, top, this.engine.width, lineHeight * 4);
        this.engine.drawText(g, "PIT STOP", (this.engine.width - this.engine.textWidth("PIT STOP", 0, false)) >> 1, top + 2, 0, 8, 0, 0);
        this.engine.drawText(g, work, (this.engine.width - this.engine.textWidth(work, 0, false)) >> 1, top + 2 + lineHeight, 0, 8, 0, 0);
        // The bar empties as the stop runs out.
        g.setColor(0xFFCC00);
        // The bar is width - 16 wide at 140 ticks left and shrinks in step with timeLeft.
        g.fillRect(8, top + lineHeight * 3, (this.engine.width - 16) * this.timeLeft / 140, 4);
    }
}
