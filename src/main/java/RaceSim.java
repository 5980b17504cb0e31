/*
 * Runs a pseudo-3D racing simulation for a field of racers, from building the track through
 * per-tick physics to drawing. start() reads colour data, paints two banks of perspective ground
 * sheets, samples a spline into 600 track segments of 13 bytes each, places the grid and settles
 * the racers with a frozen updateRacers pass, so it must run before tick(), render() or
 * queryState(). Each tick() runs updateRacers for player input, AI driving, pit stops, collisions,
 * weather and ranking. It then eases the camera and rebuilds the 14-segment view window in
 * moveCamera. render() projects that window far to near and writes cameraBias, steerTarget and the
 * mini-map offset, which the next tick and the next frame read; orderIndex and sortKeys are
 * scratch arrays that ranking, the depth order and the mini-map each refill before use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceSim {
    /**
     * Shared engine: input keys, random draws, data readers, the session phase and the HUD and
     * text drawing all go through it.
     */
    private GameEngine engine;
    /**
     * Updates since start, or since the player was eliminated; below 150 every racer launches at
     * launchAccel, below 10 AI racers may not steer, and above 200 an eliminated player's race
     * ends.
     */
    private int frameCount;
    private int screenWidth;
    private int screenHeight;
    /**
     * settings[0]; mode 2 stops stamina loss and draws the lap timer under the player's car.
     */
    private int gameMode;
    private int difficulty;
    private int lap;
    private int totalLaps;
    /**
     * Negated running sums of the curve (scrollX) and pitch (scrollY) bytes from the lap start up
     * to the camera, rebuilt by every moveCamera call.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Negated sum of every segment's smoothed curve byte over the lap; on track 15 negative curve
     * bytes count double.
     */
    private int curveSum;
    /**
     * settings[2]; selects the spline in TRACKS, and the value 15 doubles negative curve bytes
     * wherever curves are summed.
     */
    private int trackId;
    private boolean mirrored;
    /**
     * Two sheet banks, from GN1_0 and GN1_1; byte [2] of each segment, which alternates 0 and 1,
     * picks one.
     */
    private int bankCount;
    /**
     * Pixel width of the ground sheets; start() derives it and sheetRows from the screen width,
     * both as multiples of 8.
     */
    private int sheetWidth;
    private int sheetRows;
    /**
     * sheetWidth minus sheetRows; sheet row r is painted stripMargin + 2 + 2r pixels wide, so a
     * road strip of width W reads the row near (W - stripMargin) / 2.
     */
    private int stripMargin;
    /**
     * Widest road strip drawn; wider strips are centred and clipped to this width.
     */
    private int stripMax;
    /**
     * Per bank, one ARGB colour per sheet row; the alpha byte is the fog weight out of 256 that
     * blends ground, barriers, posts, kerbs and pit lane toward the RGB fog colour.
     */
    private int[][] palettes;
    /**
     * Per bank, eight slice images holding the painted ground rows, each sliceHeight tall and
     * wider than the one before.
     */
    private Image[][] sheetImages;
    private int trackLength;
    /**
     * Thirteen bytes per segment: [0] curve as a heading change in degrees (smoothed), [1] pitch
     * (written as 0 by loadTrack), [2] sheet bank, [3] ground colour index into trackInfo[4..5],
     * [4] idx & 1, [5] segment type, [6] and [7] left and right prop frames or -1, [8] and [11]
     * -1, [12] a random flag. Type -1 is plain road, 3 a barrier, 4 a barrier post, and 6 to 25
     * the pit sequence.
     */
    private byte[] trackData;
    /**
     * Units per segment; racerMotion[][0] holds these units shifted left by 8, so one segment is
     * 20480 and the 600-segment lap 12288000.
     */
    public int segmentLength;
    /**
     * Road-width factor: a projected road is cameraDepth times the depth scale, in 8.8 fixed
     * point.
     */
    private int cameraDepth;
    /**
     * Camera distance along the lap in whole units, kept in 0 to segmentLength * trackLength - 1
     * and set 30 units behind the player.
     */
    public int cameraPos;
    /**
     * Byte offsets into trackData of the 14 segments from the camera's segment forward, wrapping
     * past the lap end.
     */
    private int[] segmentIndex;
    /**
     * Constant added to the pitch angle fed to the sine table during projection.
     */
    private int startOffset;
    /**
     * Eye height, eased each tick toward baseCameraHeight plus half the player's lift.
     */
    public int cameraHeight;
    public int baseCameraHeight;
    /**
     * Screen-space road shift, eased each tick toward twice the player's lateral position plus 8 *
     * steerTarget.
     */
    private int steerAngle;
    /**
     * curveX at the player's car in the last render; while non-zero, tick eases steerAngle at a
     * fixed shift of 1.
     */
    private int steerTarget;
    /**
     * Sums of the curve and pitch bytes over the 14 window segments, where render starts
     * accumulating its bend.
     */
    private int offsetSumX;
    private int offsetSumY;
    /**
     * Values read from the TRC file: render uses [3] for barrier posts and [4] plus trackData byte
     * [3] for ground colour, and queryState(22) blends [6] toward [7].
     */
    private int[] trackInfo;
    /**
     * Alternating barrier wall colours from the chosen TRACKC row.
     */
    private int[] barrierColors;
    private SplinePath splinePath;
    private SpriteFrames spriteFrames;
    /**
     * Indexed by team (racer slot >> 1), then by level of detail 0 to 3.
     */
    private SpriteFrames[][] spriteSets;
    /**
     * Extra player car drawn before the team sprite: [1] in stages valued 2 or 3, else [0].
     */
    private SpriteFrames[] carSprites;
    private SpriteFrames overlaySprite;
    /**
     * Vertical strip of ten digit images, markerHeight each; the code draws digit k + 1 from row k
     * and digit 0 from row 9.
     */
    private Image markerImage;
    private int markerWidth;
    private int markerHeight;
    private int racerCount;
    /**
     * Racers not yet eliminated; damageRacer lowers it.
     */
    private int activeRacers;
    public int playerIndex;
    /**
     * Set on any player contact; queryState(31) returns it and clears it.
     */
    private boolean playerHit;
    private boolean placeGained;
    /**
     * Each racer's slot: slot >> 1 is its team (sprites, pit bay, teamInPit), slot % 24 + 1 is
     * matched against GameEngine.carIds, and the slot indexes GameEngine.skill.
     */
    private int[] racerSlots;
    /**
     * Scratch pair refilled by ranking in updateRacers, by render's depth sort and by the mini-map
     * sort; no value survives from one use to the next.
     */
    private int[] orderIndex;
    private int[] sortKeys;
    /**
     * 0 racing, 1 eliminated and rolling on, 2 eliminated and stopped, 3 finished.
     */
    private int[] racerState;
    private int[] racerTimer;
    /**
     * Lateral state for stepAxis axis 1: [0] position (0 is the road centre, about ±range its
     * edges, positive toward the screen's left), [1] steering step, [2] return step, [3] steering
     * rate limit, [5] steering rate.
     */
    private int[][] racerPhysics;
    /**
     * Vertical state for stepAxis axis 2: [0] height, [5] sine phase in 8.8 degrees; 46080 is 180
     * degrees, where the lift reads 0.
     */
    public int[][] racerLift;
    /**
     * Longitudinal state for stepAxis axis 0: [0] distance along the lap in 8.8 units, [1]
     * acceleration step, [2] coasting loss (braking triples it), [3] working top speed, [4] base
     * top speed, [5] speed.
     */
    public int[][] racerMotion;
    /**
     * Current segment as a byte offset into trackData (segment * 13), refreshed every update.
     */
    private int[] racerTrackPos;
    /**
     * Smoothed sideways drift from curves, passed to stepAxis as drift.
     */
    private int[] racerLoad;
    /**
     * Cornering resistance: the divisor that turns curve force into drift.
     */
    private int[] racerPower;
    /**
     * Lap being driven, from 1; crossing the line on lap totalLaps finishes the racer.
     */
    private int[] racerLapNo;
    private int[] racerPlace;
    private int[] racerOvertakeTimer;
    private boolean[] racerOvertakeLeft;
    /**
     * Starts at 0 for every racer; queryState(4) reports it.
     */
    private int[] racerPenalty;
    private int[] racerHealth;
    /**
     * 0 to 100; drops on checkpoint segments outside game mode 2 and is restored by resetRacer.
     */
    private byte[] racerStamina;
    /**
     * Tyre type; set for every racer when the first stage is non-zero, and switched by resetRacer
     * to suit the stage.
     */
    private boolean[] racerWetTyres;
    /**
     * 0 to 100; drops on checkpoint segments, and low morale lowers the values conditionPenalty
     * returns.
     */
    public byte[] racerMorale;
    /**
     * Ticks of hit immunity: 60 after positive damage, counting down to -1; while it is 0 or more,
     * bumps and barriers do no damage and the car flickers.
     */
    private int[] racerCooldown;
    /**
     * Segments between stamina and morale drops; start() sets it from the lap count.
     */
    private int checkInterval;
    /**
     * Launch acceleration shared by every racer for the first 150 frames: one sixth of 96 times
     * car 0's acceleration.
     */
    private int launchAccel;
    /**
     * 128 to 256; higher values make AI decisions more frequent and their lines wider.
     */
    private int[] racerRiskLevel;
    /**
     * Updates until the AI picks new inputs; -1 forces a fresh choice on the next update.
     */
    private int[] racerTurnTimer;
    /**
     * Inputs chosen at the last AI decision, reused until racerTurnTimer runs out.
     */
    private boolean[] racerAiThrottle;
    private boolean[] racerAiBrake;
    private boolean[] racerAiLeft;
    private boolean[] racerAiRight;
    /**
     * True for grid racers from index 2 on, who start behind the line; their first line crossing
     * is swallowed instead of counting a lap.
     */
    private boolean[] racerFirstLap;
    private boolean[] racerPitting;
    /**
     * Pit stop time left for an AI racer; counts down only while the car sits on its own bay
     * segment.
     */
    private int[] racerPitTimer;
    /**
     * Selects the 40 (true) or 70 (false) stamina and health threshold for the next AI pit stop;
     * flips at each stop.
     */
    private boolean[] racerPitsLate;
    /**
     * Set once an eliminated car reaches a plain segment; from then on it steers toward the edge.
     */
    private boolean[] racerFinished;
    /**
     * Map path as triplets from splinePath.buildPath: x, y and the length of the leg to the next
     * point.
     */
    private int[] checkpointData;
    /**
     * Screen offset of the mini-map track; 1000000 means not yet placed, and the track line is
     * clipped away until the player's dot sets it.
     */
    private int mapOffsetX;
    private int mapOffsetY;
    /**
     * Sum of every map leg length; scales lap distance onto the mini-map.
     */
    private int totalTrackLength;
    /**
     * Nearest depth, in view units, that render draws; 5, or 30 on a 352 by 416 screen.
     */
    public int minDrawY;
    /**
     * 0 to 6; picks one of the schedules start() builds, and any other value leaves every stage 0.
     */
    private int weatherType;
    /**
     * Five weather stages consumed in order through weatherStage: 0 dry, 1 rain coming, 2 rain and
     * 3 drying. 0 and 2 are steady stages, left at one third and two thirds of the player's race
     * distance. 1 ramps rainLevel up to 200 and 3 ramps it down to 0; each lasts 250 ticks.
     */
    private int[] weatherSchedule;
    /**
     * One-shot flags for the steady-stage advances: [1] for one third of the race distance, [0]
     * for two thirds.
     */
    private boolean[] weatherDone;
    /**
     * Current index into weatherSchedule, clamped to 4.
     */
    private int weatherStage;
    /**
     * Ticks spent in a ramping stage; the stage ends once this passes 250.
     */
    private int weatherTimer;
    /**
     * Blend level from 0 to 200. It mixes trackInfo[6] toward the rain sky trackInfo[7] in
     * queryState(22) and sets how many rain streaks render draws per frame.
     */
    private int rainLevel;
    /**
     * Seven effect slots with screen positions, frames left and image index 0 or 1, filled while
     * rain streaks are drawn.
     */
    private int[][] effectPos;
    private int[] effectTimer;
    private int[] effectKind;
    private Image[] effectImages;
    /**
     * True when the player may be stopped in the pit box; render clears it at a stop and re-arms
     * it.
     */
    private boolean boxStopArmed;
    /**
     * -1 for no penalty; while it is 0 or more the player's brake is ignored, the player's top
     * speed is held at 4760, conditionPenalty mode 1 returns 0, bumps halve speed and
     * queryState(27) reads 1.
     */
    private int penaltyLeft;
    /**
     * 128 while render's nearest segment is a curved plain one with a kerb, else 0; tick widens
     * the lateral range by it and queryState(32) adds it to the off-road limit.
     */
    private int cameraBias;
    /**
     * Player's current lap time, advanced 5 hundredths per update while racing and reset at each
     * line crossing unless the player has finished.
     */
    private int raceMinutes;
    private int raceSeconds;
    private int raceCentis;
    /**
     * Best lap time; -1 until the first crossing stores one.
     */
    private int bestMinutes;
    private int bestSeconds;
    private int bestCentis;
    /**
     * One flag per team (indexed by slot >> 1), so that only one car of a team pits at a time.
     */
    private boolean[] teamInPit;
    /**
     * Segment index where the 72-segment pit sequence starts; mirrored tracks use trackLength
     * minus it.
     */
    private int pitEntry;
    /**
     * Percentage of the lap given to barrier runs.
     */
    private int barrierPercent;
    /**
     * Set when render stops the player in the box; queryState(34) reads it and clears it once the
     * player leaves the pit segments.
     */
    private boolean stoppedInBox;

    /**
     * Sets only fixed geometry and the two helpers; start() allocates everything that tick, render
     * and queryState read.
     */
    public RaceSim(GameEngine engine) {
        this.engine = engine;
        this.minDrawY = 5;
        // A 352 by 416 screen pushes the near clip out to depth 30.
        if (this.engine.width == 352 && this.engine.height == 416) {
            this.minDrawY = 30;
        }
        this.segmentLength = 80;
        this.cameraDepth = 300;
        this.spriteFrames = new SpriteFrames(this.engine);
        this.splinePath = new SplinePath(this.engine);
    }

    /**
     * settings holds: [0] game mode, [1] TRC file number minus one, [2] track and TRACKC row,
     * [3]/[4] screen size, [5] difficulty, [6] player index, [7] laps, [8] weather type. With resume
     * true, the sprites, ground sheets and per-racer arrays from the previous start are reused. In
     * that case racerSlots must have the same length and reset() must not have run in between.
     * Always returns true.
     */
    public final boolean start(boolean resume, boolean mirrored, int[] racerSlots, SpriteFrames[][] spriteSets,
            SpriteFrames[] carSprites, SpriteFrames overlaySprite, Image markerImage, Image[] effectImages,
            int[] settings) {
        // Read first, because the grid and AI setup below compare each racer with playerIndex.
        this.playerIndex = settings[6];
        this.racerSlots = racerSlots;
        this.racerCount = this.racerSlots.length;
        this.activeRacers = this.racerCount;
        this.screenWidth = settings[3];
        this.screenHeight = settings[4];
        this.frameCount = 0;
        this.engine.hudVisible = true;
        this.engine.resetInput();
        this.gameMode = settings[0];
        this.raceMinutes = 0;
        this.raceSeconds = 0;
        this.raceCentis = 0;
        // -1 marks no best lap yet; the player's first line crossing then replaces it.
        this.bestMinutes = this.bestSeconds = this.bestCentis = -1;
        
        // A draw of 98 or 99 takes one more value from the engine's generator, which moves every
        // later random draw along by one.
        if (engine.nextInt(100) > 97) {
            engine.nextInt(50);
        }

        // 80 in 100 draws keep the requested weather type; the rest pick 0..6 at random. A type
        // outside 0..6 leaves every stage at 0.
        if (engine.nextInt(100) < 80) {
            this.weatherType = settings[8];
        } else {
            this.weatherType = engine.nextInt(7);
        }

        this.weatherStage = 0;
        this.weatherSchedule = new int[5];
        this.weatherDone = new boolean[5];
        if (this.weatherType == 0) {
            for (int i = 0; i < 5; i++) {
                this.weatherSchedule[i] = 2;
            }
        } else if (this.weatherType == 1) {
            // Type 1 starts wet; after the one-third mark it dries over a ramp and stays dry.
            this.weatherSchedule[0] = 2;
            this.weatherSchedule[1] = 3;
            for (int i = 2; i < 5; i++) {
                this.weatherSchedule[i] = 0;
            }
        } else if (this.weatherType == 2) {
            // Type 2 is dry until one third, rain arrives over a ramp and holds until two thirds,
            // then it dries back over a second ramp.
            this.weatherSchedule[0] = 0;
            this.weatherSchedule[1] = 1;
            this.weatherSchedule[2] = 2;
            this.weatherSchedule[3] = 3;
            this.weatherSchedule[4] = 0;
        } else if (this.weatherType == 3) {
            for (int i = 0; i < 3; i++) {
                this.weatherSchedule[i] = 0;
            }
            this.weatherSchedule[3] = 1;
            this.weatherSchedule[4] = 2;
        } else if (this.weatherType == 4) {
            // Type 4 stays dry the whole race.
            for (int i = 0; i < this.weatherSchedule.length; i++) {
                this.weatherSchedule[i] = 0;
            }
        } else if (this.weatherType == 5) {
            for (int i = 0; i < 3; i++) {
                this.weatherSchedule[i] = 2;
            }
            this.weatherSchedule[3] = 3;
            this.weatherSchedule[4] = 0;
        } else if (this.weatherType == 6) {
            // Type 6 is dry until one third, then rain arrives over a ramp and holds.
            this.weatherSchedule[0] = 0;
            this.weatherSchedule[1] = 1;
            for (int i = 2; i < this.weatherSchedule.length; i++) {
                this.weatherSchedule[i] = 2;
            }
        }

        this.racerWetTyres = new boolean[this.racerSlots.length];
        // A race that opens in a non-zero stage starts with rainLevel at the full 200 and every
        // racer's racerWetTyres set. The blend therefore starts at trackInfo[7] instead of ramping
        // toward it.
        if (this.weatherSchedule[0] == 0) {
            this.rainLevel = 0;
        } else {
            this.rainLevel = 200;
        }
        for (int i = 0; i < this.racerWetTyres.length; i++) {
            if (this.weatherSchedule[0] != 0) {
                this.racerWetTyres[i] = true;
            }
        }

        // New effect arrays hold 0 timers, so every slot starts free.
        this.effectImages = effectImages;
        this.effectPos = new int[7][2];
        this.effectTimer = new int[7];
        this.effectKind = new int[7];
        // Armed so the first entry into the box can stop the player.
        this.boxStopArmed = true;
        // -1 means no penalty, so brake, top speed and bump rules run normally.
        this.penaltyLeft = -1;
        this.totalLaps = settings[7];
        this.difficulty = settings[5];

        if (!resume) {
            // A resumed race keeps the sprites and marker image of the previous start.
            this.spriteSets = spriteSets;
            this.carSprites = carSprites;
            this.overlaySprite = overlaySprite;
            this.markerImage = markerImage;
            this.markerWidth = this.markerImage.getWidth();
            // The marker image stacks ten digit rows, so one row is a tenth of its height.
            this.markerHeight = this.markerImage.getHeight() / 10;
        }

        this.playerHit = false;
        this.placeGained = false;
        if (!resume) {
            // New arrays start at 0 and false, which racerFinished, racerPitting, racerPitTimer
            // and teamInPit depend on, since the grid loop below does not set them.
            this.racerPhysics = new int[this.racerCount][6];
            this.racerLift = new int[this.racerCount][6];
            this.racerMotion = new int[this.racerCount][6];
            this.racerTrackPos = new int[this.racerCount];
            this.racerLoad = new int[this.racerCount];
            this.racerPower = new int[this.racerCount];
            this.racerState = new int[this.racerCount];
            this.racerTimer = new int[this.racerCount];
            this.orderIndex = new int[this.racerCount];
            this.sortKeys = new int[this.racerCount];
            this.racerLapNo = new int[this.racerCount];
            this.racerPenalty = new int[this.racerCount];
            this.racerHealth = new int[this.racerCount];
            this.racerStamina = new byte[this.racerCount];
            this.racerMorale = new byte[this.racerCount];
            this.racerOvertakeTimer = new int[this.racerCount];
            this.racerOvertakeLeft = new boolean[this.racerCount];
            this.racerFirstLap = new boolean[this.racerCount];
            this.racerPitting = new boolean[this.racerCount];
            this.racerPitTimer = new int[this.racerCount];
            this.racerFinished = new boolean[this.racerCount];
            this.racerPitsLate = new boolean[this.racerCount];
            this.racerCooldown = new int[this.racerCount];
            this.racerRiskLevel = new int[this.racerCount];
            this.racerTurnTimer = new int[this.racerCount];
            this.racerAiThrottle = new boolean[this.racerCount];
            this.racerAiBrake = new boolean[this.racerCount];
            this.racerAiLeft = new boolean[this.racerCount];
            this.racerAiRight = new boolean[this.racerCount];
            this.racerPlace = new int[this.racerCount];
            this.teamInPit = new boolean[this.racerCount];
        }

        this.cameraBias = 0;
        // Lateral ±1024 are the road edges; startX walks from -1024 by slotStep per racer.
        int startX = -1024;
        int startY = 0;

        // grid slots: a single row for up to two racers, otherwise staggered pairs
        int slotStep;
        if (this.racerCount <= 2) {
            // One racer gets 2304 / 2 = 1152, which places it at lateral 128; two racers get 768,
            // placing them at -256 and 512.
            slotStep = 2304 / (this.racerCount + 1);
        } else {
            slotStep = 768;
            // With more than two racers the front pair starts (5 + 26) << 8 = 7936, that is 31
            // whole units past the line.
            startY = (5 + this.segmentLength / 3) << 8;
        }

        for (int racer = 0; racer < this.racerCount; racer++) {
             // Each pair from racer 2 on starts a new row just short of the lap end at 12288000
             // (80 units times 600 segments, shifted by 8): racers 2 and 3 sit 5000 before it,
             // racers 4 and 5 15000, then 15000 more per pair down to 150000 for racers 22 and 23.
             // The startX term re-centres short rows; with 24 racers it is -1024, giving the pair
             // lateral -256 and 512.
             if (this.racerCount > 22 && racer == 22) {
                startX = -1024 + slotStep * (24 - this.racerCount) / 2;
                startY = (this.segmentLength * 600 << 8) - 150000;
            }
            if (this.racerCount > 20 && racer == 20) {
                startX = -1024 + slotStep * (24 - this.racerCount) / 2;
                startY = (this.segmentLength * 600 << 8) - 135000;
            }
            if (this.racerCount > 18 && racer == 18) {
                startX = -1024 + slotStep * (24 - this.racerCount) / 2;
                startY = (this.segmentLength * 600 << 8) - 120000;
            }
            if (this.racerCount > 16 && racer == 16) {
                startX = -1024 + slotStep * (24 - this.racerCount) / 2;
                startY = (this.segmentLength * 600 << 8) - 105000;
            }
            if (this.racerCount > 14 && racer == 14) {
                startX = -1024 + slotStep * (24 - this.racerCount) / 2;
                startY = (this.segmentLength * 600 << 8) - 90000;
            }
            if (this.racerCount > 12 && racer == 12) {
                startX = -1024 + slotStep * (24 - this.racerCount) / 2;
                startY = (this.segmentLength * 600 << 8) - 75000;
            }
            if (this.racerCount > 10 && racer == 10) {
                startX = -1024 + slotStep * (24 - this.racerCount) / 2;
                startY = (this.segmentLength * 600 << 8) - 60000;
            }
            if (this.racerCount > 8 && racer == 8) {
                startX = -1024 + slotStep * (24 - this.racerCount) / 2;
                startY = (this.segmentLength * 600 << 8) - 45000;
            }
            if (this.racerCount > 6 && racer == 6) {
                startX = -1024 + slotStep * (24 - this.racerCount) / 2;
                startY = (this.segmentLength * 600 << 8) - 30000;
            }
            if (this.racerCount > 4 && racer == 4) {
                startX = -1024 + slotStep * (24 - this.racerCount) / 2;
                startY = (this.segmentLength * 600 << 8) - 15000;
            }
            if (this.racerCount > 2 && racer == 2) {
                startX = -1024 + slotStep * (24 - this.racerCount) / 2;
                startY = (this.segmentLength * 600 << 8) - 5000;
            }
            // The odd racer of a row sits 5120 units, a quarter segment, further back.
            if ((racer & 1) == 1) {
                startY -= 5120;
            }

            // Racers 0 and 1 start past the line, so their first crossing counts a lap; the rest
            // must first cross the line they start behind.
            if (racer < 2) {
                this.racerFirstLap[racer] = false;
            } else {
                this.racerFirstLap[racer] = true;
            }

            startX += slotStep;
            this.racerState[racer] = 0;
            this.racerCooldown[racer] = -1;
            this.racerTurnTimer[racer] = 0;
            this.racerAiThrottle[racer] = false;
            this.racerAiBrake[racer] = false;
            this.racerAiLeft[racer] = false;
            this.racerAiRight[racer] = false;
            // Random starting value for the per-racer timer, which advances with speed in
            // updateRacers.
            this.racerTimer[racer] = engine.nextInt(1024);
            this.racerPenalty[racer] = 0;
            this.racerHealth[racer] = 100;
            this.racerStamina[racer] = 100;
            this.racerMorale[racer] = 100;
            this.racerLapNo[racer] = 1;
            // Places follow grid order until the first ranking pass.
            this.racerPlace[racer] = racer + 1;
            this.racerLoad[racer] = 0;
            this.racerTrackPos[racer] = 0;
            this.racerPhysics[racer][0] = startX;

            // AI steering step is ((difficulty + skill) >> 1) * 20 >> 8, at least 2, so difficulty
            // and skill of 128 give 10; the player's step is fixed at 7, with a rate limit of 48
            // against the AI's 96.
            if (racer != this.playerIndex) {
                int aiSpeed;
                if ((aiSpeed = 20 * (settings[5] + GameEngine.skill[this.racerSlots[racer]] >> 1) >> 8) < 2) {
                    aiSpeed = 2;
                }

                this.racerPhysics[racer][1] = aiSpeed;
                this.racerPhysics[racer][3] = 96;
            } else {
                this.racerPhysics[racer][1] = 7;
                this.racerPhysics[racer][3] = 48;
            }

            // Steering returns toward 0 at half the step.
            this.racerPhysics[racer][2] = this.racerPhysics[racer][1] >> 1;
            this.racerPhysics[racer][5] = 0;
            this.racerLift[racer][0] = 0;
            this.racerLift[racer][1] = 0;
            this.racerLift[racer][2] = 0;
            this.racerLift[racer][3] = 0;
            // 46080 is 180 degrees in 8.8, the end of the lift arc, so no car starts lifted.
            this.racerLift[racer][5] = 46080;

            // The slot's car number is replaced by its position in GameEngine.carIds; if it is not
            // found the number itself stays, reduced mod 24 below.
            int carIndex = this.racerSlots[racer] % 24 + 1;
            for (int j = 0; j < GameEngine.carIds.length; j++) {
                if (carIndex == GameEngine.carIds[j]) {
                    carIndex = j;
                    break;
                }
            }

            int cornering = 0;
            int topSpeed = 0;
            int acceleration = 0;
            if (racer != this.playerIndex) {
                // AI base power: difficulty plus skill of 256 gives 256 >> 2 = 64. Then 3072 *
                // (128 + 64) >> 8 = 2304, times the car's cornering entry. The player uses 3072 *
                // (carCornering[0] + 1).
                cornering = (3072 * (128 + (settings[5] + GameEngine.skill[this.racerSlots[racer]] >> 1 >> 1)) >> 8) * GameEngine.carCornering[carIndex % 24];
                // Top speed is 5040 plus 5376 * entry / 192; entry 12 gives 5040 + 336 = 5376.
                topSpeed = 5040 + 5376 * GameEngine.carTopSpeed[carIndex % 24] / 12 / 16;
                acceleration = 96 * GameEngine.carAcceleration[carIndex % 24];
                // Every racer overwrites launchAccel with car 0's acceleration, and it is cut to a
                // sixth below. stepAxis uses it as the launch acceleration for all racers during
                // the first 150 frames.
                launchAccel = 96 * GameEngine.carAcceleration[0];
            } else {
                // The player's car uses entry 0 of each car table, with cornering 3072 * (entry +
                // 1).
                cornering = 3072 * (GameEngine.carCornering[0] + 1);
                topSpeed = 5040 + 5376 * GameEngine.carTopSpeed[0] / 12 / 16;
                acceleration = 96 * GameEngine.carAcceleration[0];
                launchAccel = 96 * GameEngine.carAcceleration[0];
            }

            // All three rates are a sixth of the table values; acceleration 10 gives 960 / 6 = 160
            // acceleration per tick.
            int accelStep = acceleration / 6;
            int launchStep = launchAccel / 6;
            int corneringStep = cornering / 6;
            this.racerMotion[racer][0] = startY;
            this.racerMotion[racer][1] = accelStep;
            launchAccel = launchStep;
            // Coasting loses half the acceleration step per tick, and braking three times that.
            this.racerMotion[racer][2] = this.racerMotion[racer][1] >> 1;
            // [3] is the working top speed that updateRacers lowers and restores; [4] keeps the
            // base value.
            this.racerMotion[racer][3] = topSpeed;
            this.racerMotion[racer][4] = topSpeed;
            this.racerMotion[racer][5] = 0;
            // Cornering resistance is also a sixth of the table-derived value.
            this.racerPower[racer] = corneringStep;

            int risk;
            if (racer != this.playerIndex) {
                // Risk adds a random 0 to ((difficulty + skill) >> 2) - 1 to 128: difficulty and
                // skill of 200 allow up to 227.
                risk = 128 + engine.nextInt(settings[5] + GameEngine.skill[this.racerSlots[racer]] >> 1 >> 1);
            } else {
                risk = 128 + engine.nextInt(settings[5] + GameEngine.skill[0] >> 1 >> 1);
            }
            if (risk > 256) {
                risk = 256;
            }
            this.racerRiskLevel[racer] = risk;

            this.racerOvertakeTimer[racer] = 0;
            this.racerOvertakeLeft[racer] = false;

            // After this decrement the odd racer lands 5121 units behind its partner.
            startY--;
        }

        // Slots 2k and 2k+1 form team k. A coin flip gives the two members opposite racerPitsLate
        // values, which set their pit thresholds in updateRacers. Every team index below
        // racerCount / 2 is expected to have two members.
        for (int pair = 0; pair < this.racerCount >> 1; pair++) {
            int[] pairRacers = new int[2];
            int found = 0;
            for (int j = 0; j < this.racerCount; j++) {
                if (this.racerSlots[j] >> 1 == pair) {
                    pairRacers[found] = j;
                    found++;
                }
                if (found >= 2) {
                    break;
                }
            }

            int bit = engine.nextInt(2);
            this.racerPitsLate[pairRacers[0]] = bit == 0;
            this.racerPitsLate[pairRacers[1]] = bit == 1;
        }

        this.stoppedInBox = false;
        this.segmentIndex = new int[14];
        // -1 until it is placed behind the player below.
        this.cameraPos = -1;
        this.startOffset = -2;
        this.cameraHeight = 70;
        this.baseCameraHeight = 70;
        this.steerAngle = 0;
        this.steerTarget = 0;
        this.offsetSumX = 0;
        this.offsetSumY = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.lap = 0;

        DataReader reader;
        // TRC files are numbered from 1 while settings[1] counts from 0; the reader yields a count
        // and then that many values.
        int trcCount = (reader = engine.openReader("TRC" + Integer.toString(settings[1] + 1))).readCount();
        this.trackInfo = new int[trcCount];
        for (int i = 0; i < trcCount; i++) {
            this.trackInfo[i] = reader.readValue();
        }

        DataReader reader2 = engine.openReader("TRACKC");
        this.barrierColors = new int[2];
        int rowCount = reader2.readCount();
        int row = 0;
        // TRACKC rows hold four values, and rows other than settings[2] are skipped. The chosen
        // row gives the pit entry segment, two barrier colours and the barrier percentage.
        // loadTrack needs all of these, so this must run first. If no row matches, the previous
        // values stay.
        while (row < rowCount) {
            if (row != settings[2]) {
                reader2.readValue();
                reader2.readValue();
                reader2.readValue();
                reader2.readValue();
                row++;
                continue;
            }

            this.pitEntry = reader2.readValue();
            this.barrierColors[0] = reader2.readValue();
            this.barrierColors[1] = reader2.readValue();
            this.barrierPercent = reader2.readValue();
            break;
        }

        if (!resume) {
            int stripIndex = 0;
            // A 240-pixel screen gives 480 + 160 + 60 = 700, so sheetWidth is (700 / 8 + 1) * 8 =
            // 704 and sheetRows (700 / 16 + 1) * 16 = 704, making stripMargin 0 and stripMax 703.
            int estimate = (this.screenWidth << 1) + (this.screenWidth << 1) / 3 + (this.screenWidth >> 2);
            this.bankCount = 2;
            this.sheetWidth = estimate / 8 + 1 << 3;
            this.sheetRows = estimate / 16 + 1 << 3 << 1;
            this.stripMargin = this.sheetWidth - this.sheetRows;
            this.stripMax = this.sheetWidth - 1;
            this.palettes = new int[this.bankCount][this.sheetRows];
            this.sheetImages = new Image[this.bankCount][8];
            // Paints both banks from GN1_0 and GN1_1; it needs sheetWidth, sheetRows and the
            // palette arrays set just above.
            for (int sheetIdx = 0; sheetIdx < 2; sheetIdx++) {
                buildSheet("GN1_", sheetIdx);
            }
        }

        this.trackId = settings[2];
        this.mirrored = mirrored;
        // Needs pitEntry and barrierPercent from the TRACKC row read above.
        loadTrack(this.trackId, this.mirrored);

        // With 3 laps checkInterval is 18: 1800 is a multiple of 18 and 13 shares no factor with
        // 18, so the drops land on every 18th segment, 34 times a lap and about 100 over the race;
        // with 0 laps it is 6.
        if (this.totalLaps == 0) {
            this.checkInterval = this.trackLength / 100;
        } else {
            this.checkInterval = this.trackLength * this.totalLaps / 100;
        }

        // Frozen pass with range 1024: inputs stay off, so it sets each racer's segment and, in
        // phases 2 and 5, the places.
        updateRacers(1024, this.segmentLength * this.trackLength << 8, true);
        // Starts steerAngle at its target so the view does not swing in on the first frame.
        this.steerAngle = this.racerPhysics[this.playerIndex][0] << 1;
        // The camera sits (40 - 10) = 30 units behind the player's car, wrapped into the lap
        // below.
        this.cameraPos = (this.racerMotion[this.playerIndex][0] >> 8) - ((this.segmentLength >> 1) - (this.segmentLength >> 3));
        this.cameraHeight = this.baseCameraHeight + (this.racerLift[this.playerIndex][0] >> 1);

        int trackUnits = this.segmentLength * this.trackLength;
        if (this.cameraPos < 0) {
            this.cameraPos += trackUnits;
        }
        if (this.cameraPos >= trackUnits) {
            this.cameraPos -= trackUnits;
        }

        // Builds segmentIndex and the offset sums for the first render.
        moveCamera(this.cameraPos);

        this.mapOffsetX = 1000000;
        this.mapOffsetY = 1000000;
        // Map path at a quarter of the screen width; every third entry from index 2 is a leg
        // length.
        this.checkpointData = this.splinePath.buildPath(this.screenWidth >> 2, 70);
        this.totalTrackLength = 0;
        for (int k = 2; k < this.checkpointData.length; k += 3) {
            this.totalTrackLength += this.checkpointData[k];
        }

        // Props load once; resumed races keep them.
        if (!resume) {
            this.spriteFrames.load("EL1", null);
        }

        return true;
    }

    /**
     * Drops the race's arrays and assets and releases the spline and prop sprites; the next start
     * must pass resume false, because a resumed start writes into the per-racer arrays cleared
     * here.
     */
    public final void reset() {
        this.segmentIndex = null;
        this.trackInfo = null;
        this.barrierColors = null;
        this.spriteSets = null;
        this.carSprites = null;
        this.overlaySprite = null;
        this.markerImage = null;
        this.racerSlots = null;
        this.racerPhysics = null;
        this.racerLift = null;
        this.racerMotion = null;
        this.racerTrackPos = null;
        this.racerLoad = null;
        this.racerPower = null;
        this.racerState = null;
        this.racerTimer = null;
        this.orderIndex = null;
        this.sortKeys = null;
        this.racerLapNo = null;
        this.racerPenalty = null;
        this.racerHealth = null;
        this.racerStamina = null;
        this.racerCooldown = null;
        this.racerRiskLevel = null;
        this.racerTurnTimer = null;
        this.racerAiThrottle = null;
        this.racerAiBrake = null;
        this.racerAiLeft = null;
        this.racerAiRight = null;
        this.racerOvertakeTimer = null;
        this.racerOvertakeLeft = null;
        this.racerFinished = null;
        this.racerPitsLate = null;
        this.racerPitting = null;
        this.racerPitTimer = null;
        this.effectImages = null;
        this.effectPos = null;
        this.effectTimer = null;
        this.effectKind = null;
        this.checkpointData = null;
        this.splinePath.reset();
        this.spriteFrames.release();
    }

    /**
     * Rebuilds the camera window: scrollX and scrollY get the running curve and pitch sums up to
     * pos, offsetSumX and offsetSumY the totals over the next 14 segments, and segmentIndex their
     * trackData offsets. segmentIdx is taken from cameraPos before pos is stored, and both calls
     * in this class store pos in cameraPos first, so the two agree.
     */
    protected final void moveCamera(int pos) {
        int segmentIdx = this.cameraPos / this.segmentLength;
        this.cameraPos = pos;
        this.offsetSumX = 0;
        this.offsetSumY = 0;
        this.scrollX = 0;
        this.scrollY = 0;

        int walkIdx;
        // Whole segments before the camera, stepping 13 bytes per segment.
        for (walkIdx = 0; walkIdx < segmentIdx * 13; walkIdx += 13) {
            if (this.trackId == 15) {
                if (this.trackData[walkIdx] < 0) {
                    this.scrollX -= this.trackData[walkIdx] << 1;
                } else {
                    this.scrollX -= this.trackData[walkIdx];
                }
            } else {
                this.scrollX -= this.trackData[walkIdx];
            }
            this.scrollY -= this.trackData[walkIdx + 1];
        }

        // Units into the camera's own segment; the partial sum adds that fraction of its byte, so
        // 40 of 80 units adds half.
        int remainder = this.cameraPos - segmentIdx * this.segmentLength;
        if (this.trackId == 15) {
            if (this.trackData[walkIdx] < 0) {
                this.scrollX -= remainder * (this.trackData[walkIdx] << 1) / this.segmentLength;
            } else {
                this.scrollX -= this.trackData[walkIdx];
            }
        } else {
            this.scrollX -= remainder * this.trackData[walkIdx] / this.segmentLength;
        }

        this.scrollY -= remainder * this.trackData[walkIdx + 1] / this.segmentLength;
        int length = this.segmentIndex.length;
        int dataLength = this.trackData.length;
        // Sums the 14 window segments from the camera's segment, wrapping to byte 0 past the end.
        for (int i = 0; i < length; i++) {
            if (walkIdx >= dataLength) {
                walkIdx = 0;
            }
            this.offsetSumX += this.trackData[walkIdx];
            this.offsetSumY += this.trackData[walkIdx + 1];
            walkIdx += 13;
        }

        // With the camera in segment 595 the window holds segments 595 to 599, then 0 to 8.
        for (int i = 0; i < length; i++) {
            if (segmentIdx >= this.trackLength) {
                segmentIdx = 0;
            }
            this.segmentIndex[i] = segmentIdx * 13;
            segmentIdx++;
        }
    }

    /**
     * Reads the requested spline from "TRACKS" into splinePath, then samples it into 600 segments
     * of trackData. Needs pitEntry, barrierPercent and mirrored from start.
     */
    private void loadTrack(int track, boolean mirror) {
        // TRACKS holds a count byte, then per track a point count, a closed flag byte, a
        // third-coordinate flag byte and points made of a tag byte plus two or three shorts.
        // Tracks before the requested one are parsed and discarded to move the reader on; a
        // negative or out-of-range track skips the parse and leaves progress at -1.
        SplinePath spline = this.splinePath;
        boolean reversed = mirror;
        int trackNo = track;
        String key = "TRACKS";
        SplinePath path = spline;
        path.progress = -1;
        if (trackNo >= 0) {
            DataReader reader;
            byte count = (reader = path.g.openReader(key)).readByte();
            if (trackNo < count) {
                for (int t = 0; t < count; t++) {
                    int pointTotal = reader.readCount();
                    int[][] dims = null;
                    // A value of 1 marks a closed loop, which wraps the end points below.
                    int flagA = reader.readByte() == 1 ? 1 : 0;
                    // A value of 1 means every point carries a third coordinate.
                    int hasFour = reader.readByte() == 1 ? 1 : 0;
                    if (t == trackNo) {
                        if (hasFour != 0) {
                            dims = new int[pointTotal][4];
                        } else {
                            dims = new int[pointTotal][3];
                        }
                    }

                    for (int p = 0; p < pointTotal; p++) {
                        // The tag goes in the last column; a non-zero tag makes the tangent step
                        // below use the point itself in place of a neighbour.
                        byte lastValue = reader.readByte();
                        short px = reader.readShort();
                        short py = reader.readShort();
                        short pz;
                        if (hasFour != 0) {
                            pz = reader.readShort();
                        } else {
                            pz = 0;
                        }

                        if (t == trackNo) {
                            // Mirroring stores the points back to front, so the track runs the
                            // other way.
                            if (reversed) {
                                dims[pointTotal - p - 1][0] = px;
                                dims[pointTotal - p - 1][1] = py;
                                if (hasFour != 0) {
                                    dims[pointTotal - p - 1][2] = pz;
                                    dims[pointTotal - p - 1][3] = lastValue;
                                } else {
                                    dims[pointTotal - p - 1][2] = lastValue;
                                }
                            } else {
                                dims[p][0] = px;
                                dims[p][1] = py;
                                if (hasFour != 0) {
                                    dims[p][2] = pz;
                                    dims[p][3] = lastValue;
                                } else {
                                    dims[p][2] = lastValue;
                                }
                            }
                        }
                    }

                    if (t == trackNo) {
                        int cols;
                        if (hasFour != 0) {
                            cols = 3;
                        } else {
                            cols = 2;
                        }
                        int width = cols;
                        int height = dims.length;

                        int flagCopy = flagA;
                        int[][] grid = dims;
                        SplinePath target = path;
                        if (width < 2 || grid == null) {
                            break;
                        }
                        target.reset();
                        target.totalLength = 0;
                        // dimensions counts coordinates only; each points row has one extra column
                        // for the tag.
                        target.dimensions = width;
                        int n = height;
                        if (n < 2) {
                            break;
                        }
                        // Open paths repeat the first and last points at the ends; closed paths
                        // put the last point before the first and the first two after the last, so
                        // every segment has a neighbour on each side. All values become 8.8 fixed
                        // point.
                        if (flagCopy == 0) {
                            target.points = new int[n + 2][target.dimensions + 1];
                            target.segmentLengths = new int[n - 1];
                        } else {
                            target.points = new int[n + 3][target.dimensions + 1];
                            target.segmentLengths = new int[n];
                        }

                        if (flagCopy == 0) {
                            target.points[0] = new int[target.dimensions + 1];
                            for (int c = 0; c < target.dimensions + 1; c++) {
                                target.points[0][c] = grid[0][c] << 8;
                            }
                        } else {
                            target.points[0] = new int[target.dimensions + 1];
                            for (int c = 0; c < target.dimensions + 1; c++) {
                                target.points[0][c] = grid[n - 1][c] << 8;
                            }
                        }

                        for (int row = 0; row < n; row++) {
                            target.points[row + 1] = new int[target.dimensions + 1];
                            for (int col = 0; col < target.dimensions + 1; col++) {
                                target.points[row + 1][col] = grid[row][col] << 8;
                            }
                        }

                        if (flagCopy == 0) {
                            target.points[n + 1] = new int[target.dimensions + 1];
                            for (int c = 0; c < target.dimensions + 1; c++) {
                                target.points[n + 1][c] = grid[n - 1][c] << 8;
                            }
                            n += 2;
                        } else {
                            target.points[n + 1] = new int[target.dimensions + 1];
                            target.points[n + 2] = new int[target.dimensions + 1];
                            for (int c = 0; c < target.dimensions + 1; c++) {
                                target.points[n + 1][c] = grid[0][c] << 8;
                                target.points[n + 2][c] = grid[1][c] << 8;
                            }
                            n += 3;
                        }

                        // For n0 input points this visits rows 1 to n0 - 1 on an open path and 1
                        // to n0 on a closed one, one row per entry of segmentLengths.
                        for (int row = 1; row < n - 2; row++) {
                            // With a non-zero tag both neighbour lookups collapse onto the row
                            // itself.
                            int nextRow = target.points[row][target.dimensions] != 0 ? row : row + 1;
                            int prevRow = target.points[row][target.dimensions] != 0 ? row : row - 1;
                            int[] prevSeg = target.points[nextRow - 1];
                            int[] curSeg = target.points[row];
                            int[] nextSeg = target.points[row + 1];
                            int[] afterSeg = target.points[prevRow + 2];
                            int dist = 1;

                            for (int d = 0; d < target.dimensions; d++) {
                                dist += Math.abs(nextSeg[d] - curSeg[d]);
                            }

                            // The step count is the Manhattan distance in whole units: from (0, 0)
                            // to (30, 40) gives 70 steps.
                            int steps = dist >> 8;
                            int[] tanStart = target.tangent(prevSeg, nextSeg, steps);
                            int[] tanEnd = target.tangent(curSeg, afterSeg, steps);
                            int[] startPt = curSeg;
                            int[] tanNext = target.extrapolate(nextSeg, tanEnd, steps);
                            int[] prevPt = new int[target.dimensions];
                            int[] curPt = new int[target.dimensions];
                            int segSum = 0;

                            for (int d = 0; d < target.dimensions; d++) {
                                prevPt[d] = startPt[d] >> 8;
                            }

                            // Walks the curve in those steps, adding the Manhattan distance
                            // between successive whole-unit points to the segment length.
                            for (int step = 1; step < steps; step++) {
                                for (int d = 0; d < target.dimensions; d++) {
                                    curPt[d] = ((tanStart[d] * step + startPt[d]) * (steps - step) + (tanEnd[d] * step + tanNext[d]) * step) / steps >> 8;
                                    segSum += Math.abs(curPt[d] - prevPt[d]);
                                    prevPt[d] = curPt[d];
                                }
                            }

                            target.segmentLengths[row - 1] = segSum;
                            target.totalLength += segSum;
                        }

                        target.totalLength++;
                        target.progress = -1;
                        break;
                    }
                }
            }
        }

        // The track is always resampled to 600 segments; setScale gets that count before pointAt
        // is sampled.
        trackLength = 600;
        trackData = new byte[trackLength * 13];
        splinePath.setScale(trackLength);

        int prevAngle = 0;
        int[] prevPt = splinePath.pointAt(0);
        int trackByte = 0;

        // Barrier runs take barrierPercent of the lap. 20 percent gives barrierZone 120 and openZone
        // 480. Each run is 5 + nextInt(60) segments long and comes after a gap of up to openZone.
        int barrierZone = barrierPercent * (trackLength / 100);
        int openZone = trackLength - barrierZone;
        int nextGap = 1 + engine.nextInt(openZone);
        int nextRun = 5 + engine.nextInt(barrierPercent * trackLength / 100 >> 1);
        // Mode 3 marks barrier runs; the pit sequence switches it to 6.
        int mode = 3;
        int lastLeft = -1;
        int lastRight = -1;
        // runsLeft and gapsLeft are the segments still to hand out to runs and gaps.
        int runsLeft = barrierZone - nextRun;
        int gapsLeft = openZone - nextGap;

        // Mirroring reflects the pit entry.
        if (mirrored) {
            pitEntry = trackLength - pitEntry;
        }

        // The loop runs past the lap end when the 72-segment pit sequence plus margin would not
        // fit. Indices wrap, so the first segments are written again. pitEntry 560 gives limit
        // 632, and segments 0..31 are rewritten.
        int limit = trackLength;
        if (pitEntry + 48 + 4 + 20 > trackLength) {
            limit = pitEntry + 48 + 4 + 20;
        }

        for (int iterCount = 0; iterCount < limit; iterCount++) {
            // The modulo keeps writes inside the lap when limit passes trackLength.
            int idx = iterCount % trackLength;
            int[] prev = prevPt;
            // Heading comes from the change between successive spline points; iteration 0 compares
            // point 0 with itself and yields 0.
            int dx = (prevPt = splinePath.pointAt(idx))[0] - prev[0];
            int dy = prevPt[1] - prev[1];

            int absX = dx < 0 ? (dx == Integer.MIN_VALUE ? Integer.MAX_VALUE : -dx) : dx;
            int absY = dy < 0 ? (dy == Integer.MIN_VALUE ? Integer.MAX_VALUE : -dy) : dy;
            int curAbsX = absX;

            // halve both deltas until they fit in 9 bits, then approximate the heading in degrees
            while (true) {
                int curAbsY = absY;
                if ((curAbsX | 511) == 511 && (curAbsY | 511) == 511) {
                    int sx = dx < 0 ? -curAbsX : curAbsX;
                    int sy = dy < 0 ? -curAbsY : curAbsY;
                    int angleRaw;
                    if (sx == 0) {
                        angleRaw = sy > 0 ? 90 : (sy == 0 ? 0 : -90);
                    } else if (curAbsY < curAbsX) {
                        // Shallow case: the angle is about 401xy / (7x² + 2y²) degrees, moved into
                        // the left half-plane by ±180 when x is negative.
                        int quot = sx * 7 * sx + (sy * sy << 1);
                        angleRaw = sx < 0 ? (sy < 0 ? (sx * 401 * sy - quot * 180) / quot : (sx * 401 * sy + quot * 180) / quot) : sx * 401 * sy / quot;
                    } else {
                        // Steep case: 90 minus the same ratio with the axes swapped; dx = dy = 100
                        // gives (90 * 90000 - 4010000) / 90000 = 45.
                        int quot = sy * 7 * sy + (sx * sx << 1);
                        angleRaw = sy < 0 ? (quot * -90 - sx * 401 * sy) / quot : (quot * 90 - sx * 401 * sy) / quot;
                    }

                    int angleStep;
                    // Iteration 1 holds the first real heading and only sets the baseline.
                    if (iterCount == 1) {
                        prevAngle = angleRaw;
                        angleStep = 0;
                    } else {
                        angleStep = angleRaw - prevAngle;
                        prevAngle = angleRaw;
                    }

                    // Wraps the change into -180 to 180, so a heading that crosses ±180 still
                    // gives a small step.
                    if (angleStep < -180) {
                        angleStep += 360;
                    }
                    if (angleStep > 180) {
                        angleStep -= 360;
                    }

                    // The raw step is stored now; the curve bytes are smoothed after the loop.
                    trackData[trackByte] = (byte) angleStep;
                    trackData[trackByte + 1] = 0;
                    // Bytes 2 to 4 alternate 0 and 1 by segment: sheet bank, ground colour index
                    // and byte 4.
                    trackData[trackByte + 2] = (byte) (idx & 1);
                    trackData[trackByte + 3] = (byte) (idx & 1);
                    trackData[trackByte + 4] = (byte) (idx & 1);

                    // At the pit entry the counters switch to the 72-segment sequence (mode 6). Types
                    // run: 7, then 6 for nine segments, then 10. Bay groups follow until nextRun
                    // 11, then 11 at nextRun 10, then 6 again, and 8 on the last segment.
                    if (iterCount == pitEntry) {
                        runsLeft = barrierPercent * (trackLength / 100);
                        gapsLeft = trackLength - runsLeft;
                        nextGap = 1;
                        nextRun = 72;
                        mode = 6;
                    }

                    int type = -1;
                    // nextGap counts down the gap before a run; once it is 0 or less, nextRun
                    // counts down the run itself.
                    if (--nextGap <= 0) {
                        if (--nextRun >= 0) {
                            // A run's first segment, where nextGap is exactly 0, is a post in
                            // barrier mode and the lane entry (7) in pit mode; later segments fall
                            // through to the mode value.
                            if (nextGap == 0 && (mode == 1 || mode == 3 || mode == 6)) {
                                if (mode == 6) {
                                    type = 7;
                                } else if (mode == 3) {
                                    type = 4;
                                } else {
                                    type = 0;
                                }
                            } else if (mode == 6 && nextGap == -10) {
                                type = 10;
                            } else if (mode == 6 && nextRun == 10) {
                                type = 11;
                            } else if (mode == 6 && nextRun > 10 && nextGap < -10) {
                                // Between the lanes the pit holds 50 segments, tail 1 to 50: each
                                // tail that is a multiple of 4 is a separator, type 9, and the
                                // three before it form bay tail / 4, type 12 plus that bay; bay 6
                                // (tail 25 to 27) is type 25.
                                int tail;
                                int tailMod;
                                if ((tailMod = (tail = -nextGap - 10) % 4) > 0 && tail >= 0) {
                                    int bendIndex = tail / 4;
                                    if (6 == bendIndex) {
                                        type = 25;
                                    } else {
                                        // Bays after the player's team plus one shift down by one:
                                        // with the player in team 2, bays 0 to 3 give 12 to 15,
                                        // bay 4 gives 15 again, bay 5 gives 16 and bay 7 gives 18.
                                        if ((racerSlots[playerIndex] >> 1) + 1 < bendIndex) {
                                            bendIndex--;
                                        }
                                        type = bendIndex + 12;
                                    }
                                } else {
                                    type = 9;
                                }
                            } else if (mode == 6 && nextRun == 0) {
                                type = 8;
                            } else {
                                type = mode;
                            }

                            // Typed segments flip their ground colour index against the plain
                            // alternating pattern.
                            if (type != -1) {
                                if (trackData[trackByte + 3] == 0) {
                                    trackData[trackByte + 3] = 1;
                                } else {
                                    trackData[trackByte + 3] = 0;
                                }
                            }
                        } else if (runsLeft > 0) {
                            // After a run, a new gap of 10 + nextInt(gapsLeft) and a new run
                            // follow while the barrier budget lasts.
                            nextGap = 10 + engine.nextInt(gapsLeft);
                            nextRun = 5 + engine.nextInt(barrierPercent * trackLength / 100 >> 1);
                            mode = 3;
                            runsLeft -= nextRun;
                            gapsLeft -= nextGap;
                        }
                    }

                    trackData[trackByte + 5] = (byte) type;
                    // About 70 in 256 plain segments on every fourth index get a left prop frame 0
                    // to 4, moved to the next frame (wrapping to 0) if it repeats the last left
                    // one.
                    if (engine.nextInt(256) < 70 && type == -1 && idx % 4 == 0) {
                        int slot;
                        if ((slot = engine.nextInt(5)) == lastLeft && ++slot >= 5) {
                            slot = 0;
                        }
                        trackData[trackByte + 6] = (byte) slot;
                        lastLeft = slot;
                    } else {
                        trackData[trackByte + 6] = -1;
                    }

                    // The right side does the same on every fifth index.
                    if (engine.nextInt(256) < 70 && type == -1 && idx % 5 == 0) {
                        int slot;
                        if ((slot = engine.nextInt(5)) == lastRight && ++slot >= 5) {
                            slot = 0;
                        }
                        trackData[trackByte + 7] = (byte) slot;
                        lastRight = slot;
                    } else {
                        trackData[trackByte + 7] = -1;
                    }

                    trackData[trackByte + 8] = -1;
                    trackData[trackByte + 11] = -1;

                    // About 30 in 100 plain segments, other than the one written at iteration 1,
                    // set byte 12.
                    if (engine.nextInt(100) < 30 && iterCount != 1 && type == -1) {
                        trackData[trackByte + 12] = 1;
                    } else {
                        trackData[trackByte + 12] = 0;
                    }

                    // The write offset wraps with the segment index, so an overrun rewrites the
                    // lap start.
                    trackByte += 13;
                    trackByte %= trackLength * 13;
                    break;
                }

                // An odd magnitude is raised by 2 before halving: 513 becomes 257.
                if ((curAbsX & 1) == 1) {
                    curAbsX += 2;
                }
                curAbsX >>= 1;
                if ((curAbsY & 1) == 1) {
                    curAbsY += 2;
                }
                absY = curAbsY >> 1;
            }
        }

        int rowOffset = 0;

        for (int colIdx = 0; colIdx < trackLength; colIdx++) {
            int sampleIdx = rowOffset;
            if (rowOffset >= trackData.length) {
                sampleIdx -= trackData.length;
            }

            // Using the raw curve bytes, from segment 4 on, a plain segment whose two predecessors
            // curve above 0 and which itself curves above 4 gets left prop frame 5; the negative
            // case puts frame 5 on the right.
            if (sampleIdx > 39 && trackData[rowOffset + 5] == -1) {
                if (trackData[sampleIdx - 26] > 0 && trackData[sampleIdx - 13] > 0 && trackData[sampleIdx] > 4) {
                    trackData[rowOffset + 6] = 5;
                }
                if (trackData[sampleIdx - 13] < 0 && trackData[sampleIdx - 26] < 0 && trackData[sampleIdx] < -4) {
                    trackData[rowOffset + 7] = 5;
                }
            }
            rowOffset += 13;
        }
        int wrapLen = 13 * trackLength;
        // Three smoothing passes over the curve bytes, wrapping at the lap ends: each becomes (3 *
        // itself + previous + next) / 5, with the previous value taken before it was smoothed, so
        // 0, 10, 0 becomes 2, 6, 2 in one pass.
        for (int pass = 0; pass < 3; pass++) {
            int off = 0;
            byte prevVal = trackData[wrapLen - 13];
            for (int col = 0; col < trackLength; col++) {
                byte curVal = trackData[off];
                int nextOff;
                if ((nextOff = off + 13) >= wrapLen) {
                    nextOff -= wrapLen;
                }
                int sumVal;
                int avg = (sumVal = curVal * 3 + prevVal + trackData[nextOff]) / 5;
                trackData[off] = (byte) avg;
                prevVal = curVal;
                off += 13;
            }
        }

        // curveSum totals the smoothed curve of the lap, negated.
        int idx = 0;
        curveSum = 0;
        for (int col = 0; col < trackLength; col++) {
            if (track == 15) {
                if (trackData[idx] < 0) {
                    curveSum -= trackData[idx] << 1;
                } else {
                    curveSum -= trackData[idx];
                }
            } else {
                curveSum -= trackData[idx];
            }
            idx += 13;
        }
    }

    /**
     * Paints one bank of ground sheets from a GN1_ file: a fog colour per sheet row, a noisy
     * colour row across the sheet, and eight slice images in which that row is drawn narrower and
     * blurrier line by line toward the top. An index outside 0 to bankCount - 1 does nothing.
     */
    private void buildSheet(String prefix, int sheetIndex) {
        int[] rowColors = new int[sheetWidth];
        int[] rowRed = new int[sheetWidth];
        int[] rowGreen = new int[sheetWidth];
        int[] rowBlue = new int[sheetWidth];
        int[] blurRed = new int[sheetWidth];
        int[] blurGreen = new int[sheetWidth];
        int[] blurBlue = new int[sheetWidth];
        int bank = sheetIndex;
        if (sheetIndex >= 0 && bank < bankCount) {
            String name = prefix + Integer.toString(bank);
            DataReader reader;
            // File layout: background colour, four gradient colours, two split percentages, base
            // red, green and blue, a noise range, then optional colour bands.
            int background = (reader = engine.openReader(name)).readValue();
            int color0 = reader.readValue();
            int color1 = reader.readValue();
            int color2 = reader.readValue();
            int color3 = reader.readValue();
            // split1 counts from the top and split2 from the bottom: with 704 rows, 25 and 10
            // percent give 176 and 634.
            int split1 = sheetRows * reader.readByte() / 100;
            int split2 = sheetRows - sheetRows * reader.readByte() / 100;
            fillGradient(palettes[bank], 0, split1, color0, color1);
            fillGradient(palettes[bank], split1, split2, color1, color2);
            fillGradient(palettes[bank], split2, sheetRows, color2, color3);
            int baseRed = reader.readCount();
            int baseGreen = reader.readCount();
            int baseBlue = reader.readCount();
            int noise = reader.readCount();
            int[] fogAlpha = new int[sheetRows];
            int[] fogRed = new int[sheetRows];
            int[] fogGreen = new int[sheetRows];
            int[] fogBlue = new int[sheetRows];
            for (int row = 0; row < sheetRows; row++) {
                int color = palettes[bank][row];
                fogAlpha[row] = color >>> 24;
                fogRed[row] = color >> 16 & 255;
                fogGreen[row] = color >> 8 & 255;
                fogBlue[row] = color & 255;
            }
            int halfRows = sheetRows >> 1;
            int sliceRows;
            // Each slice is half of an eighth of the rows tall: 704 rows give 44.
            int sliceHeight = (sliceRows = sheetRows / 8) >> 1;
            int usableWidth = sheetWidth;
            int extra;
            // Any width beyond sheetRows goes to every slice as extra; slice k is (k + 1) *
            // widthStep + extra wide, so 88, 176 and so on up to 704 for a 704 by 704 sheet.
            if ((extra = sheetWidth - sheetRows) > 0) {
                usableWidth -= extra;
            } else {
                extra = 0;
            }
            int widthStep;
            int sliceWidth = (widthStep = usableWidth / 8) + extra;
            for (int slice = 0; slice < 8; slice++) {
                int height = sliceHeight;
                int width = sliceWidth;
                Image image = Image.createImage(sliceWidth, height);
                sheetImages[bank][slice] = image;
                Graphics graphics;
                (graphics = image.getGraphics()).setClip(0, 0, image.getWidth(), image.getHeight());
                graphics.setColor(background);
                graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                sliceWidth += widthStep;
            }
            int previous = 0;
            // Builds the base colour row from 100 noisy samples, each base plus nextInt(noise)
            // clamped to 0 to 255, blended linearly from one sample to the next.
            for (int step = 0; step < 100; step++) {
                int shade = engine.nextInt(noise);
                int red = baseRed + shade;
                int green = baseGreen + shade;
                int blue = baseBlue + shade;
                if (red < 0) {
                    red = 0;
                }
                if (green < 0) {
                    green = 0;
                }
                if (blue < 0) {
                    blue = 0;
                }
                if (red > 255) {
                    red = 255;
                }
                if (green > 255) {
                    green = 255;
                }
                if (blue > 255) {
                    blue = 255;
                }
                int color = red << 16 | green << 8 | blue;
                // The first sample blends from itself, giving a flat start.
                if (step == 0) {
                    previous = color;
                }
                fillGradient(rowColors, step * sheetWidth / 100, (step + 1) * sheetWidth / 100, previous, color);
                previous = color;
            }
            // Optional bands: records of from and to percentages and two colours, read until a -1
            // byte or the end of the data, painted over the noisy row.
            while (true) {
                int position = reader.position;
                byte from;
                if (position >= reader.limit || (from = reader.readByte()) == -1) {
                    break;
                }
                byte to = reader.readByte();
                fillGradient(rowColors, from * sheetWidth / 100, to * sheetWidth / 100, reader.readValue(), reader.readValue());
            }
            for (int col = 0; col < sheetWidth; col++) {
                int color = rowColors[col];
                rowRed[col] = color >> 16 & 255;
                rowGreen[col] = color >> 8 & 255;
                rowBlue[col] = color & 255;
            }
            int rowWidth = sheetWidth;
            int maxIndex = sheetWidth - 1;
            int blurEvery;
            // Blurs every halfRows / 12 rows; the counter starts full, so the first row drawn is
            // blurred.
            int blurCounter = blurEvery = halfRows / 12;
            int currentSlice = 7;
            int sliceTop = sliceHeight * 7;
            Graphics graphics = sheetImages[bank][7].getGraphics();
            // From the middle row upward each row is 2 pixels narrower: row halfRows - 1 is
            // sheetWidth wide and row r is stripMargin + 2 + 2r wide.
            int row = halfRows - 1;
            for (; row >= 0 && rowWidth > 1; rowWidth -= 2, row--) {
                int slice;
                // Moves to the slice that holds this row when row crosses a slice boundary.
                if ((slice = row / sliceHeight) != currentSlice) {
                    currentSlice = slice;
                    sliceTop = sliceHeight * currentSlice;
                    graphics = sheetImages[bank][currentSlice].getGraphics();
                }
                if (++blurCounter >= blurEvery) {
                    blurCounter = 0;
                    // Two-tap blur through temporaries that keeps the end pixels; repeated blurs
                    // soften the rows drawn higher up.
                    for (int col = 1; col < sheetWidth - 1; col++) {
                        blurRed[col] = rowRed[col - 1] + rowRed[col + 1] >> 1;
                        blurGreen[col] = rowGreen[col - 1] + rowGreen[col + 1] >> 1;
                        blurBlue[col] = rowBlue[col - 1] + rowBlue[col + 1] >> 1;
                    }
                    for (int col = 1; col < sheetWidth - 1; col++) {
                        rowRed[col] = blurRed[col];
                        rowGreen[col] = blurGreen[col];
                        rowBlue[col] = blurBlue[col];
                    }
                }
                int sample = 0;
                // 16.16 step that stretches the whole colour row over rowWidth pixels.
                int sampleStep = (sheetWidth << 16) / (rowWidth - 1);
                int fogRow;
                // The palette has twice as many rows as are painted, so painted row r takes fog
                // row 2r.
                if ((fogRow = row << 1) < 0) {
                    fogRow = 0;
                }
                if (fogRow >= fogAlpha.length) {
                    fogRow = fogAlpha.length - 1;
                }
                int alpha = fogAlpha[fogRow];
                int fogR = fogRed[fogRow];
                int fogG = fogGreen[fogRow];
                int fogB = fogBlue[fogRow];
                for (int x = 0; x < rowWidth; x++) {
                    int index;
                    if ((index = sample >> 16) < 0) {
                        index = 0;
                    }
                    if (index > maxIndex) {
                        index = maxIndex;
                    }
                    int baseR = rowRed[index];
                    int baseG = rowGreen[index];
                    int baseB = rowBlue[index];
                    // Blends toward the fog colour by alpha / 256.
                    int red = baseR + ((fogR - baseR) * alpha >> 8);
                    int green = baseG + ((fogG - baseG) * alpha >> 8);
                    int blue = baseB + ((fogB - baseB) * alpha >> 8);
                    if (red < 0) {
                        red = 0;
                    }
                    if (green < 0) {
                        green = 0;
                    }
                    if (blue < 0) {
                        blue = 0;
                    }
                    if (red > 255) {
                        red = 255;
                    }
                    if (green > 255) {
                        green = 255;
                    }
                    if (blue > 255) {
                        blue = 255;
                    }
                    graphics.setColor(red << 16 | green << 8 | blue);
                    graphics.fillRect(x, row - sliceTop, 1, 1);
                    sample += sampleStep;
                }
            }
            return;
        }
    }

    /**
     * Fills colors[from] to colors[to - 1] with a linear ARGB blend, 8.8 fixed point per channel.
     * Steps truncate and index to is not written, so the last entry stops short of colorTo: red 0
     * to 255 over 10 entries steps by 6528 and ends at 229. Indices outside the array are skipped
     * but still advance the blend.
     */
    private static void fillGradient(int[] colors, int from, int to, int colorFrom, int colorTo) {
        // The alpha byte is moved to bits 8 to 15, the same 8.8 form as the other channels.
        int alpha = (colorFrom & -16777216) >> 16 & 65280;
        int red = (colorFrom & 16711680) >> 8;
        int green = colorFrom & 65280;
        int blue = (colorFrom & 255) << 8;
        int alphaEnd = (colorTo & -16777216) >> 16 & 65280;
        int redEnd = (colorTo & 16711680) >> 8;
        int greenEnd = colorTo & 65280;
        int blueEnd = (colorTo & 255) << 8;
        int alphaDiff = alphaEnd - alpha;
        int redDiff = redEnd - red;
        int greenDiff = greenEnd - green;
        int blueDiff = blueEnd - blue;
        int span = to - from;
        int alphaStep = alphaDiff / span;
        int redStep = redDiff / span;
        int greenStep = greenDiff / span;
        int blueStep = blueDiff / span;
        for (; from < to; from++) {
            int highBits = (alpha >> 8 & 255) << 24 | (red >> 8 & 255) << 16 | (green >> 8 & 255) << 8;
            int argb = highBits | blue >> 8 & 255;
            if (from >= 0 && from < colors.length) {
                colors[from] = argb;
            }
            alpha += alphaStep;
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    /**
     * Advances one axis of a racer's state array by one tick and stores the new position in
     * state[0]. Axis 0 moves along the lap and returns true when the position passes limit, the
     * lap span, after wrapping it; axis 1 moves sideways with drift added and returns true once
     * past ±limit, the road half-width; axis 2 follows the lift arc and returns false.
     */
    private boolean stepAxis(int[] state, int axis, boolean accelerate, boolean brake, boolean coast, int limit,
            int drift, int spare, int racer, boolean tight) {
        int value = state[5];
        boolean wrapped = false;
        if (axis == 0) {
            int speed;
            if (accelerate) {
                // Acceleration is cut by conditionPenalty(2) percent in 10-bit fixed point. 160
                // cut by 15 percent gives (163840 / 100) * 85 >> 10 = 135. For the first 150 frames
                // every racer accelerates at launchAccel instead.
                int gripPercent = 100 - conditionPenalty(racer, 2);
                if (this.frameCount < 150) {
                    speed = value + ((this.launchAccel << 10) / 100 * gripPercent >> 10);
                } else {
                    speed = value + ((state[1] << 10) / 100 * gripPercent >> 10);
                }
                // Top speed is cut by conditionPenalty(1) percent.
                int capPercent = 100 - conditionPenalty(racer, 1);
                // The cap is state[3] / 100 * percent: a top speed of 5376 with 10 percent off
                // gives 53 * 90 = 4770.
                int cap = state[3] / 100 * capPercent;
                if (speed > cap) {
                    speed = cap;
                }
            } else {
                if (!brake) {
                    // Without throttle the speed falls by state[2], or three times that when
                    // braking, and never below 0.
                    speed = value - state[2];
                } else {
                    speed = value - state[2] * 3;
                }
                if (speed < 0) {
                    speed = 0;
                }
            }
            state[5] = speed;
            // The position wraps by subtracting limit once, so at most one crossing counts per
            // call.
            if ((value = speed + state[0]) >= limit) {
                wrapped = true;
                value -= limit;
            }
        } else if (axis == 1) {
            // accelerate raises the rate (toward the screen's left) and brake lowers it, each
            // capped at ±state[3]; with neither, the rate decays toward 0 by state[2].
            if (accelerate) {
                value += state[1];
                int max = state[3];
                if (value > max) {
                    value = max;
                }
            } else if (brake) {
                value -= state[1];
                int min = -state[3];
                if (value < min) {
                    value = min;
                }
            } else if (value > 0) {
                if ((value -= state[2]) < 0) {
                    value = 0;
                }
            } else if (value < 0 && (value += state[2]) > 0) {
                value = 0;
            }
            state[5] = value;
            int position;
            // Drift is added to the position, which is not wrapped but clamped to at most 2 *
            // limit and at least -2 * limit, or -4 * limit when tight on pit segments, so with
            // limit 1024 a pit car may reach -4096.
            if ((value = (position = value + state[0]) + drift) >= limit) {
                wrapped = true;
            }
            if (value <= -limit) {
                wrapped = true;
            }
            if (value >= limit << 1) {
                value = limit << 1;
            }
            if (tight) {
                if (value <= -(limit << 2)) {
                    value = -(limit << 2);
                }
            } else if (value <= -(limit << 1)) {
                value = -(limit << 1);
            }
        } else if (axis == 2) {
            // Starting a lift sets the phase to twice state[1] and takes the new rate and height
            // from drift and limit; otherwise the phase advances by state[1]. The lift is
            // sine(phase >> 8) * state[2] >> 7 until 46080, 180 degrees, and then 0.
            int phase;
            if (accelerate) {
                phase = state[1] << 1;
                state[1] = drift;
                state[2] = limit;
            } else {
                phase = value + state[1];
            }
            state[5] = phase;
            if (phase < 46080) {
                value = GameEngine.sin(phase >> 8) * state[2] >> 7;
            } else {
                value = 0;
            }
        }
        state[0] = value;
        return wrapped;
    }

    /**
     * Looks up a value by kind code; kinds 31 and 33 clear their flags and 34 may clear
     * stoppedInBox. index names a racer for the per-racer kinds, and unknown kinds give 0.
     */
    public final int queryState(int kind, int index) {
        int result = 0;
        if (kind == 0) {
            result = this.playerIndex;
        }
        if (kind == 1) {
            result = this.racerLapNo[index];
        }
        if (kind == 2) {
            result = this.racerPlace[index];
        }
        if (kind == 3) {
            // Speed divided by 32: 5376 reads as 168.
            result = this.racerMotion[index][5] >> 5;
        }
        if (kind == 24) {
            result = this.racerMotion[index][3] >> 5;
        }
        if (kind == 4) {
            result = this.racerPenalty[index];
        }
        if (kind == 6) {
            result = this.racerHealth[index];
        }
        if (kind == 22) {
            int fromRed = 255 & this.trackInfo[6] >> 16;
            int fromGreen = 255 & this.trackInfo[6] >> 8;
            int fromBlue = 255 & this.trackInfo[6];
            int toRed = 255 & this.trackInfo[7] >> 16;
            int toGreen = 255 & this.trackInfo[7] >> 8;
            int toBlue = 255 & this.trackInfo[7];
            // Mixes by rainLevel / 200: at 100, red 0 and 200 give 100.
            result = (255 & fromRed + (toRed - fromRed) * this.rainLevel / 200) << 16 | (255 & fromGreen + (toGreen - fromGreen) * this.rainLevel / 200) << 8 | 255 & fromBlue + (toBlue - fromBlue) * this.rainLevel / 200;
        }
        if (kind == 25) {
            result = 0;
            // Stamina band: 3 below 10, 2 below 40, 1 below 70, else 0; kind 26 does the same for
            // health.
            if (this.racerStamina[index] < 10) {
                result = 3;
            } else if (this.racerStamina[index] < 40) {
                result = 2;
            } else if (this.racerStamina[index] < 70) {
                result = 1;
            }
        }
        if (kind == 26) {
            result = 0;
            if (this.racerHealth[index] < 10) {
                result = 3;
            } else if (this.racerHealth[index] < 40) {
                result = 2;
            } else if (this.racerHealth[index] < 70) {
                result = 1;
            }
        }
        if (kind == 27) {
            result = this.penaltyLeft >= 0 ? 1 : 0;
        }
        if (kind == 23) {
            if (this.weatherSchedule[this.weatherStage] == 0) {
                result = 0;
            } else {
                result = 1;
            }
        }
        if (kind == 20) {
            result = this.racerCount;
        }
        if (kind == 28) {
            result = this.bestMinutes;
        }
        if (kind == 29) {
            result = this.bestSeconds;
        }
        if (kind == 30) {
            result = this.bestCentis;
        }
        if (kind == 31) {
            result = this.playerHit ? 1 : 0;
            this.playerHit = false;
        }
        if (kind == 32) {
            // 1 while the player is further from the centre than 1024 plus cameraBias.
            if (Math.abs(this.racerPhysics[this.playerIndex][0]) > 1024 + this.cameraBias) {
                result = 1;
            } else {
                result = 0;
            }
        }
        if (kind == 33) {
            result = this.placeGained ? 1 : 0;
            this.placeGained = false;
        }
        // 1 while the player is on a pit segment (type 6 or more) and not yet stopped on type 25.
        // Off the pit segments it clears stoppedInBox.
        if (kind == 34) {
            if (this.trackData[this.racerTrackPos[index] + 5] >= 6) {
                if (!this.stoppedInBox) {
                    result = 1;
                } else {
                    result = 0;
                }
            } else {
                result = 0;
                this.stoppedInBox = false;
            }
        }
        if (kind == 35) {
            result = this.racerState[index];
        }
        return result;
    }

    /**
     * Percentage cut, at most 100, from stamina, health, tyres against the stage and morale: mode
     * 0 cuts cornering grip, mode 1 top speed and mode 2 acceleration. Low morale subtracts from
     * the sum, so the result can fall below 0 and the percentage callers apply can rise above 100;
     * only the upper bound is clamped.
     */
    private int conditionPenalty(int racer, int mode) {
        int weight = 0;
        if (mode == 0) {
            if (this.racerStamina[racer] < 10) {
                weight = 30;
            } else if (this.racerStamina[racer] < 40) {
                weight = 15;
            } else if (this.racerStamina[racer] < 70) {
                weight = 1;
            }
            if (this.racerHealth[racer] < 10) {
                weight += 30;
            } else if (this.racerHealth[racer] < 40) {
                weight += 20;
            } else if (this.racerHealth[racer] < 70) {
                weight += 5;
            }
            // A racer whose tyres disagree with the stage adds to the penalty until
            // resetRacer changes them.
            if (!this.racerWetTyres[racer] && this.weatherSchedule[this.weatherStage] == 2) {
                weight += 40;
            }
            // Morale 60 takes off (100 - 60) / 20 = 2.
            weight -= (100 - this.racerMorale[racer]) / 20;
        } else if (mode == 1) {
            if (this.racerStamina[racer] < 10) {
                // An AI racer nearly out of stamina loses 40 percent of top speed, the player 15.
                if (racer != this.playerIndex) {
                    weight = 40;
                } else {
                    weight = 15;
                }
            } else if (this.racerStamina[racer] < 40) {
                weight = 7;
            } else if (this.racerStamina[racer] < 70) {
                weight = 2;
            }
            weight -= (100 - this.racerMorale[racer]) / 10;
            if (this.racerHealth[racer] < 10) {
                weight += 30;
            } else if (this.racerHealth[racer] < 40) {
                weight += 15;
            } else if (this.racerHealth[racer] < 70) {
                weight += 5;
            }
            if (!this.racerWetTyres[racer]) {
                if (this.weatherSchedule[this.weatherStage] == 2) {
                    weight += 10;
                }
            } else if (this.weatherSchedule[this.weatherStage] == 0) {
                weight += 10;
            }
            // While a penalty runs, no racer's top speed is cut here.
            if (this.penaltyLeft >= 0) {
                weight = 0;
            }
        } else if (mode == 2) {
            if (this.racerStamina[racer] < 10) {
                weight = 30;
            } else if (this.racerStamina[racer] < 40) {
                weight = 15;
            } else if (this.racerStamina[racer] < 70) {
                weight = 5;
            }
            weight -= (100 - this.racerMorale[racer]) / 10;
            if (this.racerHealth[racer] < 10) {
                weight += 30;
            } else if (this.racerHealth[racer] < 40) {
                weight += 15;
            } else if (this.racerHealth[racer] < 70) {
                weight += 5;
            }
            if (!this.racerWetTyres[racer]) {
                if (this.weatherSchedule[this.weatherStage] == 2) {
                    weight += 10;
                }
            } else if (this.weatherSchedule[this.weatherStage] == 0) {
                weight += 15;
            }
        }
        if (weight > 100) {
            weight = 100;
        }
        return weight;
    }

    /**
     * Restores stamina and health and fits the tyres for the current stage: dry ones in stages 0
     * and 3, wet ones in stages 1 and 2.
     */
    public final void resetRacer(int racer) {
        this.racerStamina[racer] = 100;
        this.racerHealth[racer] = 100;
        if (this.racerWetTyres[racer]) {
            if (this.weatherSchedule[this.weatherStage] == 0 || this.weatherSchedule[this.weatherStage] == 3) {
                this.racerWetTyres[racer] = false;
                return;
            }
        } else if (this.weatherSchedule[this.weatherStage] == 2 || this.weatherSchedule[this.weatherStage] == 1) {
            this.racerWetTyres[racer] = true;
        }
    }

    /**
     * Applies the magnitude of amount as damage; a positive amount also starts the 60-tick
     * cooldown, a negative one does not, and 0 does nothing. Reaching 0 health eliminates the
     * racer (state 1) and returns true; for the player it also restarts frameCount, which the
     * 200-frame end check in updateRacers reads. Three hits of 34 take 100 to -2 and eliminate.
     */
    private boolean damageRacer(int racer, int amount) {
        if (amount > 0) {
            this.racerCooldown[racer] = 60;
        }
        if (amount < 0) {
            amount = -amount;
        }
        if (amount == 0) {
            return false;
        }
        if (this.racerHealth[racer] > 100) {
            this.racerHealth[racer] = 100;
        }
        this.racerHealth[racer] -= amount;
        if (this.racerHealth[racer] > 100) {
            this.racerHealth[racer] = 100;
            return false;
        }
        if (this.racerHealth[racer] <= 0) {
            this.racerHealth[racer] = 0;
            this.activeRacers--;
            this.racerState[racer] = 1;
            if (racer == this.playerIndex) {
                this.frameCount = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * One simulation step for every racer: choose inputs (keys for the player, pit logic or the AI
     * otherwise, none when frozen), apply the rules for eliminated and finished cars, advance
     * along the lap, resolve overtakes, bumps and barrier hits, drain stamina and morale, drift
     * sideways on curves, then rank the field. range is the lateral half-width, 1024 plus
     * cameraBias, and trackSpan the lap length in 8.8 units.
     */
    private void updateRacers(int range, int trackSpan, boolean frozen) {
        for (int racer = 0; racer < this.racerCount; racer++) {
            // Racers with no health are skipped only once stopped or finished; in state 1 they
            // keep moving.
            if (this.racerHealth[racer] > 0 || this.racerState[racer] != 3 && this.racerState[racer] != 2) {
                if (this.racerCooldown[racer] >= 0) {
                    this.racerCooldown[racer]--;
                }
                boolean brake;
                boolean accelerate;
                boolean steerLeft;
                boolean steerRight;
                if (!frozen && this.racerState[racer] != 3 && this.racerState[racer] != 2) {
                    if (racer == this.playerIndex && (this.racerState[racer] != 1 || this.racerFinished[racer])) {
                        // 5 hundredths per update, so 20 updates advance the clock one second.
                        this.raceCentis += 5;
                        if (this.raceCentis >= 100) {
                            this.raceCentis = 0;
                            this.raceSeconds++;
                            if (this.raceSeconds >= 60) {
                                this.raceSeconds = 0;
                                this.raceMinutes++;
                            }
                        }
                        // The player accelerates unless braking, and an active penalty ignores the
                        // brake.
                        brake = engine.brakeKey;
                        if (this.penaltyLeft >= 0) {
                            brake = false;
                        }
                        if (!brake) {
                            accelerate = true;
                        } else {
                            accelerate = false;
                        }
                        steerLeft = engine.leftKey;
                        steerRight = engine.rightKey;
                        // Steering above 90 percent of top speed scrubs speed to 14/16: at top
                        // speed 5376 the threshold is 537 * 9 = 4833, and 5000 drops to 4375.
                        if ((steerLeft || steerRight) && this.racerMotion[racer][5] > this.racerMotion[racer][3] / 10 * 9) {
                            this.racerMotion[racer][5] = this.racerMotion[racer][5] * 14 >> 4;
                        }
                        if (this.racerState[racer] == 1 || this.racerMotion[racer][5] <= 0) {
                            steerLeft = false;
                            steerRight = false;
                        }
                        // Phase 5, the box stop, freezes every input.
                        if (engine.session.phase == 5) {
                            steerLeft = false;
                            steerRight = false;
                            accelerate = false;
                            brake = false;
                        }
                    } else {
                        // AI pit decision, made when a pit segment lies 60 segments (780 = 60 *
                        // 13) ahead and laps remain. Late-pitting racers pit below 40 stamina or
                        // health and the others below 70. Any racer also pits when its tyres
                        // disagree with the stage. teamInPit allows one racer per team at a
                        // time.
                        int aheadPos;
                        // Wraps to segment 0 when the look-ahead passes the lap end.
                        if ((aheadPos = this.racerTrackPos[racer] + 780) >= this.trackData.length) {
                            aheadPos = 0;
                        }
                        byte aheadType;
                        if ((aheadType = this.trackData[aheadPos + 5]) >= 6 && this.racerLapNo[racer] <= this.totalLaps) {
                            int needsPit = 0;
                            if (this.racerPitsLate[racer]) {
                                if (this.racerStamina[racer] < 40 || this.racerHealth[racer] < 40) {
                                    needsPit = 1;
                                }
                            } else if (this.racerStamina[racer] < 70 || this.racerHealth[racer] < 70) {
                                needsPit = 1;
                            }
                            // The decision is taken only outside the pit segments and while the
                            // team's other car is not pitting.
                            if ((needsPit != 0 || (this.racerWetTyres[racer] && this.weatherSchedule[this.weatherStage] == 0) || (!this.racerWetTyres[racer] && this.weatherSchedule[this.weatherStage] == 2)) && this.trackData[this.racerTrackPos[racer] + 5] < 6 && !this.teamInPit[this.racerSlots[racer] >> 1]) {
                                this.racerPitting[racer] = true;
                                this.teamInPit[this.racerSlots[racer] >> 1] = true;
                                // Flips so the next stop uses the other threshold.
                                this.racerPitsLate[racer] = !this.racerPitsLate[racer];
                                // The stop lasts 351 ticks: racerPitTimer counts 350 down to -1
                                // while the car sits in its bay.
                                this.racerPitTimer[racer] = 350;
                            }
                        }
                        if (this.racerPitting[racer] && this.racerState[racer] != 1) {
                            accelerate = true;
                            brake = false;
                            steerLeft = false;
                            steerRight = false;
                            // Look-ahead of 15, 2 and 4 segments for the bay and lane checks.
                            int farPos = this.racerTrackPos[racer] + 195;
                            int nearPos = this.racerTrackPos[racer] + 26;
                            int midPos = this.racerTrackPos[racer] + 52;
                            if (farPos >= this.trackData.length) {
                                farPos = 0;
                            }
                            if (nearPos >= this.trackData.length) {
                                nearPos = 0;
                            }
                            if (midPos >= this.trackData.length) {
                                midPos = 0;
                            }
                            byte farType = this.trackData[farPos + 5];
                            byte hereType = this.trackData[this.racerTrackPos[racer] + 5];
                            byte nearType = this.trackData[nearPos + 5];
                            byte midType = this.trackData[midPos + 5];
                            if (this.racerPitTimer[racer] >= 0) {
                                if (midType == 12 + (this.racerSlots[racer] >> 1) || hereType == 12 + (this.racerSlots[racer] >> 1) || nearType == 12 + (this.racerSlots[racer] >> 1) || farType >= 6 && 10 >= farType || hereType >= 6 && 10 >= hereType) {
                                    int lateral = this.racerPhysics[racer][0];
                                    int threshold;
                                    if (hereType == 12 + (this.racerSlots[racer] >> 1)) {
                                        // On its own bay the threshold is range << 3, 8192 for
                                        // range 1024 and beyond the -4096 clamp on pit segments,
                                        // so the test holds: the car is kept at speed 0, the stop
                                        // timer counts down and stamina, health and tyres are
                                        // restored each update.
                                        threshold = range << 3;
                                        brake = true;
                                        accelerate = false;
                                        if (lateral > -threshold) {
                                            this.racerMotion[racer][5] = 0;
                                            this.racerPitTimer[racer]--;
                                            resetRacer(racer);
                                        }
                                    } else if (hereType >= 6 && 10 >= hereType) {
                                        // In the lane (types 6 to 10) the car keeps its lateral
                                        // between -2048 and -2560 for range 1024; on approach the
                                        // target is -768 to -1280.
                                        threshold = range + (range >> 1) + (range >> 1);
                                    } else {
                                        threshold = range - (range >> 2);
                                    }
                                    if (lateral > -threshold) {
                                        steerRight = true;
                                    } else if (lateral < -(threshold + (range >> 1))) {
                                        steerLeft = true;
                                    }
                                }
                            } else if (hereType >= 9) {
                                int threshold = range + (range >> 1) + (range >> 2);
                                int lateral;
                                if ((lateral = this.racerPhysics[racer][0]) > -threshold) {
                                    steerRight = true;
                                } else if (lateral < -(threshold + (range >> 1))) {
                                    steerLeft = true;
                                }
                            } else if (hereType < 9 && hereType > 6) {
                                int lateral;
                                if ((lateral = this.racerPhysics[racer][0]) > range >> 1) {
                                    steerRight = true;
                                } else if (lateral < 0) {
                                    steerLeft = true;
                                }
                            } else {
                                this.racerPitting[racer] = false;
                                this.teamInPit[this.racerSlots[racer] >> 1] = false;
                            }
                        } else {
                            this.racerTurnTimer[racer]--;
                            if (this.racerTurnTimer[racer] < 0) {
                                int risk = this.racerRiskLevel[racer];
                                // Decision interval is 8 + (risk * -7 >> 8): risk 128 gives 4
                                // updates, risk 256 gives 1.
                                this.racerTurnTimer[racer] = 8 + (risk * -7 >> 8);
                                boolean throttle = true;
                                boolean wantLeft = false;
                                boolean wantRight = false;
                                byte curve = this.trackData[this.racerTrackPos[racer]];
                                int lateral = this.racerPhysics[racer][0];
                                if (this.racerOvertakeTimer[racer] >= 0) {
                                    this.racerOvertakeTimer[racer]--;
                                    // Overtake margin is (range >> 2) * risk >> 8, 256 for range
                                    // 1024 and risk 256.
                                    int margin = (range >> 2) * risk >> 8;
                                    if (!this.racerOvertakeLeft[racer]) {
                                        if (lateral > -margin) {
                                            wantRight = true;
                                        }
                                    } else if (lateral < margin) {
                                        wantLeft = true;
                                    }
                                    if (curve != 0) {
                                        // Lifts off above 50 percent of top speed on curves past
                                        // 35, 70 percent past 20 and 90 percent past 8.
                                        if (Math.abs(curve) > 35) {
                                            if (this.racerMotion[racer][5] > this.racerMotion[racer][3] * 5 / 10) {
                                                throttle = false;
                                            }
                                        } else if (Math.abs(curve) > 20) {
                                            if (this.racerMotion[racer][5] > this.racerMotion[racer][3] * 7 / 10) {
                                                throttle = false;
                                            }
                                        } else if (Math.abs(curve) > 8 && this.racerMotion[racer][5] > this.racerMotion[racer][3] * 9 / 10) {
                                            throttle = false;
                                        }
                                    }
                                } else if (curve != 0 && this.penaltyLeft <= 0) {
                                    int margin = (range >> 3) * risk >> 8;
                                    if (curve > 0) {
                                        if (lateral > -margin) {
                                            wantRight = true;
                                        }
                                    } else if (lateral < margin) {
                                        wantLeft = true;
                                    }
                                    if (Math.abs(curve) > 35) {
                                        if (this.racerMotion[racer][5] > this.racerMotion[racer][3] * 5 / 10) {
                                            throttle = false;
                                        }
                                    } else if (Math.abs(curve) > 20) {
                                        if (this.racerMotion[racer][5] > this.racerMotion[racer][3] * 7 / 10) {
                                            throttle = false;
                                        }
                                    } else if (Math.abs(curve) > 8 && this.racerMotion[racer][5] > this.racerMotion[racer][3] * 9 / 10) {
                                        throttle = false;
                                    }
                                } else {
                                    int recenter = 0;
                                    // On straights the car steers back toward the centre when its
                                    // lateral passes 11/16 of range (704) either way, or on a 4 in
                                    // 100 random draw.
                                    if (lateral > range * 11 >> 4) {
                                        recenter = 1;
                                    }
                                    if (lateral < -(range * 11) >> 4) {
                                        recenter = 1;
                                    }
                                    if (engine.nextInt(100) > 95) {
                                        recenter = 1;
                                    }
                                    if (recenter == 1) {
                                        if (lateral < 0) {
                                            wantLeft = true;
                                        } else {
                                            wantRight = true;
                                        }
                                    }
                                }
                                // No AI steering in the first 10 frames.
                                if (this.frameCount < 10) {
                                    wantLeft = false;
                                    wantRight = false;
                                }
                                if ((wantLeft || wantRight) && this.racerMotion[racer][5] > this.racerMotion[racer][3] / 10 * 9) {
                                    this.racerMotion[racer][5] = this.racerMotion[racer][5] * 14 >> 4;
                                }
                                this.racerAiThrottle[racer] = throttle;
                                this.racerAiBrake[racer] = false;
                                this.racerAiLeft[racer] = wantLeft;
                                this.racerAiRight[racer] = wantRight;
                            }
                            accelerate = this.racerAiThrottle[racer];
                            brake = this.racerAiBrake[racer];
                            steerLeft = this.racerAiLeft[racer];
                            steerRight = this.racerAiRight[racer];
                        }
                    }
                } else {
                    accelerate = false;
                    brake = false;
                    steerLeft = false;
                    steerRight = false;
                }
                boolean pressGas = false;
                boolean pressBrake = false;
                // Only racing cars use the chosen pedals; eliminated cars follow the rules below
                // and finished ones roll on without input.
                if (this.racerState[racer] == 0) {
                    if (accelerate) {
                        pressGas = true;
                    } else if (brake) {
                        pressBrake = true;
                    }
                } else if (this.racerState[racer] == 1) {
                    // An eliminated car that reaches a plain segment (type -1) is marked and
                    // steered off: even racers toward negative lateral, odd ones toward positive.
                    int offPit = 1;
                    if (this.trackData[this.racerTrackPos[racer] + 5] != -1) {
                        offPit = 0;
                    }
                    if (offPit != 0) {
                        this.racerFinished[racer] = true;
                    }
                    if (this.racerFinished[racer]) {
                        if ((racer & 1) == 0) {
                            steerRight = true;
                            steerLeft = false;
                        } else {
                            steerLeft = true;
                            steerRight = false;
                        }
                    }
                    // An eliminated player's race ends 200 frames after elimination even if the
                    // car is still rolling.
                    if (racer == this.playerIndex && this.frameCount > 200) {
                        engine.session.phase = 3;
                        engine.session.phaseTimer = 0;
                        this.racerState[racer] = 2;
                    }
                    // Beyond 1.25 ranges the out car brakes. Once stopped it enters state 2, and
                    // the player's car ends the race (phase 3).
                    if (Math.abs(this.racerPhysics[racer][0]) > range + (range >> 2)) {
                        pressGas = false;
                        pressBrake = true;
                        if (this.racerMotion[racer][5] == 0) {
                            this.racerState[racer] = 2;
                            if (racer == this.playerIndex) {
                                engine.session.phase = 3;
                                engine.session.phaseTimer = 0;
                            }
                        }
                    } else {
                        pressGas = true;
                        pressBrake = false;
                    }
                }
                // Top speed is reset from base each update; eliminated cars, and the player under
                // a penalty, are held to 4760.
                if (racer != this.playerIndex) {
                    int topSpeed = this.racerMotion[racer][4];
                    if (this.racerState[racer] == 1) {
                        topSpeed = 4760;
                    }
                    this.racerMotion[racer][3] = topSpeed;
                } else {
                    int topSpeed = this.racerMotion[racer][4];
                    if (this.penaltyLeft >= 0 || this.racerState[racer] == 1) {
                        topSpeed = 4760;
                    }
                    this.racerMotion[racer][3] = topSpeed;
                    // Only the player's tick advances the stage. Ramping stages last 250 ticks and
                    // move rainLevel one step per tick toward 200 (stage 1) or 0 (stage 3).
                    if (this.weatherSchedule[this.weatherStage] != 0 && this.weatherSchedule[this.weatherStage] != 2) {
                        if (this.weatherSchedule[this.weatherStage] == 1 || this.weatherSchedule[this.weatherStage] == 3) {
                            this.weatherTimer++;
                            if (this.weatherSchedule[this.weatherStage] == 1) {
                                if (this.rainLevel < 200) {
                                    this.rainLevel++;
                                }
                            } else if (this.rainLevel > 0) {
                                this.rainLevel--;
                            }
                            if (this.weatherTimer > 250) {
                                this.weatherStage++;
                                if (this.weatherStage >= this.weatherSchedule.length) {
                                    this.weatherStage = this.weatherSchedule.length - 1;
                                }
                                this.weatherTimer = 0;
                            }
                        }
                    } else {
                        // Steady stages end at two thirds and one third of the player's race
                        // distance in segments; 3 laps of 600 give 1200 and 600. weatherDone keeps
                        // each from firing twice, and weatherStage never passes 4.
                        if (this.totalLaps * this.trackLength / 3 << 1 < this.racerTrackPos[racer] / 13 + (this.racerLapNo[racer] - 1) * this.trackLength && !this.weatherDone[0]) {
                            this.weatherStage++;
                            this.weatherDone[0] = true;
                            this.weatherTimer = 0;
                        } else if (this.totalLaps * this.trackLength / 3 < this.racerTrackPos[racer] / 13 + (this.racerLapNo[racer] - 1) * this.trackLength && !this.weatherDone[1]) {
                            this.weatherStage++;
                            this.weatherDone[1] = true;
                            this.weatherTimer = 0;
                        }
                        if (this.weatherStage >= this.weatherSchedule.length) {
                            this.weatherStage = this.weatherSchedule.length - 1;
                        }
                    }
                }
                int startPos = this.racerMotion[racer][0];
                // Axis 0 step; true means the car crossed the start line this update.
                if (stepAxis(this.racerMotion[racer], 0, pressGas, pressBrake, false, trackSpan, 0, 0, racer, false)) {
                    // A grid racer's first crossing only clears racerFirstLap.
                    if (!this.racerFirstLap[racer]) {
                        if (this.racerLapNo[racer] < this.totalLaps) {
                            this.racerLapNo[racer]++;
                        } else {
                            // Finishing in the top three shows the session hint once.
                            if (queryState(2, racer) <= 3 && !engine.session.hintShown) {
                                engine.session.hintShown = true;
                                engine.session.phaseTimer = 0;
                            }
                            this.racerState[racer] = 3;
                            if (racer == this.playerIndex) {
                                engine.session.phase = 4;
                                engine.session.phaseTimer = 0;
                            }
                        }
                    } else {
                        this.racerFirstLap[racer] = false;
                    }
                    if (racer == this.playerIndex) {
                        if (queryState(1, this.playerIndex) != 1 && !engine.session.hintShown) {
                            engine.session.hintShown = true;
                            engine.session.phaseTimer = 0;
                        }
                        // A lower minute count wins, then seconds, then hundredths; -1 means no
                        // best lap yet.
                        if (this.raceMinutes < this.bestMinutes || this.raceMinutes == this.bestMinutes && this.raceSeconds < this.bestSeconds || this.raceMinutes == this.bestMinutes && this.raceSeconds == this.bestSeconds && this.raceCentis < this.bestCentis || this.bestMinutes == -1) {
                            this.bestMinutes = this.raceMinutes;
                            this.bestSeconds = this.raceSeconds;
                            this.bestCentis = this.raceCentis;
                        }
                        // A finished player's time stays; otherwise the next lap starts from zero.
                        if (this.racerState[racer] != 3) {
                            this.raceCentis = this.raceSeconds = this.raceMinutes = 0;
                        }
                    }
                } else if (this.racerMotion[racer][5] > 0 && this.racerState[racer] != 3) {
                    // Look-ahead of half a segment, 10240 in 8.8 units.
                    int lookAhead = this.segmentLength << 7;
                    int lateral = this.racerPhysics[racer][0];
                    int currentPos = this.racerMotion[racer][0];
                    for (int other = 0; other < this.racerCount; other++) {
                        if (other != racer && this.racerHealth[other] > 0 && this.racerState[other] != 3) {
                            int sideGap = Math.abs(this.racerPhysics[other][0] - lateral);
                            int gap;
                            // Another car counts when it is within a quarter range sideways, 0 to
                            // lookAhead ahead at the start of the update, and not pulling away.
                            if (sideGap <= range >> 2 && (gap = this.racerMotion[other][0] - startPos) >= 0 && gap <= lookAhead && gap >= this.racerMotion[other][0] - currentPos) {
                                // Overtakes when not slower, when skill[racer] - 50 + difficulty /
                                // 8 is below nextInt(50) and no overtake is running; it lasts two
                                // decisions and forces a decision on the next update.
                                if (this.racerMotion[racer][5] - this.racerMotion[other][5] >= 0 && GameEngine.skill[racer] - 50 + (this.difficulty >> 3) < engine.nextInt(50) && this.racerOvertakeTimer[racer] <= 0) {
                                    this.racerOvertakeTimer[racer] = 2;
                                    this.racerTurnTimer[racer] = -1;
                                    // Three in five pass on the side the car is already on
                                    // (positive lateral is the left); the rest cross over.
                                    if (engine.nextInt(5) < 3) {
                                        if (this.racerPhysics[racer][0] > 0) {
                                            this.racerOvertakeLeft[racer] = true;
                                            break;
                                        }
                                        this.racerOvertakeLeft[racer] = false;
                                        break;
                                    } else {
                                        if (this.racerPhysics[racer][0] > 0) {
                                            this.racerOvertakeLeft[racer] = false;
                                            break;
                                        }
                                        this.racerOvertakeLeft[racer] = true;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // Bumps reach a quarter segment, 5120 units, and apply only outside the pit
                    // sequence and when this car is out of cooldown.
                    int bumpRange = this.segmentLength << 6;
                    byte hereType;
                    if ((hereType = this.trackData[this.racerTrackPos[racer] + 5]) < 6 && this.racerPhysics[racer][0] >> 8 < range + (range >> 2) && this.racerCooldown[racer] < 0) {
                        for (int other = 0; other < this.racerCount; other++) {
                            if (other != racer && this.racerHealth[other] > 0 && this.racerState[other] != 3 && this.racerCooldown[other] < 0 && Math.abs(this.racerPhysics[other][0] - lateral) <= range >> 2) {
                                int gapBefore = this.racerMotion[other][0] - startPos;
                                int gapAfter = this.racerMotion[other][0] - currentPos;
                                // A hit is a car up to bumpRange ahead that is not pulling away,
                                // or one this update carried the car through, ahead before and
                                // behind after, within 32 * bumpRange.
                                if (gapBefore >= 0 && gapBefore <= bumpRange && gapBefore >= gapAfter || gapBefore >= -(bumpRange << 5) && gapBefore <= bumpRange << 5 && gapBefore > 0 && gapAfter < 0) {
                                    int pushedPos;
                                    // The bumping car is put half a bumpRange behind the other and
                                    // slowed to 7/8 of its speed, or to 1/2 under a penalty.
                                    if ((pushedPos = this.racerMotion[other][0] - (bumpRange >> 1)) < 0) {
                                        pushedPos = 0;
                                    }
                                    this.racerMotion[racer][0] = pushedPos;
                                    if (this.penaltyLeft >= 0) {
                                        this.racerMotion[racer][5] = this.racerMotion[racer][5] >> 1;
                                    } else {
                                        this.racerMotion[racer][5] = (this.racerMotion[racer][5] >> 1) + (this.racerMotion[racer][5] >> 2) + (this.racerMotion[racer][5] >> 3);
                                    }
                                    if (this.racerMotion[racer][5] - this.racerMotion[other][5] >= 0) {
                                        // A speed difference over 40 in queryState units, about
                                        // 1280 raw, does 34 damage; contacts between AI cars apply
                                        // it only when skill plus difficulty is below
                                        // nextInt(250).
                                        int speedGap = Math.abs(queryState(3, racer) - queryState(3, other));
                                        int damage = 0;
                                        if (speedGap > 40) {
                                            damage = 34;
                                        }
                                        if (racer == this.playerIndex || other == this.playerIndex || GameEngine.skill[racer] + this.difficulty < engine.nextInt(250)) {
                                            damageRacer(racer, damage);
                                            if (racer == this.playerIndex || other == this.playerIndex) {
                                                this.playerHit = true;
                                            }
                                        }
                                    }
                                    int otherSpeed;
                                    // The car in front gains one acceleration step, kept below its
                                    // top speed.
                                    int boosted = (otherSpeed = this.racerMotion[other][5]) + this.racerMotion[other][1];
                                    int otherTop = this.racerMotion[other][3];
                                    if (boosted >= otherTop) {
                                        boosted = otherTop - 1;
                                    }
                                    this.racerMotion[other][5] = boosted;
                                    break;
                                }
                            }
                        }
                    }
                }
                int distance;
                // Distance in whole units gives segment and offset: raw 20480 is unit 80, segment
                // 1, offset 0.
                int segment = (distance = this.racerMotion[racer][0] >> 8) / this.segmentLength;
                int offsetInSegment = distance - segment * this.segmentLength;
                int segmentPos = segment * 13;
                // Drains only on the update that enters a checkpoint segment.
                if (this.racerTrackPos[racer] != segmentPos && (this.totalLaps * this.trackLength + segmentPos) % this.checkInterval == 0) {
                    if (this.gameMode != 2) {
                        this.racerStamina[racer]--;
                        if (this.racerStamina[racer] > 100) {
                            this.racerStamina[racer] = 100;
                        } else if (this.racerStamina[racer] <= 0) {
                            this.racerStamina[racer] = 0;
                        }
                    }
                    this.racerMorale[racer]--;
                    // Morale 25 sets the hint flag each time; 80 does so only while no hint is
                    // set.
                    if (racer == this.playerIndex && (this.racerMorale[racer] == 25 || this.racerMorale[racer] == 80 && !engine.session.hintShown)) {
                        engine.session.hintShown = true;
                        engine.session.phaseTimer = 0;
                    }
                    if (this.racerMorale[racer] < 0) {
                        this.racerMorale[racer] = 0;
                    }
                }
                this.racerTrackPos[racer] = segmentPos;
                if (this.racerState[racer] == 0 || this.racerState[racer] == 3 || this.racerState[racer] == 1 || this.racerState[racer] == 2) {
                    this.racerTimer[racer] += (this.racerMotion[racer][5] >> 8) + 10;
                    boolean pushLeft = false;
                    boolean pushRight = false;
                    if (steerLeft) {
                        pushLeft = true;
                    } else if (steerRight) {
                        pushRight = true;
                    }
                    // Curve force grows through the segment: the sine of offset * curve /
                    // segmentLength degrees, times speed.
                    int force = GameEngine.sin(offsetInSegment * this.trackData[segmentPos] / this.segmentLength) * this.racerMotion[racer][5];
                    int grip;
                    if ((grip = 100 - conditionPenalty(racer, 0)) < 1) {
                        grip = 1;
                    }
                    // Drift falls as cornering power and grip rise; grip is floored at 1 percent.
                    int push = force / (this.racerPower[racer] / 100 * grip);
                    int previousLoad;
                    // Load keeps 12/16 of its previous value and adds a quarter of the new push;
                    // it is 0 while the car is stopped.
                    int load = ((previousLoad = this.racerLoad[racer]) * 12 >> 4) + (push << 2 >> 4);
                    if (this.racerMotion[racer][5] == 0) {
                        load = 0;
                    }
                    this.racerLoad[racer] = load;
                    boolean inPitLane = this.trackData[this.racerTrackPos[racer] + 5] >= 6 && this.trackData[this.racerTrackPos[racer] + 5] <= 25;
                    // Lateral step with drift; pit segments allow the far negative side.
                    if (stepAxis(this.racerPhysics[racer], 1, pushLeft, pushRight, false, range, load, 0, racer, inPitLane)) {
                        // Running past the road edge scrubs speed to 14/16 above a third of top
                        // speed; on pit segments the negative side allows up to half before
                        // scrubbing.
                        if (this.trackData[this.racerTrackPos[racer] + 5] >= 6 && this.trackData[this.racerTrackPos[racer] + 5] <= 25) {
                            if (this.racerPhysics[racer][0] < 0) {
                                if (this.racerMotion[racer][5] > this.racerMotion[racer][3] >> 1) {
                                    this.racerMotion[racer][5] = this.racerMotion[racer][5] * 14 >> 4;
                                }
                            } else if (this.racerMotion[racer][5] > this.racerMotion[racer][3] / 3) {
                                this.racerMotion[racer][5] = this.racerMotion[racer][5] * 14 >> 4;
                            }
                        } else if (this.racerMotion[racer][5] > this.racerMotion[racer][3] / 3) {
                            this.racerMotion[racer][5] = this.racerMotion[racer][5] * 14 >> 4;
                        }
                    }
                }
                if (racer == this.playerIndex) {
                    byte hereType = this.trackData[this.racerTrackPos[racer] + 5];
                    int rowPos;
                    // The last segment reads its props from segment 0.
                    if ((rowPos = this.racerTrackPos[racer]) >= this.trackData.length - 13) {
                        rowPos = 0;
                    }
                    if (rowPos < 0) {
                        rowPos = this.trackData.length - 1 - 13;
                    }
                    byte rightSide = this.trackData[rowPos + 7];
                    byte leftSide = this.trackData[rowPos + 6];
                    if (Math.abs(this.racerPhysics[racer][0]) > range) {
                        int impact = 0;
                        // Barrier and post segments push the car back by 1/16 of its offset on
                        // straights or 1/4 on curves, turn its steering rate toward the centre,
                        // cut speed to 7/16 and record the impact as speed / 32.
                        if (hereType == 3 || hereType == 4) {
                            if (this.racerPhysics[racer][0] < 0) {
                                if (this.trackData[this.racerTrackPos[racer]] == 0) {
                                    this.racerPhysics[racer][0] += Math.abs(this.racerPhysics[racer][0]) >> 4;
                                } else {
                                    this.racerPhysics[racer][0] += Math.abs(this.racerPhysics[racer][0]) >> 2;
                                }
                                this.racerPhysics[racer][5] = Math.abs(this.racerPhysics[racer][3]);
                            } else {
                                if (this.trackData[this.racerTrackPos[racer]] == 0) {
                                    this.racerPhysics[racer][0] -= Math.abs(this.racerPhysics[racer][0]) >> 4;
                                } else {
                                    this.racerPhysics[racer][0] -= Math.abs(this.racerPhysics[racer][0]) >> 2;
                                }
                                this.racerPhysics[racer][5] = -Math.abs(this.racerPhysics[racer][3]);
                            }
                            this.racerMotion[racer][5] = this.racerMotion[racer][5] * 7 >> 4;
                            impact = queryState(3, racer);
                        }
                        // A left prop, any frame but 4, stops the car dead when it is more than
                        // 1.25 ranges to the left and in the last quarter of the segment (offset
                        // above 60); the right side mirrors this.
                        if (leftSide > -1 && leftSide != 4 && impact == 0 && this.racerState[racer] != 1 && this.racerPhysics[racer][0] > 0 && Math.abs(this.racerPhysics[racer][0]) > range + (range >> 2) && (this.racerMotion[racer][0] >> 8) % this.segmentLength > (this.segmentLength >> 1) + (this.segmentLength >> 2)) {
                            this.racerPhysics[racer][0] -= Math.abs(this.racerPhysics[racer][0]) >> 2;
                            impact = queryState(3, racer);
                            this.racerPhysics[racer][5] = -this.racerPhysics[racer][5];
                            this.racerMotion[racer][5] = 0;
                        }
                        if (rightSide > -1 && rightSide != 4 && impact == 0 && this.racerState[racer] != 1 && this.racerPhysics[racer][0] < 0 && Math.abs(this.racerPhysics[racer][0]) > range + (range >> 2) && (this.racerMotion[racer][0] >> 8) % this.segmentLength > (this.segmentLength >> 1) + (this.segmentLength >> 2)) {
                            this.racerPhysics[racer][0] += Math.abs(this.racerPhysics[racer][0]) >> 2;
                            impact = queryState(3, racer);
                            this.racerPhysics[racer][5] = -this.racerPhysics[racer][5];
                            this.racerMotion[racer][5] = 0;
                        }
                        if (racer == this.playerIndex && impact > 0) {
                            this.playerHit = true;
                        }
                        int damage = 0;
                        // An impact over 40 does 34 damage unless the cooldown runs; a call with 0
                        // damage does nothing.
                        if (impact > 40) {
                            damage = 34;
                        }
                        if (this.racerCooldown[racer] < 0) {
                            damageRacer(racer, damage);
                        }
                    }
                }
            }
        }
        // Ranking runs only in session phases 2 and 5.
        int previousPlace = this.racerPlace[this.playerIndex];
        if (engine.session.phase == 2 || engine.session.phase == 5) {
            int span = trackSpan >> 8;
            int ranked = 0;
            // Eliminated racers take the last places, counting down from racerCount; finished
            // racers keep the place they had.
            int lastPlace = this.racerCount;
            for (int racer = 0; racer < this.racerCount; racer++) {
                if (this.racerState[racer] != 3) {
                    if (this.racerHealth[racer] > 0) {
                        this.orderIndex[ranked] = racer;
                        int laps = this.racerLapNo[racer];
                        if (this.racerState[racer] == 2) {
                            laps = -1;
                        }
                        if (this.racerFirstLap[racer]) {
                            // Sort key is laps * span plus distance; a grid racer still behind the
                            // line counts the distance it has left as negative, so a car 20 units
                            // short of the line gets span - 20, below a car 31 units past it, and
                            // a stopped car counts laps as -1.
                            this.sortKeys[ranked] = laps * span - (span - (this.racerMotion[racer][0] >> 8));
                        } else {
                            this.sortKeys[ranked] = laps * span + (this.racerMotion[racer][0] >> 8);
                        }
                        ranked++;
                    } else {
                        this.racerPlace[racer] = lastPlace--;
                    }
                }
            }
            // Insertion sort from the back, ascending by key.
            for (int start = ranked - 2; start >= 0; start--) {
                int pos = start;
                int key = this.sortKeys[start];
                int who = this.orderIndex[start];
                for (; pos < ranked - 1 && key > this.sortKeys[pos + 1]; pos++) {
                    this.sortKeys[pos] = this.sortKeys[pos + 1];
                    this.orderIndex[pos] = this.orderIndex[pos + 1];
                }
                this.sortKeys[pos] = key;
                this.orderIndex[pos] = who;
            }
            for (int rank = 0; rank < ranked; rank++) {
                // The highest key takes the best free place: with 24 racers, one eliminated and
                // none finished, ranks map to places 23 down to 1.
                this.racerPlace[this.orderIndex[rank]] = lastPlace - rank;
            }
        }
        if (previousPlace > this.racerPlace[this.playerIndex]) {
            this.placeGained = true;
        }
    }

    /**
     * One game step: racer update, then the view follows the player.
     */
    public final void tick() {
        this.frameCount++;
        int span = this.segmentLength * this.trackLength << 8;
        // cameraBias comes from the previous render.
        updateRacers(1024 + this.cameraBias, span, false);
        int shift;
        // Easing shift is speed in queryState units divided by 100, minus 1 when positive: 168
        // gives 0, a jump straight to the target, and 250 gives 1, half the gap each tick.
        if ((shift = queryState(3, this.playerIndex) / 100) > 0) {
            shift--;
        }
        if (this.steerTarget != 0) {
            shift = 1;
        }
        if ((this.racerPhysics[this.playerIndex][0] << 1) + (this.steerTarget << 3) - this.steerAngle > 0) {
            this.steerAngle += (this.racerPhysics[this.playerIndex][0] << 1) + (this.steerTarget << 3) - this.steerAngle >> shift;
        } else if ((this.racerPhysics[this.playerIndex][0] << 1) + (this.steerTarget << 3) - this.steerAngle < 0) {
            this.steerAngle += (this.racerPhysics[this.playerIndex][0] << 1) + (this.steerTarget << 3) - this.steerAngle >> shift;
        }
        this.cameraPos = (this.racerMotion[this.playerIndex][0] >> 8) - ((this.segmentLength >> 1) - (this.segmentLength >> 3));
        // Camera height keeps 10/16 of itself and moves 6/16 toward its target.
        this.cameraHeight = (this.cameraHeight * 10 >> 4) + ((this.baseCameraHeight + (this.racerLift[this.playerIndex][0] >> 1)) * 6 >> 4);
        int trackUnits = this.segmentLength * this.trackLength;
        if (this.cameraPos < 0) {
            this.cameraPos += trackUnits;
        }
        if (this.cameraPos >= trackUnits) {
            this.cameraPos -= trackUnits;
        }
        engine.updateHud();
        moveCamera(this.cameraPos);
    }

    /**
     * Fills a triangle with one-pixel rows between two 16.16 edges: the long edge from the top
     * vertex to the bottom one, and each short edge in turn. Vertices are sorted by y first, the
     * bottom vertex's row is not drawn, and a flat top starts the short edge at x2.
     */
    public static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y1 > y2) {
            int t1 = x2;
            int t2 = y2;
            x2 = x1;
            y2 = y1;
            x1 = t1;
            y1 = t2;
        }
        if (y2 > y3) {
            int t1 = x3;
            int t2 = y3;
            x3 = x2;
            y3 = y2;
            x2 = t1;
            y2 = t2;
        }
        if (y1 > y2) {
            int t1 = x2;
            int t2 = y2;
            x2 = x1;
            y2 = y1;
            x1 = t1;
            y1 = t2;
        }

        // Edge widths in 16.16, divided by the heights below to get the x change per row.
        int t1 = x2 - x1 << 16;
        int t2 = x3 - x1 << 16;
        int t3 = x3 - x2 << 16;
        int h1 = y2 - y1;
        int h2 = y3 - y1;
        int h3 = y3 - y2;
        int xa = x1 << 16;
        int xb;
        int dxa;
        if (h1 != 0) {
            dxa = t1 / h1;
            xb = xa;
        } else {
            dxa = 0;
            xb = x2 << 16;
        }

        int dxb;
        if (h2 != 0) {
            dxb = t2 / h2;
        } else {
            dxb = 0;
        }

        int dxc;
        if (h3 != 0) {
            dxc = t3 / h3;
        } else {
            dxc = 0;
        }

        // Upper half: rows y1 up to y2 - 1, with the long edge and the first short edge.
        while (h1 > 0) {
            int xl;
            int xr;
            if ((xr = xb >> 16) > (xl = xa >> 16)) {
                graphics.fillRect(xl, y1, xr - xl + 1, 1);
            } else {
                graphics.fillRect(xr, y1, xl - xr + 1, 1);
            }

            xa += dxb;
            xb += dxa;
            h1--;
            y1++;
        }

        // Lower half: the long edge continues while the short edge switches to the x2 to x3 slope.
        while (h3 > 0) {
            int xl;
            int xr;
            if ((xr = xb >> 16) > (xl = xa >> 16)) {
                graphics.fillRect(xl, y1, xr - xl + 1, 1);
            } else {
                graphics.fillRect(xr, y1, xl - xr + 1, 1);
            }

            xa += dxb;
            xb += dxc;
            h3--;
            y1++;
        }
    }

    /**
     * Draws the 14 window segments far to near: ground strips, barriers, kerbs, pit lanes, start
     * line, props and cars. Then come the lap timer, speed lines, streaks and the mini-map. It
     * also sets cameraBias, steerTarget, stoppedInBox and the mini-map offset that later ticks
     * and frames use.
     */
    public final void render(Graphics graphics) {
        // Depth order: sorting Integer.MAX_VALUE minus distance in ascending order lists the car
        // furthest along first, so nearer cars drawn later cover farther ones in the same segment.
        int count = 0;
        for (int racer = 0; racer < this.racerCount; racer++) {
            this.orderIndex[count] = racer;
            this.sortKeys[count] = Integer.MAX_VALUE - this.racerMotion[racer][0];
            count++;
        }

        for (int start = count - 2; start >= 0; start--) {
            int pos = start;
            int key = this.sortKeys[start];
            int who = this.orderIndex[start];
            for (; pos < count - 1 && key > this.sortKeys[pos + 1]; pos++) {
                this.sortKeys[pos] = this.sortKeys[pos + 1];
                this.orderIndex[pos] = this.orderIndex[pos + 1];
            }
            this.sortKeys[pos] = key;
            this.orderIndex[pos] = who;
        }

        int sliceRows;
        int sliceHeight = (sliceRows = this.sheetRows / 8) >> 1;
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        int offset;
        // Partial bend for the part of the camera's segment already passed; offset runs from 0 to
        // -79.
        int bendX = (offset = -(this.cameraPos % this.segmentLength)) * this.trackData[this.segmentIndex[0]];
        int bendY = offset * this.trackData[this.segmentIndex[0] + 1];
        int partX = bendX / this.segmentLength;
        int partY = bendY / this.segmentLength;
        int curveX = partX + this.offsetSumX;
        int curveY = partY + this.offsetSumY;
        // Screen centre in 8.8 fixed point.
        int centerX = this.screenWidth << 7;
        int prevWidth = 0;
        int prevY = 0;
        int prevX = 0;
        int prevScale = 0;
        int kerbRight = 0;
        int kerbLeft = 0;
        int kerbY = 0;
        int kerbSize = 0;
        int kerbRow = 0;
        // Depth of the far end of the 14-segment window; the loop moves it back one segment per
        // slot.
        int depth = offset + this.segmentLength * this.segmentIndex.length;

        int length = this.segmentIndex.length;
        int timerX = 0;
        int timerY = 0;
        int timerWidth = 0;

        // draw segments from far to near, projecting each onto the screen
        for (int slot = length; slot >= 0; slot--) {
            // Slot 14 only projects the far edge; each later slot draws the segment between the
            // previous projection and its own, and depths nearer than minDrawY are projected as
            // minDrawY.
            int viewDepth = depth;
            if (depth < this.minDrawY) {
                viewDepth = this.minDrawY;
            }
            // Pitch rotation from the sine and, as the sine of 90 plus the angle, the cosine of
            // the accumulated pitch.
            int pitchSin = GameEngine.sin(180 + this.startOffset - curveY);
            int pitchCos = GameEngine.sin(90 + this.startOffset - curveY);
            int eyeY = -this.cameraHeight;
            int rotDepth = viewDepth * pitchCos - eyeY * pitchSin;
            int rotHeight = viewDepth * pitchSin + eyeY * pitchCos;
            int divisor;
            if ((divisor = rotDepth >> 4) == 0) {
                divisor = 1;
            }
            // Depth scale 204800 / (rotated depth / 16); screen height, road width and sprite
            // scale all multiply by it.
            int scale = 204800 / divisor;
            int screenY = (this.screenHeight >> 1) - (rotHeight * scale >> 16);
            int yawSin = GameEngine.sin(curveX);
            int roadWidth = this.cameraDepth * scale;
            int roadBase;
            // Road centre: screen centre, plus steerAngle scaled by depth, plus a curve offset
            // that grows with depth.
            int roadX = (roadBase = centerX + (this.steerAngle * scale >> 4)) + (viewDepth * yawSin >> 2);
            if (slot != this.segmentIndex.length) {
                int segPos = this.segmentIndex[slot];
                int row = prevY;
                int width = prevWidth;
                int startX = prevX;
                int widthStep = screenY - row;
                int xStep = roadX - prevX;
                // Per-row steps in x and width between the far edge at prevY and this edge at
                // screenY.
                if (widthStep > 0) {
                    xStep /= widthStep;
                    widthStep = (roadWidth - prevWidth) / widthStep;
                }
                int lastRow = screenY;
                if (screenY >= this.screenHeight) {
                    lastRow = this.screenHeight;
                }
                byte bank = this.trackData[segPos + 2];
                int left = startX - (prevWidth >> 1);
                int leftStep = xStep - (widthStep >> 1);
                // Rows above the screen are skipped by advancing width and left by that many
                // steps.
                if (row < 0) {
                    int skipped = -row;
                    width += skipped * widthStep;
                    left += skipped * leftStep;
                    row = 0;
                }
                int clippedWidth;
                if ((clippedWidth = width >> 8) > this.stripMax) {
                    clippedWidth = this.stripMax;
                }
                int paletteRow;
                // Fog palette row from the strip width, as in the strip drawing below.
                if ((paletteRow = clippedWidth - this.stripMargin) < 0) {
                    paletteRow = 0;
                }
                byte leftProp;
                if ((leftProp = this.trackData[segPos + 6]) != -1) {
                    // Props use the far edge's scale, doubled, and sit just outside the road
                    // edges.
                    int propScale = prevScale * 512 >> 8;
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.spriteFrames.scales[leftProp] = propScale;
                    this.spriteFrames.drawFrame(graphics, (left >> 8) - this.spriteFrames.getWidth(leftProp), prevY - (this.spriteFrames.getHeight(leftProp) >> 1), leftProp, 1);
                }
                byte rightProp;
                if ((rightProp = this.trackData[segPos + 7]) != -1) {
                    int propScale = prevScale * 512 >> 8;
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.spriteFrames.scales[rightProp] = propScale;
                    this.spriteFrames.drawFrame(graphics, left + width >> 8, prevY - (this.spriteFrames.getHeight(rightProp) >> 1), rightProp, 0);
                }
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                int fog;
                int fogAlpha = (fog = this.palettes[bank][paletteRow]) >>> 24;
                int fogRed = fog >> 16 & 255;
                int fogGreen = fog >> 8 & 255;
                int fogBlue = fog & 255;
                byte segType = this.trackData[segPos + 5];
                // Ground colour from trackInfo[4] or [5], painted from prevY downward in two
                // halves; nearer segments drawn later paint over what lies below.
                graphics.setColor(this.trackInfo[4 + this.trackData[segPos + 3]]);
                graphics.fillRect(0, prevY, this.screenWidth >> 1, prevY + screenY);
                graphics.setColor(this.trackInfo[4 + this.trackData[segPos + 3]]);
                graphics.fillRect(this.screenWidth >> 1, prevY, this.screenWidth, prevY + screenY);
                if (segType < 6 || segType > 25) {
                    // Type 4 draws one post on each side, 40 by 80 units at the far edge's scale,
                    // blended toward the fog colour.
                    if (segType == 4) {
                        int postWidth = prevScale * 40 >> 8;
                        int postHeight = prevScale * 80 >> 8;
                        int postColor;
                        int postRed = (postColor = this.trackInfo[3]) >> 16 & 255;
                        int postGreen = postColor >> 8 & 255;
                        int postBlue = postColor & 255;
                        graphics.setColor(postRed + ((fogRed - postRed) * fogAlpha >> 8) << 16 | postGreen + ((fogGreen - postGreen) * fogAlpha >> 8) << 8 | postBlue + ((fogBlue - postBlue) * fogAlpha >> 8));
                        int postLeft;
                        int postRight = (postLeft = left >> 8) + (width >> 8);
                        int postTop = prevY - postHeight;
                        graphics.fillRect(postLeft - postWidth, postTop, postWidth, postHeight);
                        graphics.fillRect(postRight, postTop, postWidth, postHeight);
                    } else if (segType == 3) {
                        int farWall = prevScale * 40 >> 8;
                        int nearWall = scale * 40 >> 8;
                        int farHeight = prevScale * 80 >> 8;
                        int nearHeight = scale * 80 >> 8;
                        int colorA;
                        int redA = (colorA = this.barrierColors[0]) >> 16 & 255;
                        int greenA = colorA >> 8 & 255;
                        int blueA = colorA & 255;
                        int shadeA = redA + ((fogRed - redA) * fogAlpha >> 8) << 16 | greenA + ((fogGreen - greenA) * fogAlpha >> 8) << 8 | blueA + ((fogBlue - blueA) * fogAlpha >> 8);
                        int colorB;
                        int redB = (colorB = this.barrierColors[1]) >> 16 & 255;
                        int greenB = colorB >> 8 & 255;
                        int blueB = colorB & 255;
                        int shadeB = redB + ((fogRed - redB) * fogAlpha >> 8) << 16 | greenB + ((fogGreen - greenB) * fogAlpha >> 8) << 8 | blueB + ((fogBlue - blueB) * fogAlpha >> 8);
                        int farLeft = left >> 8;
                        int nearLeft = roadX - (roadWidth >> 1) >> 8;
                        if ((segPos & 1) == 0) {
                            graphics.setColor(shadeA);
                        } else {
                            graphics.setColor(shadeB);
                        }
                        fillTriangle(graphics, farLeft, prevY - farHeight, farLeft, prevY, nearLeft, screenY);
                        fillTriangle(graphics, farLeft, prevY - farHeight, nearLeft, screenY, nearLeft, screenY - nearHeight);
                        fillTriangle(graphics, farLeft, prevY - farHeight, farLeft - farWall, prevY - farHeight, nearLeft, screenY - nearHeight);
                        fillTriangle(graphics, nearLeft - nearWall, screenY - nearHeight, farLeft - farWall, prevY - farHeight, nearLeft, screenY - nearHeight);
                        int farRight = farLeft + (width >> 8);
                        int nearRight = nearLeft + (roadWidth >> 8);
                        if ((segPos & 1) == 0) {
                            graphics.setColor(shadeB);
                        } else {
                            graphics.setColor(shadeA);
                        }
                        fillTriangle(graphics, farRight, prevY - farHeight, farRight, prevY, nearRight, screenY);
                        fillTriangle(graphics, farRight, prevY - farHeight, nearRight, screenY, nearRight, screenY - nearHeight);
                        fillTriangle(graphics, farRight, prevY - farHeight, farRight + farWall, prevY - farHeight, nearRight, screenY - nearHeight);
                        fillTriangle(graphics, nearRight + nearWall, screenY - nearHeight, farRight + farWall, prevY - farHeight, nearRight, screenY - nearHeight);
                    }
                }
                // Curved plain segments get a kerb of 16 alternating white and red stripes and set
                // cameraBias to 128, which widens the lateral range in the next tick; every other
                // segment resets it to 0, so the value left after the loop is that of slot 0, the
                // nearest segment.
                if (segType == -1 && this.trackData[segPos] != 0) {
                    this.cameraBias = 128;
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    int kerbStep = this.segmentLength / 16;
                    int kerbDepth = depth + this.segmentLength;
                    // Projects the kerb's far edge one segment beyond depth.
                    if (kerbRow != slot + 1) {
                        int kerbRot = kerbDepth * pitchCos - eyeY * pitchSin;
                        int kerbRotHeight = viewDepth * pitchSin + eyeY * pitchCos;
                        int kerbDivisor;
                        if ((kerbDivisor = kerbRot >> 4) == 0) {
                            kerbDivisor = 1;
                        }
                        int kerbScale = 204800 / kerbDivisor;
                        kerbY = (this.screenHeight >> 1) - (kerbRotHeight * kerbScale >> 16);
                        int kerbWidth = this.cameraDepth * kerbScale >> 8;
                        int kerbCenter = centerX + (this.steerAngle * kerbScale >> 4) + (kerbDepth * yawSin >> 2) >> 8;
                        // The kerb sits 1152 / 2048 of the road width from the centre, just
                        // outside the road's half-width.
                        int kerbHalf = kerbWidth * 1152 >> 11;
                        kerbRight = kerbCenter + kerbHalf;
                        kerbLeft = kerbCenter - kerbHalf;
                        kerbSize = kerbScale * 40 >> 8;
                    }
                    kerbRow = segPos;
                    int whiteColor = (255 + ((fogRed - 255) * fogAlpha >> 8)) << 16 | (255 + ((fogGreen - 255) * fogAlpha >> 8)) << 8 | 255 + ((fogBlue - 255) * fogAlpha >> 8);
                    int redColor = (255 + ((fogRed - 255) * fogAlpha >> 8)) << 16 | (0 + (fogGreen * fogAlpha >> 8)) << 8 | 0 + (fogBlue * fogAlpha >> 8);
                    // Each stripe is segmentLength / 16 = 5 units deep; stripes nearer than
                    // minDrawY are not drawn but still move the edge on.
                    for (int stripe = 0; stripe < 16; stripe++) {
                        int stripeRot = (kerbDepth -= kerbStep) * pitchCos - eyeY * pitchSin;
                        int stripeRotHeight = viewDepth * pitchSin + eyeY * pitchCos;
                        int stripeDivisor;
                        if ((stripeDivisor = stripeRot >> 4) == 0) {
                            stripeDivisor = 1;
                        }
                        int stripeScale = 204800 / stripeDivisor;
                        int stripeY = (this.screenHeight >> 1) - (stripeRotHeight * stripeScale >> 16);
                        int stripeWidth = this.cameraDepth * stripeScale >> 8;
                        int stripeCenter = centerX + (this.steerAngle * stripeScale >> 4) + (kerbDepth * yawSin >> 2) >> 8;
                        int stripeHalf = stripeWidth * 1152 >> 11;
                        int stripeRight = stripeCenter + stripeHalf;
                        int stripeLeft = stripeCenter - stripeHalf;
                        int stripeSize = stripeScale * 40 >> 8;
                        if (kerbDepth >= this.minDrawY) {
                            if ((stripe & 1) == 0) {
                                graphics.setColor(whiteColor);
                            } else {
                                graphics.setColor(redColor);
                            }
                            fillTriangle(graphics, kerbRight, kerbY, kerbRight - kerbSize, kerbY, stripeRight, stripeY);
                            fillTriangle(graphics, stripeRight - stripeSize, stripeY, kerbRight - kerbSize, kerbY, stripeRight, stripeY);
                            fillTriangle(graphics, kerbLeft, kerbY, kerbLeft + kerbSize, kerbY, stripeLeft, stripeY);
                            fillTriangle(graphics, stripeLeft + stripeSize, stripeY, kerbLeft + kerbSize, kerbY, stripeLeft, stripeY);
                        }
                        kerbRight = stripeRight;
                        kerbLeft = stripeLeft;
                        kerbY = stripeY;
                        kerbSize = stripeSize;
                    }
                } else {
                    this.cameraBias = 0;
                }
                int leftEdge = left;
                int roadSpan = width;
                if (prevY < this.screenHeight) {
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    for (; row < lastRow; row++) {
                        int stripWidth = width >> 8;
                        int stripX = left >> 8;
                        int clamped = stripWidth;
                        // Strips wider than stripMax are centred and clipped to it.
                        if (stripWidth > this.stripMax) {
                            stripX += clamped - this.stripMax >> 1;
                            clamped = this.stripMax;
                        }
                        int visible;
                        // Picks the sheet row about as wide as the strip and draws its slice with
                        // a one-row clip, so only that row shows on this screen line.
                        if ((visible = clamped - this.stripMargin) > 0) {
                            int half;
                            int sliceIndex = (half = visible >> 1) / sliceHeight;
                            graphics.setClip(stripX, row, stripWidth, 1);
                            graphics.drawImage(this.sheetImages[bank][sliceIndex], stripX, row - half + sliceIndex * sliceHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        width += widthStep;
                        left += leftStep;
                    }
                }
                // Pit segments draw a grey lane to the right of the road, 460 units wide at full
                // width.
                if (segType >= 6 && segType <= 25) {
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    int farPit = prevScale * 460 >> 8;
                    int nearPit = scale * 460 >> 8;
                    int farHalf = farPit >> 1;
                    int nearHalf = nearPit >> 1;
                    int pitRed = 83 + ((fogRed - 83) * fogAlpha >> 8);
                    int pitGreen = 82 + ((fogGreen - 82) * fogAlpha >> 8);
                    int pitBlue = 85 + ((fogBlue - 85) * fogAlpha >> 8);
                    int farLeft = leftEdge >> 8;
                    int nearLeft = roadX - (roadWidth >> 1) >> 8;
                    int farRight = farLeft + (roadSpan >> 8);
                    int nearRight = nearLeft + (roadWidth >> 8);
                    graphics.setColor(pitRed << 16 | pitGreen << 8 | pitBlue);
                    // Types 6, 10 and 11 draw half a lane; 10 adds a triangle widening toward the
                    // full lane and 11 one narrowing from it.
                    if (segType == 6 || segType == 10 || segType == 11) {
                        fillTriangle(graphics, farRight, prevY, farRight + farHalf, prevY, nearRight, screenY);
                        fillTriangle(graphics, nearRight + nearHalf, screenY, farRight + farHalf, prevY, nearRight, screenY);
                        if (segType == 10) {
                            fillTriangle(graphics, farRight + farHalf, prevY, farRight + farPit, prevY, nearRight + nearHalf, screenY);
                        } else if (segType == 11) {
                            fillTriangle(graphics, nearRight + nearHalf, screenY, nearRight + nearPit, screenY, farRight + farHalf, prevY);
                        }
                    } else if (segType == 9 || segType >= 12 && segType <= 25) {
                        fillTriangle(graphics, farRight, prevY, farRight + farPit, prevY, nearRight, screenY);
                        fillTriangle(graphics, nearRight + nearPit, screenY, farRight + farPit, prevY, nearRight, screenY);
                        if (segType == 25) {
                            graphics.setColor(16777215);
                            fillTriangle(graphics, farRight + (farPit >> 1), prevY, farRight + (farPit - (farPit >> 3)), prevY, nearRight + (nearPit >> 1), screenY);
                            fillTriangle(graphics, nearRight + (nearPit - (nearPit >> 3)), screenY, farRight + (farPit - (farPit >> 3)), prevY, nearRight + (nearPit >> 1), screenY);
                        }
                    } else if (segType == 7) {
                        fillTriangle(graphics, farRight, prevY, farRight + farHalf, prevY, nearRight, screenY);
                    } else if (segType == 8) {
                        fillTriangle(graphics, nearRight, screenY, nearRight + nearHalf, screenY, farRight, prevY);
                    }
                }
                // Segment 0 carries the start line: a band 1/16 of the segment deep plus three
                // lines at its far edge.
                if (segPos == 0) {
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(268435455);
                    int farLeft = leftEdge >> 8;
                    int nearLeft = roadX - (roadWidth >> 1) >> 8;
                    int farRight = farLeft + (roadSpan >> 8);
                    int nearRight = nearLeft + (roadWidth >> 8);
                    int lineLeft = farLeft - (farLeft - nearLeft >> 4);
                    int lineRight = farRight + (nearRight - farRight >> 4);
                    int lineY = prevY + (screenY - prevY >> 4);
                    fillTriangle(graphics, farLeft, prevY, farRight, prevY, lineLeft, lineY);
                    fillTriangle(graphics, lineLeft, lineY, farRight, prevY, lineRight, lineY);
                    graphics.drawLine(farLeft, prevY, farRight, prevY);
                    graphics.drawLine(farLeft, prevY + 1, farRight, prevY + 1);
                    graphics.drawLine(farLeft, prevY + 2, farRight, prevY + 2);
                }
                for (int k = 0; k < count; k++) {
                    int who = this.orderIndex[k];
                    int carDepth;
                    // Cars in this segment, at their own depth inside it; those nearer than
                    // minDrawY are not drawn.
                    if (this.racerTrackPos[who] == segPos && (carDepth = depth + (this.racerMotion[who][0] >> 8) % this.segmentLength) >= this.minDrawY) {
                        int frame = 0;
                        int carRot = carDepth * pitchCos - eyeY * pitchSin;
                        int carRotHeight = viewDepth * pitchSin + eyeY * pitchCos;
                        int carDivisor;
                        if ((carDivisor = carRot >> 4) == 0) {
                            carDivisor = 1;
                        }
                        int carScale = 204800 / carDivisor;
                        int carY = (this.screenHeight >> 1) - (carRotHeight * carScale >> 16);
                        int carRoadWidth = this.cameraDepth * carScale >> 8;
                        int carCenter = centerX + (this.steerAngle * carScale >> 4) + (carDepth * yawSin >> 2) >> 8;
                        int lift = this.racerLift[who][0] * carScale >> 9;
                        int lod;
                        // Level of detail from the depth scale: above 340 is 0, above 180 is 1,
                        // above 75 is 2, else 3; the player always uses 0.
                        if (carScale > 340) {
                            lod = 0;
                        } else if (carScale > 180) {
                            lod = 1;
                        } else if (carScale > 75) {
                            lod = 2;
                        } else {
                            lod = 3;
                        }
                        if (who == this.playerIndex) {
                            lod = 0;
                            this.steerTarget = curveX;
                            // More than half a segment into type 25 with lateral below -2400 stops
                            // the player. It also shows the effect with a severity from stamina
                            // and health, sets stoppedInBox and enters phase 5. boxStopArmed
                            // blocks a repeat until lateral is back at -2400 or above.
                            if (carDepth - depth >= this.segmentLength >> 1 && this.boxStopArmed && segType == 25 && this.racerPhysics[this.playerIndex][0] >> 2 < -600) {
                                this.racerMotion[this.playerIndex][5] = 0;
                                int severity = 0;
                                int tired = 0;
                                int hurt = 0;
                                if (this.racerStamina[this.playerIndex] < 10) {
                                    severity += 3;
                                    tired = 1;
                                } else if (this.racerStamina[this.playerIndex] < 40) {
                                    severity += 2;
                                    tired = 1;
                                } else if (this.racerStamina[this.playerIndex] < 70) {
                                    severity++;
                                    tired = 1;
                                }
                                if (this.racerHealth[this.playerIndex] < 10) {
                                    severity += 3;
                                    hurt = 1;
                                } else if (this.racerHealth[this.playerIndex] < 40) {
                                    severity += 2;
                                    hurt = 1;
                                } else if (this.racerHealth[this.playerIndex] < 70) {
                                    severity++;
                                    hurt = 1;
                                }
                                int reason = 1;
                                if (tired != 0 && hurt == 0) {
                                    reason = 1;
                                } else if (tired == 0 && hurt != 0) {
                                    reason = 2;
                                } else if (tired != 0 && hurt != 0) {
                                    reason = 0;
                                }
                                engine.session.pitStop.show(severity, false, reason);
                                this.boxStopArmed = false;
                                this.stoppedInBox = true;
                                engine.session.phase = 5;
                            } else if (this.racerPhysics[this.playerIndex][0] >> 2 >= -600) {
                                this.boxStopArmed = true;
                            }
                        }
                        SpriteFrames sprite;
                        int spriteWidth = (sprite = this.spriteSets[this.racerSlots[who] >> 1][lod]).getWidth(0);
                        int spriteHeight = sprite.getHeight(0);
                        int carCenterX;
                        // Lateral ±1024 puts the sprite's edge on the road edge: the offset is
                        // (road width - sprite width) * lateral / 2048, subtracted so positive
                        // lateral moves left.
                        int carX = (carCenterX = carCenter - ((carRoadWidth - spriteWidth) * this.racerPhysics[who][0] >> 11)) - (spriteWidth >> 1);
                        int carTop = carY - (spriteHeight - spriteHeight / (8 - lod));
                        if (who == this.playerIndex) {
                            // Rounds the player's top row down to an even number.
                            carTop &= -2;
                        }
                        int drawY = carTop - lift;

                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        // Frame 6 while lifted; otherwise 1 or 2 for a positive steering rate
                        // above half or a quarter of its limit, 3 or 4 for the negative side, and
                        // 0 near straight.
                        if (lift > 0) {
                            frame = 6;
                        } else {
                            int steerMax = this.racerPhysics[who][3];
                            int steer;
                            if ((steer = this.racerPhysics[who][5]) > 0) {
                                if (steer > steerMax >> 1) {
                                    frame = 1;
                                } else if (steer > steerMax >> 2) {
                                    frame = 2;
                                }
                            } else {
                                int steerAbs;
                                if ((steerAbs = -steer) > steerMax >> 1) {
                                    frame = 3;
                                } else if (steerAbs > steerMax >> 2) {
                                    frame = 4;
                                }
                            }
                        }

                        int blink = this.racerTrackPos[this.playerIndex] * this.segmentLength + this.racerMotion[this.playerIndex][0] >> 12;
                        // During cooldown the car shows for 4 frames out of every 8.
                        if (this.racerCooldown[who] < 0 || (this.racerCooldown[who] & 7) < 4) {
                            if (who == this.playerIndex) {
                                // The player's extra car sprite follows the weather stage.
                                if (this.weatherSchedule[this.weatherStage] != 2 && this.weatherSchedule[this.weatherStage] != 3) {
                                    this.carSprites[0].drawOrigin(graphics, carX, drawY, frame);
                                } else {
                                    this.carSprites[1].drawOrigin(graphics, carX, drawY, frame);
                                }
                                if ((this.racerState[who] == 1 || this.racerState[who] == 2) && engine.session.phase == 2) {
                                    engine.drawSpark(carX + (spriteWidth >> 1), drawY + (spriteHeight >> 1), this.screenWidth << 2, -((this.screenHeight << 2) * (this.racerMotion[who][3] - this.racerMotion[who][5]) / this.racerMotion[who][3]));
                                }
                            }
                            sprite.drawOrigin(graphics, carX, drawY, frame);
                            // The overlay flickers with bits of the player's position.
                            if (who == this.playerIndex && (blink & 7) < 4) {
                                this.overlaySprite.drawOrigin(graphics, carX, drawY, frame);
                            }
                        }

                        // Markers go on racers from level with the player to 5 places ahead of it,
                        // within 89600 units, about 4.4 segments.
                        int markerY = drawY - this.markerHeight;
                        // place number above nearby racers just ahead of the player
                        if (who != this.playerIndex && this.racerPlace[this.playerIndex] >= this.racerPlace[who] && this.racerPlace[this.playerIndex] - 5 <= this.racerPlace[who] && Math.abs(this.racerMotion[this.playerIndex][0] - this.racerMotion[who][0]) < 89600) {
                            int place;
                            // Two digits: place 12 draws row 0 (digit 1) then row 1 (digit 2); the
                            // step narrows by a pixel for each digit 1, and a ones digit of 0 uses
                            // row 9.
                            if ((place = this.racerPlace[who]) >= 10) {
                                int tens = place / 10;
                                int ones = place - tens * 10;
                                int digitStep = this.markerWidth - 2;
                                if (tens == 1) {
                                    digitStep--;
                                }
                                if (ones == 0) {
                                    ones = 10;
                                }
                                if (ones == 1) {
                                    digitStep--;
                                }
                                int digitX = carX + (spriteWidth - (digitStep << 1) >> 1);
                                graphics.setClip(digitX, markerY, this.markerWidth << 1, this.markerHeight);
                                graphics.drawImage(this.markerImage, digitX, markerY - (tens - 1) * this.markerHeight, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(this.markerImage, digitX + digitStep, markerY - (ones - 1) * this.markerHeight, Graphics.TOP | Graphics.LEFT);
                            } else {
                                int digitX = carX + (spriteWidth - this.markerWidth >> 1);
                                graphics.setClip(digitX, markerY, this.markerWidth, this.markerHeight);
                                graphics.drawImage(this.markerImage, digitX, markerY - (place - 1) * this.markerHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (who == this.playerIndex) {
                            engine.drawStartLights(graphics, 1);
                        }
                        // In game mode 2 the timer is placed under the player's car.
                        if (this.gameMode == 2 && who == this.playerIndex) {
                            timerX = carX;
                            timerWidth = spriteWidth;
                            timerY = markerY + spriteHeight;
                        }
                    }
                }
                curveX -= this.trackData[segPos];
                curveY -= this.trackData[segPos + 1];
            }
            prevX = roadX;
            prevScale = scale;
            prevY = screenY;
            prevWidth = roadWidth;
            depth -= this.segmentLength;
        }

        // Timer text: 1 minute, 7 seconds and 45 hundredths print as 01:07.450.
        if (this.gameMode == 2 && engine.session.phase != 5) {
            String minutesText;
            if (this.raceMinutes < 10) {
                minutesText = "0" + this.raceMinutes;
            } else {
                minutesText = "" + this.raceMinutes;
            }
            String secondsText;
            if (this.raceSeconds < 10) {
                secondsText = "0" + this.raceSeconds;
            } else {
                secondsText = "" + this.raceSeconds;
            }
            String centisText;
            if (this.raceCentis < 10) {
                centisText = "0" + this.raceCentis + "0";
            } else {
                centisText = "" + this.raceCentis + "0";
            }
            String timeText = minutesText + ":" + secondsText + "." + centisText;
            engine.drawText(graphics, timeText, timerX + (timerWidth - engine.textWidth(timeText, 0, false) >> 1), timerY, 0, 8, 0, 0);
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(16777215);
        // Speed lines: (speed >> 10) + 1 of them, 6 at speed 5376; higher speed starts them nearer
        // the centre, and 1 in 100 switches the colour to black or red for the remaining lines.
        if (this.racerMotion[this.playerIndex][5] > 0) {
            for (int line = 0; line < (this.racerMotion[this.playerIndex][5] >> 10) + 1; line++) {
                int angle = engine.nextInt(360);
                int inner = this.screenWidth - engine.nextInt(this.screenWidth >> 2) - (this.racerMotion[this.playerIndex][5] >> 7);
                int outer = this.screenWidth;
                if (engine.nextInt(100) == 0) {
                    if (engine.nextInt(2) == 0) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(16711680);
                    }
                }
                graphics.drawLine((inner * GameEngine.sin(angle + 90) >> 8) + (this.screenWidth >> 1) - (this.screenWidth >> 7) * curveX, (inner * GameEngine.sin(angle) >> 8) + (this.screenHeight >> 1), (outer * GameEngine.sin(angle + 90) >> 8) + (this.screenWidth >> 1), (outer * GameEngine.sin(angle) >> 8) + (this.screenHeight >> 1));
            }
        }

        // Drawn for every non-zero stage: rainLevel streaks per frame, shifting lower with
        // speed. Some spawn effects into the 7 effect slots, each living 7 to 14 frames.
        if (this.weatherSchedule[this.weatherStage] == 2 || this.weatherSchedule[this.weatherStage] == 3 || this.weatherSchedule[this.weatherStage] == 1) {
            graphics.setColor(13027014);
            int speed;
            if ((speed = queryState(3, this.playerIndex)) == 0) {
                speed = 1;
            }
            // Streaks shift with speed; on wide screens the shift is capped at three screen
            // heights.
            int rise = this.screenHeight * 3 * speed / 320;
            if (this.screenWidth > this.screenHeight && rise > this.screenHeight * 3) {
                rise = this.screenHeight * 3;
            }
            drops:
            for (int drop = 0; drop < this.rainLevel; drop++) {
                int originY = -(this.screenHeight << 2) + rise;
                int originX = (this.screenWidth >> 1) - (curveX << 3);
                int inner;
                int outer = (inner = (this.screenHeight << 2) - rise + engine.nextInt(this.screenHeight)) + 4 + engine.nextInt(10);
                int angle = 45 + engine.nextInt(90);
                // 85 in 100 drops draw a streak; of the rest, those in the lower half either start
                // an effect (40 in 100, if a slot is free) or draw effectImages[2], and those in
                // the upper half start an effect 59 times in 100.
                if (engine.nextInt(100) > 15) {
                    graphics.drawLine((inner * GameEngine.sin(angle + 90) >> 8) + originX, (inner * GameEngine.sin(angle) >> 8) + originY, (outer * GameEngine.sin(angle + 90) >> 8) + originX, (outer * GameEngine.sin(angle) >> 8) + originY);
                } else if ((inner * GameEngine.sin(angle) >> 8) + originY > this.screenHeight >> 1) {
                    if (engine.nextInt(100) <= 40) {
                        int effect = 0;
                        while (true) {
                            if (effect >= this.effectKind.length) {
                                continue drops;
                            }
                            if (this.effectTimer[effect] <= 0) {
                                this.effectKind[effect] = engine.nextInt(2);
                                this.effectTimer[effect] = 7 + engine.nextInt(8);
                                this.effectPos[effect][0] = (inner * GameEngine.sin(angle + 90) >> 8) + originX;
                                this.effectPos[effect][1] = (inner * GameEngine.sin(angle) >> 8) + originY;
                                continue drops;
                            }
                            effect++;
                        }
                    }
                    graphics.drawImage(this.effectImages[2], (inner * GameEngine.sin(angle + 90) >> 8) + originX, (inner * GameEngine.sin(angle) >> 8) + originY, Graphics.TOP | Graphics.LEFT);
                } else if (engine.nextInt(100) > 40) {
                    for (int effect = 0; effect < this.effectKind.length; effect++) {
                        if (this.effectTimer[effect] <= 0) {
                            this.effectKind[effect] = engine.nextInt(2);
                            this.effectTimer[effect] = 7 + engine.nextInt(8);
                            this.effectPos[effect][0] = (inner * GameEngine.sin(angle + 90) >> 8) + originX;
                            this.effectPos[effect][1] = (inner * GameEngine.sin(angle) >> 8) + originY;
                            break;
                        }
                    }
                }
            }
            // Live effects are drawn and lose one frame per render.
            for (int effect = 0; effect < this.effectKind.length; effect++) {
                if (this.effectTimer[effect] > 0) {
                    this.effectTimer[effect]--;
                    graphics.drawImage(this.effectImages[this.effectKind[effect]], this.effectPos[effect][0], this.effectPos[effect][1], Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // The mini-map square is h/8 + h/32 wide: 50 pixels on a 320-high screen.
        int mapSize = (this.screenHeight >> 3) + (this.screenHeight >> 5);
        int mapX = this.screenWidth - (this.screenWidth >> 3) - (mapSize >> 1);
        int mapY = this.screenHeight - (this.screenHeight >> 3) - (mapSize >> 1) - (this.screenHeight >> 4);
        if (engine.hudVisible && engine.session.phase != 5) {
            graphics.setClip(mapX, mapY, mapSize, mapSize);
            SpriteFrames.fillGradientRect(graphics, mapX, mapY, mapSize, mapSize, 4539468, 12040376, true);
            graphics.setColor(0);
            graphics.drawRect(mapX, mapY, mapSize - 1, mapSize - 1);
            // Before the first placement the clip is emptied, so nothing is drawn at the sentinel
            // offset.
            if (this.mapOffsetX == 1000000) {
                graphics.setClip(0, 0, 0, 0);
            }
            int originX = this.mapOffsetX;
            int originY = this.mapOffsetY;
            int pointCount = this.checkpointData.length / 3;
            int cursor = 3;
            int lastX = (this.checkpointData[0] << 1) + originX;
            int lastY = (this.checkpointData[1] << 1) + originY;
            graphics.setColor(0);
            // Track line at twice the path scale, drawn twice with one-pixel offsets for
            // thickness, with the cursor wrapping to 0.
            for (int p = 0; p < pointCount; p++) {
                int x = (this.checkpointData[cursor++] << 1) + originX;
                int y = (this.checkpointData[cursor++] << 1) + originY;
                cursor++;
                int x0 = lastX - 1;
                int x1 = x - 1;
                int y0 = lastY - 1;
                int y1 = y - 1;
                for (int pass = 0; pass < 2; pass++) {
                    graphics.drawLine(x0, lastY, x1, y);
                    graphics.drawLine(lastX, y0, x, y1);
                    x0++;
                    y0++;
                    x1++;
                    y1++;
                }
                lastX = x;
                lastY = y;
                if (cursor >= this.checkpointData.length) {
                    cursor = 0;
                }
            }
            graphics.setColor(0);
            graphics.fillRect(lastX - 1, lastY - 1, 2, 2);
            int visible = 0;
            int lapUnits = this.trackLength * this.segmentLength;
            // Map scale in 8.8: map length per lap unit.
            int mapScale = (this.totalTrackLength << 8) / lapUnits;
            for (int racer = 0; racer < this.racerCount; racer++) {
                if (this.racerHealth[racer] > 0 && this.racerState[racer] != 3) {
                    this.orderIndex[visible] = racer;
                    this.sortKeys[visible] = (this.racerMotion[racer][0] >> 8) * mapScale >> 8;
                    visible++;
                }
            }
            int playerX = -1;
            int playerY = -1;
            // Racers are sorted by map distance, then the legs are walked once and each racer is
            // placed by linear interpolation along the leg that contains its distance.
            if (visible > 0) {
                for (int start = visible - 2; start >= 0; start--) {
                    int pos = start;
                    int key = this.sortKeys[start];
                    int who = this.orderIndex[start];
                    for (; pos < visible - 1 && key > this.sortKeys[pos + 1]; pos++) {
                        this.sortKeys[pos] = this.sortKeys[pos + 1];
                        this.orderIndex[pos] = this.orderIndex[pos + 1];
                    }
                    this.sortKeys[pos] = key;
                    this.orderIndex[pos] = who;
                }
                int covered = 0;
                int next = 0;
                int key = this.sortKeys[0];
                int fromX = this.checkpointData[0] << 1;
                int fromY = this.checkpointData[1] << 1;
                int readPos = 3;
                for (int p = 0; p < pointCount; p++) {
                    int toX = this.checkpointData[readPos++] << 1;
                    int toY = this.checkpointData[readPos++] << 1;
                    int lengthPos;
                    if ((lengthPos = readPos - 3) < 0) {
                        lengthPos += this.checkpointData.length;
                    }
                    int segLength = this.checkpointData[lengthPos];
                    readPos++;
                    int segEnd = segLength + covered;
                    for (; key >= covered && key <= segEnd; key = this.sortKeys[next]) {
                        if (this.orderIndex[next] == this.playerIndex) {
                            graphics.setColor(65280);
                        } else {
                            graphics.setColor(16711680);
                        }
                        int dx = toX - fromX;
                        int dy = toY - fromY;
                        int stepX = dx * (key - covered);
                        int stepY = dy * (key - covered);
                        int offX = stepX / segLength;
                        int offY = stepY / segLength;
                        int dotX = offX + fromX;
                        int dotY = offY + fromY;
                        if (this.orderIndex[next] == this.playerIndex) {
                            playerX = dotX;
                            playerY = dotY;
                        } else {
                            graphics.fillRect(dotX - 2 + this.mapOffsetX, dotY - 2 + this.mapOffsetY, 5, 5);
                            graphics.setColor(0);
                            graphics.drawRect(dotX - 2 + this.mapOffsetX, dotY - 2 + this.mapOffsetY, 4, 4);
                        }
                        if (++next >= visible) {
                            break;
                        }
                    }
                    if (next >= visible) {
                        break;
                    }
                    covered = segEnd;
                    fromX = toX;
                    fromY = toY;
                    if (readPos >= this.checkpointData.length) {
                        readPos = 0;
                    }
                }
            }
            // The player's dot recentres the map: the offset becomes twice the anchor minus the
            // player's position, so the player lands at the box centre (x 210 on a 240-wide
            // screen, y 260 on a 320-high one); the track and other dots, drawn above, used the
            // previous offset.
            if (playerX != -1) {
                this.mapOffsetX = (this.screenWidth >> 2) + (this.screenWidth >> 3) + (this.screenWidth >> 4);
                this.mapOffsetY = (this.screenHeight >> 2) + (this.screenHeight >> 3) + (this.screenHeight >> 5);
                this.mapOffsetX += this.mapOffsetX - playerX;
                this.mapOffsetY += this.mapOffsetY - playerY;
                graphics.setColor(65280);
                graphics.fillRect(playerX - 3 + this.mapOffsetX, playerY - 3 + this.mapOffsetY, 7, 7);
                graphics.setColor(0);
                graphics.drawRect(playerX - 3 + this.mapOffsetX, playerY - 3 + this.mapOffsetY, 6, 6);
            }
            graphics.drawRect(mapX, mapY, mapSize - 1, mapSize - 1);
        }
    }
}
