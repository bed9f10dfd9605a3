import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

public class n0rad extends PApplet {

  enum GameScreen {
    STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS, ATTRIBUTIONS, VICTORY,
    LANGUAGE
  }

  GameScreen currentScreen = GameScreen.STARTUP;

  // Manages which level is active
  int level = 0;

  boolean attractActive = false;

  // To activate dialogText in pre/post level dialog screen
  String dialogText = "";

  // Using this to indicate level passed / level failed
  Boolean levelPassed = false;
  Boolean levelFailed = false;
  Boolean firstLoop = true;

  Boolean paused = false;
  Boolean waveAttack = false;

  PVector player;
  int locX;
  int locZ;
  int health = 100;
  int healthReceivedIndicatorTimer;
  int freezeReceivedIndicatorTimer;
  float droneZtranslate;
  long levelStatsDisplayTime;

  // 3D camera controller for game scene
  PeasyCam cam;

  // Container for Level objects
  Level[] levels;

  Level lvl;

  // Map elements of the current level
  Block[][] blocks;

  UAP[] UAPs;

  PFont gameFont;

  // Directional and fire input state
  Boolean upPressed = false;
  Boolean downPressed = false;
  Boolean leftPressed = false;
  Boolean rightPressed = false;
  Boolean firePressed = false;
  Boolean fire2Pressed = false;

  PImage background = new PImage();

  // Using to cycle loading screen animals
  int loadingAnimal;

  // Invert tilt option
  Boolean invertTilt;
  float lookSensitivity;

  PVector swipeStart;
  PVector currentSwipe;
  boolean swiping = false;
  boolean aimSwiping = false;
  long touchTime;
  long lastTouchTime;
  int doubleTapThreshold = 400;
  int aimAreaX;
  float pitch;
  float yaw;

  int tutorialShotFeedbackRemaining;
  Bullet tutorialPracticeBullet;
  int tutorialStep = 0;
  int tutorialDirections = 0;
  int tutorialReadRemaining;
  int tutorialLastTick;
  boolean tutorialShot = false;
  boolean tutorialLookSample = false;
  boolean tutorialHealthCollected = false;
  boolean tutorialFreezeCollected = false;
  boolean tutorialShipReached = false;
  int tutorialMapTravel = 0;
  float tutorialLookMinX;
  float tutorialLookMaxX;
  float tutorialLookMinY;
  float tutorialLookMaxY;

  // Screen flash
  Boolean flashScreen = false;
  Boolean flashScreenRed = false;
  int flashStartTime;
  int flashDuration = 100; // Duration in milliseconds

  // Screen shake
  Boolean shakeScreen = false;
  int shakeStartTime;
  int shakeDuration = 100; // Duration in milliseconds
  float shakeIntensity = 0.02f; // Intensity of the shake effect
  float originalRotX, originalRotY, originalRotZ; // Rotations recorded when the shake starts
  float[] originalLookAt;

  // Toggle on / off all lighting effects
  Boolean lightingEffects = true;

  float slX, slY, slZ;
  float slLightingAngle = 0.0f;
  float slRadius = 50;
  float slSpeed = 0.025f;

  float bgSine = 0.0f;

  int spazR = 0;
  int spazG = 0;
  int spazB = 0;

  int spazRspeed = 10;
  int spazGspeed = 25;
  int spazBspeed = 50;

  public void touchMoved() {
    if (currentScreen == GameScreen.VICTORY)
      return;

    // Touches right of aimAreaX aim the camera. Touches to the left steer by swipe.
    if (mouseX > aimAreaX) {
      if (aimSwiping && tutorialCanLook()) {
        float deltaX = mouseX - swipeStart.x;
        // Swipe points keep the screen y in the z component, so the vertical delta reads z.
        float deltaY = mouseY - swipeStart.z;
        if (!invertTilt) {
          deltaY = -deltaY;
        }
        pitch += radians(-deltaY * lookSensitivity);
        yaw += radians(-deltaX * lookSensitivity);
        cam.rotateY(radians(-deltaX * lookSensitivity));
        cam.rotateX(radians(-deltaY * lookSensitivity));
        tutorialLookedAt(yaw, pitch);
        // Restarting the swipe from the current point makes each event rotate by only the movement
        // since the last event, not the total since the touch began.
        swipeStart = new PVector(mouseX, 0, mouseY);
      }
    } else if (swipeStart != null) {
      currentSwipe = new PVector(mouseX - swipeStart.x, 0, mouseY - swipeStart.z);
    }
  }

  public void touchEnded() {
    if (currentScreen == GameScreen.VICTORY) {
      epilogueClick();
      return;
    }

    if (dialogText != "") {
      dialogHandler();
    } else {
      switch (currentScreen) {
      case TITLE:
        titleScreenMenuHandler();
        break;

      case LOADING:
        switch (loadingAnimal) {
        case 0:
          playMooSound();
          changeLoadingAnimal();
          break;
        case 1:
          playBaaahSound();
          changeLoadingAnimal();
          break;
        case 2:
          playBugawwwkSound();
          changeLoadingAnimal();
          break;
        case 3:
          playOinkSound();
          changeLoadingAnimal();
          break;
        }
        break;

      case GAME:
        swipeStart = null;
        currentSwipe = null;
        swiping = false;
        aimSwiping = false;
        if (levelFailed) {
          // Retry the failed level
          loadLevelWithLoadingScreen();
        } else {
          // Double tap fires
          if (lastTouchTime > touchTime - doubleTapThreshold)
            fire();
        }
        break;

      case LEVELSTATS:

        // Both sides are whole seconds, so taps are ignored until more than 3 seconds have passed,
        // e.g. shown at second 100, a tap is accepted from second 104.
        if (System.currentTimeMillis() / 1000 > levelStatsDisplayTime + 3) {
          // Only the last level outside wave attack ends the game. Wave attack always loads
          // another level.
          if (waveAttack == false && level == levels.length - 1) {
            firstLoop = true;
            showCongratulationsAndThanksScreen();
          } else {
            loadNextLevel();
          }
        }
        break;

      case SETTINGS:
        settingsMenuHandler();
        break;

      case HOWTOPLAY:
        backToTitleScreen();
        break;

      case POWERUPS:
        powerupsMenuHandler();
        break;

      case ATTRIBUTIONS:
        backToTitleScreen();
        break;

      case LANGUAGE:
        languageMenuHandler();
        break;

      default:
        break;
      }
    }
  }

  public boolean tutorialActive() {
    // The tutorial runs only on level 0, outside wave attack and attract mode.
    return level == 0 && !waveAttack && !attractActive;
  }

  public boolean tutorialReading() {
    // Even steps 0 to 12 show a message and wait. Odd steps 1 to 11 wait for a task. Step 13 and
    // later are normal play.
    return tutorialActive() && (tutorialStep == 0 || tutorialStep == 2 || tutorialStep == 4 || tutorialStep == 6 || tutorialStep == 8 || tutorialStep == 10 || tutorialStep == 12);
  }

  public boolean tutorialCanMove() {
    return !tutorialActive() || (!tutorialReading() && tutorialStep >= 1);
  }

  public boolean tutorialCanLook() {
    return !tutorialActive() || (!paused && !tutorialReading() && tutorialStep >= 3);
  }

  public boolean tutorialCanFire() {
    // Step 5 allows one practice shot. Firing opens up fully only from step 13.
    return !tutorialActive() || (!tutorialReading() && ((tutorialStep == 5 && !tutorialShot) || tutorialStep >= 13));
  }

  public void resetTutorial() {
    tutorialStep = 0;
    tutorialDirections = 0;
    tutorialShot = false;
    tutorialShipReached = false;
    tutorialMapTravel = 0;
    tutorialPracticeBullet = null;
    tutorialShotFeedbackRemaining = 600;
    tutorialFreezeCollected = tutorialHealthCollected = tutorialLookSample = false;
    tutorialReadRemaining = 4000;
    tutorialLastTick = millis();
    clearTutorialInput();
  }

  public void clearTutorialInput() {
    leftPressed = rightPressed = downPressed = upPressed = fire2Pressed = firePressed = false;
    swipeStart = null;
    currentSwipe = null;
    swiping = aimSwiping = false;
    touchTime = lastTouchTime = 0;
  }

  public void tutorialInstruction(int step) {
    if (step == 6) {
      // Health is lowered by exactly lvl.healthsValue, which leaves room for the pickup placed
      // next.
      health = 100 - lvl.healthsValue;
      triggerFlashRed();
      placeTutorialPickup(false);
    }
    tutorialStep = step;
    tutorialReadRemaining = 4000;
    // Input is cleared so keys or swipes held during one step don't carry into the next.
    clearTutorialInput();
  }

  public boolean continueTutorial() {
    // Only reading steps advance here. A false return means the input was not used to continue.
    if (currentScreen != GameScreen.GAME || firstLoop || paused || !tutorialReading()) return false;
    tutorialStep++;
    clearTutorialInput();
    return true;
  }

  public void updateTutorial() {
    int now = millis();
    // The tick is taken before the early return, so time spent paused or on another screen is
    // never charged to the reading timer. max(0, ...) keeps a backwards clock from adding time.
    int elapsed = max(0, now - tutorialLastTick);
    tutorialLastTick = now;
    if (!tutorialActive() || paused || currentScreen != GameScreen.GAME) return;

    if (tutorialReading()) {
      tutorialReadRemaining -= elapsed;
      if (tutorialReadRemaining <= 0) continueTutorial();
    } else if (tutorialStep == 1 && Integer.bitCount(tutorialDirections) >= 2) {
      tutorialInstruction(2);
    } else if (tutorialStep == 3 && tutorialLookComplete()) {
      tutorialInstruction(4);
    } else if (tutorialStep == 5 && tutorialShot) {
      tutorialShotFeedbackRemaining = max(0, tutorialShotFeedbackRemaining - elapsed);
      // The step waits until both the practice bullet has finished and the 600 ms of feedback has
      // run out.
      if (tutorialPracticeBullet != null && tutorialPracticeBullet.done && tutorialShotFeedbackRemaining == 0) tutorialInstruction(6);
    } else if (tutorialStep == 7 && tutorialHealthCollected) {
      // The freeze cube is placed before step 8 so it is already on the map when its message
      // shows.
      placeTutorialPickup(true);
      tutorialInstruction(8);
    } else if (tutorialStep == 9 && tutorialFreezeCollected) {
      tutorialInstruction(10);
    } else if (tutorialStep == 11 && tutorialShipReached) {
      tutorialInstruction(12);
    }
  }

  public boolean tutorialCanCollectHealth() { return !tutorialActive() || tutorialStep == 7; }
  public boolean tutorialCanCollectFreeze() { return !tutorialActive() || tutorialStep == 9; }

  // Places a single pickup on the free block whose distance from the player is closest to 24 blocks
  public void placeTutorialPickup(boolean freeze) {
    Block best = null; float bestScore = Float.MAX_VALUE;
    for (int z = lvl.drawDepth; z < blocks.length - lvl.drawDepth; z++) {
      for (int x = lvl.drawWidth; x < blocks[z].length - lvl.drawWidth; x++) {
        Block b = blocks[z][x];
        // The old pickup of this kind is removed from every interior block before any block is
        // skipped, so at most one is left. If no block qualifies, none is placed.
        if (freeze) b.hasFreeze = false; else b.hasHealth = false;
        if (b.textureIndex == -1 || b.fallingOrFell() || b.hasAnimal() || b.hasHealth || b.hasFreeze) continue;
        // Player depth in blocks includes the drone's z offset converted from world units.
        float dx = x - locX; float dz = z - (locZ + droneZtranslate / lvl.cubeSize);
        // Blocks within 16 blocks on either axis (a square, not a circle) are never chosen.
        if (max(abs(dx), abs(dz)) <= 16) continue;
        // Distance is measured in blocks, e.g. dx 20 and dz 15 give distance 25 and score 1.
        float score = abs(sqrt(dx*dx+dz*dz)-24);
        if (score < bestScore) { bestScore = score; best = b; }
      }
    }
    if (best != null) if (freeze) best.hasFreeze = true; else best.hasHealth = true;
    // Block indexes are rebuilt because pickup flags changed.
    buildBlockIndexes();
  }

  public void tutorialMoved(int dx, int dz) {
    if (!tutorialActive() || paused || currentScreen != GameScreen.GAME) return;
    if (tutorialStep == 11) {
      tutorialMapTravel += abs(dx) + abs(dz);
      // The player must first travel 8 blocks in total, counted as |dx|+|dz|, before ships are
      // checked.
      if (tutorialMapTravel < 8) return;
      for (UAP ship : UAPs) {
        if (!ship.hasDispatched || ship.isBlowedUp || ship.isBlowingUp || ship.isBlowingUp2) continue;
        float oldX = (ship.loc.x-player.x)/lvl.cubeSize, oldZ = (ship.loc.z-player.z)/lvl.cubeSize;
        float newX = oldX-dx, newZ = oldZ-dz;
        float before = oldX*oldX+oldZ*oldZ, after = newX*newX+newZ*newZ;
        // A ship counts as reached only when this move brings it closer and within 12 blocks (144
        // = 12²). Only dispatched ships that are not exploding count.
        if (after < before && after <= 144) tutorialShipReached = true;
      }
      return;
    }
    if (tutorialStep != 1) return;
    // One bit per direction tried
    if (dx < 0) tutorialDirections |= 1;
    if (dx > 0) tutorialDirections |= 2;
    if (dz < 0) tutorialDirections |= 4;
    if (dz > 0) tutorialDirections |= 8;
  }

  public void tutorialLookedAt(float horizontal, float vertical) {
    if (!tutorialActive() || tutorialStep != 3 || paused || currentScreen != GameScreen.GAME) return;
    if (!tutorialLookSample) {
      // The first sample starts the range at the current angles.
      tutorialLookMinX = tutorialLookMaxX = horizontal;
      tutorialLookMinY = tutorialLookMaxY = vertical;
      tutorialLookSample = true;
    }
    tutorialLookMinX = min(tutorialLookMinX, horizontal);
    tutorialLookMaxX = max(tutorialLookMaxX, horizontal);
    tutorialLookMinY = min(tutorialLookMinY, vertical);
    tutorialLookMaxY = max(tutorialLookMaxY, vertical);
  }

  public boolean tutorialLookComplete() {
    // Both the horizontal and the vertical span must reach 4 degrees.
    return tutorialLookSample && tutorialLookMaxX - tutorialLookMinX >= radians(4) && tutorialLookMaxY - tutorialLookMinY >= radians(4);
  }

  public void drawTutorial() {
    if (!tutorialActive() || currentScreen != GameScreen.GAME || levelPassed) return;
    String title; String line1; String line2;
    // Each reading step shares its text with the task step that follows it.
    if (tutorialStep <= 1) {
      title = "Tutorial: movement"; line1 = "Use WASD or the arrow keys to move in at least two directions.";
      line2 = tr("Directions tried: {0}/2. Enemy damage is disabled in this tutorial.", min(2, Integer.bitCount(tutorialDirections)));
    } else if (tutorialStep <= 3) {
      title = "Nice flying! Now look around."; line1 = "Move the mouse to look around."; line2 = "Look left or right, then up or down to continue.";
    } else if (tutorialStep <= 5) {
      title = tutorialShot ? "Good shot!" : "Great! Now try firing."; line1 = "Press Space or Ctrl, or click the left mouse button to fire.";
      line2 = "Fire a practice shot. You'll fight the spaceships later.";
    } else if (tutorialStep == 6 || tutorialStep == 7) {
      title = "Good shot! Now repair your vehicle."; line1 = "We lowered your health for practice. Find the solid blue dot on the upper-right automap."; line2 = "Travel to it and collect the health cube to restore your health.";
    } else if (tutorialStep == 8 || tutorialStep == 9) {
      title = "Health restored! Try a time-stop cube."; line1 = "Find the blinking blue dot on the automap and travel to it."; line2 = "Collect its cube to stop all spaceships and their beams for 30 seconds.";
    } else if (tutorialStep == 10) {
      title = "Time stopped! Next, find a spaceship."; line1 = "Move toward a spaceship you can see, even while it is frozen."; line2 = "Ships appear as red dots on the automap ONLY while beaming up animals.";
    } else if (tutorialStep == 11) {
      title = "Find a spaceship"; line1 = "Move close to any visible spaceship, even if it has no red dot."; line2 = "Ships appear as red dots on the automap ONLY while beaming up animals.";
    } else {
      title = tutorialStep == 12 ? "Spaceship found! Destroy all five spaceships." : "Destroy all five spaceships";
      line1 = "Line up each spaceship with the crosshair, then fire.";
      line2 = "Look for ships on screen. Automap red dots appear only while they beam up animals.";
    }
    // HUD mode draws the panel in screen coordinates, not affected by the 3D camera.
    cam.beginHUD(); pushStyle(); rectMode(CORNER); noStroke();
    fill(0, 220); rect(width*.04f, height*.68f, width*.92f, height*.22f, 12);
    textFont(gameFont); textAlign(CENTER, CENTER);
    textSize(min(30, height*.033f)); fill(130, 230, 255);
    uiText(g, title, width/2, height*.715f, width*.86f);
    fill(255); textSize(min(24, height*.027f));
    uiText(g, line1, width/2, height*.765f, width*.86f);
    uiText(g, line2, width/2, height*.810f, width*.86f);
    if (tutorialReading()) uiText(g, "Press a key or click to continue", width/2, height*.860f, width*.86f);
    popStyle(); cam.endHUD();
  }

  public void screenEffects() {

    if (flashScreen == true) {
      // Both flashes share flashStartTime, so starting one restarts the other's timer.
      if (millis() - flashStartTime < flashDuration) {
        // Draw a full-screen white rectangle with 100 transparency
        fill(255, 100);
        // The rectangle is twice the screen size, starting at minus width and minus height.
        rect(-width, -height, width * 2, height * 2);
      } else {
        flashScreen = false;
      }
    }

    if (flashScreenRed == true) {
      if (millis() - flashStartTime < flashDuration) {
        // Draw a full-screen red rectangle with 100 transparency
        fill(255, 0, 0, 100);
        rect(-width, -height, width * 2, height * 2);
      } else {
        flashScreenRed = false;
      }
    }

    if (shakeScreen == true) {
      if (millis() - shakeStartTime < shakeDuration) {

        float offsetX = random(-shakeIntensity, shakeIntensity);
        float offsetY = random(-shakeIntensity, shakeIntensity);
        float offsetZ = random(-shakeIntensity, shakeIntensity);
        // Each frame during the shake replaces the camera rotation with a small random one.
        cam.setRotations(offsetX, offsetY, offsetZ);
      } else {
        shakeScreen = false;
        // Rotation is set back to zero and pitch and yaw are cleared to match it.
        cam.setRotations(0, 0, 0);
        pitch = yaw = 0;

      }
    }

    // Simple indicator for health / Freeze cube received
    if (healthReceivedIndicatorTimer > 0) {
      healthReceivedIndicatorTimer--;
      // The colour alternates every frame, which makes the tint flicker.
      if (healthReceivedIndicatorTimer % 2 == 0) {
        fill(0, 0, 255, 20); // Blue health
      } else {
        fill(255, 255, 0, 20); // Yellow health
      }
      rect(-width, -height, width * 2, height * 2);
    }

    if (freezeReceivedIndicatorTimer > 0) {
      freezeReceivedIndicatorTimer--;
      if (freezeReceivedIndicatorTimer % 2 == 0) {
        fill(0, 0, 255, 20); // Blue freeze
      } else {
        fill(255, 255, 255, 20); // White freeze
      }
      rect(-width, -height, width * 2, height * 2);
    }

    textScroller();
    
    spazR += spazRspeed;
    spazG += spazGspeed;
    spazB += spazBspeed;
    
    // A single subtraction keeps the values in 0 to 255 because every speed is below 256, e.g. 250
    // + 10 = 260 becomes 4.
    if (spazR > 255) spazR = spazR - 256;
    if (spazG > 255) spazG = spazG - 256;
    if (spazB > 255) spazB = spazB - 256;
  }

  public void drawBackground1() {
    // The background is drawn without depth testing, then depth testing is turned back on for the
    // scene.
    hint(DISABLE_DEPTH_TEST);
    image(background, 0, 0, width, height);
    hint(ENABLE_DEPTH_TEST);
  }

  public void drawBackground2() {
    hint(DISABLE_DEPTH_TEST);
    pushMatrix();

    // The sway stops while paused.
    if (!paused)
      bgSine += 0.05f;

    // Gently sway the background
    float offsetX = sin(bgSine) * 50;
    float offsetY = cos(bgSine * 0.8f) * 50;

    translate(0 + offsetX, 0 + offsetY, 0);


    image(background, 0, 0, width, height);

    // Restore the original transformation matrix
    popMatrix();
    hint(ENABLE_DEPTH_TEST);
  }

  public void triggerFlash() {
    flashScreen = true;
    flashStartTime = millis(); // Record the start time of the flash effect
  }

  public void triggerFlashRed() {
    flashScreenRed = true;
    flashStartTime = millis(); // Record the start time of the flash effect
  }

  public void triggerShake() {
    shakeScreen = true;
    originalLookAt = cam.getLookAt(); // Record the position of the LookAt
    float[] rot = cam.getRotations();
    originalRotX = rot[0]; // Record the original rotationX
    originalRotY = rot[1]; // Record the original rotationY
    originalRotZ = rot[2];
    shakeStartTime = millis(); // Record the start time of the shake effect
  }

  public void lighting() {
    // Variety of lighting options per level
    if (lvl.lightingRegular == true) {

      // lights() does not depend on lightingEffects.
      lights();
    }

    if (lightingEffects && lvl.lightingAmbient == true) {
      ambientLight(lvl.ambientR, lvl.ambientG, lvl.ambientB);
    }

    if (lightingEffects && lvl.lightingPointed == true) {
      pointLight(lvl.pointR, lvl.pointG, lvl.pointB, 200, 300, 0);
    }

    if (lightingEffects && lvl.lightingDirectional == true) {
      directionalLight(lvl.directionalR, lvl.directionalG, lvl.directionalB, 1, 0, 0);
    }
    // Highland levels use their own spotlight instead of the circling one.
    if (lightingEffects && lvl.lightingSpot == true && isHighlandLevel()) {
      highlandSpotlight();
    } else if (lightingEffects && lvl.lightingSpot == true) {

      // Spotlight circling above the scene

      slX = slRadius * cos(slLightingAngle);
      slY = 200;
      slZ = slRadius * sin(slLightingAngle);

      if (!paused) {
        slLightingAngle += slSpeed;
      }

      // The light points horizontally outward, along its own offset from the centre axis.
      float dirX = slX;
      float dirY = 0;
      float dirZ = slZ;

      spotLight(255, 255, 255, slX, slY, slZ, dirX, dirY, dirZ, PI / 4, 1.5f);
    }
  }

  public PImage generateJazzyBackground(int levelNumber) {
    PImage pi = createImage(800, 600, ARGB);

    PGraphics pg = new PGraphics();
    // The buffer matches the canvas size, not the 800x600 image created above.
    pg = createGraphics(width, height); // Create an off-screen buffer with the same size as the main canvas
    pg.beginDraw();

    pg.background(0); // Clear the buffer with a black background

    // Set the seed for the background for each round
    randomSeed(levelNumber);

    // Draw vibrant, random shapes to emulate fog/mist
    for (int i = 0; i < 200; i++) {
      float x = random(width);
      float y = random(height);
      float s = random(20, 200);
      int c = getJazzColor(levelNumber);

      pg.noStroke();
      pg.fill(c);
      pg.pushMatrix();
      pg.translate(x, y);
      pg.rotate(random(TWO_PI)); // Random rotation for interesting composition
      pg.ellipse(0, 0, s * 2, s / 2); // Draw an elongated ellipse
      pg.popMatrix();
    }

    // Draw occasional jagged colored lines to add a "lightning strike" effect
    for (int i = 0; i < 120; i++) {
      float x1 = random(width);
      float y1 = random(height);
      float x2 = x1 + random(-200, 200);
      float y2 = y1 + random(-200, 200);
      int c = getJazzColor(levelNumber);

      pg.stroke(c);
      pg.strokeWeight(random(2, 12));
      pg.line(x1, y1, x2, y2);
    }

    // A second blur pass softens the image further.
    pg.filter(BLUR, 2); // Apply a bit of blur to the whole background for a softer effect
    pg.filter(BLUR, 2); // Apply a bit of blur to the whole background for a softer effect

    pg.endDraw();

    pi = pg.get();

    return pi;
  }

}
