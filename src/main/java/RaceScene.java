/*
 * Runs one race on a 176×220 screen. It loads the track's rows from a level resource, then each
 * frame moves the player, six rivals, boulders, power-ups and particles, and paints the road from
 * back to front with a perspective divide: x·128/distance + 88 across, and (height −
 * cameraTilt)·128/distance + 156 down. update(keys) branches on state through countdown, racing,
 * crash hop, recovery, time-out and results. It clears eight depth buckets, lets updateRivals and
 * the player insert themselves, and drawRoad then draws each bucket inside the road row of the
 * same depth, so update must run before paint. Track position, cameraShift and cameraTilt are
 * shared by physics, rival placement and drawing, and several GameState fields (combo, health,
 * lives) serve as counters. The constructor loads colours and images before resetRace, and
 * reloadAssets swaps track-dependent assets after level is advanced.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class RaceScene {
  // Race sub-states kept in state.
  private static final int SC_RINIT = 4;    // start countdown
  private static final int SC_RRUN = 0;    // normal racing
  private static final int SC_RIMPACT = 1;    // bounce after a crash
  private static final int SC_RSTUN = 2;    // camera recentres and the car drops back onto the road
  private static final int SC_RFINISH = 6;    // results screen after the finish line
  private static final int SC_RLOSE = 5;    // time ran out

  /**
   * Owning screen; in this class it is only used to open the pause menu when
   * MainScreen.exitRequested is set.
   */
  private MainScreen canvas;

  /**
   * Race mode shared with other screens. MODE_SINGLE changes which MainScreen state a lost or
   * finished race moves to, and paint shows the score on time-out only when mode is 0.
   */
  public static int mode;

  // Value of mode for a single race.
  private static final int MODE_SINGLE = 1;

  /**
   * Index of the current track, 0..5 since trackVariants has six entries. It names the
   * level<n>.bin file and selects the variant; updateFinish advances it after a non-single race
   * and treats 5 as the last.
   */
  public static int level = 0;

  // 13 palette entries per track variant × 3 variants = 39 ints
  private static final int[] palettes = {
    15721914, 16777178, 9059098, 12544564, 16757337,
    16765561, 12178426, 16636296, 4849664, 0,
    14650951, 7152145, 12632256, 6453395, 7248302,
    3951194, 4416885, 9271122, 12359003, 13393423,
    16570760, 4849664, 0, 11963471, 9056779,
    12632256, 14347253, 16777215, 9224672, 13487565,
    9293812, 14671868, 4866709, 4954063, 1261709,
    664655, 1869255, 931686, 8427729
  };


  /**
   * Road surface colour for odd rows, with roadColorB on even rows, so the stripes move as rows
   * scroll. loadThemeColors fills this and the next twelve colour fields in declaration order from
   * one 13-entry block of palettes.
   */
  private int roadColorA;

  private int roadColorB;
  /**
   * Road colours for odd and even rows whose left kind is 5, used there in place of roadColorA and
   * roadColorB.
   */
  private int curbColorA;

private int curbColorB;

/**
 * Grass bands behind the road: grassLight on odd rows, grassDark on even ones.
 */
private int grassLight;

private int grassDark;

/**
 * Fills the whole screen first on each paint, showing wherever no background image or row covers
 * it.
 */
private int backgroundColor;

/**
 * Pillars and cross beam drawn by drawCurbPair.
 */
private int curbColor;

/**
 * Strips between consecutive road edges on kind 5 rows, 3840/distance pixels tall.
 */
private int barrierColor;

/**
 * Deck band that drawCurbPair draws above the road.
 */
private int bridgeColor;

/**
 * Rail faces drawn by drawGuardrail.
 */
private int railColor;

/**
 * Ground beside a guardrail, filled from the rail out to the screen edge.
 */
private int dirtColor;

/**
 * Rail quads that drawBridge draws on rows of kinds other than 4.
 */
private int lineColor;

/**
 * Track variant for each level, 0..2. It picks the palette block, the backgrounds, the smoke and
 * roadside object images, the music and the horizon offset.
 */
public static final int[] trackVariants = { 1, 0, 2, 1, 0, 2 };

  /**
   * Pixels by which the far background is raised above the road horizon, indexed by variant.
   */
  private final static byte[] horizonOffsets = { 3, 20, 10 };

private int horizonOffset;





  /**
   * Current race sub-state, one of the SC_ values; update and paint branch on it.
   */
  private int state;
  /**
   * Slope angle from angleBetween for the row pair checked last; updatePhysics compares it with
   * the next pair to throw the car up over crests.
   */
  private int lastSlope;
  /**
   * Consecutive frames with both wheel lines off the road (edge state 6); reaching 50 calls
   * startRecovery.
   */
  private int crashTimer;
  /**
   * Race clock in milliseconds. It starts at 90000 and tickTime takes 60 off per call, so the
   * clock allows 1500 ticks.
   */
  private int timeLeft;
  /**
   * Zero-based finishing place of the player. Besides the results screen, spawnRivals uses it to
   * move every rival's start 40 units per place.
   */
  public static int finishPlace;
  /**
   * Seven slots in finishing order. updateRivals adds rivals as they cross the end, and finishRace
   * adds the player and the rivals still racing. Each entry's lives field then holds its race time
   * in milliseconds.
   */
  private GameState[] rivalResults;
  /**
   * Time bonus, timeLeft+1000 added at the finish. The results screen counts it up, and outside
   * single mode updateFinish adds it to score.
   */
  public static int bonus;
  /**
   * Running score shown on the results and time-out screens; the constructor only clears it for a
   * new game.
   */
  public static int score;
  // Countdown step; also the results-screen step and the time-out delay.
  private int phase;
  /**
   * Frame counter for the current phase: pause frames between countdown digits, frames per results
   * row, then the bonus counted so far.
   */
  private int phaseTimer;
  // X position of each countdown digit.
  private int[] countdownX = new int[4];
  // Road rows: [row][left x, right x, height, left kind, right kind].
  private short[][] trackPoints;
  // Track position and its offset inside the current row.
  private int trackPos;
  /**
   * trackPos starts at 0 and falls as the car moves forward, so trackFrac = trackPos%96 is
   * normally -95..0 and scrollRow = -(trackPos/96) counts the rows passed.
   */
  private int trackFrac;
  // Nearest row drawn.
  private int scrollRow;
  // Farthest row drawn.
  private int curRow;
  // Road edges in screen space at the player's row.
  private int roadLeftX;
  /**
   * roadLeftX and roadRightX are set by playerEdgeState, which projects the edges at distance 32
   * (a scale of 4). Steering limits and wall pushes compare them with playerLeft and playerRight.
   */
  private int roadRightX;
  /**
   * (rows-2)*96, the distance the player covers before updatePhysics finishes the race; paint
   * scales the progress markers by it.
   */
  private int trackLength;
  // Horizontal camera offset applied to every projected row.
  private int cameraShift;
  // Camera height applied to every projected row.
  private int cameraTilt;
  // Wall-scrape sparks. Stride 6, 10 slots.

private int[] sparks;
  // Smoke screen particles. Stride 6, 12 slots.

private int[] dustParticles;

/**
 * Number of live sparks; paint skips drawSparks when it is 0.
 */
private int sparkCount;
  // Wheel smoke puffs: x, y, frame for four slots.

private int[] wheelSmoke;
  // Rolling boulders. Stride 13, 16 slots.

private int[] obstacles;

/**
 * Number of live boulders; updateEffects skips updateBoulders at 0. Each 13-int entry holds start
 * x,y, landing x,y on the road edge, current x,y, last screen box (x, y, half width, height),
 * phase (0 free, 1 falling, 2 rolling), slot id row*2+side and a speed in 8.8 units.
 */
private int obstacleCount;
  // Boulder debris. Stride 5 (x,y,frame,vx,vy), 8 slots.

private int[] debris;
  // Time left of the boulder hit effect; 0 = inactive.
  private int debrisTimer;
  // Origin of the boulder hit puff.
  private int impactX;

private int impactY;

// --- Sprite assets ---
  // Far parallax background image (bg<track>_0.png).
  private SpriteImage bgFarImg;
  // Near parallax background image (bg<track>_1.png).
  private SpriteImage bgNearImg;
  private SpriteImage boulderImg;
  private SpriteImage lightImg;
  private SpriteImage bulletImg;
  private SpriteImage speedoImg;
  private SpriteImage powerupImg;
  private SpriteImage holderImg;
  private SpriteImage shadowImg;

  /**
   * HUD item icons. pendingItem-1 selects the held item, boostTimer%5 cycles through entries 0..4
   * while a pickup rolls, and entry 4 marks the special timer.
   */
  public static SpriteImage[] hudIcons;
  private SpriteImage[] obstacleImgs;
  private SpriteImage[] splashImgs;
  private SpriteImage[] smokeImgs;
  private SpriteImage[] boulderDebrisImgs;
  private SpriteImage[] puffImgs;
  private SpriteImage[] shieldImgs;

  /**
   * Splash frame order. drawPlayer shows each entry for two frames, using frames 0..2 for the left
   * splash and 3..5 for the right.
   */
  private final static short splashSequence[] =  new short[]{0,1,2,1};
  /**
   * Runs 0..7 while splashing and wraps; splashFrame>>1 picks the sequence entry.
   */
  private int splashFrame;

  /**
   * Camera shift per frame while a direction is held. steerIndex climbs one entry per frame, so
   * holding a turn gives 2, 4, 6, 7, 8, 8, 9, 9, 9, then 10.
   */
  private final static short steerSteps[] = new short[]{0,2,4,6,7,8,8,9,9,9,10};

  /**
   * Position in steerSteps. It resets to 0 when steering stops, when turning from the opposite
   * steer frame, and on recovery.
   */
  private int steerIndex;

  /**
   * Player car, 0..10. It indexes baseAccel, dragCoef and the size tables, names the car images
   * and selects the special ability.
   */
  public static int carType;
  private int carWidth;
  private int carHeight;
  /**
   * Screen x of the car's left wheel line; playerRight is 10 px in from the sprite's right edge.
   * Both stay fixed because steering moves the road through cameraShift.
   */
  private int playerLeft;
  private int playerRight;
  /**
   * Speed change from the last accelerate or brake call, -1 after a reset or recovery. When it is
   * 0..60, updateRivals targets the pack just under the player's speed.
   */
  private int speedDelta;
  /**
   * Height of the car in 8.8 fixed point, negative above the road. During the countdown it starts
   * positive and drives the camera settling as it falls to 0.
   */
  private int jumpY;
  /**
   * Sprite index for the car: 0 for the left steer frame (bits 8/0x200), 1 straight, 2 for the
   * right steer frame. It also sets bullet drift and the steering held while airborne.
   */
  private int lane;
  /**
   * Frames left before the steer frame may change; changeLane makes a change take two frames.
   */
  private int laneCooldown;
  /**
   * Drag coefficient from dragCoef, used by accelerate, brake and the extra-speed decay.
   */
  private int dragFactor;
  /**
   * Throttle gain per frame from baseAccel.
   */
  private int accel;
  /**
   * Minus half of accel, the engine-off slowdown used by brake and by the extra-speed decay.
   */
  private int rollingResist;
  // Car physics constants (11 entries each)
  public final static short[] baseAccel = new short[]{240,200,225,210,215,210,220,220,235,205,230};
  public final static short[] dragCoef = new short[]{56,64,62,64,50,64,60,61,52,63,54};

  /**
   * The player's GameState, drawn from depth bucket 0. combo holds the edge state (0 on road,
   * 2/4/6 off an edge, 1 in water, 8 crashed), health the recovery stage, and lives the stage
   * recovery starts at.
   */
  private GameState player;
  /**
   * Held item: 0 for none, otherwise 1..5 as listed in handleInput. The HUD shows it and key 64
   * spends it.
   */
  private int pendingItem;
  // Power-up boxes on the seventh row drawn: left x, y, width, right x.
  private int[] hitBoxes;
  /**
   * Pickup roulette frames, set to 30 on collection. updateEffects slows the countdown near its
   * end and rolls pendingItem when it reaches 0; no power-up is collected while it runs.
   */
  private int boostTimer;
  /**
   * Nitro frames left from 30; each frame updatePhysics sets extraSpeed to 256 per nitro frame
   * used so far.
   */
  private int nitroTimer;
  /**
   * Shield frames, counted down only in SC_RRUN. While it is set, updatePhysics skips obstacle and
   * boulder crashes, and a rear-end hit on a rival pushes the rival aside instead of slowing the
   * player.
   */
  private int shieldTimer;
  /**
   * Lightning step, 0 when idle. updateEffects advances it each frame and drawLightning grows the
   * bolt with it.
   */
  private int lightningStage;
  // Active smoke cloud timer.
  private int smokeTimer;
  // Special ability time left (0 = inactive).
  private int specialTimer;

  /**
   * Special effect: 0 none, 1 bullet flying, 2..4 hit puff frames.
   */
  private int missileState;
  private int missileX;
  private int missileY;
  /**
   * Holds the bullet's track position while a bullet flies, and for cars 9 and 10 the frame of the
   * puff drawn on the car.
   */
  private int missileAltitude;
  /**
   * Sideways bullet movement per frame: -5, 0 or 5, from the steer frame at firing.
   */
  private int missileDrift;

  // Per-carType baked widths/heights; index = carType*2 + (0=width, 1=height)
  private static final short[] carSizes = new short[]{38,34,30,34,35,43,37,37,34,35,38,49,52,56,33,59,50,29,33,54,35,39};
  // Frame size of each car's steering strip, same layout.
  private static final short[] stripFrameSizes = new short[]{40,34,30,34,36,44,37,37,42,35,37,49,51,56,39,59,52,29,33,54,40,38};

  // Start offsets and lanes of the six rivals, in pairs.
  private final static int rivalOffsets[] = new int[]{0,3,40,1,80,3,120,1,160,3,200,1,240,3,280,1,320,3,360,1};
  /**
   * Six rivals, indexed by the grid slot spawnRivals drew for them; the index also sets the
   * catch-up push in updateRivals.
   */
  private GameState[] rivals;
  /**
   * Eight depth buckets of up to seven cars each. They are refilled every update and drawn by
   * drawRoad inside the road row of the same depth.
   */
  private GameState[][] rivalQueues;
  /**
   * Car count per bucket; update sets every count to 0 before refilling.
   */
  private int[] queueSizes;

  private SpriteImage[] digitImgs;
  private SpriteImage statusBarImg;
  private SpriteImage playerStatusImg;
  private SpriteImage oppStatusImg;
  private SpriteImage clockImg;
  private SpriteImage[] directionImgs;
  /**
   * HUD arrow timer. Arrow rows (kinds 11 and 12) set it to -20 or 20, it eases back to 0 one step
   * per frame, and its sign picks the arrow.
   */
  private int steerTimer;

  /**
   * 10×10 table for angleBetween, indexed by the shares of |dx| and |dy| in tenths of |dx|+|dy|.
   * Entries cover one quadrant, and angleBetween adds 0, 90, 180 or 270.
   */
  private static final byte[] angleTable = new byte[] { 45, 27, 18, 14, 11, 9, 8, 7, 6, 6, 63, 45, 34, 27, 22, 18, 16, 14, 13, 11, 72, 56, 45, 37, 31, 27, 23, 21, 18, 17, 76, 63, 53, 45, 39, 34, 30, 27, 24, 22, 79, 68, 59, 51, 45, 40, 36, 32, 29, 27, 81, 72, 63, 56, 50, 45, 41, 37, 34, 31, 82, 74, 67, 60, 54, 49, 45, 41, 38, 35, 83, 76, 69, 63, 58, 53, 49, 45, 42, 39, 84, 77, 72, 66, 61, 56, 52, 48, 45, 42, 84, 79, 73, 68, 63, 59, 55, 51, 48, 45 };

  /**
   * Sine of each whole degree scaled by 1024, filled by buildSineTable.
   */
  private static short[] sineTable;

  /**
   * Bresenham error term, kept between stepLine calls while they aim at the same target.
   */
  private int bresenhamError;

  // signals to stepLine that the target changed
  private int bresenhamStartX;
  private int bresenhamStartY;

  /**
   * Order matters: tables and buffers first, then car stats from carType, then colours, then
   * images (which also create the rivals), and last resetRace, which needs both the track and the
   * rivals.
   */
  public RaceScene(MainScreen canvas, boolean newGame) {
    this.canvas = canvas;
    buildSineTable();
    wheelSmoke = new int[12];
    sparks = new int[60];
    dustParticles = new int[72];
    hitBoxes = new int[4];
    obstacles = new int[208];
    debris = new int[40];
    player = new GameState(0);
    queueSizes = new int[8];
    rivalQueues = new GameState[8][7];

    // Sizes are stored in pairs, so carType 3 reads entries 6 and 7.
    carWidth = carSizes[carType<<1];
    carHeight = carSizes[(carType<<1)+1];

    accel = baseAccel[carType];
    // For carType 0, accel 240 gives rollingResist -120.
    rollingResist = -(accel >> 1);
    dragFactor = dragCoef[carType];

    // Score only resets when starting a fresh game.
    if(newGame) score = 0;
    // Colours and images depend on level and carType, which must already be set.
    loadThemeColors();
    loadImages();
    resetRace();

  }

private final void loadImages() {
		// Opens /res_1.bin before the image loads below; loadLevel opens /res_0.bin for track
		// data.
		MainScreen.openResources("/res_1.bin");

int variant = trackVariants[level];
		// Parallax BG pair: bg<track>_0.png + bg<track>_1.png.
		bgFarImg = new SpriteImage("bg"+variant+"_0.png", false);
		bgNearImg = new SpriteImage("bg"+variant+"_1.png", false);
		// Boulders, their debris and the bullet.
		boulderImg = new SpriteImage("boulder.png", true);
		// Debris frames are 9×9 pieces cut from one strip.
		boulderDebrisImgs = new SpriteImage("boulderd.png", false).split(9, 9);
		bulletImg = new SpriteImage("bullet.png", true);
		// Player car — index 1 is the straight sprite, 0/2 are the steering frames.
		player.sprites = new SpriteImage[3];
		player.sprites[1] = new SpriteImage("car"+carType+"a.png", false);
		// The two steering frames come from a strip cut with stripFrameSizes, which can differ
		// from carSizes for the same car.
		SpriteImage[] sideStrip = new SpriteImage("car"+carType+"b.png", false).split(stripFrameSizes[(carType<<1)], stripFrameSizes[(carType<<1)+1]);
		player.sprites[0] = sideStrip[0];
		player.sprites[2] = sideStrip[1];
		// Rivals are built here, between the car and HUD images; their start offsets depend on the
		// last finishPlace.
		spawnRivals(finishPlace);
		// HUD widgets.
		clockImg = new SpriteImage("clock.png", false);
		directionImgs = new SpriteImage("directions.png", false).split(25,22);
    digitImgs = new SpriteImage("font.png", false).split(8, 10);
    lightImg = new SpriteImage("light.png", true);
    
    // Variant 0 uses the obj_0 roadside images; the other variants use obj_1.
    int typ = (trackVariants[level] == 0)?0:1;
    obstacleImgs = new SpriteImage[2];
    obstacleImgs[0] = new SpriteImage("obj_"+typ+".png", true);
    obstacleImgs[1] = new SpriteImage("obj_"+typ+"a.png", true);


    powerupImg = new SpriteImage("powerup.png", true);
    puffImgs = new SpriteImage("puff.png", false).split(24, 24);
    holderImg = new SpriteImage("pu_holder.png", false);
    shadowImg = new SpriteImage("shadow.png", false);
    shieldImgs = new SpriteImage("shield.png", false).split(34, 34);
    smokeImgs = new SpriteImage("smoke_"+variant+".png", false).split(12, 11);
    speedoImg = new SpriteImage("speedo.png", false);
    statusBarImg = new SpriteImage("status_bar.png", false);
    oppStatusImg = new SpriteImage("status_opp.png", false);
    playerStatusImg = new SpriteImage("status_player.png", false);
    splashImgs = new SpriteImage("watersplash.png", false).split(21, 14);

  }

  // Re-load level-specific assets when level is incremented in championship.
  public final void reloadAssets() {
		// Called after level has been increased, since it reads trackVariants[level-1], so level
		// must be at least 1. Variant images and colours are dropped and reloaded only when the
		// variant changes; rivals, results, buckets and track rows are always rebuilt.
		MainScreen.openResources("/res_1.bin");
		// Only re-load BG/obstacles when variant actually changes between previous and new level.
		boolean variantChanged = trackVariants[level] != trackVariants[level-1];
		if(variantChanged) {
			bgFarImg = null;
			bgNearImg = null;
			smokeImgs = null;
			for( int i=obstacleImgs.length; i-->0; )	obstacleImgs[i] = null;
		}
		// References are cleared and System.gc is requested before the new images are made, so the
		// old objects can be reclaimed before the new ones are allocated.
		rivals = null;
		rivalResults = null;
		for( int i=rivalQueues.length; i-->0; ) for( int j=rivalQueues[i].length; j-->0; ) rivalQueues[i][j]= null;
		trackPoints = null;
		System.gc();

		spawnRivals(finishPlace);
		if(variantChanged) {
			int variant = trackVariants[level];
			bgFarImg = new SpriteImage("bg"+variant+"_0.png", false);
			bgNearImg = new SpriteImage("bg"+variant+"_1.png", false);
		    int typ = (trackVariants[level] == 0)?0:1;
		    obstacleImgs[0] = new SpriteImage("obj_"+typ+".png", true);
		    obstacleImgs[1] = new SpriteImage("obj_"+typ+"a.png", true);
		    smokeImgs = new SpriteImage("smoke_"+variant+".png", false).split(12, 11);
			// Colours depend only on the variant, so they are reloaded only here.
			loadThemeColors();

		}
		resetRace();
	}

  /**
   * Puts the scene back to the countdown on the current level. It reloads the track rows, resets
   * the player, rivals, buckets, particles and timers, and restarts the music.
   */
  public final void resetRace() {
    loadLevel("level"+level+".bin");
    trackFrac = trackPos = curRow = scrollRow = 0;
    // Centres row 0 on screen. For example, left 100 and right 196 give cameraShift -148, which
    // places the edges at -48 and 48 around x 88.
    cameraShift = -trackPoints[0][0]-(trackPoints[0][1] -trackPoints[0][0] >>1);
    player.reset();
    lane = 1;

    laneCooldown = 3;
    player.combo = 0;
    int i = wheelSmoke.length;
    while( i-- > 0 ) wheelSmoke[i] = -1;
    i = sparks.length;
    while( i-- > 0 ) sparks[i] = -1;
    i = dustParticles.length;
    while( i-- > 0 ) dustParticles[i] = -1;
    i = obstacles.length;
    while( i-- > 0 ) obstacles[i] = 0;
    i = debris.length;
    while( i-- > 0 ) debris[i] = -1;
    i = queueSizes.length;
    while( i-- > 0 ) queueSizes[i] = 0;

    // Put the rivals back on their start positions and lanes.
    i = 6; // six opponents
    // Each rival returns to the start offset and lane that spawnRivals stored in raceData;
    // raceData[2] = 0 marks it as still racing.
    for( ; i-- > 0; ) {
	rivals[i].reset();
	rivals[i].position =
	    rivals[i].raceData[0];
	rivals[i].raceData[2] = 0;
	rivals[i].laneSlot =
	    rivals[i].raceData[1];
    }

    // Slope of the first row pair, so the first crest check compares against the real starting
    // slope.
    lastSlope = angleBetween(0, trackPoints[0][2], 96, trackPoints[1][2]);
    // The car sits centred at x 88 with its bottom at y 215.
    player.screenX = 88-(carWidth>>1);
    player.screenY = 215 - carHeight;
    playerLeft = player.screenX;
    playerRight = playerLeft+carWidth-10;

    // HUD + transients reset (timers, particles, sparks, smoke, items, etc.)
    speedDelta = -1;
    steerIndex = 0;
    obstacleCount = 0;
    sparkCount = 0;
    debrisTimer = 0;
    specialTimer = 0;
    nitroTimer = 0;
    shieldTimer = 0;
    lightningStage = 0;
    smokeTimer = 0;
    missileState = 0;
    steerTimer = 0;
    // Must run before the cameraTilt change below, because it sets cameraTilt from the row height.
    setRoadPosition(0, 0);
    pendingItem = 0;
    boostTimer = 0;
    crashTimer = 0;
    timeLeft = 90000;
    i = countdownX.length;
    while( i-- > 0 ) countdownX[i] = -8;
    // Begin in "preparation to race" mode
    jumpY = 100<<7;
    // jumpY of 12800 is 50 px in 8.8, so cameraTilt starts 50 units off its road value.
    // updateCountdown removes 256 from jumpY and adds 1 to cameraTilt per frame, settling in 50
    // frames.
    cameraTilt -= jumpY>>8;
    // New results table; rivals fill it as they finish.
    rivalResults = new GameState[7];
    phaseTimer = 0;
    phase = 0;
    bonus = 0;
    playTrackMusic();
    state = SC_RINIT;
  }

  /**
   * Picks looping music by variant: variant 1 plays track 1, variant 0 plays track 2, and variant
   * 2 plays track 3.
   */
  public final void playTrackMusic() {

    if( trackVariants[level] == 1 )
      GameScreen.playTrack(1, true);
    else if( trackVariants[level] == 0 )
      GameScreen.playTrack(2, true);
    else
      GameScreen.playTrack(3, true);
  }


  private final void loadThemeColors() {
    // Each variant owns 13 entries; variant 2 reads entries 26 to 38, the last of the 39.
    int i = 13 * trackVariants[level];

    roadColorA = palettes[i++];
    roadColorB = palettes[i++];
    curbColorA = palettes[i++];
    curbColorB = palettes[i++];

    grassLight = palettes[i++];

    grassDark = palettes[i++];
    backgroundColor = palettes[i++];
    curbColor = palettes[i++];
    barrierColor = palettes[i++];
    bridgeColor =  palettes[i++];
    railColor = palettes[i++];
    dirtColor = palettes[i++];
    lineColor = palettes[i];
    horizonOffset = horizonOffsets[trackVariants[level]];
  }


  /**
   * Chooses six different cars other than the player's, sorts them by a key, and gives each a
   * random grid slot k that sets its start offset and lane.
   */
  private final void spawnRivals(int place) {

    rivals = new GameState[6];
    short[] cars = new short[11];
    short i = 11;
    while( i-- >0 )
      cars[i] = i;
    // cars now holds the other ten car numbers at the front. removeAt leaves a duplicate at the
    // end, so length tracks how many entries are valid.
    removeAt(cars, carType);
// Ten cars remain once the player's own is removed. length counts the valid entries in cars.
int length = 11 - 1;
    short[] picked = new short[6];
    int n = picked.length;
    // 12 is larger than any key, so insertSorted always finds a place before the filled end.
    while( n-->0 )
      picked[n] = 12;
	   n = 6;
    while( n-->0 )
      {
	// Draws from the remaining cars and then removes the one drawn, so no car is picked twice.
	int j = MainScreen.randomBelow(length--);
	int car = cars[j];
	// Sort key: car 0 stays 0, car 10 becomes 1, and cars 1..9 become 2..10, which puts car 10
	// right after car 0. The loop below maps the keys back.
	if( car == 10 ) car = 1;
	else if( car >0 ) car++;

	insertSorted(picked, car);
	removeAt( cars, j);
      }
    short[] order = new short[6];
    i = 6;
    while( i-- > 0 )
      order[i] = i;
    length = 6;
    // Takes the sorted cars in turn and gives each a random grid slot not yet used.
    for( n = 0; n <6; n++ )
      {
	int car = picked[n];
	if( car == 1 ) car = 10;
	else if( car >0 ) car--;

	int j = MainScreen.randomBelow( length);
	short k = order[j];
	removeAt(order,j);
	length--;

	rivals[k]=new GameState(1) ;
    rivals[k].raceData=  new int[3]; // { start offset, start lane, frames past the finish }
	// The rival takes the start position of the grid slot k drawn at random. Each place lower that
	// the player finished (finishPlace) moves every rival 40 units further ahead.
	rivals[k].raceData[0] =  rivalOffsets[k*2] - place*40;
	rivals[k].raceData[1] =  rivalOffsets[k*2+1];
	rivals[k].setSprite(
		new SpriteImage("car"+car+"a.png", true ));
      }
  }


  /**
   * Inserts value before the first entry not smaller than it, shifting the rest right and dropping
   * the last entry. If every entry is smaller, nothing is inserted.
   */
  private final void insertSorted(short[] values, int value) {
    for( int i = 0; i <values.length; i++ )
      if( value <= values[i] ) {
        System.arraycopy(values, i, values, i+1, values.length - (i+1) );
        values[i] = (short) value;
        return;
      }
  }




  /**
   * Shifts the entries after index one place left; the last entry keeps its old value.
   */
  private final void removeAt(short[] values, int index) {
    System.arraycopy(values, index + 1, values, index, values.length - (index +1) );

  }

  /**
   * Keeps each depth queue sorted with larger position (nearer the camera) first. drawRoad walks a
   * queue from the end, so farther cars are drawn first. Six rivals plus the player exactly fill
   * the seven slots.
   */
  private final void insertRival(GameState car, int queue) {
    int count = queueSizes[queue];
    for( int i = 0; i <count; i++ ) {
      // A car with the same position as one already queued goes after it.
      if( car.position > rivalQueues[queue][i].position ) {
	System.arraycopy(rivalQueues[queue], i, rivalQueues[queue], i+1, count - i );
	rivalQueues[queue][i] = car;
	queueSizes[queue]++;
	return;
      }

    }

    // No queued car is farther back, so this one goes at the end.
    rivalQueues[queue][queueSizes[queue]++] = car;
  }




  /**
   * Draws num with the 8×10 digit font, advancing 8 px per character.
   */
  private final void drawNumber(Graphics g, String num, int x, int y )
  {
    char[] cs = num.toCharArray();
    int cl = cs.length;
    int i=0;
    while( i< cl ) {
      char ch = cs[i];

      // '0'..'9' map to glyphs 0..9; any other character, such as the '/' in the rank, uses glyph
      // 10.
      if( ch>0x2f && ch<0x3a )
	digitImgs[ch-0x30].drawAt(g, x, y );
      else
	digitImgs[10].drawAt(g, x, y );

      x +=8;
      i++;
    }

  }
  // player input


  public final void update( int keys ) {
    // Pause request.
    if(MainScreen.exitRequested)  {
      // A pause request returns before anything moves this frame.
      MainScreen.exitRequested = false;
      canvas.showPauseMenu();
      return;
    }

    // Advance the wheel smoke puffs.
    if( wheelSmoke[2] != -1 )
      advanceWheelSmoke(0);


    // The four smoke slots start at 0, 3, 6 and 9, and a frame value of -1 marks a slot as free.
    if( wheelSmoke[5] != -1 )
      advanceWheelSmoke(3);
    if( wheelSmoke[8] != -1 )
      advanceWheelSmoke(6);
    if( wheelSmoke[11] != -1 )
      advanceWheelSmoke(9);


    // Buckets are rebuilt every frame: updateRivals and the player's insert below fill them, and
    // paint reads them, so update must come before paint.
    int i = 8;
    while( i-- > 0 )  	{	// clear the per-depth draw queues
	queueSizes[i] = 0;
      }
    // steerTimer eases toward 0 by one per frame in every state.
    if( steerTimer >0)
      steerTimer--;
    else if( steerTimer <0)
      steerTimer++;
    // Only the racing, crash and recovery states call tickTime; the countdown and results don't
    // use up time.
    switch(state) {
    case SC_RRUN:
      handleInput( keys );
      updatePhysics();
      updateRivals();
      if(shieldTimer>0) shieldTimer--;
      updateEffects();
      tickTime();
      break;
    case SC_RIMPACT:
      updateCrash();
      updateRivals();
      updateEffects();
      tickTime();
      break;
    case SC_RSTUN:
      updateLanding();
      updateRivals();
      updateEffects();
      tickTime();
      break;
    case SC_RINIT:
      updateCountdown();
      updateRivals();
      break;
    // After time runs out, input and physics still run but speed drops 256 per frame; handleInput
    // returns before the throttle in this state.
    case SC_RLOSE:
      handleInput(keys);
      updatePhysics();
      updateRivals();
      updateEffects();
      player.speed-=256;
      if( player.speed <=0 ) {
	player.speed = 0;
	// tickTime set phase to 45, so the scene moves on 45 frames after the car stops: to state 31
	// in single mode, 32 otherwise.
	if( (--phase) == 0) {
	  MainScreen.state = (mode == MODE_SINGLE)?(short) 31:(short) 32;
	}
      }
      break;
    case SC_RFINISH:
      updateFinish();
      break;
    }




    // The player is drawn from depth queue 0.
    insertRival(player, 0);

  }

  /**
   * Draws the frame: background and road with cars, then either the results overlay, or the
   * effects and HUD.
   */
  public final void paint(Graphics g) {
    g.setColor(backgroundColor);
    g.fillRect(0, 0, 176, 220);
    // Also draws every car, from the depth buckets filled by update.
    drawRoad(g);

    // Results-screen overlay replaces the HUD when post-race.
    if( state == SC_RFINISH ) {
      drawResults(g);
      return;
    }
    // debrisTimer falls once per paint, so the boulder hit effect lasts 40 painted frames, and
    // updateLanding waits for it.
    if(debrisTimer!=0) {
      drawDebris(g);
      debrisTimer--;
    }
    if(sparkCount>0) drawSparks(g);
    if(smokeTimer>0)
      drawDust(g);

    // Speedometer; blinks while nitro is active.
    if(nitroTimer!=0&&(MainScreen.frameCounter>>1&1)==0) ;
    else {
      // One degree per 21 speed units. At speed 0 the angle is 89° and the needle points almost
      // straight down; at speed 3780 it is 269° and points almost straight up.
      int angle = ((player.speed/21))+89;
      int needleX = 11*cosDeg(angle)>>10;
      int needleY = 11*sinDeg(angle)>>10;
      //speedo
      speedoImg.drawImage(g, 141, 185);
      //arrow
      if(nitroTimer==0)	{
	// Needle position projected from speed angle.
	g.setColor(0);
	g.drawLine(156, 200, 156+needleX,200+ needleY);
      }
    }

    // Counts rivals with a smaller position, so rank runs 1..7.
    int rank = 1;
    // Position counter: increments per rival ahead
    for( int i = 6; i-- != 0; )  {
	// Smaller position is further ahead, so the rank runs 1..7.
	if( rivals[i].position < player.position )
	  rank++   ;
      }
    // Status bar
    statusBarImg.drawImage(g, 20, 40);

    // Progress along a 100 px bar. Example: position -2304 on a 4608 track gives 50.
    int opX = ( -rivals[0].position<<8)/trackLength*100>>8;
    // Rival 0 can be behind the start, which gives a negative offset, so its marker is held at the
    // bar start.
    oppStatusImg.drawImage(g, 20 + ((opX >0)?opX:0), 40);

    int plX = ( -player.position<<8)/trackLength*100>>8;
    playerStatusImg.drawImage(g, 18+plX, 36);
    holderImg.drawImage(g, 73, 2);

    // The clock icon blinks during the last 10 seconds.
    if(timeLeft>10000 || (MainScreen.frameCounter&2) !=0)
      clockImg.drawImage(g, 2, 2);
    // Whole seconds left.
    drawNumber(g, ""+timeLeft/1000, 20, 5);

    // Special ability time left
    if(specialTimer>0) {
      hudIcons[4].drawAt(g, 124, 1);
      drawNumber(g, ""+specialTimer, 144, 8);

    }

    drawNumber(g, ""+rank+"/"+7, 132,37);
    // Active power-up icon (boost overrides pickup display)

    if(boostTimer!=0) {
      // While the pickup roulette runs, the icon cycles with boostTimer.
      hudIcons[boostTimer%5].drawAt(g, 79, 6);	}

    else if(pendingItem!=0) {

      hudIcons[pendingItem-1].drawAt(g, 79, 6);
    }
    // drift / steering left/right icon
    if(steerTimer!=0) {

      // Negative steerTimer shows arrow 0, positive shows arrow 1.
      directionImgs[(steerTimer<0)?0:1].drawAt(g, 75, 50);
    }
    // The track title and countdown digits only show within the first 96 units of the race.
    if(player.position>-96)
      drawLevelTitle(g);

    // At 0 seconds the time-out message is drawn; in mode 0 the score is centred under it at 8 px
    // per digit.
    if(timeLeft==0) {
      g.setClip(0, 0, 176, 220);
      MainScreen.drawSmallText(g, MainMidlet.strings[32] , 88
	, 100+10, Graphics.HCENTER | Graphics.BASELINE );

      if(mode==0)
	drawNumber(g, ""+score, (176 -String.valueOf(score).length()*8)>>1,115);
    }

  }

  /**
   * Shows up to three finishers around the player's place, revealing one more row per phase, then
   * the score with the bonus counting up and a prompt.
   */
  private final void drawResults(Graphics g) {

    // Left x that centres one row: place number, a 52 px car cell, the clock and the time.
    int xCenter = ( 176 - (76+clockImg.width+20+5) )>>1;
    int slotY = 5;
    // The window keeps the player in view: place 4 shows rows 2..4, place 0 shows rows 0..2, and
    // place 6 is clamped to rows 4..6.
    int firstRow =   Math.max(0, RaceScene.finishPlace - 2);
    int endIndex = firstRow + 3;
    // Slide the visible window so that finishPlace stays in view.
    if( endIndex >= rivalResults.length ) {
      endIndex = rivalResults.length;
      firstRow = endIndex - 3;
    }
    int shown = 0;
    for( int i =  firstRow; i < endIndex;  ) {
      // phase 1 shows one row, phase 2 two rows, and phase 3 or more all three.
      if(shown>= phase)
	break;
      g.setClip( 0, 0, 176, 220);
      // Player's own row reuses the live sprite; opponents use their scaled race sprite.
      if(i==RaceScene.finishPlace) {
	SpriteImage sprite = player.sprites[1];
	sprite.drawImage(g, xCenter + 8+10+ (52-sprite.width>>1),slotY+ (52-sprite.height>>1) );
      }
      else
	{	 SpriteImage sprite = rivalResults[i].sprites[0];
	// Rival sprites are scaled by depth during the race, so the scale is reset before drawing
	// here.
	sprite.setScale(100);
	sprite.drawScaled(g, xCenter + 8+10+ (52-sprite.width>>1),slotY+ (52-sprite.height>>1) );
	}


      clockImg.drawImage(g, xCenter + 8+20+52,slotY+ (52-clockImg.height>>1) );
      // Finish time in whole seconds, read from the lives field that the finish recording reuses.
      drawNumber(g, "" + rivalResults[i].lives/1000, xCenter + 8+20+5+52+clockImg.width, slotY+21);
      // The player's place number blinks.
      if(i!= RaceScene.finishPlace	|| (MainScreen.frameCounter&2)!=0)
	drawNumber(g, ""+(i+1), xCenter,slotY+21);
      slotY += 52;
      i++;
      shown++;
    }


    // phaseTimer holds the bonus counted so far. The x is centred on the final total's width, so
    // the number stays put while counting.
    if(phase>2)
      drawNumber(g, ""+(score+phaseTimer), (176 -String.valueOf(score+bonus).length()*8)>>1,slotY+5 );

    // Blinking prompt once all rows are shown.
    if(phase>2 && (MainScreen.frameCounter&4)!=0)
      {
	g.setClip( 0, 0, 176, 220);
	MainScreen.drawLargeText(g, MainMidlet.strings[64] ,88,206, Graphics.HCENTER | Graphics.TOP );
      }

  }

  /**
   * Drives the results screen: it reveals a row every 20 frames, counts up the bonus, and on a key
   * in phase 4 leaves the race.
   */
  private final void updateFinish() {
    if(phase==4 && MainScreen.consumeAnyKey()) {
      if(mode==MODE_SINGLE) {
        MainScreen.state = 32;
        return;
      }
      // Outside single mode the bonus is banked, a first place sets this level's bit in
      // MainScreen.selectedMask, and after level 5 the scene goes to state 34 instead of
      // advancing.
      score += bonus;
      if(finishPlace==0)
        MainScreen.selectedMask |= 1<<level;
      if(level==5) {
        MainScreen.state = 34;
        return;
      }
      level++;
      MainScreen.state = 33;
      return;
    }
    // A key during phases 1..3 jumps straight to phase 4 with the full bonus shown.
    if(phase>0 && MainScreen.consumeAnyKey()) {
      phase = 4;
      phaseTimer = bonus;
    }
    // Keep the player rolling at a steady speed behind the results.
    if(player.speed<4096)
      player.speed += 256;
    else if(player.speed>4096)
      player.speed -= 256;
    // The camera keeps rolling with the same row arithmetic as setRoadPosition; drawRoad clamps
    // rows past the end to the last row.
    trackPos -= player.speed>>8;
    trackFrac = trackPos%96;
    scrollRow = -(trackPos/96);
    curRow = scrollRow+8;
    // Phases 1 and 2 last 20 frames each; phase 3 counts the bonus.
    if(phase<3) {
      if(++phaseTimer==20) {
        phase++;
        phaseTimer = 0;
        return;
      }
    }
    else if(phase==3) {
      // Count the bonus up.
      if(phaseTimer<bonus)
        phaseTimer += Math.max(500, bonus>>4);
      // Steps are bonus/16 but at least 500: a bonus of 40000 counts up in 16 frames, and 4000
      // counts up in 8.
      if(phaseTimer>=bonus) {
        phaseTimer = bonus;
        phase = 4;
      }
    }
  }

  /**
   * Takes 60 ms off the clock per call. On reaching 0 while racing, it starts the 45-frame
   * time-out ending.
   */
  private final void tickTime() {
    timeLeft-=60;
    if(timeLeft<0) {
      timeLeft = 0;
      if(state==SC_RRUN) {
	// In the crash and recovery states the clock just stays at 0, and the switch happens on the
	// first SC_RRUN frame.
	phase=45;
	state = SC_RLOSE;
      }
    }
  }


  /**
   * Draws a zigzag bolt from the top of the screen onto rival r, adding a segment per lightning
   * step, with a white edge one step behind. drawRoad calls it after each visible rival.
   */
  private final void drawLightning(Graphics g, GameState r) {
    int carLeft = r.screenX;
    int carRight = carLeft+r.sprites[0].scaledWidth	;
    int carTop = r.screenY+(r.sprites[0].scaledHeight>>3);
    int carMid = (r.sprites[0].scaledWidth>>2);
    int rightTopY = (carTop>>1);
    int midTopY = carTop>>2;
    int d = carTop>>3;
    int midX = carLeft+ ((carRight-carLeft)>>1);
    // Step 4 flashes the whole screen white.
    if(lightningStage==0 || lightningStage==4) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, 176, 220);
    }

    g.setColor(0xffff00);
    // After step 5 the bolt flickers on alternate frames.
    if(lightningStage<6 || (MainScreen.frameCounter&1)!=0)	{

      if(lightningStage>0)
	// Lightning bolt striking the rival, one segment per stage
	g.fillRect( carLeft,0, 1, midTopY);
      if(lightningStage>1)
	g.drawLine( carLeft,midTopY, carRight, rightTopY );
      if(lightningStage>2)
	g.drawLine( carRight,rightTopY, carLeft, rightTopY+midTopY );
      if(lightningStage>3)
	g.drawLine( carLeft,rightTopY+midTopY, midX , carTop-d );
      if(lightningStage>4) {
	g.drawLine( midX,carTop-d, carLeft+carMid , carTop );
	g.drawLine( midX,carTop-d, carRight-carMid , carTop );
      }
      g.setColor(0xffffff);
      // white edge of the bolt, one stage behind
      if(lightningStage>1)
	g.fillRect( carLeft+1,0, 1, midTopY);
      if(lightningStage>2)
	g.drawLine( carLeft+1,midTopY, carRight+1, rightTopY );
      if(lightningStage>3)
	g.drawLine( carRight+1,rightTopY, carLeft+1, rightTopY+midTopY );
      if(lightningStage>4)
	g.drawLine( carLeft+1,rightTopY+midTopY, midX+1 , carTop-d );
      if(lightningStage>5)	{
	g.drawLine( midX-1,carTop-d, carLeft+carMid-1 , carTop );
	g.drawLine( midX+1,carTop-d, carRight-carMid+1 , carTop );
      }
    }

  }

  /**
   * Draws, back to front, the bullet or hit puff, shadow, car, shield, special puffs, water splash
   * and wheel smoke.
   */
  private final void drawPlayer(Graphics g) {

    if(missileState!=0) {
      if(missileState==1)
	bulletImg.drawScaled( g, missileX-(bulletImg.scaledWidth>>1), missileY-(bulletImg.scaledHeight>>1) );
      else
	puffImgs[missileState-2].drawAt( g, missileX-12, missileY-12 );
    }


    // During the countdown the shadow moves with the car by jumpY; otherwise it stays on the road
    // while the car jumps.
    if(state==SC_RINIT)
      shadowImg.drawAt(g, player.screenX+(carWidth>>1) -20, player.screenY + carHeight-10 +(jumpY>>8) );
    else
      shadowImg.drawAt(g, player.screenX+(carWidth>>1) - 20, player.screenY + carHeight-10 );
    // Player car, always centred horizontally.
    player.sprites[lane].drawAt(g, 88 - (player.sprites[lane].width>>1)  , player.screenY + (jumpY>>8)  );

    // The shield alternates two frames every four frames, centred on the car's width.
    if(shieldTimer>0)
      shieldImgs[(MainScreen.frameCounter>>2)&1].drawAt(g, player.screenX + (carWidth-34>>1), player.screenY + carHeight-34  +(jumpY>>8));

    // Cars 9 and 10 show puffs placed by updateEffects while the special runs.
    if((carType==9||carType==10)&& specialTimer!=0) {

      puffImgs[missileAltitude].drawAt(g, missileX, missileY);
    }
    // Water splash while driving through water.
    if(player.combo==1 && player.speed>255)	{
      splashImgs[splashSequence[splashFrame>>1]].drawAt(g, player.screenX + (carWidth>>1)-21 -9,player.screenY + carHeight-14);
      splashImgs[3+splashSequence[splashFrame>>1]].drawAt(g, player.screenX + (carWidth>>1)+9,player.screenY + carHeight-14);

      // Wraps after eight frames, two per sequence entry.
      if(++splashFrame==splashSequence.length<<1)
	splashFrame = 0;
    }
    // Wheel smoke puffs drawn on top of the car.
    if( wheelSmoke[2] != -1 )
      drawWheelSmoke(g, 0);
    if( wheelSmoke[5] != -1 )
      drawWheelSmoke(g, 3);
    if( wheelSmoke[8] != -1 )
      drawWheelSmoke(g, 6);
    if( wheelSmoke[11] != -1 )
      drawWheelSmoke(g, 9);
  }
  /**
   * Crash view: the three puffs that spawnSmoke starts are drawn under the car, which is drawn at
   * its screenX.
   */
  private final void drawCrashedPlayer(Graphics g) {
    // Smoke drawn under the crashed car.
    if( wheelSmoke[2] != -1 )
      drawWheelSmoke(g, 0);
    if( wheelSmoke[5] != -1 )
      drawWheelSmoke(g, 3);
    if( wheelSmoke[8] != -1 )
      drawWheelSmoke(g, 6);

    shadowImg.drawAt(g, player.screenX+(carWidth>>1) -20, player.screenY + carHeight-10 );
    player.sprites[lane].drawAt(g,  player.screenX  , player.screenY + (jumpY>>8)  );

  }

  /**
   * Paints the background, then road rows from the farthest to the nearest, so nearer rows and
   * cars cover farther ones. Each row's cars are drawn right after its road and roadside objects.
   */
  private final void drawRoad(Graphics g) {
    // Distance to the far edge of the eight drawn rows: 768 plus trackFrac, so 673..768.
    int distance = trackFrac+768;
    // clamp row index to the last track row
    int farRow = (curRow< trackPoints.length)?curRow: trackPoints.length-1;
    int leftBound = trackPoints[farRow][0] ;
    int rightBound = trackPoints[farRow][1] ;
    int zBase = trackPoints[farRow][2];
    // Farthest row projected to the screen
    leftBound += cameraShift;
    // The far row's projected edges become prevLeft and prevRight, the top of the first road
    // trapezoid.
    int prevLeft = ((leftBound <<7)/distance)+88;

    rightBound += cameraShift;
    int prevRight = ((rightBound <<7)/distance)+88;

    // topY carries the previous row's screen y down the loop.
    int topY =  zBase-cameraTilt;
    topY = (topY <<7)/distance;
    topY = topY +156;
    // Parallax: the far layer moves by an eighth of cameraShift and the near layer by a quarter,
    // both wrapping at the image width.
    int bx = (cameraShift>>3)% bgFarImg.width;
    // The far image's bottom sits on the horizon row, rounded down to an even y and raised by
    // horizonOffset.
    int by =(topY & 0xfffe)  +1-bgFarImg.height-horizonOffset;
    bgFarImg.drawImage(g, bx,by);
    // A second copy fills the gap opened by the shift.
    if( bx >0)
      bgFarImg.drawImage(g, bx- bgFarImg.width,by);
    else if( bx <0)
      bgFarImg.drawImage(g, bx + bgFarImg.width,by);
    by  = (topY & 0xfffe)  +1-bgNearImg.height;
    bx = (cameraShift>>2)% bgNearImg.width;
    bgNearImg.drawImage(g, bx,by );
    if( bx >0)
      bgNearImg.drawImage(g, bx- bgNearImg.width,by);
    else if( bx <0)
      bgNearImg.drawImage(g, bx+ bgNearImg.width,by);
    // Rows drawn so far, 0 for the farthest; slot 6 is the row whose power-ups set the hit boxes.
    int slot = 0;
    // The decrement in the test means the body sees curRow-1 down to scrollRow, eight rows, each
    // 96 units nearer.
    for( int i = curRow; (i--)!=scrollRow; slot++) {
      //  Iterate curRow → scrollRow.
      int prevDistance = distance;
      distance -= 96;
      int rowIndex = (i< trackPoints.length)?i: trackPoints.length-1;
      leftBound = trackPoints[rowIndex][0] ;
      rightBound = trackPoints[rowIndex][1] ;
      zBase = trackPoints[rowIndex][2];
      short leftKind= trackPoints[rowIndex][3];
      short rightKind= trackPoints[rowIndex][4];
      // The nearest row always ends at distance 0 or less. Its values are blended toward the next
      // row by how far the camera is past it, and distance becomes 1 for the divides; distance
      // -48, for example, blends 50%.
      boolean pastCamera = distance<=0;
      if(pastCamera) {
	// Past the camera: percentage-blend between current & next row.
	int frac1 = (-distance % 96)*100/96;
	int nextRow = (( i+1)< trackPoints.length)? i+1: trackPoints.length-1;
	int leftBound2 = trackPoints[nextRow][0] ;
	int rightBound2 = trackPoints[nextRow][1] ;
	int zBase2 = trackPoints[nextRow][2];
	if( leftBound2 != leftBound )
	  leftBound = leftBound + (( leftBound2 - leftBound )*frac1)/100;
	if( rightBound2 != rightBound )
	  rightBound = rightBound +(( rightBound2 - rightBound )*frac1)/100;
	if( zBase2 != zBase )
	  zBase = zBase + (( zBase2 - zBase )*frac1)/100;
	distance=1;
      }

      // Same projection as for the far row.
      leftBound += cameraShift;
      leftBound = (leftBound <<7)/distance;
      leftBound = leftBound +88;
      rightBound += cameraShift;
      rightBound = (rightBound <<7)/distance;
      rightBound = rightBound +88;
      zBase =  zBase-cameraTilt;
      zBase = (zBase <<7)/distance;
      zBase = zBase +156;
      int size;

      // Kind 7 rows are drawn as water across the full width instead of grass and road.
      if( leftKind != 7 ) {
	// Alternating light/dark grass band from the previous row down to this one.
	g.setColor((i&1)!=0?grassLight:grassDark);
	// Grass band from the previous row's y down to this row's.
	g.fillRect( 0, topY, 176, zBase-topY );
	// Paint road surface (between leftBound/rightBound).
	if(leftKind!=5)
	  g.setColor((i&1)!=0? roadColorA : roadColorB);
	else
	  {
	    // Kind 5 rows get barrier strips from the previous edge to this one, 3840/distance tall,
	    // and use the curb colours for the road.
	    size = (3840/distance);
	    g.setColor(  barrierColor);
	    g.fillRect(  Math.min(leftBound, prevLeft), zBase-size, Math.abs(prevLeft-leftBound), size );
	    g.fillRect(  Math.min(rightBound, prevRight), zBase-size, Math.abs(rightBound-prevRight), size );
	    g.setColor((i&1)!=0? curbColorA : curbColorB);
	  }

	// Road trapezoid from the previous row's edges to this row's.
	GameScreen.drawTrapezoid(g, prevLeft, prevRight, topY, leftBound, rightBound, zBase);
      }
      else
	{
	  // Water row
	  g.setColor(0x4aa4e0);
	  g.fillRect( 0, topY, 176, zBase-topY );
	}





      // Objects on the left side are drawn to the left of leftBound, and those on the right start
      // at rightBound.
      if(leftKind!=0) {
	switch(leftKind   )
	  {
	  case 1:
	  case 13:
	    // Skipped once the edge is off the left side or the row is below the car line at y 215.
	    if(  leftBound<0 || zBase>215 ) break;
	    // 6400/distance is the scale used for roadside objects and power-ups.
	    size = 6400/distance;
	    obstacleImgs[(leftKind==1)?0:1].setScale( size );
	    obstacleImgs[(leftKind==1)?0:1].drawScaled(g, leftBound - obstacleImgs[(leftKind==1)?0:1].scaledWidth,
	      zBase-obstacleImgs[(leftKind==1)?0:1].scaledHeight );
	    break;
	  case 5:
	    drawCurbPair(g, leftBound, rightBound, zBase, prevLeft, prevRight, topY, distance, prevDistance);
	    break;
	  case 6:
	    drawTrackPost(g, leftBound, zBase, distance, prevDistance);

	    break;
	  case 10:
	    drawGantry(g, leftBound, rightBound, zBase, distance, prevDistance);
	    break;
	  case 8:
	    drawGuardrail(g, (rightKind==leftKind)?2:0, leftBound, rightBound, zBase, prevLeft, prevRight, topY, distance, prevDistance);
	    // Boulders on this row's left side have slot id row*2; the right side uses row*2+1.
	    drawObstacleAt(g, i<<1, prevDistance );
	    break;
	  case 3:
	  case 4:
	    // side 2 draws both sides in one call when the right kind matches, so the right-side case
	    // below only draws when the kinds differ.
	    drawBridge(g, leftKind, (rightKind==leftKind)?2:0, leftBound, rightBound, zBase, prevLeft, prevRight, topY, distance, prevDistance);
	    break;
	  case 2:
	    if( zBase>220	) break;
	    size = 6400/distance;
	    powerupImg.setScale(size);
	    // Power-ups are drawn as two boxes either side of the road centre, whichever side holds
	    // the kind.
	    int centerX = leftBound+((rightBound-leftBound)>>1);
	    int boxY = zBase-powerupImg.scaledHeight;
	    int boxX = 	centerX-(powerupImg.scaledWidth<<1);
	    // Only the seventh row drawn sets the power-up hit boxes used by collectPowerup.
	    if(slot==6) {
	      hitBoxes[0] = boxX;
	      hitBoxes[1] = boxY;
	      hitBoxes[2] = powerupImg.scaledWidth;
	      hitBoxes[3] = centerX + powerupImg.scaledWidth;
	    }
	    powerupImg.drawScaled( g, boxX, boxY );
	    powerupImg.drawScaled( g, centerX + powerupImg.scaledWidth, boxY );
	    break;
	  }



      }
      // Same kinds on the right side, except the curb pair and gantry.
      if(rightKind!=0) {
	switch(rightKind)
	  {
	  case 1:
	  case 13:
	    if( rightBound>176	|| zBase>215 ) break;
	    SpriteImage bs = obstacleImgs[(rightKind==1)?0:1];
	    bs.setScale( 6400/distance );
	    bs.drawScaled( g, rightBound, zBase - bs.scaledHeight );
	    break;
	  case 6:
	    drawTrackPost(g, rightBound, zBase, distance, prevDistance);
	    break;
	  case 8:
	    // Drawn here only when the left side didn't already draw both rails.
	    if( leftKind != rightKind) drawGuardrail(g, 1, leftBound, rightBound, zBase, prevLeft, prevRight, topY, distance, prevDistance);
	    drawObstacleAt(g, (i<<1)+1, prevDistance );
	    break;
	  case 3:
	  case 4:
	    if( leftKind != rightKind)		 drawBridge(g, rightKind, 1, leftBound, rightBound, zBase, prevLeft, prevRight, topY, distance, prevDistance);
	    break;
	  case 2:
	    if( zBase>220	) break;
	    size = 6400/distance;
	    powerupImg.setScale(size);
	    int centerX = leftBound+((rightBound-leftBound)>>1);
	    int boxY = zBase-powerupImg.scaledHeight;
	    int boxX = 	centerX-(powerupImg.scaledWidth<<1);
	    if(slot==6) {
	      hitBoxes[0] = boxX;
	      hitBoxes[1] = boxY;
	      hitBoxes[2] = powerupImg.scaledWidth;
	      hitBoxes[3] = centerX + powerupImg.scaledWidth;
	    }
	    powerupImg.drawScaled( g, boxX, boxY );
	    powerupImg.drawScaled( g, centerX + powerupImg.scaledWidth, boxY );
	    break;

	  }


      }

      // Cars whose depth gives the same bucket index are drawn now, so road rows nearer than them
      // cover them afterwards. The nearest row's distance of 1 gives bucket 0, which holds the
      // player.
      int queue = distance/96;

      int n = queueSizes[queue];
      // Walks the bucket from its end. Buckets hold larger positions first, so the car farthest
      // ahead is drawn first.
      while( n--	!=0 ) {
	GameState r= rivalQueues[queue][n];
	if(r.type==1) //opponent
	  {
	    r.sprites[0].drawScaled( g, r.screenX, r.screenY);
	    if(lightningStage!=0)
	      drawLightning(g, r);
	  }
	else if( r.type == 0 ) { //player
	  // triggerCrash sets combo to 8, which selects the crash view.
	  if(  player.combo!=8)
	    drawPlayer(g);
	  else
	    drawCrashedPlayer(g);
	  // Restores the full clip after the player's sprites.
	  g.setClip( 0, 0, 176, 220);
	}
      }


      // This row's edges and y become the top of the next, nearer row.
      prevLeft = leftBound;
      topY = zBase;
      prevRight = rightBound;
    }

  }


  /**
   * Bridge posts and rails: side 0 draws the left, 1 the right, 2 both. Kind 4 draws only the
   * white posts; other kinds also draw a rail quad from the previous row.
   */
  private final void drawBridge(Graphics g, int kind, int side, int leftBound, int rightBound, int zBase, int prevLeft, int prevRight, int prevZ, int currentZ, int prevDist) {
    int height = (1280/currentZ);
    int prevHeight = (1280/prevDist);
    int width = (512/currentZ);
    int prevWidth = (512/prevDist);
    g.setColor(  lineColor);
    if(kind!=4) {
      // A rail quad is drawn only when one of its two end x values lies on screen.
      if( (side!=1) && ( ( prevLeft>=0 || leftBound>=0 ) && ( prevLeft<176 || leftBound<176 ) ) )
	GameScreen.drawSideQuad(g, prevLeft - (prevWidth>>1), prevZ-prevHeight, prevZ-prevHeight+(prevHeight>>2),     leftBound - (width>>1), zBase-height, zBase-height+(height>>2));
      if( (side!=0) &&	 ( ( prevRight>=0 || rightBound>=0 ) && ( prevRight<176 || rightBound<176 )	)    )
	GameScreen.drawSideQuad(g, prevRight + (prevWidth>>1), prevZ-prevHeight, prevZ-prevHeight+(prevHeight>>2), rightBound + (width>>1), zBase-height, zBase-height+(height>>2) );
    }
    g.setColor(  0xffffff );
    if( side!=1) {
      g.fillRect(  leftBound-width,  zBase-height, width , height );
    }

    if(side!=0)
      g.fillRect(  rightBound,  zBase-height, width, height );

  }

  /**
   * Guardrail: a rail between the previous and current edge, a dirt triangle under it, and dirt
   * from the rail to the screen edge. sides works as in drawBridge.
   */
  private final void drawGuardrail(Graphics g, int sides, int leftBound, int rightBound, int zBase, int prevLeft, int prevRight, int prevZ, int z,int prevDistance)
  {
    int railW = (3328/z);
    int railWPrev = (3328/prevDistance);
    int railH = 4480/z;
    int railHPrev = (4480/prevDistance);
    if(sides!=1) {
      // Draw left barrier
      g.setColor(railColor);
      GameScreen.drawTrianglePair(g, leftBound-railW, zBase-railH, leftBound, zBase,   prevLeft-railWPrev, prevZ-railHPrev, prevLeft, prevZ);
      g.setColor(dirtColor);
      GameScreen.drawTriangle(g, leftBound,zBase, leftBound-railW, zBase, leftBound-railW, zBase-railH);
      g.fillRect( 0,zBase-railH,  (leftBound-railW), railH);
    }
    if( sides!=0) {
      // Draw right barrier
      g.setColor(railColor);
      GameScreen.drawTrianglePair(g, rightBound+railW, zBase-railH, rightBound, zBase,   prevRight+railWPrev, prevZ-railHPrev, prevRight, prevZ);
      g.setColor(dirtColor);
      GameScreen.drawTriangle(g, rightBound+railW, zBase, rightBound,zBase, rightBound+railW, zBase-railH);
      g.fillRect(  rightBound+railW, zBase-railH, 176-(rightBound+railW),railH);
    }
  }

  /**
   * Deck band above the road from the previous to the current row, pillars and a beam, and a light
   * at each inner edge.
   */
  private final void drawCurbPair(Graphics g, int leftBound, int rightBound, int zBase, int prevLeft, int prevRight, int prevZ, int z,int prevDistance)
  {
    int lightScale = (6400/z);
    int pillarWidth = (64000/z);
    int height = (3840/z);
    int prevHeight = (3840/prevDistance);
    g.setColor(  bridgeColor);
    GameScreen.drawTrapezoid(g, prevLeft, prevRight, prevZ-prevHeight,  leftBound, rightBound,zBase-height     );
    g.setColor(  curbColor );
    // The nearest row, whose distance was forced to 1, gets no pillars.
    if(z>1) {
      g.fillRect(  (leftBound)-pillarWidth, zBase-height-(height>>1), (rightBound)+pillarWidth-((leftBound)-pillarWidth), height>>1 );
      g.fillRect(  (leftBound)-pillarWidth, zBase-height, pillarWidth ,height );
      g.fillRect(   rightBound,zBase-height, pillarWidth, height );
    }
    // Lights are skipped once the row is below the car line.
    if(zBase <215)	 {
      lightImg.setScale( lightScale );
      lightImg.drawScaled(g,leftBound,  zBase-(height>>1)-(height>>2) );
      lightImg.drawScaled(g,rightBound - lightImg.scaledWidth -1,  zBase-(height>>1)-(height>>2) );

    }
  }

  /**
   * Post on the road edge: a trunk a quarter of postW wide (at least 1 px) and two cross-bars near
   * the top.
   */
  private final void drawTrackPost(Graphics g,  int postX, int postBottom, int currentZ, int nextZ) {
    // Skip posts below the bottom of the screen.
    if( postBottom > 220 ) return;
    // Post geometry: trunk + two cross-bars.
    int postW = (2048/currentZ);
    int postH = (1024/currentZ);
    int postTall =  (5120/currentZ);
    int trunkW = postW>>2;
    trunkW = Math.max( 1, trunkW);
    g.setColor(0x6d4836);
    g.fillRect(  postX-(trunkW>>1), postBottom-postTall, trunkW, postTall );
    g.fillRect(  postX-(postW>>1), postBottom-postTall+ ((postH>>2)), postW, Math.max( postH>>2, 1 ) );
    g.fillRect(  postX-(postW>>1), postBottom-postTall+ ((postH)), postW, Math.max( postH>>2, 1 ) );
  }

  /**
   * Gantry over the road with four white stripes; it isn't culled below the screen during the
   * countdown.
   */
  private final void drawGantry(Graphics g,  int leftBound, int rightBound, int zBase, int currentZ, int nextZ) {
    if( zBase > 220 && state!=SC_RINIT ) return;
    int barHeight = (1024/currentZ);
    int postWidth = (512/currentZ);
    int height = (5120/currentZ);

    g.setColor(0x404040);
    g.fillRect(  leftBound-postWidth, zBase-height, postWidth, height );
    g.fillRect(  rightBound, zBase-height, postWidth, height );
    g.fillRect(  leftBound, zBase-height, rightBound - leftBound, barHeight );

    g.setColor(0xffffff);
    // Stripes are an eighth of the road width, placed at 0, 1/4, 1/2 and 3/4 across.
    int stripeWidth = rightBound - leftBound>>3;
    g.fillRect(  leftBound, zBase-height, stripeWidth, barHeight  );
    g.fillRect(  leftBound+ ((rightBound - leftBound  )>>2), zBase-height, stripeWidth, barHeight  );
    g.fillRect(  leftBound+ ((rightBound - leftBound  )>>1), zBase-height, stripeWidth, barHeight  );
    g.fillRect(  rightBound- ((rightBound - leftBound  )>>2), zBase-height, stripeWidth, barHeight  );
  }

  // Draws the boulder belonging to the given road-side slot and stores its screen box.
  private final void drawObstacleAt(Graphics g, int slotId, int distance) {
    // The boulder sits in the middle of the row, 48 units nearer than the row's far edge.
    int depth = distance-48;
    if(depth<=0) return;
    int scale = 6400/depth;
    int i = 0;
    while(i<obstacles.length) {
      // Stops at the first entry with this slot id.
      if(obstacles[i+11]!=slotId) {
        i += 13;
        continue;
      }
      if(obstacles[i+10]!=0) {
        boulderImg.setScale(scale);
        // Same projection as drawRoad, using the boulder's world x and height.
        int sx = (obstacles[i+4]+cameraShift<<7)/depth+88;
        int sy = (obstacles[i+5]-cameraTilt<<7)/depth+156;
        if(sy<220) {
          // The two frames alternate every two frames while the boulder's speed is above 128.
          int frame = obstacles[i+12]>128 ? (MainScreen.frameCounter&2)>>1 : 0;
          int halfW = boulderImg.scaledWidth>>1;
          boulderImg.drawFrame(g, sx-halfW, sy-boulderImg.scaledHeight, frame, 2);
          // The screen box is saved for the boulder collision in updatePhysics.
          obstacles[i+6] = sx-halfW;
          obstacles[i+7] = sy-boulderImg.scaledHeight;
          obstacles[i+8] = halfW;
          obstacles[i+9] = boulderImg.scaledHeight;
          return;
        }
        // Rolled off the bottom of the screen.
        obstacles[i+10] = 0;
        // A boulder that has moved off the bottom of the screen is freed.
        obstacleCount--;
        return;
      }
      break;
    }
  }

  /**
   * Settles the camera, then slides each countdown digit in from the left, hiding the previous one
   * once the new one passes x 80. After the fourth digit the race starts.
   */
  private final void updateCountdown() {
    // Camera settles down from its start height.
    if(jumpY>0) {
      // 50 frames take jumpY from 12800 to 0 and give back the 50 units of cameraTilt that
      // resetRace removed.
      jumpY -= 256;
      cameraTilt++;
    }
    // Waits out the 15-frame pause between digits.
    --phaseTimer;
    if(phaseTimer>0) return;

    // Slide the current countdown digit across, hiding the previous one.
    if( countdownX[phase]<4*21) {
      // Moves 20 px a frame from -8: -8, 12, 32, 52, 72, 92, clamped to 84 on the fifth step.
      countdownX[phase]+=20;
      if(countdownX[phase]>80 && phase-1 >=0)
	countdownX[phase-1] = -8;
      if(countdownX[phase]>=21*4){
	countdownX[phase++] = 21*4;
	if(phase==4) {
	  state = SC_RRUN;
	  return;
	}
	phaseTimer = 15;
      }

    }
  }

  /**
   * Shows the track name while the camera settles, and the countdown digits 3, 2, 1, 0 at their
   * slide positions.
   */
  private final void drawLevelTitle(Graphics g) {
    if(jumpY>0) {

      g.setClip( 0, 0, 176, 220);
      // Name from one of three prefixes plus a number; level 4 gives prefix 1 and number 2.
      MainScreen.drawSmallText(g,MainScreen.slotPrefixes[level%3]+ (level /3 + 1)
	, 88, 10+45, Graphics.HCENTER | Graphics.TOP );
    }

    // During the pause between digits they shake by a pixel on alternate frames.
    int j = phaseTimer>0? MainScreen.frameCounter&1:0;
    int i = countdownX.length;
    while(i--	>0) {
      // -8 marks a hidden digit; the last one, 0, also blinks.
      if( countdownX[i]>-4*2 && (i!=3 || (MainScreen.frameCounter>>1&1)!=0)  )
	drawNumber(g, ""+(3-i), countdownX[i], 100+5+j);
    }



  }

  /**
   * Runs the timed effects each frame: boulders, pickup roulette, smoke screen, lightning, special
   * puffs, and the bullet or its hit puff.
   */
  private final void updateEffects() {
    if( obstacleCount>0) updateBoulders();
    // Boost wears off gradually with frame-skips for visual decay.
    if(boostTimer!=0) {

      // Slows near the end: from 30 it falls every frame down to 14, then every 2nd, 4th and 8th
      // frame, about 78 frames in all.
      if(boostTimer<5) {
	if((MainScreen.frameCounter&7)==7)
	  boostTimer--;
      }
      else if(boostTimer<10) {
	if((MainScreen.frameCounter&3)==3)
	  boostTimer--;
      }
      else if(boostTimer<15) {
	if((MainScreen.frameCounter&1)==1)
	  boostTimer--;
      }
      else
	boostTimer--;

      // Item pickup rolls after boost expires.
      if(boostTimer==0)
	pendingItem = 1+MainScreen.randomBelow(5);
    }
    // Smoke screen slows rivals close behind.
    if(smokeTimer>0	 ) {
      // Dust spawns only during the first 35 of the 50 smoke frames.
      if(smokeTimer>15)

	spawnDust(	);
      --smokeTimer;
      for( int i = 6; i-->0; ) {
	GameState r = rivals[i];
	// Catches rivals less than 96 units behind the player that aren't already stunned.
	if(
		r.position>player.position &&
          r.lives ==0
		&&
		player.position-r.position>-96)	{
		// Rivals reuse lives as a stun counter; updateRivals stops their own driving while it is
		// not 0.
		r.lives  = 15;
		r.speed>>=2;}

      }

    }
    // Lightning stalls every rival.
    if(lightningStage!=0) {
      // Steps 7..10 halve every rival's speed each frame. After step 10, all rivals stop with a
      // 10-frame stun and the effect ends.
      if( (++lightningStage)>10 ) {
	int i = 6;
	while(i-->0) {
	  rivals[i].lives  = 10;
	  rivals[i].speed = 0;
	}
	lightningStage=0;
      }
      else if( (lightningStage)>6 ) {

	int i = 6;
	while(i-->0) {
	  rivals[i].lives  = 10;
	  rivals[i].speed >>= 1;
	}
      }
    }

    // Special ability timer; cars 9 and 10 get puffs around the car.
    if(specialTimer>0) {
      // Counts down every other frame, so 100 lasts 200 frames.
      if( (MainScreen.frameCounter&1) !=0 )
	specialTimer--;
      if((carType==9||carType==10)) {
	// Every third frame the puff jumps to a random spot on the car and restarts at frame 0.
	if(++missileAltitude==3)	{
	  missileX = player.screenX + MainScreen.randomBelow(carWidth)-12;
	  missileY = player.screenY + 12 + MainScreen.randomBelow(carHeight-12)-12 +  (jumpY>>8);
	  missileAltitude = 0;	}
      }
    }
    // The bullet moves ahead each frame by the player's step plus 20 units.
    if(missileState==1) {
      // Bullet moves ahead along the track.
      missileAltitude -= ((player.speed+player.extraSpeed)>>8)+20;
      // In normal running dist grows by 20 a frame from 52 (the player sits 32 ahead of trackPos,
      // plus the first 20), so it never reaches 0, and the bullet ends on its 13th frame at 292.
      int dist= trackPos - missileAltitude;
      if(dist>96*3 )	{
	missileState = 0;
	return;
      }

	// Row and blend for the bullet's height, interpolated like the road rows.
	int row = -(missileAltitude/96);
	int frac1 = (-(missileAltitude%96)*100)/96;
	int scale = 12800/dist;
	bulletImg.setScale(scale);
	missileX += missileDrift;
	missileY =   (trackPoints[row][2] - ((trackPoints[row][2] - trackPoints[row +1][2]) *
	  frac1)/100  - cameraTilt <<7)/dist +156		;

	// Hit any on-screen rival the bullet overlaps.
	int i = rivals.length;
	while(i-->0) {
	  GameState r = rivals[i];
	  // A hit needs the rival in view, within 30 track units, and the bullet point inside its
	  // sprite.
	  if(r.combo==1 &&
	    ( Math.abs(missileAltitude-r.position)<30) &&
	    ( r.screenX < missileX && r.screenX+r.sprites[0].scaledWidth	 > missileX && r.screenY	 < missileY && r.screenY+r.sprites[0].scaledHeight	 >	missileY) )
	    {
	      missileX = r.screenX+(r.sprites[0].scaledWidth>>1);
	      missileY = r.screenY+(r.sprites[0].scaledHeight>>1);
	      missileState = 2;
	      r.lives = 15;
	      r.speed = 0;
	    }
	}
	// The return also skips the hit puff step below for this frame.
	return;
    }
    if(missileState	>1) {
      // The puff runs states 2, 3 and 4, advancing on odd frames, then ends.
      if(   (MainScreen.frameCounter&1 )!=0 && ++missileState==5)
	missileState = 0;
    }

  }

  /**
   * Recovery stage in player.health: 0 lifts the car 24 px once the debris effect ends, 1 slides
   * the camera back to the road centre, 2..4 drop the car with three bounces, and 5 resumes
   * racing.
   */
  private final void updateLanding() {

    // Road edges at the player's position, blended between rows as in setRoadPosition.
    int rowIndex =-(player.position/96);
    int progress = (-(player.position%96)*100)/96;
    int leftActive = trackPoints[rowIndex][0]-(
      (trackPoints[rowIndex][0]- trackPoints[rowIndex+1][0])*progress)/100;

    int rightActive = trackPoints[rowIndex][1]-(
      (trackPoints[rowIndex][1]- trackPoints[rowIndex+1][1])*progress)/100;
    int center = leftActive+((rightActive-leftActive)>>1);



    // The cameraShift that centres the road, as in resetRace.
    int camZ = -center;
    if(player.health==0) {
      // Lift the car once the debris effect is over.
      if(debrisTimer==0) {
	// Rises while jumpSpeed grows by 128 per frame and stops at -6144, which is 24 px up in 8.8
	// fixed point.
	jumpY-=player.jumpSpeed;
	// From rest, jumpY falls by 0, 128, 256 and so on, passing -6144 on the 11th frame.
	player.jumpSpeed+=128;
	if( jumpY < -6144 ) {
	  jumpY= -6144;
	  player.jumpSpeed = 0;
	  player.health = 1;
	  lane=1;
	}
      }
    }
    else	if(player.health==1)	{
      // Slide the camera back to the road centre.

      if(camZ<cameraShift) {

	// Moves 8 units a frame toward the centre and stops exactly on it.
	if(	(cameraShift	-=8)<=camZ)	{
	  cameraShift	=camZ;
	  player.health=2;
	}
      }
      else if(camZ>cameraShift) {

	if(  (cameraShift +=8)>=camZ)	{
	  cameraShift	=camZ;
	  player.health=2;

	}

      }

    } else
      if(player.health>=2)	{
	// Drop and bounce back onto the road.
	player.jumpSpeed+=256;
	// Gravity adds 256 per frame; each landing reverses the speed and halves it.
	jumpY+=player.jumpSpeed;

	if(jumpY>=0) {
	  jumpY = 0;
	  player.jumpSpeed =- player.jumpSpeed;
	  player.jumpSpeed>>=1;

	  // Three landings take health from 2 to 5.
	  if(++player.health==5)	   	{
	    player.jumpSpeed = 0;
	    state= SC_RRUN;
	  }
	}
	// Wheel smoke is cleared on every frame of the bounce.
	wheelSmoke[2]=-1;
	wheelSmoke[5]=-1;
	wheelSmoke[8]=-1;
	wheelSmoke[11]=-1;
      }

  }

  /**
   * Short hop after a crash: jumpSpeed starts at -512 from triggerCrash with 128 gravity and peaks
   * about 5 px up. After 15 frames recovery begins.
   */
  private final  void updateCrash() {
    jumpY+=player.jumpSpeed;
    player.jumpSpeed+=128;
    if(jumpY>0)
      jumpY = 0;
    if(--player.health==0)
      startRecovery();

  }


  /**
   * Reads steering, throttle and the item key. Steering moves the road through cameraShift while
   * the car stays centred; lane only picks the sprite.
   */
  private final void handleInput(int keys) {
    // While airborne the steering frame is held, except for cars 2 and 6 during their special.
    if(jumpY!=0 && (carType!=6&&carType!=2 || specialTimer==0))
      keys=lane==2?16:lane==0?8:0;
    // Bits 8 and 0x200 steer one way and bits 16 and 0x400 the other; with none of them the car
    // straightens. The airborne override above also removes the throttle and brake bits.
    if( (keys&8)==0 && (keys&0x200)==0 )
      {
	if( (keys&0x10)==0 && (keys&0x400)==0 ) {
	  steerIndex = 0;
	  changeLane(1);
	}
	else {
	  // Steering with bits 16/0x400 is refused once the right edge is far off the left of the
	  // screen.
	  if( roadRightX <-72) {
	    changeLane(1);
	    return;
	  }

	  // Steering needs speed above 255, one unit per frame.
	  if(player.speed>255)		    {

	      if(lane==0) steerIndex = 0;
	      // Holding a direction ramps the camera offset through steerSteps, from 0 up to 10 per
	      // frame. Reversing direction restarts the ramp.
	      if(steerIndex<steerSteps.length-1)
		++steerIndex;
	      // Below speed 3072 the turn rate is held at 5 per frame.
	      if(player.speed<3072 && steerIndex>2	)
		{
		  steerIndex=2;
		  cameraShift -= 5;

		}
	      else
		{cameraShift -= steerSteps[steerIndex];}
	      // From the opposite steer frame, the car goes to straight first.
	      changeLane(lane==0?1:2);

	  }

	}
      }
    else
      {
	// Steering with bits 8/0x200 is refused once the left edge is far off the right.
	if(roadLeftX>200) {
	  changeLane(1);
	  return;
	}
	if(player.speed>255) {
	  if(lane==2) steerIndex = 0;
	  if(steerIndex<steerSteps.length-1)
	    ++steerIndex;
	  if(player.speed<3072 && steerIndex>2	)
	    {
	      steerIndex=2;
	      cameraShift += 5;
	    }
	  else
	    { cameraShift += steerSteps[steerIndex]; }
	  changeLane(lane==2?1:0);
	}
      }
    // After time-out the car can still steer but not throttle, brake or use items.
    if( (state==SC_RLOSE))
      return;

    // Bits 2, 0x200 and 0x400 all accelerate, so 0x200 and 0x400 steer and throttle together.
    if( (keys&2)!=0 || (keys&0x400)!=0 || (keys&0x200)!=0)
      {
	// No throttle while the boulder hit effect runs. Off the road, throttle only works up to 2048.
	if(debrisTimer==0) {
	  if(player.combo==0)
	    accelerate();
	  else if(player.speed<2048)	 {
	    accelerate();
	    if(player.speed>2048) player.speed = 2048;

	  }

	}

      }
    else
      if( (keys&4)!=0)
	brake();



    // Use the held power-up.
    if( MainScreen.consumeKey(64)) {
      // Items: 1 smoke, 2 nitro, 3 lightning, 4 shield, 5 special. With no item, the key re-fires
      // the special while specialTimer runs.
      if(pendingItem==2)
	nitroTimer = 30;
      else
	if(pendingItem==4)
	  shieldTimer = 80;
	else
	  if(pendingItem==3)
	    lightningStage = 1;
	  else
	    if(pendingItem==1)
	      smokeTimer = 50;
	    else if(pendingItem==5)
	      {
		specialTimer = 100;
		activateSpecial();
	      }
	    else// special
	      if(specialTimer!=0) {
		activateSpecial(); }

      // Any press of the key clears the held item.
      pendingItem=0;
    }

  }

  /**
   * Runs the car's special: a jump for cars 0, 2, 6 and 8, a speed burst for 1 and 3, and a bullet
   * for 4, 5 and 7. Cars 9 and 10 only have the timed effects in updateEffects.
   */
  private final void activateSpecial() {
    switch(carType) {
    case 0:
    case 8:
      // Jump
      if(jumpY<=-512) break;
      // A positive jumpSpeed drives the car into the road, where updatePhysics halves and reverses
      // it. At speed 4096, 6144 becomes 6400 after gravity, then -3200 upward.
      player.jumpSpeed = (player.speed)+(player.speed>>1);
      break;
    // 16<<8 of extra speed, worn down by drag in updatePhysics.
    case 1:
    case 3:
      // Speed burst
      player.extraSpeed = 16<<8;
      break;
    case 2:
    case 6:
      // Jump
      if(jumpY<=-512) break;
      player.jumpSpeed = (player.speed)+(player.speed>>1);
      break;
    case 4:
    case 5:
    case 7:
      // Fire a bullet ahead, drifting with the steering
      if(missileState!=0) break;
      // Only one bullet at a time.
      missileState = 1;
      missileX = player.screenX + (carWidth>>1);
      // The bullet starts at the player's track position.
      missileAltitude = player.position;
      if(lane==2) missileDrift = 5;
      else if(lane==0) missileDrift =-5;
      else missileDrift = 0;
      break;
    case 9:
    case 10:
      break;
    }
  }

  /**
   * Adds accel minus quadratic and linear drag. For carType 0 at speed 4096: 240 - 56 - 105 gives
   * +79.
   */
  private final void accelerate() {
    speedDelta = accel
	+ (-(dragFactor*(player.speed*player.speed>>8))>>16)
	+ (-((dragFactor*30)*player.speed)>>16);
    player.speed += speedDelta ;

  }
  /**
   * The same drag plus rollingResist. For carType 0 at 4096: -120 - 56 - 105 gives -281 per frame.
   */
  private final void brake() {
    int quadDrag = -( dragFactor*(( player.speed * player.speed) >> 8) ) >> 16;
    int linearDrag = -( dragFactor*30*player.speed ) >> 16;

    int change = rollingResist + quadDrag + linearDrag ;
    speedDelta = change;


    player.speed += change;
    // Below one unit per frame the car snaps to a stop.
    if (player.speed< 256 ) 	player.speed=0;
  }



  /**
   * Moves each rival toward a target speed, changes its lane slot and records finishes. For rivals
   * in view it also computes the screen position and depth bucket and checks collisions with the
   * player.
   */
  private final void updateRivals() {
    // Rivals no more than six rows ahead of the camera count as in view.
    int nearLimit = trackPos-576;
    int targetSpeed;
    // The pack's target speed depends on the order of the cars; during the crash, recovery and
    // time-out states it is 2000.
    if(state!=SC_RIMPACT && state!=SC_RSTUN && state!=SC_RLOSE) {
      if(rivals[5].position<player.position) {
        // Player leads everyone: the pack slows down with the gap.
        int lead = -(rivals[5].position-player.position)<<1;
        // The gap to rival 5, doubled and capped at 3000, comes off 4000: a 500-unit gap gives
        // 3000.
        if(lead>3000)
          lead = 3000;
        targetSpeed = 4000-lead;
      }
      else if(rivals[0].position>player.position)
        targetSpeed = 4000;
      else if(speedDelta>=0 && speedDelta<=60)
        targetSpeed = player.speed-512;
      else
        targetSpeed = 4000;
    }
    else
      targetSpeed = 2000;
    for(int n = 0; n<6; n++) {
      GameState r = rivals[n];
      // combo 2 marks a rival retired 30 frames after finishing; it is no longer moved or drawn.
      if(r.combo==2)
        continue;
      // Unfinished rivals drive and change lanes only outside the countdown.
      if(r.raceData[2]==0 && state!=SC_RINIT) {
        if(r.lives==0) {
          int gap = r.position-player.position;
          int want;
          // With the car 9 or 10 special on, rivals behind the player are held 256 under its
          // speed.
          if(specialTimer!=0 && (carType==9 || carType==10) && gap>0)
            want = player.speed-256;
          else {
            int push = 0;
            // Rival n gets 128<<(5-n) extra when rival n+1 is ahead of it or less than 300 units
            // behind: 4096 for rival 0, 256 for rival 4, and none for rival 5.
            if(n+1<rivals.length && r.position-rivals[n+1].position>-300)
              push = 128<<(6-n-1);
            want = targetSpeed+push;
          }
          // Speed moves toward want by at most 128 per frame.
          if(r.speed<want) {
            r.speed += 128;
            if(r.speed>want)
              r.speed = want;
          }
          else if(r.speed>want) {
            r.speed -= 128;
            if(r.speed<want)
              r.speed = want;
          }
          r.position -= r.speed>>8;
        }
        else {
          // Stunned: drift back relative to the player.
          r.lives--;
          // A stunned rival moves one unit per frame less than the camera, so it drifts back on
          // screen.
          int drift = player.speed+player.extraSpeed-256>>8;
          if(drift>0)
            r.position -= drift;
        }
        // health is the lane timer: 0 picks a new slot, -1 to -25 blends toward it, and below -25
        // starts a new hold.
        if(r.health==0) {
          // Pick the next lane slot.
          r.prevLaneSlot = r.laneSlot;
          // Slots 0..4 run across the road from left to right, and slots 5 and 6 are beside the
          // left and right edges; from 5 and 6 the next pick is always back on the road.
          switch(r.laneSlot) {
          case 0:
            r.laneSlot = 1;
            break;
          case 1:
            r.laneSlot = MainScreen.randomBelow(3)!=0 ? 2 : 0;
            break;
          case 2:
            r.laneSlot += (MainScreen.frameCounter&1)!=0 ? 1 : -1;
            break;
          case 3:
            r.laneSlot = MainScreen.randomBelow(3)!=0 ? 2 : 4;
            break;
          case 4:
            r.laneSlot = 3;
            break;
          case 5:
            r.laneSlot = 0;
            break;
          case 6:
            r.laneSlot = 4;
            break;
          }
        }
        // Road slots hold for 35 plus MainScreen.randomBelow(20) frames; off-road slots pick again
        // on the next frame.
        if(--r.health<-25) {
          if(r.laneSlot!=5 && r.laneSlot!=6)
            r.health = 35+MainScreen.randomBelow(20);
          else
            r.health = 0;
        }
      }
      int pos = r.position;
      int rowIdx = -(pos/96);
      int wasOnScreen = r.combo;
      // combo 1 means the rival is in view this frame.
      r.combo = pos<=trackPos && pos>=nearLimit ? 1 : 0;
      // A rival leaving the view gets a five-frame stun.
      if(wasOnScreen==1 && r.combo==0)
        r.lives = 5;
      // The same end test as the player's: reaching the last two rows finishes the race.
      if(rowIdx+2>=trackPoints.length) {
        // Past the finish line.
        if(r.raceData[2]==0) {
          // The first free slot is the rival's place, and its time is the race time so far.
          for(int k = 0; k<rivalResults.length; k++) {
            if(rivalResults[k]==null) {
              rivalResults[k] = r;
              rivalResults[k].lives = 90000-timeLeft;
              break;
            }
          }
        }
        r.health = 0;
        // Counts frames past the line; at 30 the rival is retired.
        if(r.raceData[2]++==30)
          r.combo = 2;
      }
      if(r.combo==1) {
        int left = trackPoints[rowIdx][0];
        int right = trackPoints[rowIdx][1];
        int height = trackPoints[rowIdx][2];
        // Finished rivals use their row's own values without blending to the next row.
        if(r.raceData[2]==0) {
          int frac1 = -(pos%96)*100/96;
          left -= (left-trackPoints[rowIdx+1][0])*frac1/100;
          right -= (right-trackPoints[rowIdx+1][1])*frac1/100;
          height -= (height-trackPoints[rowIdx+1][2])*frac1/100;
        }
        // Distance ahead of the camera. Bucket (depth-35)/96 puts depths up to 130 in bucket 0
        // with the player.
        r.depth = trackPos-pos;
        insertRival(r, (r.depth-35)/96);
        // Kept above 0 for the divides below.
        if(r.depth==0)
          r.depth = 1;
        SpriteImage sprite = r.sprites[0];
        // The sprite grows as depth shrinks: width*128/depth.
        sprite.setScale((sprite.width<<7)/r.depth);
        int laneX = 0;
        if(r.health<0) {
          // Blend from the previous lane slot to the new one.
          int fromX = 0;
          switch(r.prevLaneSlot) {
          case 0:
            fromX = left+8;
            break;
          case 1:
            fromX = left+(right-left>>2);
            break;
          case 2:
            fromX = left+(right-left>>1);
            break;
          case 3:
            fromX = left+(right-left>>1)+(right-left>>2);
            break;
          case 4:
            fromX = right-8;
            break;
          case 5:
            fromX = left-8;
            break;
          case 6:
            fromX = right+2;
            break;
          }
          int toX = 0;
          switch(r.laneSlot) {
          case 0:
            toX = left+8;
            break;
          case 1:
            toX = left+(right-left>>2);
            break;
          case 2:
            toX = left+(right-left>>1);
            break;
          case 3:
            toX = left+(right-left>>1)+(right-left>>2);
            break;
          case 4:
            toX = right-8;
            break;
          case 5:
            toX = left-8;
            break;
          case 6:
            toX = right+2;
            break;
          }
          // Linear blend in 8.8, -health/25 of the way from fromX to toX; from 0 to 100 at health
          // -5 it gives 20.
          laneX = fromX+((toX-fromX<<8)/25*-r.health>>8);
        }
        else {
          switch(r.laneSlot) {
          case 0:
            laneX = left+8;
            break;
          case 1:
            laneX = left+(right-left>>2);
            break;
          case 2:
            laneX = left+(right-left>>1);
            break;
          case 3:
            laneX = left+(right-left>>1)+(right-left>>2);
            break;
          case 4:
            laneX = right-8;
            break;
          case 5:
            laneX = left-8;
            break;
          case 6:
            laneX = right+2;
            break;
          }
        }
        // Projected like the road: centred on the lane x, with the bottom on the road.
        r.screenX = (laneX+cameraShift<<7)/r.depth+88-(sprite.scaledWidth>>1);
        r.screenY = (height-cameraTilt<<7)/r.depth+156-sprite.scaledHeight;
        // A collision needs an unfinished rival, the car no more than 4 px up, and overlap with
        // the car box inset 8 px at the sides and 12 at the top.
        if(r.raceData[2]==0 && jumpY>=-1024
            && rectsOverlap(player.screenX+8, player.screenY+12, carWidth-16, carHeight-12, r.screenX, r.screenY, sprite.scaledWidth, sprite.scaledHeight)) {
          int gap = r.position-player.position;
          // A gap of 0 to -9 means the player hit the rival from behind.
          if(gap<=0 && gap>-10) {
            // Player ran into the rival from behind.
            if(shieldTimer==0 && carType!=1 && carType!=3) {
              // Without shield, cars other than 1 and 3 lose three quarters of their speed. Otherwise the
              // rival is pushed to an off-road slot.
              player.speed >>= 2;
              player.extraSpeed = 0;
              nitroTimer = 0;
            }
            else if(r.laneSlot<5) {
              // Rivals in slots 3 and 4 go to slot 5, and slots 0..2 go to slot 6. The blend
              // starts at once, and speed drops to three quarters.
              r.prevLaneSlot = r.laneSlot;
              r.health = -1;
              if(r.laneSlot>2)
                r.laneSlot = 5;
              else
                r.laneSlot = 6;
              r.speed = (r.speed>>1)+(r.speed>>2);
              r.lives = 0;
            }
            // Every rear-end hit by the player vibrates and starts wheel smoke in any free slot.
            GameScreen.vibrate(200);
            startWheelSmoke(0);
            startWheelSmoke(3);
            startWheelSmoke(6);
            startWheelSmoke(9);
          }
          else if(gap>=0 && gap<10 && shieldTimer==0) {
            // Rival ran into the player from behind.
            if(nitroTimer==0)
              player.extraSpeed = r.speed;
            // A gap of 1..9 with no shield means the rival hit the player. Unless nitro is on, the
            // player gains the rival's speed as extra speed; an unstunned rival is stunned for 10
            // frames, its lane hold ends, and its speed is halved and capped at the player's.
            if(r.lives==0) {
              spawnSmoke(5);
              if(r.health>0)
                r.health = 0;
              r.lives = 10;
              r.speed >>= 1;
              if(r.speed>player.speed)
                r.speed = player.speed;
            }
          }
        }
      }
    }
  }

  // Places a boulder at the road edge of the farthest row.
  private final void spawnBoulder(int slotId, int side) {
    // Uses the first free entry; with all 16 taken, no boulder appears.
    for(int i = 0; i<obstacles.length; i+=13) {
      if(obstacles[i+10]==0) {
        obstacleCount++;
        // The boulder starts at the farthest drawn row, curRow, which is where updatePhysics calls
        // it for.
        short edge = trackPoints[curRow][side==0?0:1];
        short edgeNext = trackPoints[curRow+1][side==0?0:1];
        short height = trackPoints[curRow][2];
        short heightNext = trackPoints[curRow+1][2];
        // Midway between this row's edge and the next: edges 100 and 120 give 120 - 10 = 110.
        obstacles[i+2] = Math.max(edge, edgeNext)-Math.abs(edge-edgeNext>>1);
        obstacles[i+3] = Math.max(height, heightNext)-Math.abs(height-heightNext>>1);
        // Starts 26 units outside the edge and 35 height units off the road, then falls from there
        // to the landing point.
        obstacles[i] = obstacles[i+4] = obstacles[i+2]+(side==0 ? -26 : 26);
        obstacles[i+5] = obstacles[i+1] = obstacles[i+3]-35;
        obstacles[i+10] = 1;
        // row*2 plus side, matching the slot ids drawRoad passes to drawObstacleAt.
        obstacles[i+11] = slotId;
        obstacles[i+12] = 0;
        return;
      }
    }
  }

  /**
   * A falling boulder waits until its row is within three rows of the camera, then steps along a
   * line to the road edge, its step growing by one each frame. Landed boulders roll across the
   * road and slow down.
   */
  private final void updateBoulders() {
    for(int i = 0; i<obstacles.length; i+=13) {
      int phaseOf = obstacles[i+10];
      if(phaseOf!=0) {
        if(phaseOf==1 && scrollRow-(obstacles[i+11]>>1)>-3) {
          // Falling onto the road edge.
          obstacles[i+12] += 256;
          // speed>>8 is this frame's step: 1 on the first frame, 2 on the second, and so on.
          int packed = stepLine(obstacles[i+12]>>8, obstacles[i+4], obstacles[i+5], obstacles[i+2], obstacles[i+3]);
          // The packed result is x + (y<<16): x is its signed low 16 bits, and y what is left
          // above them once x is taken off, so left edges (negative x) decode too.
          obstacles[i+4] = (short)packed;
          obstacles[i+5] = packed-obstacles[i+4]>>16;
          // Reaching the landing point starts the roll with the speed gained while falling.
          if(obstacles[i+4]==obstacles[i+2] && obstacles[i+5]==obstacles[i+3])
            obstacles[i+10] = 2;
        }
        else if(phaseOf==2) {
          // Rolling across the road, slowing down.
          if(obstacles[i+12]>0)
            obstacles[i+12] -= 60+MainScreen.randomBelow(150);
          // Speed drops by 60 plus a random amount each frame until it reaches 0.
          if(obstacles[i+12]<0)
            obstacles[i+12] = 0;
          // Right-side boulders (odd slot) roll left, and left-side ones roll right.
          if((obstacles[i+11]&1)!=0)
            obstacles[i+4] -= obstacles[i+12]>>8;
          else
            obstacles[i+4] += obstacles[i+12]>>8;
        }
      }
    }
  }

  // player physics
  private final void updatePhysics() {
    // This frame's step is the whole units of speed plus extra speed.
    trackPos -= ((player.speed+player.extraSpeed)>>8);
    // The car sits 32 units ahead of the camera, the same distance at which playerEdgeState
    // projects the edges.
    player.position = trackPos-32;
    int row = -(player.position/96);
    // Track positions run negative as the car moves forward. Java's % keeps the sign of the
    // dividend, so position%96 is -95..0 and frac1 is 0..98. Example: position -150 gives row 1 and
    // frac1 56.
    int frac1 = -(player.position%96)*100/96;

// The last two rows can't be entered, since the checks below read the next row and the one after.
if( row +2 >= trackPoints.length )
      {
	// Hit track end — finish the race.
	finishRace();
	return;
      }
    // Updates the row bookkeeping and the camera height for this position.
    setRoadPosition(row, frac1);
    // Nitro ramps the extra speed up.
    if(nitroTimer>0)	{
      --nitroTimer;
      // 256 per nitro frame used, before drag: 256 on the first frame and 7680 on the last.
      player.extraSpeed = 256*(30-nitroTimer);
    }

    // Extra speed decays under drag
    if(player.extraSpeed !=0)
      {
	// Decay uses the drag at the base speed plus rollingResist; below 256 the extra speed ends.
	int quadDrag =-( dragFactor*(( player.speed * player.speed) >> 8) ) >> 16;
	int linearDrag = -( dragFactor*30* player.speed ) >> 16;
	int change=(rollingResist+quadDrag+linearDrag);

	player.extraSpeed += change;
	if (player.extraSpeed < 256) player.extraSpeed =0;
      }


    // Vertical motion in 8.8 fixed point: jumpSpeed is velocity, +256 per frame is gravity, and
    // negative jumpY is above the road.
    player.jumpSpeed +=256;
    jumpY += player.jumpSpeed;

    // On landing, a downward speed bounces back up at half strength, and an upward one just stops.
    if(jumpY>0)	{
      if(player.jumpSpeed>0) {
	player.jumpSpeed>>=1;
	player.jumpSpeed=-player.jumpSpeed;

      }
      else player.jumpSpeed = 0;
      jumpY=0;
    }


    short leftKind =  trackPoints[row][3];
    short rightKind =  trackPoints[row][4];
    // 0 on the road, 2 left side off, 4 right side off, 6 both; later steps may replace it with 1
    // in water.
    player.combo = playerEdgeState(row, frac1);

    // On water rows only the right wall pushes back. On the ground the car counts as in water
    // (combo 1) while moving, and slows above 2048 unless shielded.
    if(leftKind == 7) {
      // Water row
      if( (player.combo & 4) != 0) {
	int overlap = roadRightX - (playerRight+4);
	if(  (rightKind == 8 ||  leftKind == 5 || rightKind == 3) &&	overlap < 0) {
	  spawnSparks( 1);
	  // The edge is projected at scale 4, so moving cameraShift by a quarter of the overlap moves
	  // roadRightX by about the whole overlap.
	  cameraShift -= (overlap>>2);
	  lane = 1;
	}
      }
      if(jumpY==0	) {
	if(player.speed>255) {
	  player.combo = 1;
	}
	wheelSmoke[2]=-1;
	wheelSmoke[5]=-1;
	wheelSmoke[8]=-1;
	wheelSmoke[11]=-1;

	if(shieldTimer!=0 ) {}
	else
	  if(player.speed>2048)
	    player.speed-=128;
      }
    }
    else	  	{
      //Left
      if( (player.combo  & 0x2) !=0 )	    {
	// Off the road the car slows by 96 per frame above 2048.
	if(player.speed>2048)
	  player.speed-=96;
	// A positive overlap is how far the left wheel line is past the left edge. A quarter of it is
	// pushed back per frame.
	int overlap = roadLeftX - playerLeft;
	// Kinds 8, 5 and 3 are walls. Since the edge is projected at scale 4, taking overlap>>2 off
	// cameraShift moves roadLeftX by about the whole overlap: overlap 8 changes cameraShift by -2
	// and moves the edge 8 px left, back to playerLeft.
	if( (leftKind == 8 ||  leftKind == 5 || leftKind == 3) &&	overlap> 0   )
	  {
	    // Scrape along the wall and get pushed back
	    spawnSparks( 0);
	    cameraShift -= (overlap>>2);
	    wheelSmoke[8] = -1;
	    wheelSmoke[11] = -1;
	    lane=1;
	    // combo 2 also stops the right-side check below from running this frame.
	    player.combo = 2;
	  }
	else {
	  // off-road smoke
	  if( jumpY == 0	) {
	    // On the ground, off-road dust alternates between the two left slots every two frames.
	    if(((MainScreen.frameCounter 	>>1)&1)!=0 )
	      startWheelSmoke(0) ;
	    else
	      startWheelSmoke(3) ;
	  }
	}

      }
      if( (player.combo  & 4) !=0 ) {

	// Skipped when the left side already slowed the car this frame.
	if( player.speed>2048	&& (player.combo  &	2)==0 )
	  player.speed-=96;
	int overlap = roadRightX - (playerRight+4);
	// The right wall also counts on kind 5 rows, read from the left kind, which covers both sides.
	if(  (rightKind == 8 ||  leftKind == 5 || rightKind == 3) &&	overlap < 0) {
	  spawnSparks( 1);
	  cameraShift -= (overlap>>2);
	  wheelSmoke[2] = -1;
	  wheelSmoke[5] = -1;
	  // combo 0 after the push.
	  player.combo = 0;
	  lane = 1;
	}
	else
	  {

	    if( jumpY == 0 ) {
	      if(((MainScreen.frameCounter>>1)&1)!=0 )
		startWheelSmoke(6);
	      else
		startWheelSmoke(9);

	    }
	  }

      }
    }

    // Both sides off for 50 frames in a row forces recovery.
    if( player.combo == 6) {
      if(++crashTimer==50)	{
	startRecovery();
	return;
      }
    }
    else	crashTimer = 0;


    // When this step crosses into the next row, check that row's objects.
    int rowOffset = -(player.position %96);
    // The next row is checked one step early. overshoot >= 0 means one more step at the current speed
    // would cross into row+1, and overshoot is how far past the boundary it would land. Example: offset
    // 90 with step 10 gives overshoot 4.
    int overshoot = rowOffset + (( player.speed+player.extraSpeed )>>8);
    overshoot-=96;
    // Before entering row+1 this runs, in order: boulders spawn at the far end, arrows are set,
    // the crest is checked, and then that row's objects.
    if(  overshoot >= 0) {

	// curRow can run past the track near the end.
	if(curRow < trackPoints.length) {
	  short farLeftKind = trackPoints[curRow][3];
	  short farRightKind = trackPoints[curRow][4];
	  // boulders start falling at the far end
	  if(farLeftKind == 8) spawnBoulder(curRow<<1, 0);
	  if(farRightKind == 8) spawnBoulder((curRow<<1)+1, 1);
	}


	short nextLeftKind =  trackPoints[row+1][3];
	short nextRightKind =  trackPoints[row+1][4];

      // direction arrows
      if( nextLeftKind == 11 || nextRightKind == 11	)
	steerTimer = -20;
      else
	if(nextLeftKind == 12  || nextRightKind == 12)
	  steerTimer = 20;

      // Slope of the next row pair. Equal heights give 90, the value angleBetween returns for a
      // flat pair.
      short nextHeight = trackPoints[row + 1][2];
      short zBase = trackPoints[row + 2][2];
      int slope = nextHeight == zBase ? 90 : angleBetween(0, nextHeight, 96, zBase);
      // Crest of a hill throws the car up

      if( jumpY>-512 &&  player.speed>2048 )
	{
	  // A larger new slope throws the car up by a quarter of the change: going from 90 to 110
	  // gives jumpSpeed -1280. This only happens above speed 2048 and when the car isn't already 2
	  // px up.
	  if(lastSlope - slope < 0)
	    player.jumpSpeed = (( lastSlope - slope )>>2)<<8;

	}


      lastSlope = slope;

      // With a shield only power-ups are checked, and the return also skips the boulder check.
      if( shieldTimer!=0) {

	if(nextLeftKind == 2 || nextRightKind == 2)

	  if(  boostTimer==0)
	    collectPowerup(row, nextLeftKind==2 );
	return;
      }

	if(nextLeftKind == 6 ) {
	  // Left post: crash when the car spans the left edge or is within 12 px of it.
	  if( playerLeft < roadLeftX && playerRight > roadLeftX - 12) {
	    triggerCrash( overshoot);

	    return;
	  }
	}
	else if(nextLeftKind != 1 && nextLeftKind != 13) {
	  // Bridge kind 3 only acts when both sides are off, by starting recovery.
	  if(nextLeftKind == 3 ) {
	    if( player.combo == 6 ) {

	      if( playerLeft < roadLeftX  ) {
		startRecovery();
		return;
	      }
	    }
	  }
	  else
	    if(  (nextLeftKind == 5  && leftKind!=5)
	      || (nextLeftKind == 8  && leftKind!=8) )
	      {

		// Entering a barrier or guardrail row with the left wheel line past the edge is a crash.
		if( playerLeft < roadLeftX ) {
		  triggerCrash( overshoot );
		  return;
		}

	      }
	    else if(nextLeftKind == 2) {
	      // Collecting ends this update early.
	      if(  boostTimer==0 && collectPowerup(row, true) )
		return;
	    }

	}
	else if( jumpY > -256*8 && playerLeft < roadLeftX-4
		  && playerRight
		  > roadLeftX-obstacleImgs[(nextLeftKind == 1)?0:1].scaledWidth )
		    {
		      // Hit roadside object
		      triggerCrash( overshoot );
		      // Left roadside object (kinds 1 and 13): a crash unless the car is 8 px or more up,
		      // and only when it overlaps the object's width to the left of the edge.
		      return;
		    }
	// right side



	if(nextRightKind == 6 )    {

	  // Right post: crash when the right line plus 3 passes the edge and the left line is less
	  // than 6 px beyond it.
	  if( playerRight+3 > roadRightX && playerLeft < roadRightX+6 )
	    {
	      triggerCrash(  overshoot	);
	      return;
	    }
	}
	else	if(nextRightKind != 1 && nextRightKind != 13)      	 {
	  if(nextRightKind == 3) {
	    if( player.combo == 6 && playerLeft > roadRightX	  )     	{

	      startRecovery();
	      return;
	    }
	  }
	  else if(   (nextLeftKind == 5  && leftKind!=5)
	    || (nextRightKind == 8  && rightKind!=8) )
	    {
	      // Entering a barrier (left kind 5) or guardrail row with the right line past the edge is
	      // a crash.
	      if( playerRight+3 > roadRightX )
		{
		  triggerCrash( overshoot );
		  return;
		}
	    }
	  else if(nextRightKind == 2) {
	    if( boostTimer==0 && collectPowerup(row, false) )
	      return;
	  }

	}
	else  if(  jumpY > -256*8 &&  playerRight > roadRightX+4 &&
	  playerLeft < roadRightX+obstacleImgs[(nextRightKind == 1)?0:1].scaledWidth ) {
	    // Right roadside object, with the same height rule as the left.
	    triggerCrash( overshoot );
	    return;
	  }
    }
    // Boulder hits, on rows with a guardrail on either side.
    if(  (leftKind == 8 || rightKind == 8 ) && shieldTimer==0 ) {
      // rowOffset must be at most 48 and rowOffset plus the step above 48, so this only runs on
      // the frame the car passes the middle of the row, where drawObstacleAt places the boulder.
      if( rowOffset-96 <=-48 )
	{
	  if( overshoot > -48) {

	    // Matches boulders in this row whose last screen box overlaps the car box, shifted by
	    // jumpY.
	    for(int u=0; u<obstacles.length; u+=13) {
	      if(  (obstacles[u+11]>>1) == row && obstacles[u+10] != 0
	      && rectsOverlap( obstacles[u+6], obstacles[u+7], obstacles[u+8], obstacles[u+9], player.screenX + 8, player.screenY + 12 + (jumpY>>8), carWidth-16, carHeight-12 )
	      ) {
		obstacles[u+12] = 0;
		obstacles[u+10] = 0;
		obstacleCount--;
		// The boulder is freed first, then triggerCrash runs with no overshoot.
		triggerCrash(  0 );
		// Makes startRecovery start the landing at the drop step.
		player.lives = 2;
		// Debris bursts from the centre of the boulder's box.
		spawnDebris( obstacles[u + 6] + (obstacles[u+8]>>1), obstacles[u + 7] + (obstacles[u+9]>>1) );


	      }

	    }

	  }
	}


    }


  }



  /**
   * Tests the car box against both power-up boxes saved by drawRoad, each taken as 100 px tall. On
   * a hit the kind is cleared from the next row so it is taken only once, and the roulette starts.
   */
  private final boolean collectPowerup( int row, boolean left ) {
    int carX = player.screenX + 8;
    int carY = player.screenY + 12  + (jumpY>>8);
    int carW = carWidth-16;
    int carH = carHeight-12;
    if(
      rectsOverlap( hitBoxes[0], hitBoxes[1], hitBoxes[2], 100, carX,carY, carW,carH )
      || rectsOverlap( hitBoxes[3], hitBoxes[1], hitBoxes[2], 100, carX,carY, carW,carH )
    ) {
      trackPoints[row+1][left ? 3 : 4]=0;
      boostTimer = 30;
      // A pickup replaces any held item.
      pendingItem = 0;
      return true;
    }
    return false;
  }





  /**
   * Projects the road edges at the car at scale 4 (distance 32) and reports which wheel lines are
   * off the road. At speed 0 it returns 0 and leaves the edges unchanged.
   */
  private final int playerEdgeState(int row, int progress)	{
    if(player.speed==0) return 0;
    // ((x<<7)>>5) is x*4.
    int edgeX =((trackPoints[row][0]-((trackPoints[row][0]-trackPoints[row+1][0])*progress)/100+cameraShift<<7)>>5)+88;
    roadLeftX = edgeX;
    edgeX =  ((trackPoints[row][1]-((trackPoints[row][1]-trackPoints[row+1][1])*progress)/100+cameraShift<<7)>>5)+88;
    roadRightX = edgeX;
    // bit 2: left side off the road, bit 4: right side off the road
    if(  playerLeft >= roadLeftX && playerLeft + 2  <= roadRightX ) 	{
      if( playerRight >= roadLeftX && playerRight + 4  <= roadRightX ) 		return 0;


      // Left line on the road, right line off: the right side is off.
      return 4;
    }
    else
      {
	// Right line on and left off gives 2; neither line on gives 6.
	if( playerRight >= roadLeftX && playerRight + 4  <= roadRightX )
	  return 2;
	else
	  return  6;
      }

  }




  /**
   * Starts the crash: hop state, crash view, speed 0, smoke, and a 50-frame shield that only
   * counts down once racing resumes.
   */
  private final void triggerCrash(int overshoot) {
    	GameScreen.vibrate(200);
	state = SC_RIMPACT;
	player.combo = 8;
	// Moves the car back by overshoot and recomputes the drawn rows here, since setRoadPosition
	// doesn't run in SC_RIMPACT.
	trackPos += overshoot;
	trackFrac = trackPos%96;
	scrollRow = -(trackPos/96);
	curRow = scrollRow+8;
	player.jumpSpeed = -512;
	spawnSmoke(-7);
	player.speed = 0;
	shieldTimer = 50;
	// Frames of hop before startRecovery.
	player.health = 15;
  }


  /**
   * Enters SC_RSTUN with the car on the road and stopped. health takes lives as the first stage (0
   * normally, 2 after a boulder hit, which skips the lift and camera slide), and lives is cleared.
   */
  private final void startRecovery() {
    state = SC_RSTUN;
	jumpY = 0;
	player.jumpSpeed = 0;
	speedDelta = -1;
	player.health = player.lives;
	player.lives = 0;
	player.extraSpeed = 0;
	nitroTimer = 0;
	crashTimer = 0;
	player.speed = 0;
	steerIndex=0;
  }

  // Starts three smoke puffs around the car, offset vertically.
  private final void spawnSmoke(int offset) {
    // Slots 0, 3 and 6 sit at the centre, left and right of the car, each a pixel lower than the
    // one before.
    wheelSmoke[0] = player.screenX+(carWidth>>1)-12;
    wheelSmoke[1] = player.screenY+12+offset;
    wheelSmoke[2] = 0;
    wheelSmoke[6] = player.screenX+carWidth-8-12;
    wheelSmoke[7] = player.screenY+12+offset+2;
    wheelSmoke[8] = 0;
    wheelSmoke[3] = player.screenX+8;
    wheelSmoke[4] = player.screenY+12+offset+1;
    wheelSmoke[5] = 0;
  }


  /**
   * Switches only when the cooldown runs out. From 3, the first call leaves 1 and the second
   * switches and resets it to 3, so a change takes two frames. Asking for the current lane leaves
   * the cooldown alone.
   */
  private final void changeLane(int newLane) {
    if(lane != newLane) {
      if( --laneCooldown <= 0)
	{



	  lane = newLane;
	  laneCooldown = 3;

	}
      else
	laneCooldown--;

    }

  }

  /**
   * Recomputes trackFrac, scrollRow and curRow from trackPos, and sets cameraTilt to the road
   * height at the car, blended between rows, minus 15.
   */
  private final void setRoadPosition(int row, int frac1) {
    trackFrac = trackPos%96;
    scrollRow = -(trackPos/96);
    curRow = scrollRow+8;
    short height = trackPoints[row][2];
    short nextHeight = trackPoints[row + 1][2];
    if( height == nextHeight )
      {

	cameraTilt = height -15;

      }
    else

      {
	// Heights 100 and 120 at 50% give 110 and a tilt of 95.
	cameraTilt = ((height-
	  ((
	    (height-nextHeight)
	    *(frac1))/100)))-15;

      }


  }

  /**
   * Takes the first free spark of ten. Side 0 starts at the left wheel flying left, side 1 at the
   * right wheel flying right, both thrown upward for 20 frames.
   */
  private final void spawnSparks(int side) {
    for(int i = 0; i<sparks.length; i+=6) {
      if(sparks[i+4]==-1) {
        if(side==0) {
          sparks[i] = player.screenX+8<<8;
          sparks[i+2] = -(MainScreen.randomBelow(300)+400);
        }
        else {
          sparks[i] = playerRight<<8;
          sparks[i+2] = MainScreen.randomBelow(300)+400;
        }
        sparks[i+1] = player.screenY+(carHeight>>1)+MainScreen.randomSigned(3)<<8;
        sparks[i+3] = -400+MainScreen.randomSigned(300);
        // Full red with a random green from 128 up, so colours run from orange to yellow.
        sparks[i+4] = 0xff0000+(128+MainScreen.randomBelow(128)<<8);
        sparks[i+5] = 20;
        sparkCount++;
        return;
      }
    }
  }

  /**
   * Sparks are moved in paint, so they advance once per painted frame, with 100 of gravity per
   * frame.
   */
  private final void drawSparks(Graphics g) {
    for(int i = 0; i<sparks.length; i+=6) {
      if(sparks[i+4]!=-1) {
        g.setColor(sparks[i+4]);
        g.fillRect(sparks[i]>>8, sparks[i+1]>>8, 1+MainScreen.randomBelow(3), 1+MainScreen.randomBelow(3));
        sparks[i] += sparks[i+2];
        sparks[i+3] += 100;
        sparks[i+1] += sparks[i+3];
        // Adds 10 to the blue channel each frame.
        sparks[i+4] += 10;
        if(--sparks[i+5]<=0) {
          sparks[i+4] = -1;
          sparkCount--;
        }
      }
    }
  }

  /**
   * Takes the first free dust slot; the side alternates with frame parity.
   */
  private final void spawnDust() {
    for(int i = 0; i<dustParticles.length; i+=6) {
      if(dustParticles[i+4]==-1) {
        if((MainScreen.frameCounter&1)!=0) {
          dustParticles[i] = player.screenX+(carWidth>>1)-4<<8;
          dustParticles[i+2] = -(MainScreen.randomBelow(300)+400);
        }
        else {
          dustParticles[i] = player.screenX+(carWidth>>1)+4<<8;
          dustParticles[i+2] = MainScreen.randomBelow(300)+400;
        }
        dustParticles[i+1] = player.screenY+carHeight-6-MainScreen.randomSigned(3)<<8;
        dustParticles[i+3] = -400+MainScreen.randomSigned(300);
        dustParticles[i+4] = 0;
        dustParticles[i+5] = 10;
        return;
      }
    }
  }

  /**
   * Like drawSparks, with larger particles that turn grey.
   */
  private final void drawDust(Graphics g) {
    for(int i = 0; i<dustParticles.length; i+=6) {
      if(dustParticles[i+4]!=-1) {
        g.setColor(dustParticles[i+4]);
        g.fillRect(dustParticles[i]>>8, dustParticles[i+1]>>8, 2+MainScreen.randomBelow(4), 2+MainScreen.randomBelow(4));
        dustParticles[i] += dustParticles[i+2];
        dustParticles[i+3] += 100;
        dustParticles[i+1] += dustParticles[i+3];
        // Fades towards grey.
        dustParticles[i+4] += 0x0a0a0a;
        // Starting black and adding 0x0a0a0a per frame, the colour reaches 0x646464 as its ten
        // frames run out.
        if(--dustParticles[i+5]<=0)
          dustParticles[i+4] = -1;
      }
    }
  }

  // Starts a wheel smoke puff in the given slot if it is free.
  private final void startWheelSmoke(int i) {
    // Only fills a free slot: slots 0 and 3 start at the left wheel line, 6 and 9 at the right.
    if(wheelSmoke[i+2]==-1) {
      wheelSmoke[i] = i<6 ? playerLeft : playerRight;
      wheelSmoke[i+1] = player.screenY+carHeight-11+4;
      wheelSmoke[i+2] = 0;
    }
  }

  /**
   * Runs 16 frames. On odd frames slots 0 and 6 drift right and up, and slots 3 and 9 drift left
   * and up.
   */
  private final void advanceWheelSmoke(int i) {
    if(++wheelSmoke[i+2]==16) {
      wheelSmoke[i+2] = -1;
      return;
    }
    if((MainScreen.frameCounter&1)!=0) {
      if(i==0 || i==6) {
        wheelSmoke[i]++;
        wheelSmoke[i+1]--;
        return;
      }
      wheelSmoke[i]--;
      wheelSmoke[i+1]--;
    }
  }

  private final void drawWheelSmoke(Graphics g, int i) {
    // Frames 0..15 divided by 4 give smoke images 0..3.
    smokeImgs[wheelSmoke[i+2]>>2].drawAt(g, wheelSmoke[i], wheelSmoke[i+1]);
  }

  /**
   * Puts the player in the first free results slot and the rivals still racing after it, with
   * made-up times 1 to 3 seconds apart. Then it adds the time bonus and switches to the results.
   */
  private final void finishRace() {
    finishPlace = 0;
    // Rivals that already finished hold the slots before the player's.
    for(int i = 0; i<rivalResults.length; i++) {
      if(rivalResults[i]==null) {
        finishPlace = i;
        break;
      }
    }
    rivalResults[finishPlace] = player;
    rivalResults[finishPlace].lives = 90000-timeLeft;
    int next = finishPlace+1;
    // Rivals still racing get made-up finishing times behind the player.
    int gap = (MainScreen.randomBelow(3)+1)*1000;
    // Rivals still racing are added in index order.
    for(int i = 0; i<6; i++) {
      if(rivals[i].raceData[2]==0) {
        rivalResults[next] = rivals[i];
        rivalResults[next].lives = 90000-timeLeft+gap;
        gap += (MainScreen.randomBelow(3)+1)*1000;
        next++;
      }
    }
    // The bonus is the time left plus 1000.
    bonus += timeLeft+1000;
    jumpY = 0;
    lane = 1;
    // Phase 1 reveals the first results row.
    phase = 1;
    phaseTimer = 0;
    GameScreen.playTrack(4, false);
    MainScreen.resetInput();
    state = SC_RFINISH;
  }


  /**
   * Fills all eight pieces at the hit point with random frames and velocities, and starts the
   * 40-frame effect.
   */
  private final void spawnDebris(int x, int y) {

    for(int i = 0; i<debris.length; i+=5) {
      debris[i] = x << 8;
      debris[i+1] = (y<<8);
      debris[i+2] = MainScreen.randomBelow(2);
      debris[i+3] = MainScreen.randomSigned(650);
      debris[i+4] = -450- MainScreen.randomBelow(750);
    }
    impactX = x-12;
    impactY = y-12;
    debrisTimer = 40;
  }
  private final void drawDebris(Graphics g) {

    // Puff frame from elapsed painted frames: 0 for the first two, 1 for the next two, 2 for the
    // two after, then none.
    int i = 40-debrisTimer;
    i >>= 1;
    if(i<3)
      puffImgs[i].drawAt(g,impactX,impactY);

    i = 0;
    while(i<debris.length)	{
      if(debris[i]!=-1) {

	// Pieces blink during the final frames of the effect.
	if(debrisTimer>=10 || (MainScreen.frameCounter&1)==0)
	  boulderDebrisImgs[debris[i+2]].drawAt(g,debris[i]>>8,debris[i+1]>>8);


	// Drift sideways, fall under gravity, bounce off the road
	debris[i]+=debris[i+3];
	// Gravity of 165 per frame.
	debris[i+4]+=165;
	debris[i+1]+=debris[i+4];
	int floorY = (player.screenY + carHeight-9)<<8;
	if( debris[i+1]>floorY) {
	  debris[i+1]	=(player.screenY + carHeight-9)<<8;

	  // At the floor by the car's wheels a piece bounces at half speed and loses half its sideways
	  // speed.
	  if(debris[i+4]>0)
	    debris[i+4] = -(debris[i+4]>>1);

	  debris[i+3]>>=1;
	}
      }
      i+=5;
    }
    // Restores the full clip.
    g.setClip( 0, 0, 176, 220);
  }



  /**
   * Reads the track: a row count, then for each row the left edge (short), road width (byte),
   * height (byte), and a byte holding the left kind in its low 4 bits and the right kind in its
   * high 4.
   */
  private final void loadLevel(String filename ) {
    try {

      MainScreen.openResources("/res_0.bin");
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(MainScreen.readResource(filename)));
      short rowCount = dis.readShort();
      // The last two rows are never entered, so they don't count toward the length.
      trackLength = (rowCount-2)*96;
      trackPoints = new short[rowCount][];
      for(int i =0; i<rowCount; i++)	{
	trackPoints[i] = new short[5];
	trackPoints[i][0] = dis.readShort();
	trackPoints[i][1] = (short) (trackPoints[i][0] + (dis.readByte() &  0xff));
	trackPoints[i][2] = (short) (dis.readByte() &  0xff);
	int bits = dis.readByte() &  0xff;
	trackPoints[i][3] = (short) (bits & 0xf);
	trackPoints[i][4] = (short) (bits >> 4 & 0xf);
      }

      dis.close();
    } catch (Exception e) {	}



  }


  /**
   * Angle in degrees of (x0-x1, y0-y1), found from angleTable without trigonometry; the two sign
   * flags choose the quadrant offset and the index order.
   */
  private final int angleBetween(int x0, int y0, int x1, int y1 )

  {
    int xn =1;
    int yn = 1;
    int dx = x0-x1 ;
    int dy = y0-y1 ;
    if(    dy < 0 ) {
      yn = 0;
    }// y neg
    if( dx < 0 )  {
      xn = 0;
    }// x neg
    // Differences along one axis return fixed angles: 0, 180, 270 or 90.
    if( dx ==0 )
      {
	return dy>=0? 0 : 180;
      }
    if( dy ==0 )
      return dx>=0? 270 : 90;

    int ax = Math.abs(dx);
    int ay = Math.abs(dy);
    int lin = ax+ay;
    // Since both axes are non-zero here, each share is 0..9 and the index stays within the 100
    // entries. For example, dx -96 and dy -20 give ix 8 and iy 1, and the result 90 +
    // angleTable[18].
    int ix =  ax*10/lin;
    int iy =  ay*10/lin;
    return (xn==0 && yn != 0)? angleTable[ix*10+iy]
    		    :
		   (
    			xn==0 && yn ==0) ? 90+angleTable[iy*10+ix]	 :
     (
    		   xn!=0 && yn==0)? 180+angleTable[ix*10+iy]
    				:
     (xn!=0 && yn!=  0) ? 270+angleTable[iy*10+ix]
     : -1;

  }


  /**
   * Builds the table by stepwise rotation: each degree moves the sine and cosine by 1/57 of each
   * other, 57 being close to the degrees in a radian. This gives about 1024·sin of each degree
   * without floating point.
   */
  private final void buildSineTable() {
    sineTable = new short[360];

    int totalRowQ = 0;
    int i = 1024*57;
    for(int angle=0; angle<360	; angle++)	{
      int t = totalRowQ/57;
      sineTable[angle] = (short) t;
      i -= t;
      totalRowQ += i/57;

    }
  }
  /**
   * The angle must be 0 or more, since % leaves negative values negative.
   */
  private final int sinDeg(int angle ) { return sineTable[angle%360]; }
  /**
   * Cosine read as the sine 90° further on.
   */
  private final int cosDeg(int angle ) {
    return  sineTable[ (angle+90)%360 ];

  }

  // One Bresenham step of at most step towards (targetX, targetY); returns x + (y<<16).
private final int stepLine(int step, int x, int y, int targetX, int targetY) {

// Returns the target once within step of it on both axes. Otherwise it takes one step, keeping the
// error term from the last call when the target is unchanged.
if(Math.abs(x-targetX) < step && Math.abs(y-targetY) < step ) return targetX+(targetY<<16);
    boolean sameTarget;
    if( bresenhamStartX == targetX && bresenhamStartY == targetY	 ){
	sameTarget = true;}
    else {
	sameTarget = false;
	bresenhamStartX = targetX;
	bresenhamStartY = targetY;
    }
    int dx;
    int stepX;
    if(targetX>=x) {
	dx = targetX-x;
	stepX = step;
    }
    else {
	dx = x-targetX;
	stepX = -step;
    }
    int dy;
    int stepY;
  if(targetY>=y) {
	dy = targetY-y;
	stepY = step;
    }
    else {
	dy = y-targetY;
	stepY = -step;
    }

  // Moves step units on the longer axis every call, and on the shorter axis when the error term
  // allows.
  if(dx>=dy)   	{
	int twoDy = dy<<1 ;
	if(sameTarget==false) bresenhamError =  twoDy - dx;
	int twoDx = dx<<1;
	if(bresenhamError>=0) {
	    y += stepY;
	    bresenhamError -= twoDx;
	}
	bresenhamError += twoDy;
	x += stepX;
    }
    else  	{
	int twoDx = dx<<1;

	if(sameTarget==false) bresenhamError =  twoDx -dy;
	int twoDy = dy<<1;

	if(bresenhamError>=0) {
	    x += stepX;
	    bresenhamError -= twoDy;
	}
	bresenhamError += twoDx;
	y += stepY;
    }
    // x in the low 16 bits with y added above it.
    return x + (y<<16);
}

  /**
   * Inclusive test: rectangles that only touch count as overlapping.
   */
  private final boolean rectsOverlap(int x1, int y1, int w1, int h1,     int x2, int y2, int w2, int h2 ) {
	if( x1 > x2+w2) return false;
	if( x1+w1 < x2) return false;
	if(  y1 > y2+h2) return false;
	if(  y1+h1 < y2) return false;
	return true;
  }



}
