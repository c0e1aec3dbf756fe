/*
 * Runs one race of a pseudo-3D racing game on a 176 by 208 screen: it loads a track of 96-unit
 * segments and the level's sprites, then each updateGame call simulates the player, six opponents,
 * boulders and power-up effects, and paint projects the road, cars and HUD. The two calls share
 * state both ways. updateGame clears and refills the per-depth car rows that drawTrack walks.
 * Painting records the power-up hit box and each boulder's screen rectangle, which the next
 * updatePlayer tests for collisions. gameState picks which update steps run, from countdown
 * through racing, crash and recovery to the timeout and results screens. Positions grow more
 * negative as cars advance, and speeds, offsets and particle positions are fixed-point values
 * scaled by 256.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class RaceView {
   private GameCanvas host;
   public static int raceMode;
   public static int levelIndex = 0;
   /**
    * Thirteen colours per theme for three themes in a row; loadThemeColors copies the block that
    * starts at theme times 13 into the colour fields below, in declaration order.
    */
   private static final int[] themeColors = new int[]{
      15721914, 16777178, 9059098, 12544564, 16757337, 16765561, 12178426, 16636296, 4849664, 0,
      14650951, 7152145, 12632256, 6453395, 7248302, 3951194, 4416885, 9271122, 12359003, 13393423, 16570760, 4849664, 0,
      11963471, 9056779, 12632256, 14347253, 16777215, 9224672, 13487565, 9293812, 14671868, 4866709, 4954063, 1261709, 664655, 1869255, 931686, 8427729
   };
   private int roadColorA;
   private int roadColorB;
   private int curbColorA;
   private int curbColorB;
   private int groundColorA;
   private int groundColorB;
   private int backgroundColor;
   private int wallTopColor;
   private int barrierColor;
   private int wallColor;
   private int bridgeColor;
   private int bridgeShadowColor;
   private int signColor;
   /**
    * Maps each of the six level indexes to a theme 0 to 2. The theme picks the background and
    * smoke images, the roadside object set, the colour block, the horizon offset and the music
    * track.
    */
   public static final int[] themeForLevel = new int[]{1, 0, 2, 1, 0, 2};
   /**
    * Per-theme number of pixels the far background is raised above the horizon row in drawTrack.
    */
   private static final byte[] horizonOffsets = new byte[]{3, 20, 10};
   private int horizonOffset;
   /**
    * Selects the update branch in updateGame: 0 racing, 1 crash hop, 2 recovery drop, 4 start
    * countdown, 5 coasting after the clock ran out, 6 results; 3 does nothing.
    */
   private int gameState;
   /**
    * Angle from computeAngle between the heights of the two segments ahead of the player; when the
    * next value is larger than this one at speed, the car is launched.
    */
   private int trackSlope;
   /**
    * Counts consecutive updates with both sides of the car off the road; reaching 50 forces a
    * recovery.
    */
   private int finishTicks;
   /**
    * Race clock starting at 90000 and dropping 60 per timed update, so a race lasts at most 1500
    * updates; the HUD shows it divided by 1000.
    */
   private int timeLeft;
   /**
    * Zero-based finishing place of the player, set by finishRace; buildOpponents also uses it to
    * move every opponent's start 40 units further ahead per place.
    */
   public static int playerPosition;
   /**
    * Finishing order with up to seven entries; a car's pendingTime is overwritten with its elapsed
    * race time when it is stored here.
    */
   private ActorState[] finishers;
   /**
    * Score kept across races; pendingScore is the current race's award and is added here only when
    * the results are confirmed outside mode 1.
    */
   public static int bankedScore;
   public static int pendingScore;
   /**
    * Reused per state: the countdown digit being slid in during state 4, a stop counter set to 45
    * in state 5, and the results reveal step 1 to 4 in state 6.
    */
   private int phase;
   /**
    * Per-state timer: the wait between countdown digits, the updates between result rows, and the
    * counted-up score in result steps 3 and 4.
    */
   private int phaseTimer;
   /**
    * Screen x of each countdown digit; -8 marks a digit as hidden.
    */
   private int[] countdownX = new int[4];
   /**
    * One entry per segment, each {left edge, right edge, height, left side type, right side type}
    * in world units, as read by loadTrack.
    */
   private short[][] trackSegments;
   /**
    * Camera position along the track; it decreases as the player drives forward, so closer to the
    * finish means more negative.
    */
   private int scrollDistance;
   /**
    * scrollDistance % 96, which is zero or negative while scrollDistance is; drawTrack adds it to
    * its starting depth.
    */
   private int segmentOffset;
   /**
    * Segment at the camera; currentSegment is set to segmentBase + 7 whenever the window is
    * recomputed, giving drawTrack seven segments to render.
    */
   private int segmentBase;
   private int currentSegment;
   /**
    * Screen x of the left and right road edges at the player's depth, written by checkRoadContact
    * and compared with carLeft and carRight by the steering and collision checks.
    */
   private int obstacleLeft;
   private int obstacleRight;
   /**
    * Start-to-finish distance in world units, (segments - 2) * 96, used for the HUD progress
    * markers.
    */
   private int trackLength;
   /**
    * Sideways camera offset added to every world x before projection; steering shifts it instead
    * of moving the car, which keeps a fixed screen x.
    */
   private int cameraY;
   /**
    * Subtracted from world heights before projection; it tracks the interpolated road height at
    * the player minus 15.
    */
   private int cameraHeight;
   /**
    * Ten spark slots of six ints: x and y scaled by 256, x and y velocity, colour, and remaining
    * life; a colour of -1 marks a free slot.
    */
   private int[] sparks;
   /**
    * Twelve smoke slots with the same six-int layout as sparks.
    */
   private int[] smokeParticles;
   private int sparkCount;
   /**
    * Four smoke puffs of three ints at offsets 0, 3, 6 and 9: screen x, screen y and an age, with
    * -1 meaning idle. Slots 0 and 3 start at the car's left edge, 6 and 9 at its right.
    */
   private int[] indicatorState;
   /**
    * Fourteen boulder records of 13 ints: start x, y (0, 1), target x, y (2, 3), current x, y (4,
    * 5), last screen rectangle (6 to 9), state (10: 0 free, 1 rolling in, 2 on the road), slot id
    * segment * 2 + side (11), speed scaled by 256 (12).
    */
   private int[] obstacles;
   /**
    * Number of boulder records in use; updateEffects skips updateBoulders while it is zero.
    */
   private int activeObstacles;
   /**
    * Eight debris pieces of five ints: x and y scaled by 256, sprite frame, x velocity and y
    * velocity.
    */
   private int[] debris;
   /**
    * Paints left in the debris animation; paint counts it down, and the recovery lift waits for it
    * to reach zero.
    */
   private int debrisTimer;
   private int debrisX;
   private int debrisY;
   /**
    * The player; its lives field holds the road contact code from checkRoadContact (0, 2, 4, 6), 1
    * over type-7 strips, or 8 while crashed.
    */
   private ActorState playerCar;
   /**
    * Number of cars in each depth row of carsByRow; rows are rebuilt on every updateGame and read
    * by drawTrack.
    */
   private int[] carsPerRow;
   /**
    * Seven rows of up to seven cars, each kept in descending x by insertCarInRow.
    */
   private ActorState[][] carsByRow;
   private SpriteImage farBackground;
   private SpriteImage nearBackground;
   private SpriteImage boulderSprite;
   private SpriteImage[] explosionSprites;
   private SpriteImage bulletSprite;
   private SpriteImage powerupSprite;
   private SpriteImage shadowSprite;
   private SpriteImage lightSprite;
   private SpriteImage powerupHolder;
   /**
    * Indexed by pendingPowerup - 1 for the held power-up; entry 4 is also drawn beside the nitro
    * counter.
    */
   public static SpriteImage[] bonusIcons;
   private SpriteImage[] objectSprites;
   private SpriteImage[] splashSprites;
   private SpriteImage[] smokeSprites;
   private SpriteImage[] puffSprites;
   private SpriteImage[] shieldSprites;
   /**
    * Splash frame sequence; drawPlayerCar indexes it with flickerStep >> 1, so each entry shows
    * for two draws.
    */
   private static final short[] flickerFrames = new short[]{0, 1, 2, 1};
   private int flickerStep;
   /**
    * Per-update steering step in cameraY units, indexed by how many updates a steering key has
    * been held; it climbs from 0 to 10.
    */
   private static final short[] speedRamp = new short[]{0, 2, 4, 6, 7, 8, 8, 9, 9, 9, 10};
   private int speedIndex;
   /**
    * Player's car, 0 to 10. It indexes carSizes, carBackSizes, cameraHeights and cameraDistances,
    * names the player's image files and selects the ability in useSpecial.
    */
   public static int worldIndex;
   /**
    * Player hit box in screen pixels; carLeft is the sprite's left x and carRight lies 10 pixels
    * in from its right edge.
    */
   private int carWidth;
   private int carHeight;
   private int carLeft;
   private int carRight;
   /**
    * Speed change from the last accelerate or brake call, or -1 after a reset or recovery;
    * updateOpponents lets rivals trail the player only while it lies between 0 and 60.
    */
   private int speedDelta;
   /**
    * Vertical offset of the player car scaled by 256. Negative values lift it off the road, and >>
    * 8 gives the pixel offset added when drawing.
    */
   private int bounceOffset;
   /**
    * Drag coefficient from cameraDistances[worldIndex], applied to both the squared and the linear
    * speed terms.
    */
   private int dragFactor;
   /**
    * Player sprite frame: 1 straight, 0 and 2 for the two steering directions; it also sets the
    * shot's sideways drift.
    */
   private int carLane;
   private int laneCounter;
   /**
    * Acceleration per update from cameraHeights[worldIndex]; brakeForce is minus half of it.
    */
   private int baseAccel;
   private int brakeForce;
   /**
    * Per-car values indexed by worldIndex; this array supplies baseAccel and the next one
    * dragFactor.
    */
   public static final short[] cameraHeights = new short[]{240, 200, 225, 210, 215, 210, 220, 220, 235, 205, 230};
   public static final short[] cameraDistances = new short[]{56, 64, 62, 64, 50, 64, 60, 61, 52, 63, 54};
   /**
    * Power-up held by the player, 0 for none; steerPlayer applies 1 as rumble, 2 turbo, 3 flash, 4
    * shield and 5 nitro.
    */
   private int pendingPowerup;
   /**
    * Power-up pickup area from the last drawTrack: left icon x, icon y, icon width, right icon x.
    */
   private int[] hitBox;
   /**
    * Roulette countdown started at 30 when a power-up is collected; its value mod 5 picks the icon
    * shown, and a random power-up is granted when it reaches 0.
    */
   private int hitRecovery;
   /**
    * Update counters for the active power-up effects; each is zero when the effect is off.
    */
   private int turboTimer;
   private int shieldTimer;
   private int flashTimer;
   private int rumbleTimer;
   private int nitroTimer;
   /**
    * Shot effect: 0 none, 1 bullet travelling, 2 to 4 hit puff frames.
    */
   private int shotState;
   private int shotX;
   private int shotY;
   /**
    * Dual use: world x of the travelling bullet, or in worlds 9 and 10 the nitro puff frame
    * cycling 0 to 2.
    */
   private int shotCounter;
   private int shotDrift;
   private SpriteImage clockSprite;
   /**
    * Width and height pairs per world for the player's collision box.
    */
   private static final short[] carSizes = new short[]{38, 34, 30, 34, 35, 43, 37, 37, 34, 35, 38, 49, 52, 56, 33, 59, 50, 29, 33, 54, 35, 39};
   /**
    * Frame width and height pairs per world used to split the player's b image into its two
    * steering frames.
    */
   private static final short[] carBackSizes = new short[]{40, 34, 30, 34, 36, 44, 37, 37, 42, 35, 37, 49, 51, 56, 39, 59, 52, 29, 33, 54, 40, 38};
   /**
    * Start x and lane pairs for grid slots; buildOpponents reads only the first six pairs.
    */
   private static final int[] carStartPositions = new int[]{0, 3, 40, 1, 80, 3, 120, 1, 160, 3, 200, 1, 240, 3, 280, 1, 320, 3, 360, 1};
   private ActorState[] cars;
   private SpriteImage[] fontSprites;
   private SpriteImage speedoSprite;
   private SpriteImage playerStatusSprite;
   private SpriteImage opponentStatusSprite;
   private SpriteImage statusBarSprite;
   private SpriteImage[] directionSprites;
   /**
    * Updates left to show the direction arrow; its sign picks the sprite, and updateGame moves it
    * one step toward zero each update.
    */
   private int pitchOffset;
   /**
    * Angle lookup for computeAngle, ten rows of ten, indexed by how |dx| + |dy| splits between the
    * two axes in tenths.
    */
   private static final byte[] angleTable = new byte[]{
      45, 27, 18, 14, 11, 9, 8, 7, 6, 6, 63, 45, 34, 27, 22, 18, 16, 14, 13, 11, 72, 56, 45, 37, 31, 27, 23, 21, 18, 17,
      76, 63, 53, 45, 39, 34, 30, 27, 24, 22, 79, 68, 59, 51, 45, 40, 36, 32, 29, 27, 81, 72, 63, 56, 50, 45, 41, 37, 34, 31,
      82, 74, 67, 60, 54, 49, 45, 41, 38, 35, 83, 76, 69, 63, 58, 53, 49, 45, 42, 39, 84, 77, 72, 66, 61, 56, 52, 48, 45, 42,
      84, 79, 73, 68, 63, 59, 55, 51, 48, 45
   };
   /**
    * Sine of whole degrees scaled by 1024, static and rebuilt by each constructor.
    */
   private static short[] sinTable;
   /**
    * State kept by stepLine between calls: the error term and the last target, whose change
    * restarts the error.
    */
   private int bresenhamError;
   private int prevX;
   private int prevY;

   /**
    * Builds the view for the current worldIndex and levelIndex; resetScore true clears the banked
    * score. Sprites must load before resetRace, which resets the opponents that buildOpponents
    * creates.
    */
   public RaceView(GameCanvas host, boolean resetScore) {
      this.host = host;
      // The sine table must exist before paint draws the speedometer needle.
      this.buildSinTable();
      // Pool sizes follow the record layouts: 4 puffs of 3, 10 sparks of 6, 12 smoke particles of
      // 6, 14 boulders of 13 and 8 debris pieces of 5.
      this.indicatorState = new int[12];
      this.sparks = new int[60];
      this.smokeParticles = new int[72];
      this.hitBox = new int[4];
      this.obstacles = new int[182];
      this.debris = new int[40];
      this.playerCar = new ActorState(0);
      this.carsPerRow = new int[7];
      this.carsByRow = new ActorState[7][7];
      // carSizes holds width then height per world, so world 3 reads entries 6 and 7.
      this.carWidth = carSizes[worldIndex << 1];
      this.carHeight = carSizes[(worldIndex << 1) + 1];
      this.baseAccel = cameraHeights[worldIndex];
      // Braking applies half the acceleration in reverse; a baseAccel of 240 gives -120.
      this.brakeForce = -(this.baseAccel >> 1);
      this.dragFactor = cameraDistances[worldIndex];
      if (resetScore) {
         bankedScore = 0;
      }

      this.loadThemeColors();
      this.loadSprites();
      this.resetRace();
   }

   /**
    * Loads every image for the race from the image pack selected first; file names come from the
    * theme of levelIndex or from worldIndex.
    */
   private void loadSprites() {
      GameCanvas.loadResources("/res_1.bin");
      this.farBackground = new SpriteImage(new StringBuffer().append("bg").append(themeForLevel[levelIndex]).append("_0.png").toString(), false);
      this.nearBackground = new SpriteImage(new StringBuffer().append("bg").append(themeForLevel[levelIndex]).append("_1.png").toString(), false);
      this.boulderSprite = new SpriteImage("boulder.png", true);
      this.explosionSprites = new SpriteImage("boulderd.png", false).split(9, 9);
      this.bulletSprite = new SpriteImage("bullet.png", true);
      // Frame 1 is the straight image and frames 0 and 2 are the two halves of the b image,
      // matching carLane 0, 1 and 2.
      this.playerCar.frames = new SpriteImage[3];
      this.playerCar.frames[1] = new SpriteImage(new StringBuffer().append("car").append(worldIndex).append("a.png").toString(), false);
      SpriteImage[] backFrames = new SpriteImage(new StringBuffer().append("car").append(worldIndex).append("b.png").toString(), false).split(carBackSizes[worldIndex << 1], carBackSizes[(worldIndex << 1) + 1]);
      this.playerCar.frames[0] = backFrames[0];
      this.playerCar.frames[2] = backFrames[1];
      // Opponent images load here while the same pack is selected.
      this.buildOpponents(playerPosition);
      this.clockSprite = new SpriteImage("clock.png", false);
      this.directionSprites = new SpriteImage("directions.png", false).split(25, 22);
      this.fontSprites = new SpriteImage("font.png", false).split(8, 10);
      this.lightSprite = new SpriteImage("light.png", true);
      // Theme 0 uses object set 0; both other themes share set 1.
      int objectSet = themeForLevel[levelIndex] == 0 ? 0 : 1;
      this.objectSprites = new SpriteImage[2];
      this.objectSprites[0] = new SpriteImage(new StringBuffer().append("obj_").append(objectSet).append(".png").toString(), true);
      this.objectSprites[1] = new SpriteImage(new StringBuffer().append("obj_").append(objectSet).append("a.png").toString(), true);
      this.powerupSprite = new SpriteImage("powerup.png", true);
      this.puffSprites = new SpriteImage("puff.png", false).split(24, 24);
      this.powerupHolder = new SpriteImage("pu_holder.png", false);
      this.shadowSprite = new SpriteImage("shadow.png", false);
      this.shieldSprites = new SpriteImage("shield.png", false).split(34, 34);
      this.smokeSprites = new SpriteImage(new StringBuffer().append("smoke_").append(themeForLevel[levelIndex]).append(".png").toString(), false).split(12, 11);
      this.speedoSprite = new SpriteImage("speedo.png", false);
      this.statusBarSprite = new SpriteImage("status_bar.png", false);
      this.opponentStatusSprite = new SpriteImage("status_opp.png", false);
      this.playerStatusSprite = new SpriteImage("status_player.png", false);
      this.splashSprites = new SpriteImage("watersplash.png", false).split(21, 14);
   }

   /**
    * Prepares the next level without rebuilding the view. It reads themeForLevel[levelIndex - 1],
    * so levelIndex must already be advanced to at least 1.
    */
   public void reloadLevel() {
      GameCanvas.loadResources("/res_1.bin");
      boolean themeChanged = themeForLevel[levelIndex] != themeForLevel[levelIndex - 1];
      // Theme images are dropped before System.gc, so the old ones can be collected before the new
      // theme's images are loaded.
      if (themeChanged) {
         this.farBackground = null;
         this.nearBackground = null;
         this.smokeSprites = null;

         int index = this.objectSprites.length;

         while (index-- != 0) {
            this.objectSprites[index] = null;
         }
      }

      // Opponent, finisher and row references are cleared too, leaving the old cars unreachable
      // before the new set is built.
      this.cars = null;
      this.finishers = null;
      int row = this.carsByRow.length;

      while (row-- != 0) {
         int column = this.carsByRow[row].length;

         while (column-- != 0) {
            this.carsByRow[row][column] = null;
         }
      }

      this.trackSegments = (short[][])null;
      System.gc();
      // Opponents and theme images are loaded while the image pack is selected; resetRace selects
      // the track pack through loadTrack, so it runs last.
      this.buildOpponents(playerPosition);
      if (themeChanged) {
         this.farBackground = new SpriteImage(new StringBuffer().append("bg").append(themeForLevel[levelIndex]).append("_0.png").toString(), false);
         this.nearBackground = new SpriteImage(new StringBuffer().append("bg").append(themeForLevel[levelIndex]).append("_1.png").toString(), false);
         int objectSet = themeForLevel[levelIndex] == 0 ? 0 : 1;
         this.objectSprites[0] = new SpriteImage(new StringBuffer().append("obj_").append(objectSet).append(".png").toString(), true);
         this.objectSprites[1] = new SpriteImage(new StringBuffer().append("obj_").append(objectSet).append("a.png").toString(), true);
         this.smokeSprites = new SpriteImage(new StringBuffer().append("smoke_").append(themeForLevel[levelIndex]).append(".png").toString(), false).split(12, 11);
         this.loadThemeColors();
      }

      this.resetRace();
   }

   /**
    * Returns the current level to its start: reads the track, clears every effect pool and timer,
    * places the grid and enters countdown state 4.
    */
   public void resetRace() {
      this.loadTrack(new StringBuffer().append("level").append(levelIndex).append(".bin").toString());
      this.segmentBase = this.currentSegment = this.segmentOffset = this.scrollDistance = 0;
      // Centres the camera on the first segment; cameraY is minus the road midpoint, e.g. left -40
      // and right 40 give 40 - 40 = 0.
      this.cameraY = -this.trackSegments[0][0] - (this.trackSegments[0][1] - this.trackSegments[0][0] >> 1);
      this.playerCar.reset();
      this.carLane = 1;
      this.laneCounter = 3;
      this.playerCar.lives = 0;
      int index = this.indicatorState.length;

      // Idle markers: -1 frees puffs, sparks, smoke and debris, while boulders are freed by a 0
      // state field.
      while (index-- != 0) {
         this.indicatorState[index] = -1;
      }

      index = this.sparks.length;

      while (index-- != 0) {
         this.sparks[index] = -1;
      }

      index = this.smokeParticles.length;

      while (index-- != 0) {
         this.smokeParticles[index] = -1;
      }

      index = this.obstacles.length;

      while (index-- != 0) {
         this.obstacles[index] = 0;
      }

      index = this.debris.length;

      while (index-- != 0) {
         this.debris[index] = -1;
      }

      index = this.carsPerRow.length;

      while (index-- != 0) {
         this.carsPerRow[index] = 0;
      }

      index = 6;

      // Each opponent returns to the start x and lane that buildOpponents stored in its indices;
      // indices[2], its finish counter, restarts at 0.
      while (index-- != 0) {
         this.cars[index].reset();
         this.cars[index].x = this.cars[index].indices[0];
         this.cars[index].indices[2] = 0;
         this.cars[index].flags = this.cars[index].indices[1];
      }

      // Slope between the first two segments, 96 units apart; updatePlayer compares each later
      // slope against the previous one.
      this.trackSlope = this.computeAngle(0, this.trackSegments[0][2], 96, this.trackSegments[1][2]);
      // The player sprite sits centred on x 88 with its bottom at y 203; only the camera moves
      // sideways.
      this.playerCar.direction = 88 - (this.carWidth >> 1);
      this.playerCar.speed = 203 - this.carHeight;
      this.carLeft = this.playerCar.direction;
      this.carRight = this.playerCar.direction + this.carWidth - 10;
      this.speedDelta = -1;
      this.speedIndex = 0;
      this.activeObstacles = 0;
      this.sparkCount = 0;
      this.debrisTimer = 0;
      this.nitroTimer = 0;
      this.turboTimer = 0;
      this.shieldTimer = 0;
      this.flashTimer = 0;
      this.rumbleTimer = 0;
      this.shotState = 0;
      this.pitchOffset = 0;
      // Sets segmentBase, currentSegment and cameraHeight from segment 0 before the intro offset
      // below changes the height.
      this.updateCameraPos(0, 0);
      this.pendingPowerup = 0;
      this.hitRecovery = 0;
      this.finishTicks = 0;
      this.timeLeft = 90000;
      index = this.countdownX.length;

      while (index-- != 0) {
         this.countdownX[index] = -8;
      }

      // Intro: the car starts 50 pixels low (12800 / 256) and cameraHeight 50 lower;
      // updateCountdown undoes both one step per update over 50 updates.
      this.bounceOffset = 12800;
      this.cameraHeight -= this.bounceOffset >> 8;
      // A fresh finishing order for this race; pendingScore restarts at 0 for the new award.
      this.finishers = new ActorState[7];
      this.phaseTimer = 0;
      this.phase = 0;
      pendingScore = 0;
      if (MusicCanvas.midiMode) {
         this.playTrackMusic();
      }

      this.gameState = 4;
   }

   /**
    * Theme 1 plays music track 1, theme 0 track 2 and theme 2 track 3, all looping.
    */
   public void playTrackMusic() {
      if (themeForLevel[levelIndex] == 1) {
         MusicCanvas.playTrack(1, true);
      } else if (themeForLevel[levelIndex] == 0) {
         MusicCanvas.playTrack(2, true);
      } else {
         MusicCanvas.playTrack(3, true);
      }
   }

   /**
    * The block starts at theme * 13, so theme 2 reads entries 26 to 38, ending on signColor.
    */
   private void loadThemeColors() {
      int index = themeForLevel[levelIndex] * 13;
      this.roadColorA = themeColors[index++];
      this.roadColorB = themeColors[index++];
      this.curbColorA = themeColors[index++];
      this.curbColorB = themeColors[index++];
      this.groundColorA = themeColors[index++];
      this.groundColorB = themeColors[index++];
      this.backgroundColor = themeColors[index++];
      this.wallTopColor = themeColors[index++];
      this.barrierColor = themeColors[index++];
      this.wallColor = themeColors[index++];
      this.bridgeColor = themeColors[index++];
      this.bridgeShadowColor = themeColors[index++];
      this.signColor = themeColors[index];
      this.horizonOffset = horizonOffsets[themeForLevel[levelIndex]];
   }

   /**
    * Picks six distinct opponent cars at random from the ten ids other than worldIndex and gives
    * each a random grid slot.
    */
   private void buildOpponents(int startOffset) {
      this.cars = new ActorState[6];
      short[] available = new short[11];

      short value;
      for(value = 11; value-- != 0; available[value] = value) {
      }

      int remaining = 11;
      // The player's own car is removed, leaving ten candidates in available[0..9].
      this.removeAt(available, worldIndex);
      --remaining;
      short[] picked = new short[6];
      // Twelve is larger than any remapped id, so unfilled entries always sort after real ones.
      int length = picked.length;

      while (length-- != 0) {
         picked[length] = 12;
      }

      // Each draw takes a random remaining entry and remaps it so that id 10 sorts between 0 and 1
      // (10 becomes 1, other non-zero ids add 1). It is inserted in ascending order and removed
      // from the pool. Example: ids 3, 10, 0 become keys 4, 1, 0 and sort to 0, 1, 4.
      for(int count = 6; count-- != 0; --remaining) {
         int choice = GameCanvas.randomPositive(remaining);
         int carId;
         if ((carId = available[choice]) == 10) {
            carId = 1;
         } else if (carId > 0) {
            ++carId;
         }

         this.insertSorted(picked, carId);
         this.removeAt(available, choice);
      }

      short[] slots = new short[6];

      for(value = 6; value-- != 0; slots[value] = value) {
      }

      remaining = 6;

      // The sorted keys are mapped back (1 to 10, others minus 1) and each takes a random unused
      // slot, so the sort only fixes the order in which the images load.
      for(int index = 0; index < 6; ++index) {
         int carId;
         if ((carId = picked[index]) == 1) {
            carId = 10;
         } else if (carId > 0) {
            --carId;
         }

         int choice = GameCanvas.randomPositive(remaining);
         int slot = slots[choice];
         this.removeAt(slots, choice);
         --remaining;
         this.cars[slot] = new ActorState(1);
         this.cars[slot].indices = new int[3];
         // Start x is the slot's grid x moved 40 units further ahead per place the player finished
         // behind first; slot 2 after playerPosition 3 starts at 80 - 120 = -40.
         this.cars[slot].indices[0] = carStartPositions[slot * 2] - startOffset * 40;
         this.cars[slot].indices[1] = carStartPositions[slot * 2 + 1];
         this.cars[slot].setFrames(new SpriteImage(new StringBuffer().append("car").append(carId).append("a.png").toString(), true));
      }

   }

   /**
    * Inserts value before the first element not smaller than it, shifting the rest right; the last
    * element falls off, and nothing changes if value exceeds every element.
    */
   private void insertSorted(short[] values, int value) {
      for(int index = 0; index < values.length; ++index) {
         if (value <= values[index]) {
            System.arraycopy(values, index, values, index + 1, values.length - (index + 1));
            values[index] = (short)value;
            return;
         }
      }

   }

   /**
    * Shifts later elements one place left; the last element stays duplicated, so callers track the
    * live length themselves.
    */
   private void removeAt(short[] values, int index) {
      System.arraycopy(values, index + 1, values, index, values.length - (index + 1));
   }

   /**
    * Adds a car to a depth row in descending x, e.g. a row of -100, -300 plus a car at -200
    * becomes -100, -200, -300. drawTrack walks rows from the end, so cars farther ahead are drawn
    * first and nearer ones cover them. A row holds at most seven cars.
    */
   private void insertCarInRow(ActorState car, int row) {
      int count = this.carsPerRow[row];

      for(int index = 0; index < count; ++index) {
         if (car.x > this.carsByRow[row][index].x) {
            System.arraycopy(this.carsByRow[row], index, this.carsByRow[row], index + 1, count - index);
            this.carsByRow[row][index] = car;
            ++this.carsPerRow[row];
            return;
         }
      }

      this.carsByRow[row][this.carsPerRow[row]++] = car;
   }

   /**
    * Draws digits from the 8 by 10 font strip, advancing 8 pixels per character; any non-digit,
    * such as the slash in 3/7, uses frame 10.
    */
   private void drawText(Graphics graphics, String text, int x, int y) {
      char[] chars = text.toCharArray();

      for(int index = 0; index < chars.length; ++index) {
         char ch;
         if ((ch = chars[index]) > '/' && ch < ':') {
            this.fontSprites[ch - 48].draw(graphics, x, y);
         } else {
            this.fontSprites[10].draw(graphics, x, y);
         }

         x += 8;
      }

   }

   /**
    * Runs one simulation step for the current gameState; a quit request returns to the home menu
    * before any state changes.
    */
   public void updateGame(int keys) {
      if (this.host.quitRequested) {
         this.host.quitRequested = false;
         this.host.showHomeMenu();
      } else {
         // Every active smoke puff ages first, whatever the state.
         if (this.indicatorState[2] != -1) {
            this.tickIndicator(0);
         }

         if (this.indicatorState[5] != -1) {
            this.tickIndicator(3);
         }

         if (this.indicatorState[8] != -1) {
            this.tickIndicator(6);
         }

         if (this.indicatorState[11] != -1) {
            this.tickIndicator(9);
         }

         // Rows are rebuilt from scratch each step: updateOpponents adds the visible rivals and
         // the player is added to row 0 at the end.
         int row = 7;

         while (row-- != 0) {
            this.carsPerRow[row] = 0;
         }

         if (this.pitchOffset > 0) {
            --this.pitchOffset;
         } else if (this.pitchOffset < 0) {
            ++this.pitchOffset;
         }

         // States 0, 1 and 2 run the clock. In the countdown only updateOpponents runs, which then
         // projects rivals without moving them.
         switch(this.gameState) {
         case 0:
            this.steerPlayer(keys);
            this.updatePlayer();
            this.updateOpponents();
            if (this.shieldTimer > 0) {
               --this.shieldTimer;
            }

            this.updateEffects();
            this.tickTimer();
            break;
         case 1:
            this.updateCrash();
            this.updateOpponents();
            this.updateEffects();
            this.tickTimer();
            break;
         case 2:
            this.updateStartDrop();
            this.updateOpponents();
            this.updateEffects();
            this.tickTimer();
            break;
         case 3:
         default:
            break;
         case 4:
            this.updateCountdown();
            this.updateOpponents();
            break;
         // Time is up. Steering still works but speed falls 256 per update; once the car stops,
         // phase counts down from 45 and then the game moves to state 31 in mode 1 or 32
         // otherwise.
         case 5:
            this.steerPlayer(keys);
            this.updatePlayer();
            this.updateOpponents();
            this.updateEffects();
            this.playerCar.phase -= 256;
            if (this.playerCar.phase <= 0) {
               this.playerCar.phase = 0;
               if (--this.phase == 0) {
                  GameCanvas.state = raceMode == 1 ? (short) 31 : (short) 32;
               }
            }
            break;
         case 6:
            this.updateRaceEnd();
         }

         this.insertCarInRow(this.playerCar, 0);
      }
   }

   /**
    * Draws the road and cars, then either the results table or the race HUD. Spark, smoke and
    * debris animations advance only here, so they move once per paint.
    */
   public void paint(Graphics graphics) {
      graphics.setColor(this.backgroundColor);
      graphics.fillRect(0, 0, 176, 208);
      this.drawTrack(graphics);
      if (this.gameState == 6) {
         this.drawResults(graphics);
      } else {
         if (this.debrisTimer != 0) {
            this.drawDebris(graphics);
            --this.debrisTimer;
         }

         if (this.sparkCount > 0) {
            this.drawSparks(graphics);
         }

         if (this.rumbleTimer > 0) {
            this.drawSmoke(graphics);
         }

         // The speedometer blinks during turbo with its needle hidden. Otherwise the needle angle
         // is 89 degrees plus phase / 21, e.g. phase 4096 gives 89 + 195 = 284, with length 11
         // from the 1024-scaled table.
         if (this.turboTimer == 0 || (GameCanvas.tick >> 1 & 1) != 0) {
            int angle = this.playerCar.phase / 21 + 89;
            int needleX = 11 * this.cosDeg(angle) >> 10;
            int needleY = 11 * this.sinDeg(angle) >> 10;
            this.speedoSprite.drawAt(graphics, 141, 173);
            if (this.turboTimer == 0) {
               graphics.setColor(0);
               graphics.drawLine(156, 188, 156 + needleX, 188 + needleY);
            }
         }

         // Place is one plus the number of opponents with smaller x, that is, further along the
         // track.
         int place = 1;
         int index = 6;

         while (index-- != 0) {
            if (this.cars[index].x < this.playerCar.x) {
               ++place;
            }
         }

         this.statusBarSprite.drawAt(graphics, 20, 40);
         // Percent progress with 8 fractional bits: x -960 over trackLength 9600 gives 245760 /
         // 9600 = 25, times 100 is 2500, >> 8 is 9. The opponent marker follows the car in slot 0
         // and stays at 0 while that car is behind the start.
         int progress = (-this.cars[0].x << 8) / this.trackLength * 100 >> 8;
         this.opponentStatusSprite.drawAt(graphics, 20 + (progress > 0 ? progress : 0), 40);
         progress = (-this.playerCar.x << 8) / this.trackLength * 100 >> 8;
         this.playerStatusSprite.drawAt(graphics, 18 + progress, 36);
         this.powerupHolder.drawAt(graphics, 73, 2);
         // The clock icon blinks once 10 seconds or less remain.
         if (this.timeLeft > 10000 || (GameCanvas.tick & 2) != 0) {
            this.clockSprite.drawAt(graphics, 2, 2);
         }

         this.drawText(graphics, String.valueOf(this.timeLeft / 1000), 20, 5);
         if (this.nitroTimer > 0) {
            bonusIcons[4].draw(graphics, 124, 1);
            this.drawText(graphics, String.valueOf(this.nitroTimer), 144, 8);
         }

         this.drawText(graphics, new StringBuffer().append(place).append("/").append(7).toString(), 132, 37);
         // While the roulette runs its icon cycles with hitRecovery % 5; afterwards the held
         // power-up's icon is shown.
         if (this.hitRecovery != 0) {
            bonusIcons[this.hitRecovery % 5].draw(graphics, 79, 6);
         } else if (this.pendingPowerup != 0) {
            bonusIcons[this.pendingPowerup - 1].draw(graphics, 79, 6);
         }

         if (this.pitchOffset != 0) {
            this.directionSprites[this.pitchOffset < 0 ? 0 : 1].draw(graphics, 75, 50);
         }

         // The countdown popup is drawn only within the first 96 units of travel.
         if (this.playerCar.x > -96) {
            this.drawPopup(graphics);
         }

         // On timeout a message is shown, with the banked score below it in mode 0.
         if (this.timeLeft == 0) {
            graphics.setClip(0, 0, 176, 208);
            GameCanvas.drawSmallShadowText(graphics, GameMidlet.strings[32], 88, 104, 65);
            if (raceMode == 0) {
               this.drawText(graphics, String.valueOf(bankedScore), 176 - String.valueOf(bankedScore).length() * 8 >> 1, 109);
            }
         }

      }
   }

   /**
    * Shows three rows of the finishing order around the player, one more per reveal step.
    * playerPosition 0 shows rows 0 to 2, 3 shows 1 to 3, and 6 is clamped to 4 to 6.
    */
   private void drawResults(Graphics graphics) {
      int slotWidth = 52;
      int rowHeight = 52;
      int margin = 10;
      int left = 176 - (24 + slotWidth + this.clockSprite.width + (margin << 1) + 5) >> 1;
      int y = 5;
      int index = Math.max(0, playerPosition - 2);
      int end;
      if ((end = index + 3) >= this.finishers.length) {
         end = this.finishers.length;
         index = end - 3;
      }

      int shown = 0;

      while (index < end && shown < this.phase) {
         graphics.setClip(0, 0, 176, 208);
         SpriteImage sprite;
         // The player's straight frame is drawn as loaded; opponent sprites were scaled during the
         // race, so their scale is set to 100 first.
         if (index == playerPosition) {
            sprite = this.playerCar.frames[1];
            sprite.drawAt(graphics, left + 8 + margin + (slotWidth - sprite.width >> 1), y + (rowHeight - sprite.height >> 1));
         } else {
            sprite = this.finishers[index].frames[0];
            sprite.setScale(100);
            sprite.drawDirect(graphics, left + 8 + margin + (slotWidth - sprite.width >> 1), y + (rowHeight - sprite.height >> 1));
         }

         this.clockSprite.drawAt(graphics, left + 8 + (margin << 1) + slotWidth, y + (rowHeight - this.clockSprite.height >> 1));
         this.drawText(graphics, String.valueOf(this.finishers[index].pendingTime / 1000), left + 8 + (margin << 1) + 5 + slotWidth + this.clockSprite.width, y + (rowHeight - 10 >> 1));
         // The player's place number blinks.
         if (index != playerPosition || (GameCanvas.tick & 2) != 0) {
            this.drawText(graphics, String.valueOf(index + 1), left, y + (rowHeight - 10 >> 1));
         }

         y += rowHeight;
         ++index;
         ++shown;
      }

      // From step 3 the score line shows bankedScore plus the counted-up phaseTimer, centred by
      // the final total's digit count so it stays put while counting.
      if (this.phase > 2) {
         this.drawText(graphics, String.valueOf(bankedScore + this.phaseTimer), 176 - String.valueOf(bankedScore + pendingScore).length() * 8 >> 1, y + 5);
      }

      if (this.phase > 2 && (GameCanvas.tick & 4) != 0) {
         graphics.setClip(0, 0, 176, 208);
         GameCanvas.drawShadowText(graphics, GameMidlet.strings[64], 88, 195, 17);
      }

   }

   /**
    * Animates the results and handles leaving them. Steps 1 and 2 last 20 updates each, step 3
    * counts the award up and step 4 waits for a key; a key during steps 1 to 3 jumps to step 4
    * with the full award shown.
    */
   private void updateRaceEnd() {
      if (this.phase == 4 && GameCanvas.wasAnyKeyPressed()) {
         // Mode 1 goes straight to state 32. Otherwise the award is banked, and the game moves to
         // state 34 after level 5 or advances levelIndex and moves to state 33.
         if (raceMode == 1) {
            GameCanvas.state = 32;
         } else {
            bankedScore += pendingScore;
            if (playerPosition == 0) {
               // A win sets bit levelIndex of optionMask, e.g. winning level 2 adds 4.
               GameCanvas.optionMask |= 1 << levelIndex;
            }

            if (levelIndex == 5) {
               GameCanvas.state = 34;
            } else {
               ++levelIndex;
               GameCanvas.state = 33;
            }
         }

      } else {
         if (this.phase > 0 && GameCanvas.wasAnyKeyPressed()) {
            this.phase = 4;
            this.phaseTimer = pendingScore;
         }

         // The car keeps rolling behind the table, its speed moving 256 per update toward 4096 (16
         // units per update).
         int targetSpeed = 4096;
         if (this.playerCar.phase < targetSpeed) {
            this.playerCar.phase += 256;
         } else if (this.playerCar.phase > targetSpeed) {
            this.playerCar.phase -= 256;
         }

         this.scrollDistance -= this.playerCar.phase >> 8;
         this.segmentOffset = this.scrollDistance % 96;
         this.segmentBase = -(this.scrollDistance / 96);
         this.currentSegment = this.segmentBase + 7;
         if (this.phase < 3) {
            if (++this.phaseTimer == 20) {
               ++this.phase;
               this.phaseTimer = 0;
            }
         } else if (this.phase == 3) {
            if (this.phaseTimer < pendingScore) {
               // Counts up by at least 500 per update, or a sixteenth of the award if larger;
               // 43000 rises by 2687 per update and finishes in 17 updates.
               this.phaseTimer += Math.max(500, pendingScore >> 4);
            }

            if (this.phaseTimer >= pendingScore) {
               this.phaseTimer = pendingScore;
               this.phase = 4;
            }
         }

      }
   }

   /**
    * When the clock hits 0 in any state other than 0, it stays at 0 and the state is unchanged.
    */
   private void tickTimer() {
      this.timeLeft -= 60;
      if (this.timeLeft < 0) {
         this.timeLeft = 0;
         if (this.gameState == 0) {
            this.phase = 45;
            this.gameState = 5;
         }
      }

   }

   // Draws the lightning bolt striking an opponent car, growing with the flash timer.
   private void drawCar(Graphics graphics, ActorState car) {
      // The bolt is built from the car's drawn rectangle; its bottom lies an eighth of the sprite
      // height below the car's top, and the breakpoints are fractions of that absolute y.
      int left = car.direction;
      int right = left + car.frames[0].scaledWidth;
      int bottom = car.speed + (car.frames[0].scaledHeight >> 3);
      int inset = car.frames[0].scaledWidth >> 2;
      int half = bottom >> 1;
      int quarter = bottom >> 2;
      int eighth = bottom >> 3;
      int middle = left + (right - left >> 1);
      // The whole screen flashes white when flashTimer is 4.
      if (this.flashTimer == 0 || this.flashTimer == 4) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 176, 208);
      }

      graphics.setColor(16776960);
      // Each flashTimer step adds one more yellow segment and its white inner line; past 6 the
      // bolt shows only on odd ticks.
      if (this.flashTimer < 6 || (GameCanvas.tick & 1) != 0) {
         if (this.flashTimer > 0) {
            graphics.fillRect(left, 0, 1, quarter);
         }

         if (this.flashTimer > 1) {
            graphics.drawLine(left, quarter, right, half);
         }

         if (this.flashTimer > 2) {
            graphics.drawLine(right, half, left, half + quarter);
         }

         if (this.flashTimer > 3) {
            graphics.drawLine(left, half + quarter, middle, bottom - eighth);
         }

         if (this.flashTimer > 4) {
            graphics.drawLine(middle, bottom - eighth, left + inset, bottom);
            graphics.drawLine(middle, bottom - eighth, right - inset, bottom);
         }

         graphics.setColor(16777215);
         if (this.flashTimer > 1) {
            graphics.fillRect(left + 1, 0, 1, quarter);
         }

         if (this.flashTimer > 2) {
            graphics.drawLine(left + 1, quarter, right + 1, half);
         }

         if (this.flashTimer > 3) {
            graphics.drawLine(right + 1, half, left + 1, half + quarter);
         }

         if (this.flashTimer > 4) {
            graphics.drawLine(left + 1, half + quarter, middle + 1, bottom - eighth);
         }

         if (this.flashTimer > 5) {
            graphics.drawLine(middle - 1, bottom - eighth, left + inset - 1, bottom);
            graphics.drawLine(middle + 1, bottom - eighth, right - inset + 1, bottom);
         }
      }
   }

   /**
    * Draws the shot, the player's shadow and car, then shield, nitro puff, splash and smoke puffs
    * on top. In the countdown the shadow follows bounceOffset like the car; otherwise it stays on
    * the road while the car lifts.
    */
   private void drawPlayerCar(Graphics graphics) {
      if (this.shotState != 0) {
         if (this.shotState == 1) {
            this.bulletSprite.drawDirect(graphics, this.shotX - (this.bulletSprite.scaledWidth >> 1), this.shotY - (this.bulletSprite.scaledHeight >> 1));
         } else {
            this.puffSprites[this.shotState - 2].draw(graphics, this.shotX - 12, this.shotY - 12);
         }
      }

      if (this.gameState == 4) {
         this.shadowSprite.draw(graphics, this.playerCar.direction + (this.carWidth >> 1) - 20, this.playerCar.speed + this.carHeight - 10 + (this.bounceOffset >> 8));
      } else {
         this.shadowSprite.draw(graphics, this.playerCar.direction + (this.carWidth >> 1) - 20, this.playerCar.speed + this.carHeight - 10);
      }

      this.playerCar.frames[this.carLane].draw(graphics, 88 - (this.playerCar.frames[this.carLane].width >> 1), this.playerCar.speed + (this.bounceOffset >> 8));
      if (this.shieldTimer > 0) {
         this.shieldSprites[GameCanvas.tick >> 2 & 1].draw(graphics, this.playerCar.direction + (this.carWidth - 34 >> 1), this.playerCar.speed + this.carHeight - 34 + (this.bounceOffset >> 8));
      }

      // Worlds 9 and 10 show a nitro puff at the spot updateEffects picks every third update.
      if ((worldIndex == 9 || worldIndex == 10) && this.nitroTimer != 0) {
         this.puffSprites[this.shotCounter].draw(graphics, this.shotX, this.shotY);
      }

      // Splash shows over type-7 strips at speed above 255, frames 0 to 2 on the left and 3 to 5
      // on the right, cycling every eight draws.
      if (this.playerCar.lives == 1 && this.playerCar.phase > 255) {
         this.splashSprites[flickerFrames[this.flickerStep >> 1]].draw(graphics, this.playerCar.direction + (this.carWidth >> 1) - 21 - 9, this.playerCar.speed + this.carHeight - 14);
         this.splashSprites[3 + flickerFrames[this.flickerStep >> 1]].draw(graphics, this.playerCar.direction + (this.carWidth >> 1) + 9, this.playerCar.speed + this.carHeight - 14);
         ++this.flickerStep;
         if (this.flickerStep == flickerFrames.length << 1) {
            this.flickerStep = 0;
         }
      }

      if (this.indicatorState[2] != -1) {
         this.drawIndicator(graphics, 0);
      }

      if (this.indicatorState[5] != -1) {
         this.drawIndicator(graphics, 3);
      }

      if (this.indicatorState[8] != -1) {
         this.drawIndicator(graphics, 6);
      }

      if (this.indicatorState[11] != -1) {
         this.drawIndicator(graphics, 9);
      }

   }

   /**
    * Crash-time drawing (lives 8): the first three puff slots are drawn under the car, and the car
    * sits at its own x rather than centred.
    */
   private void drawPlayerCarSimple(Graphics graphics) {
      if (this.indicatorState[2] != -1) {
         this.drawIndicator(graphics, 0);
      }

      if (this.indicatorState[5] != -1) {
         this.drawIndicator(graphics, 3);
      }

      if (this.indicatorState[8] != -1) {
         this.drawIndicator(graphics, 6);
      }

      this.shadowSprite.draw(graphics, this.playerCar.direction + (this.carWidth >> 1) - 20, this.playerCar.speed + this.carHeight - 10);
      this.playerCar.frames[this.carLane].draw(graphics, this.playerCar.direction, this.playerCar.speed + (this.bounceOffset >> 8));
   }

   // Draws the pseudo-3D road strip by strip from the far end towards the camera, with roadside objects and cars.
   private void drawTrack(Graphics graphics) {
      // Starting depth is seven segments plus segmentOffset, so the window's far edge lies 577 to
      // 672 units away; an offset of -40 gives 632.
      int depth = segmentOffset + 672;
      // Segment lookups are clamped to the last entry so the window may run past the finish.
      int firstSegment = currentSegment < trackSegments.length ? currentSegment : trackSegments.length - 1;

      short farLeft = trackSegments[firstSegment][0];
      short farRight = trackSegments[firstSegment][1];
      short farHeight = trackSegments[firstSegment][2];

      // Projection: screen x = (world x + cameraY) * 128 / depth + 88 and y = (height -
      // cameraHeight) * 128 / depth + 144. Edge 40 with cameraY 0 at depth 640 gives 5120 / 640 +
      // 88 = 96.
      int leftX = (farLeft + cameraY << 7) / depth + 88;
      int rightX = (farRight + cameraY << 7) / depth + 88;
      int roadY = (farHeight - cameraHeight << 7) / depth + 144;

      // The far and near backgrounds shift by cameraY / 8 and / 4 for parallax; a second copy
      // fills the gap on whichever side the shift uncovers.
      int farShiftX = (cameraY >> 3) % farBackground.width;
      // Both layers rest on the horizon row rounded down to even plus 1; the far one is raised by
      // the theme's horizonOffset.
      int farTopY = (roadY & 0xfffe) + 1 - farBackground.height - horizonOffset;
      farBackground.drawAt(graphics, farShiftX, farTopY);
      if (farShiftX > 0) {
         farBackground.drawAt(graphics, farShiftX - farBackground.width, farTopY);
      } else if (farShiftX < 0) {
         farBackground.drawAt(graphics, farShiftX + farBackground.width, farTopY);
      }

      int nearTopY = (roadY & 0xfffe) + 1 - nearBackground.height;
      int nearShiftX = (cameraY >> 2) % nearBackground.width;
      nearBackground.drawAt(graphics, nearShiftX, nearTopY);
      if (nearShiftX > 0) {
         nearBackground.drawAt(graphics, nearShiftX - nearBackground.width, nearTopY);
      } else if (nearShiftX < 0) {
         nearBackground.drawAt(graphics, nearShiftX + nearBackground.width, nearTopY);
      }

      int stripIndex = 0;
      int segmentIndex = currentSegment;

      // Walks strips from the farthest segment toward the camera, 96 units nearer each time, so
      // near strips paint over far ones; leftX, rightX and roadY carry the previous strip's near
      // edge as this strip's far edge.
      while (segmentIndex-- != segmentBase) {
         int previousDepth = depth;
         depth -= 96;

         short[] segment = trackSegments[segmentIndex < trackSegments.length ? segmentIndex : trackSegments.length - 1];
         int left = segment[0];
         int right = segment[1];
         int height = segment[2];
         short leftType = segment[3];
         short rightType = segment[4];

         // The nearest strip can reach depth 0 or less. Its near edge is then interpolated along
         // the segment by the distance passed and depth is clamped to 1 so the divisions stay
         // valid; depth -30 gives 30 * 100 / 96 = 31 percent.
         if (depth <= 0) {
            int progressPercent = -(depth % 96) * 100 / 96;
            short[] next = trackSegments[segmentIndex + 1 < trackSegments.length ? segmentIndex + 1 : trackSegments.length - 1];
            short nextLeft = next[0];
            short nextRight = next[1];
            short nextHeight = next[2];

            if (nextLeft != left) {
               left += (nextLeft - left) * progressPercent / 100;
            }
            if (nextRight != right) {
               right += (nextRight - right) * progressPercent / 100;
            }
            if (nextHeight != height) {
               height += (nextHeight - height) * progressPercent / 100;
            }

            depth = 1;
         }

         int nearLeftX = (left + cameraY << 7) / depth + 88;
         int nearRightX = (right + cameraY << 7) / depth + 88;
         int nearY = (height - cameraHeight << 7) / depth + 144;

         // Each strip paints the ground band between its two rows, colours alternating by segment
         // parity, then the road trapezoid. Type 5 adds rails and uses the curb colours; type 7
         // paints a flat band with no road.
         if (leftType != 7) {
            graphics.setColor((segmentIndex & 1) != 0 ? groundColorA : groundColorB);
            graphics.fillRect(0, roadY, 176, nearY - roadY);

            if (leftType != 5) {
               graphics.setColor((segmentIndex & 1) != 0 ? roadColorA : roadColorB);
            } else {
               int wallThickness = 3840 / depth;
               graphics.setColor(barrierColor);
               graphics.fillRect(Math.min(nearLeftX, leftX), nearY - wallThickness, Math.abs(leftX - nearLeftX), wallThickness);
               graphics.fillRect(Math.min(nearRightX, rightX), nearY - wallThickness, Math.abs(nearRightX - rightX), wallThickness);
               graphics.setColor((segmentIndex & 1) != 0 ? curbColorA : curbColorB);
            }

            MusicCanvas.fillTriangleSpans(graphics, leftX, rightX, roadY, nearLeftX, nearRightX, nearY);
         } else {
            graphics.setColor(4891872);
            graphics.fillRect(0, roadY, 176, nearY - roadY);
         }

         // Left-side objects: 1 and 13 roadside sprites, 2 a pair of power-up icons, 3 and 4 wall
         // posts, 5 the bridge, 6 a tree, 8 side blocks with a boulder, 10 a barrier.
         if (leftType != 0) {
            switch (leftType) {
               case 1:
               case 13: {
                  if (nearLeftX >= 0 && nearY <= 203) {
                     // Sprites scale as 6400 / depth, giving 100 at depth 64.
                     int objectScale = 6400 / depth;
                     SpriteImage objectSprite = objectSprites[leftType == 1 ? 0 : 1];
                     objectSprite.setScale(objectScale);
                     objectSprite.drawDirect(graphics, nearLeftX - objectSprite.scaledWidth, nearY - objectSprite.scaledHeight);
                  }
                  break;
               }
               case 2: {
                  if (nearY <= 208) {
                     int scale = 6400 / depth;
                     powerupSprite.setScale(scale);
                     int iconX = nearLeftX + (nearRightX - nearLeftX >> 1);
                     int iconY = nearY - powerupSprite.scaledHeight;
                     // Strip 5, the second nearest of seven, records the icons' hit box for
                     // collectPowerup.
                     if (stripIndex == 5) {
                        hitBox[0] = iconX - (powerupSprite.scaledWidth << 1);
                        hitBox[1] = iconY;
                        hitBox[2] = powerupSprite.scaledWidth;
                        hitBox[3] = iconX + powerupSprite.scaledWidth;
                     }
                     powerupSprite.drawDirect(graphics, iconX - (powerupSprite.scaledWidth << 1), iconY);
                     powerupSprite.drawDirect(graphics, iconX + powerupSprite.scaledWidth, iconY);
                  }
                  break;
               }
               case 3:
               case 4: {
                  // When both sides share the type the left call draws both (sides 2) and the
                  // right-side case skips it; sides 0 draws only the left, 1 only the right.
                  drawWallSegment(graphics, leftType, rightType == leftType ? 2 : 0, nearLeftX, nearRightX, nearY, leftX, rightX, roadY, depth, previousDepth);
                  break;
               }
               case 5: {
                  drawBridge(graphics, nearLeftX, nearRightX, nearY, leftX, rightX, roadY, depth, previousDepth);
                  break;
               }
               case 6: {
                  drawTree(graphics, nearLeftX, nearY, depth, previousDepth);
                  break;
               }
               case 8: {
                  drawSideBlocks(graphics, rightType == leftType ? 2 : 0, nearLeftX, nearRightX, nearY, leftX, rightX, roadY, depth, previousDepth);
                  // Boulder slot ids are segment * 2 for the left side and segment * 2 + 1 for the
                  // right.
                  drawObstacleShadow(graphics, segmentIndex << 1, previousDepth);
                  break;
               }
               case 10: {
                  drawBarrier(graphics, nearLeftX, nearRightX, nearY, depth, previousDepth);
                  break;
               }
               default:
                  break;
            }
         }

         if (rightType != 0) {
            switch (rightType) {
               case 1:
               case 13: {
                  if (nearRightX <= 176 && nearY <= 203) {
                     SpriteImage objectSprite = objectSprites[rightType == 1 ? 0 : 1];
                     objectSprite.setScale(6400 / depth);
                     objectSprite.drawDirect(graphics, nearRightX, nearY - objectSprite.scaledHeight);
                  }
                  break;
               }
               case 2: {
                  if (nearY <= 208) {
                     int scale = 6400 / depth;
                     powerupSprite.setScale(scale);
                     int iconX = nearLeftX + (nearRightX - nearLeftX >> 1);
                     int iconY = nearY - powerupSprite.scaledHeight;
                     if (stripIndex == 5) {
                        hitBox[0] = iconX - (powerupSprite.scaledWidth << 1);
                        hitBox[1] = iconY;
                        hitBox[2] = powerupSprite.scaledWidth;
                        hitBox[3] = iconX + powerupSprite.scaledWidth;
                     }
                     powerupSprite.drawDirect(graphics, iconX - (powerupSprite.scaledWidth << 1), iconY);
                     powerupSprite.drawDirect(graphics, iconX + powerupSprite.scaledWidth, iconY);
                  }
                  break;
               }
               case 3:
               case 4: {
                  if (leftType != rightType) {
                     drawWallSegment(graphics, rightType, 1, nearLeftX, nearRightX, nearY, leftX, rightX, roadY, depth, previousDepth);
                  }
                  break;
               }
               case 6: {
                  drawTree(graphics, nearRightX, nearY, depth, previousDepth);
                  break;
               }
               case 8: {
                  if (leftType != rightType) {
                     drawSideBlocks(graphics, 1, nearLeftX, nearRightX, nearY, leftX, rightX, roadY, depth, previousDepth);
                  }
                  drawObstacleShadow(graphics, (segmentIndex << 1) + 1, previousDepth);
                  break;
               }
               default:
                  break;
            }
         }

         // Cars are drawn right after the scenery of the strip whose near depth matches their row.
         int carRowIndex = depth / 96;
         int carCount = carsPerRow[carRowIndex];

         while (carCount-- != 0) {
            ActorState otherCar = carsByRow[carRowIndex][carCount];
            if (otherCar.kind == 1) {
               // Kind 1 are rivals drawn at their projected top-left, with the bolt on top during
               // a flash; kind 0 is the player, drawn by the crash-time routine while lives is 8.
               otherCar.frames[0].drawDirect(graphics, otherCar.direction, otherCar.speed);
               if (flashTimer != 0) {
                  drawCar(graphics, otherCar);
               }
            } else if (otherCar.kind == 0) {
               if (playerCar.lives != 8) {
                  drawPlayerCar(graphics);
               } else {
                  drawPlayerCarSimple(graphics);
               }
               // The full-screen clip is restored after drawing the player.
               graphics.setClip(0, 0, 176, 208);
            }
         }

         leftX = nearLeftX;
         roadY = nearY;
         rightX = nearRightX;

         ++stripIndex;
      }
   }

   /**
    * Draws raised blocks outside the road edges: a side face from far to near edge, a shaded
    * triangle and a front band to the screen border. sides 0 draws the left, 1 the right, 2 both;
    * depth 64 gives blocks 52 wide and 70 tall.
    */
   private void drawSideBlocks(Graphics graphics, int sides, int nearLeft, int nearRight, int nearY, int farLeft, int farRight, int farY, int depth, int farDepth) {
      int nearWidth = 3328 / depth;
      int farWidth = 3328 / farDepth;
      int nearHeight = 4480 / depth;
      int farHeight = 4480 / farDepth;
      if (sides != 1) {
         graphics.setColor(this.bridgeColor);
         MusicCanvas.fillQuad(graphics, nearLeft - nearWidth, nearY - nearHeight, nearLeft, nearY, farLeft - farWidth, farY - farHeight, farLeft, farY);
         graphics.setColor(this.bridgeShadowColor);
         MusicCanvas.fillTriangle(graphics, nearLeft, nearY, nearLeft - nearWidth, nearY, nearLeft - nearWidth, nearY - nearHeight);
         graphics.fillRect(0, nearY - nearHeight, nearLeft - nearWidth, nearHeight);
      }

      if (sides != 0) {
         graphics.setColor(this.bridgeColor);
         MusicCanvas.fillQuad(graphics, nearRight + nearWidth, nearY - nearHeight, nearRight, nearY, farRight + farWidth, farY - farHeight, farRight, farY);
         graphics.setColor(this.bridgeShadowColor);
         MusicCanvas.fillTriangle(graphics, nearRight + nearWidth, nearY, nearRight, nearY, nearRight + nearWidth, nearY - nearHeight);
         graphics.fillRect(nearRight + nearWidth, nearY - nearHeight, 176 - (nearRight + nearWidth), nearHeight);
      }

   }

   /**
    * Draws white posts at the road edges and, except for type 4, a sign-coloured strip linking the
    * far and near post tops; depth 128 gives posts 10 tall and 4 wide.
    */
   private void drawWallSegment(Graphics graphics, int type, int sides, int nearLeft, int nearRight, int nearY, int farLeft, int farRight, int farY, int depth, int farDepth) {
      int nearHeight = 1280 / depth;
      int farHeight = 1280 / farDepth;
      int nearWidth = 512 / depth;
      int farWidth = 512 / farDepth;
      graphics.setColor(this.signColor);
      if (type != 4) {
         if (sides != 1) {
            MusicCanvas.fillTrapezoid(graphics, farLeft - (farWidth >> 1), farY - farHeight, farY - farHeight + (farHeight >> 2), nearLeft - (nearWidth >> 1), nearY - nearHeight, nearY - nearHeight + (nearHeight >> 2));
         }

         if (sides != 0) {
            MusicCanvas.fillTrapezoid(graphics, farRight + (farWidth >> 1), farY - farHeight, farY - farHeight + (farHeight >> 2), nearRight + (nearWidth >> 1), nearY - nearHeight, nearY - nearHeight + (nearHeight >> 2));
         }
      }

      graphics.setColor(16777215);
      if (sides != 1) {
         graphics.fillRect(nearLeft - nearWidth, nearY - nearHeight, nearWidth, nearHeight);
      }

      if (sides != 0) {
         graphics.fillRect(nearRight, nearY - nearHeight, nearWidth, nearHeight);
      }

   }

   /**
    * Draws a deck across the road raised by 3840 / depth, a beam and pillars reaching 64000 /
    * depth past each edge, and two lights below the deck. Beam and pillars are skipped at depth 1,
    * the clamped nearest strip.
    */
   private void drawBridge(Graphics graphics, int nearLeft, int nearRight, int nearY, int farLeft, int farRight, int farY, int depth, int farDepth) {
      int lightScale = 6400 / depth;
      int pillarWidth = 64000 / depth;
      int nearHeight = 3840 / depth;
      int farHeight = 3840 / farDepth;
      graphics.setColor(this.wallColor);
      MusicCanvas.fillTriangleSpans(graphics, farLeft, farRight, farY - farHeight, nearLeft, nearRight, nearY - nearHeight);
      graphics.setColor(this.wallTopColor);
      if (depth > 1) {
         graphics.fillRect(nearLeft - pillarWidth, nearY - nearHeight - (nearHeight >> 1), nearRight + pillarWidth - (nearLeft - pillarWidth), nearHeight >> 1);
         graphics.fillRect(nearLeft - pillarWidth, nearY - nearHeight, pillarWidth, nearHeight);
         graphics.fillRect(nearRight, nearY - nearHeight, pillarWidth, nearHeight);
      }

      if (nearY < 203) {
         this.lightSprite.setScale(lightScale);
         this.lightSprite.drawDirect(graphics, nearLeft, nearY - (nearHeight >> 1) - (nearHeight >> 2));
         this.lightSprite.drawDirect(graphics, nearRight - this.lightSprite.scaledWidth - 1, nearY - (nearHeight >> 1) - (nearHeight >> 2));
      }

   }

   /**
    * Draws a trunk and two branch bars centred on x and standing on y; depth 256 gives 8 wide, 20
    * tall, with a 2-pixel trunk.
    */
   private void drawTree(Graphics graphics, int x, int y, int depth, int farDepth) {
      if (y <= 208) {
         int width = 2048 / depth;
         int branchSpacing = 1024 / depth;
         int height = 5120 / depth;
         int trunkWidth = Math.max(1, width >> 2);
         graphics.setColor(7161910);
         graphics.fillRect(x - (trunkWidth >> 1), y - height, trunkWidth, height);
         graphics.fillRect(x - (width >> 1), y - height + (branchSpacing >> 2), width, Math.max(branchSpacing >> 2, 1));
         graphics.fillRect(x - (width >> 1), y - height + branchSpacing, width, Math.max(branchSpacing >> 2, 1));
      }

   }

   /**
    * Draws posts at both road edges and a bar across with four white stripes an eighth of the
    * width wide; strips below the screen are skipped except in the countdown.
    */
   private void drawBarrier(Graphics graphics, int left, int right, int y, int depth, int farDepth) {
      if (y <= 208 || this.gameState == 4) {
         int barHeight = 1024 / depth;
         int postWidth = 512 / depth;
         int height = 5120 / depth;
         graphics.setColor(4210752);
         graphics.fillRect(left - postWidth, y - height, postWidth, height);
         graphics.fillRect(right, y - height, postWidth, height);
         graphics.fillRect(left, y - height, right - left, barHeight);
         graphics.setColor(16777215);
         int stripeWidth = right - left >> 3;
         graphics.fillRect(left, y - height, stripeWidth, barHeight);
         graphics.fillRect(left + (right - left >> 2), y - height, stripeWidth, barHeight);
         graphics.fillRect(left + (right - left >> 1), y - height, stripeWidth, barHeight);
         graphics.fillRect(right - (right - left >> 2), y - height, stripeWidth, barHeight);
      }

   }

   /**
    * Moves the six rivals, picks their lanes, projects visible ones, files them into depth rows
    * and resolves contact with the player.
    */
   private void updateOpponents() {
      int farLimit = this.scrollDistance - 480;
      int targetSpeed;
      // Rubber band: if even slot 5 is ahead, rivals slow by twice its lead up to 3000, so a 600
      // lead gives 2800; if slot 0 is behind they aim for 4000; while the player gains gently they
      // trail at its speed minus 512. Crash, recovery and timeout use 2000.
      if (this.gameState != 1 && this.gameState != 2 && this.gameState != 5) {
         if (this.cars[5].x < this.playerCar.x) {
            int lead = -(this.cars[5].x - this.playerCar.x) << 1;
            if (lead > 3000) {
               lead = 3000;
            }
            targetSpeed = 4000 - lead;
         } else if (this.cars[0].x > this.playerCar.x) {
            targetSpeed = 4000;
         } else if (this.speedDelta >= 0 && this.speedDelta <= 60) {
            targetSpeed = this.playerCar.phase - 512;
         } else {
            targetSpeed = 4000;
         }
      } else {
         targetSpeed = 2000;
      }

      for (int index = 0; index < 6; index++) {
         ActorState car = this.cars[index];
         // lives 2 marks a rival that finished and has been retired.
         if (car.lives == 2) {
            continue;
         }

         // Movement and lane choice pause during the countdown and once the car has finished.
         if (car.indices[2] == 0 && this.gameState != 4) {
            if (car.pendingTime == 0) {
               int acceleration = 128;
               int gap = car.x - this.playerCar.x;
               int carTarget;
               // Nitro in worlds 9 and 10 holds rivals behind the player (larger x) just under the
               // player's speed.
               if (this.nitroTimer != 0 && (worldIndex == 9 || worldIndex == 10) && gap > 0) {
                  carTarget = this.playerCar.phase - 256;
               } else {
                  int bonus = 0;
                  // A rival less than 300 units ahead of the next slot's car, or behind it, gains
                  // 128 << (5 - index): 4096 for slot 0 down to 256 for slot 4; slot 5 never does.
                  if (index + 1 < this.cars.length && car.x - this.cars[index + 1].x > -300) {
                     bonus = 128 << 6 - index - 1;
                  }
                  carTarget = targetSpeed + bonus;
               }

               // Speed moves 128 per update toward the target without overshooting; x then drops
               // by speed / 256, 15 units at 4000.
               if (car.phase < carTarget) {
                  car.phase += acceleration;
                  if (car.phase > carTarget) {
                     car.phase = carTarget;
                  }
               } else if (car.phase > carTarget) {
                  car.phase -= acceleration;
                  if (car.phase < carTarget) {
                     car.phase = carTarget;
                  }
               }
               car.x -= car.phase >> 8;
            } else {
               --car.pendingTime;
               int drift = this.playerCar.phase + this.playerCar.boost - 256 >> 8;
               if (drift > 0) {
                  car.x -= drift;
               }
            }

            // Lanes 0 to 4 run across the road from left to right; 5 and 6 lie just outside the
            // left and right edges. At timer 0 a neighbouring lane is chosen: 1 and 3 head to the
            // centre unless randomPositive(3) returns 0, and 5 and 6 return to 0 and 4.
            if (car.timer == 0) {
               car.previousLane = car.flags;
               switch (car.flags) {
                  case 0:
                     car.flags = 1;
                     break;
                  case 1:
                     car.flags = GameCanvas.randomPositive(3) != 0 ? 2 : 0;
                     break;
                  case 2:
                     car.flags += (GameCanvas.tick & 1) != 0 ? 1 : -1;
                     break;
                  case 3:
                     car.flags = GameCanvas.randomPositive(3) != 0 ? 2 : 4;
                     break;
                  case 4:
                     car.flags = 3;
                     break;
                  case 5:
                     car.flags = 0;
                     break;
                  case 6:
                     car.flags = 4;
                     break;
                  default:
                     break;
               }
            }

            // The timer then runs negative through 25 updates of lane change. Below -25 a new hold
            // of 35 plus randomPositive(20) begins, or 0 for the off-road lanes so the car heads
            // back at once.
            if (--car.timer < -25) {
               if (car.flags != 5 && car.flags != 6) {
                  car.timer = 35 + GameCanvas.randomPositive(20);
               } else {
                  car.timer = 0;
               }
            }
         }

         int carX = car.x;
         int segment = -(carX / 96);
         int wasVisible = car.lives;
         // Visible between the camera and 480 units ahead; dropping out of that range stuns the
         // rival for 5 updates.
         car.lives = carX <= this.scrollDistance && carX >= farLimit ? 1 : 0;
         if (wasVisible == 1 && car.lives == 0) {
            car.pendingTime = 5;
         }

         // At the finish a rival takes the first free finishers slot with its elapsed time, then
         // stops changing lanes and is retired 31 updates later.
         if (segment + 2 >= this.trackSegments.length) {
            if (car.indices[2] == 0) {
               for (int slot = 0; slot < this.finishers.length; slot++) {
                  if (this.finishers[slot] == null) {
                     this.finishers[slot] = car;
                     this.finishers[slot].pendingTime = 90000 - this.timeLeft;
                     break;
                  }
               }
            }
            car.timer = 0;
            if (car.indices[2]++ == 30) {
               car.lives = 2;
            }
         }

         if (car.lives == 1) {
            int left = this.trackSegments[segment][0];
            int right = this.trackSegments[segment][1];
            int height = this.trackSegments[segment][2];
            // Edges and height are interpolated across the segment as for the player, except once
            // finished.
            if (car.indices[2] == 0) {
               int progress = -(carX % 96) * 100 / 96;
               left -= (left - this.trackSegments[segment + 1][0]) * progress / 100;
               right -= (right - this.trackSegments[segment + 1][1]) * progress / 100;
               height -= (height - this.trackSegments[segment + 1][2]) * progress / 100;
            }

            car.depth = this.scrollDistance - carX;
            // Row index from depth minus 35, so depth 130 falls in row 0 and 131 in row 1.
            this.insertCarInRow(car, (car.depth - 35) / 96);
            // Depth 0 is raised to 1 after filing so the divisions below stay valid.
            if (car.depth == 0) {
               car.depth = 1;
            }

            SpriteImage sprite = car.frames[0];
            sprite.setScale((sprite.width << 7) / car.depth);
            int laneX = 0;
            if (car.timer < 0) {
               int fromX = 0;
               switch (car.previousLane) {
                  case 0:
                     fromX = left + 8;
                     break;
                  case 1:
                     fromX = left + (right - left >> 2);
                     break;
                  case 2:
                     fromX = left + (right - left >> 1);
                     break;
                  case 3:
                     fromX = left + (right - left >> 1) + (right - left >> 2);
                     break;
                  case 4:
                     fromX = right - 8;
                     break;
                  case 5:
                     fromX = left - 8;
                     break;
                  case 6:
                     fromX = right + 2;
                     break;
                  default:
                     break;
               }

               int toX = 0;
               switch (car.flags) {
                  case 0:
                     toX = left + 8;
                     break;
                  case 1:
                     toX = left + (right - left >> 2);
                     break;
                  case 2:
                     toX = left + (right - left >> 1);
                     break;
                  case 3:
                     toX = left + (right - left >> 1) + (right - left >> 2);
                     break;
                  case 4:
                     toX = right - 8;
                     break;
                  case 5:
                     toX = left - 8;
                     break;
                  case 6:
                     toX = right + 2;
                     break;
                  default:
                     break;
               }

               // During a change x blends from previousLane to the new lane by -timer / 25; from
               // 100 to 150 at timer -10 gives 100 + (12800 / 25 * 10 >> 8) = 120.
               laneX = fromX + ((toX - fromX << 8) / 25 * -car.timer >> 8);
            } else {
               switch (car.flags) {
                  case 0:
                     laneX = left + 8;
                     break;
                  case 1:
                     laneX = left + (right - left >> 2);
                     break;
                  case 2:
                     laneX = left + (right - left >> 1);
                     break;
                  case 3:
                     laneX = left + (right - left >> 1) + (right - left >> 2);
                     break;
                  case 4:
                     laneX = right - 8;
                     break;
                  case 5:
                     laneX = left - 8;
                     break;
                  case 6:
                     laneX = right + 2;
                     break;
                  default:
                     break;
               }
            }

            car.direction = (laneX + this.cameraY << 7) / car.depth + 88 - (sprite.scaledWidth >> 1);
            car.speed = (height - this.cameraHeight << 7) / car.depth + 144 - sprite.scaledHeight;
            // Contact needs the player near the ground (bounceOffset of at least -1024, four
            // pixels) and overlapping boxes, the player's inset 8 pixels per side and 12 at the
            // top.
            if (car.indices[2] == 0 && this.bounceOffset >= -1024
                  && this.rectsOverlap(this.playerCar.direction + 8, this.playerCar.speed + 12, this.carWidth - 16, this.carHeight - 12, car.direction, car.speed, sprite.scaledWidth, sprite.scaledHeight)) {
               int gap = car.x - this.playerCar.x;
               // Rival 0 to 9 units ahead: the player runs into it. Without shield, outside worlds
               // 1 and 3, the player loses three quarters of its speed and all boost; otherwise a
               // rival in lanes 0 to 4 is sent to lane 5 or 6 at three quarters of its speed.
               if (gap <= 0 && gap > -10) {
                  if (this.shieldTimer == 0 && worldIndex != 1 && worldIndex != 3) {
                     this.playerCar.phase >>= 2;
                     this.playerCar.boost = 0;
                     this.turboTimer = 0;
                  } else if (car.flags < 5) {
                     car.previousLane = car.flags;
                     car.timer = -1;
                     if (car.flags > 2) {
                        car.flags = 5;
                     } else {
                        car.flags = 6;
                     }
                     car.phase = (car.phase >> 1) + (car.phase >> 2);
                     car.pendingTime = 0;
                  }

                  MusicCanvas.vibrate(200);
                  if (MusicCanvas.soundEnabled) {
                     MusicCanvas.playTrack(0, false);
                  }
                  this.startWheelSmoke(0);
                  this.startWheelSmoke(3);
                  this.startWheelSmoke(6);
                  this.startWheelSmoke(9);
               } else if (gap >= 0 && gap < 10 && this.shieldTimer == 0) {
                  if (this.turboTimer == 0) {
                     this.playerCar.boost = car.phase;
                  }
                  if (car.pendingTime == 0) {
                     this.startImpactSmoke(5);
                     if (car.timer > 0) {
                        car.timer = 0;
                     }
                     car.pendingTime = 10;
                     car.phase >>= 1;
                     if (car.phase > this.playerCar.phase) {
                        car.phase = this.playerCar.phase;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Takes the first free boulder record for side 0 (left) or 1 (right) at currentSegment, the far
    * end of the window; with all 14 busy nothing spawns. The target is the edge midway to the next
    * segment (100 and 110 give 110 - 5 = 105); the start is 26 units outside it and 35 height
    * units lower.
    */
   private void spawnBoulder(int slotId, int side) {
      for (int index = 0; index < this.obstacles.length; index += 13) {
         if (this.obstacles[index + 10] == 0) {
            ++this.activeObstacles;
            short near = this.trackSegments[this.currentSegment][side == 0 ? 0 : 1];
            short far = this.trackSegments[this.currentSegment + 1][side == 0 ? 0 : 1];
            short nearHeight = this.trackSegments[this.currentSegment][2];
            short farHeight = this.trackSegments[this.currentSegment + 1][2];
            this.obstacles[index + 2] = Math.max(near, far) - Math.abs(near - far >> 1);
            this.obstacles[index + 3] = Math.max(nearHeight, farHeight) - Math.abs(nearHeight - farHeight >> 1);
            this.obstacles[index + 0] = this.obstacles[index + 4] = this.obstacles[index + 2] + (side == 0 ? -26 : 26);
            this.obstacles[index + 5] = this.obstacles[index + 1] = this.obstacles[index + 3] - 35;
            this.obstacles[index + 10] = 1;
            this.obstacles[index + 11] = slotId;
            this.obstacles[index + 12] = 0;
            return;
         }
      }
   }

   /**
    * A boulder starts rolling in once segmentBase is within three segments of it, its step growing
    * by one unit per update along stepLine's path. At the target it turns to state 2 and rolls
    * across the road, slowing by 60 plus randomPositive(150) per update; right-side boulders move
    * left, left-side ones right.
    */
   private void updateBoulders() {
      for (int index = 0; index < this.obstacles.length; index += 13) {
         int state = this.obstacles[index + 10];
         if (state != 0) {
            if (state == 1 && this.segmentBase - (this.obstacles[index + 11] >> 1) > -3) {
               this.obstacles[index + 12] += 256;
               int packed = this.stepLine(this.obstacles[index + 12] >> 8, this.obstacles[index + 4], this.obstacles[index + 5], this.obstacles[index + 2], this.obstacles[index + 3]);
               this.obstacles[index + 4] = (short) packed;
               // Unpacks stepLine's result: the low 16 bits are taken signed, and subtracting them
               // leaves the high part exact. x -5, y 3 packs to 196603; (short) gives -5 and
               // (196603 + 5) >> 16 gives 3.
               this.obstacles[index + 5] = packed - this.obstacles[index + 4] >> 16;
               if (this.obstacles[index + 4] == this.obstacles[index + 2] && this.obstacles[index + 5] == this.obstacles[index + 3]) {
                  this.obstacles[index + 10] = 2;
               }
            } else if (state == 2) {
               if (this.obstacles[index + 12] > 0) {
                  this.obstacles[index + 12] -= 60 + GameCanvas.randomPositive(150);
               }
               if (this.obstacles[index + 12] < 0) {
                  this.obstacles[index + 12] = 0;
               }
               if ((this.obstacles[index + 11] & 1) != 0) {
                  this.obstacles[index + 4] -= this.obstacles[index + 12] >> 8;
               } else {
                  this.obstacles[index + 4] += this.obstacles[index + 12] >> 8;
               }
            }
         }
      }
   }

   /**
    * Draws the boulder of one slot id 48 units nearer than the strip's far edge and stores its
    * rectangle, with half the sprite width, for updatePlayer's hit test. One drawn at y 208 or
    * lower is freed instead. Only the first record with the id is handled; the frame alternates
    * while its speed exceeds 128.
    */
   private void drawObstacleShadow(Graphics graphics, int slotId, int depth) {
      int distance = depth - 48;
      if (distance <= 0) {
         return;
      }

      int scale = 6400 / distance;
      int index = 0;
      while (index < this.obstacles.length) {
         if (this.obstacles[index + 11] != slotId) {
            index += 13;
            continue;
         }

         if (this.obstacles[index + 10] != 0) {
            this.boulderSprite.setScale(scale);
            int screenX = (this.obstacles[index + 4] + this.cameraY << 7) / distance + 88;
            int screenY = (this.obstacles[index + 5] - this.cameraHeight << 7) / distance + 144;
            if (screenY < 208) {
               int frame = this.obstacles[index + 12] > 128 ? (GameCanvas.tick & 2) >> 1 : 0;
               int halfWidth = this.boulderSprite.scaledWidth >> 1;
               this.boulderSprite.drawFrame(graphics, screenX - halfWidth, screenY - this.boulderSprite.scaledHeight, frame, 2);
               this.obstacles[index + 6] = screenX - halfWidth;
               this.obstacles[index + 7] = screenY - this.boulderSprite.scaledHeight;
               this.obstacles[index + 8] = halfWidth;
               this.obstacles[index + 9] = this.boulderSprite.scaledHeight;
            } else {
               this.obstacles[index + 10] = 0;
               --this.activeObstacles;
            }
         }
         break;
      }
   }

   /**
    * While bounceOffset is positive the car rises and cameraHeight steps back, one each per
    * update. A digit slides from -8 by 20 per update (12, 32, 52, 72, 92 clamped to 84), hiding
    * the previous one past 80; the next starts 15 updates later, and after the fourth racing
    * begins with a sound.
    */
   private void updateCountdown() {
      if (this.bounceOffset > 0) {
         this.bounceOffset -= 256;
         ++this.cameraHeight;
      }

      if (--this.phaseTimer > 0) {
         return;
      }

      int targetX = 84;
      if (this.countdownX[this.phase] < targetX) {
         this.countdownX[this.phase] += 20;
         if (this.countdownX[this.phase] > targetX - 4 && this.phase - 1 >= 0) {
            this.countdownX[this.phase - 1] = -8;
         }

         if (this.countdownX[this.phase] >= targetX) {
            this.countdownX[this.phase++] = targetX;
            if (this.phase == 4) {
               if (MusicCanvas.soundEnabled) {
                  MusicCanvas.playTrack(4, false);
               }
               this.gameState = 0;
            } else {
               this.phaseTimer = 15;
            }
         }
      }
   }

   /**
    * Shows the track title during the intro, a name from trackNames[levelIndex % 3] followed by
    * levelIndex / 3 + 1 (level 4 gives name 1 with 2), and the countdown digits, which jitter a
    * pixel while phaseTimer waits.
    */
   private void drawPopup(Graphics graphics) {
      if (this.bounceOffset > 0) {
         graphics.setClip(0, 0, 176, 208);
         GameCanvas.drawSmallShadowText(graphics, new StringBuffer().append(GameCanvas.trackNames[levelIndex % 3]).append(levelIndex / 3 + 1).toString(), 88, 52, 17);
      }

      int textY = 99;
      int shake = this.phaseTimer > 0 ? GameCanvas.tick & 1 : 0;
      int index = this.countdownX.length;

      while (index-- != 0) {
         // countdownX -8 means hidden. Index i shows 3 - i, and the last one, 0, blinks.
         if (this.countdownX[index] > -8 && (index != 3 || (GameCanvas.tick >> 1 & 1) != 0)) {
            this.drawText(graphics, String.valueOf(3 - index), this.countdownX[index], textY + shake);
         }
      }
   }

   /**
    * Advances power-up, shot and boulder effects by one update.
    */
   private void updateEffects() {
      if (this.activeObstacles > 0) {
         this.updateBoulders();
      }

      // The roulette slows near zero: from 30 it drops every update down to 14, then on every 2nd,
      // 4th and 8th tick, roughly 78 updates in all, before 1 + randomPositive(5) is granted.
      if (this.hitRecovery != 0) {
         if (this.hitRecovery < 5) {
            if ((GameCanvas.tick & 7) == 7) {
               --this.hitRecovery;
            }
         } else if (this.hitRecovery < 10) {
            if ((GameCanvas.tick & 3) == 3) {
               --this.hitRecovery;
            }
         } else if (this.hitRecovery < 15) {
            if ((GameCanvas.tick & 1) == 1) {
               --this.hitRecovery;
            }
         } else {
            --this.hitRecovery;
         }

         if (this.hitRecovery == 0) {
            this.pendingPowerup = 1 + GameCanvas.randomPositive(5);
         }
      }

      // Rumble emits smoke for its first 35 updates and throughout stuns each unstunned rival less
      // than 96 units behind for 15 updates at a quarter of its speed.
      if (this.rumbleTimer > 0) {
         if (this.rumbleTimer > 15) {
            this.spawnSmoke();
         }

         --this.rumbleTimer;
         int index = 6;

         while (index-- != 0) {
            ActorState car = this.cars[index];
            if (car.x > this.playerCar.x && car.pendingTime == 0 && this.playerCar.x - car.x > -96) {
               car.pendingTime = 15;
               car.phase >>= 2;
            }
         }
      }

      // Flash counts up from 1: updates with values 7 to 10 stun all rivals and halve their speed
      // each time, and at 11 all rivals stop and the flash ends.
      if (this.flashTimer != 0) {
         if (++this.flashTimer > 10) {
            int index = 6;

            while (index-- != 0) {
               this.cars[index].pendingTime = 10;
               this.cars[index].phase = 0;
            }

            this.flashTimer = 0;
         } else if (this.flashTimer > 6) {
            int index = 6;

            while (index-- != 0) {
               this.cars[index].pendingTime = 10;
               this.cars[index].phase >>= 1;
            }
         }
      }

      // Nitro counts down on odd ticks only, so 100 lasts about 200 updates; in worlds 9 and 10 a
      // puff moves to a random spot on the car every third update.
      if (this.nitroTimer > 0) {
         if ((GameCanvas.tick & 1) != 0) {
            --this.nitroTimer;
         }

         if ((worldIndex == 9 || worldIndex == 10) && ++this.shotCounter == 3) {
            this.shotX = this.playerCar.direction + GameCanvas.randomPositive(this.carWidth) - 12;
            this.shotY = this.playerCar.speed + 12 + GameCanvas.randomPositive(this.carHeight - 12) - 12 + (this.bounceOffset >> 8);
            this.shotCounter = 0;
         }
      }

      // A bullet advances 20 units per update faster than the player and stays live within 288
      // units ahead of the camera, its y following the road height and its x drifting by
      // shotDrift. Hitting a visible rival within 30 units stops that rival and starts the puff
      // frames.
      if (this.shotState == 1) {
         this.shotCounter -= (this.playerCar.phase + this.playerCar.boost >> 8) + 20;
         int distance = this.scrollDistance - this.shotCounter;
         if (distance <= 288) {
            int segment = -(this.shotCounter / 96);
            int progress = -(this.shotCounter % 96) * 100 / 96;
            int scale = 12800 / distance;
            this.bulletSprite.setScale(scale);
            this.shotX += this.shotDrift;
            short height = this.trackSegments[segment][2];
            this.shotY = (height - (height - this.trackSegments[segment + 1][2]) * progress / 100 - this.cameraHeight << 7) / distance + 144;
            int index = this.cars.length;

            while (index-- != 0) {
               ActorState car = this.cars[index];
               if (car.lives == 1 && Math.abs(this.shotCounter - car.x) < 30 && car.direction < this.shotX && car.direction + car.frames[0].scaledWidth > this.shotX && car.speed < this.shotY
                     && car.speed + car.frames[0].scaledHeight > this.shotY) {
                  this.shotX = car.direction + (car.frames[0].scaledWidth >> 1);
                  this.shotY = car.speed + (car.frames[0].scaledHeight >> 1);
                  this.shotState = 2;
                  car.pendingTime = 15;
                  car.phase = 0;
               }
            }
            return;
         }

         this.shotState = 0;
      } else if (this.shotState > 1 && (GameCanvas.tick & 1) != 0 && ++this.shotState == 5) {
         this.shotState = 0;
      }
   }

   /**
    * Recovery in three stages keyed by playerCar.timer. 0 lifts the car once debris is done; 1
    * slides the camera 8 units per update until the road is centred under it; 2 and above drop the
    * car with gravity 256, halving and reversing speed at each landing, and the third landing
    * resumes racing.
    */
   private void updateStartDrop() {
      int segment = -(this.playerCar.x / 96);
      int progress = -(this.playerCar.x % 96) * 100 / 96;
      short left = this.trackSegments[segment][0];
      int leftEdge = left - (left - this.trackSegments[segment + 1][0]) * progress / 100;
      short right = this.trackSegments[segment][1];
      int targetCameraY = -(leftEdge + (right - (right - this.trackSegments[segment + 1][1]) * progress / 100 - leftEdge >> 1));
      if (this.playerCar.timer == 0) {
         if (this.debrisTimer == 0) {
            // The lift accelerates by 128 per update, so bounceOffset after n updates is -64 * n *
            // (n - 1) and passes the -6144 cap (24 pixels) on the 11th.
            this.bounceOffset -= this.playerCar.velocityY;
            this.playerCar.velocityY += 128;
            if (this.bounceOffset < -6144) {
               this.bounceOffset = -6144;
               this.playerCar.velocityY = 0;
               this.playerCar.timer = 1;
               this.carLane = 1;
            }
         }
      } else if (this.playerCar.timer == 1) {
         if (targetCameraY < this.cameraY) {
            this.cameraY -= 8;
            if (targetCameraY >= this.cameraY) {
               this.cameraY = targetCameraY;
               this.playerCar.timer = 2;
            }
         } else if (targetCameraY > this.cameraY) {
            this.cameraY += 8;
            if (targetCameraY <= this.cameraY) {
               this.cameraY = targetCameraY;
               this.playerCar.timer = 2;
            }
         }
      } else if (this.playerCar.timer >= 2) {
         this.playerCar.velocityY += 256;
         this.bounceOffset += this.playerCar.velocityY;
         if (this.bounceOffset >= 0) {
            this.bounceOffset = 0;
            this.playerCar.velocityY = -this.playerCar.velocityY;
            this.playerCar.velocityY >>= 1;
            if (++this.playerCar.timer == 5) {
               this.playerCar.velocityY = 0;
               this.gameState = 0;
            }
         }

         this.indicatorState[2] = -1;
         this.indicatorState[5] = -1;
         this.indicatorState[8] = -1;
         this.indicatorState[11] = -1;
      }
   }

   /**
    * The crash hop flies on the -512 set by crash under gravity 128, never below the road;
    * recovery starts when the 15 updates set by crash run out.
    */
   private void updateCrash() {
      this.bounceOffset += this.playerCar.velocityY;
      this.playerCar.velocityY += 128;
      if (this.bounceOffset > 0) {
         this.bounceOffset = 0;
      }

      if (--this.playerCar.timer == 0) {
         this.startRecovery();
      }
   }

   /**
    * Key bits: 8 or 0x200 steer toward frame 0, 0x10 or 0x400 toward frame 2, 2, 0x200 or 0x400
    * accelerate, 4 brakes, and a press of 64 uses the held power-up.
    */
   private void steerPlayer(int keys) {
      // In the air the keys are replaced, holding the current lean and releasing the throttle,
      // except in worlds 2 and 6 while nitro runs.
      if (this.bounceOffset != 0 && (worldIndex != 6 && worldIndex != 2 || this.nitroTimer == 0)) {
         if (this.carLane == 2) {
            keys = 16;
         } else if (this.carLane == 0) {
            keys = 8;
         } else {
            keys = 0;
         }
      }

      if ((keys & 8) == 0 && (keys & 0x200) == 0) {
         if ((keys & 0x10) == 0 && (keys & 0x400) == 0) {
            this.speedIndex = 0;
            this.changeLane(1);
         } else {
            // Steering this way stops and the car straightens once the road's right edge is past x
            // -72; the other direction stops once the left edge is past x 200.
            if (this.obstacleRight < -72) {
               this.changeLane(1);
               return;
            }

            // Steering needs speed above 255. Each held update moves one step along speedRamp,
            // reversing resets it, and below speed 3072 the ramp stops at index 2 with a step of
            // 5.
            if (this.playerCar.phase > 255) {
               if (this.carLane == 0) {
                  this.speedIndex = 0;
               }
               if (this.speedIndex < speedRamp.length - 1) {
                  ++this.speedIndex;
               }
               if (this.playerCar.phase < 3072 && this.speedIndex > 2) {
                  this.speedIndex = 2;
                  this.cameraY -= 5;
               } else {
                  this.cameraY -= speedRamp[this.speedIndex];
               }
               this.changeLane(this.carLane == 0 ? 1 : 2);
            }
         }
      } else {
         if (this.obstacleLeft > 200) {
            this.changeLane(1);
            return;
         }

         if (this.playerCar.phase > 255) {
            if (this.carLane == 2) {
               this.speedIndex = 0;
            }
            if (this.speedIndex < speedRamp.length - 1) {
               ++this.speedIndex;
            }
            if (this.playerCar.phase < 3072 && this.speedIndex > 2) {
               this.speedIndex = 2;
               this.cameraY += 5;
            } else {
               this.cameraY += speedRamp[this.speedIndex];
            }
            this.changeLane(this.carLane == 2 ? 1 : 0);
         }
      }

      if (this.gameState == 5) {
         return;
      }

      if ((keys & 2) == 0 && (keys & 0x400) == 0 && (keys & 0x200) == 0) {
         if ((keys & 4) != 0) {
            this.brake();
         }
      } else if (this.debrisTimer == 0) {
         // Full acceleration on the road (contact 0); any other contact code accelerates only up
         // to 2048, and nothing accelerates while debris flies.
         if (this.playerCar.lives == 0) {
            this.accelerate();
         } else if (this.playerCar.phase < 2048) {
            this.accelerate();
            if (this.playerCar.phase > 2048) {
               this.playerCar.phase = 2048;
            }
         }
      }

      // Effects: 2 turbo for 30 updates, 4 shield for 80, 3 the flash, 1 rumble for 50, 5 nitro
      // for 100 plus the world ability; with nothing held, leftover nitro fires the ability again.
      // The held power-up is cleared either way.
      if (GameCanvas.wasKeyPressed(64)) {
         if (MusicCanvas.soundEnabled && (this.pendingPowerup != 0 || this.nitroTimer != 0)) {
            MusicCanvas.playTrack(3, false);
         }

         if (this.pendingPowerup == 2) {
            this.turboTimer = 30;
         } else if (this.pendingPowerup == 4) {
            this.shieldTimer = 80;
         } else if (this.pendingPowerup == 3) {
            this.flashTimer = 1;
         } else if (this.pendingPowerup == 1) {
            this.rumbleTimer = 50;
         } else if (this.pendingPowerup == 5) {
            this.nitroTimer = 100;
            this.useSpecial();
         } else if (this.nitroTimer != 0) {
            this.useSpecial();
         }

         this.pendingPowerup = 0;
      }
   }

   /**
    * Worlds 0, 8, 2 and 6 jump: velocityY becomes 1.5 times speed and the updatePlayer that
    * follows turns it into a lift (4096 gives 6144, gravity makes 6400, landing halves and negates
    * it to -3200). Worlds 1 and 3 get a 4096 boost, and 4, 5 and 7 fire a shot drifting 5 per
    * update toward the lean.
    */
   private void useSpecial() {
      switch (worldIndex) {
         case 0:
         case 8:
            if (this.bounceOffset > -512) {
               this.playerCar.velocityY = this.playerCar.phase + (this.playerCar.phase >> 1);
            }
            break;
         case 1:
         case 3:
            this.playerCar.boost = 4096;
            break;
         case 2:
         case 6:
            if (this.bounceOffset > -512) {
               this.playerCar.velocityY = this.playerCar.phase + (this.playerCar.phase >> 1);
            }
            break;
         case 4:
         case 5:
         case 7:
            if (this.shotState == 0) {
               this.shotState = 1;
               this.shotX = this.playerCar.direction + (this.carWidth >> 1);
               this.shotCounter = this.playerCar.x;
               if (this.carLane == 2) {
                  this.shotDrift = 5;
               } else if (this.carLane == 0) {
                  this.shotDrift = -5;
               } else {
                  this.shotDrift = 0;
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * Gain = baseAccel - dragFactor * speed² / 2^24 - dragFactor * 30 * speed / 2^16. World 0 at
    * 4096: 240 - 56 - 105 = 79, so speed keeps rising until the drag terms reach 240.
    */
   private void accelerate() {
      this.speedDelta = 1 * this.baseAccel + (-(this.dragFactor * (this.playerCar.phase * this.playerCar.phase >> 8)) >> 16) + (-(this.dragFactor * 30 * this.playerCar.phase) >> 16);
      this.playerCar.phase += this.speedDelta;
   }

   /**
    * Same drag terms with brakeForce in place of baseAccel, and speeds under 256 snap to 0; world
    * 0 at 4096 loses 120 + 56 + 105 = 281.
    */
   private void brake() {
      int drag = -(this.dragFactor * (this.playerCar.phase * this.playerCar.phase >> 8)) >> 16;
      int friction = -(this.dragFactor * 30 * this.playerCar.phase) >> 16;
      this.speedDelta = this.brakeForce + drag + friction;
      this.playerCar.phase += this.speedDelta;
      if (this.playerCar.phase < 256) {
         this.playerCar.phase = 0;
      }
   }

   /**
    * Advances the player by (speed + boost) / 256 units, then handles finishing, camera, boost
    * decay, hops, road contact, side objects on entering the next segment, and boulder hits.
    */
   private void updatePlayer() {
      this.scrollDistance -= this.playerCar.phase + this.playerCar.boost >> 8;
      // The player sits 32 units ahead of the camera. Segment and percent come from its x: x -250
      // gives segment 2 and 58 * 100 / 96 = 60 percent.
      this.playerCar.x = this.scrollDistance - 32;
      int segment = -(this.playerCar.x / 96);
      int progress = -(this.playerCar.x % 96) * 100 / 96;
      // Later lookups read segment + 2, so reaching the second-last segment ends the race.
      if (segment + 2 >= this.trackSegments.length) {
         this.finishRace();
         return;
      }

      this.updateCameraPos(segment, progress);
      // While turbo runs boost is set to (30 - turboTimer) * 256, from 256 up to 7680; afterwards
      // only the decay below changes it.
      if (this.turboTimer > 0) {
         --this.turboTimer;
         this.playerCar.boost = 30 - this.turboTimer << 8;
      }

      // Boost decays like braking and is cleared below 256.
      if (this.playerCar.boost != 0) {
         int drag = -(this.dragFactor * (this.playerCar.phase * this.playerCar.phase >> 8)) >> 16;
         int friction = -(this.dragFactor * 30 * this.playerCar.phase) >> 16;
         int decay = (this.brakeForce + drag + friction) / 1;
         this.playerCar.boost += decay;
         if (this.playerCar.boost < 256) {
            this.playerCar.boost = 0;
         }
      }

      // Gravity adds 256 per update; a landing halves and reverses downward speed into a bounce,
      // otherwise it simply stops.
      this.playerCar.velocityY += 256;
      this.bounceOffset += this.playerCar.velocityY;
      if (this.bounceOffset > 0) {
         if (this.playerCar.velocityY > 0) {
            this.playerCar.velocityY >>= 1;
            this.playerCar.velocityY = -this.playerCar.velocityY;
         } else {
            this.playerCar.velocityY = 0;
         }
         this.bounceOffset = 0;
      }

      short leftType = this.trackSegments[segment][3];
      short rightType = this.trackSegments[segment][4];
      this.playerCar.lives = this.checkRoadContact(segment, progress);
      // Type-7 strips give contact 1 when moving, clear the smoke, and cut speed above 2048 by 128
      // per update without shield. A right-edge overrun against types 8, 5 or 3 throws sparks and
      // shifts cameraY back by a quarter of the overrun.
      if (leftType == 7) {
         if ((this.playerCar.lives & 4) != 0) {
            int overhang = this.obstacleRight - (this.carRight + 4);
            if ((rightType == 8 || leftType == 5 || rightType == 3) && overhang < 0) {
               this.spawnSparks(1);
               this.cameraY -= overhang >> 2;
               this.carLane = 1;
            }
         }

         if (this.bounceOffset == 0) {
            if (this.playerCar.phase > 255) {
               this.playerCar.lives = 1;
            }
            this.indicatorState[2] = -1;
            this.indicatorState[5] = -1;
            this.indicatorState[8] = -1;
            this.indicatorState[11] = -1;
            if (this.shieldTimer == 0 && this.playerCar.phase > 2048) {
               this.playerCar.phase -= 128;
            }
         }
      } else {
         // Left side off the road cuts speed above 2048 by 96. Against a solid left side (8, 5 or
         // 3) still overlapping the car, sparks fly and cameraY is shifted back by a quarter of
         // the overlap; otherwise wheel smoke rises while grounded.
         if ((this.playerCar.lives & 2) != 0) {
            if (this.playerCar.phase > 2048) {
               this.playerCar.phase -= 96;
            }
            int overhang = this.obstacleLeft - this.carLeft;
            if (leftType != 8 && leftType != 5 && leftType != 3 || overhang <= 0) {
               if (this.bounceOffset == 0) {
                  if ((GameCanvas.tick >> 1 & 1) != 0) {
                     this.startWheelSmoke(0);
                  } else {
                     this.startWheelSmoke(3);
                  }
               }
            } else {
               this.spawnSparks(0);
               this.cameraY -= overhang >> 2;
               this.indicatorState[8] = -1;
               this.indicatorState[11] = -1;
               this.carLane = 1;
               this.playerCar.lives = 0;
               this.playerCar.lives = 2;
            }
         }

         if ((this.playerCar.lives & 4) != 0) {
            if (this.playerCar.phase > 2048 && (this.playerCar.lives & 2) == 0) {
               this.playerCar.phase -= 96;
            }
            int overhang = this.obstacleRight - (this.carRight + 4);
            if (rightType != 8 && leftType != 5 && rightType != 3 || overhang >= 0) {
               if (this.bounceOffset == 0) {
                  if ((GameCanvas.tick >> 1 & 1) != 0) {
                     this.startWheelSmoke(6);
                  } else {
                     this.startWheelSmoke(9);
                  }
               }
            } else {
               this.spawnSparks(1);
               this.cameraY -= overhang >> 2;
               this.indicatorState[2] = -1;
               this.indicatorState[5] = -1;
               this.playerCar.lives = 0;
               this.carLane = 1;
            }
         }
      }

      // 50 updates fully off the road force a recovery.
      if (this.playerCar.lives == 6) {
         if (++this.finishTicks == 50) {
            this.startRecovery();
            return;
         }
      } else {
         this.finishTicks = 0;
      }

      // overshoot >= 0 means this update's step carries the player into the next segment, and only
      // then are side objects ahead checked; 80 units in at 16 per update gives 80 + 16 - 96 = 0.
      int segmentPosition = -(this.playerCar.x % 96);
      int overshoot = segmentPosition + (this.playerCar.phase + this.playerCar.boost >> 8) - 96;
      if (overshoot >= 0) {
         // As each segment is crossed, boulders spawn for block sides at the far end of the
         // window.
         if (this.currentSegment < this.trackSegments.length) {
            short farLeftType = this.trackSegments[this.currentSegment][3];
            short farRightType = this.trackSegments[this.currentSegment][4];
            if (farLeftType == 8) {
               this.spawnBoulder(this.currentSegment << 1, 0);
            }
            if (farRightType == 8) {
               this.spawnBoulder((this.currentSegment << 1) + 1, 1);
            }
         }

         short nextLeftType = this.trackSegments[segment + 1][3];
         short nextRightType = this.trackSegments[segment + 1][4];
         // Types 11 and 12 ahead show the direction arrow for 20 updates, 11 taking precedence.
         if (nextLeftType != 11 && nextRightType != 11) {
            if (nextLeftType == 12 || nextRightType == 12) {
               this.pitchOffset = 20;
            }
         } else {
            this.pitchOffset = -20;
         }

         short nextHeight = this.trackSegments[segment + 1][2];
         short afterHeight = this.trackSegments[segment + 2][2];
         // Equal heights count as 90, as computeAngle returns for a flat run. A larger new slope
         // at speed above 2048 near the ground launches the car: 90 then 110 gives (-20 >> 2) *
         // 256 = -1280.
         int slope = nextHeight == afterHeight ? 90 : this.computeAngle(0, nextHeight, 96, afterHeight);
         if (this.bounceOffset > -512 && this.playerCar.phase > 2048 && this.trackSlope - slope < 0) {
            this.playerCar.velocityY = this.trackSlope - slope >> 2 << 8;
         }
         this.trackSlope = slope;
         // With the shield up only power-ups are checked, so no side object can crash the car.
         if (this.shieldTimer != 0) {
            if ((nextLeftType == 2 || nextRightType == 2) && this.hitRecovery == 0) {
               this.collectPowerup(segment, nextLeftType == 2);
            }
            return;
         }

         // Left side: trees and roadside sprites crash on overlap, a type-3 wall forces recovery
         // when fully off the road past it, entering a bridge or block side from another type
         // crashes when past the edge, and an icon is collected on overlap. A crash pushes the car
         // back by overshoot, to the segment border.
         if (nextLeftType == 6) {
            if (this.carLeft < this.obstacleLeft && this.carRight > this.obstacleLeft - 12) {
               this.crash(overshoot);
               return;
            }
         } else if (nextLeftType != 1 && nextLeftType != 13) {
            if (nextLeftType == 3) {
               if (this.playerCar.lives == 6 && this.carLeft < this.obstacleLeft) {
                  this.startRecovery();
                  return;
               }
            } else if (nextLeftType == 5 && leftType != 5 || nextLeftType == 8 && leftType != 8) {
               if (this.carLeft < this.obstacleLeft) {
                  this.crash(overshoot);
                  return;
               }
            } else if (nextLeftType == 2 && this.hitRecovery == 0 && this.collectPowerup(segment, true)) {
               return;
            }
         } else if (this.bounceOffset > -2048 && this.carLeft < this.obstacleLeft - 4 && this.carRight > this.obstacleLeft - this.objectSprites[nextLeftType == 1 ? 0 : 1].scaledWidth) {
            this.crash(overshoot);
            return;
         }

         // The right side repeats the left checks with 3 to 6 pixels of extra margin.
         if (nextRightType == 6) {
            if (this.carRight + 3 > this.obstacleRight && this.carLeft < this.obstacleRight + 6) {
               this.crash(overshoot);
               return;
            }
         } else if (nextRightType != 1 && nextRightType != 13) {
            if (nextRightType == 3) {
               if (this.playerCar.lives == 6 && this.carLeft > this.obstacleRight) {
                  this.startRecovery();
                  return;
               }
            } else if (nextLeftType == 5 && leftType != 5 || nextRightType == 8 && rightType != 8) {
               if (this.carRight + 3 > this.obstacleRight) {
                  this.crash(overshoot);
                  return;
               }
            } else if (nextRightType == 2 && this.hitRecovery == 0 && this.collectPowerup(segment, false)) {
               return;
            }
         } else if (this.bounceOffset > -2048 && this.carRight > this.obstacleRight + 4 && this.carLeft < this.obstacleRight + this.objectSprites[nextRightType == 1 ? 0 : 1].scaledWidth) {
            this.crash(overshoot);
            return;
         }
      }

      // Boulders are tested without shield, only on the update that crosses 48 units into a block
      // segment, against the rectangles from drawObstacleShadow. A hit frees the boulder, crashes
      // with no pushback, sets pendingTime 2 so recovery skips to the drop, and scatters debris
      // from the boulder's centre.
      if ((leftType == 8 || rightType == 8) && this.shieldTimer == 0 && segmentPosition - 96 <= -48 && overshoot > -48) {
         for (int index = 0; index < this.obstacles.length; index += 13) {
            if (this.obstacles[index + 11] >> 1 == segment && this.obstacles[index + 10] != 0 && this.rectsOverlap(this.obstacles[index + 6], this.obstacles[index + 7], this.obstacles[index + 8], this.obstacles[index + 9],
                  this.playerCar.direction + 8, this.playerCar.speed + 12 + (this.bounceOffset >> 8), this.carWidth - 16, this.carHeight - 12)) {
               this.obstacles[index + 12] = 0;
               this.obstacles[index + 10] = 0;
               --this.activeObstacles;
               this.crash(0);
               this.playerCar.pendingTime = 2;
               this.spawnDebris(this.obstacles[index + 6] + (this.obstacles[index + 8] >> 1), this.obstacles[index + 7] + (this.obstacles[index + 9] >> 1));
            }
         }
      }
   }

   /**
    * Tests the player box against either icon of the hit box from drawTrack with a fixed height of
    * 100. A hit clears that side's type so the icons vanish and starts the roulette at 30.
    */
   private boolean collectPowerup(int segment, boolean leftSide) {
      int left = this.playerCar.direction + 8;
      int top = this.playerCar.speed + 12 + (this.bounceOffset >> 8);
      int width = this.carWidth - 16;
      int height = this.carHeight - 12;
      if (!this.rectsOverlap(this.hitBox[0], this.hitBox[1], this.hitBox[2], 100, left, top, width, height) && !this.rectsOverlap(this.hitBox[3], this.hitBox[1], this.hitBox[2], 100, left, top, width, height)) {
         return false;
      }

      if (MusicCanvas.soundEnabled) {
         MusicCanvas.playTrack(1, false);
      }

      this.trackSegments[segment + 1][leftSide ? 3 : 4] = 0;
      this.hitRecovery = 30;
      this.pendingPowerup = 0;
      return true;
   }

   // Returns 0 when on the road, 2 when the left side is off it, 4 for the right side and 6 for both.
   private int checkRoadContact(int segment, int progress) {
      // A stopped car reports road contact and leaves the stored edges unchanged.
      if (this.playerCar.phase == 0) {
         return 0;
      }

      short left = this.trackSegments[segment][0];
      // Edges are projected at the player's depth of 32, (edge + cameraY) * 4 + 88; edge -20 with
      // cameraY 0 gives 8.
      this.obstacleLeft = (left - (left - this.trackSegments[segment + 1][0]) * progress / 100 + this.cameraY << 7 >> 5) + 88;
      short right = this.trackSegments[segment][1];
      this.obstacleRight = (right - (right - this.trackSegments[segment + 1][1]) * progress / 100 + this.cameraY << 7 >> 5) + 88;
      // carLeft on the road with carRight past the right edge gives 4, carRight alone on the road
      // gives 2; the right tests need carLeft + 2 and carRight + 4 inside the right edge.
      if (this.carLeft >= this.obstacleLeft && this.carLeft + 2 <= this.obstacleRight) {
         if (this.carRight >= this.obstacleLeft && this.carRight + 4 <= this.obstacleRight) {
            return 0;
         }
         return 4;
      }

      if (this.carRight >= this.obstacleLeft && this.carRight + 4 <= this.obstacleRight) {
         return 2;
      }
      return 6;
   }

   /**
    * Stops the car for a crash: state 1, contact 8 for the crash-time drawing, scroll moved back
    * by pushBack with the window recomputed, a -512 hop, smoke 7 pixels higher, and 50 updates of
    * shield that count down only once racing resumes.
    */
   private void crash(int pushBack) {
      MusicCanvas.vibrate(200);
      if (MusicCanvas.soundEnabled) {
         MusicCanvas.playTrack(0, false);
      }

      this.gameState = 1;
      this.playerCar.lives = 8;
      this.scrollDistance += pushBack;
      this.segmentOffset = this.scrollDistance % 96;
      this.segmentBase = -(this.scrollDistance / 96);
      this.currentSegment = this.segmentBase + 7;
      this.playerCar.velocityY = -512;
      this.startImpactSmoke(-7);
      this.playerCar.phase = 0;
      this.shieldTimer = 50;
      this.playerCar.timer = 15;
   }

   /**
    * Enters state 2 with all motion cleared; timer takes pendingTime, so a boulder crash (2)
    * starts updateStartDrop at its drop stage, and pendingTime is reset.
    */
   private void startRecovery() {
      this.gameState = 2;
      this.bounceOffset = 0;
      this.playerCar.tilt = 0;
      this.playerCar.velocityY = 0;
      this.speedDelta = -1;
      this.playerCar.timer = this.playerCar.pendingTime;
      this.playerCar.pendingTime = 0;
      this.playerCar.boost = 0;
      this.turboTimer = 0;
      this.finishTicks = 0;
      this.playerCar.phase = 0;
      this.speedIndex = 0;
   }

   /**
    * Restarts three puffs along the car's top, shifted by offsetY: slot 0 centred, slot 6 at the
    * right, slot 3 at the left, even if they were active.
    */
   private void startImpactSmoke(int offsetY) {
      this.indicatorState[0] = this.playerCar.direction + (this.carWidth >> 1) - 12;
      this.indicatorState[1] = this.playerCar.speed + 12 + offsetY;
      this.indicatorState[2] = 0;
      this.indicatorState[6] = this.playerCar.direction + this.carWidth - 8 - 12;
      this.indicatorState[7] = this.playerCar.speed + 12 + offsetY + 2;
      this.indicatorState[8] = 0;
      this.indicatorState[3] = this.playerCar.direction + 8;
      this.indicatorState[4] = this.playerCar.speed + 12 + offsetY + 1;
      this.indicatorState[5] = 0;
   }

   /**
    * Starts one spark in the first free slot at the car's left (side 0) or right edge, flying
    * outward at 400 plus randomPositive(300) and upward; nothing happens when all ten are busy.
    */
   private void spawnSparks(int side) {
      for (int index = 0; index < this.sparks.length; index += 6) {
         if (this.sparks[index + 4] == -1) {
            if (side == 0) {
               this.sparks[index + 0] = this.playerCar.direction + 8 << 8;
               this.sparks[index + 2] = -(GameCanvas.randomPositive(300) + 400);
            } else {
               this.sparks[index + 0] = this.carRight << 8;
               this.sparks[index + 2] = GameCanvas.randomPositive(300) + 400;
            }

            this.sparks[index + 1] = this.playerCar.speed + (this.carHeight >> 1) + GameCanvas.randomSigned(3) << 8;
            this.sparks[index + 3] = -400 + GameCanvas.randomSigned(300);
            this.sparks[index + 4] = 16711680 + (128 + GameCanvas.randomPositive(128) << 8);
            this.sparks[index + 5] = 20;
            ++this.sparkCount;
            return;
         }
      }
   }

   /**
    * Draws and moves each live spark at a random size, under gravity 100 per frame, changing
    * colour by 10 per frame and freeing it after 20 frames.
    */
   private void drawSparks(Graphics graphics) {
      for(int index = 0; index < this.sparks.length; index += 6) {
         if (this.sparks[index + 4] != -1) {
            graphics.setColor(this.sparks[index + 4]);
            graphics.fillRect(this.sparks[index + 0] >> 8, this.sparks[index + 1] >> 8, 1 + GameCanvas.randomPositive(3), 1 + GameCanvas.randomPositive(3));
            this.sparks[index + 0] += this.sparks[index + 2];
            this.sparks[index + 3] += 100;
            this.sparks[index + 1] += this.sparks[index + 3];
            this.sparks[index + 4] += 10;
            if (--this.sparks[index + 5] <= 0) {
               this.sparks[index + 4] = -1;
               --this.sparkCount;
            }
         }
      }

   }

   /**
    * Emits one particle beside the car's centre, side chosen by tick parity, starting at colour 0
    * with 10 frames to live.
    */
   private void spawnSmoke() {
      for (int index = 0; index < this.smokeParticles.length; index += 6) {
         if (this.smokeParticles[index + 4] == -1) {
            if ((GameCanvas.tick & 1) != 0) {
               this.smokeParticles[index + 0] = this.playerCar.direction + (this.carWidth >> 1) - 4 << 8;
               this.smokeParticles[index + 2] = -(GameCanvas.randomPositive(300) + 400);
            } else {
               this.smokeParticles[index + 0] = this.playerCar.direction + (this.carWidth >> 1) + 4 << 8;
               this.smokeParticles[index + 2] = GameCanvas.randomPositive(300) + 400;
            }

            this.smokeParticles[index + 1] = this.playerCar.speed + this.carHeight - 6 - GameCanvas.randomSigned(3) << 8;
            this.smokeParticles[index + 3] = -400 + GameCanvas.randomSigned(300);
            this.smokeParticles[index + 4] = 0;
            this.smokeParticles[index + 5] = 10;
            return;
         }
      }
   }

   /**
    * Particles move under the same gravity as sparks and are freed after 10 frames; no count is
    * kept, so paint draws them only while rumbleTimer runs.
    */
   private void drawSmoke(Graphics graphics) {
      for (int index = 0; index < this.smokeParticles.length; index += 6) {
         if (this.smokeParticles[index + 4] != -1) {
            graphics.setColor(this.smokeParticles[index + 4]);
            graphics.fillRect(this.smokeParticles[index + 0] >> 8, this.smokeParticles[index + 1] >> 8, 2 + GameCanvas.randomPositive(4), 2 + GameCanvas.randomPositive(4));
            this.smokeParticles[index + 0] += this.smokeParticles[index + 2];
            this.smokeParticles[index + 3] += 100;
            this.smokeParticles[index + 1] += this.smokeParticles[index + 3];
            this.smokeParticles[index + 4] += 657930;
            if (--this.smokeParticles[index + 5] <= 0) {
               this.smokeParticles[index + 4] = -1;
            }
         }
      }
   }

   /**
    * Starts a puff only when its slot is idle, at carLeft for slots 0 and 3 or carRight for 6 and
    * 9, 7 pixels above the car's bottom.
    */
   private void startWheelSmoke(int index) {
      if (this.indicatorState[index + 2] == -1) {
         this.indicatorState[index + 0] = index < 6 ? this.carLeft : this.carRight;
         this.indicatorState[index + 1] = this.playerCar.speed + this.carHeight - 11 + 4;
         this.indicatorState[index + 2] = 0;
      }
   }

   /**
    * Ages a puff, which goes idle at 16; on odd ticks it drifts a pixel up, slots 0 and 6 to the
    * right, 3 and 9 to the left.
    */
   private void tickIndicator(int index) {
      if (++this.indicatorState[index + 2] == 16) {
         this.indicatorState[index + 2] = -1;
         return;
      }

      if ((GameCanvas.tick & 1) != 0) {
         if (index != 0 && index != 6) {
            --this.indicatorState[index + 0];
            --this.indicatorState[index + 1];
         } else {
            ++this.indicatorState[index + 0];
            --this.indicatorState[index + 1];
         }
      }
   }

   /**
    * Age / 4 picks one of four smoke frames, each shown for 4 updates.
    */
   private void drawIndicator(Graphics graphics, int index) {
      this.smokeSprites[this.indicatorState[index + 2] >> 2].draw(graphics, this.indicatorState[index + 0], this.indicatorState[index + 1]);
   }

   /**
    * Puts the player in the first free finishers slot, appends each rival still racing in slot
    * order with times (randomPositive(3) + 1) * 1000 apart, adds timeLeft + 1000 to the award
    * (42000 left gives 43000), and opens the results at step 1.
    */
   private void finishRace() {
      playerPosition = 0;
      for (int index = 0; index < this.finishers.length; index++) {
         if (this.finishers[index] == null) {
            playerPosition = index;
            break;
         }
      }

      this.finishers[playerPosition] = this.playerCar;
      this.finishers[playerPosition].pendingTime = 90000 - this.timeLeft;
      int slot = playerPosition + 1;
      int delay = (GameCanvas.randomPositive(3) + 1) * 1000;
      for (int index = 0; index < 6; index++) {
         if (this.cars[index].indices[2] == 0) {
            this.finishers[slot] = this.cars[index];
            this.finishers[slot].pendingTime = 90000 - this.timeLeft + delay;
            delay += (GameCanvas.randomPositive(3) + 1) * 1000;
            slot++;
         }
      }

      pendingScore += this.timeLeft + 1000;
      this.bounceOffset = 0;
      this.carLane = 1;
      this.phase = 1;
      this.phaseTimer = 0;
      if (MusicCanvas.midiMode) {
         MusicCanvas.playTrack(4, false);
      } else if (MusicCanvas.soundEnabled) {
         MusicCanvas.playTrack(2, false);
      }

      GameCanvas.clearKeys();
      this.gameState = 6;
   }

   // Switches to the requested lane frame only after it has been held for a few updates.
   private void changeLane(int lane) {
      if (this.carLane != lane) {
         if (--this.laneCounter <= 0) {
            this.carLane = lane;
            this.laneCounter = 3;
         } else {
            --this.laneCounter;
         }
      }
   }

   /**
    * Recomputes the draw window from scrollDistance and sets cameraHeight to the road height at
    * the given percent minus 15; heights 40 and 60 at 50 percent give 50 - 15 = 35.
    */
   private void updateCameraPos(int segment, int progress) {
      this.segmentOffset = this.scrollDistance % 96;
      this.segmentBase = -(this.scrollDistance / 96);
      this.currentSegment = this.segmentBase + 7;
      short height = this.trackSegments[segment][2];
      short nextHeight = this.trackSegments[segment + 1][2];
      if (height == nextHeight) {
         this.cameraHeight = height - 15;
         return;
      }

      this.cameraHeight = height - (height - nextHeight) * progress / 100 - 15;
   }

   /**
    * Launches all eight pieces from x, y with a random frame, sideways speed and an upward speed
    * of at least 450, plus a puff centred there, for 40 painted frames.
    */
   private void spawnDebris(int x, int y) {
      for (int index = 0; index < this.debris.length; index += 5) {
         this.debris[index] = x << 8;
         this.debris[index + 1] = y << 8;
         this.debris[index + 2] = GameCanvas.randomPositive(2);
         this.debris[index + 3] = GameCanvas.randomSigned(650);
         this.debris[index + 4] = -450 - GameCanvas.randomPositive(750);
      }

      this.debrisX = x - 12;
      this.debrisY = y - 12;
      this.debrisTimer = 40;
   }

   /**
    * The puff plays its three frames over the first six paints. Pieces fall with gravity 165,
    * bounce 9 pixels above the car's bottom with half their vertical and sideways speed, and
    * flicker in the last ten frames.
    */
   private void drawDebris(Graphics graphics) {
      int puffFrame = 40 - this.debrisTimer >> 1;
      if (puffFrame < 3) {
         this.puffSprites[puffFrame].draw(graphics, this.debrisX, this.debrisY);
      }

      for(int index = 0; index < this.debris.length; index += 5) {
         if (this.debris[index] != -1) {
            if (this.debrisTimer >= 10 || (GameCanvas.tick & 1) == 0) {
               this.explosionSprites[this.debris[index + 2]].draw(graphics, this.debris[index] >> 8, this.debris[index + 1] >> 8);
            }

            this.debris[index] += this.debris[index + 3];
            this.debris[index + 4] += 165;
            this.debris[index + 1] += this.debris[index + 4];
            int floor = this.playerCar.speed + this.carHeight - 9 << 8;
            if (this.debris[index + 1] > floor) {
               this.debris[index + 1] = this.playerCar.speed + this.carHeight - 9 << 8;
               if (this.debris[index + 4] > 0) {
                  this.debris[index + 4] = -(this.debris[index + 4] >> 1);
               }

               this.debris[index + 3] >>= 1;
            }
         }
      }

      graphics.setClip(0, 0, 176, 208);
   }

   /**
    * Reads the level from the track pack: a short count, then per segment a short left edge, an
    * unsigned byte width, an unsigned byte height and a byte holding the left type in its low
    * nibble and the right in its high one. Left -40 with width 80 gives a right edge of 40.
    */
   private void loadTrack(String name) {
      try {
         GameCanvas.loadResources("/res_0.bin");
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource(name)));
         short count = stream.readShort();
         this.trackLength = (count - 2) * 96;
         this.trackSegments = new short[count][];
         for (int index = 0; index < count; index++) {
            this.trackSegments[index] = new short[5];
            this.trackSegments[index][0] = stream.readShort();
            this.trackSegments[index][1] = (short) (this.trackSegments[index][0] + (stream.readByte() & 0xff));
            this.trackSegments[index][2] = (short) (stream.readByte() & 0xff);
            int types = stream.readByte() & 0xff;
            this.trackSegments[index][3] = (short) (types & 0xf);
            this.trackSegments[index][4] = (short) (types >> 4 & 0xf);
         }
         stream.close();
      } catch (Exception e) {}
   }

   /**
    * Returns a direction in degrees for the vector from (x2, y2) to (x1, y1) by table lookup. Each
    * axis gets its share of |dx| + |dy| in tenths, the shares index angleTable, and the signs pick
    * a 90-degree quadrant.
    */
   private int computeAngle(int x1, int y1, int x2, int y2) {
      int xSign = 1;
      int ySign = 1;
      int dx = x1 - x2;
      int dy = y1 - y2;
      if (dy < 0) {
         ySign = 0;
      }
      if (dx < 0) {
         xSign = 0;
      }
      // Axis-aligned cases return early, which also avoids a zero total.
      if (dx == 0) {
         return dy >= 0 ? 0 : 180;
      }
      if (dy == 0) {
         return dx >= 0 ? 270 : 90;
      }

      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      int total = absX + absY;
      // Shares truncate, so both stay under 10 and the index within 0 to 99. dx -96, dy 24 gives
      // total 120, xPart 8, yPart 2 and index 82 in the first branch.
      int xPart = absX * 10 / total;
      int yPart = absY * 10 / total;
      if (xSign == 0 && ySign != 0) {
         return angleTable[xPart * 10 + yPart];
      }
      if (xSign == 0 && ySign == 0) {
         return 90 + angleTable[yPart * 10 + xPart];
      }
      if (xSign != 0 && ySign == 0) {
         return 180 + angleTable[xPart * 10 + yPart];
      }
      if (xSign != 0 && ySign != 0) {
         return 270 + angleTable[yPart * 10 + xPart];
      }
      return -1;
   }

   // Fills the sine table (scaled by 1024) by stepping a rotation one degree at a time.
   private void buildSinTable() {
      sinTable = new short[360];
      // Each step turns by 1/57 radian, close to one degree, with values held 57 times larger than
      // the output for precision; the output starts at 0 and peaks near 1024 around index 90.
      int scale = 57;
      int cosValue = 1024 * scale;
      int sinValue = 0;
      for (int angle = 0; angle < 360; angle++) {
         int value = sinValue / scale;
         sinTable[angle] = (short) value;
         cosValue -= value;
         sinValue += cosValue / scale;
      }
   }

   /**
    * Angles must be non-negative, as % keeps the sign and a negative index would fail.
    */
   private int sinDeg(int angle) {
      int index = angle % 360;
      return sinTable[index];
   }

   /**
    * Cosine as the sine 90 degrees further on.
    */
   private int cosDeg(int angle) {
      int index = (angle + 90) % 360;
      return sinTable[index];
   }

   // Moves one Bresenham step towards the target and returns x in the low and y in the high 16 bits.
   private int stepLine(int step, int x, int y, int targetX, int targetY) {
      // Snaps to the target once both axes are closer than one step.
      if (Math.abs(x - targetX) < step && Math.abs(y - targetY) < step) {
         return targetX + (targetY << 16);
      }

      boolean sameTarget;
      // The error term carries over between calls for the same target and restarts when the target
      // changes, so calls for different targets in turn restart it each time.
      if (this.prevX == targetX && this.prevY == targetY) {
         sameTarget = true;
      } else {
         this.prevX = targetX;
         this.prevY = targetY;
         sameTarget = false;
      }

      int distanceX;
      int stepX;
      if (targetX >= x) {
         distanceX = targetX - x;
         stepX = step;
      } else {
         distanceX = x - targetX;
         stepX = -step;
      }

      int distanceY;
      int stepY;
      if (targetY >= y) {
         distanceY = targetY - y;
         stepY = step;
      } else {
         distanceY = y - targetY;
         stepY = -step;
      }

      // The longer axis moves every call and the shorter one when the error is not negative; a
      // step larger than 1 moves several units at once.
      if (distanceX >= distanceY) {
         int increment = distanceY << 1;
         if (!sameTarget) {
            this.bresenhamError = increment - distanceX;
         }
         int decrement = distanceX << 1;
         if (this.bresenhamError >= 0) {
            y += stepY;
            this.bresenhamError -= decrement;
         }
         this.bresenhamError += increment;
         x += stepX;
      } else {
         int increment = distanceX << 1;
         if (!sameTarget) {
            this.bresenhamError = increment - distanceY;
         }
         int decrement = distanceY << 1;
         if (this.bresenhamError >= 0) {
            x += stepX;
            this.bresenhamError -= decrement;
         }
         this.bresenhamError += increment;
         y += stepY;
      }

      return x + (y << 16);
   }

   /**
    * Touching edges count as overlap because the far-edge tests are strict; x 0 with width 10
    * overlaps a box at x 10.
    */
   private boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
      if (x1 > x2 + width2) {
         return false;
      }
      if (x1 + width1 < x2) {
         return false;
      }
      if (y1 > y2 + height2) {
         return false;
      }
      if (y1 + height1 < y2) {
         return false;
      }
      return true;
   }
}
