import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.data.JSONArray;
import processing.data.JSONObject;

public class n0rad extends PApplet {

GameScreen currentScreen = GameScreen.STARTUP;
int level = 0;
Boolean paused = false;
Boolean waveAttack = false;
PeasyCam cam;
Level[] levels; // level properties, one object per level.
Cloud[][] clouds;
PFont gameFont;
int mainMenuTextSize = 72;

Boolean upPressed = false;
Boolean downPressed = false;
Boolean leftPressed = false;
Boolean rightPressed = false;
Boolean firePressed = false;
Boolean fire2Pressed = false;

menuItem[] languageMenuItems;
int languagePage = 0;
PImage duskSky;
PGraphics duskPlanetView;
PShape duskPlanetSphere;
float duskTime;
int duskLastMillis;
// background
PImage background = new PImage();
JSONArray supportedLanguages;
String languagePreference = "system";
JSONObject prefs;
GameDifficulty gameDifficulty; // EASY, REGULAR
PGraphics titleScreen;
PGraphics n0radText;
menuItem[] titleScreenMenuItems;
menuItem menuBack;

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
  LANGUAGE,
}

enum GameDifficulty {
  EASY,
  REGULAR
}

/**
 * The dusk visuals apply only to level 1 outside a wave attack.
 */
public boolean isDuskLevel() {
  return !waveAttack && level == 1;
}

public void resetDuskAnimation() {
  duskTime = 0f;
  duskLastMillis = millis();
}

public void updateDuskAnimation() {
  int now = millis();

  // clamp the frame step so a long pause does not jump the animation
  if (!paused) {
    duskTime += constrain(now - duskLastMillis, 0, 100) * 0.001f;
  }

  // This is updated even while paused, so time spent paused is never added on resume.
  duskLastMillis = now;
}

public void createDuskSky() {
  duskSky = createImage(1280, 720, RGB);
  duskSky.loadPixels();

  int horizonColor = 0xff3e294e;
  int highColor = 0xff100f26;
  int lowColor = 0xffbc7657;
  final float horizon = 0.43f;

  for (int y = 0; y < duskSky.height; y++) {
    // t runs from 0 at the top row to exactly 1 at row 719.
    float t = y / (float) (duskSky.height - 1);
    int skyColor;

    if (t < horizon) {
      skyColor = lerpColor(highColor, horizonColor, t / horizon);
    } else {
      // Below the horizon the colour reaches lowColor at t = 0.82 (0.43 + 0.39). The clamp holds
      // it there for the rows beneath.
      skyColor = lerpColor(horizonColor, lowColor, constrain((t - horizon) / 0.39f, 0, 1));
    }

    for (int x = 0; x < duskSky.width; x++) {
      duskSky.pixels[y * duskSky.width + x] = skyColor;
    }
  }

  duskSky.updatePixels();
}

public void createDuskPlanet() {
  PImage planetTexture = createImage(1024, 512, RGB);
  planetTexture.loadPixels();

  for (int y = 0; y < planetTexture.height; y++) {
    // Row 0 maps to latitude -HALF_PI and the last row to HALF_PI.
    float lat = map(y, 0, planetTexture.height - 1, -HALF_PI, HALF_PI);
    float ringShade = cos(lat);

    for (int x = 0; x < planetTexture.width; x++) {
      // Dividing by width - 1 makes the last column reach TWO_PI, the same longitude as column 0,
      // so the texture edges match when wrapped.
      float lon = TWO_PI * x / (float) (planetTexture.width - 1);
      // Noise is sampled at points on the unit sphere rather than at (lon, lat), so there is no
      // seam at the wrap and no pinching at the poles.
      float px = cos(lon) * ringShade;
      float pz = sin(lon) * ringShade;
      float py = sin(lat);

      float gasMotion = duskPlanetCloudNoise(px * 5 + 17, py * 8 + 29, pz * 5 + 43);
      // Scaling by ringShade (cos lat) fades the eddy to zero at the poles. Its largest offset is
      // about 0.095 radians.
      float eddy = (gasMotion - 0.5f) * 0.19f * ringShade;
      float atmLat = lat + eddy;
      float cloudNoise = duskPlanetCloudNoise(px * 18 + 71, atmLat * 37 + 83, pz * 18 + 97);
      float detailNoise = duskPlanetCloudNoise(px * 52 + 131, atmLat * 95 + 149, pz * 52 + 163);
      float cloudBand = sin(atmLat * 19 + 1.7f * sin(atmLat * 7));
      // The value is clamped to 0..1 for lerpColor.
      float cloudMass = constrain(0.54f + cloudBand * 0.16f + (cloudNoise - 0.5f) * 0.95f + (detailNoise - 0.5f) * 0.35f, 0, 1);
      int cloudColor = lerpColor(0xff81776d, 0xffe4d9c3, cloudMass);
      // At most 30% of the rust colour is blended in.
      float rustAmount = constrain((-cloudBand - 0.1f) * 0.25f + (gasMotion - 0.5f) * 0.3f, 0, 0.3f);
      cloudColor = lerpColor(cloudColor, 0xffa17d63, rustAmount);

      // elliptical storm spot centred near longitude 1.0, latitude 0.18
      float stormX = atan2(sin(lon - 1.0f), cos(lon - 1.0f)) / 0.30f;
      float stormY = (lat - 0.18f) / 0.105f;
      float storm = sqrt(stormX * stormX + stormY * stormY) + (cloudNoise - 0.5f) * 0.35f;
      if (storm < 1.3f) {
        // The blend ramps from 0 at storm 1.3 up to a cap of 0.5 at storm 1.133 or less. For
        // example, storm 1.2 gives 0.1 * 3 * 0.5 = 0.15.
        float spotBlend = constrain((1.3f - storm) * 3.0f, 0, 1) * 0.5f;
        int spotColor = lerpColor(0xffa08067, 0xffd9cbb2, constrain(storm * 0.7f + cloudNoise * 0.3f, 0, 1));
        cloudColor = lerpColor(cloudColor, spotColor, spotBlend);
      }

      planetTexture.pixels[y * planetTexture.width + x] = cloudColor;
    }
  }

  planetTexture.updatePixels();

  // An offscreen P3D surface is used. The sphere is created from it, so the shape belongs to that
  // renderer.
  duskPlanetView = createGraphics(512, 512, P3D);
  duskPlanetView.smooth(4);
  duskPlanetSphere = duskPlanetView.createShape();
  duskPlanetSphere.beginShape(TRIANGLES);
  duskPlanetSphere.noStroke();
  duskPlanetSphere.fill(255);
  // NORMAL mode takes texture coordinates in 0..1, which matches the tx and ty fractions below.
  duskPlanetSphere.textureMode(NORMAL);
  duskPlanetSphere.texture(planetTexture);

  int latResolution = 64;
  int lonResolution = 96;
  // There are 64 x 96 quads of two triangles each, which is 36864 vertices.
  for (int iy = 0; iy < latResolution; iy++) {
    for (int ix = 0; ix < lonResolution; ix++) {
      float tx0 = ix / (float) lonResolution;
      float tx1 = (ix + 1) / (float) lonResolution;
      float ty0 = iy / (float) latResolution;
      float ty1 = (iy + 1) / (float) latResolution;

      duskPlanetVertex(tx0, ty0);
      duskPlanetVertex(tx1, ty0);
      duskPlanetVertex(tx1, ty1);

      duskPlanetVertex(tx0, ty0);
      duskPlanetVertex(tx1, ty1);
      duskPlanetVertex(tx0, ty1);
    }
  }

  duskPlanetSphere.endShape();
}

// Four octaves of smoothed value noise built on duskHash.
public float duskPlanetCloudNoise(float x, float y, float z) {
  float total = 0;
  float amp = 0.55f;

  for (int octave = 0; octave < 4; octave++) {
    int x0 = floor(x);
    int y0 = floor(y);
    int z0 = floor(z);
    float fx = x - x0;
    float fy = y - y0;
    float fz = z - z0;
    // The smoothstep fade 3t^2 - 2t^3 gives zero slope at lattice points, so the cell edges do not
    // show.
    fx = fx * fx * (3 - 2 * fx);
    fy = fy * fy * (3 - 2 * fy);
    fz = fz * fz * (3 - 2 * fz);

    // z is folded into the two hash inputs through the 157 and 313 offsets. The eight lattice
    // corners are then blended trilinearly.
    float a = lerp(duskHash(x0 + z0 * 157, y0 + z0 * 313), duskHash(x0 + 1 + z0 * 157, y0 + z0 * 313), fx);
    float b = lerp(duskHash(x0 + z0 * 157, y0 + 1 + z0 * 313), duskHash(x0 + 1 + z0 * 157, y0 + 1 + z0 * 313), fx);
    float front = lerp(a, b, fy);
    a = lerp(duskHash(x0 + (z0 + 1) * 157, y0 + (z0 + 1) * 313), duskHash(x0 + 1 + (z0 + 1) * 157, y0 + (z0 + 1) * 313), fx);
    b = lerp(duskHash(x0 + (z0 + 1) * 157, y0 + 1 + (z0 + 1) * 313), duskHash(x0 + 1 + (z0 + 1) * 157, y0 + 1 + (z0 + 1) * 313), fx);
    total += lerp(front, lerp(a, b, fy), fz) * amp;

    // A factor slightly above 2 keeps each octave's lattice from lining up with the previous one.
    x *= 2.03f;
    y *= 2.03f;
    z *= 2.03f;
    // The octave weights are 0.55, 0.264, 0.127 and 0.061, which sum to about 1.0.
    amp *= 0.48f;
  }

  return total;
}

public void createLanguageMenu() {
  int perPage = 8;
  int first = languagePage * perPage;
  // entry 0 is the device language, the rest follow supportedLanguages
  int count = min(perPage, supportedLanguages.size() + 1 - first);
  // The three extra slots are previous, next and back. They use indices -2, -3 and -4, which
  // languageMenuHandler checks for.
  languageMenuItems = new menuItem[count + 3];
  for (int i = 0; i < count; i++) {
    int index = first + i;
    String code = index == 0 ? "system" : supportedLanguages.getJSONObject(index - 1).getString("code");
    String label = index == 0 ? tr("Device language") : supportedLanguages.getJSONObject(index - 1).getString("name");
    // Positions are relative to the screen centre, because languageMenu translates to the centre
    // before drawing.
    languageMenuItems[i] = new menuItem(0, (int)(-height * 0.29f + i * height * 0.075f), index,
      (code.equals(languagePreference) ? "[x] " : "") + label, (int)(height * 0.045f));
  }
  languageMenuItems[count] = new menuItem((int)(-width * 0.22f), (int)(height * 0.35f), -2, "<", (int)(height * 0.055f));
  languageMenuItems[count].enabled = languagePage > 0;
  languageMenuItems[count + 1] = new menuItem((int)(width * 0.22f), (int)(height * 0.35f), -3, ">", (int)(height * 0.055f));
  // Next is enabled only while entries remain past this page.
  languageMenuItems[count + 1].enabled = first + count < supportedLanguages.size() + 1;
  languageMenuItems[count + 2] = new menuItem(0, (int)(height * 0.44f), -4, "BACK", (int)(height * 0.05f));
}

public void layoutTitleMenu() {
  menuBack.y = (int)(height * 0.44f);
  menuBack.textSize = (int)(height * 0.05f);
  for (int i = 0; i < titleScreenMenuItems.length; i++) {
    // items 5 and 6 swap rows
    int row = i == 6 ? 5 : (i == 5 ? 6 : i);
    titleScreenMenuItems[i].y = (int)(-height * 0.075f + row * height * 0.072f);
    // The size is capped at mainMenuTextSize and shrinks on short windows.
    titleScreenMenuItems[i].textSize = (int)min(mainMenuTextSize, height * 0.065f);
  }
}

public void showLanguagePicker() {
  languagePage = 0;
  for (int i = 0; i < supportedLanguages.size(); i++) {
    if (supportedLanguages.getJSONObject(i).getString("code").equals(languagePreference)) {
      // Language i is menu entry i + 1 because entry 0 is the device language. For example, i = 7
      // is entry 8, which is on page 1. The page stays 0 for "system" or an unmatched code.
      languagePage = (i + 1) / 8;
    }
  }
  // Held inputs are cleared so no key state carries over into the menu.
  upPressed = downPressed = leftPressed = rightPressed = firePressed = fire2Pressed = false;
  currentScreen = GameScreen.LANGUAGE;
  createLanguageMenu();
}

public void languageMenu() {
  cam.beginHUD();
  background(0);
  translate(width / 2, height / 2);
  textFont(gameFont);
  textAlign(CENTER);
  textSize(height * 0.055f);
  fill(210);
  uiText(tr("Language") + " / Language", 0, -height * 0.42f);
  for (menuItem item : languageMenuItems) {
    item.display(g, item.enabled && item.mouseOver(mouseX, mouseY));
  }
  textSize(height * 0.035f);
  fill(190);
  // (size + 8) / 8 is the page count including the device entry, so 16 languages give 17 entries
  // and 3 pages.
  uiText((languagePage + 1) + " / " + ((supportedLanguages.size() + 8) / 8), 0, height * 0.35f);
  cam.endHUD();
}

public void changeLanguagePage(int delta) {
  // The highest page is size / 8, one less than the page count shown in languageMenu.
  languagePage = constrain(languagePage + delta, 0, supportedLanguages.size() / 8);
  createLanguageMenu();
}

public void languageMenuHandler() {
  for (menuItem item : languageMenuItems) {
    if (!item.enabled || !item.mouseOver(mouseX, mouseY)) continue;
    if (item.index == -2) changeLanguagePage(-1);
    else if (item.index == -3) changeLanguagePage(1);
    else if (item.index == -4) showSettings();
    else {
      // The order matters here. The language is selected and saved first, then the title graphics
      // are disposed and regenerated so their text is redrawn after the change.
      selectLanguage(item.index == 0 ? "system" : supportedLanguages.getJSONObject(item.index - 1).getString("code"));
      prefs.setString("language", languagePreference);
      saveSettings(prefs);
      titleScreen.dispose();
      n0radText.dispose();
      generateTitleScreen();
      showSettings();
    }
    // Only the first matching item acts on a click.
    break;
  }
}

public void languageKeyPressed() {
  if (key == ESC || keyCode == ESC) {
    // Clearing key stops Processing from treating ESC as a request to quit the sketch.
    key = 0;
    showSettings();
  } else if (keyCode == LEFT) changeLanguagePage(-1);
  else if (keyCode == RIGHT) changeLanguagePage(1);
}

/**
 * gameDifficulty is read as this runs. Call it again after the difficulty changes.
 */
public void createLevel0() {
  levels[0] = new Level();

  levels[0].fallingBlocks = false; // blocks fall out of the sky as well as the regular sky fill. 
  levels[0].blockFallChance = 100; // 1 to 100
  levels[0].noiseOctaves = 4;
  levels[0].noiseFalloff = 0.5f;
  levels[0].cows = 5; // start with cows.
  levels[0].chickens = 5; // start with chickens.
  levels[0].sheep = 5; // start with sheep.
  levels[0].pigs = 0; // start with pigs.
  levels[0].whales = 0; // start with whales.
  levels[0].frogs = 0; // start with frogs.
  levels[0].healths = 1; // start with healths. 
  levels[0].freezes = 1; // start with freezes. 
  levels[0].freezeTime = 15; // time in seconds
  levels[0].waterLevel = 150;
  levels[0].uaps = 5; // number of UAPs to include.
  levels[0].skyhorses = 0;
  levels[0].emptyBlocks = 1024;
  levels[0].cubeSize = 40;
  levels[0].cubeStyle = 2; // image cube
  levels[0].gridWidth = 80;
  levels[0].gridDepth = 80;
  levels[0].drawWidth = 32;
  levels[0].drawDepth = 32;
  levels[0].healthsValue = 15; // max health value
  levels[0].heavingGround = true;
  levels[0].flatGround = true;
  levels[0].stickToGround = false;
  levels[0].noiseScale = 0.02f;
  levels[0].terrainSubtractor = 0f; 
  levels[0].terrainHeightMultiplier = 100f;
  levels[0].lightingRegular = true;
  levels[0].lightingAmbient = false;
  levels[0].lightingPointed = true;
  levels[0].lightingDirectional = true;
  levels[0].lightingSpot = true; 
  levels[0].ambientR = 128;
  levels[0].ambientG = 128;
  levels[0].ambientB = 128;
  levels[0].pointR = 255;
  levels[0].pointG = 0;
  levels[0].pointB = 0;
  levels[0].directionalR = 0;
  levels[0].directionalG = 0;
  levels[0].directionalB = 255;
  levels[0].altWeaponTempIncreasePerShot = 9; // increase gun temperature by this many degrees per shot. 
  levels[0].oneInWhatChanceOfMisfiringRapidBullet = 5;
  levels[0].bulletSpeed = 300f;
  levels[0].bulletDamage = 75;
  levels[0].bulletDamageVariation = 20;
  levels[0].minUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? 0.04f : 0.03f;
  levels[0].maxUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? 0.05f : 0.04f;
  levels[0].minUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 60 : 55;
  levels[0].maxUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 85 : 80;
  levels[0].minTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 0.7f : 0.55f;
  levels[0].maxTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 1.05f : 0.8f;
  levels[0].uapBulletDamage = gameDifficulty == GameDifficulty.REGULAR ? 10 : 6;
  levels[0].uapDecisionCounterMin = gameDifficulty == GameDifficulty.REGULAR ? 6 : 8;
  levels[0].uapDecisionCounterMax = gameDifficulty == GameDifficulty.REGULAR ? 10 : 12;
  levels[0].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.REGULAR ? 4 : 7; // higher number lesser chance
  levels[0].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.REGULAR ? 5 : 3;
  levels[0].airplanes = 0;
  levels[0].reverseRain = false;
  levels[0].clouds = false;
  levels[0].showHealths = true; // turn off to disable healths from a level. 
  levels[0].showAnimals = true; // turn off to disable animals from a level. 
  levels[0].showAbductions = true; // turn off to disable abductions from a level. 
  levels[0].uapAlarmBoxBack = -550; // first number is negative and smaller
  levels[0].uapAlarmBoxLeft = -600; // first number is negative and smaller
  levels[0].uapAlarmBoxRight = 600; // second number is higher
  levels[0].uapAlarmBoxFront = 1600; // second number is higher
  levels[0].uapAlarmBoxTop = -200; // first number is negative and smaller
  levels[0].uapAlarmBoxBottom = 200; // second number is higher
  levels[0].bgColor = 0xff000000; // opaque black
  levels[0].water = false;
  levels[0].waterWaveAmplitude = 1;
  levels[0].waterWaveSpeed = 2;
  levels[0].drawBg = true;
  levels[0].backgroundImage = "level0.jpg";
  levels[0].songFile = "level0.mp3";
  levels[0].bossSpeed = 0.06f;
  levels[0].bossBulletSpeed = 100f;
  levels[0].bossBulletDamage = 8; 
  levels[0].bossMissileDamage = 16;
  levels[0].bossHealthLossPerHit = 10;
  levels[0].bossHealth = 150;
  levels[0].bossDecisionCounterMin = 2;
  levels[0].bossDecisionCounterMax = 6;
  levels[0].bossOneInWhatChanceOfDecidingToFire = 4; // higher number lesser chance
  levels[0].bossOneInWhatChanceOfMissingShot = 4;
  levels[0].bossOneInWhatChanceOfSpecialAttack = 4;
}

/**
 * Like level 0, this reads gameDifficulty at creation.
 */
public void createLevel1() {
  levels[1] = new Level();

  levels[1].fallingBlocks = false; // blocks fall out of the sky as well as the regular sky fill. 
  levels[1].blockFallChance = 100; // 1 to 100
  levels[1].noiseOctaves = 4;
  levels[1].noiseFalloff = 0.5f;
  levels[1].cows = 12; // start with cows.
  levels[1].chickens = 12; // start with chickens.
  levels[1].sheep = 12; // start with sheep.
  levels[1].pigs = 0; // start with pigs.
  levels[1].whales = 0; // start with whales.
  levels[1].frogs = 0; // start with frogs.
  levels[1].healths = gameDifficulty == GameDifficulty.REGULAR ? 4 : 6; // start with healths. 
  levels[1].freezes = gameDifficulty == GameDifficulty.REGULAR ? 0 : 1; // start with freezes. 
  levels[1].freezeTime = 20; // time in seconds
  levels[1].waterLevel = 150;
  levels[1].uaps = 16; // number of UAPs to include.
  levels[1].emptyBlocks = 0;
  levels[1].cubeSize = 40;
  levels[1].cubeStyle = 2; // image cube
  levels[1].gridWidth = 144;
  levels[1].gridDepth = 144;
  levels[1].drawWidth = 32;
  levels[1].drawDepth = 32;
  levels[1].healthsValue = 15; // max health value
  levels[1].heavingGround = false;
  levels[1].flatGround = false;
  levels[1].stickToGround = true;
  levels[1].noiseScale = 0.02f;
  levels[1].terrainSubtractor = -225f; 
  levels[1].terrainHeightMultiplier = 500f;
  levels[1].lightingRegular = false;
  levels[1].lightingAmbient = true;
  levels[1].lightingPointed = false;
  levels[1].lightingDirectional = true;
  levels[1].lightingSpot = false; 
  levels[1].ambientR = 185;
  levels[1].ambientG = 177;
  levels[1].ambientB = 195;
  levels[1].pointR = 255;
  levels[1].pointG = 0;
  levels[1].pointB = 0;
  levels[1].directionalR = 130;
  levels[1].directionalG = 88;
  levels[1].directionalB = 58;
  levels[1].altWeaponTempIncreasePerShot = 9; // increase gun temperature by this many degrees per shot. 
  levels[1].oneInWhatChanceOfMisfiringRapidBullet = 3;
  levels[1].minUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? 0.03f : 0.025f;
  levels[1].maxUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? 0.05f : 0.04f;
  levels[1].bulletSpeed = 300f;
  levels[1].bulletDamage = 75;
  levels[1].bulletDamageVariation = 20;
  levels[1].minUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 60 : 55;
  levels[1].maxUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 85 : 80;
  levels[1].bossSpeed = 0.08f;
  levels[1].bossBulletSpeed = 110f;
  levels[1].bossBulletDamage = 10; 
  levels[1].bossMissileDamage = 12;
  levels[1].bossHealthLossPerHit = 12;
  levels[1].bossHealth = 300;
  levels[1].bossDecisionCounterMin = 2;
  levels[1].bossDecisionCounterMax = 6;
  levels[1].bossOneInWhatChanceOfDecidingToFire = 3; // higher number lesser chance
  levels[1].bossOneInWhatChanceOfMissingShot = 5;
  levels[1].bossOneInWhatChanceOfSpecialAttack = 3;
  levels[1].minTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 0.8f : 0.7f;
  levels[1].maxTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 1.3f : 1.2f;
  levels[1].uapBulletDamage = gameDifficulty == GameDifficulty.REGULAR ? 8 : 6;
  levels[1].uapDecisionCounterMin = gameDifficulty == GameDifficulty.REGULAR ? 2 : 3;
  levels[1].uapDecisionCounterMax = gameDifficulty == GameDifficulty.REGULAR ? 7 : 8;
  levels[1].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.REGULAR ? 7 : 8; // higher number lesser chance
  levels[1].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.REGULAR ? 4 : 3;
  levels[1].airplanes = 25;
  levels[1].reverseRain = false;
  levels[1].showHealths = true; // turn off to disable healths from a level. 
  levels[1].showAnimals = true; // turn off to disable animals from a level. 
  levels[1].showAbductions = true; // turn off to disable abductions from a level. 
  levels[1].uapAlarmBoxBack = -550; // first number is negative and smaller
  levels[1].uapAlarmBoxLeft = -600; // first number is negative and smaller
  levels[1].uapAlarmBoxRight = 600; // second number is higher
  levels[1].uapAlarmBoxFront = 1600; // second number is higher
  levels[1].uapAlarmBoxTop = -200; // first number is negative and smaller
  levels[1].uapAlarmBoxBottom = 200; // second number is higher
  levels[1].bgColor = 0xff000000; // opaque black
  levels[1].water = false;
  levels[1].waterWaveAmplitude = 1;
  levels[1].waterWaveSpeed = 2;
  levels[1].drawBg = false;
  levels[1].backgroundImage = "";
  levels[1].songFile = "level1.mp3";
  // 00 is an octal literal equal to 0.
  levels[1].skyhorses = 00;
  levels[1].clouds = false;
}
}
