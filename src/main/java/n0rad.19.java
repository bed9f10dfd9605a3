import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.sound.SoundFile;

public class n0rad extends PApplet {

  // Create a new game screen each time a new screen is added
  // here.

  enum GameScreen {
    STARTUP,         // Company splash screen
    TITLE,           // Home/title screen
    LOADING,         // Loading screen
    GAME,            // The actual game
    LEVELSTATS,      // Level stats screen
    SETTINGS,        // Game settings screen
    HOWTOPLAY,       // Instructions
    POWERUPS,        // Power-up reference
    ACHIEVEMENTS,    // Local achievements list
    ATTRIBUTIONS,    // Asset and credit attributions
    VICTORY,         // Quiet end-of-game screen
    LANGUAGE         // Language selection screen
  }
  
  GameScreen currentScreen = GameScreen.STARTUP;

  // Create variables for use throughout your project

  String version = "1.9.5";                // Game version

  int level = 0;                             // The level that we're on
  // Modal dialog text
  String dialogText = "";

  Boolean firstLoop = true;                 // First time through the loop

  Boolean gameInProgress = false;           // Whether or not there is a game in progress
  Boolean paused = false;                   // Whether or not the game is paused
  int locX;                                 // Current X location (grid)
  int locZ;                                 // Current Z location (grid)

  PeasyCam cam;                             // The camera
  Level lvl;                             // The current level
  Block[][] blocks;                         // Store all of the blocks that make up the level

  PFont gameFont;                          // Used to draw text
  PFont titleFont;                         // Used to draw title
  int mainMenuTextSize = 72;
  int backTextSize = 64;
  int titleUnlockClicks = 0;
  
  Boolean upPressed = false;                      // Is the up key pressed?
  Boolean downPressed = false;                    // Is the down key pressed?
  Boolean leftPressed = false;                    // Is the left key pressed?
  Boolean rightPressed = false;                   // Is the right key pressed?
  Boolean firePressed = false;                    // Is the fire key pressed?
  Boolean fire2Pressed = false;                   // Is the second fire key pressed?

  PImage background = new PImage();                      // The image for the background
  Boolean musicOn, soundOn;
  float soundVolume, musicVolume;
  SoundFile currentSong;
  SoundFile sndMoo;
  SoundFile sndBugawwwk;
  SoundFile sndBaaah;
  SoundFile sndMenuAmbience;
  PImage companyLogo;
  SoundFile startupSnort;
  int startupStartedAt = -1;
  boolean startupSnortPlayed = false;

  float[][] groundCorners;
  float[][] waterCorners;
  int terrainStartX;
  int terrainStartZ;

  String scrollText = "";
  int bossAnnouncementStarted = -10000;
  int epilogueStarted;
  int epilogueSoundBeat;
  PGraphics titleScreen, n0radText;
  menuItem[] titleScreenMenuItems;
  menuItem menuBack;
  Star[] stars;
  PVector  swipeStart, currentSwipe;         // For detecting swipes on a mobile device
  boolean swiping = false;                // Are we currently swiping?
  boolean aimSwiping = false;             // Are we currently aiming?
  long touchTime, lastTouchTime;          // For tracking length and time between taps
  int aimAreaX;                           // Where on the screen is the aim area?
 
  interface DialogCallback {
    void onYes();
    void onNo();
    void onOutsideTap();
  }

  /**
   * Runs once per frame until 4800 ms after the first call. The start time is set lazily on the
   * first frame, so any load time before that does not cut the animation short.
   */
  public void startupScreen() {   
    if (startupStartedAt < 0) startupStartedAt = millis();
    int elapsed = millis() - startupStartedAt;
    float opacity = startupOpacity(elapsed);
    cam.beginHUD();
    pushStyle();
    background(0);
    imageMode(CENTER);
    if (companyLogo != null) {   
      float scaleFactor = min(width * 0.90f / companyLogo.width, height * 0.72f / companyLogo.height);
      tint(255, 255.0f * opacity);
      image(companyLogo, width / 2.0f, height * 0.42f, companyLogo.width * scaleFactor, companyLogo.height * scaleFactor);
    }
    textFont(gameFont);
    textSize(min(width * 0.065f, height * 0.075f));
    textAlign(CENTER, CENTER);
    fill(255, 255.0f * opacity);       
    float majesticWidth = textWidth("Amber");
    float gazelleWidth = textWidth("Heron");
    float gap = textWidth(" ");
    float phraseLeft = (width - majesticWidth - gap - gazelleWidth) / 2.0f;
    // Smoothstep over the first 1600 ms, so 800 ms gives eased 0.5. The first word slides in from
    // off the left edge and the second from the right edge until they meet as one centred phrase.
    float progress = constrain(elapsed / 1600.0f, 0, 1);
    float eased = progress * progress * (3 - 2 * progress);
    float majesticX = lerp(-majesticWidth, phraseLeft, eased);
    float gazelleX = lerp(width, phraseLeft + majesticWidth + gap, eased);
    text("Amber", majesticX, height * 0.84f);   
    text("Heron", gazelleX, height * 0.84f);   
    popStyle();
    cam.endHUD();
    // The flag makes the sound fire exactly once, at the moment the words finish sliding.
    if (!startupSnortPlayed && elapsed >= 1600) {
      startupSnortPlayed = true;
      playSound(startupSnort);
    }
    // Volume follows the visual opacity every frame, so the sound fades together with the logo.
    if (startupSnort != null && soundOn) startupSnort.amp(soundVolume * opacity);
    if (elapsed >= 4800) finishStartup();
  }
  
  public void finishStartup() {
    // Nulling the sound also stops the per-frame volume update in startupScreen.
    if (startupSnort != null) {
      startupSnort.stop();
      startupSnort = null;
    }
    companyLogo = null; // Free company logo
   
    // Keys held during the splash would otherwise carry over into the title screen.
    firePressed = fire2Pressed = upPressed = downPressed = leftPressed = rightPressed = false;  // Reset all control booleans
    currentScreen = GameScreen.TITLE;

    if (musicOn && sndMenuAmbience != null) {
      sndMenuAmbience.amp(musicVolume);
      sndMenuAmbience.loop();
    } 
  }

  // Give the primary graphics surface an opaque black background.
  protected PGraphics createPrimaryGraphics() {
    PGraphics pg = super.createPrimaryGraphics();
    pg.backgroundColor = color(0);
    return pg;
  }

  // Cache ground and water heights at the corners of the visible grid cells.
  public void prepareTerrainCorners() {
    // The window is centred on the player's grid cell. A cell window of 2*drawWidth cells has
    // 2*drawWidth+1 corners, so drawWidth 10 gives 21 columns.
    terrainStartX = locX - lvl.drawWidth;
    terrainStartZ = locZ - lvl.drawDepth;
    int columns = lvl.drawWidth * 2 + 1;
    int rows = lvl.drawDepth * 2 + 1;
    // Only reallocates when the draw size changes, which avoids per-frame garbage.
    if (groundCorners == null || groundCorners.length != rows || groundCorners[0].length != columns) {
      groundCorners = new float[rows][columns];
      waterCorners = new float[rows][columns];
    }

    for (int z = 0; z < rows; z++) {
      for (int x = 0; x < columns; x++) {
        int gridX = terrainStartX + x;
        int gridZ = terrainStartZ + z;
        // Each corner is shared by the four cells around it. Indices are clamped so that corners
        // on or beyond the level edge reuse the edge blocks.
        int left = constrain(gridX - 1, 0, blocks[0].length - 1);
        int right = constrain(gridX, 0, blocks[0].length - 1);
        int back = constrain(gridZ - 1, 0, blocks.length - 1);
        int front = constrain(gridZ, 0, blocks.length - 1);
        Block a = blocks[back][left];
        Block b = blocks[back][right];
        Block c = blocks[front][right];
        Block d = blocks[front][left];

        // Heaving ground is sampled from the sine surface half a cell off the grid origin, at the
        // corner itself. Otherwise the corner is the average of the four neighbouring tops.
        groundCorners[z][x] = lvl.heavingGround
          ? getSineY(gridX - lvl.gridWidth - 0.5f, gridZ - lvl.gridDepth - 0.5f)
          : (stableGroundHeight(a) + stableGroundHeight(b) + stableGroundHeight(c) + stableGroundHeight(d)) * 0.25f;
        waterCorners[z][x] = lvl.waterLevel + (
          getWaterSine(a.x, a.z) + getWaterSine(b.x, b.z) +
          getWaterSine(c.x, c.z) + getWaterSine(d.x, d.z)) * 0.25f;
      }
    }
  }
  
  /**
   * A falling block reports its resting height, so its drop does not drag the surrounding terrain
   * corners down with it.
   */
  public float stableGroundHeight(Block b) {
    return b.fallingOrFell() ? b.originalY : b.y;
  }
  
  /**
   * In screen space a larger y is lower. The cube is extended down to the lowest neighbouring top
   * so its side walls close the gap. For y 0, a neighbour at 30 and cubeSize 20, the depth is 50.
   * The result is never less than cubeSize.
   */
  public float terrainCubeDepth(int x, int z) {
    Block b = blocks[z][x];
    if (b.fallingOrFell()) return lvl.cubeSize;
    float lowestTop = b.y;
    if (x > 0) lowestTop = max(lowestTop, stableGroundHeight(blocks[z][x - 1]));
    if (x + 1 < blocks[z].length) lowestTop = max(lowestTop, stableGroundHeight(blocks[z][x + 1]));
    if (z > 0) lowestTop = max(lowestTop, stableGroundHeight(blocks[z - 1][x]));
    if (z + 1 < blocks.length) lowestTop = max(lowestTop, stableGroundHeight(blocks[z + 1][x]));
    return max(lvl.cubeSize, lowestTop - b.y + lvl.cubeSize);
  }
  
  public void textScroller() {
    int elapsed = millis() - bossAnnouncementStarted;
    // The initial value of -10000 keeps the banner hidden until a boss announcement sets the start
    // time.
    if (elapsed < 0 || elapsed > 4500) return;
    pushStyle();
    textFont(gameFont);
    textSize(min(112, width * 0.075f));
    textAlign(CENTER, CENTER);
    // Alpha rises by 1 per 2 ms. It reaches full at 510 ms and fades out over the last 510 ms of
    // the 4500 ms window.
    fill(255, 160, 32, min(255, min(elapsed / 2, (4500 - elapsed) / 2)));
    uiText("BOSS FIGHT!", 0, 0);
    popStyle();
  }

  /**
   * Also used by the replay button, so it must fully restart the epilogue clock. A beat of -1
   * guarantees the first sound at 5 s.
   */
  public void congratulationsAndThankYou() {
    epilogueStarted = millis();
    epilogueSoundBeat = -1;
    scrollText = "";
    paused = false;
    gameInProgress = false;
    currentSwipe = null;
    swiping = false;
    aimSwiping = false;
    upPressed = downPressed = leftPressed = rightPressed = false;
    firePressed = fire2Pressed = false;
    if (currentSong != null) currentSong.stop();
    if (sndMenuAmbience != null) sndMenuAmbience.stop();
    titleScreenMenuItems[0].text = "PLAY";
    titleScreenMenuItems[1].text = "WAVE ATTACK";
    cursor();
  }
  
  /**
   * Smoothstep from 0 at start to 1 at start+duration, in seconds.
   */
  public float epilogueFade(float t, float start, float duration) {
    float v = constrain((t - start) / duration, 0, 1);
    return v * v * (3 - 2 * v);
  }

  public void drawEpilogue() {
    float t = (millis() - epilogueStarted) / 1000.0f;
    // The camera pulls back and up between 2 s and 14 s.
    float reveal = epilogueFade(t, 2.0f, 12.0f);
    pushStyle();
    pushMatrix();
    resetMatrix();
    perspective(PI / 3.0f, PApplet.parseFloat(width) / height, 5, 14000);
    camera(lerp(80, 460, reveal), lerp(-230, -650, reveal), lerp(650, 1500, reveal), 0, -70, -250, 0, 1, 0);
    background(166, 206, 205);
    ambientLight(155, 149, 125);
    directionalLight(255, 229, 182, -0.4f, 0.8f, -0.3f);
    noStroke();
    // Distant misty hills.
    for (int i = 0; i < 9; i++) {
      pushMatrix();
      translate((i - 4) * 620, 190, -2300 - (i % 3) * 180);
      fill(111 + (i % 3) * 9, 155 + (i % 3) * 8, 127);
      scale(680, 380 + (i % 3) * 100, 450);
      sphere(1);
      popMatrix();
    }
    // A small calm plain for the animals, seen gently from above.
    for (int z = -18; z < 12; z++) {
      for (int x = -16; x <= 16; x++) {
        pushMatrix();
        translate(x * 140, 25, z * 140);
        int shade = (x * x + z * z) % 5;
        fill(119 + shade * 3, 158 + shade * 3, 91 + shade * 2);
        box(140, 50, 140);
        popMatrix();
      }
    }
    // Animals wander without panic.
    for (int i = 0; i < 12 * 12; i++) {
      float phase = i * 2.399f + t * 0.065f;
      float x = (i % 12 - 5.5f) * 340 + sin(i * 7.13f) * 75 + cos(phase) * 42;
      float z = 500 - (i / 12) * 225 + cos(i * 4.71f) * 65 + sin(phase) * 34;
      pushMatrix();
      translate(x, -abs(sin(t * 1.4f + i)) * 1.5f, z);
      rotateY(-phase);
      if (i % 3 == 0) drawCow(25);
      else if (i % 3 == 1) drawSheep(33);
      else drawChicken(0.125f, 0);
      popMatrix();
    }
    // One earnest pig makes a tiny victory flight every 32 seconds.
    float flyTime = (t - 7) % 32;
    if (t >= 7 && flyTime < 17) {
      pushMatrix();
      translate(-1700 + flyTime * 210, -370 + sin(t * 2) * 12, -650);
      rotateY(HALF_PI);
      rotateZ(sin(t * 2) * 0.035f);
      drawPig(4);
      popMatrix();
    }
    popMatrix();
    noLights();
    // Restores the default camera and projection so the HUD and later screens do not inherit the
    // epilogue's view.
    camera();
    perspective();
    cam.beginHUD();
    rectMode(CORNER);
    textAlign(CENTER, CENTER);
    float ui = min(width / 1280.0f, height / 720.0f);
    // The black overlay fades away between 2 and 5 s.
    fill(0, 255.0f * (1 - epilogueFade(t, 2.0f, 3.0f)));
    rect(0, 0, width, height);
    textFont(gameFont);
    textSize(38.0f * ui);
    fill(31, 54, 48, 255.0f * epilogueFade(t, 8.0f, 2.0f));
    uiText("The animals thank you.", width * 0.50f, height * 0.13f);
    textSize(17.0f * ui);
    fill(31, 54, 48, 255.0f * epilogueFade(t, 12.0f, 2.0f));
    uiText("A quiet sky. A little room to roam.", width * 0.50f, height * 0.20f);
    if (t >= 16.0f) {
      fill(20, 38, 32, 190.0f * epilogueFade(t, 16.0f, 2.0f));
      rect(0, height * 0.78f, width, height * 0.22f);
      fill(255, 242, 212, 255.0f * epilogueFade(t, 16.0f, 2.0f));
      textSize(17.0f * ui);
      uiText("Thanks for playing. With love, Amber Heron.", width * 0.50f, height * 0.825f);
      textSize(13.0f * ui);
      uiText("THE END... for now...", width * 0.50f, height * 0.865f);
      drawEpilogueButton(width * 0.35f, "R / " + tr("REPLAY FAREWELL"), ui);
      drawEpilogueButton(width * 0.65f, "ENTER / " + tr("MAIN MENU"), ui);
    }
    cam.endHUD();
    popStyle();
    // One sound every 7 s from 5 s onward, cycling moo, baaah, bugawwwk. When the moo or baaah
    // sound is null, its turn falls through to bugawwwk.
    int beat = PApplet.parseInt((t - 5.0f) / 7.0f);
    if (t >= 5.0f && beat != epilogueSoundBeat) {
      epilogueSoundBeat = beat;
      if (beat % 3 == 0 && sndMoo != null) playMooSound();
      else if (beat % 3 == 1 && sndBaaah != null) playBaaahSound();
      else if (sndBugawwwk != null) playBugawwwkSound();
    }
  }

  public boolean epilogueButtonHover(float x) {
    // Hit band spans 90–97% of the height and ±13.5% of the width around the button centre.
    return abs(mouseX - x) < width * 0.135f && mouseY > height * 0.90f && mouseY < height * 0.97f;
  }

  public void drawEpilogueButton(float x, String label, float ui) {
    fill(epilogueButtonHover(x) ? color(255, 229, 170) : color(217, 231, 210));
    textSize(14.0f * ui);
    uiText(g, label, x, height * 0.935f, width * 0.25f);
  }

  public void epilogueClick() {
    // Must match the 16 s threshold in drawEpilogue, so invisible buttons cannot be clicked.
    if (millis() - epilogueStarted < 16000) return; // The buttons only appear after 16 seconds.
    if (epilogueButtonHover(width * 0.35f)) congratulationsAndThankYou();
    else if (epilogueButtonHover(width * 0.65f)) leaveEpilogue();
  }
  
  public void leaveEpilogue() {
    level = 0;
    paused = false;
    // Marks the next game loop as a first pass again.
    firstLoop = true;
    camera();
    perspective();
    backToTitleScreen();
  }
  
  public void showSettings() {
    createSettingsMenuItems();
    currentScreen = GameScreen.SETTINGS;
  }
  
  public void showHowToPlay() {
    currentScreen = GameScreen.HOWTOPLAY; 
  }
  
  public void showAttributions() {
    currentScreen = GameScreen.ATTRIBUTIONS; 
  }
  
  public void showPowerups() {
    currentScreen = GameScreen.POWERUPS; 
  }
  
  public void showCongratulationsAndThanksScreen() {
    currentScreen = GameScreen.VICTORY; 
    congratulationsAndThankYou();
  }
  
  public void backToTitleScreen() {
    titleUnlockClicks = 0;
    dialogText = "";
    currentScreen = GameScreen.TITLE;
  }
  
  public void titleScreen() {
    cam.beginHUD();
    background(0);
    titleScreen.beginDraw();
    titleScreen.background(0);
    titleScreen.image(n0radText, 0, 0, width, height / 2);
    drawMenuItems(titleScreen);
    drawStars(titleScreen);
    titleScreen.endDraw();
    translate(width / 2, height / 2);
    image(titleScreen, 0, 0);
    pushMatrix();
    // The boss preview control is drawn without the centring translate above.
    resetMatrix();
    drawBossPreviewControl();
    popMatrix();
    if(dialogText != "")
    {
      drawDialog(dialogText);  
    }
    cam.endHUD();
  }
  
  public void drawStars(PGraphics pg) {
    for(Star star : stars) { 
      star.update();
      star.display(pg);
    }
  }
  
  // Display each of the functional menu items
  public void drawMenuItems(PGraphics pg) {
    pg.translate(width / 2, height / 2);
    pg.textFont(titleFont);

    for (menuItem mi : titleScreenMenuItems) {
      if (mi != null) {
        if (mi.mouseOver(mouseX, mouseY) && (dialogText == "")) {
          mi.display(pg, true);
        } else {
          mi.display(pg, false);
        }
      }
    }
  }
  public void titleScreenMenuHandler() {
    // The boss preview and the unlock click are checked first and consume the click before any
    // menu item can.
    if (bossPreviewAvailable() && bossPreviewHit()) {
      titleUnlockClicks = 0;
      startBossPreview();
      return;
    }
    if (handleTitleUnlockClick()) return;
    // By default, no menu item is selected
    int selectedIndex = -1;

    // Loop through menu items and try and find an intersection
    for (menuItem mi : titleScreenMenuItems) { 
      // If several items overlap, the last one in the array wins. No hit leaves -1, which falls to
      // the default case and does nothing.
      if (mi.mouseOver(mouseX, mouseY)) {
        selectedIndex = mi.index;
      }
    }

    // Process the corresponding menu function
    switch(selectedIndex) {
    case 0:
      // Ambience only plays when music is on, so it is only stopped then.
      if (musicOn && sndMenuAmbience != null) sndMenuAmbience.stop();
      startGame();                        // Start the game
      break;
    case 1:
      if (musicOn && sndMenuAmbience != null) sndMenuAmbience.stop();
      startWaveAttack();                  // Start a wave attack
      break;
    case 2:
      showSettings();                     // Display settings
      break;
    case 3:
      showHowToPlay();                    // Display how to play
      break;
    case 4:
      showAttributions();
      break;
    case 5:
      { // Quit
        dialogText = "Are you sure you want to quit?";
        // All three outcomes except Yes simply dismiss the dialog.
        DialogCallback dlgCb = new DialogCallback() {
          public void onYes() {
            shutdownGame();
          }
          public void onNo() {
            dialogText = "";
          }
          public void onOutsideTap() {
            dialogText = "";
          }
        };
        showDialogBox(dlgCb);
      }
      break;
    case 6:
      showLocalAchievements();
      break;
    case 99:
      backToTitleScreen();
      break;
    default:
      break;
    }
  }
  

  public void createTitleMenuItems() {
    // Each item's index argument is the case number titleScreenMenuHandler switches on, so the two
    // must stay in step.
    titleScreenMenuItems = new menuItem[7];

    titleScreenMenuItems[0] = new menuItem(0, -80, 0                   , "PLAY", mainMenuTextSize);
    titleScreenMenuItems[1] = new menuItem(0, 10, 1                    , "WAVE ATTACK", mainMenuTextSize);
    titleScreenMenuItems[2] = new menuItem(0, 100, 2                   , "SETTINGS", mainMenuTextSize);
    titleScreenMenuItems[3] = new menuItem(0, 190, 3                   , "HOW TO PLAY", mainMenuTextSize);
    titleScreenMenuItems[4] = new menuItem(0, 280, 4                   , "ATTRIBUTIONS", mainMenuTextSize);
    titleScreenMenuItems[5] = new menuItem(0, 370, 5                   , "QUIT", mainMenuTextSize);
    titleScreenMenuItems[6] = new menuItem(0, 0, 6                   , "ACHIEVEMENTS", mainMenuTextSize);
    // Index 99 selects the back-to-title case in the menu handler.
    menuBack  = new menuItem(0, (height / 4) + 200, 99 , "BACK", backTextSize);
    layoutTitleMenu();
  }

  
  public void generateTitleScreen() {
    titleScreen = createGraphics(width, height, WEBGL);
    n0radText = createGraphics(width, height / 2, WEBGL);
    n0radText.beginDraw();
    n0radText.background(0);
    n0radText.translate(width / 2, height / 2);
    n0radText.textFont(titleFont);
    n0radText.textAlign(CENTER);
    int glowSize = 13;
    // Thirteen glow layers, from the largest and most opaque (alpha 191 at i = 13) down to the
    // smallest and faintest (about 15 at i = 1). Each layer is shifted by 1.5 px per step.
    for (int i = glowSize; i > 0; i--) {
      float alpha = map(i, 0, glowSize, 0, 191);  
      n0radText.fill(0, alpha / 2, 0, alpha);
      n0radText.textSize(276 + i);
      n0radText.text("n0rad", 1.5f * i, i - 215);
    }
    n0radText.fill(32, 40, 32);
    n0radText.textSize(61);
    // Eight diagonally offset copies form a drop shadow under the lighter subtitle drawn next.
    for (int i = 0; i < 8; i++) {
      uiText(n0radText, "Animal Defense", 347 + i, -243 + i, width * 0.36f);
    }
    n0radText.fill(111);
    n0radText.textSize(60);
    for (int i = 0; i < 3; i++) {
      uiText(n0radText, "Animal Defense", 350 + i, -240, width * 0.36f);
    }
    n0radText.fill(63);
    n0radText.textSize(48);
    n0radText.textAlign(LEFT);
    uiText(n0radText, "amberheron.example", -width / 2 + 10, -height / 2 + 55);
    n0radText.textAlign(RIGHT);
    uiText(n0radText, version, width / 2 - 10, -height / 2 + 55);
    n0radText.endDraw();
  }

  public void createStars() {
    stars = new Star[500];
    for(int i = 0; i < stars.length; i++) {
      stars[i] = new Star();
    }
  }
  
  public void touchStarted() {
    if (continueTutorial()) return;
    switch (currentScreen) {
    case TITLE:
    case LEVELSTATS:
    case ATTRIBUTIONS:
    case LANGUAGE:
      languageMenuHandler();
      break;
    case GAME:
      // A touch in the bottom-left 360×120 px pauses the game and returns to the title screen.
      if ((mouseX > 0 && mouseX < 360) && (mouseY > height - 120 && mouseY < height)) // Pause menu
      {
        paused = true;        
        if (musicOn && currentSong != null) currentSong.pause();
        backToTitleScreen();  // Go to main menu
      } else {
        // The screen y is stored in the vector's z component.
        swipeStart = new PVector(mouseX, 0, mouseY);
        swiping = true;
        // Keeping the previous tap time allows the gap between taps to be measured.
        lastTouchTime = touchTime;
        touchTime = System.currentTimeMillis();
        // Touches right of aimAreaX aim as well as swipe.
        if (mouseX > aimAreaX) aimSwiping = true;
      }      
      break;
      default:        
      break;      
    }
  }
}
