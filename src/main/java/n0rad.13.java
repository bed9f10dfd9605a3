import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.sound.SoundFile;

/**
 * Processing sketch that holds the game state and steps the screens; level assets are built by a
 * worker thread and then finished on the draw thread, one stage per frame.
 */
public class n0rad extends PApplet {

  // Screen states
  enum GameScreen {
    STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS, ATTRIBUTIONS, VICTORY, LANGUAGE
  }

  interface DialogCallback {
    void onYes();

    void onNo();

    void onOutsideTap();
  }

  GameScreen currentScreen = GameScreen.STARTUP;
  int level = 0;
  boolean attractActive = false;
  PImage level6ObsidianTexture;
  PImage level8EclipseSky;
  PImage level8BasaltTexture;
  /**
   * Volatile because loadLevelWorker runs on a separate thread while the draw thread polls these
   * flags each frame.
   */
  volatile boolean levelLoadReady = false;
  volatile RuntimeException levelLoadFailure = null;
  /**
   * Index of the next advanceLevelLoading stage: 0 to 9 load assets, and any higher value switches
   * to GAME.
   */
  int levelGraphicsStage = 0;
  boolean bossPreviewActive = false;
  Level bossPreviewLevel;
  String dialogText = "";
  Boolean firstLoop = true;
  Boolean gameInProgress = false;
  Boolean waveAttack = false;
  int bulletCooldownTimer;

  Level[] levels, waveAttackLevels;
  Level lvl;

  Block[][] blocks; // Terrain blocks with their corner heights
  UAP[] UAPs;
  ArrayList<uapBullet> uapBullets = new ArrayList<uapBullet>();
  ArrayList<Bullet> bullets = new ArrayList<Bullet>();
  ArrayList<Airplane> airplanes = new ArrayList<Airplane>();
  Cloud[][] clouds;
  Skyhorse[] skyhorses;
  ReverseRaindrop[] reverseRain;
  PFont titleFont;

  PGraphics dialogBuffer;
  PImage[] textures = new PImage[4];
  PImage uapTexture = new PImage();
  PImage background = new PImage();
  PImage explosionTex = new PImage();
  PImage droneTex1 = new PImage();
  PImage droneTex2 = new PImage();
  PImage whiteTex;
  float loadingScreenAngle = PI * 0.75f;
  int loadingAnimal;

  PImage mothershipArmorTexture;

  PImage ringTex, coreTex, tex;

  PShape cow, chicken, sheep, pig, whale, frog; // Animals you can abduct

  SoundFile currentSong, sndMoo, sndBugawwwk, sndBaaah, sndOink, sndWhale, sndCroak, sndCrowdOhh, sndSplat;

  menuItem[] titleScreenMenuItems;
  final String[] waveEncounterNames = { "Swarm", "Raiders", "Rescue rush", "Supply break", "Siege" };
  final String[] waveEncounterHints = {
      "More ships, slower beams. Keep moving.",
      "Fast ships, fewer targets. Intercept early.",
      "Stronger beams. Protect the animals.",
      "Fewer enemies, extra supplies. Catch your breath.",
      "Heavy resistance. Use your freeze pickups.",
  };
  WaveMothership waveMothership;

  public void drawLevel8BasaltGround(Block b) {
    if (level8BasaltTexture == null) {
      createLevel8BasaltTexture();
    }

    // These offsets double as indices into blocks, as level8ExposedEdge shows. They also keep the
    // modulo results below non-negative, because Java's % of a negative number is negative.
    int worldX = b.x + lvl.gridWidth;
    int worldZ = b.z + lvl.gridDepth;
    float hs = lvl.cubeSize * 0.5f;
    // A falling block measures its corner offsets from originalY rather than the moving y.
    float baseY = b.fallingOrFell() ? b.originalY : b.y;
    float py1 = b.y1 - baseY;
    float py2 = b.y2 - baseY;
    float py3 = b.y3 - baseY;
    float py4 = b.y4 - baseY;
    // Y points down, so the largest corner offset is the lowest corner. Side faces hang one full
    // cube below it.
    float bottomY = max(max(py1, py2), max(py3, py4)) + lvl.cubeSize;

    // Top faces use a 16x16 tile grid in the upper band of the texture; side faces
    // use an 8-tile strip in the bottom band.
    float u = (worldX % 16) / 16.0f;
    float v = (worldZ % 16) / 16.0f;
    float du = 1.0f / 16.0f;
    float dv = 1.0f / 16.0f;
    // The constants treat the texture as 640 rows: rows 0 to 511 for tops and 512 to 639 for
    // sides. Half-row insets keep sampling off the seam. For example, with worldZ % 16 = 15 the
    // top face spans V 0.749 to 0.799, just short of sideV0 = 0.801.
    float topV0 = 0.5f / 640.0f;
    float topV1 = 511.0f / 640.0f;
    float sideV0 = 512.5f / 640.0f;
    float sideV1 = 639.5f / 640.0f;
    float sideU = (worldX % 8) / 8.0f;
    float sideW = (worldZ % 8) / 8.0f;
    float sideDu = 1.0f / 8.0f;
    float sideDw = 1.0f / 8.0f;

    pushStyle();
    noStroke();
    // NORMAL mode makes the UVs 0 to 1. pushStyle and popStyle keep this and noStroke from leaking
    // into later drawing.
    textureMode(NORMAL);
    beginShape(QUADS);
    texture(level8BasaltTexture);

    normal(0, -1, 0);
    vertex(-hs, py1, -hs, u, topV0 + v * topV1);
    vertex(hs, py2, -hs, u + du, topV0 + v * topV1);
    vertex(hs, py3, hs, u + du, topV0 + (v + dv) * topV1);
    vertex(-hs, py4, hs, u, topV0 + (v + dv) * topV1);

    // A side is emitted only where it can be seen, which avoids drawing faces shared with resting
    // neighbours.
    if (level8ExposedEdge(b, worldX, worldZ + 1)) {
      normal(0, 0, 1);
      vertex(-hs, py4, hs, sideU, sideV0);
      vertex(hs, py3, hs, sideU + sideDu, sideV0);
      vertex(hs, bottomY, hs, sideU + sideDu, sideV1);
      vertex(-hs, bottomY, hs, sideU, sideV1);
    }
    if (level8ExposedEdge(b, worldX, worldZ - 1)) {
      normal(0, 0, -1);
      vertex(hs, py2, -hs, sideU + sideDu, sideV0);
      vertex(-hs, py1, -hs, sideU, sideV0);
      vertex(-hs, bottomY, -hs, sideU, sideV1);
      vertex(hs, bottomY, -hs, sideU + sideDu, sideV1);
    }
    if (level8ExposedEdge(b, worldX - 1, worldZ)) {
      normal(-1, 0, 0);
      vertex(-hs, py1, -hs, sideW, sideV0);
      vertex(-hs, py4, hs, sideW + sideDw, sideV0);
      vertex(-hs, bottomY, hs, sideW + sideDw, sideV1);
      vertex(-hs, bottomY, -hs, sideW, sideV1);
    }
    if (level8ExposedEdge(b, worldX + 1, worldZ)) {
      normal(1, 0, 0);
      vertex(hs, py3, hs, sideW + sideDw, sideV0);
      vertex(hs, py2, -hs, sideW, sideV0);
      vertex(hs, bottomY, -hs, sideW, sideV1);
      vertex(hs, bottomY, hs, sideW + sideDw, sideV1);
    }

    // The underside is drawn only once a block starts falling, since that is when it becomes
    // visible.
    if (b.fallingOrFell()) {
      normal(0, 1, 0);
      vertex(-hs, bottomY, hs, sideU, sideV0);
      vertex(hs, bottomY, hs, sideU + sideDu, sideV0);
      vertex(hs, bottomY, -hs, sideU + sideDu, sideV1);
      vertex(-hs, bottomY, -hs, sideU, sideV1);
    }

    endShape();
    popStyle();
  }

  /**
   * A face counts as exposed when the block itself is falling, when the neighbour lies outside the
   * grid (so the border gets walls), or when the neighbour is falling. Each row's own length is
   * checked.
   */
  public boolean level8ExposedEdge(Block b, int checkX, int checkZ) {
    return b.fallingOrFell() || checkZ < 0 || checkZ >= blocks.length
        || checkX < 0 || checkX >= blocks[checkZ].length || blocks[checkZ][checkX].fallingOrFell();
  }

  /**
   * Runs via thread(). A RuntimeException is stored for the draw thread to report on its next
   * advanceLevelLoading call.
   */
  public void loadLevelWorker() {
    try {
      loadLevel();
    } catch (RuntimeException e) {
      levelLoadFailure = e;
    }
  }

  /**
   * Called every frame from loadingScreen. A recorded failure is checked before the ready flag, so
   * it wins.
   */
  public void advanceLevelLoading() {
    if (levelLoadFailure != null) {
      handleLevelLoadFailure(levelLoadFailure);
      return;
    }
    if (!levelLoadReady) {
      return;
    }

    try {
      // Post-increment: one stage per call, so the loading animation keeps drawing between stages.
      // On failure, levelGraphicsStage is already one past the failing case.
      switch (levelGraphicsStage++) {
      case 0:
        if (lvl.cows > 0) {
          PShape loadedCow = requireLevelShape("Cow.obj");
          PImage cowTexture = loadImage("cowtexture.png");
          if (cowTexture == null) {
            throw new IllegalStateException("Missing cowtexture.png");
          }
          // Style is disabled and the texture applied before the shape is published. The cow field
          // is set only after everything has succeeded.
          loadedCow.disableStyle();
          applyTextureRecursive(loadedCow, cowTexture);
          tex = cowTexture;
          cow = loadedCow;
        }
        break;
      case 1:
        if (lvl.chickens > 0) {
          chicken = requireLevelShape("chicken_-_rigged.obj");
        }
        break;
      case 2:
        if (lvl.sheep > 0) {
          sheep = requireLevelShape("sheep2.obj");
        }
        break;
      case 3:
        if (lvl.pigs > 0) {
          pig = requireLevelShape("pig.obj");
        }
        break;
      case 4:
        if (lvl.whales > 0) {
          whale = requireLevelShape("lowpoly_humpback_whale.obj");
        }
        break;
      case 5:
        if (lvl.frogs > 0) {
          frog = requireLevelShape("frog.obj");
        }
        break;
      case 6:
        if (lvl.drawBg) {
          background = loadImage(lvl.backgroundImage);
          if (background == null) {
            throw new IllegalStateException("Missing " + lvl.backgroundImage);
          }
          if (isMilkyWayLevel() && background.width > 2048) {
            // A height of 0 keeps the aspect ratio.
            background.resize(2048, 0);
          }
        }
        break;
      case 7:
        // These generated textures are cached across levels and built only once.
        if (isPigPatrolLevel() && level6ObsidianTexture == null) {
          createLevel6ObsidianTexture();
        }
        break;
      case 8:
        if (isPandemoniumLevel() && level8BasaltTexture == null) {
          createLevel8BasaltTexture();
        }
        break;
      case 9:
        if (isPandemoniumLevel() && level8EclipseSky == null) {
          createLevel8EclipseSky();
        }
        break;
      default:
        // Cleared so later frames do not run the stages again.
        levelLoadReady = false;
        currentScreen = GameScreen.GAME;
        break;
      }
    } catch (RuntimeException e) {
      handleLevelLoadFailure(e);
    }
  }

  public PShape requireLevelShape(String filename) {
    PShape result = loadShape(filename);
    if (result == null) {
      throw new IllegalStateException("Unable to load " + filename);
    }
    return result;
  }

  /**
   * In attract mode a failure only ends attract mode. Otherwise the session is torn down, the menu
   * returns to its no-game labels, and a retry dialog reloads the same level.
   */
  public void handleLevelLoadFailure(RuntimeException e) {
    System.err.println("Level " + level + " loading failed (graphics stage " + levelGraphicsStage + ")");
    e.printStackTrace();
    if (attractActive) {
      finishAttractMode();
      return;
    }
    levelLoadReady = false;
    levelLoadFailure = null;
    if (UAPs != null) {
      for (UAP ship : UAPs) {
        if (ship != null) {
          ship.dispose();
        }
      }
    }
    if (currentSong != null) {
      currentSong.stop();
      currentSong = null;
    }
    gameInProgress = false;
    titleScreenMenuItems[0].text = "PLAY";
    titleScreenMenuItems[1].text = "WAVE ATTACK";
    backToTitleScreen();

    dialogText = "Unable to load this level. Try again?";
    showDialogBox(new DialogCallback() {
      public void onYes() {
        loadLevelWithLoadingScreen();
      }

      public void onNo() {
      }

      public void onOutsideTap() {
      }
    });
  }

  /**
   * map() does not clamp. Past i = 50 the values extrapolate: at i = 80, cows maps to 0, and above
   * that counts go negative.
   */
  public Level createLevelX(int i) {
    Level newLvl = new Level();
    newLvl.noiseOctaves = 4;
    newLvl.noiseFalloff = 0.5f;
    newLvl.noiseScale = 0.02f;
    newLvl.cubeSize = 40;
    newLvl.cubeStyle = 1;
    newLvl.gridWidth = 108;
    newLvl.gridDepth = 108;
    newLvl.drawWidth = 32;
    newLvl.drawDepth = 32;
    newLvl.fallingBlocks = randomBetween(0, 2) == 1;
    newLvl.blockFallChance = randomBetween(7500, 10000);
    newLvl.terrainHeightMultiplier = randomBetween(100, 800);
    newLvl.terrainSubtractor = randomBetween(-125, -250);
    newLvl.showHealths = randomBetween(0, 3) == 1;
    newLvl.showAnimals = randomBetween(0, 3) == 1;
    newLvl.showAbductions = randomBetween(0, 3) == 1;
    newLvl.uaps = PApplet.parseInt(map(i, 0, 50, 10, 100));
    newLvl.cows = PApplet.parseInt(map(i, 0, 50, 16, 6));
    newLvl.chickens = PApplet.parseInt(map(i, 0, 50, 16, 6));
    newLvl.sheep = PApplet.parseInt(map(i, 0, 50, 16, 6));
    newLvl.healths = PApplet.parseInt(map(i, 0, 50, 4, 16));
    // The bonus follows the level field, not i: one extra freeze per 7 levels, so level 15 adds 2.
    newLvl.freezes = (randomBetween(0, 2) == 1 ? 1 : 0) + level / 7;
    newLvl.freezeTime = PApplet.parseInt(map(i, 0, 50, 14, 10));
    newLvl.healthsValue = PApplet.parseInt(map(i, 0, 50, 15, 6));
    newLvl.emptyBlocks = 0;
    newLvl.flatGround = false;
    newLvl.bulletSpeed = 300;
    newLvl.bulletDamage = PApplet.parseInt(map(i, 0, 50, 60, 95));
    newLvl.bulletDamageVariation = PApplet.parseInt(map(i, 0, 50, 20, 30));
    newLvl.minUapSpeed = map(i, 0, 50, 0.03f, 0.06f);
    newLvl.maxUapSpeed = map(i, 0, 50, 0.07f, 0.4f);
    newLvl.minTractorBeamPower = map(i, 0, 50, 0.5f, 1.0f);
    newLvl.maxTractorBeamPower = map(i, 0, 50, 0.7f, 2.5f);

    // UAP bullet and AI settings scale with i.
    newLvl.uapBulletDamage = PApplet.parseInt(map(i, 0, 50, 10, 15));
    newLvl.minUapBulletSpeed = map(i, 0, 50, 100, 150);
    newLvl.maxUapBulletSpeed = map(i, 0, 50, 120, 180);
    newLvl.uapDecisionCounterMin = PApplet.parseInt(map(i, 0, 50, 8, 3));
    newLvl.uapDecisionCounterMax = PApplet.parseInt(map(i, 0, 50, 12, 6));
    newLvl.uapOneInWhatChanceOfDecidingToFire = PApplet.parseInt(map(i, 0, 50, 12, 2));
    newLvl.uapOneInWhatChanceOfMissingShot = PApplet.parseInt(map(i, 0, 50, 3, 12));

    // UAP alarm box bounds
    newLvl.uapAlarmBoxBack = -500;
    newLvl.uapAlarmBoxLeft = -600;
    newLvl.uapAlarmBoxRight = 600;
    newLvl.uapAlarmBoxFront = 1200;
    newLvl.uapAlarmBoxTop = -200;
    newLvl.uapAlarmBoxBottom = 200;

    newLvl.bgColor = color(0, 0, 0);
    newLvl.drawBg = false;
    newLvl.backgroundImage = "";
    newLvl.songFile = "level8.mp3";

    // Randomly choose what lighting types to draw. Ensure that at least one is
    // selected.
    newLvl.lightingRegular = randomBetween(0, 2) == 0;
    newLvl.lightingAmbient = randomBetween(0, 2) == 0;
    // Each fallback reads the flags above it. This order is what guarantees at least one lighting
    // type.
    newLvl.lightingPointed = (randomBetween(0, 2) == 0) || (!newLvl.lightingRegular && !newLvl.lightingAmbient);
    newLvl.lightingDirectional = (randomBetween(0, 2) == 0);
    newLvl.lightingSpot = (randomBetween(0, 2) == 0)
        || (!newLvl.lightingRegular && !newLvl.lightingAmbient && !newLvl.lightingPointed && !newLvl.lightingDirectional);
    newLvl.ambientR = randomBetween(0, 256);
    newLvl.ambientG = randomBetween(0, 256);
    newLvl.ambientB = randomBetween(0, 256);
    newLvl.pointR = randomBetween(0, 256);
    newLvl.pointG = randomBetween(0, 256);
    newLvl.pointB = randomBetween(0, 256);
    newLvl.directionalR = randomBetween(0, 256);
    newLvl.directionalG = randomBetween(0, 256);
    newLvl.directionalB = randomBetween(0, 256);
    newLvl.heavingGround = false;

    // Added objects start from zero.
    newLvl.skyhorses = 0;
    newLvl.pigs = 0;
    newLvl.whales = 0;
    newLvl.frogs = 0;
    newLvl.airplanes = 0;
    newLvl.reverseRain = false;
    newLvl.clouds = false;
    newLvl.water = false;
    newLvl.waterWaveAmplitude = 1.5f;
    newLvl.waterWaveSpeed = 2;
    newLvl.waterLevel = 220;
    newLvl.stickToGround = false;

    // Combat tuning
    newLvl.altWeaponTempIncreasePerShot = 9;
    newLvl.oneInWhatChanceOfMisfiringRapidBullet = 3;
    newLvl.bossSpeed = 0.08f;
    newLvl.bossBulletSpeed = 120;
    newLvl.bossBulletDamage = 10;
    newLvl.bossMissileDamage = 12;
    newLvl.bossHealthLossPerHit = 12;
    newLvl.bossHealth = 300;
    newLvl.bossDecisionCounterMin = 2;
    newLvl.bossDecisionCounterMax = 7;
    newLvl.bossOneInWhatChanceOfDecidingToFire = 6;
    newLvl.bossOneInWhatChanceOfMissingShot = 3;
    newLvl.bossOneInWhatChanceOfSpecialAttack = 5;

    // Called after every default is set, so its adjustments are not overwritten.
    applyWaveEncounter(newLvl, i);

    return newLvl;
  }

  public void loadGraphicsBuffers() {
    dialogBuffer = createGraphics(width, height);
  }

  public void loadImages() {
    textures[0] = loadImage("texture1.jpg");
    textures[1] = loadImage("texture2.jpg");
    textures[2] = loadImage("texture3.jpg");
    textures[3] = loadImage("texture4.jpg");
    uapTexture = loadImage("uap-v2.png");
    mothershipArmorTexture = loadImage("mothership-armor-v1.png");
    ringTex = loadImage("ringTex-v2.png");
    coreTex = loadImage("coreTex-v2.png");
    explosionTex = loadImage("firey.jpg");
    droneTex1 = loadImage("dronetex1.jpg");
    droneTex2 = loadImage("dronetex2.jpg");
    // A 1x1 white image built in code rather than loaded from a file.
    whiteTex = createImage(1, 1, ARGB);
    whiteTex.loadPixels();
    whiteTex.pixels[0] = color(255);
    whiteTex.updatePixels();
  }

  public void loadLevelWithLoadingScreen() {
    // Release the previous world before a new one is generated.
    waveMothership = null;
    resetFreezeTimer();
    finishStatisticsAttempt(false);

    // Stop the old music.
    if (currentSong != null) {
      currentSong.stop();
      currentSong = null;
    }

    // Dispose the UAPs and drop their references.
    if (UAPs != null) {
      for (int i = 0; i < UAPs.length; i++) {
        if (UAPs[i] != null) {
          UAPs[i].dispose();
          UAPs[i] = null;
        }
      }
      UAPs = null;
    }

    clearBlockIndexes();
    if (blocks != null) {
      blocks = null;
    }
    if (clouds != null) {
      clouds = null;
    }
    if (skyhorses != null) {
      skyhorses = null;
    }
    if (reverseRain != null) {
      reverseRain = null;
    }

    airplanes.clear();
    bullets.clear();
    bulletCooldownTimer = 0;
    uapBullets.clear();

    // Drop references to the sound effects.
    if (sndMoo != null) {
      sndMoo = null;
    }
    if (sndBugawwwk != null) {
      sndBugawwwk = null;
    }
    if (sndBaaah != null) {
      sndBaaah = null;
    }
    if (sndCrowdOhh != null) {
      sndCrowdOhh = null;
    }
    if (sndSplat != null) {
      sndSplat = null;
    }
    if (sndOink != null) {
      sndOink = null;
    }
    if (sndWhale != null) {
      sndWhale = null;
    }
    if (sndCroak != null) {
      sndCroak = null;
    }

    // Drop the loaded animal shapes.
    if (cow != null) {
      cow = null;
    }
    if (chicken != null) {
      chicken = null;
    }
    if (sheep != null) {
      sheep = null;
    }
    if (pig != null) {
      pig = null;
    }
    if (whale != null) {
      whale = null;
    }
    if (frog != null) {
      frog = null;
    }
    // Hints collection of the old level's shapes, sounds and blocks before the new one is
    // generated.
    System.gc();

    currentScreen = GameScreen.LOADING;
    firstLoop = true;
    gameInProgress = true;
    if (waveAttack) {
      titleScreenMenuItems[0].text = "PLAY";
      titleScreenMenuItems[1].text = "BACK TO WAVE ATTACK";
    } else {
      titleScreenMenuItems[0].text = "BACK TO GAME";
      titleScreenMenuItems[1].text = "WAVE ATTACK";
    }
    updateCurrentLevelSettingsItem();
    // The boss preview applies only to level 14. Any other level cancels it.
    if (bossPreviewActive && level != 14) {
      bossPreviewActive = false;
    }
    // lvl must be chosen before the worker starts. The loading screen also reads
    // lvl.waveEncounter.
    lvl = bossPreviewActive ? bossPreviewLevel : (waveAttack ? waveAttackLevels[level] : levels[level]);

    // Later checks override earlier ones: whales beat pigs, and pigs beat cows. If none match, the
    // previous animal is kept.
    if (lvl.cows > 0) {
      loadingAnimal = randomBetween(0, 3);
    }
    if (lvl.pigs > 1) {
      loadingAnimal = 3;
    }
    if (lvl.whales > 0) {
      // Whale or frog.
      loadingAnimal = randomBetween(4, 6);
    }

    levelLoadReady = false;
    // Clearing a stale failure before starting the thread stops the next frame from reporting the
    // old error.
    levelLoadFailure = null;
    levelGraphicsStage = 0;
    thread("loadLevelWorker");
  }

  public void loadingScreen() {
    advanceLevelLoading();
    // The screen may have just changed to GAME or TITLE. Stop here so nothing loading-specific is
    // drawn over it.
    if (currentScreen != GameScreen.LOADING) {
      return;
    }
    background(0);
    translate(0, 150, 0);
    fill(255);
    textAlign(CENTER);
    textSize(32);
    textFont(titleFont);
    uiText("Loading...", 0, 0);
    if (waveAttack) {
      textSize(24);
      // waveEncounter indexes both arrays, so it must be 0 to 4.
      uiText(tr(waveEncounterNames[lvl.waveEncounter]), 0, 48);
      uiText(tr(waveEncounterHints[lvl.waveEncounter]), 0, 82);
    }
    lights();
    rotateY(loadingScreenAngle);

    switch (loadingAnimal) {
    case 0:
      drawCow(150);
      break;
    case 1:
      drawSheep(330);
      break;
    case 2:
      translate(0, 0, 150);
      drawChicken(1, 30);
      break;
    case 3:
      drawPig(12);
      break;
    case 4:
      translate(0, -100, 0);
      drawWhale(100);
      break;
    case 5:
      translate(0, -80, 150);
      drawFrog(1000);
      break;
    }
    loadingScreenAngle += 0.02f;
  }
}
