import java.util.ArrayList;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.data.JSONObject;
import processing.opengl.PJOGL;
import processing.sound.SoundFile;

public class n0rad extends PApplet {

  n0radTask N0radTask;

  class n0radTask implements n0radListener {

    @Override
    public void onBulletHitUserEvent() {
      // Bullet hits do nothing during the tutorial.
      if (tutorialActive()) return;
      playOwSound();
      triggerFlashRed();
      triggerShake();
      decreasePlayerHealth(lvl.uapBulletDamage);
      // Destruction happens only when health lands exactly on 0.
      if (health == 0) {
        startQuadcopterExplosion();
        endLevel(false, "Your vehicle was destroyed.");
      }
    }
  }

  enum GameScreen {
    STARTUP,
    TITLE,
    LOADING,
    GAME,
    LEVELSTATS,
    SETTINGS,
    HOWTOPLAY,
    POWERUPS,
    ACHIEVEMENTS,
    ATTRIBUTIONS,
    VICTORY,
    LANGUAGE
  }

  GameScreen currentScreen = GameScreen.STARTUP;
  int level = 0;
  String[] achievementNames = {"First Response", "Planet Protector", "Animal Advocate", "Sanctuary",
    "Nobody Left Behind", "Siege Breaker", "Holding the Line", "Unshakable"};
  String[] achievementDescriptions = {"Complete the first mission after training.",
    "Complete all eight campaign missions.", "Save 100 animals in successful missions or waves.",
    "Save 1,000 animals in successful missions or waves.",
    "Finish a mission or wave without losing an animal.",
    "Complete Wave 5.", "Complete Wave 10.", "Complete Wave 25."};
  int[] achievementTargets = {1, 8, 100, 1000, 1, 5, 10, 25};
  ArrayList<Integer> achievementNotifications = new ArrayList<Integer>();
  int achievementNotice = -1, achievementNoticeRemaining, achievementNoticeLastTick;
  JSONObject achievementProgress = new JSONObject();
  boolean achievementAttempt;
  int achievementStartingAnimals;

  // Autonomous title-screen attract mode.
  boolean attractActive = false, attractExitPending = false, attractFinished = false;
  int attractIdleSince = 0, attractStarted = 0, attractNextLevel = 0;
  int attractSavedLevel;
  boolean attractSavedWaveAttack;
  UAP attractTarget;
  float attractAimX, attractAimY, attractWantedAimX, attractWantedAimY;
  int attractLastPilotFrame, attractNextDecision, attractNextShot;
  int attractBurstRemaining, attractNextMove;
  boolean bossPreviewActive = false;
  String dialogText = "";

  //// 3D models ------------------------**
  PShape quadcopterShape;
  float propAngle = 0;
  float propSpinSpeed = 0.6f;

  // game state
  Boolean devMode = false;
  Boolean gameInProgress = false;
  Boolean uapsFrozen = false;
  Boolean paused = false;
  Boolean waveAttack = false;
  int preferredDisplay;
  int locXcorrected;
  int locZcorrected;
  int bulletCooldownTimer;
  PeasyCam cam;
  Level[] levels; // array to hold each level's data

  // graphics
  PFont gameFont;

  // keys
  Boolean upPressed = false;
  Boolean downPressed = false;
  Boolean leftPressed = false;
  Boolean rightPressed = false;
  Boolean firePressed = false;
  Boolean fire2Pressed = false;

  volatile boolean levelLoadReady = false;
  volatile RuntimeException levelLoadFailure = null;

  PImage background = new PImage();

  float vx, vz;

  float vxTarget, vzTarget;

  boolean vxStabilizing, vzStabilizing, vxMoving, vzMoving;

  JSONObject prefs;
  int resolutionWidth, resolutionHeight;
  Boolean musicOn;
  PShape core;
  SoundFile sndMenuAmbience;
  boolean startupBlackFramePresented = false;
  boolean startupAssetsReady = false;
  boolean epiloguePreviewPending = false;

  PGraphics titleScreen;
  PVector swipeStart, currentSwipe;
  boolean swiping = false;
  boolean aimSwiping = false;


  @Override
  public void settings() {
    PJOGL.setIcon(new String[] { "icon.png" });
    getSettings();
    // A width of 9999 selects fullscreen on preferredDisplay instead of a window.
    if (resolutionWidth != 9999) {
      size(resolutionWidth, resolutionHeight, P3D);
    } else {
      fullScreen(P3D, preferredDisplay);
    }
    pixelDensity(1);
    smooth(2);
  }


  @Override
  public void setup() {
    initializeAchievements();
    background(0);
    if (resolutionWidth != 9999) {
      surface.setResizable(true);
      surface.setSize(resolutionWidth, resolutionHeight);
      surface.setTitle("n0rad: Animal Defense");
      surface.setLocation(0, 0);
    }
    setupFullscreenToggle();
    frameRate(60);
    textureMode(NORMAL);
    colorMode(NORMAL, 255, 255, 255);
    blendMode(BLEND);
    imageMode(CENTER);
    
    // setup peasycam
    float fov = PI / 3.0f;
    // This is the distance at which a 60° field of view spans the full height. For example, height
    // 1080 gives 540 / tan(30°) ≈ 935.
    float cameraZ = (height / 2.0f) / tan(fov / 2.0f);
    cam = new PeasyCam(this, width/2.0f, height/2.0f, cameraZ, 0);
    cam.setMinimumDistance(0);
    cam.setMaximumDistance(2500);
    // The camera stays inactive so mouse drags do not move it.
    cam.setActive(false);
  }


  public void initializeGameAssets() {
    loadLocalization();
    createLevels();
    loadImages();
    loadShapes();
    loadSounds();
    loadFonts();
    loadShaders();
    loadGraphicsBuffers();
    setupUi();
    loadStartupAssets();
    N0radTask = new n0radTask();
  }

  @Override
  public void draw() {
    if (!startupAssetsReady) {
      // Present one pure black frame before loading the game assets.
      background(0);
      // The first frame only presents black. The blocking asset load runs on the next frame, after
      // the black screen is visible.
      if (!startupBlackFramePresented) {
        startupBlackFramePresented = true;
        return;
      }
      initializeGameAssets();
      startupAssetsReady = true;
      background(0);
      return;
    }
    refreshWindowLayout();
    updateFreezeTimer();
    updateAttractMode();
    beginShipAudioFrame();
    if (attractActive && currentScreen == GameScreen.GAME) runAttractPilot();
    translate(width/2, height/2);  // logic from Processing origin to center for rendering
    switch(currentScreen) {
    case STARTUP:
      startupScreen();
      break;
      
    case TITLE:
      titleScreen();
      break;

    case LOADING:
      loadingScreen();
      break;

    case GAME:
      game();
      break;

    // The stats screen is drawn by game() as well.
    case LEVELSTATS:
      game();
      break;

    case SETTINGS:
      settingsMenu();
      break;

    case HOWTOPLAY:
      howToPlay();
      break;

    case POWERUPS:
      powerupsMenu();
      break;

    case ACHIEVEMENTS:
      drawLocalAchievements();
      break;

    case ATTRIBUTIONS:
      attributions();
      break;

    case VICTORY:
      drawEpilogue();
      break;

    case LANGUAGE:
      languageMenu();
      break;
    }
    finishShipAudioFrame();
    updatePlayerStatistics();
    drawAchievementNotification();
  }

  public void shutdownGame() {
    // Ambience is only stopped when music is on.
    if (sndMenuAmbience != null && musicOn) sndMenuAmbience.stop();
    exit();
  }


  public void glamourShots() {
    background(0);  // scene of spinning quadcopter, for showcasing only!
    lights(); // For default lighting
    scale(5,5,5);
    translate(0, -200, -120);
    rotateY(PI);  // turn model to face front
    propAngle += propSpinSpeed;
    pushMatrix();
    rotateX(-vz * 0.15f);
    rotateZ(-vx * 0.15f);
    shape(quadcopterShape);
    drawPropAnimated(-200, 200, 0, 1);   // front-left
    drawPropAnimated(200, 200, 0, -1);   // front-right
    drawPropAnimated(-200, 200, 100, 1);  // back-left
    drawPropAnimated(200, 200, 100, -1);  // back-right
    popMatrix();
  }

  // ── Local achievement progress ─────────────────────────────────────────────

  public synchronized int achievementValue(int index) {
    int campaign = achievementProgress.getInt("campaign", 0);
    // Bit n of "campaign" marks campaign level n as cleared, so bit 1 is the first mission after
    // the training level 0, and 0x1fe covers levels 1 to 8.
    if (index == 0) return (campaign & 2) == 0 ? 0 : 1;
    if (index == 1) return Integer.bitCount(campaign & 0x1fe);
    if (index == 2 || index == 3) return (int) Math.min(achievementTargets[index], achievementProgress.getLong("animals", 0));
    if (index == 4) return achievementProgress.getBoolean("perfect", false) ? 1 : 0;
    return min(achievementTargets[index], achievementProgress.getInt("wave", 0));
  }

  public void queueAchievementUnlocks(int before, int after) {
    // Only bits that flip from 0 to 1 are queued. For example, before 0b101 and after 0b111 gives
    // 0b010, which queues index 1.
    int newlyEarned = after & ~before;
    for (int i = 0; i < achievementNames.length; i++) {
      if ((newlyEarned & (1 << i)) != 0) achievementNotifications.add(i);
    }
  }

  public void showLocalAchievements() {
    // Held keys are cleared so they do not carry into the menu.
    leftPressed = downPressed = upPressed = rightPressed = firePressed = fire2Pressed = false;
    currentScreen = GameScreen.ACHIEVEMENTS;
  }

  public boolean achievementsBackHovered() {
    // This hit box surrounds the BACK label drawn at 0.915 of the height.
    return mouseY >= height * 0.86f && mouseY <= height * 0.97f && mouseX >= width * 0.30f && mouseX <= width * 0.70f;
  }

  public void achievementsMenuHandler() {
    if (achievementsBackHovered()) backToTitleScreen();
  }

  public void drawLocalAchievements() {
    cam.beginHUD(); pushMatrix(); resetMatrix(); pushStyle();
    background(7, 14, 12);
    textFont(gameFont); textAlign(CENTER, CENTER);
    fill(210, 240, 218); textSize(height * 0.055f);
    uiText("ACHIEVEMENTS", width * 0.5f, height * 0.065f);
    fill(151, 174, 158); textSize(height * 0.026f);
    uiText(tr("{0} / {1} unlocked", Integer.bitCount(earnedAchievementMask()), 8), width * 0.5f, height * 0.125f);
    float bw = width * 0.445f, bh = height * 0.145f, gap = width * 0.025f;
    for (int i = 0; i < 8; i++) {
      // The cards form a grid of 2 columns by 4 rows.
      float x = width * 0.0425f + (i % 2) * (bw + gap), y = height * 0.19f + (i / 2) * height * 0.16f;
      int value = achievementValue(i), target = achievementTargets[i];
      boolean earned = value >= target;
      stroke(earned ? color(96, 171, 117) : color(48, 67, 55));
      fill(earned ? color(22, 49, 32) : color(16, 28, 22));
      rectMode(CORNER); rect(x, y, bw, bh, height * 0.012f);
      float pad = bw * 0.035f; textAlign(LEFT, CENTER);
      fill(earned ? color(184, 246, 180) : color(226, 232, 228)); textSize(height * 0.032f);
      uiText(g, achievementNames[i], x + pad, y + bh * 0.21f, bw - pad * 2);
      fill(170, 185, 175); textSize(height * 0.021f);
      uiText(g, achievementDescriptions[i], x + pad, y + bh * 0.47f, bw - pad * 2);
      textSize(height * 0.022f); fill(earned ? color(174, 236, 173) : color(160, 176, 165));
      uiText(g, earned ? tr("Unlocked") : tr("In progress"), x + pad, y + bh * 0.70f, bw * 0.58f);
      textAlign(RIGHT, CENTER);
      uiText(g, value + " / " + target, x + bw - pad, y + bh * 0.70f, bw * 0.32f);
      noStroke(); fill(42, 60, 48); rect(x + pad, y + bh * 0.86f, bw - 2 * pad, bh * 0.045f);
      fill(earned ? color(140, 221, 142) : color(76, 148, 113));
      // Values never exceed their targets, so the bar fills at most the track width.
      rect(x + pad, y + bh * 0.86f, (bw - 2 * pad) * value / target, bh * 0.045f);
    }
    textAlign(CENTER, CENTER); textSize(height * 0.035f); fill(194, 226, 199);
    if (achievementsBackHovered()) {
      fill(223 + randomBetween(-32, 32), 223 + randomBetween(-32, 32), 223 + randomBetween(-32, 32));
      uiText("BACK", width * 0.5f + randomBetween(-5, 5), height * 0.915f + randomBetween(-5, 5));
    } else uiText("BACK", width * 0.5f, height * 0.915f);
    popStyle(); popMatrix(); cam.endHUD();
  }

  public void drawAchievementNotification() {
    // The frame delta is clamped to 0–100 ms, so a long stall cannot use up the 3500 ms notice in
    // one frame. The tick is still updated on the loading and startup screens, so time spent there
    // is never counted.
    int now = millis(), elapsed = constrain(now - achievementNoticeLastTick, 0, 100);
    achievementNoticeLastTick = now;
    if (currentScreen == GameScreen.LOADING || currentScreen == GameScreen.STARTUP) return;
    // Notices are shown one at a time, in the order they were unlocked.
    if (achievementNotice < 0 && !achievementNotifications.isEmpty()) {
      achievementNotice = achievementNotifications.remove(0);
      achievementNoticeRemaining = 3500;
    }
    if (achievementNotice < 0) return;
    achievementNoticeRemaining -= elapsed;
    cam.beginHUD(); pushMatrix(); resetMatrix(); pushStyle();
    float w = min(width * 0.48f, height * 0.95f), h = height * 0.12f;
    float x = width - w - width * 0.025f, y = height * 0.025f;
    rectMode(CORNER); stroke(124, 215, 144); fill(15, 37, 23, 245);
    rect(x, y, w, h, height * 0.012f); textFont(gameFont); textAlign(LEFT, CENTER);
    fill(137, 204, 151); textSize(height * 0.023f);
    uiText(g, "Achievement unlocked", x + w * 0.045f, y + h * 0.30f, w * 0.91f);
    fill(233, 249, 226); textSize(height * 0.034f);
    uiText(g, achievementNames[achievementNotice], x + w * 0.045f, y + h * 0.67f, w * 0.91f);
    popStyle(); popMatrix(); cam.endHUD();
    if (achievementNoticeRemaining <= 0) achievementNotice = -1;
  }

  public synchronized void initializeAchievements() {
    achievementProgress = prefs != null && prefs.hasKey("achievements") ? prefs.getJSONObject("achievements") : new JSONObject();
  }

  public synchronized void beginAchievementAttempt() {
    achievementAttempt = !devMode && !attractActive && !bossPreviewActive && !epiloguePreviewPending;
    achievementStartingAnimals = animalCount();
  }

  public synchronized void finishAchievementAttempt(boolean success) {
    // Eligibility is checked again at the end because attract mode or a boss preview can start
    // after the attempt began. The flag is cleared first so one attempt is recorded at most once.
    boolean eligible = achievementAttempt && !devMode && !attractActive && !bossPreviewActive;
    achievementAttempt = false;
    if (!eligible || !success) return;
    int before = earnedAchievementMask();
    recordAchievementCompletion(waveAttack, level, animalCount(), achievementStartingAnimals);
    queueAchievementUnlocks(before, earnedAchievementMask());
    // Progress is only persisted when a prefs object exists. Otherwise it lasts for this run only.
    if (prefs != null) { prefs.setJSONObject("achievements", achievementProgress); saveSettings(prefs); }
  }

  public synchronized void recordAchievementCompletion(boolean wave, int levelIndex, int savedAnimals, int startingAnimals) {
    // Level 0 outside wave mode is training and counts toward nothing.
    if (!wave && levelIndex == 0) return;
    // The animal total saturates at 1000, the highest target, and a negative saved count adds
    // nothing.
    achievementProgress.setLong("animals", Math.min(1000L, achievementProgress.getLong("animals", 0)
      + Math.max(0, savedAnimals)));
    if (startingAnimals > 0 && savedAnimals == startingAnimals) achievementProgress.setBoolean("perfect", true);
    // Wave progress keeps the best wave reached, stored one-based. levelIndex 4 records wave 5,
    // which earns "Siege Breaker".
    if (wave) achievementProgress.setInt("wave", Math.max(achievementProgress.getInt("wave", 0), levelIndex + 1));
    else if (levelIndex >= 1 && levelIndex <= 8) {
      achievementProgress.setInt("campaign", achievementProgress.getInt("campaign", 0) | (1 << levelIndex));
    }
  }

  /**
   * Bit i of the mask matches achievementNames[i]. Each bit is derived from the stored progress,
   * so calling this before and after recording shows what was newly earned.
   */
  public synchronized int earnedAchievementMask() {
    int mask = 0, campaign = achievementProgress.getInt("campaign", 0);
    if ((campaign & 0b10) != 0) mask |= 1;
    if ((campaign & 0b111111110) == 0b111111110) mask |= 2;
    if (achievementProgress.getLong("animals", 0) >= 100) mask |= 4;
    if (achievementProgress.getLong("animals", 0) >= 1000) mask |= 8;
    if (achievementProgress.getBoolean("perfect", false)) mask |= 16;
    int wave = achievementProgress.getInt("wave", 0);
    if (wave >= 5) mask |= 32; if (wave >= 10) mask |= 64; if (wave >= 25) mask |= 128;
    return mask;
  }

  // Draws a soft cloud band as two alpha-faded quad strips (upper and lower half).
  public void drawLateCloud(float cx, float cy, float width, float height, int seed, int color, float alpha) {
    for (int pass = 0; pass < 2; pass++) {
      beginShape(QUAD_STRIP);
      for (int j = 0; j <= 64; j++) {
        float along = j / 64.0f; float arch = pow(max(0, sin(along * PI)), 0.7f);
        float puff = 0.65f + 0.22f * sin(along * 19 + seed) + 0.13f * sin(along * 43 + seed * 3);
        // Positions are fractions of the sketch size. The parameters shadow the fields, hence
        // this.width and this.height.
        float x = (cx + (along - 0.5f) * width) * this.width;
        float top = cy - arch * height * puff, middle = cy - arch * height * 0.22f;
        float base = cy + arch * height * 0.17f;
        // Pass 0 fades from clear at the top to opaque at the middle, and pass 1 from opaque at
        // the middle to clear at the base. arch is 0 at both ends, so the band's edges vanish.
        fill(color, pass == 0 ? 0 : alpha * arch); vertex(x, (pass == 0 ? top : middle) * this.height);
        fill(color, pass == 0 ? alpha * arch : 0); vertex(x, (pass == 0 ? middle : base) * this.height);
      }
      endShape();
    }
  }

  // Draws a flat box centred at the origin whose faces fade from a haze colour.
  public void drawFractureStone(float size, float splitWidth, float reveal, int seed) {
    float h = size * 0.5f, t = splitWidth * 0.5f;
    int night = 0xff39282e;
    // At reveal 0 every face is the night colour. Higher reveal blends each face toward its own
    // tint.
    int leftTop = lerpColor(night, 0xff80736c, reveal * (0.55f + duskHash(seed, 21) * 0.25f));
    int seam = lerpColor(night, 0xff25222a, reveal);
    int rightTop = lerpColor(night, 0xff946446, reveal * 0.7f);
    noStroke();
    beginShape(QUADS);
    fill(seam); vertex(-h,-t,-h); vertex(h,-t,-h); vertex(h,t,-h); vertex(-h,t,-h);
    vertex(-h,-t,-h); vertex(-h,-t,h); vertex(-h,t,h); vertex(-h,t,-h);
    fill(rightTop); vertex(-h,t,-h); vertex(h,t,-h); vertex(h,t,h); vertex(-h,t,h);
    vertex(h,-t,-h); vertex(h,-t,h); vertex(h,t,h); vertex(h,t,-h);
    fill(leftTop); vertex(-h,-t,-h); vertex(h,-t,-h); vertex(h,-t,h); vertex(-h,-t,h);
    fill(lerpColor(seam, leftTop, 0.55f)); vertex(-h,-t,h); vertex(h,-t,h); vertex(h,t,h); vertex(-h,t,h);
    endShape();
  }

  // Starts attract mode after idling on the title screen and ends it on
  // timeout, when it finished, or when an exit is pending.
  public void updateAttractMode() {
    if (attractActive) {
      if (currentScreen == GameScreen.LOADING) {
        // While loading, attract mode is not ended until the background load has finished or
        // failed. Queued exits wait for that point.
        if (attractExitPending && (levelLoadReady || levelLoadFailure != null)) finishAttractMode();
        return;
      }
      // attractStarted of 0 means the 45 s timeout is not running yet.
      if (attractExitPending || attractFinished || (attractStarted != 0 && millis() - attractStarted >= 45000)) finishAttractMode();
      return;
    }
    // The idle clock restarts on any input, dialog, focus loss or other screen. Attract mode
    // starts only after 20 s of undisturbed title screen.
    if (currentScreen != GameScreen.TITLE || gameInProgress || !dialogText.equals("") || !focused || keyPressed || mousePressed) {
      attractIdleSince = millis();
    } else if (millis() - attractIdleSince >= 20000) {
      attractSavedLevel = level; attractSavedWaveAttack = waveAttack; attractActive = true; attractFinished = false; attractExitPending = false;
      // Attract runs cycle through the first min(3, levels.length) levels. The player's level and
      // wave mode are saved so they can be restored afterwards.
      attractStarted = 0; level = attractNextLevel; attractNextLevel = (attractNextLevel + 1) % min(3, levels.length);
      waveAttack = false; resetAttractControls();
      if (sndMenuAmbience != null) sndMenuAmbience.stop(); noCursor(); camera();
      loadLevelWithLoadingScreen();
    }
  }

  public boolean attractInput() {
    attractIdleSince = millis();
    if (!attractActive) return false;
    // Returns true when the input was used to end attract mode. During loading the exit is only
    // marked pending.
    attractExitPending = true; if (currentScreen != GameScreen.LOADING) finishAttractMode(); return true;
  }

  public void resetAttractControls() {
    // Every input, aim and motion value is zeroed so the autopilot and the next real game both
    // start from rest.
    attractTarget = null; attractWantedAimY = attractWantedAimX = attractAimY = attractAimX = 0;
    attractBurstRemaining = attractNextShot = attractNextDecision = attractLastPilotFrame = attractNextMove = 0;
    firePressed = fire2Pressed = upPressed = downPressed = leftPressed = rightPressed = false;
    aimSwiping = swiping = false; swipeStart = null; currentSwipe = null;
    vzTarget = vxTarget = 0;
    vx = vz = 0; vxMoving = vzMoving = vxStabilizing = vzStabilizing = false;
    paused = uapsFrozen = false; bulletCooldownTimer = locXcorrected = locZcorrected = 0;
  }
}
