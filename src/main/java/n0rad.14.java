import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.sound.SoundFile;

public class n0rad extends PApplet {

  n0radTask N0radTask; 
  
  boolean attractActive = false;
  boolean bossPreviewActive = false;
  Boolean isQuaddieBlowingUp = false;
  Boolean isQuaddieBlowedUp = false;
  Boolean levelPassed = false;
  Boolean levelFailed = false;
  Boolean bossFightInProgress = false;
  Boolean drawCrosshair = true;
  PVector player;
  int locX, locZ;
  int health = 100;
  int skyhorsesDestroyed;
  float whaleLevel;
  
  Level lvl;
  Block[][] blocks;
  UAP[] UAPs;

  ArrayList<Airplane> airplanes = new ArrayList<Airplane>();
  Cloud[][] clouds;
  Skyhorse[] skyhorses;
  ReverseRaindrop[] reverseRain; // Raindrops for the reverseRain effect
  Pig[] pigs;

  // Set once loadLevel() has finished building the world.
  volatile boolean levelLoadReady = false;
  PImage[] textures = new PImage[4];
  
  int levelWidthMid;
  int levelDepthMid;
  int levelWidthMax;
  int levelDepthMax;
  int blockWidthMax;
  int blockDepthMax;
  int blockDrawWidthMax;
  int blockDrawDepthMax;
  int blockDrawWidthMid;
  int blockDrawDepthMid;
  int gridWidth;
  int gridDepth;
  int drawWidthMax;
  int drawDepthMax;
  int drawWidthMid;
  int drawDepthMid;
  int loadingAnimal;
  JSONObject translations;
  JSONArray supportedLanguages;
  String languageCode = "en";
  String languagePreference = "system";
  DesktopTextRenderer desktopText;
  Locale textLocale = Locale.ENGLISH;
  /**
   * Access-order LinkedHashMap: each get() moves an entry to the end, so iteration starts at the
   * least recently used raster, which rasterText evicts first.
   */
  LinkedHashMap<String, LocalizedRaster> textRasters = new LinkedHashMap<String, LocalizedRaster>(64, 0.75f, true);
  int textRasterBytes = 0;
  PImage mothershipArmorTexture;
  PShape mothershipHull;
  PShape mothershipDome;
  PShape mothershipRing;
  PShape mothershipReactor;
  JSONObject prefs;
  Boolean musicOn;
  Boolean soundOn;
  float musicVolume;
  SoundFile currentSong;
  SoundFile sndMoo;
  SoundFile sndBugawwwk;
  SoundFile sndBaaah;
  SoundFile sndOink;
  SoundFile sndWhale;
  SoundFile sndCroak;
  SoundFile sndCrowdOhh;
  SoundFile sndSplat;

  class ReverseRaindrop {
    float x, y, z, startY, vy;
    ReverseRaindrop(float x_, float y_, float z_, float initialY) {
      x = x_;
      y = y_;
      z = z_;
      startY = initialY;
      // A negative vy moves the drop upward at 20 to 30 units per frame.
      vy = random(-30, -20);
    }

    public void update() {
      y += vy;
      vy += 0.01f; // Slowly decelerates the rise
      if (y < -1000) { // Reset if it goes too high
        y = startY; 
      }
    }

    public void display() {
      // Draw a quick blue streak for the reverse rain
      for (int i = 8; i >= 0; i--) {
        pushMatrix();
        translate(x, y - (10 - i * 6), z);
        fill(0, 128, 255, 255 - (i * 32));
        sphere(2 - (i * 0.15f));
        popMatrix();
      }
    }
  }

  class LocalizedRaster {
    PImage image;
    float baseline;
    int bytes;

    LocalizedRaster(String text, float size) {
      DesktopTextRenderer.Raster raster = desktopText.render(text, size, languageCode);
      baseline = raster.baseline;
      image = createImage(raster.bitmap.getWidth(), raster.bitmap.getHeight(), ARGB);
      image.loadPixels();
      // Copies the rendered bitmap straight into the PImage pixel array, using a row stride of
      // image.width.
      raster.bitmap.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
      image.updatePixels();
      // Four bytes per ARGB pixel, e.g. 200x40 is 32,000 bytes. This is the figure counted against
      // the cache budget.
      bytes = image.width * image.height * 4;
      // The bitmap is no longer needed once its pixels are copied.
      raster.bitmap.flush();
    }
  }
  
  public void loadLevel() {
    isQuaddieBlowingUp = false;
    isQuaddieBlowedUp = false;
    drawCrosshair = true;
    levelPassed = false;
    levelFailed = false;
    bossFightInProgress = false;
    health = 100;
    skyhorsesDestroyed = 0;
    // With y growing downward, whales sit 175 units below the water level, e.g. 100 becomes 275.
    whaleLevel = lvl.waterLevel + 175.0f;
    // The block arrays are twice the grid size, so this starts the location at their centre.
    locX = lvl.gridWidth;
    locZ = lvl.gridDepth;
    gridWidth = lvl.gridWidth;
    gridDepth = lvl.gridDepth;

    // Half the world width in units, e.g. gridWidth 50 and cubeSize 20 give 1000, with
    // levelWidthMax at 2000.
    levelWidthMid = lvl.gridWidth * lvl.cubeSize;
    levelDepthMid = lvl.gridDepth * lvl.cubeSize;
    
    // These define the "maps" - cow, chicken, water
    blockWidthMax = (lvl.gridWidth*2);
    blockDepthMax = (lvl.gridDepth*2);

    blockDrawWidthMid = lvl.drawWidth;
    blockDrawDepthMid = lvl.drawDepth;

    blockDrawWidthMax = lvl.drawWidth*2;
    blockDrawDepthMax = lvl.drawDepth*2;

    levelWidthMax = blockWidthMax * lvl.cubeSize;
    levelDepthMax = blockDepthMax * lvl.cubeSize;

    drawWidthMax = blockDrawWidthMax * lvl.cubeSize;
    drawDepthMax = blockDrawDepthMax * lvl.cubeSize;

    drawWidthMid = blockDrawWidthMid * lvl.cubeSize;
    drawDepthMid = blockDrawDepthMid * lvl.cubeSize;

    noiseDetail(lvl.noiseOctaves, lvl.noiseFalloff);

    if(isOpenSkyLevel()) {
      createOpenSkyGroundColors();
    }

    // Indexed [z][x]. Subtracting gridWidth/gridDepth centres the world on the origin: i runs
    // 0..2*gridWidth-1, so x runs -gridWidth..gridWidth-1.
    blocks = new Block[blockDepthMax][blockWidthMax];
    
    for (int j=0;j<blockDepthMax;j++) {
      for (int i=0;i<blockWidthMax;i++) {
        // Here, we generate a texture index for each block.
        float noiseVal = noise((i)*0.1f, (j)*0.1f);
        // Noise in 0..1 scaled by the four textures gives an index of 0..3.
        int n = PApplet.parseInt(noiseVal*textures.length);
    
        // Here we generate a y for each block.
        int y = lvl.heavingGround ? 300 : (int)(noise(i*lvl.noiseScale, j*lvl.noiseScale) * lvl.terrainHeightMultiplier - lvl.terrainSubtractor);

        blocks[j][i] = new Block(i-gridWidth, y, j-gridDepth, lvl.cubeStyle, n);

        if (isDuskLevel()) {
          blocks[j][i].duskGroundColor = duskGroundColor(i, j);
        }

        if (isHighlandLevel()) {
          blocks[j][i].highlandGroundColor = highlandGroundColor(i, j);
        }
      }
    }

    if (lvl.clouds) {
      clouds = new Cloud[blockDepthMax][blockWidthMax];
      
      for (int j=0;j<blockDepthMax;j++) {
        for (int i=0;i<blockWidthMax;i++) {
          // Here, we generate a type for each cloud.
          float noiseVal = noise((i)*0.1f, (j)*0.1f);
          int n = PApplet.parseInt(noiseVal*3);
          // Noise gives 0..2, and 1 is folded into 0, so only types 0 and 2 occur.
          n = n > 1 ? n : 0;
          clouds[j][i] = new Cloud(i-gridWidth, -200, j-gridDepth, n);
        }
      }
    }

    if (lvl.reverseRain) {
      reverseRain = new ReverseRaindrop[50];
      for(int i = 0; i < 50; i++) {
        reverseRain[i] = new ReverseRaindrop(randomBetween(-drawWidthMid,drawWidthMid), randomBetween(-1000f,0f), randomBetween(-drawDepthMid,drawDepthMid), lvl.waterLevel); 
      }
    }

    if (lvl.skyhorses > 0) {
      skyhorses = new Skyhorse[lvl.skyhorses];
      
      for(int i = 0;i<lvl.skyhorses;i++) {
        skyhorses[i] = new Skyhorse(randomBetween(0, blockWidthMax),randomBetween(0, blockDepthMax));
      }
    }
      
    for(int i = 0; i < lvl.emptyBlocks; i++) {
      // The same block can be picked twice, so there may be fewer empty blocks than emptyBlocks.
      Block selectedBlock = blocks[randomBetween(0, blockDepthMax)][randomBetween(0, blockWidthMax)];

      // Mark the block empty
      selectedBlock.textureIndex = -1;
      selectedBlock.state = -1;
    }
    
    for(int i = 0; i < lvl.cows; i++) {
      Block b;
      do {
        // The offset keeps animals about one draw width from the map edges. The loop re-rolls
        // until it finds a non-empty, animal-free block, so there must be more such blocks than
        // animals.
        b = blocks[randomBetween(0, blockDepthMax-blockDrawDepthMax)+blockDrawDepthMid][randomBetween(0, blockWidthMax-blockDrawWidthMax)+blockDrawWidthMid];
      } while (b.textureIndex == -1 || b.hasAnimal());
      b.hasCow = true;
      // With y growing downward, a block below the water surface gets a boat.
      if(lvl.water && b.y > lvl.waterLevel) {
        b.hasBoat = true;
      }
    }

    for(int i = 0; i < lvl.chickens; i++) {
      Block b;
      do {
        b = blocks[randomBetween(0, blockDepthMax-blockDrawDepthMax)+blockDrawDepthMid][randomBetween(0, blockWidthMax-blockDrawWidthMax)+blockDrawWidthMid];
      } while (b.textureIndex == -1 || b.hasAnimal());
      b.hasChicken = true;
      if(lvl.water && b.y > lvl.waterLevel) {
        b.hasBoat = true;
      }
    }

    for(int i = 0; i < lvl.sheep; i++) {
      Block b;
      do {
        b = blocks[randomBetween(0, blockDepthMax-blockDrawDepthMax)+blockDrawDepthMid][randomBetween(0, blockWidthMax-blockDrawWidthMax)+blockDrawWidthMid];
      } while (b.textureIndex == -1 || b.hasAnimal());
      b.hasSheep = true;
      if(lvl.water && b.y > lvl.waterLevel) {
        b.hasBoat = true;
      }
    }
      
    for(int i = 0; i < lvl.frogs; i++) {
      Block b;
      do {
        b = blocks[randomBetween(0, blockDepthMax-blockDrawDepthMax)+blockDrawDepthMid][randomBetween(0, blockWidthMax-blockDrawWidthMax)+blockDrawWidthMid];
      } while (b.textureIndex == -1 || b.hasAnimal());
      b.hasFrog = true;
    }

    for(int i = 0; i < lvl.whales; i++) {
      Block b;
      do {
        b = blocks[randomBetween(0, blockDepthMax-blockDrawDepthMax)+blockDrawDepthMid][randomBetween(0, blockWidthMax-blockDrawWidthMax)+blockDrawWidthMid];
      } while (b.textureIndex == -1 || b.hasAnimal());
      b.hasWhale = true;
    }

    if (lvl.pigs > 0) {
      pigs = new Pig[lvl.pigs];
 
      for (int i = 0; i < pigs.length; i++){
        pigs[i] = new Pig(i, levelWidthMid/2, 100, levelDepthMid/2, drawWidthMax, drawDepthMax);
      }
    }

    for (int i = 0; i < lvl.healths; i++){
      Block b;
      int x, z;
      do {
        x = randomBetween(0, blockWidthMax-blockDrawWidthMax) + blockDrawWidthMid;
        z = randomBetween(0, blockDepthMax-blockDrawDepthMax) + blockDrawDepthMid;
        b = blocks[z][x];
      } while (
        b.textureIndex == -1 || 
        b.hasAnimal() || 
        b.hasHealth ||
        b.hasFreeze ||
        (x > gridWidth - 20 && x < gridWidth + 20 && z > gridDepth - 20 && z < gridDepth + 20)
      );
      b.hasHealth = true;
    }

    for (int i = 0; i < lvl.freezes; i++){
      Block b;
      int x, z;
      do {
        // gridWidth*2 equals blockWidthMax, so this range is the same as for health pickups.
        x = randomBetween(0, gridWidth*2-blockDrawWidthMax) + blockDrawWidthMid;
        z = randomBetween(0, gridDepth*2-blockDrawDepthMax) + blockDrawDepthMid;
        b = blocks[z][x];
      } while (
        b.textureIndex == -1 || 
        b.hasAnimal() || 
        b.hasHealth ||
        b.hasFreeze ||
        (x > gridWidth - 20 && x < gridWidth + 20 && z > gridDepth - 20 && z < gridDepth + 20)
      );
      b.hasFreeze = true;
    }
      
    // Build the block indexes for the new level.
    buildBlockIndexes();

    UAPs = new UAP[lvl.uaps];
    
    for(int i = 0;i < UAPs.length; i++) {
      // UAPs spawn at y -1000, scattered across x and z from -500 to 500.
      UAPs[i] = new UAP(new PVector(randomBetween(0f, 1000f) - 500f, -1000, randomBetween(0f, 1000f) - 500f), N0radTask, !bossPreviewActive);
      if (bossPreviewActive) {
        UAPs[i].isBlowedUp = true; // The boss preview starts with the UAPs already blown up
      }
    }

    prepareWaveMothership();
      
    // The list outlives a single level, so old airplanes must go first.
    airplanes.clear();
    for(int i = 0; i < lvl.airplanes; i++) {
      // Randomize X across the map width and Y for altitude variation
      airplanes.add(new Airplane(random(1) * levelWidthMax - levelWidthMid, -300 + (random(1) * 100 - 50), random(1) * levelDepthMax - levelDepthMid));
    }
    
    // Sounds are loaded only for things present in this level.
    if(soundOn) {
      if(lvl.cows > 0) {
        sndMoo = new SoundFile(this, "m00.wav");
      }
      if(lvl.chickens > 0) {
        sndBugawwwk = new SoundFile(this, "bugawwwk.wav");
      }
      if(lvl.sheep > 0) {
        sndBaaah = new SoundFile(this, "baaah.wav");
      }
      if(lvl.airplanes > 0) {
        sndCrowdOhh = new SoundFile(this, "crowdohh.wav");
      }
      if(lvl.skyhorses > 0) {
        sndSplat = new SoundFile(this, "splat.wav");
      }
      if(lvl.pigs > 0) {
        sndOink = new SoundFile(this, "oink.wav");
      }
      if(lvl.whales > 0) {
        sndWhale = new SoundFile(this, "whale.wav");
      }
      if(lvl.frogs > 0) {
        sndCroak = new SoundFile(this, "croak.wav");
      }
    }
    
    // 0.5235988 rad is 30 degrees, half of a 60 degree field of view
    player = new PVector(0, 0, (height/2.0f) / tan(0.5235988f));

    // The attract mode plays no song.
    if(musicOn && !attractActive) {
      currentSong = new SoundFile(this, lvl.songFile);
      currentSong.amp(musicVolume);
    }
    // Set last and volatile, so a thread that sees true also sees the fully built world.
    levelLoadReady = true;
  }
  
  public void changeLoadingAnimal() {
    loadingAnimal++;
    
    // Cycles through 0..3.
    if(loadingAnimal > 3) {
      loadingAnimal = 0;
    }
  }
  
  public void applyTextureRecursive(PShape s, PImage tex) {
    // Textures go only on leaf shapes. Groups just recurse into their children.
    if (s.getChildCount() > 0) {
      for (int i = 0; i < s.getChildCount(); i++) {
        applyTextureRecursive(s.getChild(i), tex);
      }
    } else {
      s.setTexture(tex);
    }
  }

  public void loadShaders() {
  }

  public void loadLocalization() {
    supportedLanguages = loadJSONArray("locales/languages.json");
    try {
      desktopText = new DesktopTextRenderer(new File(dataPath("fonts")));
    } catch (Exception e) {
      throw new RuntimeException("Could not load bundled language fonts", e);
    }
    selectLanguage(prefs.getString("language", "system"));
  }

  public boolean supportsLanguage(String code) {
    for (int i = 0; i < supportedLanguages.size(); i++) {
      if (supportedLanguages.getJSONObject(i).getString("code").equals(code)) return true;
    }
    return false;
  }

  public String matchLanguage(Locale locale) {
    String lang = locale.getLanguage();
    // Locale can report legacy language codes. These are mapped before the supportsLanguage check
    // at the end.
    if (lang.equals("iw")) lang = "he";
    if (lang.equals("in")) lang = "id";
    if (lang.equals("tl")) lang = "fil";
    if (lang.equals("zh")) {
      String script = locale.getScript();
      // && binds tighter than ||: it is traditional if the script is Hant, or if there is no
      // script and the country is TW, HK or MO.
      boolean traditional = script.equals("Hant") || script.length() == 0 &&
        (locale.getCountry().equals("TW") || locale.getCountry().equals("HK") || locale.getCountry().equals("MO"));
      // Chinese and Portuguese always return a regional variant without checking supportsLanguage.
      return traditional ? "zh-TW" : "zh-CN";
    }
    if (lang.equals("pt")) return locale.getCountry().equals("PT") ? "pt-PT" : "pt-BR";
    return supportsLanguage(lang) ? lang : null;
  }

  public String deviceLanguage() {
    String match = matchLanguage(Locale.getDefault(Locale.Category.DISPLAY));
    // A device language with no match falls back to English.
    return match == null ? "en" : match;
  }

  public void selectLanguage(String preference) {
    // An unsupported stored preference is treated as "system".
    languagePreference = preference.equals("system") || supportsLanguage(preference) ? preference : "system";
    languageCode = languagePreference.equals("system") ? deviceLanguage() : languagePreference;
    String[] parts = languageCode.split("-");
    // A regional code such as "zh-TW" becomes Locale("zh", "TW"), and "en" becomes Locale("en").
    textLocale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    translations = loadJSONObject("locales/" + languageCode + ".json");
    // If the language file yields null, the English table is used instead.
    if (translations == null) translations = loadJSONObject("locales/en.json");
    // Cached rasters were rendered for the previous language, so they are dropped and the byte
    // count is reset with them.
    textRasters.clear();
    textRasterBytes = 0;
  }

  public String tr(String key, Object... arguments) {
    // A missing key or missing table shows the key itself. Keys are the English text.
    String value = translations == null || !translations.hasKey(key) ? key : translations.getString(key);
    // Replaces every {0}, {1}, ... with the matching argument, e.g. "Level {0}" with 3 gives
    // "Level 3".
    for (int i = 0; i < arguments.length; i++) value = value.replace("{" + i + "}", String.valueOf(arguments[i]));
    return value;
  }

  public String languageName() {
    if (languagePreference.equals("system")) return tr("Device language");
    for (int i = 0; i < supportedLanguages.size(); i++) {
      JSONObject item = supportedLanguages.getJSONObject(i);
      if (item.getString("code").equals(languageCode)) return item.getString("name");
    }
    return "English";
  }

  public LocalizedRaster rasterText(String value, float size) {
    // The key combines size and text, e.g. "24.0\nScore", so the same string at two sizes is
    // cached as two rasters.
    String cacheKey = size + "\n" + value;
    LocalizedRaster raster = textRasters.get(cacheKey);
    if (raster == null) {
      raster = new LocalizedRaster(value, size);
      // Evicts least recently used rasters until the new one fits the 8 MiB (8,388,608 byte)
      // budget. A 1000x200 raster costs 800,000 bytes, so about ten such rasters fit.
      while (!textRasters.isEmpty() && textRasterBytes + raster.bytes > 8 * 1024 * 1024) {
        String oldest = textRasters.keySet().iterator().next();
        textRasterBytes -= textRasters.remove(oldest).bytes;
      }
      // A raster bigger than the whole budget is still returned but never cached. By this point
      // the loop has already emptied the cache.
      if (raster.bytes <= 8 * 1024 * 1024) {
        textRasters.put(cacheKey, raster);
        textRasterBytes += raster.bytes;
      }
    }
    return raster;
  }

  public float localizedWidth(String value, float size, float maxWidth) {
    return min(maxWidth, rasterText(tr(value), size).image.width);
  }

  public void uiText(Object value, float x, float y) {
    uiText(g, String.valueOf(value), x, y, width * 0.9f);
  }

  public void uiText(PGraphics pg, String value, float x, float y) {
    uiText(pg, value, x, y, width * 0.9f);
  }

  public void uiText(PGraphics pg, String value, float x, float y, float maxWidth) {
    // Null or empty text draws nothing.
    if (value == null || value.length() == 0) return;
    // The size is kept at least 1 before rendering.
    LocalizedRaster raster = rasterText(tr(value), max(1, pg.textSize));
    // Text only ever shrinks to fit, never grows. A 1200-pixel raster with maxWidth 900 gets a
    // scale of 0.75.
    float scale = min(1f, maxWidth / raster.image.width);
    float w = raster.image.width * scale;
    float h = raster.image.height * scale;
    float left = pg.textAlign == CENTER ? x - w / 2f : pg.textAlign == RIGHT ? x - w : x;
    float top = pg.textAlignY == CENTER ? y - h / 2f :
                pg.textAlignY == TOP ? y : pg.textAlignY == BOTTOM ? y - h : y - raster.baseline * scale;
    pg.pushStyle();
    pg.imageMode(CORNER);
    // Tinting the white glyph image with the fill colour colours the text. push/popStyle restore
    // the caller's tint and imageMode.
    pg.tint(pg.fillColor);
    pg.image(raster.image, left, top, w, h);
    pg.popStyle();
  }

  public void prepareMothershipAppearance() {
    // Shapes are built only once, and later calls do nothing.
    if (mothershipHull != null) return;
    mothershipHull = createShape(SPHERE, 50);
    mothershipHull.setTexture(mothershipArmorTexture);
    mothershipHull.setStroke(false);
    mothershipDome = createShape(SPHERE, 25);
    mothershipDome.setTexture(mothershipArmorTexture);
    mothershipDome.setStroke(false);
    mothershipReactor = createShape(SPHERE, 25);
    mothershipReactor.setStroke(false);
    // disableStyle lets the reactor take whatever fill is current when it is drawn.
    mothershipReactor.disableStyle();
    mothershipRing = createShape(GROUP);
    for (int i = 0; i < 24; i++) {
      // Twenty-four segments, 15 degrees apart, on an 80-unit radius.
      float a = TWO_PI * i / 24f;
      PShape segment = createShape(BOX, 15, 8, 30);
      segment.translate(cos(a) * 80f, sin(a) * 80f, 0f);
      segment.rotate(a, 0, 0, 1);
      segment.setTexture(mothershipArmorTexture);
      segment.setStroke(false);
      mothershipRing.addChild(segment);
    }
  }

}
