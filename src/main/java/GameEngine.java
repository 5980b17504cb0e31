import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas that ties the game together. It loads the data and art, runs the
 * session at 20 ticks a second, turns keys into held-key fields, and draws the sky, the HUD, the
 * hints, the sparks and the start lights around RaceSim.render.
 */
public final class GameEngine extends Canvas implements Runnable {
    /**
     * Per car slot. Table index 0 is the player's car, and carIds[j] is the id of entry j.
     * carCornering sets cornering grip and must be at least 1.
     */
    static int[] skill = {80, 96, 94, 92, 90, 88, 86, 84, 82, 80, 78, 76, 74, 72, 70, 68, 66, 64, 62, 60, 58, 56, 54, 52};
    static int[] carIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    static int[] carCornering = {3, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    static int[] carTopSpeed = {48, 62, 62, 61, 61, 60, 60, 59, 59, 58, 58, 57, 57, 56, 56, 55, 55, 54, 54, 53, 53, 52, 52, 51};
    static int[] carAcceleration = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
    /** sin(0..90 degrees) * 256. */
    private static final int[] SINE = {0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83,
        88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168,
        171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226,
        228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254,
        255, 255, 255, 256, 256, 256, 256};
    /**
     * One art file per team, car0.png to car11.png, each cut at four detail levels.
     */
    private static final int TEAMS = 12;
    private static final int LAPS = 3;
    private static final int DIFFICULTY = 128;
    /** The countdown lights a lamp every 20 ticks and starts the race when the third goes out. */
    private static final int COUNTDOWN = 80;
    private static final String INSTRUCTIONS = "FIRE or 5: race 23 cars over " + LAPS + " laps.\n"
            + "0: time trial, alone against the clock.\n"
            + "LEFT and RIGHT steer and DOWN brakes; the car speeds up by itself.\n"
            + "Bumps and crashes cost health, and racing costs stamina. With no health left your race is over.\n"
            + "STAMINA and HEALTH show levels from 0, full, to 3, nearly gone: as they rise, a pit stop is due.\n"
            + "PIT > blinks while you are on the pit lane, which leaves on the right: stop in your box on its right side. The crew restores what is low.\n"
            + "After the race, FIRE or 5 goes on to the next track and 0 comes back here.\n"
            + "UP and DOWN, or 2 and 8, scroll this text.";

    /**
     * Read once, after full-screen mode is set, so both cover the whole screen.
     */
    int width;
    int height;
    boolean hudVisible;
    boolean leftKey;
    boolean rightKey;
    boolean brakeKey;
    boolean downArrow;
    boolean downDigit;
    boolean upArrow;
    boolean upDigit;
    /**
     * Counts up once a tick; (blinkTimer & 7) > 3 is on for ticks 4 to 7 of every 8, so blinking
     * is 0.2 s on and 0.2 s off.
     */
    int blinkTimer;
    int smallLineHeight;
    int largeLineHeight;
    RaceSession session;
    /** The instructions on the intro screen (phase 0). */
    private ScrollingText intro;
    /** RaceSim's game mode of the race under way: 0 a race, 2 a time trial. */
    private int gameMode;
    /** A key press for the loop to act on: 1 FIRE or 5, 2 the 0 key. */
    private int selectKey;
    /** The places after a race (phase 6). */
    private ItemList results;
    /** The cars of the race under way, kept for the next race. */
    private int[] racerSlots;
    private int trackCount;
    private boolean mirrored;
    private Random random;
    private boolean running;
    private SpriteFrames[][] spriteSets;
    private SpriteFrames[] carSprites;
    private SpriteFrames overlaySprite;
    private Image markerImage;
    private Image[] effectImages;
    private int trackId;
    private int hudLap;
    private int hudPlace;
    private int hudCars;
    private int hudSpeed;
    private boolean hudPit;
    /** RaceSim's levels 0 (70 or more) to 3 (below 10). */
    private int hudStamina;
    private int hudHealth;
    private String hudBest;
    private String hintText;
    private int hintLap;
    /** Live sparks: position and velocity in 8.8 pixels, and frames left. */
    private int[][] sparks;

    public GameEngine() throws IOException {
        setFullScreenMode(true);
        this.width = getWidth();
        this.height = getHeight();
        this.random = new Random();
        this.smallLineHeight = font(0, true).getHeight();
        this.largeLineHeight = font(0, false).getHeight();
        // 16 slots of {x, y, dx, dy, frames left}; a spark queued while all 16 are live is
        // dropped.
        this.sparks = new int[16][5];
        this.spriteSets = new SpriteFrames[TEAMS][4];
        for (int team = 0; team < TEAMS; team++) {
            Image image = loadImage("car" + team + ".png");
            for (int lod = 0; lod < 4; lod++) {
                this.spriteSets[team][lod] = loadFrames("CAR" + lod, image);
            }
        }
        // The shadow, the wet-weather spray and the player's blinking marker share the car's
        // full-detail cells.
        this.carSprites = new SpriteFrames[2];
        this.carSprites[0] = loadFrames("CAR0", loadImage("shadow.png"));
        this.carSprites[1] = loadFrames("CAR0", loadImage("spray.png"));
        this.overlaySprite = loadFrames("CAR0", loadImage("overlay.png"));
        this.markerImage = loadImage("digits.png");
        this.effectImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            this.effectImages[i] = loadImage("effect" + i + ".png");
        }
        this.session = new RaceSession();
        this.session.pitStop = new PitStop(this);
        // RaceSim's constructor reads width and height.
        this.session.race = new RaceSim(this);
        // update wraps trackId modulo this count, so TRACKS must hold at least one track.
        this.trackCount = openReader("TRACKS").readByte();
        this.results = new ItemList(this);
        // Phase 0, the intro, comes first.
        this.intro = new ScrollingText(this);
        this.intro.setContent(INSTRUCTIONS, 8, this.largeLineHeight + 8, this.width - 16,
                this.height - this.largeLineHeight - 16, 4, 0, 0, 1);
    }

    /** Read through this class, like openReader, so it works with or without a running MIDlet. */
    private Image loadImage(String name) throws IOException {
        return Image.createImage(getClass().getResourceAsStream("/" + name));
    }

    private SpriteFrames loadFrames(String name, Image image) {
        SpriteFrames frames = new SpriteFrames(this);
        frames.load(name, image);
        return frames;
    }

    /**
     * Mode 0 is a 24-car race with the player's car, slot 0, at the back of the grid; mode 2 a time
     * trial with the player's car alone. Both run on trackId. resume keeps the cars and what is
     * loaded from the race before.
     */
    final void startRace(int mode, boolean resume) {
        if (!resume) {
            // Filled in reverse: 24 slots give {23, 22, ..., 0}, so slot 0, the player's car, is
            // the last entry and starts at the back.
            this.racerSlots = new int[mode == 2 ? 1 : 24];
            for (int i = 0; i < this.racerSlots.length; i++) {
                this.racerSlots[i] = this.racerSlots.length - 1 - i;
            }
        }
        this.gameMode = mode;
        // racerSlots.length - 1 is the number of rivals, 23 in a race and 0 in a time trial; the
        // last entry is random, 0 to 6.
        int[] settings = {mode, this.trackId, this.trackId, this.width, this.height, DIFFICULTY, this.racerSlots.length - 1, LAPS, nextInt(7)};
        // Phase 1 keeps the ranking still while start places the grid.
        this.session.phase = 1;
        this.session.phaseTimer = 0;
        this.session.hintShown = false;
        // -1 means no stop runs, so PitStop.paint draws nothing until show is called.
        this.session.pitStop.timeLeft = -1;
        this.session.race.start(resume, this.mirrored, this.racerSlots, this.spriteSets, this.carSprites, this.overlaySprite,
                this.markerImage, this.effectImages, settings);
        // Lap 1 is taken as already announced, so the first lap hint comes at lap 2.
        this.hintLap = 1;
        updateHud();
    }

    public final void start() {
        this.running = true;
        new Thread(this).start();
    }

    public final void stop() {
        this.running = false;
    }

    public final void run() {
        while (this.running) {
            long begin = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            // Aims at 50 ms a tick, 20 a second; a tick that runs over is not made up, and the
            // next one starts at once.
            long wait = 50 - (System.currentTimeMillis() - begin);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** One tick: the intro, the countdown, or a race tick and whatever the phase adds to it. */
    final void update() {
        RaceSession s = this.session;
        // Read and cleared together, so one press acts at most once.
        int key = this.selectKey;
        this.selectKey = 0;
        this.blinkTimer++;
        s.phaseTimer++;
        if (s.phase == 0) {
            this.intro.update();
            if (key != 0) {
                // FIRE or 5 starts a race (mode 0), the 0 key a time trial (mode 2), both with new
                // car slots.
                startRace(key == 1 ? 0 : 2, false);
            }
            return;
        }
        if (s.phase == 6) {
            this.results.updateScroll();
            if (key == 1) {
                // The next track; after the last one the tracks come again mirrored.
                this.trackId = (this.trackId + 1) % this.trackCount;
                if (this.trackId == 0) {
                    this.mirrored = !this.mirrored;
                }
                // Keeps the mode and racerSlots of the race just run.
                startRace(this.gameMode, true);
            } else if (key == 2) {
                s.race.reset();
                s.phase = 0;
            }
            return;
        }
        if (s.phase == 1) {
            // 80 ticks is 4 s; the three lamps light at 20, 40 and 60.
            if (s.phaseTimer >= COUNTDOWN) {
                s.phase = 2;
            }
            return;
        }
        // Runs only in phases 2 to 5; phases 0, 1 and 6 returned above.
        s.race.tick();
        if (s.phase == 5) {
            s.pitStop.update();
        }
        // 100 ticks is a little over 5 s after the player went out or finished.
        if ((s.phase == 3 || s.phase == 4) && s.phaseTimer > 100) {
            showResults();
        }
    }

    /** Lists the cars in place order, with the player's row blinking and scrolled into view. */
    private void showResults() {
        RaceSim race = this.session.race;
        int rowHeight = this.largeLineHeight + 4;
        int top = this.largeLineHeight + 8;
        this.results.init(this.racerSlots.length, 8, top, this.width - 16, this.height - top - 8);
        int playerRow = 0;
        // One pass over the cars for each place; a place no car holds adds no row, and its row
        // space stays empty.
        for (int place = 1; place <= this.racerSlots.length; place++) {
            for (int racer = 0; racer < this.racerSlots.length; racer++) {
                if (race.queryState(2, racer) == place) {
                    String text = place + ". CAR " + carIds[this.racerSlots[racer]];
                    if (racer == race.playerIndex) {
                        text += " YOU";
                        playerRow = place - 1;
                    }
                    this.results.addItem(-1, 0, (place - 1) * rowHeight, this.width - 16, rowHeight, null, text, false, 0, racer == race.playerIndex);
                }
            }
        }
        this.results.scrollToItem(playerRow);
        this.session.phase = 6;
    }

    /** Called by RaceSim.tick: reads the HUD values and runs the hint's two seconds. */
    final void updateHud() {
        RaceSim race = this.session.race;
        int player = race.playerIndex;
        this.hudLap = race.queryState(1, player);
        this.hudPlace = race.queryState(2, player);
        this.hudCars = race.queryState(20, 0);
        this.hudSpeed = race.queryState(3, player);
        this.hudPit = race.queryState(34, player) == 1;
        this.hudStamina = race.queryState(25, player);
        this.hudHealth = race.queryState(26, player);
        // The digits of RaceSim's lap timer; the best lap is -1 before the first lap.
        int minutes = race.queryState(28, player);
        // Minutes 1, seconds 5 and 7 give "BEST 01:05.070"; the last two fields are padded to two
        // digits, then a 0 is added.
        this.hudBest = minutes < 0 ? "BEST --" : "BEST " + twoDigits(minutes) + ":"
                + twoDigits(race.queryState(29, player)) + "." + twoDigits(race.queryState(30, player)) + "0";
        if (this.session.hintShown) {
            // phaseTimer is 0 only on the tick RaceSim set the hint, so the text is chosen once
            // per hint and shown for 40 ticks, 2 s.
            if (this.session.phaseTimer == 0) {
                if (this.session.phase == 4) {
                    this.hintText = "FINISHED P" + this.hudPlace;
                } else if (this.hudLap != this.hintLap) {
                    this.hintText = "LAP " + this.hudLap + "/" + LAPS;
                } else if (race.racerMorale[player] == 80 || race.racerMorale[player] == 25) {
                    this.hintText = "MORALE " + race.racerMorale[player];
                } else {
                    this.hintText = "P" + this.hudPlace;
                }
                this.hintLap = this.hudLap;
            } else if (this.session.phaseTimer > 40) {
                this.session.hintShown = false;
            }
        }
    }

    protected final void paint(Graphics g) {
        RaceSession s = this.session;
        // The clip may still be set from the last frame's render or markers.
        g.setClip(0, 0, this.width, this.height);
        if (s.phase == 0 || s.phase == 6) {
            String title = s.phase == 0 ? "RACE" : "RESULTS";
            g.setColor(0x000040);
            g.fillRect(0, 0, this.width, this.height);
            drawText(g, title, (this.width - textWidth(title, Font.STYLE_BOLD, false)) >> 1, 4, Font.STYLE_BOLD, 8, 0, 0);
            if (s.phase == 0) {
                this.intro.paint(g);
            } else {
                this.results.paint(g);
            }
            return;
        }
        // render draws only from the horizon down.
        g.setColor(s.race.queryState(22, 0));
        g.fillRect(0, 0, this.width, this.height);
        s.race.render(g);
        // render can leave a smaller clip, which would cut off the sparks and the HUD.
        g.setClip(0, 0, this.width, this.height);
        for (int i = 0; i < this.sparks.length; i++) {
            int[] spark = this.sparks[i];
            if (spark[4] > 0) {
                // Sparks move and age here, once per painted frame rather than once per tick.
                spark[4]--;
                // The colour alternates with the frames left: even counts are yellow, odd ones
                // orange.
                g.setColor((spark[4] & 1) == 0 ? 0xFFFF00 : 0xFF8000);
                g.fillRect(spark[0] >> 8, spark[1] >> 8, 2, 2);
                spark[0] += spark[2];
                spark[1] += spark[3];
                // gravity
                spark[3] += 64;
            }
        }
        if (this.hudVisible) {
            drawText(g, "LAP " + this.hudLap + "/" + LAPS, 2, 2, 0, 8, 1, 1);
            drawText(g, "STAMINA " + this.hudStamina, 2, 2 + this.largeLineHeight, 0, 8, 1, 1);
            drawText(g, "HEALTH " + this.hudHealth, 2, 2 + this.largeLineHeight * 2, 0, 8, 1, 1);
            // A time trial shows its best lap where a race shows the place.
            String place = "P" + this.hudPlace + "/" + this.hudCars;
            if (this.gameMode == 2) {
                place = this.hudBest;
            }
            drawText(g, place, this.width - 2 - textWidth(place, 0, false), 2, 0, 8, 1, 1);
            drawText(g, this.hudSpeed + " km/h", 2, this.height - 2 - this.largeLineHeight, 0, 8, 1, 1);
            // Blinks on the shared blinkTimer, shown in ticks 4 to 7 of each 8.
            if (this.hudPit && (this.blinkTimer & 7) > 3) {
                drawText(g, "PIT >", this.width - 2 - textWidth("PIT >", 0, false), this.height >> 1, 0, 8, 1, 1);
            }
        }
        if (s.hintShown && this.hintText != null) {
            drawText(g, this.hintText, (this.width - textWidth(this.hintText, 0, false)) >> 1, this.height >> 2, 0, 8, 1, 1);
        }
        if (s.phase == 5) {
            s.pitStop.paint(g);
        }
    }

    /** Queues a spark at x, y that flies up to dx sideways and dy upward (8.8 per frame). */
    final void drawSpark(int x, int y, int dx, int dy) {
        for (int i = 0; i < this.sparks.length; i++) {
            int[] spark = this.sparks[i];
            if (spark[4] <= 0) {
                spark[0] = x << 8;
                spark[1] = y << 8;
                // The spread is -dx to dx: dx 3 gives -3 to 3, in 8.8 pixels per frame.
                spark[2] = nextInt((dx << 1) + 1) - dx;
                spark[3] = dy;
                // Each spark lives 12 frames.
                spark[4] = 12;
                return;
            }
        }
    }

    /** The start lights during the countdown, scale * 8 pixels each, at the top centre. */
    final void drawStartLights(Graphics g, int scale) {
        if (this.session.phase != 1) {
            return;
        }
        int size = scale << 3;
        // Three lamps at steps of 1.5 sizes end 4 sizes from x; scale 2 gives 16-pixel lamps in a
        // 64-pixel box.
        int x = (this.width - size * 4) >> 1;
        int y = this.largeLineHeight + 4;
        // The place markers leave the clip on their digits.
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0);
        g.fillRect(x - 2, y - 2, size * 4 + 4, size + 4);
        for (int lamp = 0; lamp < 3; lamp++) {
            // Lamp n lights once phaseTimer reaches (n + 1) * 20: at 20, 40 and 60 ticks.
            g.setColor(this.session.phaseTimer >= (lamp + 1) * 20 ? 0xFF0000 : 0x400000);
            g.fillArc(x + lamp * size * 3 / 2, y, size, size, 0, 360);
        }
    }

    protected final void keyPressed(int keyCode) {
        setKey(keyCode, true);
        // The key is also recorded as held by setKey above, so FIRE as a game action sets both.
        if (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) {
            this.selectKey = 1;
        } else if (keyCode == KEY_NUM0) {
            this.selectKey = 2;
        }
    }

    protected final void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    private void setKey(int keyCode, boolean down) {
        int action = getGameAction(keyCode);
        if (action == LEFT) {
            this.leftKey = down;
        } else if (action == RIGHT) {
            this.rightKey = down;
        } else if (action == UP) {
            this.upArrow = down;
        } else if (action == DOWN) {
            this.downArrow = down;
            // DOWN scrolls the intro and also brakes; on the intro the brake flag has no effect on
            // the race.
            this.brakeKey = down;
        }
        if (keyCode == KEY_NUM2) {
            this.upDigit = down;
        } else if (keyCode == KEY_NUM8) {
            this.downDigit = down;
        }
    }

    final void resetInput() {
        this.leftKey = this.rightKey = this.brakeKey = false;
        this.downArrow = this.downDigit = this.upArrow = this.upDigit = false;
    }

    /** 0..n-1 from the one generator; n of 0 or less gives 0. */
    final int nextInt(int n) {
        // Every random draw in the game comes from this one generator.
        return n <= 0 ? 0 : this.random.nextInt(n);
    }

    /** The resource "/" + name; a missing one throws, as the game can't go on without it. */
    final DataReader openReader(String name) {
        try {
            return new DataReader(getClass().getResourceAsStream("/" + name));
        } catch (IOException e) {
            // Unchecked, with the resource name as its message, so callers need no try block.
            throw new RuntimeException(name);
        }
    }

    /** sin(degrees) * 256 for any whole-degree angle. */
    static int sin(int degrees) {
        // Java's % keeps the sign: -30 stays -30 and becomes 330 below.
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        if (degrees > 180) {
            // sin(200) is -sin(20).
            return -sin(degrees - 180);
        }
        // 91 to 180 mirror onto 89 to 0: sin(150) is SINE[30], 128.
        return SINE[degrees > 90 ? 180 - degrees : degrees];
    }

    private static String twoDigits(int value) {
        // Pads 0 to 9 only: 7 gives "07" and 12 gives "12".
        return value < 10 ? "0" + value : "" + value;
    }

    private static Font font(int flags, boolean small) {
        return Font.getFont(Font.FACE_PROPORTIONAL, flags, small ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
    }

    /** flags is the Font style. */
    final int textWidth(String text, int flags, boolean small) {
        return font(flags, small).stringWidth(text);
    }

    /** White text; size below 8 is the small font. A non-zero shadow offset adds a black shadow. */
    final void drawText(Graphics g, String text, int x, int y, int flags, int size, int shadowX, int shadowY) {
        g.setFont(font(flags, size < 8));
        if (shadowX != 0 || shadowY != 0) {
            g.setColor(0);
            g.drawString(text, x + shadowX, y + shadowY, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Breaks at spaces to fit width, and at newlines; maxLines 0 means no limit. */
    final String[] wrapText(String text, int width, int size, int flags, int maxLines) {
        Font font = font(flags, size < 8);
        Vector lines = new Vector();
        int start = 0;
        // With maxLines set, the remaining text is dropped once that many lines are made.
        while (start < text.length() && (maxLines == 0 || lines.size() < maxLines)) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                // A word wider than the whole line stays on it.
                if (font.substringWidth(text, start, end + 1 - start) > width && lastSpace > start) {
                    end = lastSpace;
                    break;
                }
                end++;
            }
            lines.addElement(text.substring(start, end));
            // skips the space or newline that ended the line
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The part of text, drawn offset pixels to the right, that starts at 0 or later and fits maxWidth. */
    final String truncateText(String text, int offset, int flags, int size, int maxWidth) {
        Font font = font(flags, size < 8);
        int first = firstVisible(text, offset, font);
        int last = first;
        // Takes characters while the part from first still fits maxWidth.
        while (last < text.length() && font.substringWidth(text, first, last + 1 - first) <= maxWidth) {
            last++;
        }
        return text.substring(first, last);
    }

    /** Where truncateText's part starts, in pixels. */
    final int measureText(String text, int offset, int flags, int size) {
        Font font = font(flags, size < 8);
        return offset + font.substringWidth(text, 0, firstVisible(text, offset, font));
    }

    private static int firstVisible(String text, int offset, Font font) {
        int first = 0;
        // Skips characters whose left edge would fall left of x 0: with offset -10, those starting
        // before pixel 10 of the text.
        while (first < text.length() && offset + font.substringWidth(text, 0, first) < 0) {
            first++;
        }
        return first;
    }
}
