import com.jogamp.nativewindow.util.RectangleImmutable;
import com.jogamp.newt.opengl.GLWindow;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PMatrix3D;
import processing.core.PShape;
import processing.core.PVector;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.opengl.PGL;
import processing.opengl.PGraphicsOpenGL;
import processing.opengl.PJOGL;
import processing.sound.SinOsc;
import processing.sound.SoundFile;

public class n0rad extends PApplet {
    n0radTask bulletHitListener;

    GameScreen currentScreen = GameScreen.STARTUP;
    String version = "1.9.5";

    int level = 0;

    // Achievement names, descriptions and progress targets share one index.
    String[] achievementNames = {
        "First Response",
        "Planet Protector",
        "Animal Advocate",
        "Sanctuary",
        "Nobody Left Behind",
        "Siege Breaker",
        "Holding the Line",
        "Unshakable"
    };
    String[] achievementDescriptions = {
        "Complete the first mission after training.",
        "Complete all eight campaign missions.",
        "Save 100 animals in successful missions or waves.",
        "Save 1,000 animals in successful missions or waves.",
        "Finish a mission or wave without losing an animal.",
        "Complete Wave 5.",
        "Complete Wave 10.",
        "Complete Wave 25."
    };
    /**
     * Targets count progress units. Several goals are 1 because a single qualifying run is enough.
     */
    int[] achievementTargets = {1, 8, 100, 1000, 1, 5, 10, 25};
    ArrayList<Integer> achievementNotifications = new ArrayList<Integer>();
    /**
     * -1 lies outside the achievement indices.
     */
    int achievementNotice = -1;
    int achievementNoticeRemaining = 0;
    int achievementNoticeLastTick = 0;
    JSONObject achievementProgress = new JSONObject();
    boolean achievementAttempt = false;
    int achievementStartingAnimals = 0;

    // Idle attract mode state.
    final int ATTRACT_IDLE_MS = 20000;
    final int ATTRACT_DEMO_MS = 45000;
    /**
     * 50 ms allows at most 20 pilot moves per second.
     */
    final int ATTRACT_MOVE_INTERVAL_MS = 50;
    final float ATTRACT_AIM_SPEED = 0.38f;
    boolean attractActive = false;
    boolean attractExitPending = false;
    boolean attractFinished = false;
    boolean attractSuppressClick = false;
    int attractIdleSince = 0;
    int attractStarted = 0;
    int attractNextLevel = 0;
    int attractSavedLevel = 0;
    boolean attractSavedWaveAttack = false;
    UAP attractTarget = null;
    float attractAimX = 0;
    float attractAimY = 0;
    float attractWantedAimX = 0;
    float attractWantedAimY = 0;
    int attractLastPilotFrame = 0;
    int attractNextDecision = 0;
    int attractNextShot = 0;
    int attractBurstRemaining = 0;
    int attractNextMove = 0;

    // Attributions scroll state.
    float attribsYoffset = 0;
    float attribsYoffsetInc = -0.25f;

    ArrayList<Block> animalBlocks = new ArrayList<Block>();
    ArrayList<Block> mapBlocks = new ArrayList<Block>();
    ArrayList<Block> updatingBlocks = new ArrayList<Block>();

    // Boss preview state.
    boolean bossPreviewActive = false;
    Level bossPreviewLevel = null;
    int nextBossPreviewVariant = 0;
    /**
     * Wave number whose level setup is used for the boss preview.
     */
    final int BOSS_PREVIEW_WAVE = 14;
    /**
     * Three preview names; nextBossPreviewVariant picks among them.
     */
    final String[] bossPreviewNames = { "Abductor", "Gunner", "Carrier" };

    PVector buttonA_pos;
    PVector buttonB_pos;
    float buttonW = 200;
    float buttonH = 80;
    float dialogAlpha = 0;
    String dialogText = "";
    DialogCallback currentDialogCallback = null;
    boolean dialogAppearing = false;

    int mapTop;

    int sineValue = 0;

    PShape quadcopterShape, propShape, motorShape1, motorShape2;
    float propAngle = 0;
    float propSpinSpeed = 0.6f;
    float vibIntensity = 0.4f;

    Boolean devMode = false;

    /**
     * Debug overlays, fixed off by being final.
     */
    final Boolean showUapCounts = false;
    final Boolean showAlarmBox = false;
    final Boolean showHitbox = false;
    final Boolean showPlayerHitbox = false;

    final float uapRotationSpeed = 0.25f;
    final float healthRotationSpeed = 0.05f;
    final float freezeRotationSpeed = 0.05f;
    final float animalFallSpeed = 8;
    final int togglerInterval = 20;
    final int raindropCount = 50;
    final int bulletCooldownDelay = 6;
    final int rapidBulletCooldownDelay = 90;
    final int missileCooldownDelay = 50;
    final int targetProximityRequirement =20;
    final int objectCollectionDistance = 8;
    final int bossProximityRequirement = 700;

    /**
     * Processing's y axis points down, so UAPs fly 600 units above the floor.
     */
    final int uapLevel = -300;
    final int floorLevel = 300;

    final int universalFloorLevel = 1000;

    // Player hitbox constants
    final int playerHitboxLeft = -250;
    final int playerHitboxRight = 250;
    final int playerHitboxTop = -100;
    final int playerHitboxBottom = 100;
    final int playerHitboxFront = 50;
    final int playerHitboxBack = 750;

    // NPC hitbox constants
    final int uapHitboxWidth = 120;
    final int uapHitboxHeight = 55;
    final int uapHitboxDepth = 120;

    /**
     * The boss box is 320 x 255 x 320, against 120 x 55 x 120 for ordinary UAPs.
     */
    final int bossHitboxWidth = 320;
    final int bossHitboxHeight = 255;
    final int bossHitboxDepth = 320;

    final int airplaneHitboxWidth = 120;
    final int airplaneHitboxHeight = 55;
    final int airplaneHitboxDepth = 120;

    final int skyhorseHitboxWidth = 120;
    final int skyhorseHitboxHeight = 55;
    final int skyhorseHitboxDepth = 120;

    Boolean isQuaddieBlowingUp = false;
    Boolean isQuaddieBlowedUp = false;
    Boolean levelPassed = false;
    Boolean levelFailed = false;
    Boolean firstLoop = true;
    Boolean gameInProgress = false;
    Boolean toggler = false;
    Boolean bossFightInProgress = false;
    Boolean uapsFrozen = false;
    Boolean paused = false;
    Boolean sceneRotationLeft = false;
    Boolean sceneRotationRight = false;
    Boolean waveAttack = false;
    Boolean drawCrosshair = true;
    /**
     * Number of levels in the wave attack set.
     */
    final int waveAttackLevelCount = 50;
    PVector player;
    PVector playerSelectedTarget;
    int displayCount, preferredDisplay;
    int locX, locZ, locXcorrected, locZcorrected;
    int health = 100;
    int healthReceivedIndicatorTimer = 0;
    int freezeReceivedIndicatorTimer = 0;
    int bulletCooldownTimer = 0;
    int rapidBulletCooldownTimer = 0;
    int missileCooldownTimer = 0;
    int altWeaponTemperature = 0;
    int skyhorsesDestroyed;
    int togglerCount;
    int waterWaveSineIndex;
    float rotX, rotY, rotZ;
    float sceneRotationSpeed = 0.05f;
    float tunnelRot;
    float tunnelZoom;
    float whaleLevel;
    float fireballXscale = 0.3f;
    float fireballYscale = 0.3f;
    float fireballZscale = 0.3f;
    float fireballAlpha;
    float droneZtranslate;
    String levelFailedReason;
    long levelStartTime;
    long levelTimeElapsed;
    long levelStatsDisplayTime;

    PeasyCam cam;
    Random rand;
    float[] sineTable;
    Level[] levels;
    Level[] waveAttackLevels;
    Level lvl;
    Block[][] blocks;
    UAP[] UAPs;
    ArrayList<BlockParticle> quaddieBlox = new ArrayList<BlockParticle>();
    ArrayList<uapBullet> uapBullets = new ArrayList<uapBullet>();
    ArrayList<Bullet> bullets = new ArrayList<Bullet>();
    ArrayList<RapidBullet> rapidBullets = new ArrayList<RapidBullet>();
    ArrayList<Airplane> airplanes = new ArrayList<Airplane>();
    Cloud[][] clouds;
    Skyhorse[] skyhorses;
    ReverseRaindrop[] reverseRain;
    Boss boss;
    Pig[] pigs;

    // fonts
    PFont gameFont, titleFont;
    int mainMenuTextSize = 72;
    int infoTextSize = 10;
    int backTextSize = 64;
    int textMargin = 10;

    boolean desktopFullscreen = false;
    /**
     * volatile because the flag is shared with another thread during the fullscreen switch.
     */
    volatile boolean fullscreenSwitchInProgress = false;
    boolean fullscreenEnterHeld = false;
    int windowedX, windowedY, windowedWidth, windowedHeight;
    int titleUnlockClicks = 0;
    int hudLeft, hudTop;
    float meterWidth = 1050;
    float bossMeterWidth;
    float cornerRadius = 15;
    int crosshairSize = 20;

    // controls
    Boolean upPressed = false;
    Boolean downPressed = false;
    Boolean leftPressed = false;
    Boolean rightPressed = false;
    Boolean firePressed = false;
    Boolean fire2Pressed = false;
    boolean escapeHeld = false;

    menuItem[] languageMenuItems;
    int languagePage = 0;
    final int LANGUAGES_PER_PAGE = 8;

    PImage duskSky;
    PGraphics duskPlanetView;
    PShape duskPlanetSphere;
    float duskPlanetRenderedTime = -1;
    float duskTime = 0;
    int duskLastMillis = 0;
    PImage highlandSky, beachSandTexture, level6Plasma, level6ObsidianTexture, level8EclipseSky, level8BasaltTexture;
    PImage[] fractureGroundTextures;
    PShape openSkyDome, openSkyCloudBanks, openSkyRidges;
    int[][] openSkyGroundColors;
    PImage openSkyGroundTexture;
    int[] level6PlasmaIndices, level6PlasmaPalette;
    int level6PlasmaPhase = -1;
    /**
     * Both fields are volatile so the level loader's result or exception is seen by the thread
     * that polls them.
     */
    volatile boolean levelLoadReady = false;
    volatile RuntimeException levelLoadFailure = null;
    int levelGraphicsStage = 0;

    PGraphics dialogBuffer;

    PImage[] textures = new PImage[4];
    PImage uapTexture = new PImage();
    PImage background = new PImage();
    PImage explosionTex = new PImage();
    PImage droneTex1 = new PImage();
    PImage droneTex2 = new PImage();
    PImage whiteTex;

    /**
     * 3/4 of PI is 135 degrees.
     */
    float loadingScreenAngle = PI * (3.0f/4.0f);
    int levelWidthMid,
        levelDepthMid,
        levelWidthMax,
        levelDepthMax,
        blockWidthMax,
        blockDepthMax,
        blockDrawWidthMax,
        blockDrawDepthMax,
        blockDrawWidthMid,
        blockDrawDepthMid,
        gridWidth,
        gridDepth,
        drawWidthMax,
        drawDepthMax,
        drawWidthMid,
        drawDepthMid;

    int loadingAnimal;
    final int maxLoadingAnimal = 3;

    JSONObject translations;
    JSONArray supportedLanguages;
    String languageCode = "en";
    String languagePreference = "system";
    DesktopTextRenderer desktopText;
    Locale textLocale = Locale.ENGLISH;
    /**
     * The third constructor argument turns on access order, so each get moves an entry to the end
     * and iteration starts at the least recently used raster. textRasterBytes tracks the cached
     * total against MAX_TEXT_RASTER_BYTES.
     */
    LinkedHashMap<String, LocalizedRaster> textRasters = new LinkedHashMap<String, LocalizedRaster>(64, 0.75f, true);
    int textRasterBytes = 0;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes, which is about 64 rasters of 512 x 64 pixels at 4 bytes
     * each.
     */
    final int MAX_TEXT_RASTER_BYTES = 8 * 1024 * 1024;

    PImage mothershipArmorTexture;
    PShape mothershipHull, mothershipDome, mothershipRing, mothershipReactor;

    float centerX;
    float centerY;

    // player movement
    float vx;
    float vz;
    float vxTarget;
    float vzTarget;
    boolean vxStabilizing;
    boolean vzStabilizing;
    boolean vxMoving;
    boolean vzMoving;

    JSONObject playerStatistics = new JSONObject();
    boolean statisticsAttempt = false;
    boolean statisticsRunning = false;
    boolean statisticsDirty = false;
    boolean statisticsWave = false;
    int statisticsLevel = 0;
    long statisticsLastTick = 0;
    long statisticsLastSave = 0;

    long freezeRemainingMillis = 0;
    int freezeLastTick = 0;
    boolean freezeTimerRunning = false;

    menuItem[] powerupsMenuItems;
    String resultMsg = "Powerups are unavailable.";

    JSONObject prefs;
    menuItem[] settingsMenuItems;
    int gameFontSize;
    int settingsMenuTextSize = 48;
    int powerUp1;
    int powerUp2;
    int resolutionWidth;
    int resolutionHeight;
    int highestLevelPassed = -1;
    int highestWavePassed = -1;
    Boolean musicOn;
    Boolean soundOn;
    Boolean invertMovementX;
    Boolean invertMovementZ;
    Boolean invertTilt;
    GameDifficulty gameDifficulty;
    float lookSensitivity;
    float soundVolume;
    float musicVolume;

    final int SETTINGS_MENU_ID_DISPLAYPREF = 0;
    final int SETTINGS_MENU_ID_RESOLUTION = 1;
    final int SETTINGS_MENU_ID_SOUNDTOGGLE = 2;
    final int SETTINGS_MENU_ID_MUSICTOGGLE = 3;
    final int SETTINGS_MENU_ID_SOUNDVOLUME = 4;
    final int SETTINGS_MENU_ID_MUSICVOLUME = 5;
    final int SETTINGS_MENU_ID_INVERTMOVEX = 6;
    final int SETTINGS_MENU_ID_INVERTMOVEZ = 7;
    final int SETTINGS_MENU_ID_INVERTTILT = 8;
    final int SETTINGS_MENU_ID_LOOKSENSITIVITY = 9;
    final int SETTINGS_MENU_ID_GAMEFONTSIZE = 10;
    final int SETTINGS_MENU_ID_GAMEDIFFICULTY = 11;
    final int SETTINGS_MENU_ID_CURRENTLEVEL = 12;
    final int SETTINGS_MENU_ID_SAVEANDBACK = 13;
    final int SETTINGS_MENU_ID_NOTE = 14;
    final int SETTINGS_MENU_ID_LANGUAGE = 15;

    PImage ringTex, coreTex;
    PImage tex;
    PShape cow;
    PShape chicken;
    PShape sheep;
    PShape pig;
    PShape whale;
    PShape frog;
    PShape uap;
    PShape uap2;
    PShape ring;
    PShape core;
    PShape whiteUap;
    PShape whiteUap2;
    PShape whiteRing;
    PShape whiteCore;
    PShape uapBullet;
    PShape explosion;
    PShape tunnel;
    int segments = 1024;
    int sides = 64;
    int radius = 1540;
    int colorA = color(12, 12, 12);
    int colorB = color(24, 24, 24);
    SinOsc shipHum;
    SinOsc shipBeamTone;
    boolean shipHumPlaying = false;
    boolean shipBeamPlaying = false;
    float shipHumGain = 0;
    float shipBeamGain = 0;

    PShape skyhorseBody;

    SoundFile currentSong;
    SoundFile sndMoo;
    SoundFile sndBugawwwk;
    SoundFile sndBaaah;
    SoundFile sndOink;
    SoundFile sndWhale;
    SoundFile sndCroak;
    SoundFile sndFire;
    SoundFile sndUapDamaged;
    SoundFile sndExplode;
    SoundFile sndExplode2;
    SoundFile sndOw;
    SoundFile sndPew;
    SoundFile sndUapDescent;
    SoundFile sndCrowdOhh;
    SoundFile sndSplat;
    SoundFile sndMenuAmbience;
    SoundFile sndMenuMouseOver;
    SoundFile sndFreezeUAPs;
    SoundFile sndUnfreezeUAPs;

    int lastMooTime = 0, mooCooldown = 1250;
    int lastBugawwwkTime = 0, bugawwwkCooldown = 1250;
    int lastBaaahTime = 0, baaahCooldown = 1250;
    int lastOinkTime = 0, oinkCooldown = 1250;
    int lastWhaleTime = 0, whaleCooldown = 1250;
    int lastCroakTime = 0, croakCooldown = 1250;
    int lastOwTime = 0, owCooldown = 500;
    int lastMissileOwTime = 0, missileOwCooldown = 500;
    int lastPewTime = 0, pewCooldown = 500;
    int lastUapDamagedTime = 0, uapDamagedCooldown = 1250;
    int lastExplodeTime = 0, explodeCooldown = 1250;
    int lastExplode2Time = 0, explode2Cooldown = 1250;

    PImage companyLogo;
    SoundFile startupSnort;
    /**
     * -1 means the startup sequence has not begun.
     */
    int startupStartedAt = -1;
    boolean startupSnortPlayed = false;
    final int startupFadeInMillis = 1000;
    final int startupTextSlideMillis = 1600;
    final int startupHoldMillis = 2200;
    final int startupFadeMillis = 1000;
    boolean startupBlackFramePresented = false;
    boolean startupAssetsReady = false;

    float[][] groundCorners;
    float[][] waterCorners;
    int terrainStartX, terrainStartZ;
    String scrollText = "";
    /**
     * Set 10 s before the millis() origin, so at launch the time since the announcement is already
     * at least 10,000 ms.
     */
    int bossAnnouncementStarted = -10000;
    boolean epiloguePreviewPending = false;
    int epilogueStarted = 0;
    int epilogueSoundBeat = 0;

    PGraphics titleScreen;
    PGraphics n0radText;
    menuItem[] titleScreenMenuItems;
    menuItem menuBack;
    Star[] stars;

    final int MAIN_MENU_ID_PLAY = 0;
    final int MAIN_MENU_ID_WAVEATTACK = 1;
    final int MAIN_MENU_ID_SETTINGS = 2;
    final int MAIN_MENU_ID_HOWTOPLAY = 3;
    final int MAIN_MENU_ID_ATTRIBUTIONS = 4;
    final int MAIN_MENU_ID_QUIT = 5;
    final int MAIN_MENU_ID_ACHIEVEMENTS = 6;
    final int MULTI_MENU_ID_BACK = 99;

    PVector swipeStart;
    PVector currentSwipe;
    boolean swiping = false;
    boolean aimSwiping = false;
    float moveSpeedX = 0.0075f;
    float moveSpeedZ = 0.0075f;
    long touchTime;
    long lastTouchTime;
    int doubleTapThreshold = 400;
    int aimAreaX;
    int aimAreaWidth;
    float lookX;
    float lookY;
    float pitch;
    float yaw;

    // Tutorial state.
    final int TUTORIAL_READ_MS = 4 * 1000;
    final int TUTORIAL_SHOT_FEEDBACK_MS = 600;
    int tutorialShotFeedbackRemaining = 0;
    Bullet tutorialPracticeBullet = null;
    int tutorialStep = 0;
    int tutorialDirections = 0;
    int tutorialReadRemaining;
    int tutorialLastTick = 0;
    boolean tutorialShot = false;
    boolean tutorialLookSample = false;
    boolean tutorialHealthCollected = false;
    boolean tutorialFreezeCollected = false;
    boolean tutorialShipReached = false;
    int tutorialMapTravel = 0;
    float tutorialLookMinX = 0;
    float tutorialLookMaxX = 0;
    float tutorialLookMinY = 0;
    float tutorialLookMaxY = 0;

    Boolean flashScreen = false;
    Boolean flashScreenRed = false;
    int flashStartTime;
    int flashDuration = 100;

    Boolean shakeScreen = false;
    int shakeStartTime;
    int shakeDuration = 100;
    float shakeIntensity = 0.02f;
    float originalRotX, originalRotY, originalRotZ;
    float[] originalLookAt;

    int explosionSize = 100;
    float explosionSpeed = 0.05f;

    float heavingGroundWaveTime = 0;
    float waveSpeed = 0.00333f;
    float waveHeight = 50.0f;
    float waveFrequency = 0.45f;

    Boolean lightingEffects = true;
    float slX;
    float slY;
    float slZ;
    float slLightingAngle = 0.0f;
    float slRadius = 50.0f;
    float slSpeed = 0.025f;

    float bgSine = 0;
    int spazR, spazG, spazB, spazRspeed = 10, spazGspeed = 25, spazBspeed = 50;

    /**
     * Drawn once per run, so any Random seeded from it repeats the same sequence within a run but
     * differs between launches.
     */
    final long waveAtmosphereSeed = new Random().nextLong();
    WaveAtmosphere[] waveAtmospheres;
    WaveAtmosphere waveAtmosphere;
    /**
     * Encounter names and hints share one index and must stay the same length.
     */
    final String[] waveEncounterNames = {
        "Swarm",
        "Raiders",
        "Rescue rush",
        "Supply break",
        "Siege"
    };
    final String[] waveEncounterHints = {
        "More ships, slower beams. Keep moving.",
        "Fast ships, fewer targets. Intercept early.",
        "Stronger beams. Protect the animals.",
        "Fewer enemies, extra supplies. Catch your breath.",
        "Heavy resistance. Use your freeze pickups."
    };
    int[] waveEncounterOrder;
    WaveMothership waveMothership;


/**
 * Receives the event raised when a UAP bullet hits the player.
 */
class n0radTask implements n0radListener {
    @Override public void onBulletHitUserEvent() {
        // No damage while the tutorial is running.
        if (tutorialActive()) return;
        playOwSound();
        triggerFlashRed();
        triggerShake();
        // Damage is taken from the current level's uapBulletDamage, so lvl must be set whenever
        // bullets can land.
        n0rad.this.decreasePlayerHealth(lvl.uapBulletDamage);
        // The explosion is started before endLevel, and the failure reason is passed with it.
        if (health == 0) {
            startQuadcopterExplosion();
            endLevel(false, "Your vehicle was destroyed.");
        }
    }

}


class ReverseRaindrop {
    float x;
    float y;
    float z;
    float startY;
    float vy;

    ReverseRaindrop (float x, float y, float z, float startY) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.startY = startY;
        // Negative y is up in Processing, so every drop starts out rising at 20 to 30 units per
        // frame.
        vy = random(-30, -20);
    }

    public void update() {
        y += vy;
        // The upward speed drops by 0.01 each frame, so a drop starting at -25 would take 2,500
        // frames to stall. vy is reset with y, so each cycle rises at full speed again.
        vy += 0.01f;

        // Reset raindrop
        if (y < -1000) {
            y = startY;
            vy = random(-30, -20);
        }
    }

    public void display() {
        // Nine spheres form a trail, drawn faintest first. At i = 8 the sphere sits at y + 38 with
        // radius 0.8 and alpha -1. At i = 0 it sits at y - 10 with radius 2.0 and full alpha.
        for (int i = 8; i >= 0; --i){
            // Each sphere gets its own push/pop so its translate does not add up with the next
            // one.
            pushMatrix();
            translate(x, y -(10 - i * 6), z);
            fill(0.0f, 128.0f, 255.0f, 255.0f - i * 32.0f);
            sphere(2.0f - i * 0.15f);
            popMatrix();
        }
    }

}


/**
 * A text string rendered once at a given size for the current language, kept with its baseline and
 * memory cost so it can be cached and counted.
 */
class LocalizedRaster {
    PImage image;
    float baseline;
    int bytes;

    LocalizedRaster(String value, float size) {
        // The raster depends on the text, the size and languageCode together, so a change of
        // language needs a fresh render.
        DesktopTextRenderer.Raster raster = desktopText.render(value, size, languageCode);
        baseline = raster.baseline;
        image = createImage(raster.bitmap.getWidth(), raster.bitmap.getHeight(), ARGB);
        // The pixel array must be loaded before getRGB writes into it and pushed back with
        // updatePixels afterwards, or the image keeps its old contents.
        image.loadPixels();
        // The scan size is image.width, so rows are packed back to back with no padding, matching
        // the PImage layout.
        raster.bitmap.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        image.updatePixels();
        // Four bytes per ARGB pixel: a 200 x 40 raster counts as 32,000 bytes.
        bytes = image.width * image.height * 4;
        // The bitmap is flushed only after its pixels are copied into image; nothing here reads it
        // afterwards.
        raster.bitmap.flush();
    }
}


/**
 * Each value is one screen state held in currentScreen.
 */
enum GameScreen {
    STARTUP, TITLE, LOADING, GAME, LEVELSTATS,
    SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS,
    ATTRIBUTIONS, VICTORY, LANGUAGE
}


enum GameDifficulty {
    EASY, REGULAR
}


/**
 * A dialog ends in exactly one of three ways: yes, no, or a tap outside it.
 */
interface DialogCallback {
    void onYes();
    void onNo();
    void onOutsideTap();
}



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
    bulletHitListener = new n0radTask();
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
    uiText(tr("{0} / {1} unlocked", Integer.bitCount(earnedAchievementMask()), achievementNames.length), width * 0.5f, height * 0.125f);
    float bw = width * 0.445f, bh = height * 0.145f, gap = width * 0.025f;
    for (int i = 0; i < achievementNames.length; i++) {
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
      if (attractExitPending || attractFinished || (attractStarted != 0 && millis() - attractStarted >= ATTRACT_DEMO_MS)) finishAttractMode();
      return;
    }
    // The idle clock restarts on any input, dialog, focus loss or other screen. Attract mode
    // starts only after 20 s of undisturbed title screen.
    if (currentScreen != GameScreen.TITLE || gameInProgress || !dialogText.equals("") || !focused || keyPressed || mousePressed) {
      attractIdleSince = millis();
    } else if (millis() - attractIdleSince >= ATTRACT_IDLE_MS) {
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

    /**
     * Leaves the demo. It stops the demo song and disposes the demo ships, then restores the level
     * and mode saved when the demo started.
     */
    public void finishAttractMode() {
        if (currentSong != null) {
            currentSong.stop();
            currentSong = null;
        }
        if (UAPs != null) {
            for (UAP ship : UAPs)
                if (ship != null)
                    ship.dispose();
        }
        levelLoadReady = false;
        levelLoadFailure = null;
        attractFinished = false;
        attractExitPending = false;
        attractActive = false;
        gameInProgress = false;
        // Restored before updateCurrentLevelSettingsItem so the settings entry shows the player's
        // own level.
        level = attractSavedLevel;
        waveAttack = attractSavedWaveAttack;
        resetAttractControls();
        levelPassed = levelFailed = false;
        titleScreenMenuItems[MAIN_MENU_ID_PLAY].text = "PLAY";
        titleScreenMenuItems[MAIN_MENU_ID_WAVEATTACK].text = "WAVE ATTACK";
        updateCurrentLevelSettingsItem();
        backToTitleScreen();
        // Restarting the idle timer keeps the demo from starting again at once.
        attractIdleSince = millis();
        // Resets the camera aimed by runAttractPilot.
        camera();
        cursor();
        if (musicOn && sndMenuAmbience != null)
            sndMenuAmbience.loop();
    }

    /**
     * Drives the demo ship each frame as if a player were at the controls. It sets the movement
     * flags, slews the camera aim and fires in short bursts.
     */
    public void runAttractPilot() {
        int now = millis();
        // 0 means not yet set, so the first pilot frame stamps the start time.
        if (attractStarted == 0) {
            attractStarted = now;
        }
        // The first frame assumes 1/60 s. Later frames clamp dt to 50 ms so a stalled frame cannot
        // jerk the aim.
        float dt = attractLastPilotFrame == 0 ? 0.016666668f
                : constrain((now - attractLastPilotFrame) / 1000.0f, 0, 0.05f);
        attractLastPilotFrame = now;
        if (attractTarget != null && (attractTarget.isBlowedUp || attractTarget.isBlowingUp || attractTarget.isBlowingUp2))
            attractTarget = null;
        // Decisions come every 550 to 850 ms, not every frame. Between them the pressed keys hold.
        if (now >= attractNextDecision) {
            attractNextDecision = now + (int) random(550, 850);
            if (attractTarget == null) {
                float nearest = Float.MAX_VALUE;
                for (UAP ship : UAPs) {
                    // Only ships that are dispatched and not exploding can become the target. The
                    // nearest one wins.
                    if (!ship.hasDispatched || ship.isBlowedUp || ship.isBlowingUp || ship.isBlowingUp2)
                        continue;
                    float distance = PVector.dist(player, ship.loc);
                    if (distance < nearest) {
                        nearest = distance;
                        attractTarget = ship;
                    }
                }
                // A new target delays the first shot by 1 to 1.6 s and starts a fresh burst.
                attractNextShot = now + (int) random(1000, 1600);
                attractBurstRemaining = 0;
            }
            leftPressed = rightPressed = downPressed = upPressed = false;
            if (attractTarget != null) {
                PVector delta = PVector.sub(attractTarget.loc, player);
                // Aim is a view-angle ratio, offset divided by depth, with random jitter. Depth is
                // held at least 200 so a ship close by or behind cannot blow the ratio up.
                float depth = max(200, -delta.z);
                attractWantedAimX = constrain((delta.x + random(-170, 170)) / depth, -0.65f, 0.65f);
                attractWantedAimY = constrain((delta.y + random(-95, 95)) / depth, -0.5f, 0.5f);
                // A 240-unit dead zone in x and a hold band in z between -1100 and -550 stop the
                // ship hunting back and forth.
                leftPressed = delta.x < -240;
                rightPressed = delta.x > 240;
                upPressed = attractTarget.loc.z < -1100;
                downPressed = attractTarget.loc.z > -550;
            }
        }
        if (!leftPressed && !rightPressed) {
            vxMoving = false;
            vxTarget = 0;
            vxStabilizing = true;
        }
        if (!upPressed && !downPressed) {
            vzMoving = false;
            vzTarget = 0;
            vzStabilizing = true;
        }
        // The aim slews toward the wanted aim by at most 0.38 per second.
        attractAimX += constrain(attractWantedAimX - attractAimX, -dt * ATTRACT_AIM_SPEED, dt * ATTRACT_AIM_SPEED);
        attractAimY += constrain(attractWantedAimY - attractAimY, -dt * ATTRACT_AIM_SPEED, dt * ATTRACT_AIM_SPEED);
        // This is Processing's default eye distance for a PI/3 field of view. With aim 0 the call
        // matches the default camera. Aim times eyeZ moves the look-at point across the z=0 plane.
        float eyeZ = height / 2.0f / tan(PI / 6.0f);
        camera(width / 2.0f, height / 2.0f, eyeZ, width / 2.0f + attractAimX * eyeZ,
                height / 2.0f + attractAimY * eyeZ, 0, 0, 1, 0);
        boolean settled = abs(attractWantedAimX - attractAimX) < 0.07f && abs(attractWantedAimY - attractAimY) < 0.07f;
        // Fires only once the aim is within 0.07 of the wanted aim, the gun has cooled down, and
        // the target is at least 200 units ahead.
        if (attractTarget != null && settled && now >= attractNextShot && bulletCooldownTimer == 0
                && attractTarget.loc.z < player.z - 200 && !attractFinished) {
            // The int cast of random(2, 4) gives 2 or 3 shots. Shots in a burst are 350 to 550 ms
            // apart, and bursts are 1.5 to 2.4 s apart.
            if (attractBurstRemaining == 0)
                attractBurstRemaining = (int) random(2, 4);
            fire();
            --attractBurstRemaining;
            attractNextShot = now + (attractBurstRemaining == 0 ? (int) random(1500, 2400) : (int) random(350, 550));
        }
    }

    public void drawAttractOverlay() {
        cam.beginHUD();
        pushStyle();
        textFont(titleFont);
        textAlign(CENTER);
        textSize(constrain(width / 40.0f, 20, 42));
        fill(255);
        text("DEMO", width / 2.0f, 55);
        textSize(constrain(width / 65.0f, 16, 28));
        text("Press any key or move the mouse to return", width / 2.0f, height - 40);
        popStyle();
        cam.endHUD();
    }



    public void attributions() {
        cam.beginHUD();

        background(0);
        textSize(8);
        translate(width / 2, height / 2);
        textFont(gameFont);
        textAlign(LEFT, BASELINE);
        fill(111);

        // The list drifts 0.25 px per frame and bounces between -(height/2) - 250 and -(height/2).
        attribsYoffset = attribsYoffset + attribsYoffsetInc;
        if (attribsYoffset > -(height / 2)) {
            attribsYoffsetInc = -0.25f;
        }
        if (attribsYoffset < (-(height / 2) - 250)) {
            attribsYoffsetInc = 0.25f;
        }

        uiText(tr("{0} · 3D model by {1}", tr("Cow"), "polycrafter"), -700, attribsYoffset + 100);
        uiText("https://modeler-one.example/animals",
                -700, attribsYoffset + 130 + textMargin); // Cow
        uiText(tr("{0} · 3D model by {1}", tr("Chicken"), "Jane Doe"),
                -700, attribsYoffset + 160 + textMargin * 3);
        uiText("http://www.modeler-two.example/ ",
                -700, attribsYoffset + 190 + textMargin * 4); // Chicken
        uiText(tr("{0} · 3D model by {1}", tr("Sheep"), "John Roe"),
                -700, attribsYoffset + 220 + textMargin * 6);
        uiText("https://modeler-three.example/",
                -700, attribsYoffset + 250 + textMargin * 7); // Sheep
        uiText(tr("{0} · 3D model by {1}", tr("Pig"), "Mary Major"),
                -700, attribsYoffset + 280 + textMargin * 9);
        uiText("https://modeler-four.example/",
                -700, attribsYoffset + 310 + textMargin * 10); // Pig
        uiText(tr("{0} · 3D model by {1}", tr("Whale"), "sculptor42"), -700,
                attribsYoffset + 340 + textMargin * 12);
        uiText("https://modeler-five.example/",
                -700, attribsYoffset + 370 + textMargin * 13); // Whale
        uiText(tr("{0} · 3D model by {1}", tr("Frog"), "Richard Miles"),
                -700, attribsYoffset + 400 + textMargin * 15);
        uiText("https://modeler-six.example/",
                -700, attribsYoffset + 430 + textMargin * 16); // Frog

        uiText(tr("{0} · Sound by {1}", "Cow.wav", "sound_maker"),
                -700, attribsYoffset + 460 + textMargin * 18);
        uiText("https://sound-maker.example/",
                -700, attribsYoffset + 490 + textMargin * 19); // Cow
        uiText(tr("{0} · Sound by {1}", "cartoon_chicken.wav", "audio_fan1"),
                -700, attribsYoffset + 520 + textMargin * 21);
        uiText("https://freesound.org/s/100884/",
                -700, attribsYoffset + 550 + textMargin * 22); // Chicken
        uiText(tr("{0} · Sound by {1}", "bah bala oveja/baa bleat sheep.WAV",
                "fieldrecorder"), -700, attribsYoffset + 580 + textMargin * 24);
        uiText("https://freesound.org/s/669872/",
                -700, attribsYoffset + 610 + textMargin * 25); // Sheep
        uiText(tr("{0} · Sound by {1}", "Two pigs by the river, grunting and squealing", "farmsounds"),
                -700, attribsYoffset + 640 + textMargin * 27);
        uiText("https://freesound.org/s/147240/",
                -700, attribsYoffset + 670 + textMargin * 28); // Pig
        uiText(tr("{0} · Sound by {1}", "06 Several Whales.aif", "oceanaudio"),
                -700, attribsYoffset + 700 + textMargin * 30);
        uiText("https://freesound.org/s/323048/",
                -700, attribsYoffset + 730 + textMargin * 31); // Whale
        uiText(tr("{0} · Sound by {1}", "Frog croaking in the rain", "rainrecords"),
                -700, attribsYoffset + 760 + textMargin * 33);
        uiText("https://freesound.org/s/725579/",
                -700, attribsYoffset + 790 + textMargin * 34); // Frog

        menuBack.display(g, true);
        drawStars(g);

        cam.endHUD();
    }

    public void clearBlockIndexes() {
        animalBlocks.clear();
        mapBlocks.clear();
        updatingBlocks.clear();
    }

    public void buildBlockIndexes() {
        clearBlockIndexes();
        for (int z = 0; z < blocks.length; z++)
            for (int x = 0; x < blocks[z].length; x++) {
                Block b = blocks[z][x];
                if (b.hasAnimal())
                    animalBlocks.add(b);
                if (b.hasAnimal() || b.hasHealth || b.hasFreeze || b.tractorBeaming)
                    mapBlocks.add(b);
                // Blocks with no texture or with state 0 never update. A block left out here gets
                // no update from updateIndexedBlocks until the indexes are rebuilt.
                if (b.textureIndex != -1 && b.state != 0
                        && (lvl.fallingBlocks || b.hasAnimal()
                                || b.animalReturningToGround || b.falling))
                    updatingBlocks.add(b);
            }
    }

    // walks only the blocks that currently need per-frame updates
    public void updateIndexedBlocks() {
        if (paused)
            return;
        for (Block b : updatingBlocks) {
            // The flags are checked again because they change after indexing. An animal block that
            // is neither falling nor returning to the ground is skipped.
            if (!lvl.fallingBlocks && !b.animalReturningToGround && !b.falling)
                continue;
            b.update();
        }
    }

    public boolean bossPreviewAvailable() {
        return devMode && currentScreen == GameScreen.TITLE && dialogText.equals("");
    }

    public boolean bossPreviewHit() {
        // Must match the rectangle drawn by drawBossPreviewControl: x from 0.02 to 0.28 and y from
        // 0.025 to 0.145 of the screen size.
        return mouseX >= width * 0.02f && mouseX <= width * 0.28f
                && mouseY >= height * 0.025f && mouseY <= height * 0.145f;
    }

    public void drawBossPreviewControl() {
        if (!bossPreviewAvailable())
            return;

        pushStyle();
        rectMode(CORNER);
        noStroke();
        fill(35, 45, 70, 230);
        rect(width * 0.02f, height * 0.025f, width * 0.26f, height * 0.12f, 10);
        fill(232, 242, 218);
        textFont(gameFont);
        textSize(min(width * 0.021f, height * 0.037f));
        textAlign(CENTER, CENTER);
        String caption = "PREVIEW BOSS";
        uiText(g, caption, width * 0.15f, height * 0.065f, width * 0.24f);
        textSize(min(width * 0.018f, height * 0.03f));
        uiText(g, bossPreviewNames[nextBossPreviewVariant], width * 0.15f,
                height * 0.112f, width * 0.24f);
        popStyle();
    }

    public void startBossPreview() {
        if (!devMode)
            return;

        finishStatisticsAttempt(false);
        bossPreviewActive = true;
        epiloguePreviewPending = false;
        paused = false;
        noCursor();
        fire2Pressed = firePressed = rightPressed = leftPressed = downPressed = upPressed = false;
        currentSwipe = null;
        swiping = false;

        if (musicOn && sndMenuAmbience != null)
            sndMenuAmbience.stop();

        // Wave mode and level 14 must be set before loading so the preview runs as a wave level.
        waveAttack = true;
        level = BOSS_PREVIEW_WAVE;
        if (waveAttackLevels == null)
            createWaveAttackLevels();
        bossPreviewLevel = createBossPreviewLevel();
        loadLevelWithLoadingScreen();
    }

    public Level createBossPreviewLevel() {
        Level preview = createLevelX(BOSS_PREVIEW_WAVE);
        preview.waveEncounter = 4;
        preview.waveBossVariant = nextBossPreviewVariant;
        // Advances after use so the control shows the next boss. It cycles through all three.
        nextBossPreviewVariant = (nextBossPreviewVariant + 1) % bossPreviewNames.length;
        preview.uaps = 3;
        return preview;
    }

    /**
     * Returns a velocity whose z part is always speed. steps is the frame count to reach player.z,
     * at least 1. An aimed shot spreads its x and y travel over those steps so it arrives at x=0,
     * y=0. Example: start (300, -60, -900), player.z 0, speed 30 gives steps 30 and velocity (-10,
     * 2, 30).
     */
    public PVector aimedUapBulletVelocity(PVector start, float speed, boolean deliberatelyMiss) {
        float steps = max(1.0f, (player.z - start.z) / speed);
        if (!deliberatelyMiss)
            return new PVector(-start.x / steps, -start.y / steps, speed);

        // The player's hitbox, |x| < 250, |y| < 100, z from 50 up to 750, is where a miss cannot be
        // steered away in time, so null is returned there.
        boolean insideX = start.x > playerHitboxLeft && start.x < playerHitboxRight;
        boolean insideY = start.y > playerHitboxTop && start.y < playerHitboxBottom;
        if (insideX && insideY && start.z >= playerHitboxFront && start.z < playerHitboxBack)
            return null;

        final float CLEARANCE = random(40, 100);
        // Already past z 50 and within the x band, so the shot flies straight in x and is pushed
        // outward in y by the clearance.
        if (start.z >= playerHitboxFront && insideX) {
            float vy = start.y <= playerHitboxTop ? -CLEARANCE : CLEARANCE;
            return new PVector(0, vy, speed);
        }

        // Otherwise the shot leaves on the side it starts on. It must pass beyond x ±250 plus the
        // clearance by the time it reaches z 50, and drift at least clearance/steps per frame.
        // Example: x 100, z -550, speed 30, clearance 60 gives entrySteps 20 and vx (310-100)/20 =
        // 10.5.
        float side = start.x < 0 ? -1 : 1;
        float edge = side < 0 ? playerHitboxLeft - CLEARANCE : playerHitboxRight + CLEARANCE;
        float entrySteps = max(0.001f, (playerHitboxFront - start.z) / speed);
        float vx = side * max(CLEARANCE / steps, side * (edge - start.x) / entrySteps);
        return new PVector(vx, -start.y / steps, speed);
    }

    /**
     * The result runs from min up to max - 1, so max is excluded. Equal bounds give min. Reversed
     * bounds are swapped.
     */
    public int randomBetween(int min, int max) {
        if (min > max) {
            int temp = min;
            min = max;
            max = temp;
        }
        return (int) random(max - min) + min;
    }

    public float randomBetween(float min, float max) {
        if (min > max) {
            float temp = min;
            min = max;
            max = temp;
        }
        return random(min, max);
    }

    public void showDialogBox(DialogCallback cb) {
        currentDialogCallback = cb;
        dialogAlpha = 0;
        dialogAppearing = true;
    }

    public void dialogHandler() {
        // Any click closes the dialog, inside the buttons or not. buttonA_pos and buttonB_pos must
        // sit over the buttons drawn at center offsets (-220, 40) and (20, 40).
        if (mouseX > buttonA_pos.x && mouseX < buttonA_pos.x + buttonW &&
                mouseY > buttonA_pos.y && mouseY < buttonA_pos.y + buttonH) {
            if (currentDialogCallback != null)
                currentDialogCallback.onYes();
            dialogText = "";
        } else if (mouseX > buttonB_pos.x && mouseX < buttonB_pos.x + buttonW &&
                mouseY > buttonB_pos.y && mouseY < buttonB_pos.y + buttonH) {
            if (currentDialogCallback != null)
                currentDialogCallback.onNo();
            dialogText = "";
        } else {
            if (currentDialogCallback != null)
                currentDialogCallback.onOutsideTap();
            dialogText = "";
        }
    }

    public void drawDialog(String dialogText) {
        // Fades in by 15 per frame and stops at 223, which takes about 15 frames.
        dialogAlpha += 15;
        if (dialogAlpha > 223)
            dialogAlpha = 223;
        dialogBuffer.beginDraw();
        dialogBuffer.clear();
        dialogBuffer.pushMatrix();
        dialogBuffer.translate(width / 2, height / 2);

        dialogBuffer.fill(0, 180);
        dialogBuffer.rect(-width / 2, -height / 2, width, height);

        dialogBuffer.fill(63);
        dialogBuffer.rect(-250, -150, 500, 300, 20);

        dialogBuffer.fill(255);
        dialogBuffer.textAlign(CENTER, CENTER);
        dialogBuffer.textSize(24);
        uiText(dialogBuffer, dialogText, 0, -60, 460);

        dialogBuffer.fill(0, 200, 0);
        dialogBuffer.rect(-220, 40, buttonW, buttonH, 12);
        dialogBuffer.fill(255);
        uiText(dialogBuffer, "Yes", -220 + buttonW / 2, 40 + buttonH / 2);

        dialogBuffer.fill(200, 0, 0);
        dialogBuffer.rect(20, 40, buttonW, buttonH, 12);
        dialogBuffer.fill(255);
        uiText(dialogBuffer, "No", 20 + buttonW / 2, 40 + buttonH / 2);
        dialogBuffer.popMatrix();
        dialogBuffer.endDraw();
        tint(255, dialogAlpha);
        image(dialogBuffer, 0, 0);
        noTint();
    }

    public void drawLevelStats() {
        // row spacing follows the chosen font size
        int margin = gameFontSize == 72 ? 100 : gameFontSize == 48 ? 67 : 34;
        cam.beginHUD();
        textFont(gameFont);
        textAlign(LEFT);
        pushMatrix();
        translate(200, hudTop, 0);
        textSize(gameFontSize);
        fill(255, 255, 255);
        drawOutlinedText(tr(waveAttack ? "Wave {0} complete." : "Level {0} complete.", level), 0,
                margin / 2, 0, 255);
        drawOutlinedText("Time elapsed:", 0, margin / 2 + margin * 2, 0, 255);
        drawOutlinedText(formatSeconds(levelTimeElapsed), 845, margin / 2 + margin * 2, 0, 255);
        drawOutlinedText("Animals saved:", 0, margin / 2 + margin * 3, 0, 255);
        drawOutlinedText(str(animalCount()), 845, margin / 2 + margin * 3, 0, 255);
        int nextLevelTextYcoord;
        // The skyhorse row takes a line, so the next-level text moves down one row.
        if (lvl.skyhorses > 0 && !isOpenSkyLevel()) {
            drawOutlinedText("Skyhorses defeated:", 0, margin / 2 + margin * 4, 0, 255);
            drawOutlinedText(str(skyhorsesDestroyed), 845, margin / 2 + margin * 4, 0, 255);
            nextLevelTextYcoord = margin / 2 + margin * 6;
        } else {
            nextLevelTextYcoord = margin / 2 + margin * 5;
        }
        if (!waveAttack && level == levels.length - 1) {
            drawOutlinedText("You won the game!", 0, nextLevelTextYcoord, 0, 255);
        } else {
            drawOutlinedText(waveAttack ? "Press Enter for the next wave."
                    : "Press Enter for the next level.", 0, nextLevelTextYcoord, 0, 255);
        }
        // levelStatsDisplayTime is in seconds. The text counts down from 3 and is hidden once it
        // goes negative.
        int remainingSeconds = PApplet.parseInt(levelStatsDisplayTime + 3L - System.currentTimeMillis() / 1000L);
        if (remainingSeconds >= 0) {
            drawOutlinedText(tr("Continue in {0}", remainingSeconds), 0, nextLevelTextYcoord + margin * 2, 0, 255);
        }
        popMatrix();
        fill(255, 255, 255);
        cam.endHUD();
    }

	// Draw Map Function

	public void drawMap(boolean animalsCheered, boolean healthsRevealed, boolean regainingTimeInTractorBeam) {
		float mapMargin = 40f;
		float mapAreaLeft = parseInt(width * 0.715f);
		float mapAreaTop = mapTop;
		float mapAreaWidth = width - mapAreaLeft - mapMargin * 2;
		float mapAreaHeight = height - mapAreaTop - mapMargin;

		// max(1, ...) keeps the scale positive when the window leaves no room. At width 1920,
		// mapAreaLeft is 1372 and mapAreaWidth is 468.
		float mapSize = max(1, min(mapAreaWidth, mapAreaHeight));
		// Map units are two per block, so the full grid spans gridWidth * 4 units.
		float mapScale = mapSize / (lvl.gridWidth * 4f);
		float mapLeft = mapAreaLeft + (width - mapAreaLeft - mapSize) / 2;
		float mapTopShifted = mapAreaTop;

		pushMatrix();
		translate(mapLeft, mapTopShifted);
		scale(mapScale);

		fill(128, 128, 128, 128);  // Gray, half opacity
		square(0, 0, lvl.gridWidth * 4);

		fill(255, 255, 255, 128);  // White window, half opacity
		square(locX * 2 - lvl.drawWidth * 2, locZ * 2 - lvl.drawDepth * 2, lvl.drawWidth * 4);

		float pointx, pointy;

		// Each block gets at most one marker, with priority tractor beam, then animal, then
		// health, then freeze.
		for (Block b : mapBlocks) {
			pointx = (b.x + lvl.gridWidth) * 2;
			pointy = (b.z + lvl.gridDepth) * 2;

			if (regainingTimeInTractorBeam && b.tractorBeaming) {
				fill(255, 0, 0);
				square(pointx, pointy, 3);
			} else if (animalsCheered && b.hasAnimal()) {
				fill(0, 255, 0);
				square(pointx, pointy, 3);
			} else if (healthsRevealed && b.hasHealth) {
				fill(0, 128, 255);
				square(pointx, pointy, 3);
			} else if (b.hasFreeze) {
				// Freeze markers alternate colour with toggler, so they blink.
				fill(toggler ? 0 : 255, toggler ? 128 : 255, 255);
				square(pointx, pointy, 3);
			}
		}

		if (lvl.skyhorses > 0) {
			for (Skyhorse s : skyhorses) {
				pointx = s.blockX * 2;
				pointy = s.blockZ * 2;
				fill(255, 192, 203);  // pink
				square(pointx, pointy, 3);
			}
		}

		if (waveMothership != null && waveMothership.hasDispatched && !waveMothership.isBlowingUp && !waveMothership.isBlowedUp) {
			fill(255, 160, 40); // Wave mothership
			ellipse(
					(waveMothership.loc.x / lvl.cubeSize + locX) * 2,
					(waveMothership.loc.z / lvl.cubeSize + locZ) * 2,
					9, 9);
		}

		popMatrix();
		fill(255, 255, 255, 255);
	}

	/**
	 * The draw helpers change the current matrix without push/pop, so callers must isolate them. A
	 * negative y scale flips the model, because Processing's y axis points down.
	 */
	public void drawCow(int scaleFactor) {
		if (cow == null) return;
		scale(scaleFactor, -scaleFactor, scaleFactor);
		rotateY(PI / 2);
		shape(cow);
	}

	public void drawSheep(int scaleFactor) {
		if (sheep == null) return;
		translate(0, -20, 0);
		scale(scaleFactor, -scaleFactor, scaleFactor);
		rotateY(PI / 2);
		shape(sheep);
	}

	public void drawChicken(float scaleFactor, int shiftUp) {
		if (chicken == null) return;
		translate(0, shiftUp, 0);
		scale(scaleFactor, scaleFactor, scaleFactor);
		rotateX(PI / 2);
		rotateY(PI);
		// Three half turns equal one, so this is a 180° turn about Z.
		rotateZ(PI * 3);
		shape(chicken);
	}

	public void drawPig(int scaleFactor) {
		if (pig == null) return;
		scale(scaleFactor, -scaleFactor, scaleFactor);
		shape(pig);
	}

	public void drawWhale(int scaleFactor) {
		if (whale == null) return;
		scale(scaleFactor, -scaleFactor, scaleFactor);
		shape(whale);
	}

	public void drawFrog(int scaleFactor) {
		if (frog == null) return;
		scale(scaleFactor, scaleFactor, scaleFactor);
		shape(frog);
	}

	public void drawWorld(int xOffset, int zOffset) {
		updateIndexedBlocks();

		// While paused the wave time is frozen, so heaving ground holds still. Blocks that are
		// falling or fell keep their own y.
		if (!paused) heavingGroundWaveTime = millis() * waveSpeed;

		// The corners must be rebuilt before the loop, because setYvalues reads them. Each array
		// needs one more row and column than the drawn area (cornerX + 1, cornerZ + 1).
		prepareTerrainCorners();

		// Indexes blocks[z][x] directly, so locX ± drawWidth and locZ ± drawDepth must stay inside
		// the array.
		for (int z = -lvl.drawDepth + locZ; z < lvl.drawDepth + locZ; z++) {
			for (int x = -lvl.drawWidth + locX; x < lvl.drawWidth + locX; x++) {
				Block b = blocks[z][x];
				sineValue = getSineY(b.x, b.z);
				if (!paused && lvl.heavingGround && !b.fallingOrFell()) b.y = sineValue;

				int cornerX = x - terrainStartX;
				int cornerZ = z - terrainStartZ;

				b.setYvalues(
						groundCorners[cornerZ][cornerX],
						groundCorners[cornerZ][cornerX + 1],
						groundCorners[cornerZ + 1][cornerX + 1],
						groundCorners[cornerZ + 1][cornerX],
						waterCorners[cornerZ][cornerX],
						waterCorners[cornerZ][cornerX + 1],
						waterCorners[cornerZ + 1][cornerX + 1],
						waterCorners[cornerZ + 1][cornerX],
						getWaterSine(b.x, b.z));

				if (b.cubeStyle == 0 || b.cubeStyle == 1) 
					b.terrainDepth = terrainCubeDepth(x, z);

				b.display(xOffset, zOffset, sineValue);

				if (lvl.clouds) {
					if (!paused) clouds[z][x].update();
					clouds[z][x].display(xOffset, zOffset);
				}
			}
		}

		if (isDuskLevel()) drawDuskLandmarks(xOffset, zOffset);
		if (isHighlandLevel()) drawHighlandLandmarks(xOffset, zOffset);
		if (isMilkyWayLevel()) drawBeachPalms(xOffset, zOffset);

		if (lvl.reverseRain) {
			// Assumes reverseRain holds at least 50 drops.
			for (int i = 0; i < raindropCount; i++) {
				if (!paused) reverseRain[i].update();
				reverseRain[i].display();
			}
		}
	}

	public void setCamera(PeasyCam cam, double[] eye, double[] target) {
		// Calculate distance between eye and target
		double dx = eye[0] - target[0];
		double dy = eye[1] - target[1];
		double dz = eye[2] - target[2];
		// Only the eye's distance from the target is passed to lookAt; the eye direction is not
		// applied here.
		double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

		// Look at target from eye location
		cam.lookAt(
				target[0], target[1], target[2], // lookAt point
				dist
				);
	}

	// Custom Quadcopter Model

	public void buildQuadcopter() {
		// Initialize the main container shape
		quadcopterShape = createShape(GROUP);
		// One propeller shape is built once and drawn four times with different transforms.
		// droneTex1 and droneTex2 must be loaded before this runs, since the textures are baked
		// into the shapes.
		propShape = createPropellerShape(160, 12, 4);

		// Define sizes
		float armLength = 400;
		float armWidth = 36;
		float bodyD = 100;

		// Create and add arms and body parts as children to quadcopterShape

		// Fore left arm (using motor style)
		PShape fl = createMotorShape1(armWidth, armWidth / 2, armWidth);
		fl.translate(-armLength / 2, bodyD * 2, 0);
		quadcopterShape.addChild(fl);

		// Fore right arm (using motor style)
		PShape fr = createMotorShape1(armWidth, armWidth / 2, armWidth);
		fr.translate(armLength / 2, bodyD * 2, 0);
		quadcopterShape.addChild(fr);

		// Rear left arm (using box style)
		PShape rl = createTexturedBox(armWidth, armWidth / 2, armWidth, droneTex1);
		rl.translate(-armLength / 2, bodyD * 2, bodyD * 1);
		quadcopterShape.addChild(rl);

		// Rear right arm (using box style)
		PShape rr = createTexturedBox(armWidth, armWidth / 2, armWidth, droneTex1);
		rr.translate(armLength / 2, bodyD * 2, bodyD * 1);
		quadcopterShape.addChild(rr);

		// Cockpit body
		PShape cockpit = createCockpitShape(armLength * 3/8, armWidth / 3, bodyD);
		cockpit.translate(0, bodyD * 3, bodyD * 0.5f);
		quadcopterShape.addChild(cockpit);

		// Landing chutes
		PShape chutes = createChutesShape();
		quadcopterShape.addChild(chutes);
	}

	// Draw drone with animated props
	public void drawQuadcopter() {
		// Animate propellers
		propAngle += propSpinSpeed;

		// Attach everything to drone coordinate system
		pushMatrix();
		translate(0, -150, droneZtranslate);

		// Different frequencies on each axis keep the jitter from repeating in step. Its amplitude
		// is vibIntensity.
		float t = millis() * 0.005f; // slow time for smooth vibration
		float ox = sin(t * 7.3f) * vibIntensity;
		float oy = sin(t * 5.5f) * vibIntensity;
		float oz = sin(t * 9.1f) * vibIntensity;
		translate(ox, oy, oz);

		// Slight tilt
		rotateX(-vz * 0.15f);
		rotateZ(-vx * 0.15f);

		if (attractActive) {
			// Treats the aim as the direction (x, y, 1): yaw is atan(x), and pitch is measured
			// against the horizontal length. For aim (1, 1), yaw is 45° and pitch is
			// atan(1/1.414), about 35°.
			rotateY(-atan(attractAimX));
			rotateX(atan(attractAimY / sqrt(1 + attractAimX * attractAimX)));
		}

		shape(quadcopterShape);

		// Draw four spinning propellers
		float armLength = 400;
		float propHeight = 200;
		float rearZ = 100; // rear position
		drawPropAnimated(-armLength/2, propHeight, 0, 1);   // fore left
		drawPropAnimated(armLength/2, propHeight, 0, -1);   // fore right
		drawPropAnimated(-armLength/2, propHeight, rearZ, 1); // rear left
		drawPropAnimated(armLength/2, propHeight, rearZ, -1); // rear right

		popMatrix();
	}

	public void handleQuadcopterTilting() {
		if (vxStabilizing && vx < 0.001f && vx > -0.001f) {
			vx = 0;
			vxStabilizing = false;
		}

		if (vzStabilizing && vz < 0.001f && vz > -0.001f) {
			vz = 0;
			vzStabilizing = false;
		}

		// Each frame keeps 1/1.667 (about 60%) of the tilt, e.g. 0.5, 0.3, 0.18, until it falls
		// inside ±0.001 and snaps to 0.
		if (vxStabilizing) vx /= 1.667f;
		if (vzStabilizing) vz /= 1.667f;

		// The snap window is ±0.15, wider than the 0.1 step, so stepping always lands inside it
		// and never oscillates past the target. The target resets to 0 after arrival.
		if (vxMoving && vx > (vxTarget - 0.15f) && vx < (vxTarget + 0.15f)) {
			vx = vxTarget;
			vxMoving = false;
			vxTarget = 0;
		}

		if (vzMoving && vz > (vzTarget - 0.15f) && vz < (vzTarget + 0.15f)) {
			vz = vzTarget;
			vzMoving = false;
			vzTarget = 0;
		}

		// The snap checks run before the steps, so a value that reaches the window this frame is
		// snapped on the next call.
		if (vxMoving) {
			float vxInc = (vxTarget > vx) ? 0.1f : (vxTarget < vx) ? -0.1f : 0;
			vx += vxInc;
		}

		if (vzMoving) {
			float vzInc = (vzTarget > vz) ? 0.1f : (vzTarget < vz) ? -0.1f : 0;
			vz += vzInc;
		}
	}

	public void drawPropAnimated(float x, float y, float z, float dir) {
		pushMatrix();
		translate(x, y - 12, z);
		rotateY(propAngle * dir);
		shape(propShape);
		popMatrix();
	}

	public PShape createChutesShape() {
		PShape g = createShape(GROUP);
		float legLength = 100;
		float w = 10;

		// Landing Legs
		g.addChild(roundedLineShape(new PVector(-200, 200, 0), new PVector(-200, 200 + legLength, 0), w));
		g.addChild(roundedLineShape(new PVector( 200, 200, 0), new PVector( 200, 200 + legLength, 0), w));
		g.addChild(roundedLineShape(new PVector(-200, 200 + legLength, 0), new PVector( 200, 200 + legLength, 0), w));

		// Rear Legs
		g.addChild(roundedLineShape(new PVector(-200, 200, 100), new PVector(-200, 200 + legLength, 100), w));
		g.addChild(roundedLineShape(new PVector( 200, 200, 100), new PVector( 200, 200 + legLength, 100), w));
		g.addChild(roundedLineShape(new PVector(-200, 200 + legLength, 100), new PVector( 200, 200 + legLength, 100), w));

		return g;
	}

	public PShape roundedLineShape(PVector a, PVector b, float w) {
		float r = w / 2;
		PVector d = PVector.sub(b, a);
		// Only the XY direction sets the rotation, while len includes any z difference. Endpoints
		// should share z, as every chute leg does.
		float angle = atan2(d.y, d.x);
		float len = d.mag();

		PShape g = createShape(GROUP);

		// Transform: place at a, rotate to align +X to direction(a->b)
		PMatrix3D m = new PMatrix3D();
		m.translate(a.x, a.y, a.z);
		m.rotate(angle);

		// -------- Middle body (textured quad) --------
		PShape body = createShape();
		body.beginShape(QUADS);
		body.noStroke();
		body.texture(droneTex1); // enable texture mapping

		// Left edge
		addVertex(body, m, 0, -r, 0, 0.0f, 0.0f);
		addVertex(body, m, 0,  r, 0, 1.0f, 0.0f);

		// Right edge
		addVertex(body, m, len, r, 0, 1.0f, 1.0f);
		addVertex(body, m, len, -r, 0, 0.0f, 1.0f);

		body.endShape();
		g.addChild(body);

		// -------- Left round cap (fan) --------
		PShape capL = createShape();
		capL.beginShape(TRIANGLE_FAN);
		capL.noStroke();
		capL.fill(80);

		// center in world coords
		capL.vertex(a.x, a.y, a.z);

		// fan from 90° CCW to 270° (semicircle), 16 segments
		for (float t = HALF_PI; t <= HALF_PI + PI; t += PI / 16f) {
			float cx = r * cos(t);
			float cy = r * sin(t);
			PVector v = applyMatrix(m, cx, cy, 0);
			capL.vertex(v.x, v.y, v.z);
		}

		capL.endShape();
		g.addChild(capL);

		// -------- Right round cap (fan) --------
		PShape capR = createShape();
		capR.beginShape(TRIANGLE_FAN);
		capR.noStroke();
		capR.fill(80);

		// center of right cap in local coords is (len, 0, 0) -> transform
		PVector end = applyMatrix(m, len, 0, 0);
		capR.vertex(end.x, end.y, end.z);

		// -90° to +90° around the center
		for (float t = -HALF_PI; t <= HALF_PI; t += PI / 16f) {
			float cx = len + r * cos(t);
			float cy = r * sin(t);
			PVector v = applyMatrix(m, cx, cy, 0);
			capR.vertex(v.x, v.y, v.z);
		}

		capR.endShape();
		g.addChild(capR);

		return g;
	}

	// Helper: add transformed vertex
	public void addVertex(PShape sh, PMatrix3D m, float x, float y, float z) {
		PVector v = applyMatrix(m, x, y, z);
		sh.vertex(v.x, v.y, v.z);
	}

	// Overloaded vertex adder with texture coords
	public void addVertex(PShape sh, PMatrix3D m, float x, float y, float z, float u, float v) {
		PVector vtx = applyMatrix(m, x, y, z);
		// u, v are in normalized [0,1] coordinates
		sh.vertex(vtx.x, vtx.y, vtx.z, u, v);
	}

	// Apply PMatrix3D to local coordinates
	public PVector applyMatrix(PMatrix3D m, float x, float y, float z) {
		float[] in = new float[] { x, y, z };
		float[] out = new float[3];
		m.mult(in, out);
		return new PVector(out[0], out[1], out[2]);
	}

	// Cockpit shape
	public PShape createCockpitShape(float w, float h, float d) {
		// create individual shapes
		PShape g = createShape(GROUP);

		PShape base = createTexturedBox(w, h, d - 1, droneTex1);
		base.setStroke(false);
		g.addChild(base);

		int std = 5;
		float chunkW = w / 2 - std * 3;
		float chunkH = h / 2;
		float leftD = d - std * 3;
		float r1D = d / 2 - std * 3;
		// With the drone's sizes (w 150, h 12, d 100), chunkW is 60, leftD is 85, r1D is 35 and
		// r2D is 30. c2 spans z -30..5 and c3 spans z 10..40, leaving a 5 unit gap.
		float r2D = d - r1D - std * 7;

		PShape c1 = createTexturedBox(chunkW, chunkH, leftD, droneTex2);
		c1.translate(-w / 4 + std, -h, std);
		g.addChild(c1);

		PShape c2 = createTexturedBox(chunkW, chunkH, r1D, droneTex2);
		c2.translate(w / 4 - std, -h, -r1D / 2 + std);
		g.addChild(c2);

		PShape c3 = createTexturedBox(chunkW, chunkH, r2D, droneTex2);
		c3.translate(w / 4 - std, -h, r2D / 2 + std * 2);
		g.addChild(c3);

		return g;
	}

	// Custom motor part for quadcopter fore arms
	public PShape createMotorShape1(float w, float h, float d) {
		PShape g = createShape(GROUP);

		// Cube
		PShape box = createTexturedBox(w, h, d, droneTex1);
		box.setStroke(false);
		g.addChild(box);

		// Eye
		// (radius of the sphere)
		PShape eye = createShape(SPHERE, new float[] { w * 0.48f }); 
		eye.setFill(color(191, 0, 0));
		eye.setStroke(false);
		eye.translate(0, h * 0.48f, d * -0.2f);
		g.addChild(eye);

		return g;
	}

	// Create quadcopter propellers
	public PShape createPropellerShape(float propLength, float propWidth, float thickness) {
		PShape p = createShape();
		p.beginShape(QUADS);
		p.noStroke();
		p.fill(20.0f, 20.0f, 20.0f, 230f);

		// Offsets for local centering
		float L = propLength / 2.0f, W = propWidth / 2.0f, T = thickness / 2.0f;

		// Top
		p.vertex(-L, -T, -W); p.vertex( L, -T, -W); p.vertex( L, -T,  W); p.vertex(-L, -T,  W);
		// Bottom
		p.vertex(-L,  T, -W); p.vertex( L,  T, -W); p.vertex( L,  T,  W); p.vertex(-L,  T,  W);
		// Left
		p.vertex(-L, -T, -W); p.vertex(-L, -T,  W); p.vertex(-L,  T,  W); p.vertex(-L,  T, -W);
		// Right
		p.vertex( L, -T, -W); p.vertex( L,  T, -W); p.vertex( L,  T,  W); p.vertex( L, -T,  W);
		// Front
		p.vertex(-L, -T, -W); p.vertex( L, -T, -W); p.vertex( L,  T, -W); p.vertex(-L,  T, -W);
		// Back
		p.vertex(-L, -T,  W); p.vertex( L, -T,  W); p.vertex( L,  T,  W); p.vertex(-L,  T,  W);

		p.endShape();
		return p;
	}

	// Save OBJ output
	public void saveQuadcopterOBJ(String filename) {
		PrintWriter out = createWriter(filename);
		out.println("# Quadcopter OBJ Export");

		// OBJ vertex indices are 1-based and global across the whole file.
		writeShapeOBJ(out, quadcopterShape, 1); // OBJ indices start at 1

		out.flush();
		out.close();
		println("Saved OBJ: " + filename);
	}

	// Recursively write shapes
	public int writeShapeOBJ(PrintWriter out, PShape sh, int offset) {
		if (sh.getChildCount() > 0) {
			for (int i = 0; i < sh.getChildCount(); i++) {
				// The running offset is threaded through the recursion so each child's faces index
				// its own vertices. Group nodes add no vertices themselves.
				offset = writeShapeOBJ(out, sh.getChild(i), offset);
			}
		}

		// Write geometry if 3D mesh
		if (sh.getVertexCount() > 0) {
			for (int i = 0; i < sh.getVertexCount(); i++) {
				PVector v = sh.getVertex(i);
				out.println("v " + v.x + " " + v.y + " " + v.z);
			}

			// Write faces if mesh uses triangles/quads (basic assumption). Plain vertices carry no
			// vertex codes, so the face size comes from the shape's kind.
			int faceSize = sh.getKind() == QUADS ? 4 : 3;
			for (int i = 0; i < sh.getVertexCount(); i += faceSize) {
				out.print("f");
				for (int j = 0; j < faceSize; j++) {
					out.print(" " + (offset + i + j));
				}
				out.println();
			}

			offset += sh.getVertexCount();
		}
		return offset;
	}

	// Quadcopter explosion
	public void startQuadcopterExplosion() {
		isQuaddieBlowingUp = true;
		for (int i = 0; i < 70; i++) {
			quaddieBlox.add(new BlockParticle(
					new PVector()
					));
		}
	}

	public void drawQuadcopterExplosion() {
		pushMatrix();
		translate(0, 150, droneZtranslate);

		// Iterates backwards so removing a dead particle does not skip the next one.
		for (int i = quaddieBlox.size() - 1; i >= 0; i--) {
			BlockParticle p = quaddieBlox.get(i);
			if (!paused) p.update();
			p.display();
			if (p.isDead()) quaddieBlox.remove(i);
		}

		fireballXscale += explosionSpeed;
		fireballYscale += explosionSpeed * 0.67f;
		fireballZscale += explosionSpeed;
		fireballAlpha -= 2;

		// The scale is applied after the particles are drawn, so it only affects the fireball.
		scale(fireballXscale, fireballYscale, fireballZscale);
		shape(explosion, 0, 0);

		// Growing from 0.3 by 0.05 per frame, the fireball passes 2 after about 34 frames. Reset
		// values set the next explosion's starting size.
		if (fireballXscale > 2) {
			isQuaddieBlowingUp = false;
			isQuaddieBlowedUp = true;
			fireballXscale = 0.2f;
			fireballYscale = 0.2f;
			fireballZscale = 0.2f;
		}

		popMatrix();
	}

	public void setupUi() {
		GraphicsEnvironment graphics = GraphicsEnvironment.getLocalGraphicsEnvironment();
		displayCount = graphics.getScreenDevices().length;

		buttonA_pos = new PVector(width / 2 - 220, height / 2 + 40);
		buttonB_pos = new PVector(width / 2 + 20, height / 2 + 40);

		// Matches the map area's left edge in drawMap, so the aim guide and the map share the
		// right 28.5% of the window.
		aimAreaX = parseInt(width * 0.715f);
		aimAreaWidth = parseInt(width * 0.285f);

		togglerCount = togglerInterval;

		// Setup
		setupHud();

		// Must run before the title screen is generated, since terrain sine lookups read this
		// table.
		setupSineTable();

		// Title screen
		generateTitleScreen();

		createTitleMenuItems();
		createSettingsMenuItems();
		createStars();

		attribsYoffset = -height / 2;
		droneZtranslate = height * 0.625f;
	}

	// Initialize sine lookup table
	public void setupSineTable() {
		// 360 entries hold 4 cycles, so one cycle spans 90 entries with amplitude 20. The peak is
		// near index 22, and index 45 is about 0.
		int tableSize = 360;
		float cycles = 4.0f; // 4 cycles per 0–360 range
		sineTable = new float[tableSize];
		for (int i = 0; i < tableSize; i++) {
			float angle = (float)(i * (2 * Math.PI * cycles / tableSize));
			sineTable[i] = (float)Math.sin(angle) * 20.0f;
		}
	}

	/**
	 * Two sines of amplitude waveHeight are summed around 300. With the default 50 the result is
	 * 200 to 400, truncated to int.
	 */
	public int getSineY(float x, float z) {
		return ((int) (PApplet.sin(((x * waveFrequency) + heavingGroundWaveTime) * .5f) * waveHeight
				+ PApplet.sin(((z * waveFrequency) + heavingGroundWaveTime) * .5f) * waveHeight)) + 300;
	}

	/**
	 * x and z are expected to be non-negative so that the index stays within 0..359 of sineTable.
	 */
	public float getWaterSine(int x, int z) {
		// Offset by grid position and current sine wave index to produce various
		// undulations
		int index = (lvl.gridWidth + lvl.gridDepth + x + z + waterWaveSineIndex) % 360;
		return sineTable[index] * lvl.waterWaveAmplitude;
	}

	public void createLevels() {
		levels = new Level[9];
		createLevel0();
		createLevel1();
		createLevel2();
		createLevel3();
		createLevel4();
		createLevel5();
		createLevel6();
		createLevel7();
		createLevel8();
	}

	// Switch the campaign difficulty, rebuild the levels and end the current run.
	public void toggleCampaignDifficulty() {
		if (waveAttack) {
			return;
		}

		// The current run is closed as a failure before the levels are rebuilt for the other
		// difficulty. There is then no run to resume, hence the "PLAY" label.
		finishStatisticsAttempt(false);
		gameDifficulty = (gameDifficulty == GameDifficulty.EASY) ? GameDifficulty.REGULAR : GameDifficulty.EASY;
		createLevels();

		gameInProgress = false;
		paused = false;
		titleScreenMenuItems[MAIN_MENU_ID_PLAY].text = "PLAY";
	}

	public void createWaveAttackLevels() {
		shuffleWaveEncounters();
		waveAttackLevels = new Level[waveAttackLevelCount];
		for (int i = 0; i < waveAttackLevelCount; i++) {
			waveAttackLevels[i] = createLevelX(i);
		}
	}

	// Start the campaign, resuming a run in progress or loading the current level.
	public void startGame() {
		bossPreviewActive = false;
		tutorialLastTick = millis();
		noCursor();
		if (gameInProgress && !waveAttack) {
			if (musicOn && currentSong != null) {
				currentSong.loop();
			}
			currentScreen = GameScreen.GAME;
			paused = false;
		} else {
			// Leaving wave mode restores the saved campaign level instead of keeping the wave
			// number.
			if (waveAttack) {
				level = prefs.getInt("level", 0);
				paused = false;
			}
			waveAttack = false;
			loadLevelWithLoadingScreen();
		}
	}

	// Start endless mode from wave one, or resume it when that mode is already active.
	public void startWaveAttack() {
		// Starting waves from a boss preview drops the preview run, so a fresh wave run is
		// created.
		if (bossPreviewActive) {
			bossPreviewActive = false;
			gameInProgress = false;
			waveAttack = false;
		}
		noCursor();
		if (gameInProgress && waveAttack) {
			if (musicOn && currentSong != null) {
				currentSong.loop();
			}
			currentScreen = GameScreen.GAME;
			paused = false;
		} else {
			// The level resets to wave one only when coming from the campaign. A failed wave run
			// keeps its wave number.
			if (!waveAttack) {
				level = 0;
				paused = false;
			}
			createWaveAttackLevels();
			waveAttack = true;
			loadLevelWithLoadingScreen();
		}
	}

	public void loadNextLevel() {
		if (bossPreviewActive) {
			startBossPreview();
			return;
		}
		if (waveAttack) {
			if (level < waveAttackLevels.length - 1) {
				level++;
			} else {
				// After the last wave, play restarts at wave one with freshly shuffled encounters.
				level = 0;
				createWaveAttackLevels();
			}
			loadLevelWithLoadingScreen();
		} else {
			if (level < levels.length - 1) { // If there is a level left
				level++; // Increase the level
			} else {
				level = 0;
			}
			loadLevelWithLoadingScreen();
		}
	}

	/**
	 * A successful end is ignored during the tutorial until step 13. The levelPassed/levelFailed
	 * check makes any second call after the outcome is set a no-op, so statistics and achievements
	 * are finished once.
	 */
	public void endLevel(Boolean success, String reason) {
		if (success && tutorialActive() && tutorialStep < 13) return;
		if (attractActive) {
			attractFinished = true;
			return;
		}
		if (levelPassed || levelFailed) return;

		finishStatisticsAttempt(success);
		finishAchievementAttempt(success);
		currentSwipe = null;
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		firePressed = false;
		fire2Pressed = false;
		drawCrosshair = false;
		if (success) {
			if (tutorialActive()) {
				prefs.setInt("level", 1);
				saveSettings(prefs);
			}
			// Times are whole seconds since the epoch, so levelTimeElapsed is in seconds.
			levelStatsDisplayTime = (System.currentTimeMillis()) / 1000;
			levelTimeElapsed = levelStatsDisplayTime - levelStartTime;
			levelPassed = true;
			levelFailed = false;
			if (waveAttack) { // True if in Wave Attack Mode
				// Waves cleared while the boss preview is active are not recorded as the highest
				// wave.
				if (!bossPreviewActive && highestWavePassed < level) {
					prefs.setInt("highestWavePassed", level);
					saveSettings(prefs);
					highestWavePassed = level;
				}
			} else { // If in normal Level Mode
				if (highestLevelPassed < level) {
					prefs.setInt("highestLevelPassed", level);
					saveSettings(prefs);
					highestLevelPassed = level;
				}
			}
			currentScreen = GameScreen.LEVELSTATS;
		} else {
			levelFailedReason = reason;
			levelFailed = true;
			levelPassed = false;
		}
	}

	public void fire() {
		if (paused || !tutorialCanFire()) return;
		if (!levelFailed && (bulletCooldownTimer == 0)) {
			playSound(sndFire);
			triggerFlash();
			// Frames needed to travel past the far edge of the drawn grid, plus one. For example,
			// z 0, drawDepth 10, cubeSize 100 and bulletSpeed 20 give ceil(1240 / 20) + 1 = 63.
			// The max keeps the life at least 1.
			int bulletLife = max(1, ceil((player.z + (lvl.drawDepth * lvl.cubeSize) + 240) / lvl.bulletSpeed) + 1);
			// Create new bullet
			Bullet newBullet = new Bullet(player, 0.0f, 0.0f, 0.0f, bulletLife);
			bullets.add(newBullet);
			if (tutorialActive() && tutorialStep == 5) {
				tutorialShot = true;
				tutorialPracticeBullet = newBullet;
				tutorialShotFeedbackRemaining = TUTORIAL_SHOT_FEEDBACK_MS;
				tutorialLastTick = millis();
			}
			// handleTimeBasedFunctions decrements this once per game frame, so shots are at least
			// 6 frames apart.
			bulletCooldownTimer = bulletCooldownDelay;
		}
	}

	public void handleTimeBasedFunctions() {
		togglerCount--;
		// This fires only when the count lands exactly on zero, then restarts at 20. On EASY that
		// gives 1 health per 20 frames outside tutorial and wave mode.
		if (togglerCount == 0) {
			toggler = !toggler;
			togglerCount = togglerInterval;
			if (!paused && !waveAttack && !tutorialActive() && !levelFailed && !levelPassed && health < 100) {
				health = health + ((gameDifficulty == GameDifficulty.REGULAR) ? 0 : 1);
				if (health > 100) {
					health = 100;
				}
			}
		}
		if (bulletCooldownTimer > 0) {
			bulletCooldownTimer--;
		}
		// The alternate weapon cools by one degree a frame, once any overheat pause has run out.
		if (rapidBulletCooldownTimer > 0) {
			rapidBulletCooldownTimer--;
		} else if (altWeaponTemperature > 0) {
			altWeaponTemperature--;
		}
	}

	// The alternate weapon: rapid bullets that heat the gun by altWeaponTempIncreasePerShot each.
	// A shot that would pass 100 degrees overheats it for rapidBulletCooldownDelay frames instead.
	// The tutorial's practice shot is for the main gun, so this waits for its free play (step 13).
	public void fire2() {
		if (paused || (tutorialActive() && tutorialStep < 13) || levelFailed || rapidBulletCooldownTimer > 0) return;
		if (altWeaponTemperature + lvl.altWeaponTempIncreasePerShot > 100) {
			rapidBulletCooldownTimer = rapidBulletCooldownDelay;
			return;
		}
		playSound(sndFire);
		rapidBullets.add(new RapidBullet(player));
		altWeaponTemperature += lvl.altWeaponTempIncreasePerShot;
	}

	// Update and draw bullets, removing the finished ones
	public void handleProjectiles() {
		// Iterate backwards so that remove(i) does not shift elements that have not been visited
		// yet.
		for (int i = bullets.size() - 1; i >= 0; i--) {
			Bullet b = bullets.get(i);
			if (!b.done) {
				if (!paused) {
					b.update();
				}
			}
			if (b.done) {
				bullets.remove(i);
			} else {
				b.display();
			}
		}
		for (int i = uapBullets.size() - 1; i >= 0; i--) {
			uapBullet b = uapBullets.get(i);
			if (!b.done) {
				if (!paused) {
					b.update();
				}
				b.display();
			} else {
				uapBullets.remove(i);
			}
		}
		for (int i = rapidBullets.size() - 1; i >= 0; i--) {
			RapidBullet b = rapidBullets.get(i);
			if (!paused && !b.done) {
				b.update();
			}
			if (b.done) {
				rapidBullets.remove(i);
			} else {
				b.display();
			}
		}

	}

	// Pick up health and freeze items near the player.
	public void absorbNearbyItems() {
		if (currentScreen != GameScreen.GAME || paused || levelFailed || levelPassed || tutorialReading()) return;

		// The drone's z translation is converted to cubes so the 8-cube pickup window follows the
		// drawn drone. ceil and floor keep the window inside that radius, and the min/max clamp it
		// to the grid.
		float centerZ = locZ + (droneZtranslate / lvl.cubeSize);
		int minX = max(0, locX - objectCollectionDistance);
		int maxX = min(blocks[0].length - 1, locX + objectCollectionDistance);
		int minZ = max(0, ceil(centerZ - objectCollectionDistance));
		int maxZ = min(blocks.length - 1, floor(centerZ + objectCollectionDistance));

		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				Block b = blocks[z][x];
				// Health is picked up only while below 100, so it is not used up at full health.
				// Freeze is always picked up.
				if (b.hasHealth && health < 100 && tutorialCanCollectHealth()) {
					healthReceivedIndicatorTimer = 15;
					b.hasHealth = false;
					playSound(sndMenuMouseOver);
					health = min(100, health + lvl.healthsValue);
					if (tutorialActive()) tutorialHealthCollected = true;
				}
				if (b.hasFreeze && tutorialCanCollectFreeze()) {
					freezeReceivedIndicatorTimer = 15;
					b.hasFreeze = false;
					powerUp_freezeUAPs();
					if (tutorialActive()) tutorialFreezeCollected = true;
				}
			}
		}
	}

	/**
	 * For example, 125 gives "02:05". Minutes above 99 print more than two digits.
	 */
	public String formatSeconds(long seconds){
		  long minutes = seconds / 60;
		  long outSeconds = seconds % 60;
		  return nf((int)minutes, 2) + ":" + nf((int)outSeconds, 2);
	}

	public void decreasePlayerHealth(int amt) {
		if (tutorialActive()) return;
		// Health is clamped at 0 and never reduced during the tutorial.
		health = max(0, health - amt);
	}

	// Check if location is within array bounds
	public Boolean locationInBounds(int locZ, int locX) {
		// Both ends of the draw window, loc - draw and loc + draw - 1, must lie in the grid. With
		// drawDepth 10 and 100 rows, locZ must be 10 to 90.
		if (-lvl.drawDepth + locZ >= 0 && -lvl.drawDepth + locZ < blocks.length 
					&& lvl.drawDepth + locZ - 1 >= 0 && lvl.drawDepth + locZ - 1 < blocks.length) {
			if (-lvl.drawWidth + locX >= 0 && -lvl.drawWidth + locX < blocks[0].length
					&& lvl.drawWidth + locX - 1 >= 0 && lvl.drawWidth + locX - 1 < blocks[0].length) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public int animalCount() {
		int result = 0;
		for (Block b : animalBlocks) {
			if (b.hasAnimal()) ++result;
		}
		return result;
	}

	public int uapCount() {
		int result = 0;
		for (UAP u : UAPs) {
			// UAPs still exploding are not counted.
			if (!u.isBlowedUp && !u.isBlowingUp && !u.isBlowingUp2) ++result;
		}
		return result;
	}

	public Boolean allAnimalsGone() {
		for (Block b : animalBlocks) {
			if (b.hasAnimal()) {
				return false;
			}
		}
		return true;
	}

	public Boolean allTargetableAnimalsGone() {
		for (Block b : animalBlocks) {
			// Animals already targeted count as gone here.
			if (b.hasAnimal() && !b.targeted) {
				return false;
			}
		}
		return true;
	}

	public void boss(int bossNum) {
		bossAnnouncementStarted = millis();
		health = 100;
		// The player is placed at gridWidth, gridDepth with full health for the fight.
		locX = lvl.gridWidth;
		locZ = lvl.gridDepth;
		boss = new Boss(bossNum);
		bossFightInProgress = true;
	}

	// Fonts
	public void loadFonts() {
		gameFont = loadFont("Audiowide-Regular-48.vlw");
		titleFont = loadFont("Larson-192.vlw");
	}

	/**
	 * Eight copies offset by one pixel form the outline, then the fill colour is drawn on top.
	 */
	public void drawOutlinedText(String str, float x, float y, int outlineColor, int fillColor) {
		fill(outlineColor);
		uiText(str, x - 1, y);
		uiText(str, x + 1, y);
		uiText(str, x, y - 1);
		uiText(str, x, y + 1);
		uiText(str, x - 1, y - 1);
		uiText(str, x + 1, y - 1);
		uiText(str, x - 1, y + 1);
		uiText(str, x + 1, y + 1);
		fill(fillColor);
		uiText(str, x, y);
	}

	public void setupFullscreenToggle() {
		// A resolutionWidth of 9999 starts the window in desktop fullscreen mode.
		desktopFullscreen = (resolutionWidth == 9999);
		surface.setTitle("n0rad: Animal Defense");
	}

	public boolean fullscreenAltDown(KeyEvent event) {
		if (event == null) return false;
		if (event.isAltDown()) return true;
		Object nativeEvent = event.getNative();
		// Also checks the NEWT native event, which reports AltGraph as well.
		if (nativeEvent instanceof com.jogamp.newt.event.KeyEvent) {
			com.jogamp.newt.event.KeyEvent nativeKey = (com.jogamp.newt.event.KeyEvent) nativeEvent;
			return nativeKey.isAltDown() || nativeKey.isAltGraphDown();
		}
		return false;
	}

	public boolean handleFullscreenShortcut() {
		// Both VK_ENTER and key code 13 are accepted.
		if (keyCode != java.awt.event.KeyEvent.VK_ENTER && keyCode != 13) return false;
		// Returns true to consume held Enter without toggling again until fullscreenEnterHeld is
		// cleared.
		if (fullscreenEnterHeld) return true;
		if (!fullscreenAltDown(keyEvent)) return false;

		fullscreenEnterHeld = true;
		// The toggle runs on its own thread. The volatile flag stops a second switch from starting
		// while one is running.
		if (!keyEvent.isAutoRepeat() && !fullscreenSwitchInProgress) {
			fullscreenSwitchInProgress = true;
			thread("toggleDesktopFullscreen");
		}
		return true;
	}

	public void toggleDesktopFullscreen() {
		try {
			GLWindow window = (GLWindow) surface.getNative();
			if (desktopFullscreen) {
				// A zero width means no windowed size was ever saved, for example when starting
				// fullscreen. It then uses 80% of the monitor, capped at 1280x720 and centred. A
				// 1920x1080 monitor gives 1280x720 at x 320, y 180.
				if (windowedWidth == 0) {
					RectangleImmutable monitor = window.getMainMonitor().getViewportInWindowUnits();
					windowedWidth = min(1280, (monitor.getWidth() * 4) / 5);
					windowedHeight = min(720, (monitor.getHeight() * 4) / 5);
					windowedX = monitor.getX() + (monitor.getWidth() - windowedWidth) / 2;
					windowedY = monitor.getY() + (monitor.getHeight() - windowedHeight) / 2;
				}
				if (window.isFullscreen()) window.setFullscreen(false);
				window.setUndecorated(false);
				window.setResizable(true);
				window.setSize(windowedWidth, windowedHeight);
				window.setPosition(windowedX, windowedY);
				desktopFullscreen = false;
			} else {
				// The windowed bounds are saved before going borderless so they can be restored
				// later.
				windowedX = window.getX();
				windowedY = window.getY();
				windowedWidth = window.getWidth();
				windowedHeight = window.getHeight();
				RectangleImmutable monitor = window.getMainMonitor().getViewportInWindowUnits();
				window.setUndecorated(true);
				window.setResizable(false);
				window.setTopLevelPosition(monitor.getX(), monitor.getY());
				window.setTopLevelSize(monitor.getWidth(), monitor.getHeight());
				desktopFullscreen = true;
			}
			window.requestFocus();
		} finally {
			fullscreenSwitchInProgress = false;
		}
	}

	// The Game!
	public void game() {
		if (epiloguePreviewPending) {
			epiloguePreviewPending = false;
			showCongratulationsAndThanksScreen();
			return;
		}
		if (firstLoop) {
			firstLoop = false;
			resetDuskAnimation();
			if (waveAttack) {
				resetWaveAtmosphere();
			}
			resetTutorial();
			beginStatisticsAttempt();
			beginAchievementAttempt();
			levelStartTime = System.currentTimeMillis() / 1000;
			playSound(sndUapDescent);
			if (musicOn && !attractActive && currentSong != null) {
				currentSong.loop();
			}
		}

		updateTutorial();
		// The tutorial pause is ORed in for this frame and restored before drawTutorial.
		// Everything in between treats reading as paused, while the player's own flag survives.
		boolean playerPaused = paused;
		paused = paused || tutorialReading();
		background(lvl.bgColor);
		if (isDuskLevel()) {
			updateDuskAnimation();
			drawDuskSky();
		} else if (isHighlandLevel()) {
			updateDuskAnimation();
			drawHighlandSky();
		} else if (isFractureLevel()) {
			updateDuskAnimation();
			drawFractureBackground();
		} else if (isOpenSkyLevel()) {
			updateDuskAnimation();
			drawOpenSky();
		} else if (isMilkyWayLevel()) {
			drawMilkyWaySky();
		} else if (isPigPatrolLevel()) {
			updateDuskAnimation();
			drawLevel6Atmosphere();
		} else if (isReverseStormLevel()) {
			updateDuskAnimation();
			drawLevel7Atmosphere();
		} else if (isPandemoniumLevel()) {
			updateDuskAnimation();
			drawLevel8Atmosphere();
		} else if (lvl.drawBg) {
			drawBackground2();
		} else if (waveAttack) {
			updateDuskAnimation();
			// Animate tunnel
			if (!paused) {
				updateTunnel();
			}
			drawWaveAtmosphere();
		}
		lighting();

		// if we swipe, move in the direction of the swipe
		if (swiping == true && currentSwipe != null) {
			// do the moving, but add a multiplier to it so it feels nicer
			PVector moveVec = new PVector(currentSwipe.x * moveSpeedX, 0, currentSwipe.z * moveSpeedZ);
			move(moveVec);
		}
		keyHandler(); // Check and take action when navigation keys are held

		absorbNearbyItems(); // Pick up anything that is close enough

		// Calculate offsets used for translating world coordinates in proper
		// cube increments
		int xOffset = blocks[-lvl.drawDepth + locZ][-lvl.drawWidth + locX].x * lvl.cubeSize * -1;
		int zOffset = blocks[-lvl.drawDepth + locZ][-lvl.drawWidth + locX].z * lvl.cubeSize * -1;

		drawWorld(xOffset, zOffset);

		// Draw airplanes
		for (Airplane a : airplanes) {
			if (!paused) {
				if (!a.isBlowedUp && !a.isBlowingUp) {
					a.update();
				}
			}
			if (!a.isBlowedUp) {
				a.display();
			}
		}
		if (lvl.pigs > 0) {
			for (Pig p : pigs) {
				if (!paused) {
					p.update();
				}
				p.display();
			}
		}
		if (lvl.skyhorses > 0) {
			for (Skyhorse s : skyhorses) {
				if (!paused && !s.isBlowedUp && !s.isBlowingUp) {
					s.update(xOffset, zOffset);
				}
				if (!s.isBlowedUp) {
					s.display();
				}
			}
		}

		// Draw and update UAPs
		for (UAP u : UAPs) {
			if (!paused && (!tutorialActive() || tutorialStep >= 7) && !u.isBlowedUp && !u.isBlowingUp && !u.isBlowingUp2) {
				u.update(xOffset, zOffset);
			}
			if (!u.isBlowedUp) {
				u.display();
			}
		}

		handleProjectiles();
		screenEffects();
		handleTimeBasedFunctions();

		// Increment level water wave sine index
		waterWaveSineIndex += lvl.waterWaveSpeed;
		// The index resets to 0 rather than wrapping, so any overshoot past 359 is dropped.
		if (waterWaveSineIndex > 359) {
			waterWaveSineIndex = 0;
		}

		// Clear depth buffer before drawing the quadcopter and HUD
		if (isQuaddieBlowingUp || !isQuaddieBlowedUp) {
			PGL gl = beginPGL();
			gl.clear(PGL.DEPTH_BUFFER_BIT);
			endPGL();
		}

		// Switch draw methods depending on quadcopter state
		if (isQuaddieBlowingUp) {
			drawQuadcopterExplosion();
		} else if (!isQuaddieBlowedUp) {
			drawQuadcopter();
			handleQuadcopterTilting();
		}

		if (currentScreen == GameScreen.LEVELSTATS) {
			drawLevelStats();
		} else {
			drawHud();
		}

		drawMilkyWayCredit();
		paused = playerPaused;
		drawTutorial();
		if (attractActive) {
			drawAttractOverlay();
		}
	}

	public void updateTunnel() {
		tunnelRot += 0.005f;
		// rotateZ takes radians, so the angle wraps after a full turn.
		if (tunnelRot >= TWO_PI) {
			tunnelRot -= TWO_PI;
		}
		tunnelZoom += 5.0f;
		// The zoom cycles from 600 to 1240 in steps of 5, which is 128 frames per cycle.
		if (tunnelZoom >= 1240) {
			tunnelZoom = 600;
		}
	}

	public void drawTunnel() {
		pushMatrix();
		translate(0, 0, tunnelZoom);
		rotateZ(tunnelRot);
		shape(tunnel);
		popMatrix();
	}

	
	
	
	// UNDOCUMENTED CLICK-COUNT FEATURE: Clicking 7 times on the n0rad title toggles development
        // mode and unlocks all levels and waves. The hit area follows the drawn title.
        public boolean titleUnlockHit() {
          float titleTop, titleBottom;
          pushStyle();
          textFont(titleFont);
          textSize(276);
          float halfTitleWidth = textWidth("n0rad") / 2;
          // Measured with the same font, size and offset that the title is drawn with, so the hit
          // box matches the drawn title. pushStyle/popStyle keep the font change from affecting
          // later drawing.
          titleTop = height/2 - 215 - textAscent() - 15;
          titleBottom = height/2 - 215 + textDescent() + 20;
          popStyle();
          // The box is padded 20 px on the left, 30 px on the right, 15 px above and 20 px below
          // the glyphs.
          if (mouseX >= width/2 - halfTitleWidth - 20 && mouseX <= width/2 + halfTitleWidth + 30 && mouseY >= titleTop && mouseY <= titleBottom) return true;
          return false;
        }

        
        public boolean handleTitleUnlockClick() {
          // Any key-down that misses this test resets the counter, so the seven clicks have to be
          // consecutive hits.
          if (currentScreen == GameScreen.TITLE && dialogText.equals("") && mouseButton == LEFT && titleUnlockHit()) {
              titleUnlockClicks++;
            if (titleUnlockClicks == 7) {
                titleUnlockClicks = 0;
                devMode = !devMode;
                // Every seventh click unlocks the levels and waves and saves them, even when it
                // turns devMode off.
                highestLevelPassed = levels.length - 1;
                highestWavePassed = 49;
                prefs.setBoolean("devMode", devMode);
                prefs.setInt("highestLevelPassed", highestLevelPassed);
                prefs.setInt("highestWavePassed", highestWavePassed);
                saveSettings(prefs);
                updateCurrentLevelSettingsItem();
            }
            return true;
          } else {
              titleUnlockClicks = 0;
              return false;
          } 
        }

    
  	public void generateLevel(int level) {
		print(level);
  	}

	
	public void howToPlay() {
		String[] lines = {
			"How to play",
			"Spaceships are descending and beaming up animals!",
			"Find the spaceships and shoot them down.",
			"Watch out: they can shoot back!",
			"The square in the upper right is your radar.",
			"Green dots are animals; blue dots restore health.",
			"Red dots show abductions on all campaign levels; randomly enabled in Wave Attack.",
			"A blue dot flashing white freezes spaceships.",
			"Controls",
			"Move: W/A/S/D or arrow keys.",
			"Look and aim with the mouse.",
			"Fire: left mouse button, Space or Ctrl.",
			"Pause: P. Pause and open menu: Esc or M.",
			"Alt+Enter: full screen. Tab: screenshot."
		};
		
		cam.beginHUD();
		background(0);
		translate(width / 2, height / 2);
		textFont(gameFont);
		textAlign(CENTER);
                fill(190);
		for (int i = 0; i < lines.length; i++) {
			// Indices 0 and 8 are the two headings. Keep them in step with the lines array.
			textSize(height * ((i == 0 || i == 8) ? 0.04f : 0.031f));
			// Rows are 0.055*height apart starting at -0.42*height from the centre, so the 14th
			// line sits near +0.295*height.
			uiText(lines[i], 0, -height * 0.42f + i * height * 0.055f);
		}
                
                menuBack.display(g, menuBack.mouseOver(mouseX, mouseY));
		
        drawStars(g);
		cam.endHUD();
	}

        public void setupHud() {
          mapTop = 60;
          hudLeft = 70;
          hudTop = mapTop + 135;
          bossMeterWidth = 1050;
        }

	public void drawHud() {
		cam.beginHUD();
        if (bossFightInProgress) {
          drawBossHealth();
          drawAltWeaponTempMeter();
        }
		drawHealthMeter();
		hudText();
        drawWaveMothershipHud();
		drawMap(lvl.showAnimals, lvl.showHealths, lvl.showAbductions);
		if (drawCrosshair) drawCrosshairs();
		cam.endHUD();
	}

	public void drawCrosshairs() {
		stroke(255, 0, 0);
		strokeWeight(2);
		line(width/2 - crosshairSize, height/2, width/2 + crosshairSize, height/2);
		line(width/2, height/2 - crosshairSize, width/2, height/2 + crosshairSize);
	}

        
	public void drawAimArea() {
              fill(191, 191, 191, 32);
              rect(aimAreaX, 0, aimAreaWidth, height);
	}

        
        public void drawPauseButton() {
          textSize(72);
          float x = 40;
          float y = height - 120;
          float w = 260;
          float h = 100;
          float cornerRadius = 20;
          fill(50, 50, 50, 150);
          noStroke();
          rect(x, y, w, h, cornerRadius);
          fill(191, 191, 191, 255);
          textAlign(CENTER, CENTER);
          uiText(g, "MENU", x + w / 2.f, y + h / 2.f, w - 24);
        }

        
	public void drawHealthMeter() {
                // In a boss fight the boss meter takes mapTop, so the health meter drops 80 px
                // instead of 10.
                int healthTopAdjusted = mapTop + (bossFightInProgress ? 80 : 10);
                // Integer division: gameFontSize 24 gives 24+9=33 px, 30 gives 30+9=39 px, and 48
                // gives 48+18=66 px.
                int meterHeight = gameFontSize + 9 * (gameFontSize / 24);
		int colors = 100;
                // 1050/100 = 10.5 px per health point, so health 100 fills the bar. Health is
                // expected to stay within 0..100.
                float step = meterWidth / colors;
		rect(hudLeft, healthTopAdjusted, meterWidth, meterHeight, cornerRadius);
		for (int i = 0; i < health; i++) {
			// Red falls from 255 at the left end toward 0 near full health.
			float colorHue = map(i, 0, 100, 0, 255);
			fill(255 - colorHue, 64, 0);
			noStroke();
			rect(hudLeft + i * step, healthTopAdjusted, step, meterHeight, cornerRadius);
		}
		fill(255, 64);
                rect(hudLeft, healthTopAdjusted, meterWidth, meterHeight, cornerRadius);
	}

        
        public void drawBossHealth() {
                int colors = 100;
                float step = meterWidth / colors;
                int meterHeight = gameFontSize + 28;
                rect(hudLeft, mapTop, lvl.bossHealth*10, meterHeight, cornerRadius);
                for (int i = 0; i < boss.bossHealth; i++) {
                        // Colour is scaled to lvl.bossHealth, while each segment still uses the
                        // 100-step width.
                        float colorHue = map(i, 0, lvl.bossHealth, 0, 255);
                        fill(255 - colorHue, 64, 0);
                        noStroke();
                        rect(hudLeft + i * step, mapTop, step, meterHeight, cornerRadius);
                }
                fill(255, 64); // bounding box color (white)
                rect(hudLeft, mapTop, lvl.bossHealth*10, meterHeight, cornerRadius);
        }

	public void drawAltWeaponTempMeter() {
                // Sits 162 px below mapTop, under the boss meter and the shifted health meter.
                int altWeaponTempTop = mapTop + 162;
		int colors = 100;
                float step = meterWidth / colors;
                int meterHeight = gameFontSize + 28;
                fill(0, 31, 95); //dark blue
                rect(hudLeft, altWeaponTempTop, meterWidth, meterHeight, cornerRadius);
		for (int i = 0; i < altWeaponTemperature; i++) {
			float colorHue = map(i, 0, 100, 0, 255);
			fill(colorHue, colorHue/2, 0);
			noStroke();
			rect(hudLeft + i * step, altWeaponTempTop, step, meterHeight, cornerRadius);
		}
                // draw bounding
		fill(255, 64);
		rect(hudLeft, altWeaponTempTop, altWeaponTemperature*10, meterHeight, cornerRadius);
	}

        
	public void hudText() {
                // Example: hudTop 195 and gameFontSize 24 give 195 - (int)(48*1.05) = 195 - 50 =
                // 145. A boss fight adds 70.
                int hudTextTopAdjusted = hudTop + (bossFightInProgress ? 70 : 0) - (int)((72 - gameFontSize) * 1.05f);
                int hudTextVerticalSpacing = gameFontSize + 4;
		textFont(gameFont);
                textAlign(LEFT);
		pushMatrix();
                translate(hudLeft, hudTextTopAdjusted, 0);
                textSize(gameFontSize);
		fill(255, 255, 255);
                if (bossFightInProgress) {
                  uiText(g, "Boss health", 25, -130, 780);
                  uiText(boss.bossHealth, /*valueLeft*/845, -130);
                }
                uiText(g, "Health", 25, -50, 780);
                uiText(health, /*valueLeft*/845, -50);
                if (bossFightInProgress) {
                        uiText(g, "Alt weapon temperature", 25, 32, 780);
                        uiText(altWeaponTemperature, /*valueLeft*/845, 32);
                } else {
                  // The text block moves down as the font size moves away from 24 in either
                  // direction.
                  int yOffset = abs(24 - gameFontSize);
                  uiText(tr(waveAttack ? "Wave: {0}" : "Level: {0}", level), 0, yOffset);
                  uiText(tr("Spaceships left: {0}", uapCount()), 0, yOffset + hudTextVerticalSpacing);
                  uiText(tr("Animals left: {0}", animalCount()), 0, yOffset + hudTextVerticalSpacing * 2);
                  if (waveAttack) {
                    // waveEncounter must be 0..4, an index into waveEncounterNames.
                    String encounter = tr(waveEncounterNames[lvl.waveEncounter]);
                          uiText(g, encounter,
                      0, yOffset + hudTextVerticalSpacing * 3, width - hudLeft - 24);
                  }
                }
		// When neither flag is set, the fill stays white from above.
		if (levelPassed)
			fill(0, 255, 0);
		else if (levelFailed)
			fill(255, 0, 0);
                // Empty text when neither paused nor failed.
                uiText(g, paused ? "Paused." : levelFailed ? tr("Level failed. {0} Press Enter to retry.", tr(levelFailedReason)) : "",
                0, hudTextVerticalSpacing*4, width - hudLeft - 24);
		fill(255, 255, 255);
		if (devMode) {
			uiText("Resolution: " + displayWidth + "x" + displayHeight, 0, hudTextVerticalSpacing*6);
			uiText("Mouse coords: " + mouseX + "," + mouseY, 0, hudTextVerticalSpacing*7);
			uiText("Array coords: " + locX + "," + locZ, 0, hudTextVerticalSpacing*8);
			if (showUapCounts) {
			fill(80, 80, 80);
			textSize(hudTextVerticalSpacing - 3);
			// Developer listing in columns of 10. Only the first 30 ships are shown.
			for (int i = 0; i < UAPs.length && i < 10; i++)
				uiText("Spaceship " + i + ": " + UAPs[i].animals + " animals", 0, (hudTextVerticalSpacing*8) + ((hudTextVerticalSpacing)*i*0.75f));
			if (UAPs.length > 10)
				for (int i = 10; i < UAPs.length && i < 20; i++)
					uiText("Spaceship " + i + ": " + UAPs[i].animals + " animals", (hudTextVerticalSpacing*8.3f), (hudTextVerticalSpacing*8) + ((hudTextVerticalSpacing)*(i - 10)*0.75f));
			if (UAPs.length > 20)
				for (int i = 20; i < UAPs.length && i < 30; i++)
					uiText("Spaceship " + i + ": " + UAPs[i].animals + " animals", (hudTextVerticalSpacing*8.3f * 2), (hudTextVerticalSpacing*8) + ((hudTextVerticalSpacing)*(i - 20)*0.75f));
		}
                }
		popMatrix();
		fill(255, 255, 255);
	}

	
	public void keyHandler() {
		// Movement and fire are suppressed while paused or after a failure.
		if (!paused && !levelFailed) {
                        if (attractActive) {
                                // In attract mode moves are throttled to one every 50 ms.
                                if (millis() < attractNextMove)
                                        return;
                                attractNextMove = millis() + ATTRACT_MOVE_INTERVAL_MS;
                        }
			// Each move is only taken if the next map cell (row locZ, column locX) is in bounds.
			if (upPressed && locationInBounds(locZ - 1, locX))
				moveForward();
			if (downPressed && locationInBounds(locZ + 1, locX))
				moveBackward();
			if (leftPressed && locationInBounds(locZ, locX - 1))
				moveLeft();
			if (rightPressed && locationInBounds(locZ, locX + 1))
				moveRight();
                if (firePressed)
                    fire();
                if (fire2Pressed)
                    fire2();
		}
	}

	
	public void keyPressed() {
                // Checked first so the developer page keys work before any tutorial or attract
                // handling can consume them.
                if (handleDeveloperLevelShortcut()) {
                    return;
                }
                // Setting key to 0 stops Processing from quitting the sketch on Esc. Auto-repeats
                // are dropped while a tutorial text is shown.
                if (tutorialReading() && keyEvent != null && keyEvent.isAutoRepeat()) {
                    if (key == ESC) { key = 0; }
                    return;
                }

                if (continueTutorial()) {
                    if (key == ESC) { key = 0; }
                    return;
                }
                if (attractInput()) {
                    if (key == ESC) { key = 0; }
                    return;
                }

                if (handleFullscreenShortcut()) {
                    return;
                }
                if (currentScreen == GameScreen.ACHIEVEMENTS) {
                    if (key == ESC || keyCode == ESC) {
                        key = 0;
                        backToTitleScreen(); // keep Esc from quitting the sketch
                    }
                    return;
                }
                if (currentScreen == GameScreen.LANGUAGE) {
                        languageKeyPressed();
                        return;
                }
                // Jumps to the last campaign level with the epilogue pending, so the ending plays
                // after it.
                if (currentScreen == GameScreen.TITLE && !gameInProgress && dialogText.equals("") && endingPreviewFunctionKey()) {
                        bossPreviewActive = false;
                        epiloguePreviewPending = true;
                        waveAttack = false;
                        level = levels.length - 1;
                        loadLevelWithLoadingScreen();
                        return;
                }
                if (currentScreen == GameScreen.VICTORY) {
                    // Auto-repeats are ignored so a held key can't skip past the epilogue.
                    if (keyEvent != null && keyEvent.isAutoRepeat()) {
                        if (key == ESC) { key = 0; }
                        return;
                    }
                    if (key == ESC || keyCode == ESC) {
                        key = 0;
                        // escapeHeld limits this to one action per physical press. keyReleased
                        // clears it.
                        if (!escapeHeld) {
                            escapeHeld = true;
                            leaveEpilogue();
                        }
                    } else if (keyCode == ENTER || keyCode == RETURN || key == 'm' || key == 'M') {
                        leaveEpilogue();
                    } else if (key == 'r' || key == 'R') {
                        congratulationsAndThankYou();
                    }
                    return;
                }
		if (key == ESC || keyCode == ESC) {
                        key = 0;
                        if (!escapeHeld && (keyEvent == null || !keyEvent.isAutoRepeat())) {
                          escapeHeld = true; // workaround to prevent key repeat issues
                          // Esc on the title with a game in progress resumes it. The menu ambience
                          // is stopped first.
                          if (currentScreen == GameScreen.TITLE && gameInProgress) {
                                  dialogText = "";
                                  if (musicOn && sndMenuAmbience != null) {
                                          sndMenuAmbience.stop();
                                  }
                                  if (waveAttack)
                                  startWaveAttack();
                                  else
                                  startGame();
                                  return;
                          } else if (currentScreen == GameScreen.GAME || currentScreen == GameScreen.LEVELSTATS || currentScreen == GameScreen.VICTORY) {
                                  openGameMenu();
                          }
                        }  
		} else {
			// On the startup and title screens no movement, fire or shortcut keys are processed.
			if (currentScreen == GameScreen.STARTUP || currentScreen == GameScreen.TITLE) { return; }
			// No braces: only the if/else chain below belongs to Enter. The key checks after it
			// run for every key.
			if (keyCode == ENTER)
				if (currentScreen == GameScreen.GAME && levelFailed)
					loadLevelWithLoadingScreen();
                                else if (
                                  currentScreen == GameScreen.LEVELSTATS
                                  && (System.currentTimeMillis() / 1000) > (levelStatsDisplayTime + 3)
                                ) {
                                  // Finishing the last campaign level leads to the thank-you
                                  // screen. Wave Attack always loads the next level.
                                  if (!waveAttack && level == levels.length - 1) {
                                    firstLoop = true;
                                    showCongratulationsAndThanksScreen();
                                  } else {
                                    loadNextLevel();
                                  }
                                }
                                
			if (key == 'w' || key == 'W' || keyCode == UP) {
                        // Inversion only swaps which flag is set. keyReleased applies the same
                        // mapping so the flag is cleared again.
                        if (invertMovementZ) {
                            downPressed = true;
                        } else {
                            upPressed = true;
                        }
			}

			if (key == 's' || key == 'S' || keyCode == DOWN) {
                        if (invertMovementZ) {
                            upPressed = true;
                        } else {
                            downPressed = true;
                        }
			}

			if (key == 'a' || key == 'A' || keyCode == LEFT) {
                        if (invertMovementX) {
                            rightPressed = true;
                        } else {
                            leftPressed = true;
                        }
			}
			if (key == 'd' || key == 'D' || keyCode == RIGHT) {
                        if (invertMovementX) {
                            leftPressed = true;
                        } else {
                            rightPressed = true;
                        }
			}
                        if (key == 'm' || key == 'M') {
                          openGameMenu();
                        }
                        if (key == ' ' || keyCode == CONTROL) {
                          firePressed = true;
                        }
			if (key == 'p' || key == 'P')
				paused = !paused;
			// Only lowercase q changes the loading animal.
			if (key == 'q' && currentScreen == GameScreen.LOADING) {
				changeLoadingAnimal();
			}
                        else if (keyCode == TAB) { // for screen shots
                          // The folder is created on first use. The name has one-second
                          // resolution, so two shots in the same second get the same file name.
                          String folder = sketchPath("screenshots");
                          File dir = new File(folder);
                          if (!dir.exists()) {
                            dir.mkdirs();
                          }
                          String timestamp = year() + "-" + nf(month(), 2)
                            + "-" + nf(day(), 2) + "_"
                            + nf(hour(), 2) + nf(minute(), 2) + nf(second(), 2);
                          String filename = folder + "/screenshot-" + timestamp + ".png";
                          saveFrame(filename);
                        }
		}
  	}

	
	public void keyReleased() {
                // Only a real release, not an auto-repeat, re-arms the Esc and Enter actions.
                if ((key == ESC || keyCode == ESC) && (keyEvent == null || !keyEvent.isAutoRepeat())) {
                  escapeHeld = false;
                }
                if ((keyCode == ENTER || keyCode == RETURN) && (keyEvent == null || !keyEvent.isAutoRepeat())) {
                  fullscreenEnterHeld = false;
                }
                if (key == 'w' || key == 'W' || keyCode == UP) {
                    if (invertMovementZ) {
                        downPressed = false;
                    } else {
                        upPressed = false;
                    }
                }

                if (key == 's' || key == 'S' || keyCode == DOWN) {
                    if (invertMovementZ) {
                        upPressed = false;
                    } else {
                        downPressed = false;
                    }
                }

                if (key == 'a' || key == 'A' || keyCode == LEFT) {
                    if (invertMovementX) {
                        rightPressed = false;
                    } else {
                        leftPressed = false;
                    }
                }

                if (key == 'd' || key == 'D' || keyCode == RIGHT) {
                    if (invertMovementX) {
                        leftPressed = false;
                    } else {
                        rightPressed = false;
                    }
                }

                if (key == ' ' || keyCode == CONTROL) {
                    firePressed = false;
                }

                // Once both keys on an axis are up, that velocity is eased back to 0 instead of
                // stopping at once.
                if (!upPressed && !downPressed && vz != 0) {
                    vzStabilizing = true;
                    vzTarget = 0.0f;
                }
                if (!leftPressed && !rightPressed && vx != 0) {
                    vxStabilizing = true;
                    vxTarget = 0.0f;
		}
	}

  public void openGameMenu() {
    // Pausing first means the game stays frozen behind the title menu.
    paused = true;
    backToTitleScreen();
    cursor();
  }

        public boolean handleDeveloperLevelShortcut() {
          // Only in dev mode, and never during the attract demo.
          if (!devMode || attractActive) return false;
          // Page Up / Page Down step through the levels in developer mode.
          int direction = 0;
          Object nativeEvent = (keyEvent == null) ? null : keyEvent.getNative();
          // The NEWT renderer delivers native NEWT events with their own key codes. Otherwise the
          // AWT codes 33 and 34 (Page Up and Page Down) are checked.
          if (nativeEvent instanceof com.jogamp.newt.event.KeyEvent) {
            short code = ((com.jogamp.newt.event.KeyEvent)nativeEvent).getKeyCode();
            if (code == 16) direction = 1; // NEWT page up
            else if (code == 11) direction = -1; // NEWT page down
          } else if (key == CODED) {
            if (keyCode == 33) direction = 1;
            else if (keyCode == 34) direction = -1;
          }
          if (direction == 0) return false;
          // Ignore repeated page keys; otherwise one held PageDown quickly walks the level list.
          if (currentScreen != GameScreen.GAME && currentScreen != GameScreen.LEVELSTATS) return true;
          if (keyEvent != null && keyEvent.isAutoRepeat()) return true;
          int count = waveAttack ? waveAttackLevels.length : levels.length;
          // Adding count keeps the result non-negative: level 0, direction -1, count 10 gives 9.
          level = (level + direction + count) % count;
          // Tutorial input is cleared and the game unpaused before reloading, so the new level
          // starts running.
          clearTutorialInput();
          paused = false;
          loadLevelWithLoadingScreen();
          return true;
        }

        // F8 on the title screen previews the ending.
        public boolean endingPreviewFunctionKey() {
          if (keyEvent == null) return false;
          Object nativeEvent = keyEvent.getNative();
          if (nativeEvent instanceof com.jogamp.newt.event.KeyEvent) {
            // NEWT key code 104, matching the AWT code 119 checked below.
            return ((com.jogamp.newt.event.KeyEvent)nativeEvent).getKeyCode() == 104;
          }
          return key == CODED && keyCode == 119;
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
  int first = languagePage * LANGUAGES_PER_PAGE;
  // entry 0 is the device language, the rest follow supportedLanguages
  int count = min(LANGUAGES_PER_PAGE, supportedLanguages.size() + 1 - first);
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
      languagePage = (i + 1) / LANGUAGES_PER_PAGE;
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
  uiText((languagePage + 1) + " / " + ((supportedLanguages.size() + LANGUAGES_PER_PAGE) / LANGUAGES_PER_PAGE), 0, height * 0.35f);
  cam.endHUD();
}

public void changeLanguagePage(int delta) {
  // The highest page is size / 8, one less than the page count shown in languageMenu.
  languagePage = constrain(languagePage + delta, 0, supportedLanguages.size() / LANGUAGES_PER_PAGE);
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
  levels[1].skyhorses = 0;
  levels[1].clouds = false;
}


  /**
   * On a unit sphere the normal equals the position. s and t in [0, 1] map to longitude and
   * latitude and double as texture coordinates.
   */
  public void duskPlanetVertex(float s, float t) {
    float lat = (t - 0.5f) * PI;
    float lon = s * TWO_PI;
    float nx = cos(lat) * sin(lon);
    float ny = sin(lat);
    float nz = cos(lat) * cos(lon);
    duskPlanetSphere.normal(nx, ny, nz);
    duskPlanetSphere.vertex(nx, ny, nz, s, t);
  }

  

  public void renderDuskPlanet() {
    if (duskPlanetView == null) createDuskPlanet();
    // Cached: the sphere is redrawn only when duskTime changes. The initial -1 forces the first
    // render.
    if (duskPlanetRenderedTime == duskTime) return;

    duskPlanetView.beginDraw();
    duskPlanetView.clear();
    duskPlanetView.camera(0, 0, 3, 0, 0, 0, 0, 1, 0);
    duskPlanetView.ortho(-1.08f, 1.08f, -1.08f, 1.08f, 0.1f, 10f);
    duskPlanetView.ambientLight(38, 36, 35);
    duskPlanetView.directionalLight(225, 215, 203, 0.77f, 0.25f, -0.60f);
    duskPlanetView.pushMatrix();
    duskPlanetView.rotateZ(-0.16f);
    // One full planet turn every 90 units of duskTime.
    duskPlanetView.rotateY(-0.45f + duskTime * TWO_PI / 90f);
    duskPlanetView.shape(duskPlanetSphere);
    duskPlanetView.popMatrix();
    duskPlanetView.endDraw();
    duskPlanetRenderedTime = duskTime;
  }

  public PVector duskPlanetPlacement(PMatrix3D modelview, PMatrix3D projection, int w, int h) {
    return distantSkyPlacement(modelview, projection, w, h, -300, -131, 145);
  }

  public PVector distantSkyPlacement(PMatrix3D modelview, PMatrix3D projection, int w, int h, float x, float y, float r) {
    // Focal length in pixels for a 60° vertical view over a 720-pixel-high frame: 360 / tan(30°) ≈
    // 623.5. Sky offsets x, y, r are given in those pixels.
    float f = 360f / tan(PI / 6f);
    float vx = x / f;
    float vy = y / f;
    float vz = -1;

    // Only the rotation part of modelview is applied, so the sky object turns with the camera but
    // never moves with it, as if infinitely far away.
    float cx = modelview.m00 * vx + modelview.m01 * vy + modelview.m02 * vz;
    float cy = modelview.m10 * vx + modelview.m11 * vy + modelview.m12 * vz;
    float cz = modelview.m20 * vx + modelview.m21 * vy + modelview.m22 * vz;
    // Directions at or behind the eye plane give no screen position; callers must handle null.
    if (cz >= -0.001f) return null;

    float clipW = projection.m30 * cx + projection.m31 * cy + projection.m32 * cz;
    // Guards the perspective divide below against zero or negative w.
    if (clipW <= 0) return null;

    float sx = (1 + (projection.m00 * cx + projection.m01 * cy + projection.m02 * cz) / clipW) * w * 0.5f;
    float sy = (1 - (projection.m10 * cx + projection.m11 * cy + projection.m12 * cz) / clipW) * h * 0.5f;
    // Screen radius scales with the current projection. With h = 720 and m11 = cot(30°) ≈ 1.732, r
    // = 145 gives 360 · 1.732 · (145 / 623.5) ≈ 145 pixels. The result packs x, y and radius into
    // one PVector.
    float sr = h * 0.5f * abs(projection.m11) * (r / f);
    return new PVector(sx, sy, sr);
  }

  public void drawDuskSky() {
    if (duskSky == null) createDuskSky();
    renderDuskPlanet();

    PGraphicsOpenGL gl = (PGraphicsOpenGL) g;
    // Placement must be read from the camera matrices before beginHUD() switches to screen space;
    // after that the matrices no longer describe the 3D view.
    PVector planet = duskPlanetPlacement(gl.modelview, gl.projection, width, height);

    pushStyle();
    cam.beginHUD();
    noLights();
    imageMode(CORNER);
    noTint();
    image(duskSky, 0, 0, width, height);

    noStroke();
    // Sparse hashed stars in the upper part of the sky.
    for (int i = 0; i < 62; i++) {
      float x = duskHash(i, 17);
      float y = duskHash(i, 41) * 0.43f;
      float brightness = 65 + 65 * duskHash(i, 6);
      fill(214, 204, 230, brightness);
      ellipse(x * width, y * height, 1.5f, 1.5f);
    }

    ellipseMode(CENTER);
    if (planet != null) {
      // Soft rose-violet glow around the planet.
      for (int ring = 12; ring >= 1; ring--) {
        fill(174, 119, 156, 1.5f);
        float r = planet.z * (2.0f + ring * 0.018f);
        ellipse(planet.x, planet.y, r, r);
      }
      // The planet view spans ±1.08 around a unit sphere, so drawing it 2.16 · radius wide makes
      // the sphere itself exactly 2 · radius across.
      float size = planet.z * 2f * 1.08f;
      image(duskPlanetView, planet.x - size * 0.5f, planet.y - size * 0.5f, size, size);
    }

    // Faint drifting cloud bands near the horizon.
    for (int i = 0; i < 7; i++) {
      // For non-negative duskTime, x cycles through -0.25 to 1.25, so a band leaves the screen
      // fully before wrapping to the other side.
      float x = (i * 0.173f + duskTime * (0.002f + i * 0.00015f)) % 1.5f - 0.25f;
      float y = 0.36f + i * 0.061f;
      for (int layer = 3; layer >= 0; layer--) {
        fill(175, 130, 157, 5);
        ellipse(x * width, y * height, width * (0.40f + layer * 0.035f), height * (0.012f + layer * 0.009f));
      }
    }

    cam.endHUD();
    popStyle();
  }

  
  /**
   * Integer hash that relies on Java's wrapping int overflow. It returns the same value for the
   * same inputs in [0, 1], and exactly 1.0 when the low 16 bits are all set.
   */
  public float duskHash(int x, int z) {
    int h = x * 374761393 + z * 668265263;
    h = (h ^ (h >>> 13)) * 1274126177;
    h = h ^ (h >>> 16);
    return (h & 65535) / 65535f;
  }

  public int duskGroundColor(int x, int z) {
    float field = noise(x * 0.032f + 300, z * 0.032f + 300);
    int base;
    if (field < 0.43f) {
      // Field values below 0.25 clamp to the first colour, and the top band saturates at 0.83.
      base = lerpColor(0xff493c40, 0xff655047, constrain((field - 0.25f) / 0.18f, 0, 1));
    } else if (field < 0.68f) {
      base = lerpColor(0xff526047, 0xff829365, (field - 0.43f) / 0.25f);
    } else {
      base = lerpColor(0xff929084, 0xffb2aa99, constrain((field - 0.68f) / 0.15f, 0, 1));
    }
    // Each cell is darkened by up to 10%, using its own hash.
    return lerpColor(base, 0xff252332, duskHash(x, z) * 0.10f);
  }

  public float duskSeamField(float x, float z) {
    return sin(x * 0.19f + 1.8f * sin(z * 0.12f));
  }

  public float duskAbductionGlow(Block b) {
    float glow = 0;
    for (Block animal : animalBlocks) {
      if (!animal.tractorBeaming) continue;
      float d = sqrt(sq(b.x - animal.x) + sq(b.z - animal.z));
      // Glow falls linearly to zero at 9 cells, for example 0.67 at 3 cells. It is the strongest
      // over all beaming animals, and 0 when none beam.
      glow = max(glow, max(0, 1 - d / 9f));
    }
    return glow;
  }

  public void drawDuskGround(Block b) {
    pushStyle();
    noTint();
    noStroke();
    int c = b.duskGroundColor;
    if (b.targeted) c = lerpColor(c, 0xffc4b773, 0.28f);
    fill(c);
    float h = lvl.cubeSize * 0.5f;
    beginShape(QUADS);
    normal(0, -1, 0);
    vertex(-h, b.y1 - b.y, -h);
    vertex( h, b.y2 - b.y, -h);
    vertex( h, b.y3 - b.y,  h);
    vertex(-h, b.y4 - b.y,  h);
    endShape();

    // Sparse procedural luminous seams: only chunks crossing the seam field are traced.
    float v1 = duskSeamField(b.x - 0.5f, b.z - 0.5f);
    float v2 = duskSeamField(b.x + 0.5f, b.z - 0.5f);
    float v3 = duskSeamField(b.x + 0.5f, b.z + 0.5f);
    float v4 = duskSeamField(b.x - 0.5f, b.z + 0.5f);
    // A seam crosses this cell only if its corner values straddle zero.
    if (min(min(v1, v2), min(v3, v4)) <= 0 && max(max(v1, v2), max(v3, v4)) > 0) {
      float glow = duskAbductionGlow(b);
      float glowPulse = 0.85f + 0.15f * sin(duskTime * 2.5f - b.z * 0.22f);
      stroke(80, 225, 217, (38 + glow * 190) * glowPulse);
      strokeWeight(1.2f + glow * 2.0f);
      beginShape(LINES);
      duskSeamEdge(v1, v2, -h, -h, h, -h, b.y1 - b.y, b.y2 - b.y);
      duskSeamEdge(v2, v3, h, -h, h, h, b.y2 - b.y, b.y3 - b.y);
      duskSeamEdge(v3, v4, h, h, -h, h, b.y3 - b.y, b.y4 - b.y);
      duskSeamEdge(v4, v1, -h, h, -h, -h, b.y4 - b.y, b.y1 - b.y);
      endShape();
    }

    // Rare lightweight insect: its phase is hash-derived in world space.
    if (duskHash(b.x, b.z) > 0.987f) {
      float phase = duskHash(b.z, b.x) * TWO_PI;
      float baseY = (b.y1 + b.y2 + b.y3 + b.y4) * 0.25f - b.y;
      float pulse = 65 + 55 * sin(duskTime * 0.7f + phase);
      stroke(154, 223, 193, pulse * 0.2f);
      // A wide faint point drawn first acts as a halo behind the small bright point at the same
      // spot.
      strokeWeight(8);
      float x = 7.0f * sin(duskTime * 0.3f + phase);
      float z = 7.0f * cos(duskTime * 0.2f + phase);
      float y = baseY - 25 - 14 * sin(duskTime * 0.5f + phase);
      point(x, y, z);
      stroke(182, 244, 208, pulse);
      strokeWeight(2.5f);
      point(x, y, z);
    }
    popStyle();
  }

  public void duskSeamEdge(float a, float b, float x1, float z1, float x2, float z2, float y1, float y2) {
    // Only edges whose end values change sign carry a seam point. The sign changes around the
    // closed quad always come in an even number, so LINES always receives whole vertex pairs.
    if ((a > 0) == (b > 0)) return;
    // Linear zero crossing. For a = 0.3 and b = -0.1, t = 0.75. The signs differ, so a - b is
    // never zero.
    float t = a / (a - b);
    // Lifted 0.8 units upward (negative y) so the line sits just above the ground quad.
    vertex(lerp(x1, x2, t), lerp(y1, y2, t) - 0.8f, lerp(z1, z2, t));
  }

  public void drawDuskLandmarks(int drawX, int drawZ) {
    pushStyle();
    for (int z = -120; z <= 120; z += 24) {
      for (int x = -120; x <= 120; x += 24) {
        // A jittered 11 × 11 lattice, 24 cells apart, with each point shifted by -5 to +5 cells.
        int gridX = x + round(duskHash(x, z) * 10) - 5;
        int gridZ = z + round(duskHash(z, x) * 10) - 5;
        int arrayX = gridX + lvl.gridWidth, arrayZ = gridZ + lvl.gridDepth;
        // Ring is the distance in cells from the edge of the drawn window. Landmarks fade in over
        // rings 1 to 8, for example ring 4.5 gives alpha 127.5.
        float ring = min(lvl.drawWidth - abs(arrayX - locX), lvl.drawDepth - abs(arrayZ - locZ));
        // Jittered points can land outside the block array and are skipped.
        if (ring <= 1 || arrayX < 0 || arrayZ < 0 || arrayZ >= blocks.length || arrayX >= blocks[0].length) continue;
        Block b = blocks[arrayZ][arrayX];
        // Cells holding an animal or a pickup get no landmark.
        if (b.hasAnimal() || b.hasHealth || b.hasFreeze) continue;

        float fade = 255 * constrain((ring - 1) / 7.0f, 0, 1);
        pushMatrix();
        translate(gridX * lvl.cubeSize + drawX - lvl.drawWidth * lvl.cubeSize, b.y + 12, gridZ * lvl.cubeSize + drawZ - lvl.drawDepth * lvl.cubeSize);

        // Type is 0 to 2, or 3 when the hash is exactly 1.0; the else branch covers both.
        int type = (int) (duskHash(x + 7, z - 3) * 3);
        stroke(27, 23, 36, fade);
        fill(27, 23, 36, fade);
        strokeWeight(3);
        if (type == 0) {
          // Ribbed radio tower with mast, light, and a small lattice antenna.
          for (int side = -1; side <= 1; side += 2) {
            line(side * 28, 0, 0, side * 5, -235, 0);
            line(0, 0, side * 28, 0, -235, side * 5);
          }
          for (int ring2 = 0; ring2 < 5; ring2++) {
            float y = -ring2 * 43, r = 28 - ring2 * 4;
            line(-r, y, 0, r - 4, y - 43, 0);
            line(r, y, 0, -r + 4, y - 43, 0);
            line(-r, y, 0, r, y, 0);
          }
          line(0, -220, 0, 0, -266, 0);
          line(-24, -231, 0, 24, -231, 0);
          stroke(230, 149, 96, fade * (0.5f + 0.25f * sin(duskTime * 1.7f)));
          strokeWeight(4);
          point(0, -266, 0);
        } else if (type == 1) {
          // Wind turbine whose vanes turn with world time.
          rotateZ(0.07f);
          line(-20, 0, 0, -7, -135, 0);
          line(20, 0, 0, 7, -135, 0);
          line(-16, -35, 0, 13, -75, 0);
          line(16, -35, 0, -13, -75, 0);
          translate(0, -145, 0);
          // Adding x puts neighbouring turbines out of phase.
          rotateZ(duskTime * 0.13f + x);
          for (int blade = 0; blade < 4; blade++) {
            // The rotations accumulate, spacing the four vanes 90° apart.
            rotateZ(HALF_PI);
            beginShape();
            vertex(5, -3, 0); vertex(65, -9, 0); vertex(65, 6, 0); vertex(24, 3, 0);
            endShape(CLOSE);
          }
        } else {
          // Slightly tilted block with a glowing line on its face.
          noStroke();
          rotateZ(-0.09f);
          translate(0, -56, 0);
          box(19, 126, 24);
          stroke(74, 151, 149, fade * 0.65f);
          strokeWeight(1.5f);
          line(0, -46, 12.5f, 0, 34, 12.5f);
        }
        popMatrix();
      }
    }
    popStyle();
  }

  public void createLevel2() {
    levels[2] = new Level();
    levels[2].fallingBlocks = false;
    levels[2].blockFallChance = 100;
    levels[2].noiseOctaves = 4;
    levels[2].noiseFalloff = .5f;
    levels[2].cows = 12; // how many cow animals
    levels[2].chickens = 12; //how many chicken animals
    levels[2].sheep = 12; // how many sheep animals
    levels[2].pigs = 0; // pig animals
    levels[2].whales = 0; // how many whale animals
    levels[2].frogs = 0; // how many frog animals
    levels[2].healths = gameDifficulty == GameDifficulty.REGULAR ? 8 : 12; // number of health blocks
    levels[2].freezes = gameDifficulty == GameDifficulty.REGULAR ? 1 : 1; // how many freeze blocks
    levels[2].freezeTime = 30;
    levels[2].waterLevel = 150; // level that water appears

    levels[2].uaps = 14; // how many uap's to initially add
    levels[2].emptyBlocks = 0; // how many empty spaces should there be in the world
    levels[2].cubeSize = 40;
    levels[2].cubeStyle = 2; // block drawing style
    levels[2].gridWidth = 48*3; // total # blocks wide
    levels[2].gridDepth = 48*3; // total # blocks deep
    levels[2].drawWidth = 32; // # blocks wide to display
    levels[2].drawDepth = 32; // # blocks deep to display
    levels[2].healthsValue = 25; // how many health points in a health block
    levels[2].heavingGround = false; // should ground heave or not
    levels[2].flatGround = false; // should ground be flat or not
    levels[2].stickToGround = false; // player walks or flys
    levels[2].noiseScale = .02f;
    levels[2].terrainSubtractor = -225;
    levels[2].terrainHeightMultiplier = 775;
    levels[2].lightingRegular = false; // calls lights()
    levels[2].lightingAmbient = true; // calls ambientLight() using the values below
    levels[2].lightingPointed = false; // calls pointLight() using the values below
    levels[2].lightingDirectional = true; // calls directionalLight() using the values below
    levels[2].lightingSpot = true;
    levels[2].ambientR = 90;
    levels[2].ambientG = 105;
    levels[2].ambientB = 135;
    levels[2].pointR = 255;
    levels[2].pointG = 0;
    levels[2].pointB = 0;
    levels[2].directionalR = 38;
    levels[2].directionalG = 52;
    levels[2].directionalB = 76;
    levels[2].altWeaponTempIncreasePerShot = 9;
    levels[2].oneInWhatChanceOfMisfiringRapidBullet = 3;
    levels[2].minUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? .01f : .008f;
    levels[2].maxUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? .05f : .045f;
    levels[2].bulletSpeed = 300.0f;
    levels[2].bulletDamage = 75;
    levels[2].bulletDamageVariation = 20;
    levels[2].bossSpeed = 0.08f;
    levels[2].bossBulletSpeed = 120.0f;
    levels[2].bossBulletDamage = 10;
    levels[2].bossMissileDamage = 12;
    levels[2].bossHealthLossPerHit = 12;
    levels[2].bossHealth = 300;

    levels[2].bossDecisionCounterMin = 2;
    levels[2].bossDecisionCounterMax = 7;
    levels[2].bossOneInWhatChanceOfDecidingToFire = 6;
    levels[2].bossOneInWhatChanceOfMissingShot = 3;
    levels[2].bossOneInWhatChanceOfSpecialAttack = 5;

    levels[2].minUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 90 : 80;
    levels[2].maxUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 120 : 120;

    levels[2].minTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 0.7f : 0.55f;
    levels[2].maxTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 1.05f : 0.8f;

    levels[2].uapBulletDamage = gameDifficulty == GameDifficulty.REGULAR ? 5 : 5;
    levels[2].uapDecisionCounterMin = gameDifficulty == GameDifficulty.REGULAR ? 2 : 3;
    levels[2].uapDecisionCounterMax = gameDifficulty == GameDifficulty.REGULAR ? 7 : 8;
    levels[2].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.REGULAR ? 3 : 4;
    levels[2].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.REGULAR ? 5 : 4;
    levels[2].airplanes = 0;
    levels[2].reverseRain = false;
    levels[2].showHealths = true;
    levels[2].showAnimals = false;
    levels[2].showAbductions = true;
    levels[2].uapAlarmBoxBack = -550;
    levels[2].uapAlarmBoxLeft = -600;
    levels[2].uapAlarmBoxRight = 600;
    levels[2].uapAlarmBoxFront = 1600;
    levels[2].uapAlarmBoxTop = -200;
    levels[2].uapAlarmBoxBottom = 200;
    levels[2].bgColor = 0xff000000;
    levels[2].water = false;
    levels[2].waterWaveAmplitude = 1.0f;
    levels[2].waterWaveSpeed = 2;
    levels[2].drawBg = false;
    levels[2].backgroundImage = "";
    levels[2].songFile = "level2.mp3";
    levels[2].skyhorses = 0;
    levels[2].clouds = false;
  }


  // Screen space highland background: a sky gradient with a cratered moon.
  public boolean isHighlandLevel() {
    // Highland visuals apply only on level 2 and never during a wave attack.
    if (waveAttack || level != 2) return false;
    return true;
  }

  public void createHighlandSky() {
    highlandSky = createImage(1280, 720, RGB);
    highlandSky.loadPixels();
    for (int y = 0; y < 720; y++) {
      float vertical = y / 719.0f;
      // Below 0.90 of the height the gradient stops changing.
      int sky = vertical < 0.42f
        ? lerpColor(0xff080f25, 0xff1d304b, vertical / 0.42f)
        : lerpColor(0xff1d304b, 0xff638b94, constrain((vertical - 0.42f) / 0.48f, 0, 1));
      for (int x = 0; x < 1280; x++) {
        // The moon is centred at pixel (325, 204) with a 92-pixel radius.
        float xx = (x - 325) / 92.0f;
        float yy = (y - 204) / 92.0f;
        float d = sqrt(xx * xx + yy * yy);
        int c = sky;
        if (d < 1) {
          // Lit from the upper left; sqrt(1 - d²) is the sphere's depth at this pixel.
          float light = max(0, -xx * 0.6f - yy * 0.35f + sqrt(1 - d * d) * 0.65f);
          float face = 0.87f + 0.09f * sin(xx * 22.0f + sin(yy * 17.0f)) * cos(yy * 26.0f);
          for (int crater = 0; crater < 9; crater++) {
            float cx = xx - (duskHash(crater, 102) * 1.4f - 0.7f);
            float cy = yy - (duskHash(crater, 206) * 1.4f - 0.7f);
            float cr = 0.08f + duskHash(crater, 87) * 0.16f;
            float cd = sqrt(cx * cx + cy * cy) / cr;
            // A crater darkens to 0.74 at its centre; its rim, out to 1.16 radii, is brightened.
            if (cd < 1) face *= 0.74f + 0.26f * cd;
            else if (cd < 1.16f) face = min(1.08f, face + 0.1f);
          }
          c = lerpColor(0xff18243a, 0xffdbe5df, constrain(light * face, 0, 1));
          // (1 - d) · 92 reaches 1 one pixel inside the edge, antialiasing the disc border over
          // about one pixel.
          c = lerpColor(sky, c, constrain((1 - d) * 92, 0, 1));
        } else if (d < 1.22f) {
          // The halo extends about 20 pixels, fading quadratically from 9% at the edge.
          c = lerpColor(sky, 0xffb6d2d9, 0.09f * pow((1.22f - d) / 0.22f, 2));
        }
        highlandSky.pixels[y * 1280 + x] = c;
      }
    }
    highlandSky.updatePixels();
  }



			// ----------------------------------------------------
			// Themed level backgrounds
			// ----------------------------------------------------

			public void drawHighlandSky() {
				if (highlandSky == null) createHighlandSky();
				pushStyle();
				cam.beginHUD();
				noLights();
				noTint();
				imageMode(CORNER);
				image(highlandSky, 0, 0, width, height);
				noStroke();

				for (int i = 0; i < 100; i++) {
					float u = duskHash(i, 451);
					float v = duskHash(i, 790) * 0.52f;
					// Leave a circular patch of the sky free of stars, measured
					// in 1280x720 coordinates.
					if (sq(u * 1280 - 325) + sq(v * 720 - 204) < sq(112)) continue;
					fill(198, 220, 230, 75 + duskHash(i, 51) * 95);
					ellipse(u * width, v * height, 1.5f, 1.5f);
				}

				noFill();
				for (int band = 0; band < 3; band++) {
					for (int layer = 0; layer < 9; layer++) {
						strokeWeight(height * 0.008f);
						beginShape();
						for (int col = 0; col <= 72; col++) {
							float tx = col / 72.0f;
							float wave = sin(tx * 7 + duskTime * 0.08f + band) * 0.05f;
							float y = 0.19f + band * 0.052f + wave;
							// sin² fades each band to nothing at both screen edges and to full
							// strength at the centre.
							float bright = sq(sin(tx * PI));
							stroke(94, 202, 174, (13 + 6 * sin(tx * 19 + band)) * bright * (1 - layer / 9.0f));
							vertex(tx * width, (y - layer * 0.006f) * height);
						}
						endShape();
					}
				}
				noStroke();
				for (int i = 0; i < 5; i++) {
					// Mist drifts from -0.3 to 1.3 of the width, so each patch enters and leaves
					// off-screen.
					float lift = (i * 0.31f + duskTime * 0.0018f) % 1.6f - 0.3f;
					for (int layer = 3; layer >= 0; layer--) {
						fill(148, 177, 190, 5);
						ellipse(lift * width, (0.48f + i * 0.045f) * height, width * (0.5f + layer * 0.025f),
								height * (0.012f + layer * 0.012f));
					}
				}
				cam.endHUD();
				popStyle();
			}

			public int highlandGroundColor(int x, int z) {
				float large = noise(x * 0.035f + 500, z * 0.035f + 500);
				int moss = 0xff566864;
				int sage = 0xff788c7e;
				int slate = 0xff7d8798;
				int mist = 0xffb0b6be;
				// The colour ramps moss to sage for noise 0.25 to 0.45, then slate to mist for
				// 0.45 to 0.75, and is clamped outside. At 0.35 it is halfway between moss and
				// sage.
				int c = large < 0.45f ? lerpColor(moss, sage, constrain((large - 0.25f) / 0.2f, 0, 1))
						: lerpColor(slate, mist, constrain((large - 0.45f) / 0.3f, 0, 1));
				float micro = duskHash(x, z) * 0.08f;
				return lerpColor(c, 0xff3e4d62, micro);
			}

			public void drawHighlandGround(Block b) {
				pushStyle();
				noTint();
				noStroke();
				int c = b.highlandGroundColor;
				if (b.targeted) c = lerpColor(c, 0xffccc08a, 0.25f);
				fill(c);
				// Surface normal from the corner height differences.
				float s = lvl.cubeSize * 0.5f;
				// Each edge term sums two corners, so dividing by twice cubeSize gives the mean
				// slope. For example, with y2=y3=10, y1=y4=0 and cubeSize 40, the slope is 20/80 =
				// 0.25.
				float edgeFall = b.y2 + b.y3 - b.y1 - b.y4;
				float edgeRun = 2 * lvl.cubeSize;
				float slopeX = edgeFall / edgeRun;
				float slopeZ = (b.y3 + b.y4 - b.y1 - b.y2) / edgeRun;
				float shadeLength = sqrt(slopeX * slopeX + 1 + slopeZ * slopeZ);
				beginShape(QUADS);
				// (slopeX, -1, slopeZ) is perpendicular to the tilted quad, and -1 points up
				// because Processing's y grows downward. Dividing by shadeLength makes it unit
				// length.
				normal(slopeX / shadeLength, -1 / shadeLength, slopeZ / shadeLength);
				vertex(-s, b.y1 - b.y, -s);
				vertex(s, b.y2 - b.y, -s);
				vertex(s, b.y3 - b.y, s);
				vertex(-s, b.y4 - b.y, s);
				endShape();

				// Rare fireflies hovering above the ground.
				float hash = duskHash(b.x, b.z);
				if (hash > 0.993f) {
					// Swapping the arguments gives each cell a second value, different from the
					// selection hash.
					float phase = duskHash(b.z, b.x) * TWO_PI;
					float cx = sin(duskTime * 0.2f + phase) * 6;
					// The firefly hovers about 22 units above the mean corner height and bobs ±9.
					float cy = (b.y1 + b.y2 + b.y3 + b.y4) * 0.25f - b.y - 22 - sin(duskTime + phase) * 9;
					stroke(169, 216, 226, 60 + 35 * sin(duskTime * 0.6f + phase));
					strokeWeight(2);
					point(cx, cy, 0);
				}
				popStyle();
			}

			public void highlandSpotlight() {
				float sx = sin(duskTime * 0.48f) * 360;
				float tx = sin(duskTime * 0.31f) * 700;
				float tz = -420 + cos(duskTime * 0.37f) * 330;
				// Both lights share a position and aim from (sx, -180, 280) toward (tx, 520, tz).
				// A dim wide cone under a bright narrow one softens the edge of the lit pool.
				spotLight(85, 80, 73, sx, -180, 280, tx - sx, 700, tz - 280, 0.69813174f, 14);
				spotLight(235, 221, 195, sx, -180, 280, tx - sx, 700, tz - 280, PI / 6, 24);
			}

			public void drawHighlandLandmarks(int xOffset, int zOffset) {
				// Standing stones on a coarse jittered grid. Cells holding an
				// animal or a pickup are skipped, and stones fade out near the
				// edge of the drawn area.
				pushStyle();
				// Runs -120 to 104 in steps of 28, giving 9x9 candidate sites.
				for (int gz = -120; gz <= 120; gz += 28) {
					for (int gx = -120; gx <= 120; gx += 28) {
					// Jitters each stone off the 28-cell lattice. A hash of 0.73 gives
					// round(7.3)-5 = +2 cells.
					int x = gx + round(duskHash(gx, gz) * 10) - 5;
					int z = gz + round(duskHash(gz, gx) * 10) - 5;
					int idxX = x + lvl.gridWidth;
					int idxZ = z + lvl.gridDepth;
					// A stone is dropped within one cell of the drawn area's edge. Over the next
					// seven cells it fades in, so at distance 4.5 the alpha is 255*3.5/7 ≈ 128.
					float distanceFromEdge = min(lvl.drawWidth - abs(idxX - locX), lvl.drawDepth - abs(idxZ - locZ));
					if (distanceFromEdge <= 1) continue;
					if (idxX < 0 || idxZ < 0 || idxZ >= blocks.length || idxX >= blocks[0].length) continue;
					// blocks is indexed [z][x].
					Block b = blocks[idxZ][idxX];
					if (b.hasAnimal() || b.hasHealth || b.hasFreeze) continue;
					float fade = 255 * constrain((distanceFromEdge - 1) / 7, 0, 1);
					pushMatrix();
					translate(x * lvl.cubeSize + xOffset - lvl.drawWidth * lvl.cubeSize, b.y + 15,
							z * lvl.cubeSize + zOffset - lvl.drawDepth * lvl.cubeSize);
					noStroke();
					fill(109, 122, 141, fade);
					rotateY(duskHash(gx + 3, gz) * PI);
					if (duskHash(gx, gz + 4) > 0.55f) {
						for (int side = -1; side <= 1; side += 2) {
							pushMatrix();
							// Posts 144 tall centred at -62 span y = -134 to 10, so the 20-tall
							// lintel at -127 sits across their tops.
							translate(side * 33, -62, 0);
							box(18, 144, 25);
							popMatrix();
						}
						pushMatrix();
						translate(0, -127, 0);
						rotateZ(0.045f);
						box(86, 20, 29);
						popMatrix();
					} else {
						for (int stone = 0; stone < 3; stone++) {
							pushMatrix();
							translate((stone - 1) * 27, -25 - stone * 13, stone * 8);
							rotateZ((stone - 1) * 0.12f);
							box(17 + stone * 3, 70 + stone * 22, 21);
							popMatrix();
						}
					}
					popMatrix();
				}
				}
				popStyle();
			}



			// ----------------------------------------------------
			// Themed level data
			// ----------------------------------------------------

			public void createLevel3() {
				levels[3] = new Level();

				// World geometry and density
				levels[3].fallingBlocks = true;
				levels[3].blockFallChance = 10000;
				levels[3].noiseOctaves = 4;
				levels[3].noiseFalloff = 0.5F;
				levels[3].cows = gameDifficulty == GameDifficulty.REGULAR ? 16 : 18;
				levels[3].chickens = gameDifficulty == GameDifficulty.REGULAR ? 16 : 18;
				levels[3].sheep = gameDifficulty == GameDifficulty.REGULAR ? 16 : 18;
				levels[3].pigs = 0;
				levels[3].whales = 0;
				levels[3].frogs = 0;
				levels[3].healths = gameDifficulty == GameDifficulty.REGULAR ? 12 : 16;
				levels[3].freezes = gameDifficulty == GameDifficulty.REGULAR ? 1 : 1;
				levels[3].freezeTime = gameDifficulty == GameDifficulty.REGULAR ? 20 : 30;
				levels[3].waterLevel = 150;
				levels[3].uaps = 12;
				levels[3].emptyBlocks = 0;
				levels[3].cubeSize = 40;
				levels[3].cubeStyle = 2;
				levels[3].gridWidth = 144;
				levels[3].gridDepth = 144;
				levels[3].drawWidth = 32;
				levels[3].drawDepth = 32;
				levels[3].healthsValue = 25;
				levels[3].heavingGround = false;
				levels[3].flatGround = false;
				levels[3].stickToGround = false;
				levels[3].noiseScale = .02F;
				levels[3].terrainSubtractor = -225;
				levels[3].terrainHeightMultiplier = 275;

				// Lighting
				levels[3].lightingRegular = true;
				levels[3].lightingAmbient = true;
				levels[3].lightingPointed = false;
				levels[3].lightingDirectional = false;
				levels[3].lightingSpot = false;
				levels[3].ambientR = 48;
				levels[3].ambientG = 32;
				levels[3].ambientB = 8;
				levels[3].pointR = 255;
				levels[3].pointG = 0;
				levels[3].pointB = 0;
				levels[3].directionalR = 0;
				levels[3].directionalG = 0;
				levels[3].directionalB = 255;

				// Weapons, bosses and enemies
				levels[3].altWeaponTempIncreasePerShot = 9;
				levels[3].oneInWhatChanceOfMisfiringRapidBullet = 3;
				levels[3].bossSpeed = .08f;
				levels[3].bossBulletSpeed = 120;
				levels[3].bossBulletDamage = 10;
				levels[3].bossMissileDamage = 12;
				levels[3].bossHealthLossPerHit = 12;
				levels[3].bossHealth = 300;
				levels[3].bossDecisionCounterMin = 2;
				levels[3].bossDecisionCounterMax = 7;
				levels[3].bossOneInWhatChanceOfDecidingToFire = 6;
				levels[3].bossOneInWhatChanceOfMissingShot = 3;
				levels[3].bossOneInWhatChanceOfSpecialAttack = 5;
				levels[3].minUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? .05f : .05f;
				levels[3].maxUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? .08f : .08f;
				levels[3].bulletSpeed = 300;
				levels[3].bulletDamage = 75;
				levels[3].bulletDamageVariation = 20;
				levels[3].minUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 300 : 200;
				levels[3].maxUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 400 : 350;
				levels[3].minTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 1.05f : .825f;
				levels[3].maxTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 1.575f : 1.2f;
				levels[3].uapBulletDamage = gameDifficulty == GameDifficulty.REGULAR ? 15 : 12;
				levels[3].uapDecisionCounterMin = gameDifficulty == GameDifficulty.REGULAR ? 5 : 7;
				levels[3].uapDecisionCounterMax = gameDifficulty == GameDifficulty.REGULAR ? 9 : 14;
				levels[3].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.REGULAR ? 5 : 5 * 2;
				levels[3].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.REGULAR ? 4 : 3;
				levels[3].airplanes = 0;
				levels[3].reverseRain = false;

				// Presentation and sound
				levels[3].showHealths = true;
				levels[3].showAnimals = false;
				levels[3].showAbductions = true;
				levels[3].uapAlarmBoxBack = -550;
				levels[3].uapAlarmBoxLeft = -600;
				levels[3].uapAlarmBoxRight = 600;
				levels[3].uapAlarmBoxFront = 1600;
				levels[3].uapAlarmBoxTop = -200;
				levels[3].uapAlarmBoxBottom = 200;
				levels[3].bgColor = 0xff000000;
				levels[3].water = false;
				levels[3].waterWaveAmplitude = 1f;
				levels[3].waterWaveSpeed = 2;
				levels[3].drawBg = false;
				levels[3].backgroundImage = "";
				levels[3].songFile = "level3.mp3";
				levels[3].skyhorses = 0;

				// Clouds
				levels[3].clouds = false;
			}

			public boolean isFractureLevel() {
				// The fracture theme applies to level 3 only outside wave-attack mode.
				return !waveAttack && level == 3;
			}

			public void drawFractureBackground() {
				pushStyle();
				cam.beginHUD();
				noLights();
				noStroke();
				for (int y = 0; y < height; y += 8) {
					float t = y / (float) height;
					// The gradient changes direction at 48% of the screen height.
					int c = t < 0.48f ? lerpColor(0xff120f1d, 0xff30202a, t / 0.48f)
							: lerpColor(0xff30202a, 0xff92583b, (t - 0.48f) / 0.52f);
					fill(c);
					rect(0, y, width, 8);
				}
				cam.endHUD();
				// Depth testing is switched on here so the slabs and their stones overlap one
				// another correctly; the HUD gradient above is drawn without it.
				hint(ENABLE_DEPTH_TEST);
				float travelX = (locX - lvl.gridWidth) * lvl.cubeSize;
				float travelZ = (locZ - lvl.gridDepth) * lvl.cubeSize;
				for (int i = 0; i < 24; i++) {
					float z = -4200 + duskHash(i, 82) * 1900;
					// Each slab repeats its fall over its own period.
					float cycle = 48 + duskHash(i, 31) * 55;
					// t is this slab's phase within its own cycle. The hash offset keeps slabs out
					// of step; with cycle 48, no offset and duskTime 24, t is 0.5.
					float t = (duskTime / cycle + duskHash(i, 56)) % 1;
					// A slab fades in over the first twelfth of its cycle and out over the last
					// ninth. At t=0.95, disappear is 0.45.
					float appear = constrain(t * 12, 0, 1);
					float disappear = constrain((1 - t) * 9, 0, 1);
					float alpha = min(appear, disappear);
					// Slabs and motes move by only a fraction of the player's travel, so they read
					// as far behind the ground.
					float x = (duskHash(i, 24) - .5f) * 10500 - travelX * .18f;
					// Quadratic descent, speeding up as it falls.
					float y = -2200 + t * t * 5100;
					float size = 85 + duskHash(i, 95) * 115;
					pushMatrix();
					translate(x, y, z - travelZ * .08f);
					// Per-slab orientation from the hash, turning slowly over time.
					rotateY(duskHash(i, 76) * TWO_PI + duskTime * .035f);
					rotateZ((duskHash(i, 49) - .5f) * .55f + t * .35f);
					rotateX(.18f + t * .25f);
					for (int part = 0; part < 4; part++) {
						// Every third slab is missing its fourth stone.
						if (part == 3 && i % 3 == 0) continue;
						pushMatrix();
						float spread = 1.09f + t * .55f;
						// The fourth stone falls away quadratically, 370 units by the end of the
						// cycle. The others sag only slightly, in proportion to their index.
						float drop = part == 3 ? t * t * 370 : part * t * 18;
						// Integer part/2 together with part%2 lays the four stones out as a 2x2
						// grid at ±0.5. Spread above 1 leaves gaps between them that widen as t
						// grows.
						translate((part % 2 - .5f) * size * spread, drop, (part / 2 - .5f) * size * spread);
						rotateZ(part == 3 ? t * 1.1f : -t * part * .09f);
						drawFractureStone(size, size * (.25f + duskHash(i, 33) * .30f), alpha, i);
						popMatrix();
					}
					popMatrix();
				}

				// Faint motes drifting down through the backdrop.
				strokeWeight(2);
				for (int i = 0; i < 48; i++) {
					float t = (duskTime / (18 + duskHash(i, 16) * 22) + duskHash(i, 36)) % 1;
					stroke(181, 132, 100, 75 * sin(t * PI));
					point((duskHash(i, 93) - .5f) * 10000 - travelX * .12f, -2300 + t * 5500,
							-2800 - duskHash(i, 64) * 1400);
				}
				PGL pgl = beginPGL();
				// The backdrop's depth values are wiped once it is drawn, so the terrain drawn
				// afterwards is never hidden behind slabs that sit thousands of units away.
				pgl.clear(PGL.DEPTH_BUFFER_BIT);
				endPGL();
				popStyle();
			}

			public void createFractureGroundTextures() {
				fractureGroundTextures = new PImage[4];
				for (int variant = 0; variant < fractureGroundTextures.length; variant++) {
					// With four variants this equals variant. The modulo keeps dark and light in
					// bounds if the array grows.
					int palette = variant % 4;
					int[] dark = {0xff343c53, 0xff78503e, 0xff898781, 0xff4d5952};
					int[] light = {0xff75849a, 0xffc08b61, 0xffdbcec0, 0xff98a18d};
					// Gives 3, 5, 7 and 9 cells, so the higher variants break into smaller pieces.
					int cells = 3 + variant * 2;
					PImage texture = createImage(96, 96, RGB);
					texture.loadPixels();
					for (int y = 0; y < texture.height; y++) {
						for (int x = 0; x < texture.width; x++) {
							// Tracks the nearest and second-nearest squared distances to the cell
							// seeds. The gap between their roots is small along the borders
							// between cells.
							float nearest = 100000, second = 100000;
							int nearestCell = 0;
							for (int cell = 0; cell < cells; cell++) {
								// The seeds are scaled by width+14 and shifted by -7, so some can
								// land just outside the image and cells run off the tile edges.
								float px = duskHash(cell + variant * 19, 731) * (texture.width + 14) - 7;
								float py = duskHash(cell + variant * 19, 947) * (texture.height + 14) - 7;
								float d = sq(x - px) + sq(y - py);
								if (d < nearest) {
									second = nearest;
									nearest = d;
									nearestCell = cell;
								} else if (d < second) {
									second = d;
								}
							}
							float edge = sqrt(second) - sqrt(nearest);
							float fiber = duskHash(x + variant * 97, y + 413);
							float tone = .27f + duskHash(nearestCell, variant + 38) * .4f + fiber * .14f;
							tone += sin(y * .16f + 1.5f * sin(x * .045f + variant)) * (palette == 1 ? .16f : .04f);
							int c = lerpColor(dark[palette], light[palette], constrain(tone, 0, 1));
							if (edge < .75f) c = 0xff302b36;
							else if (edge < 1.6f) c = lerpColor(0xff95735b, 0xffc79a6d, fiber);
							// crack is the distance to the nearest image border, for example 0 at
							// x=0. The dark rim it produces makes adjacent tiles read as separate
							// slabs.
							float crack = min(min(x, texture.width - 1 - x), min(y, texture.height - 1 - y));
							if (crack < 1 + fiber * 1.2f) c = lerpColor(c, 0xff282530, .7f);
							else if (crack < 3) c = lerpColor(c, 0xffc2a891, .24f);
							texture.pixels[y * texture.width + x] = c;
						}
					}
					// The written pixels[] take effect only after updatePixels().
					texture.updatePixels();
					fractureGroundTextures[variant] = texture;
				}
			}

			public void drawFractureGround(Block b) {
				// The textures are built on first use and then reused.
				if (fractureGroundTextures == null) createFractureGroundTextures();
				pushStyle();
				textureMode(NORMAL);
				drawFlat(lvl.cubeSize, fractureGroundTextures[b.textureIndex],
						b.y1 - b.y, b.y2 - b.y, b.y3 - b.y, b.y4 - b.y);
				popStyle();
			}

    /**
     * Replaces slot 4 of levels, which must already exist. Every gameDifficulty ternary is
     * evaluated here, so gameDifficulty must be set before this runs. Each ternary gives the
     * REGULAR value first and the EASY value second.
     */
    public void createLevel4() {
    levels[4] = new Level();
    levels[4].fallingBlocks = false; levels[4].blockFallChance = 100; levels[4].noiseOctaves = 4; levels[4].noiseFalloff = .5F; levels[4].showHealths = true; levels[4].showAnimals = false; levels[4].showAbductions = true; levels[4].uaps = 12; levels[4].skyhorses = 36; levels[4].cows = 15; levels[4].chickens = 15; levels[4].sheep = 15; levels[4].pigs = 0; levels[4].whales = 0; levels[4].frogs = 0; levels[4].airplanes = 0; levels[4].reverseRain = false; levels[4].clouds = true; levels[4].cubeSize = 40; levels[4].cubeStyle = 2; levels[4].gridWidth = 144; levels[4].gridDepth = 144; levels[4].drawWidth = 32; levels[4].drawDepth = 32; levels[4].emptyBlocks = 0; levels[4].heavingGround = false; levels[4].flatGround = false; levels[4].stickToGround = false; levels[4].terrainHeightMultiplier = 275; levels[4].terrainSubtractor = -225; levels[4].noiseScale = .02F;
    levels[4].healths = gameDifficulty == GameDifficulty.REGULAR ? 12 : 16; levels[4].freezes = gameDifficulty == GameDifficulty.REGULAR ? 0 : 0; levels[4].freezeTime = 30; levels[4].healthsValue = 25; levels[4].waterLevel = 150;
    levels[4].minUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? .05F : .05F; levels[4].maxUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? .08F : .08F; levels[4].bulletSpeed = 300; levels[4].bulletDamage = 75; levels[4].bulletDamageVariation = 20;
    levels[4].minUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 200 : 150; levels[4].maxUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 400 : 300; levels[4].minTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? .7F : .6F; levels[4].maxTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? .9F : .8F; levels[4].uapBulletDamage = gameDifficulty == GameDifficulty.REGULAR ? 15 : 12; levels[4].uapDecisionCounterMin = gameDifficulty == GameDifficulty.REGULAR ? 4 : 6; levels[4].uapDecisionCounterMax = gameDifficulty == GameDifficulty.REGULAR ? 6 : 8; levels[4].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.REGULAR ? 3 : 5; levels[4].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.REGULAR ? 3 : 3;
    levels[4].uapAlarmBoxBack = -600;
    levels[4].uapAlarmBoxLeft = -600;
    levels[4].uapAlarmBoxRight = 600;
    levels[4].uapAlarmBoxFront = 1300;
    levels[4].uapAlarmBoxTop = -200;
    levels[4].uapAlarmBoxBottom = 200;
    levels[4].lightingRegular = false; levels[4].lightingAmbient = false; levels[4].lightingPointed = false; levels[4].lightingDirectional = false; levels[4].lightingSpot = false; levels[4].ambientR = 32; levels[4].ambientG = 32; levels[4].ambientB = 32; levels[4].pointR = 255; levels[4].pointG = 0; levels[4].pointB = 0; levels[4].directionalR = 0; levels[4].directionalG = 0; levels[4].directionalB = 255;
    levels[4].bgColor = 0xFF00A0FF; levels[4].water = false; levels[4].waterWaveAmplitude = 1; levels[4].waterWaveSpeed = 2; levels[4].drawBg = false; levels[4].backgroundImage = "";
    levels[4].songFile = "level4.mp3"; levels[4].altWeaponTempIncreasePerShot = 9; levels[4].oneInWhatChanceOfMisfiringRapidBullet = 3; levels[4].bossSpeed = .08F; levels[4].bossBulletSpeed = 120; levels[4].bossBulletDamage = 10; levels[4].bossMissileDamage = 12; levels[4].bossHealthLossPerHit = 12; levels[4].bossHealth = 300; levels[4].bossDecisionCounterMin = 2; levels[4].bossDecisionCounterMax = 7; levels[4].bossOneInWhatChanceOfDecidingToFire = 6; levels[4].bossOneInWhatChanceOfMissingShot = 3; levels[4].bossOneInWhatChanceOfSpecialAttack = 5;
    }

    // Level 4 outside wave-attack mode uses the open-sky look.
    public boolean isOpenSkyLevel() { if (!waveAttack && level == 4) { return true; } return false; }

    /**
     * Works on a copy from get(), so the camera's own modelview is left unchanged.
     */
    public PMatrix3D openSkyView(PMatrix3D cameraView) {
        PMatrix3D view = cameraView.get();
        view.m23 = 0;

        // Drop the translation so only the camera's rotation remains.
        view.m13 = 0;
        view.m03 = 0;
        return view;
    }

    /**
     * Inverse of the dome's u mapping: u = 0 gives -30°, 0.5 the horizon, 1 gives +30°. Negative
     * latitude means negative y, which is up on screen, so small u sits high.
     */
    public float openSkyLatitude(float u) {
        // Maps a vertical screen fraction (0..1) to a latitude on the sky sphere.
        return atan((u - .5F) * 2 * tan(PI / 6));
    }

    /**
     * Emits a point on the unit sphere. Longitude 0 at latitude 0 lands on (0, 0, -1).
     */
    public void openSkyVertex(PShape shape, float longitude, float latitude) {
        float cosLatitude = cos(latitude);
        shape.vertex(sin(longitude) * cosLatitude, sin(latitude), -cos(longitude) * cosLatitude);
    }

    public void createOpenSkyDome() {
        openSkyDome = createShape(); openSkyDome.beginShape(QUADS); openSkyDome.noStroke();
        // 64 × 128 quads of four vertices each give 32,768 vertices, built once.
        int quadsLongitude = 128; int quadsLatitude = 64;
        for (int i = 0; i < quadsLatitude; i++) {
            for (int j = 0; j < quadsLongitude; j++) {
                for (int k = 0; k < 4; k++) {
                    // k walks the corners (i, j), (i, j+1), (i+1, j+1), (i+1, j) in order round
                    // the cell, so the quad does not cross itself.
                    int latitudeCell = i + (k >= 2 ? 1 : 0);
                    int longitudeCell = j + (k == 1 || k == 2 ? 1 : 0);
                    float latitude = -HALF_PI + PI * latitudeCell / quadsLatitude;
                    float longitude = -PI + TWO_PI * longitudeCell / quadsLongitude;
                    float horizontal = tan(latitude);
                    // This reverses openSkyLatitude. Anything beyond ±30° is clamped, so the top
                    // cap is solid zenith colour and the bottom cap solid bottom colour.
                    float u = constrain(.5F + horizontal / (2 * tan(PI / 6)), 0, 1);
                    // Pins the pole rows to the gradient ends instead of relying on tan's float
                    // result at ±HALF_PI.
                    if (i == 0 && k < 2) u = 0;
                    if (i == quadsLatitude - 1 && k >= 2) u = 1;
                    // The horizon colour stop at u = .62 falls about 7.9° below the horizon.
                    int c;
                    // Two-stop gradient: zenith colour to horizon colour, then horizon colour to bottom colour.
                    if (u < .62F) c = lerpColor(0xFF285C94, 0xFFBCDDE7, u / .62F);
                    else c = lerpColor(0xFFBCDDE7, 0xFFE9E9DA, (u - .62F) / .38F);
                    openSkyDome.fill(c);
                    openSkyVertex(openSkyDome, longitude, latitude);
                }
            }
        }
        openSkyDome.endShape();

        // Faint elliptical cloud patches on the sky sphere, each built from four layered triangle fans.
        openSkyCloudBanks = createShape();
        openSkyCloudBanks.beginShape(TRIANGLES);
        openSkyCloudBanks.noStroke();
        openSkyCloudBanks.fill(247, 247, 235, 13);
        // 24 patches spaced 15° apart in longitude; the hash gives each one its own height.
        for (int i = 0; i < 24; i++) {
            float longitude = -PI + TWO_PI * i / 24;
            float latitude = openSkyLatitude(.41F + duskHash(i, 632) * .25F);
            // The largest layer is drawn first. With alpha 13 and depth testing off, the smaller
            // layers stack over it, so each patch is densest at its centre.
            for (int layer = 3; layer >= 0; layer--) {
                // radius is in longitude radians, about 0.25 for layer 0 and 0.38 for layer 3.
                // latitudeRadius is only about 0.014 to 0.039, so the patches are wide, flat
                // streaks.
                float radius = (.24F + layer * .042F) * 1280 / (360 / tan(PI / 6)) * .5F;
                float latitudeRadius = (.025F + layer * .014F) * tan(PI / 6);
                for (int j = 0; j < 48; j++) {
                    // One triangle from the patch centre to two neighbouring rim points.
                    openSkyVertex(openSkyCloudBanks, longitude, latitude);
                    // end 0 and 1 pick neighbouring rim points. At j = 47 the second one reaches
                    // TWO_PI, which closes the fan.
                    for (int end = 0; end < 2; end++) {
                        float angle = TWO_PI * (j + end) / 48;
                        openSkyVertex(openSkyCloudBanks, longitude + cos(angle) * radius,
                            latitude + sin(angle) * latitudeRadius);
                    }
                }
            }
        }
        openSkyCloudBanks.endShape();

        // Three layers of distant hill silhouettes around the horizon.
        openSkyRidges = createShape();
        openSkyRidges.beginShape(QUADS);
        openSkyRidges.noStroke();
        int segments = 256;
        for (int layer = 0; layer < 3; layer++) {
            // The colour steps by layer / 3, so the last layer gets only two thirds of the way to
            // the darker colour. Later layers sit lower and are drawn over earlier ones.
            openSkyRidges.fill(lerpColor(0xFFAFC9CF, 0xFF809CA9, layer / 3.0F));
            for (int i = 0; i < segments; i++) {
                for (int k = 0; k < 4; k++) {
                    int longitudeCell = i + (k == 1 || k == 2 ? 1 : 0);
                    float longitude = -PI + TWO_PI * longitudeCell / segments;
                    // The frequencies 6 and 15 are whole numbers, so the wave matches at -PI and
                    // PI and leaves no seam. At the base value .75 the ridge top lies about 16°
                    // below the horizon.
                    float ridge = .75F + layer * .045F - .035F * sin(longitude * 6 + 6 + layer * 3) -
                        .013F * sin(longitude * 15 + 15.5F + layer);
                    // The lower corners go straight down to HALF_PI, so each ridge fills
                    // everything beneath its outline.
                    float latitude = k < 2 ? openSkyLatitude(ridge) : HALF_PI;
                    openSkyVertex(openSkyRidges, longitude, latitude);
                }
            }
        }
        openSkyRidges.endShape();
    }

    public void drawOpenSky() {
        // The first call builds the dome, clouds and ridges together.
        if (openSkyDome == null) createOpenSkyDome();
        // Needs an OpenGL renderer such as P3D; any other renderer fails this cast.
        PGraphicsOpenGL graphics = (PGraphicsOpenGL) g;
        PMatrix3D skyView = openSkyView(graphics.modelview);
        // A null result skips the sun. Otherwise x and y are the screen position and z is the disc
        // radius in pixels.
        PVector sun = distantSkyPlacement(skyView, graphics.projection, width, height,
            -345.6F, -158.4F, 16.56F);
        pushStyle();
        // With depth testing off, the sky, drawn at radius height, never hides or clips the scene
        // drawn after it.
        noLights(); noStroke(); hint(DISABLE_DEPTH_TEST);

        // Rotation-only view: the sky turns with the camera but does not move with it.
        pushMatrix(); setMatrix(skyView); scale(height); shape(openSkyDome); popMatrix();
        
        // The sun and its glow are drawn in screen space.
        cam.beginHUD();
        ellipseMode(CENTER);
        
        if (sun != null) {
            // 18 faint rings are drawn largest first, the outermost about 24.3 × sun.z wide. Each
            // adds alpha 3, so the glow builds toward the centre.
            for (int i = 18; i >= 1; i--) {
                fill(255, 244, 215, 3); float d = sun.z * i * 1.347826F;
                ellipse(sun.x, sun.y, d, d);
            }
            fill(255, 249, 229, 155); ellipse(sun.x, sun.y, sun.z * 2, sun.z * 2);
        }
        cam.endHUD();
        
        // cam.endHUD() turns depth testing back on, so it is switched off again before the clouds
        // and ridges.
        hint(DISABLE_DEPTH_TEST);
        pushMatrix(); setMatrix(skyView); scale(height);
        // Clouds drift slowly about the vertical axis.
        pushMatrix(); rotateY(-duskTime * .003F); shape(openSkyCloudBanks); popMatrix();
        
        // The ridges come last so they cover the sun and clouds near the horizon.
        shape(openSkyRidges);
        popMatrix(); hint(ENABLE_DEPTH_TEST); popStyle();
    }

		// Precomputes a noise-based ground colour for every grid corner.
		public void createOpenSkyGroundColors() {
        // blockWidthMax and blockDepthMax must be set first. openSkyGroundVertex reads index x + 1
        // and z + 1, which must stay within these bounds.
        openSkyGroundColors = new int[blockDepthMax + 1][blockWidthMax + 1];
        for (int z = 0; z <= blockDepthMax; z++) {
            for (int x = 0; x <= blockWidthMax; x++) {
                float lightLevel = noise(x * .1F, z * .1F);
                // Noise from .25 to .75 spans the three colours; .5 gives exactly the middle one,
                // and values outside are clamped.
                float t = constrain((lightLevel - .25F) / .5F, 0, 1);
                openSkyGroundColors[z][x] = t < .5F
                    ? lerpColor(0xFF657562, 0xFF999780, t * 2)
                    : lerpColor(0xFF999780, 0xFFC7B69B, (t - .5F) * 2);
            }
        }
    }

    public void createOpenSkyGroundTexture() {
        openSkyGroundTexture = createImage(128, 128, RGB);
        openSkyGroundTexture.loadPixels();
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                // Dividing by 127 maps columns 0 and 127 to 0 and TWO_PI, so opposite edges match
                // and the texture tiles.
                float fx = TWO_PI * x / 127.0F;
                float fz = TWO_PI * y / 127.0F;
                float broad = sin(fx + .6F * sin(fz)) * cos(fz * 2 + .4F * cos(fx));
                float grain = sin(fx * 13 + sin(fz * 7)) * cos(fz * 11 + sin(fx * 5));
                // 237 ± 11 ± 4 keeps every shade between 222 and 252.
                int shade = round(237 + broad * 11 + grain * 4);
                openSkyGroundTexture.pixels[y * 128 + x] = color(shade);
            }
        }
        openSkyGroundTexture.updatePixels();
    }

    /**
     * openSkyGroundColors must already exist; only the texture is created lazily here.
     */
    public void drawOpenSkyGround(Block b) {
        if (openSkyGroundTexture == null) createOpenSkyGroundTexture();
        // Adding the grid size turns block coordinates into array indices. x % 8 stays
        // non-negative only while x does.
        int x = b.x + lvl.gridWidth; int z = b.z + lvl.gridDepth;
        // The texture repeats every 8 blocks, each block taking an eighth: x = 13 gives u from
        // .625 to .75.
        float u = x % 8 / 8f; float v = z % 8 / 8f;
        float hp = lvl.cubeSize * .5F;
        // Each corner gets its own tint, so the ground colour blends across the block.
        pushStyle(); noStroke(); textureMode(NORMAL);
        beginShape(QUADS);
        texture(openSkyGroundTexture);
        // Corners run (-,-), (+,-), (+,+), (-,+), matching heights y1 to y4 and the colour corners
        // x, z to x + 1, z + 1.
        openSkyGroundVertex(b, x, z, -hp, b.y1, -hp, u, v);
        openSkyGroundVertex(b, x + 1, z, hp, b.y2, -hp, u + .125F, v);
        openSkyGroundVertex(b, x + 1, z + 1, hp, b.y3, hp, u + .125F, v + .125F);
        openSkyGroundVertex(b, x, z + 1, -hp, b.y4, hp, u, v + .125F);
        endShape(); popStyle();
    }

    public void openSkyGroundVertex(Block b, int x, int z, float lx, float ly, float lz, float u, float v) {
        int ground = openSkyGroundColors[z][x];
        // The tractor-beam tint takes precedence over the targeted highlight.
        if (b.tractorBeaming) ground = lerpColor(ground, color(spazR, spazG, spazB), .45F);
        else if (b.targeted) ground = lerpColor(ground, 0xFFFFF09C, .3F);
        // Corner heights are absolute; subtracting b.y makes them relative to the block's own
        // origin.
        tint(ground); vertex(lx, ly - b.y, lz, u, v);
    }

    /**
     * Same contract as createLevel4: slot 5 is replaced, and gameDifficulty is read at call time.
     */
    public void createLevel5() {
        levels[5] = new Level();
        levels[5].cubeSize = 40; levels[5].cubeStyle = 4; levels[5].gridWidth = 144; levels[5].gridDepth = 144; levels[5].drawWidth = 32; levels[5].drawDepth = 32; levels[5].noiseOctaves = 4; levels[5].noiseFalloff = .5F; levels[5].noiseScale = .02F; levels[5].terrainSubtractor = 0; levels[5].terrainHeightMultiplier = 500; levels[5].water = true; levels[5].waterLevel = 200; levels[5].waterWaveAmplitude = 1.5F; levels[5].waterWaveSpeed = 2; levels[5].fallingBlocks = false; levels[5].blockFallChance = 100; levels[5].showHealths = true; levels[5].showAnimals = false; levels[5].showAbductions = true; levels[5].uaps = 18; levels[5].skyhorses = 0; levels[5].cows = 24; levels[5].chickens = 24; levels[5].sheep = 24; levels[5].pigs = 1; levels[5].whales = 0; levels[5].frogs = 0; levels[5].airplanes = 0; levels[5].reverseRain = false; levels[5].clouds = false;
        levels[5].healths = gameDifficulty == GameDifficulty.REGULAR ? 6 : 8; levels[5].freezes = gameDifficulty == GameDifficulty.REGULAR ? 1 : 1; levels[5].freezeTime = 15; levels[5].healthsValue = 25;
        levels[5].emptyBlocks = 0; levels[5].heavingGround = false; levels[5].flatGround = false; levels[5].stickToGround = false; levels[5].minUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? .05F : .05F; levels[5].maxUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? .08F : .08F; levels[5].bulletSpeed = 300; levels[5].bulletDamage = 75; levels[5].bulletDamageVariation = 20; levels[5].minUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 300 : 200; levels[5].maxUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 400 : 350; levels[5].minTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 1.35F : 1.0F; levels[5].maxTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 1.65F : 1.3F; levels[5].uapBulletDamage = gameDifficulty == GameDifficulty.REGULAR ? 12 : 9; levels[5].uapDecisionCounterMin = gameDifficulty == GameDifficulty.REGULAR ? 3 : 5; levels[5].uapDecisionCounterMax = gameDifficulty == GameDifficulty.REGULAR ? 5 : 9; levels[5].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.REGULAR ? 3 : 6; levels[5].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.REGULAR ? 3 : 2;levels[5].uapAlarmBoxBack = -600; levels[5].uapAlarmBoxLeft = -600; levels[5].uapAlarmBoxRight = 600; levels[5].uapAlarmBoxFront = 1300; levels[5].uapAlarmBoxTop = -200; levels[5].uapAlarmBoxBottom = 200; levels[5].lightingRegular = false; levels[5].lightingAmbient = false; levels[5].lightingPointed = false; levels[5].lightingDirectional = false; levels[5].lightingSpot = false; levels[5].ambientR = 32; levels[5].ambientG = 32; levels[5].ambientB = 32; levels[5].pointR = 255; levels[5].pointG = 0; levels[5].pointB = 0; levels[5].directionalR = 0; levels[5].directionalG = 0; levels[5].directionalB = 255;
        levels[5].bgColor = 0xFF000000; levels[5].drawBg = true; levels[5].backgroundImage = "level5-milky-way.jpg"; levels[5].songFile = "level5.mp3"; levels[5].altWeaponTempIncreasePerShot = 9; levels[5].oneInWhatChanceOfMisfiringRapidBullet = 3; levels[5].bossSpeed = .08F; levels[5].bossBulletSpeed = 120; levels[5].bossBulletDamage = 10; levels[5].bossMissileDamage = 12; levels[5].bossHealthLossPerHit = 12; levels[5].bossHealth = 300; levels[5].bossDecisionCounterMin = 2; levels[5].bossDecisionCounterMax = 7; levels[5].bossOneInWhatChanceOfDecidingToFire = 6; levels[5].bossOneInWhatChanceOfMissingShot = 3; levels[5].bossOneInWhatChanceOfSpecialAttack = 5;
    }

    // Mirrors isOpenSkyLevel(): the photographic sky is active only for level 5 outside wave-attack mode.
    public boolean isMilkyWayLevel() { 
        if (!waveAttack && level == 5) { 
            return true; 
        } 
        return false; 
    }

    public void drawMilkyWaySky() {
        pushStyle(); cam.beginHUD(); noLights(); imageMode(CENTER);
        // Scale the photograph to cover the screen, then rotate it and lift it slightly.
        float artworkScale = max(width / (float) background.width, height / (float) background.height) * 1.45F;
        pushMatrix(); translate(width * .5F, height * .39F); rotate(-.13F);
        tint(220); image(background, 0, 0, background.width * artworkScale, background.height * artworkScale);
        popMatrix(); noTint(); noStroke(); rectMode(CORNER);
        // Darken the lower half with a gradient in 8-pixel bands.
        for (int y = height / 2; y < height; y += 8) {
            // t runs from 0 at mid-screen to nearly 1 at the bottom, and alpha grows with its
            // square: three quarters down, alpha is about 21 of a possible 85.
            float t = (y - height * .5F) / (height * .5F);
            fill(4, 9, 18, 85 * t * t);
            rect(0, y, width, 8);
        }
        cam.endHUD(); popStyle();
    }

    public void drawMilkyWayCredit() {
        if (!isMilkyWayLevel()) return;
        pushStyle(); cam.beginHUD(); textFont(gameFont); textSize(max(12, height * .016f));
        textAlign(RIGHT, BOTTOM); String credit = "ESO/S. Brunier | CC BY 4.0";
        noStroke(); fill(0, 150); rectMode(CORNER);
        // The box spans width - tw - 28 to width - 12 and the text ends at width - 20, leaving 8
        // pixels on each side.
        rect(width - textWidth(credit) - 28, height - 35, textWidth(credit) + 16, 28);
        fill(220); text(credit, width - 20, height - 12); cam.endHUD(); popStyle();
    }

    public void createBeachSandTexture() {
        beachSandTexture = createImage(128, 128, RGB);
        beachSandTexture.loadPixels();
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                float u = x / 128.0F; float v = y / 128.0F;
                // Wavy ripple bands along v, plus per-texel grain.
                float bands = sin(TWO_PI * (v * 6 + .22F * sin(u * TWO_PI)));
                float grain = duskHash(x, y) - .5F;
                // For hash values in 0..1 the shade stays between 217 and 253.
                int shade = round(235 + bands * 7 + grain * 22);
                beachSandTexture.pixels[y * 128 + x] = color(shade);
            }
        }
        beachSandTexture.updatePixels();
    }

    // Sand colour blends from wet to dry with distance from the water level, using a smoothstep curve.
    public int beachSandColor(float groundY) {
        // Larger y is lower, so height above the water is waterLevel - groundY. dryness is 0 up to
        // 2 units above the water and reaches 1 at 40 units.
        float dryness = constrain((lvl.waterLevel - groundY - 2F) /
            38F, 0, 1);
        // Smoothstep eases both ends: a raw .25 becomes about .16, and .5 stays .5.
        dryness = dryness * dryness * (3 - 2 * dryness);
        return lerpColor(0xFF817C69, 0xFFD7C9A2, dryness);
    }

    public void beachSandVertex(Block b, float lx, float groundY, float lz, float u, float v) {
        int sand = beachSandColor(groundY);
        // The tractor-beam tint takes precedence over the targeted highlight, as on the open-sky
        // ground.
        if (b.tractorBeaming) sand = lerpColor(sand, color(spazR, spazG, spazB), .45F);
        else if (b.targeted) sand = lerpColor(sand, 0xFFFFF09C, .3F);
        tint(sand); vertex(lx, groundY - b.y, lz, u, v);
    }

  public void drawBeachGround(Block b) {
    if (beachSandTexture == null) createBeachSandTexture();

    pushStyle();
    noStroke();
    textureMode(NORMAL);
    float h = lvl.cubeSize * 0.5f;
    beginShape(QUADS);
    texture(beachSandTexture);
    beachSandVertex(b, -h, b.y1, -h, 0.0f, 0.0f);
    beachSandVertex(b, h, b.y2, -h, 1.0f, 0.0f);
    beachSandVertex(b, h, b.y3, h, 1.0f, 1.0f);
    beachSandVertex(b, -h, b.y4, h, 0.0f, 1.0f);
    endShape();
    noTint();
    // y grows downward, so a corner with y greater than its water height lies under the surface;
    // water is drawn if any corner does, with heights passed relative to b.y.
    if (max(max(b.y1 - b.waterY1, b.y2 - b.waterY2), max(b.y3 - b.waterY3, b.y4 - b.waterY4)) > 0) {
      drawWater(lvl.cubeSize, b.waterY1 - b.y, b.waterY2 - b.y, b.waterY3 - b.y, b.waterY4 - b.y);
    }
    popStyle();
  }

  public void drawBeachPalms(int xOffset, int zOffset) {
    pushStyle();
    noTint();
    noStroke();

    // Candidate palms sit every 9 cells, 4 cells in from the edges; when duskHash returns values
    // in [0,1) the jitter is -2..2 cells, which keeps the 5x5 neighbour scan inside the blocks
    // array.
    for (int z = -lvl.gridDepth + 4; z < lvl.gridDepth - 4; z += 9) {
      for (int x = -lvl.gridWidth + 4; x < lvl.gridWidth - 4; x += 9) {
        int bx = x + floor(duskHash(x, z + 51) * 5) - 2;
        int bz = z + floor(duskHash(x + 93, z) * 5) - 2;
        int ix = bx + lvl.gridWidth;
        int iz = bz + lvl.gridDepth;
        // edge is the distance in cells to the nearer border of the drawn window; palms within 2
        // cells are skipped and fade in over the next 5 (edge 7 gives alpha 255).
        float edge = min(lvl.drawWidth - abs(ix - locX), lvl.drawDepth - abs(iz - locZ));
        if (edge <= 2) continue;

        Block b = blocks[iz][ix];
        // With y growing downward, low holds the lowest corner and high the highest.
        float low = max(max(b.y1, b.y2), max(b.y3, b.y4));
        float high = min(min(b.y1, b.y2), min(b.y3, b.y4));
        // Skips empty or untextured blocks, ground within 12 plus the wave amplitude of the water
        // level or below it, and slopes steeper than 0.7 of a cube.
        if (b.state == 0 || b.textureIndex == -1 || low > lvl.waterLevel - 12 - abs(lvl.waterWaveAmplitude) || low - high > lvl.cubeSize * 0.7f) continue;

        boolean occupied = false;
        for (int dz = -2; dz <= 2; dz++) {
          for (int dx = -2; dx <= 2; dx++) {
            Block neighbor = blocks[iz + dz][ix + dx];
            if (neighbor.hasAnimal() || neighbor.hasBoat || neighbor.hasHealth || neighbor.hasFreeze) {
              occupied = true;
            }
          }
        }
        if (occupied) continue;

        float seed = duskHash(bx + 71, bz + 29);
        float alpha = 255.0f * constrain((edge - 2.0f) / 5.0f, 0.0f, 1.0f);
        pushMatrix();
        // The +3 sinks the trunk base slightly below the average corner height.
        translate(bx * lvl.cubeSize + xOffset - lvl.drawWidth * lvl.cubeSize,
          (b.y1 + b.y2 + b.y3 + b.y4) * 0.25f + 3,
          bz * lvl.cubeSize + zOffset - lvl.drawDepth * lvl.cubeSize);
        rotateY(seed * PI * 2);
        drawBeachPalm(95.0f + seed * 45.0f, alpha, seed);
        popMatrix();
      }
    }
    popStyle();
  }

  public void drawBeachPalm(float tall, float alpha, float seed) {
    int trunkRings = 7;
    for (int ring = 0; ring < trunkRings; ring++) {
      float t0 = ring / (float) trunkRings;
      float t1 = (ring + 1) / (float) trunkRings;
      fill((ring % 2 == 0) ? color(133, 108, 73, alpha) : color(111, 88, 60, alpha));
      beginShape(QUAD_STRIP);
      // The trunk leans a little further out as it rises.
      for (int side = 0; side <= 6; side++) {
        float a = TWO_PI * side / 6.0f;
        float r0 = 5.5f - t0 * 3.0f;
        float r1 = 5.5f - t1 * 3.0f;
        vertex(t0 * t0 * 19.0f + cos(a) * r0, -t0 * tall, sin(a) * r0);
        vertex(t1 * t1 * 19.0f + cos(a) * r1, -t1 * tall, sin(a) * r1);
      }
      endShape();
    }

    // Moves to the trunk top (t = 1 gives the 19-unit lean); this translate is left in effect and
    // the caller's popMatrix undoes it.
    translate(19.0f, -tall, 0);
    int fronds = 7;
    for (int leaf = 0; leaf < fronds; leaf++) {
      pushMatrix();
      rotateY(TWO_PI * leaf / fronds + seed);
      // Frond reach varies between 35 and 61 units.
      float reach = 48.0f + 13.0f * sin(leaf * 2.3f + seed);
      float sway = 3.0f * sin(duskTime * 0.8f + seed * TWO_PI + leaf);
      beginShape(TRIANGLE_STRIP);
      for (int segment = 0; segment <= 6; segment++) {
        float t = segment / 6.0f;
        float spread = sin(t * PI) * 9.0f;
        // Each frond rises and then droops: y is 0 at the base, -11.5 halfway and 22 at the tip,
        // before sway.
        float y = -sin(t * PI) * 17.0f + t * t * 22.0f + sway * t;
        fill(64 + segment * 4, 104 + segment * 5, 58 + segment * 3, alpha);
        vertex(t * reach, y, -spread);
        vertex(t * reach, y - spread * 0.25f, spread);
      }
      endShape();
      popMatrix();
    }
  }

  public void createLevel6() {
    levels[6] = new Level();
    levels[6].fallingBlocks = false;
    levels[6].blockFallChance = 100;
    levels[6].noiseOctaves = 4;
    levels[6].noiseFalloff = 0.5f;
    levels[6].noiseScale = 0.02f;
    levels[6].terrainHeightMultiplier = 525;
    levels[6].terrainSubtractor = -225;
    levels[6].showHealths = true;
    levels[6].showAnimals = false;
    levels[6].showAbductions = true;
    levels[6].uaps = 42;
    levels[6].skyhorses = 0;
    // Only REGULAR is tested, so every other difficulty takes the second value of each pair.
    levels[6].cows = (gameDifficulty == GameDifficulty.REGULAR) ? 32 : 36;
    levels[6].chickens = (gameDifficulty == GameDifficulty.REGULAR) ? 32 : 36;
    levels[6].sheep = (gameDifficulty == GameDifficulty.REGULAR) ? 32 : 36;
    levels[6].pigs = (gameDifficulty == GameDifficulty.REGULAR) ? 4 : 6;
    levels[6].whales = 0;
    levels[6].frogs = 0;
    levels[6].airplanes = 0;
    levels[6].reverseRain = false;
    levels[6].clouds = false;
    levels[6].cubeSize = 40;
    levels[6].cubeStyle = 2;
    levels[6].gridWidth = 144;
    levels[6].gridDepth = 144;
    levels[6].drawWidth = 32;
    levels[6].drawDepth = 32;
    levels[6].healths = (gameDifficulty == GameDifficulty.REGULAR) ? 4 : 8;
    levels[6].freezes = (gameDifficulty == GameDifficulty.REGULAR) ? 0 : 1;
    levels[6].freezeTime = 15;
    levels[6].healthsValue = 25;
    levels[6].emptyBlocks = 0;
    levels[6].heavingGround = false;
    levels[6].flatGround = false;
    levels[6].stickToGround = false;
    levels[6].lightingRegular = false;
    levels[6].lightingAmbient = false;
    levels[6].lightingPointed = false;
    levels[6].lightingDirectional = false;
    levels[6].lightingSpot = false;
    levels[6].ambientR = 32;
    levels[6].ambientG = 32;
    levels[6].ambientB = 32;
    levels[6].pointR = 255;
    levels[6].pointG = 0;
    levels[6].pointB = 0;
    levels[6].directionalR = 0;
    levels[6].directionalG = 0;
    levels[6].directionalB = 255;
    levels[6].minUapSpeed = (gameDifficulty == GameDifficulty.REGULAR) ? 0.05f : 0.03f;
    levels[6].maxUapSpeed = (gameDifficulty == GameDifficulty.REGULAR) ? 0.08f : 0.06f;
    levels[6].bulletSpeed = 300;
    levels[6].bulletDamage = 75;
    levels[6].bulletDamageVariation = 20;
    levels[6].minUapBulletSpeed = (gameDifficulty == GameDifficulty.REGULAR) ? 300 : 200;
    levels[6].maxUapBulletSpeed = (gameDifficulty == GameDifficulty.REGULAR) ? 400 : 350;
    levels[6].minTractorBeamPower = (gameDifficulty == GameDifficulty.REGULAR) ? 1.0f : 0.6f;
    levels[6].maxTractorBeamPower = (gameDifficulty == GameDifficulty.REGULAR) ? 1.45f : 1.0f;
    levels[6].uapBulletDamage = (gameDifficulty == GameDifficulty.REGULAR) ? 8 : 6;
    levels[6].uapDecisionCounterMin = (gameDifficulty == GameDifficulty.REGULAR) ? 6 : 7;
    levels[6].uapDecisionCounterMax = (gameDifficulty == GameDifficulty.REGULAR) ? 8 : 9;
    levels[6].uapOneInWhatChanceOfDecidingToFire = (gameDifficulty == GameDifficulty.REGULAR) ? 2 : 3;
    levels[6].uapOneInWhatChanceOfMissingShot = (gameDifficulty == GameDifficulty.REGULAR) ? 3 : 2;
    levels[6].uapAlarmBoxBack = -550;
    levels[6].uapAlarmBoxLeft = -600;
    levels[6].uapAlarmBoxRight = 600;
    levels[6].uapAlarmBoxFront = 1600;
    levels[6].uapAlarmBoxTop = -200;
    levels[6].uapAlarmBoxBottom = 200;
    levels[6].bgColor = 0xff000000;
    levels[6].water = false;
    levels[6].waterWaveAmplitude = 1.5f;
    levels[6].waterWaveSpeed = 2;
    levels[6].waterLevel = 220;
    levels[6].drawBg = false;
    levels[6].backgroundImage = "";
    levels[6].songFile = "level6.mp3";
    levels[6].altWeaponTempIncreasePerShot = 9;
    levels[6].oneInWhatChanceOfMisfiringRapidBullet = 3;
    levels[6].bossSpeed = 0.08f;
    levels[6].bossBulletSpeed = 120;
    levels[6].bossBulletDamage = 10;
    levels[6].bossMissileDamage = 12;
    levels[6].bossHealthLossPerHit = 12;
    levels[6].bossHealth = 300;
    levels[6].bossDecisionCounterMin = 2;
    levels[6].bossDecisionCounterMax = 7;
    levels[6].bossOneInWhatChanceOfDecidingToFire = 6;
    levels[6].bossOneInWhatChanceOfMissingShot = 3;
    levels[6].bossOneInWhatChanceOfSpecialAttack = 5;
  }

  public boolean isPigPatrolLevel() {
    // Pig patrol holds only on level 6 outside a wave attack.
    return (!waveAttack && level == 6);
  }

  public void createLevel6Plasma() {
    level6Plasma = createImage(320, 180, RGB);
    level6PlasmaIndices = new int[level6Plasma.width * level6Plasma.height];
    level6PlasmaPalette = new int[256];
    for (int i = 0; i < 256; i++) {
      float angle = TWO_PI * i / 256.0f;
      // Channels stay within r 12..76, g 5..55 and b 18..106, so the shifts never spill into a
      // neighbouring channel.
      int r = (int)(44 + 32 * sin(angle));
      int g = (int)(30 + 25 * sin(angle + TWO_PI / 3));
      int b = (int)(62 + 44 * sin(angle + TWO_PI * 2 / 3));
      int plasmaColor = 0xff000000 | r << 16 | g << 8 | b;
      // Each palette entry is blended toward a dark blue.
      level6PlasmaPalette[i] = lerpColor(plasmaColor, 0xff10182d, 0.3f);
    }
    for (int y = 0; y < level6Plasma.height; y++) {
      for (int x = 0; x < level6Plasma.width; x++) {
        float u = x / (float) level6Plasma.width;
        float v = y / (float) level6Plasma.height;
        // Three straight sine waves plus one radial ripple give the palette index of each pixel.
        float dx = (u - 0.35f) * 1.6f;
        float dy = v - 0.58f;
        float field = sin(u * 33.6f) +
          sin(v * 29.12f) +
          sin((u + v) * 22.4f) +
          sin(sqrt(dx * dx + dy * dy) * 42.56f);
        // field sums four sines, so it spans -4..4 and (field + 4) * 63.75 spans 0..510; the & 255
        // wraps it, so the palette repeats twice across the range (field 0 gives 255, field 4
        // gives 510 & 255 = 254).
        level6PlasmaIndices[y * level6Plasma.width + x] = (int)((field + 4) * 63.75f) & 255;
      }
    }
    // -1 never matches a phase (phase is always 0..255), so the next draw always repaints the
    // image.
    level6PlasmaPhase = -1;
  }

  public void drawLevel6Atmosphere() {
    if (level6Plasma == null) {
      createLevel6Plasma();
    }
    // The palette advances 48 entries per unit of duskTime and wraps every 256/48 ≈ 5.3 units;
    // pixels are rewritten only when the phase changes.
    int phase = (int)(duskTime * 48.0f) & 255;
    if (phase != level6PlasmaPhase) {
      level6Plasma.loadPixels();
      for (int i = 0; i < level6PlasmaIndices.length; i++) {
        level6Plasma.pixels[i] = level6PlasmaPalette[(level6PlasmaIndices[i] + phase) & 255];
      }
      level6Plasma.updatePixels();
      level6PlasmaPhase = phase;
    }
    pushStyle();
    // Drawn in screen coordinates as a background.
    cam.beginHUD();
    noLights();
    noTint();
    imageMode(CORNER);
    image(level6Plasma, 0, 0, width, height);
    noStroke();
    rectMode(CORNER);
    for (int y = height / 3; y < height; y += 8) {
      // depth is 0 at one third of the height and 1 at the bottom; the alpha of 120 * depth² gives
      // about 30 at two thirds of the height.
      float depth = constrain(((float)y / height - 0.33f) / 0.67f, 0, 1);
      fill(10, 16, 30, 120 * depth * depth);
      rect(0, y, width, 8);
    }
    drawLevel6Stars();
    cam.endHUD();
    popStyle();
  }

  public void drawLevel6Stars() {
    noStroke();
    ellipseMode(CENTER);
    // Travel is measured from the grid centre; the near layer shifts about three times faster than
    // the far one.
    float travelX = locX - lvl.gridWidth;
    float travelZ = locZ - lvl.gridDepth;
    for (int layer = 0; layer < 2; layer++) {
      int count = (layer == 0) ? 150 : 65;
      float parallax = (layer == 0) ? 0.00018f : 0.00055f;
      for (int i = 0; i < count; i++) {
        // The offset of 200 exceeds both counts, so the two layers never share a seed.
        int seed = i + layer * 200;
        float u = duskHash(seed, 901) - travelX * parallax;
        float v = duskHash(seed, 902) - travelZ * parallax * 0.35f;
        // Wrapping into [0,1) makes stars that drift off one edge come back on the other.
        u -= floor(u);
        v -= floor(v);
        float size = max(1.0f, height * ((layer == 0) ? 0.0012f : 0.0021f)) * (0.7f + duskHash(seed, 903) * 0.6f);
        float twinkle = 0.85f + 0.15f * sin(duskTime * 0.8f + seed * 2.3f);
        float brightness = ((layer == 0) ? 110 : 205) * twinkle;
        // Most stars are a pale blue-white; every fifth one is a warmer tint.
        int shade = (i % 5 == 0) ? 0xffffe2bd : 0xffdcebff;
        // Every fourth near star gets a glow four times its size at a tenth of its brightness.
        if (layer == 1 && i % 4 == 0) {
          fill(shade, brightness * 0.1f);
          ellipse(u * width, v * height, size * 4, size * 4);
        }
        fill(shade, brightness);
        ellipse(u * width, v * height, size, size);
      }
    }
  }

  public void createLevel6ObsidianTexture() {
    int size = 768;
    level6ObsidianTexture = createImage(size, size, RGB);
    level6ObsidianTexture.loadPixels();
    for (int z = 0; z < size; z++) {
      for (int x = 0; x < size; x++) {
        // Dividing by size - 1 puts the last pixel at u = 1, where the whole-period sines match
        // the first pixel.
        float u = x / (float)(size - 1);
        float v = z / (float)(size - 1);
        float a = u * TWO_PI;
        float b = v * TWO_PI;
        float fold = sin(a * 3.0f + sin(b * 2.0f) * 1.8f + cos(a - b) * 0.6f);
        float sheen = 0.5f + 0.5f * sin(a * 2.0f - b * 3.0f + fold * 2.0f);
        int oil = lerpColor(0xff304c59, 0xff653552, sheen);
        // pow(|fold|, 5) lifts the oily colour only near fold peaks.
        int c = lerpColor(0xff242033, oil, 0.28f + pow(abs(fold), 5.0f) * 0.48f);

        // Cells around jittered points on a wrapping 8x8 grid form the slabs.
        float px = u * 8.0f;
        float pz = v * 8.0f;
        int gx = floor(px);
        int gz = floor(pz);
        // 100 is larger than any squared distance to the 3x3 neighbouring points, so the first two
        // points tried always replace these values.
        float first = 100.0f;
        float second = 100.0f;
        float slab = 0.0f;
        float facetX = 0.0f;
        float facetZ = 0.0f;
        for (int dz = -1; dz <= 1; dz++) {
          for (int dx = -1; dx <= 1; dx++) {
            int cx = gx + dx;
            int cz = gz + dz;
            // Cell coordinates wrap modulo 8 (cx = -1 gives 7), so border cells reuse the points
            // of the opposite side and the texture tiles without seams.
            int key = ((cx % 8 + 8) % 8) + ((cz % 8 + 8) % 8) * 8;
            float sx = cx + 0.2f + duskHash(key, 1601) * 0.6f;
            float sz = cz + 0.2f + duskHash(key, 1602) * 0.6f;
            float dist = sq(px - sx) + sq(pz - sz);
            if (dist < first) {
              second = first;
              first = dist;
              slab = duskHash(key, 1603);
              facetX = px - sx;
              facetZ = pz - sz;
            } else if (dist < second) {
              second = dist;
            }
          }
        }
        // Fill and shining bands both use this shared distance field, so they touch exactly.
        float seam = sqrt(second) - sqrt(first);
        c = lerpColor(c, 0xff655174, slab * 0.13f);

        // Only the central pocket of some slabs gets a plasma sheen.
        if (slab > 0.84f) {
          // Nonzero only where first is below about 0.23 (shifted by fold), ramping to full over a
          // further 1/12.
          float pocket = constrain((0.23f - first + fold * 0.035f) * 12.0f, 0, 1);
          float crystal = 0.5f + 0.5f * sin(facetX * 19.0f + abs(facetZ) * 13.0f);
          int plasma = lerpColor(0xff327b89, 0xff9a528c, sheen);
          plasma = lerpColor(plasma, 0xff92a6bf, pow(crystal, 12.0f) * 0.45f);
          c = lerpColor(c, plasma, pocket * (0.65f + crystal * 0.25f));
        }

        // Within 0.018 of a cell border the colour fades into a dark crack, and from 0.018 to 0.04
        // a pale lip fades from full strength to zero over 0.022.
        if (seam < 0.018f) {
          c = lerpColor(0xff100f1b, c, seam / 0.018f);
        } else if (seam < 0.04f) {
          float lip = (1.0f - (seam - 0.018f) / 0.022f) * (0.25f + slab * 0.35f);
          c = lerpColor(c, 0xff9183ac, lip);
        }
        level6ObsidianTexture.pixels[z * size + x] = c;
      }
    }
    level6ObsidianTexture.updatePixels();
  }

  public void drawLevel6ObsidianGround(Block block) {
    if (level6ObsidianTexture == null) {
      createLevel6ObsidianTexture();
    }
    int ix = block.x + lvl.gridWidth;
    int iz = block.z + lvl.gridDepth;
    // Each block takes 1/32 of the texture, so the pattern repeats every 32 blocks; shifting by
    // the grid size keeps % non-negative for x ≥ -gridWidth.
    float u = (ix % 32) / 32.0f;
    float v = (iz % 32) / 32.0f;
    float step = 1.0f / 32.0f;
    float h = lvl.cubeSize * 0.5f;
    pushStyle();
    noStroke();
    textureMode(NORMAL);
    beginShape(QUADS);
    texture(level6ObsidianTexture);
    vertex(-h, block.y1 - block.y, -h, u, v);
    vertex(h, block.y2 - block.y, -h, u + step, v);
    vertex(h, block.y3 - block.y, h, u + step, v + step);
    vertex(-h, block.y4 - block.y, h, u, v + step);
    endShape();
    popStyle();
  }


  public void createLevel7() {

    levels[7] = new Level();
    levels[7].cubeStyle = 6;
    levels[7].cubeSize = 40;
    levels[7].gridWidth = 144;
    levels[7].gridDepth = 144;
    levels[7].drawWidth = 32;
    levels[7].drawDepth = 32;
    levels[7].fallingBlocks = false;
    levels[7].blockFallChance = 10000000;
    levels[7].noiseOctaves = 4;
    levels[7].noiseFalloff = 0.5f;
    levels[7].noiseScale = 0.02f;
    levels[7].terrainHeightMultiplier = 400.0f;
    levels[7].terrainSubtractor = -500.0f;
    levels[7].water = true;
    levels[7].waterLevel = 200.0f;
    levels[7].waterWaveAmplitude = 1.8f;
    levels[7].waterWaveSpeed = 2;
    levels[7].showHealths = true;
    levels[7].showAnimals = true;

    levels[7].showAbductions = true;
    levels[7].uaps = 18;
    levels[7].skyhorses = 0;
    levels[7].cows = 0;
    levels[7].chickens = 0;
    levels[7].sheep = 0;
    levels[7].pigs = 0;
    // The non-REGULAR difficulty gets more whales and frogs here.
    levels[7].whales = gameDifficulty == GameDifficulty.REGULAR ? 28 : 36;
    levels[7].frogs = gameDifficulty == GameDifficulty.REGULAR ? 18 : 24;
    levels[7].airplanes = 0;
    levels[7].reverseRain = true;
    levels[7].clouds = false;
    levels[7].healths = gameDifficulty == GameDifficulty.REGULAR ? 4 : 8;
    levels[7].freezes = gameDifficulty == GameDifficulty.REGULAR ? 0 : 1;
    levels[7].freezeTime = 15;
    levels[7].healthsValue = 25;
    levels[7].emptyBlocks = 0;
    levels[7].heavingGround = false;
    levels[7].flatGround = false;
    levels[7].stickToGround = false;
    levels[7].minUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? 0.05f : 0.03f;
    levels[7].maxUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? 0.08f : 0.06f;

    levels[7].bulletSpeed = 300;
    levels[7].bulletDamage = 75;
    levels[7].bulletDamageVariation = 20;

    levels[7].minUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 250 : 100;
    levels[7].maxUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 450 : 300;

    levels[7].minTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 2.0f : 1.8f;
    levels[7].maxTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 2.5f : 2.3f;
    levels[7].uapBulletDamage = gameDifficulty == GameDifficulty.REGULAR ? 7 : 5;

    levels[7].uapDecisionCounterMin = gameDifficulty == GameDifficulty.REGULAR ? 8 : 10;
    levels[7].uapDecisionCounterMax = gameDifficulty == GameDifficulty.REGULAR ? 14 : 18;

    levels[7].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.REGULAR ? 3 : 5;
    levels[7].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.REGULAR ? 3 : 2;

    levels[7].uapAlarmBoxBack = -500;
    levels[7].uapAlarmBoxLeft = -800;
    levels[7].uapAlarmBoxRight = 800;
    levels[7].uapAlarmBoxFront = 1200;
    levels[7].uapAlarmBoxTop = -200;
    levels[7].uapAlarmBoxBottom = 200;

    levels[7].lightingRegular = false;
    levels[7].lightingAmbient = false;
    levels[7].lightingPointed = false;
    levels[7].lightingDirectional = false;
    levels[7].lightingSpot = false;

    levels[7].ambientR = 32;
    levels[7].ambientG = 32;
    levels[7].ambientB = 32;

    levels[7].pointR = 255;
    levels[7].pointG = 0;
    levels[7].pointB = 0;

    levels[7].directionalR = 0;
    levels[7].directionalG = 0;
    levels[7].directionalB = 255;

    levels[7].drawBg = false;
    levels[7].bgColor = 0xFF000024;
    levels[7].backgroundImage = "";
    levels[7].songFile = "level7.mp3";
    levels[7].altWeaponTempIncreasePerShot = 9;
    levels[7].oneInWhatChanceOfMisfiringRapidBullet = 3;
    levels[7].bossSpeed = 0.080f;
    levels[7].bossBulletSpeed = 120;
    levels[7].bossBulletDamage = 10;
    levels[7].bossMissileDamage = 12;
    levels[7].bossHealthLossPerHit = 12;
    levels[7].bossHealth = 300;

    levels[7].bossDecisionCounterMin = 2;
    levels[7].bossDecisionCounterMax = 7;

    levels[7].bossOneInWhatChanceOfDecidingToFire = 6;
    levels[7].bossOneInWhatChanceOfMissingShot = 3;
    levels[7].bossOneInWhatChanceOfSpecialAttack = 5;
  }

  public boolean isReverseStormLevel() {
    // This is true only on level 7 outside a wave attack.
    if (waveAttack == false && level == 7) {
      return true;
    } else {
      return false;
    }
  }

  public void drawLevel7Atmosphere() {
    pushStyle();
    // Drawing inside the HUD block puts the sky in screen space, unaffected by the camera.
    cam.beginHUD();
    noLights();
    noStroke();
    rectMode(CORNER);
    ellipseMode(CENTER);

    // The gradient is drawn in 8-pixel bands. The 0.80 exponent shifts the blend toward the
    // lighter colour sooner.
    for (int y = 0; y < height; y += 8) {
      float t = pow((float) y / height, 0.80f);
      fill(lerpColor(0xFF21465F, 0xFFA3C4C9, t));
      rect(0, y, width, 8);
    }

    drawLevel7Sun();
    drawReverseStormSky();
    cam.endHUD();
    popStyle();
  }

  public void drawReverseStormSky() {
    for (int ray = 0; ray < 5; ray++) {
      float raySeed = 0.10f + ray * 0.22f + sin(duskTime * 0.07f + ray) * 0.025f;
      // Shafts are drawn widest first at alpha 4. The overlapping quads stack toward a brighter
      // core.
      for (int shaft = 5; shaft > 0; shaft--) {
        fill(126, 217, 211, 4);
        quad((raySeed - shaft * 0.012f) * width, height * 0.24f,
             (raySeed + shaft * 0.012f) * width, height * 0.24f,
             (raySeed + shaft * 0.028f) * width, height * 0.86f,
             (raySeed - shaft * 0.028f) * width, height * 0.86f);
      }
    }

    // Drifting cloud bank.
    for (int i = 0; i < 16; i++) {
      // Adding 100 before the modulo keeps the operand positive while duskTime * 0.002 stays below
      // 100. Java's % keeps the sign of a negative operand, so clouds would then leave the
      // -0.4..1.4 wrap range.
      float x = (duskHash(i, 720) * 1.8f - duskTime * 0.002f + 100) % 1.8f - 0.4f;
      float y = 0.17f + duskHash(i, 721) * 0.35f;
      float c = duskHash(i, 723);
      drawLateCloud(x, y, 0.38f + duskHash(i, 722) * 0.35f, 0.12f, i, lerpColor(0xFF567C8D, 0xFFE4D8B9, c), 95);
    }

    // The sea is drawn after the cloud bank and before the rain, so the rain streaks appear over
    // it.
    drawStormSeaHorizon();

    // Rising rain streaks.
    strokeWeight(1);
    for (int i = 0; i < 90; i++) {
      float h = duskHash(i, 725);
      float driftY = duskTime * (0.018f + duskHash(i, 726) * 0.018f);
      // The cycle runs over 0..1 for non-negative duskTime. Each streak gets its own speed and
      // phase from its hash, so streaks do not move in step.
      float cycle = (h + driftY) % 1.0f;
      float x = (duskHash(i, 727) + sin(cycle * 5 + i) * 0.007f) * width;
      // The streak rises from 83% to 17% of the height as the cycle goes from 0 to 1, which is why
      // the rain looks reversed.
      float y = (0.83f - cycle * 0.66f) * height;
      // Alpha is sin(cycle * PI), so it is 0 at both ends of the path and 65 at mid-cycle. Streaks
      // fade in and out instead of popping when they wrap.
      stroke(162, 228, 223, sin(cycle * PI) * 65);
      line(x, y, x + 1, y - height * 0.008f);
    }
    noStroke();
  }

  public void drawStormSeaHorizon() {
    float horizonY = height * 0.79f;
    noStroke();
    for (int y = (int) horizonY; y < height; y += 4) {
      float t = constrain((y - horizonY) / (float) (height - horizonY), 0, 1);
      fill(lerpColor(0xFFA3C4C9, 0xFF305B70, sqrt(t)));
      rect(0, y, width, 4);
    }

    strokeWeight(1);
    for (int i = 0; i < 36; i++) {
      float t = (i + 1) / 37.0f;
      // Squaring t bunches the lines near the horizon. For example, i = 0 gives t of about 0.027
      // and sits almost on the horizon.
      float y = horizonY + t * t * (height - horizonY);
      float driftX = duskTime * 0.004f * (0.30f + t);
      // x wraps over -0.2..1.2 of the width, so wave lines slide in and out off-screen. Lower
      // lines (larger t) drift faster.
      float x = ((duskHash(i, 770) + driftX) % 1.4f - 0.2f) * width;
      float len = width * (0.035f + t * 0.13f);
      stroke(155, 198, 205, 12 + 22 * t);
      line(x, y, x + len, y);
    }
    drawLevel7SunReflection(horizonY);
    noStroke();
  }

  public void drawLevel7Sun() {
    float x = width * 0.32f;
    float y = height * 0.33f;
    float r = height * 0.095f;
    noStroke();
    // Forty halos at alpha 3, largest first, build a soft glow that thickens toward the sun.
    for (int i = 40; i > 0; i--) {
      float gr = r * (2.0f + i * 0.12f);
      fill(255, 207, 116, 3);
      ellipse(x, y, gr, gr);
    }
    for (int i = 0; i < 18; i++) {
      float a = i * TWO_PI / 18.0f + duskTime * 0.006f;
      float len = r * (2.5f + sin(i * 4.7f) * 0.5f);
      beginShape(TRIANGLES);
      fill(255, 229, 164, 22);
      vertex(x + cos(a - 0.07f) * r, y + sin(a - 0.07f) * r);
      vertex(x + cos(a + 0.07f) * r, y + sin(a + 0.07f) * r);
      // The tip vertex has zero alpha, so each ray fades out along its length.
      fill(255, 225, 150, 0);
      vertex(x + cos(a) * len, y + sin(a) * len);
      endShape();
    }
    for (int i = 8; i > 0; i--) {
      fill(255, 227, 160, 16);
      float gr = r * 2.0f + i * height * 0.0018f;
      ellipse(x, y, gr, gr);
    }
    // Discs go from the outer edge inward. t squared keeps most of the disc near the warm edge
    // colour and whitens only the centre.
    for (int i = 32; i > 0; i--) {
      float t = i / 32.0f;
      fill(lerpColor(0xFFFFFFF3, 0xFFFFE3A0, t * t));
      ellipse(x, y, r * 2 * t, r * 2 * t);
    }
  }

  public void drawLevel7SunReflection(float horizonY) {
    noStroke();
    for (int i = 0; i < 48; i++) {
      float t = i / 48.0f;
      float y = horizonY + t * t * (height - horizonY);
      float w = width * (0.015f + t * 0.12f) * (0.65f + 0.20f * sin(i * 2.3f + duskTime * 1.2f));
      float x = width * 0.32f + sin(i * 2.3f + duskTime * 1.2f) * width * 0.009f * t;
      // 0x2D is 45. Alpha falls to about 16 at the bottom of the sea.
      fill(255, 229, 159, 0x2D * (1 - t * 0.65f));
      ellipse(x, y, w, height * (0.0015f + t * 0.0020f));
    }
  }

  public void createLevel8() {

    levels[8] = new Level();
    levels[8].fallingBlocks = true;
    levels[8].blockFallChance = 8500;
    levels[8].noiseOctaves = 4;
    levels[8].noiseFalloff = 0.5f;
    levels[8].noiseScale = 0.02f;
    levels[8].terrainHeightMultiplier = 525.0f;
    levels[8].terrainSubtractor = -225.0f;
    levels[8].showHealths = true;
    levels[8].showAnimals = true;
    levels[8].showAbductions = true;
    levels[8].uaps = 50;
    levels[8].skyhorses = 0;
    levels[8].cows = gameDifficulty == GameDifficulty.REGULAR ? 35 : 38;
    levels[8].chickens = gameDifficulty == GameDifficulty.REGULAR ? 35 : 38;
    levels[8].sheep = gameDifficulty == GameDifficulty.REGULAR ? 35 : 38;
    levels[8].pigs = gameDifficulty == GameDifficulty.REGULAR ? 4 : 6;
    levels[8].whales = 0;
    levels[8].frogs = 0;
    levels[8].airplanes = 0;
    levels[8].reverseRain = false;
    levels[8].clouds = false;
    levels[8].cubeSize = 40;
    levels[8].cubeStyle = 1;
    levels[8].gridWidth = 144;
    levels[8].gridDepth = 144;
    levels[8].drawWidth = 32;
    levels[8].drawDepth = 32;
    levels[8].healths = gameDifficulty == GameDifficulty.REGULAR ? 4 : 8;
    levels[8].freezes = gameDifficulty == GameDifficulty.REGULAR ? 0 : 1;
    levels[8].freezeTime = 15;
    levels[8].healthsValue = 25;
    levels[8].emptyBlocks = 0;
    levels[8].heavingGround = false;
    levels[8].flatGround = false;
    levels[8].stickToGround = false;

    // Lighting for the eclipse sky.
    levels[8].lightingRegular = false;
    levels[8].lightingAmbient = true;
    levels[8].lightingPointed = true;
    levels[8].lightingDirectional = true;
    levels[8].lightingSpot = true;
    levels[8].ambientR = 100;
    levels[8].ambientG = 105;
    levels[8].ambientB = 125;
    levels[8].pointR = 210;
    levels[8].pointG = 95;
    levels[8].pointB = 65;
    levels[8].directionalR = 85;
    levels[8].directionalG = 105;
    levels[8].directionalB = 175;
    levels[8].minUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? 0.05f : 0.03f;
    levels[8].maxUapSpeed = gameDifficulty == GameDifficulty.REGULAR ? 0.08f : 0.06f;
    levels[8].bulletSpeed = 300;
    levels[8].bulletDamage = 75;
    levels[8].bulletDamageVariation = 20;
    levels[8].minUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 300 : 200;
    levels[8].maxUapBulletSpeed = gameDifficulty == GameDifficulty.REGULAR ? 400 : 350;
    levels[8].minTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 1.0f : 0.6f;

    levels[8].maxTractorBeamPower = gameDifficulty == GameDifficulty.REGULAR ? 1.45f : 1.0f;
    levels[8].uapBulletDamage = gameDifficulty == GameDifficulty.REGULAR ? 12 : 11;

    levels[8].uapDecisionCounterMin = gameDifficulty == GameDifficulty.REGULAR ? 6 : 7;
    levels[8].uapDecisionCounterMax = gameDifficulty == GameDifficulty.REGULAR ? 8 : 9;

    levels[8].uapOneInWhatChanceOfDecidingToFire = gameDifficulty == GameDifficulty.REGULAR ? 2 : 3;
    levels[8].uapOneInWhatChanceOfMissingShot = gameDifficulty == GameDifficulty.REGULAR ? 3 : 2;
    levels[8].uapAlarmBoxBack = -500;
    levels[8].uapAlarmBoxLeft = -600;
    levels[8].uapAlarmBoxRight = 600;
    levels[8].uapAlarmBoxFront = 1200;
    levels[8].uapAlarmBoxTop = -200;
    levels[8].uapAlarmBoxBottom = 200;
    levels[8].bgColor = 0xFF000000;
    levels[8].water = false;
    levels[8].waterWaveAmplitude = 1.5f;
    levels[8].waterWaveSpeed = 2;
    levels[8].waterLevel = 220.0f;

    levels[8].drawBg = false;
    levels[8].backgroundImage = "";
    levels[8].songFile = "level8.mp3";
    levels[8].altWeaponTempIncreasePerShot = 9;
    levels[8].oneInWhatChanceOfMisfiringRapidBullet = 3;

    levels[8].bossSpeed = 0.080f;
    levels[8].bossBulletSpeed = 120;
    levels[8].bossBulletDamage = 10;
    levels[8].bossMissileDamage = 12;
    levels[8].bossHealthLossPerHit = 12;
    levels[8].bossHealth = 300;
    levels[8].bossDecisionCounterMin = 2;
    levels[8].bossDecisionCounterMax = 7;
    levels[8].bossOneInWhatChanceOfDecidingToFire = 6;
    levels[8].bossOneInWhatChanceOfMissingShot = 3;
    levels[8].bossOneInWhatChanceOfSpecialAttack = 5;
  }

  public boolean isPandemoniumLevel() {
    // This is true only on level 8 outside a wave attack.
    if (waveAttack == false && level == 8) {
      return true;
    } else {
      return false;
    }
  }

  public void createLevel8EclipseSky() {
    // Pre-renders the eclipse backdrop for level 8.
    int skyW = 960;
    int skyH = 540;
    level8EclipseSky = createImage(skyW, skyH, RGB);
    level8EclipseSky.loadPixels();

    for (int y = 0; y < skyH; y++) {
      for (int x = 0; x < skyW; x++) {
        float u = x / (float) (skyW - 1);
        float v = y / (float) (skyH - 1);
        float horizon = pow(constrain(v / 0.78f, 0, 1), 1.5f);
        int c = lerpColor(0xFF080E1D, 0xFF867876, horizon);

        float moonX = 0.39f;
        float moonY = 0.275f;
        // Scaling by skyW / skyH (960 / 540, about 1.78) makes distance isotropic in pixels, so
        // the moon and glow come out round, not stretched.
        float dx = (u - moonX) * skyW / skyH;
        float dy = v - moonY;
        float dist = sqrt(dx * dx + dy * dy);
        float moonR = 0.155f;
        float rimAngle = atan2(dy, dx);
        float rimWobble = 1 + 0.10f * sin(rimAngle * 3 + 0.5f) + 0.05f * sin(rimAngle * 7);
        // Inside the moon the max() clamps the distance to 0, so the glow is 1. Outside it decays
        // with a rim-wobbled length, which makes the corona uneven.
        float glow = exp(-max(0, dist - moonR) / (0.042f * rimWobble));
        float broadGlow = exp(-max(0, dist - moonR) / 0.12f) * 0.13f;
        glow = constrain(glow * 0.58f + broadGlow, 0, 0.85f);
        c = lerpColor(c, 0xFFB08060, glow);

        // This peaks only where dist equals moonR and gives a bright ring about 0.0025 units
        // thick.
        float chromatic = exp(-abs(dist - moonR) / 0.0025f);
        // The flare sits up and to the right of the moon centre; negative dy is toward the top of
        // the image.
        float flare = exp(-sq((dx - moonR * 0.72f) / 0.015f) - sq((dy + moonR * 0.69f) / 0.018f));
        c = lerpColor(c, 0xFFF5D8AC, constrain(chromatic * 0.82f + flare * 0.60f, 0, 1));

        // This is 1 inside moonR - 0.0015 and 0 outside moonR. It is applied after the glow and
        // ring, so the dark disc covers their inner part. Moving it earlier would let glow show
        // through the moon.
        float eclipseMask = constrain((moonR - dist) / 0.0015f, 0, 1);
        c = lerpColor(c, 0xFF090E19, eclipseMask);

        float horizonGlow = exp(-sq((v - 0.66f) / 0.15f)) * 0.16f;
        c = lerpColor(c, 0xFFB4A08C, horizonGlow);
        level8EclipseSky.pixels[y * skyW + x] = c;
      }
    }
    level8EclipseSky.updatePixels();
  }

  public void drawLevel8Atmosphere() {
    // The sky is built once on first use and reused on every later frame.
    if (level8EclipseSky == null) {
      createLevel8EclipseSky();
    }

    pushStyle();
    cam.beginHUD();
    noLights();
    noStroke();
    noTint();
    imageMode(CORNER);
    // Taking the larger ratio makes the sky cover the whole screen and crop the overflow, centred.
    // For example, at 1280x1024 the scale is about 1.896. That gives an image about 1820 wide
    // drawn at x of about -270.
    float skyScale = max(width / 960.0f, height / 540.0f);
    // 960 and 540 must match skyW and skyH in createLevel8EclipseSky.
    image(level8EclipseSky, (width - 960 * skyScale) * 0.5f, (height - 540 * skyScale) * 0.5f, 960 * skyScale, 540 * skyScale);
    for (int i = 0; i < 3; i++) {
      float drift = sin(duskTime * 0.018f + i * 2) * 0.035f;
      drawLateCloud(0.19f + i * 0.34f + drift, 0.62f + i * 0.027f, 0.85f, 0.10f, 810 + i, 0xFF3E4354, 32);
    }
    cam.endHUD();
    popStyle();
  }

  public void createLevel8BasaltTexture() {
    int tw = 512;
    int th = 640;
    level8BasaltTexture = createImage(tw, th, RGB);
    level8BasaltTexture.loadPixels();

    for (int y = 0; y < th; y++) {
      for (int x = 0; x < tw; x++) {
        // u reaches exactly TWO_PI at x = tw - 1, so the last column repeats column 0. This makes
        // the texture wrap seamlessly around the columns.
        float u = TWO_PI * x / (float) (tw - 1);
        // Taking the modulo by tw - 1 makes grain at column 511 and row 511 equal to grain at 0,
        // matching the trig wrap. Rows from tw onward use y directly, so their hash never collides
        // with the top section.
        float grain = duskHash(x % (tw - 1), y < tw ? y % (tw - 1) : y);
        int c;

        // Rows 0..511 form the top face of the texture, and rows 512..639 form a 128-row front
        // band.
        if (y < tw) {
          float v = TWO_PI * y / (float) (tw - 1);
          float columns = sin(u * 3.0f + sin(v * 2.0f)) + 0.40f * sin(v * 7.0f - u * 2.0f);
          float coffinBand = 0.5f + 0.5f * sin(u * 2.0f - v + columns);
          float facets = sin(u * 41.0f + sin(v * 29.0f)) * sin(v * 37.0f + cos(u * 23.0f));
          c = lerpColor(0xFF505360, 0xFF7C7C84, constrain(coffinBand * 0.50f + grain * 0.12f + facets * 0.035f, 0, 1));

          float fault = abs(sin(u * 4.0f + v * 3.0f + columns * 1.4f));
          float secondFault = abs(sin(v * 5.0f - u * 2.0f + 0.8f * sin(u * 5.0f + v)));
          // A pixel counts as a crack when it is near a zero of either fault wave. The +0.025
          // makes the second fault set thinner.
          float crack = min(fault, secondFault + 0.025f);
          // Below 0.045 the crack is darkened or tinted toward ember. Between 0.045 and 0.09 it
          // gets a pale edge whose weight falls from 0.09 to 0.
          if (crack < 0.045f) {
            float emberBias = constrain((sin(u * 3.0f - v * 2.0f) - 0.35f) * 1.6f, 0, 1);
            c = lerpColor(c, lerpColor(0xFF383B46, 0xFFA07F64, emberBias), 0.45f);
          } else if (crack < 0.09f) {
            c = lerpColor(c, 0xFFA29C94, (0.09f - crack) * 2.0f);
          }
        } else {
          // front runs from 0 at row 512 to 1 at row 639, so the denominator is 127.
          float front = (y - tw) / (float) (th - tw - 1);
          float ledge = sin(front * 43.0f + 0.75f * sin(u * 3.0f) + 0.20f * sin(u * 11.0f));
          c = lerpColor(0xFF30313C, 0xFF776158, 0.25f + 0.35f * ledge + grain * 0.22f);
          if (abs(ledge) < 0.10f) {
            c = lerpColor(c, 0xFFAD8D71, 0.28f);
          }
          // The first 4.5% of the front band gets a fading highlight where it meets the top face.
          if (front < 0.045f) {
            c = lerpColor(c, 0xFFABA399, (1.0f - front / 0.045f) * 0.55f);
          }
          // The front band darkens steadily toward its bottom edge, by up to 25%.
          c = lerpColor(c, 0xFF252631, front * 0.25f);
        }

        level8BasaltTexture.pixels[y * tw + x] = c;
      }
    }
    level8BasaltTexture.updatePixels();
  }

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
    titleScreenMenuItems[MAIN_MENU_ID_PLAY].text = "PLAY";
    titleScreenMenuItems[MAIN_MENU_ID_WAVEATTACK].text = "WAVE ATTACK";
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
    rapidBullets.clear();
    altWeaponTemperature = rapidBulletCooldownTimer = 0;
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
      titleScreenMenuItems[MAIN_MENU_ID_PLAY].text = "PLAY";
      titleScreenMenuItems[MAIN_MENU_ID_WAVEATTACK].text = "BACK TO WAVE ATTACK";
    } else {
      titleScreenMenuItems[MAIN_MENU_ID_PLAY].text = "BACK TO GAME";
      titleScreenMenuItems[MAIN_MENU_ID_WAVEATTACK].text = "WAVE ATTACK";
    }
    updateCurrentLevelSettingsItem();
    // The boss preview applies only to level 14. Any other level cancels it.
    if (bossPreviewActive && level != BOSS_PREVIEW_WAVE) {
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
      reverseRain = new ReverseRaindrop[raindropCount];
      for(int i = 0; i < raindropCount; i++) {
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
      UAPs[i] = new UAP(new PVector(randomBetween(0f, 1000f) - 500f, -1000, randomBetween(0f, 1000f) - 500f), bulletHitListener, !bossPreviewActive);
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
    if(loadingAnimal > maxLoadingAnimal) {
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
      while (!textRasters.isEmpty() && textRasterBytes + raster.bytes > MAX_TEXT_RASTER_BYTES) {
        String oldest = textRasters.keySet().iterator().next();
        textRasterBytes -= textRasters.remove(oldest).bytes;
      }
      // A raster bigger than the whole budget is still returned but never cached. By this point
      // the loop has already emptied the cache.
      if (raster.bytes <= MAX_TEXT_RASTER_BYTES) {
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
      // Turned before it is moved: a shape's transforms apply in world space, in call order.
      segment.rotate(a, 0, 0, 1);
      segment.translate(cos(a) * 80f, sin(a) * 80f, 0f);
      segment.setTexture(mothershipArmorTexture);
      segment.setStroke(false);
      mothershipRing.addChild(segment);
    }
  }

	public void drawMothershipHybrid(WaveMothership ship) {
		prepareMothershipAppearance();
		float open = ship.visualOpenness;
		float spin = ship.rotY;
		// Enraged overrides the variant colour. The signal colour favours exposed, then phase 2,
		// then the accent.
		int accent = ship.enraged() ? color(255, 90, 45)
				: ship.variant == 0 ? color(70, 240, 195)
				: ship.variant == 1 ? color(255, 175, 70) : color(135, 160, 255);
		int signal = ship.exposed() ? color(90, 255, 225) : ship.phase == 2 ? color(255, 75, 35) : accent;

		// Hull
		pushMatrix();
		rotateY(spin * 0.35f);
		// open blends from closed (0) to fully open (1). At 0.5 the hull is 3.45 wide and 1.1
		// tall. Values outside 0..1 extrapolate.
		scale(lerp(3.9f, 3.0f, open), lerp(0.95f, 1.25f, open), lerp(3.9f, 3.0f, open));
		shape(mothershipHull, 0, 0);
		popMatrix();

		// Dome
		pushMatrix();
		translate(0, -48, 0);
		rotateY(-spin * 0.5f);
		scale(2.7f, 1.65f, 2.7f);
		shape(mothershipDome, 0, 0);
		popMatrix();

		// Outer ring
		pushMatrix();
		rotateY(-spin * 0.55f);
		rotateX(HALF_PI + lerp(0.1f, 0.32f, open));
		float ringScale = lerp(3.05f, 3.45f, open);
		scale(ringScale, ringScale, 1.7f);
		shape(mothershipRing, 0, 0);
		popMatrix();

		// Inner ring
		pushMatrix();
		translate(0, -24, 0);
		rotateY(spin * 0.4f);
		rotateX(HALF_PI - 0.25f);
		scale(2.2f, 2.2f, 1.15f);
		shape(mothershipRing, 0, 0);
		popMatrix();

		noStroke();

		// Weapon pods, shaped by the ship's variant
		int podCount = ship.variant == 1 ? 6 : 4;
		for (int i = 0; i < podCount; i++) {
			pushMatrix();
			// Pods are evenly spaced: 90° apart for four, 60° for six.
			rotateY(TWO_PI * i / podCount + spin * 0.12f);
			translate(215, 0, 0);
			fill(48, 65, 79);
			box(115, 24, 28);
			translate(48, 0, 0);
			fill(65, 83, 97);
			box(48, 42, ship.variant == 2 ? 100 : 60);
			if (ship.variant == 1) {
				for (int side = -1; side <= 1; side += 2) {
					pushMatrix();
					translate(35, 0, side * 18);
					fill(32, 43, 52);
					box(55, 15, 15);
					translate(29, 0, 0);
					fill(signal);
					emissive(signal);
					box(3, 9, 9);
					// Emissive is reset after every glowing part so later fills do not glow.
					emissive(0);
					popMatrix();
				}
			} else if (ship.variant == 2) {
				translate(25, 0, 0);
				fill(9, 16, 29);
				box(3, 29, 76);
				translate(2, 15, 0);
				fill(accent);
				emissive(accent);
				box(4, 4, 80);
				emissive(0);
			} else {
				rotateZ(lerp(0.25f, 0.9f, open));
				translate(14, 26, 0);
				fill(50, 72, 78);
				box(20, 68, 22);
				translate(0, 36, 0);
				fill(signal);
				emissive(signal);
				box(18, 5, 20);
				emissive(0);
			}
			popMatrix();
		}

		// Underside vents
		for (int i = 0; i < 8; i++) {
			pushMatrix();
			rotateY(TWO_PI * i / 8.0f + spin * 0.2f);
			translate(lerp(75, 115, open), 48, 0);
			rotateZ(lerp(-0.15f, -0.65f, open));
			fill(50, 66, 77);
			box(46, 20, 38);
			translate(0, 11, 0);
			fill(signal);
			emissive(signal);
			box(30, 3, 9);
			emissive(0);
			popMatrix();
		}

		// Reactor
		pushMatrix();
		translate(0, lerp(55, 80, open), 0);
		rotateY(-spin);
		scale(2.25f, lerp(1.25f, 2.0f, open), 2.25f);
		fill(signal);
		emissive(signal);
		shape(mothershipReactor, 0, 0);
		emissive(0);
		popMatrix();
	}

	public void mouseMoved() {
		if (attractInput()) {
			return;
		}
		if (currentScreen != GameScreen.GAME) {
			return;
		}
		if (!tutorialCanLook()) {
			return;
		}

		int tmpMouseY;
		if (invertTilt) {
			// Mirrors the tilt: with height 600, mouseY 100 becomes 500.
			tmpMouseY = height - mouseY;
		} else {
			tmpMouseY = mouseY;
		}

		centerX = width / 2.0f + (mouseX - width / 2.0f);
		centerY = height / 2.0f + (tmpMouseY - height / 2.0f);
		camera(width / 2.0f, height / 2.0f, (height / 2.0f) / tan(PI / 6.0f), centerX, centerY, 0, 0, 1, 0);

		// Report the look angles relative to the eye position
		float eyeDistance = (height / 2.0f) / tan(PI / 6.0f);
		tutorialLookedAt(atan((centerX - width / 2.0f) / eyeDistance), atan((centerY - height / 2.0f) / eyeDistance));
	}

	public void mouseClicked() {
		// A press that only ended attract mode does not count as a click
		if (attractSuppressClick) {
			attractSuppressClick = false;
			return;
		}
		if (attractInput()) {
			return;
		}
		// An open dialog takes the click before any screen handler.
		if (dialogText != "") {
			dialogHandler();
			return;
		}

		switch (currentScreen) {
			case TITLE:
				titleScreenMenuHandler();
				break;
			case LEVELSTATS:
				// Only advance once the stats have been shown for more than three seconds
				if (System.currentTimeMillis() / 1000 > levelStatsDisplayTime + 3) {
					// Only the campaign ends after its last level. Wave attack always loads
					// another level.
					if (!waveAttack && level == levels.length - 1) {
						firstLoop = true;
						showCongratulationsAndThanksScreen();
						break;
					}
					loadNextLevel();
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
			case ACHIEVEMENTS:
				achievementsMenuHandler();
				break;
			case ATTRIBUTIONS:
				backToTitleScreen();
				break;
			case VICTORY:
				epilogueClick();
				break;
			case LANGUAGE:
				languageMenuHandler();
				break;
			default:
				break;
		}
	}

	public void mousePressed() {
		// A press that advances the tutorial neither ends attract mode nor fires.
		if (continueTutorial()) {
			return;
		}

		// This is cleared on every press and set only when the press ended attract mode, so only
		// the click that follows that press is swallowed.
		attractSuppressClick = false;
		if (attractInput()) {
			attractSuppressClick = true;
			return;
		}

		if (currentScreen != GameScreen.GAME) {
			return;
		}
		if (currentScreen == GameScreen.STARTUP) {
			return;
		}

		if (mouseButton == LEFT) {
			firePressed = true;
		} else if (mouseButton == RIGHT) {
			fire2Pressed = true;
		}
	}

	public void mouseReleased() {
		// Any release counts as activity. The fire flags are cleared on every screen so a held
		// button cannot stay stuck.
		attractIdleSince = millis();

		if (mouseButton == LEFT) {
			firePressed = false;
		} else if (mouseButton == RIGHT) {
			fire2Pressed = false;
		}
	}

	public void mouseDragged() {
		// Looking continues while a button is held.
		mouseMoved();
	}

	public void mouseWheel(MouseEvent event) {
		// The wheel only ends attract mode. It has no effect in play.
		attractInput();
	}

	// The world moves around the hero: every object is shifted opposite to the hero's step
	public void move(PVector movement) {
		if (!paused && tutorialCanMove()) {
			// The cast truncates toward zero, so 0.9 gives no step and -1.7 gives a step of -1.
			int xChange = (int) movement.x;
			int zChange = (int) movement.z;
			vxTarget = movement.x;
			vzTarget = movement.z;
			int cubeSize = lvl.cubeSize;

			if (invertMovementX) {
				xChange = -xChange;
			}
			if (invertMovementZ) {
				zChange = -zChange;
			}

			// The bounds check runs before any state changes, so a refused step leaves the hero,
			// the world and the tutorial untouched. Note the argument order: z comes first, then
			// x.
			if (!locationInBounds(locZ - zChange, locX - xChange)) {
				return;
			}

			// The tutorial receives the hero's own step, which is opposite to the world shift.
			tutorialMoved(-xChange, -zChange);

			locX -= xChange;
			locZ -= zChange;
			// Corrected positions are offsets by the grid size and must be refreshed after every
			// change to locX or locZ.
			locXcorrected = locX - lvl.gridWidth;
			locZcorrected = locZ - lvl.gridDepth;

			for (int i = 0; i < UAPs.length; i++) {
				UAPs[i].loc.x += xChange * cubeSize;
				UAPs[i].loc.z += zChange * cubeSize;
			}
			for (Bullet b : bullets) {
				b.loc.x += xChange * cubeSize;
				b.loc.z += zChange * cubeSize;
			}
			for (uapBullet b : uapBullets) {
				b.loc.x += xChange * cubeSize;
				b.loc.z += zChange * cubeSize;
			}
			for (Airplane a : airplanes) {
				a.loc.x += xChange * cubeSize;
				a.loc.z += zChange * cubeSize;
			}
			// The array is only walked when the level has skyhorses. Pigs below follow the same
			// rule.
			if (lvl.skyhorses > 0) {
				for (Skyhorse s : skyhorses) {
					s.loc.x += xChange * cubeSize;
					s.loc.z += zChange * cubeSize;
				}
			}
			if (lvl.pigs > 0) {
				for (Pig p : pigs) {
					p.move(xChange * cubeSize, zChange * cubeSize);
				}
			}
		}
	}

	public void moveForward() {
		if (!paused && tutorialCanMove()) {
			tutorialMoved(0, -1);
			// The velocity target's sign is opposite to the hero's step. Unlike move, these single
			// steps neither invert nor check bounds.
			vzTarget = -1;
			if (vz != vzTarget) {
				vzMoving = true;
				vzStabilizing = false;
			}
			int cubeSize = lvl.cubeSize;

			locZ--;
			locZcorrected = locZ - lvl.gridDepth;

			for (int i = 0; i < UAPs.length; i++) {
				UAPs[i].loc.z += cubeSize;
			}
			for (Bullet b : bullets) {
				b.loc.z += cubeSize;
			}
			for (uapBullet b : uapBullets) {
				b.loc.z += cubeSize;
			}
			for (Airplane a : airplanes) {
				a.loc.z += cubeSize;
			}
			if (lvl.skyhorses > 0) {
				for (Skyhorse s : skyhorses) {
					s.loc.z += cubeSize;
				}
			}
			if (lvl.pigs > 0) {
				for (Pig p : pigs) {
					p.moveForward(cubeSize);
				}
			}
		}
	}

	public void moveBackward() {
		if (!paused && tutorialCanMove()) {
			tutorialMoved(0, 1);
			vzTarget = 1;
			if (vz != vzTarget) {
				vzMoving = true;
				vzStabilizing = false;
			}
			int cubeSize = lvl.cubeSize;

			locZ++;
			locZcorrected = locZ - lvl.gridDepth;

			for (int i = 0; i < UAPs.length; i++) {
				UAPs[i].loc.z -= cubeSize;
			}
			for (Bullet b : bullets) {
				b.loc.z -= cubeSize;
			}
			for (uapBullet b : uapBullets) {
				b.loc.z -= cubeSize;
			}
			for (Airplane a : airplanes) {
				a.loc.z -= cubeSize;
			}
			if (lvl.skyhorses > 0) {
				for (Skyhorse s : skyhorses) {
					s.loc.z -= cubeSize;
				}
			}
			if (lvl.pigs > 0) {
				for (Pig p : pigs) {
					p.moveBackward(cubeSize);
				}
			}
		}
	}

	public void moveLeft() {
		if (!paused && tutorialCanMove()) {
			tutorialMoved(-1, 0);
			vxTarget = 1;
			if (vx != vxTarget) {
				vxMoving = true;
				vxStabilizing = false;
			}
			int cubeSize = lvl.cubeSize;

			locX--;
			locXcorrected = locX - lvl.gridWidth;

			for (int i = 0; i < UAPs.length; i++) {
				UAPs[i].loc.x += cubeSize;
			}
			for (Bullet b : bullets) {
				b.loc.x += cubeSize;
			}
			for (uapBullet b : uapBullets) {
				b.loc.x += cubeSize;
			}
			for (Airplane a : airplanes) {
				a.loc.x += cubeSize;
			}
			if (lvl.skyhorses > 0) {
				for (Skyhorse s : skyhorses) {
					s.loc.x += cubeSize;
				}
			}
			if (lvl.pigs > 0) {
				for (Pig p : pigs) {
					p.moveLeft(cubeSize);
				}
			}
		}
	}

	public void moveRight() {
		if (!paused && tutorialCanMove()) {
			tutorialMoved(1, 0);
			vxTarget = -1;
			if (vx != vxTarget) {
				vxMoving = true;
				vxStabilizing = false;
			}
			int cubeSize = lvl.cubeSize;

			locX++;
			locXcorrected = locX - lvl.gridWidth;

			for (int i = 0; i < UAPs.length; i++) {
				UAPs[i].loc.x -= cubeSize;
			}
			for (Bullet b : bullets) {
				b.loc.x -= cubeSize;
			}
			for (uapBullet b : uapBullets) {
				b.loc.x -= cubeSize;
			}
			for (Airplane a : airplanes) {
				a.loc.x -= cubeSize;
			}
			if (lvl.skyhorses > 0) {
				for (Skyhorse s : skyhorses) {
					s.loc.x -= cubeSize;
				}
			}
			if (lvl.pigs > 0) {
				for (Pig p : pigs) {
					p.moveRight(cubeSize);
				}
			}
		}
	}

	// Monotonic clock in milliseconds
	public long statisticsClockMillis() {
		// The value is meaningful only as a difference, so it is used for durations and never as a
		// date.
		return System.nanoTime() / 1000000L;
	}

	public JSONObject statisticsMode(boolean wave) {
		String key = wave ? "waveAttack" : "campaign";
		// Entries are created on first read, so queries also add empty objects. Layout: mode, then
		// level id, then timePlayedMillis and animalsSaved.
		if (!playerStatistics.hasKey(key)) {
			playerStatistics.setJSONObject(key, new JSONObject());
		}
		return playerStatistics.getJSONObject(key);
	}

	public JSONObject statisticsForLevel(boolean wave, int levelId) {
		JSONObject mode = statisticsMode(wave);
		String key = String.valueOf(levelId);
		if (!mode.hasKey(key)) {
			mode.setJSONObject(key, new JSONObject());
		}
		return mode.getJSONObject(key);
	}

	public long levelPlayTimeMillis(boolean wave, int levelId) {
		return statisticsForLevel(wave, levelId).getLong("timePlayedMillis", 0L);
	}

	public long levelAnimalsSaved(boolean wave, int levelId) {
		return statisticsForLevel(wave, levelId).getLong("animalsSaved", 0L);
	}

	// Sums one field over all levels of a mode
	public long statisticsTotal(boolean wave, String field) {
		JSONObject mode = statisticsMode(wave);
		long total = 0L;
		// Every key of a mode must hold an object. A level missing the field adds 0.
		for (Object key : mode.keys()) {
			total += mode.getJSONObject((String) key).getLong(field, 0L);
		}
		return total;
	}

	public long totalPlayTimeMillis(boolean wave) {
		return statisticsTotal(wave, "timePlayedMillis");
	}

	public long totalAnimalsSaved(boolean wave) {
		return statisticsTotal(wave, "animalsSaved");
	}

	public long totalPlayTimeMillis() {
		return totalPlayTimeMillis(false) + totalPlayTimeMillis(true);
	}

	public long totalAnimalsSaved() {
		return totalAnimalsSaved(false) + totalAnimalsSaved(true);
	}

	public void beginStatisticsAttempt() {
		// Attract mode and previews are not recorded
		statisticsAttempt = !attractActive && !epiloguePreviewPending && !bossPreviewActive;
		statisticsWave = waveAttack;
		statisticsLevel = level;
		// Starting not running keeps time from before this attempt out of it. Wave and level are
		// captured so time stays with the level the attempt began on.
		statisticsRunning = false;
		statisticsLastTick = statisticsClockMillis();
	}

	public void updatePlayerStatistics() {
		long now = statisticsClockMillis();
		boolean running = statisticsAttempt && !attractActive && currentScreen == GameScreen.GAME && !paused
				&& !tutorialReading() && !levelPassed && !levelFailed && !firstLoop;

		// Only count time between two ticks that were both running
		if (statisticsRunning && running) {
			long elapsed = Math.max(0L, now - statisticsLastTick);
			if (elapsed > 0L) {
				JSONObject levelStats = statisticsForLevel(statisticsWave, statisticsLevel);
				levelStats.setLong("timePlayedMillis", levelStats.getLong("timePlayedMillis", 0L) + elapsed);
				statisticsDirty = true;
			}
		}

		boolean stopped = statisticsRunning && !running;
		statisticsRunning = running;
		statisticsLastTick = now;

		// Save when play stops, otherwise at most every ten seconds
		if (stopped || now - statisticsLastSave >= 10000L) {
			savePlayerStatistics();
		}
	}

	public void finishStatisticsAttempt(boolean success) {
		if (!statisticsAttempt) {
			return;
		}
		// Credit the time played up to now before the attempt closes. Animals count only for a
		// successful attempt.
		updatePlayerStatistics();
		if (success && !attractActive) {
			JSONObject levelStats = statisticsForLevel(statisticsWave, statisticsLevel);
			levelStats.setLong("animalsSaved", levelStats.getLong("animalsSaved", 0L) + animalCount());
			statisticsDirty = true;
		}
		statisticsRunning = false;
		statisticsAttempt = false;
		savePlayerStatistics();
	}

	public void savePlayerStatistics() {
		// Without loaded prefs the statistics stay dirty and are saved on a later call.
		// statisticsLastSave moves only when a save happens.
		if (statisticsDirty && prefs != null) {
			prefs.setJSONObject("playerStatistics", playerStatistics);
			saveSettings(prefs);
			statisticsDirty = false;
			statisticsLastSave = statisticsClockMillis();
		}
	}

	@Override
	public void dispose() {
		// Flush time and statistics before the sketch is torn down.
		updatePlayerStatistics();
		savePlayerStatistics();
		super.dispose();
	}

	public boolean freezeGameplayRunning() {
		return currentScreen == GameScreen.GAME && !firstLoop && !paused && !tutorialReading() && !levelPassed
				&& !levelFailed;
	}

	public void updateFreezeTimer() {
		int now = millis();

		// Keep the wave mothership's clock from jumping ahead while gameplay is halted
		if (waveMothership != null && !freezeGameplayRunning()) {
			// lastTick is moved forward instead of being left behind.
			waveMothership.lastTick = now;
		}

		boolean running = freezeGameplayRunning();
		if (uapsFrozen && freezeTimerRunning && running) {
			// The freeze only counts down while gameplay runs, so pauses and dialogs do not use it
			// up. With 5000 ms left, a 16 ms tick leaves 4984.
			freezeRemainingMillis = Math.max(0L, freezeRemainingMillis - max(0, now - freezeLastTick));
			if (freezeRemainingMillis == 0L) {
				powerUp_unFreezeUAPs();
			}
		}
		freezeLastTick = now;
		// Gameplay must have been running on the previous tick before time is subtracted. The
		// first tick after a halt only resets freezeLastTick.
		freezeTimerRunning = uapsFrozen && running;
	}

	public void resetFreezeTimer() {
		// The flags are cleared directly here, without powerUp_unFreezeUAPs.
		uapsFrozen = false;
		freezeRemainingMillis = 0L;
		freezeLastTick = millis();
		freezeTimerRunning = false;
	}

    public void powerupsMenuHandler() {
        int selectedIndex = -1;
        for (menuItem mi : powerupsMenuItems) {
            if (mi.mouseOver(mouseX, mouseY))
                selectedIndex = mi.index;
        }
        // Only item 20 acts. Leaving clears the message, so the next visit shows "None".
        switch (selectedIndex) {
            case -1 -> {
            }
            case 20 -> {
                resultMsg = "";
                backToTitleScreen();
            }
        }
    }

    public void powerUp_freezeUAPs() {
        playSound(sndFreezeUAPs);
        for (UAP u : UAPs)
            u.froze = true;
        if (waveMothership != null)
            waveMothership.interruptBeam();
        // A negative freezeTime counts as zero, and the 1000L keeps the product in long
        // arithmetic. For example, freezeTime 5 gives 5000 ms of freeze.
        freezeRemainingMillis = max(0, lvl.freezeTime) * 1000L;
        freezeLastTick = millis();
        freezeTimerRunning = freezeGameplayRunning();
        uapsFrozen = true;
        // A zero-length freeze is undone at once. This check comes last so the unfreeze runs
        // against the fully set-up freeze state.
        if (freezeRemainingMillis == 0L) {
            powerUp_unFreezeUAPs();
        }
    }

    public void powerUp_unFreezeUAPs() {
        for (UAP u : UAPs)
            u.froze = false;
        playSound(sndUnfreezeUAPs);
        resetFreezeTimer();
    }

    /**
     * Overwrites each UAP's values with fixed ones. Nothing here restores the previous values.
     */
    public void powerUp_slowUAPs() {
        for (UAP u : UAPs) {
            u.tractorBeamPower = 0.1f;
            u.speed = 0.01f;
            u.uapBulletSpeedZ = -0.1f;
            u.considerFiringDelay = 40;
        }
    }

    /**
     * There is no cap, so health can go well above its starting value of 100.
     */
    public void powerUp_healthBoost() {
        health += 250;
    }

    public void powerupsMenu() {
        cam.beginHUD();
        background(0);
        translate(width / 2, height / 2);
        textFont(gameFont);
        textSize(72);
        fill(255);
        uiText("Powerups", 0, height / 4 - 700);
        uiText(tr("Message: {0}",
                tr(resultMsg == "" ? "None" : resultMsg)), 0, height / 4 - 600);
        for (menuItem mi : powerupsMenuItems) {
            if (mi != null) {
                switch (mi.index) {
                    case 1:
                    case 2:
                    case 3:
                    default:
                        mi.display(g, false);
                        break;
                }
            }
        }
        drawStars(g);
        cam.endHUD();
    }

    /**
     * Array slots are item ids and must match the cases in settingsMenuHandler. Every slot 0 to 15
     * must be filled, because the handler calls mouseOver without a null check.
     */
    public void createSettingsMenuItems() {
        settingsMenuItems = new menuItem[16];
        // The y values here are replaced by the spacing loop below.
        settingsMenuItems[SETTINGS_MENU_ID_SOUNDTOGGLE] = new menuItem(0, height / 4 - 660, SETTINGS_MENU_ID_SOUNDTOGGLE, getSoundText(), settingsMenuTextSize);
        settingsMenuItems[SETTINGS_MENU_ID_MUSICTOGGLE] = new menuItem(0, height / 4 - 610, SETTINGS_MENU_ID_MUSICTOGGLE, getMusicText(), settingsMenuTextSize);
        settingsMenuItems[SETTINGS_MENU_ID_SOUNDVOLUME] = new menuItem(0, height / 4 - 560, SETTINGS_MENU_ID_SOUNDVOLUME, getSoundVolText(), settingsMenuTextSize);
        settingsMenuItems[SETTINGS_MENU_ID_MUSICVOLUME] = new menuItem(0, height / 4 - 510, SETTINGS_MENU_ID_MUSICVOLUME, getMusicVolText(), settingsMenuTextSize);
        settingsMenuItems[SETTINGS_MENU_ID_INVERTMOVEX] = new menuItem(0, height / 4 - 460, SETTINGS_MENU_ID_INVERTMOVEX, getInvertMovementXText(), settingsMenuTextSize);
        settingsMenuItems[SETTINGS_MENU_ID_INVERTMOVEZ] = new menuItem(0, height / 4 - 410, SETTINGS_MENU_ID_INVERTMOVEZ, getInvertMovementZText(), settingsMenuTextSize);
        settingsMenuItems[SETTINGS_MENU_ID_INVERTTILT] = new menuItem(0, height / 4 - 360, SETTINGS_MENU_ID_INVERTTILT, getInvertTiltText(), settingsMenuTextSize);
        settingsMenuItems[SETTINGS_MENU_ID_LOOKSENSITIVITY] = new menuItem(0, height / 4 - 310, SETTINGS_MENU_ID_LOOKSENSITIVITY, getLookSensitivityText(), settingsMenuTextSize);
        settingsMenuItems[SETTINGS_MENU_ID_GAMEFONTSIZE] = new menuItem(0, height / 4 - 260, SETTINGS_MENU_ID_GAMEFONTSIZE, getGameFontSizeText(), settingsMenuTextSize);
        settingsMenuItems[SETTINGS_MENU_ID_GAMEDIFFICULTY] = new menuItem(0, height / 4 - 210, SETTINGS_MENU_ID_GAMEDIFFICULTY, getGameDifficultyText(), settingsMenuTextSize);
        settingsMenuItems[SETTINGS_MENU_ID_CURRENTLEVEL] = new menuItem(0, height / 4 - 160, SETTINGS_MENU_ID_CURRENTLEVEL, getCurrentLevelText(), settingsMenuTextSize);
        settingsMenuItems[SETTINGS_MENU_ID_DISPLAYPREF] = new menuItem(0, height / 4 - 110, SETTINGS_MENU_ID_DISPLAYPREF, getDisplayPrefText(), settingsMenuTextSize);
        settingsMenuItems[SETTINGS_MENU_ID_RESOLUTION] = new menuItem(0, height / 4 - 60, SETTINGS_MENU_ID_RESOLUTION, getWindowedResolutionText(), settingsMenuTextSize);
        settingsMenuItems[SETTINGS_MENU_ID_SAVEANDBACK] = new menuItem(0, height / 4, SETTINGS_MENU_ID_SAVEANDBACK, "SAVE & GO BACK", settingsMenuTextSize);
        settingsMenuItems[SETTINGS_MENU_ID_NOTE] = new menuItem(0, height / 4 + 100, SETTINGS_MENU_ID_NOTE, "Display and resolution changes require a restart.", settingsMenuTextSize);
        settingsMenuItems[SETTINGS_MENU_ID_LANGUAGE] = new menuItem(0, 0, SETTINGS_MENU_ID_LANGUAGE, tr("Language") + " / Language: " + languageName(), settingsMenuTextSize);
        // On-screen order of the items, top to bottom; positions are recomputed below
        int[] order = {SETTINGS_MENU_ID_SOUNDTOGGLE, SETTINGS_MENU_ID_MUSICTOGGLE, SETTINGS_MENU_ID_SOUNDVOLUME,
                SETTINGS_MENU_ID_MUSICVOLUME, SETTINGS_MENU_ID_INVERTMOVEX, SETTINGS_MENU_ID_INVERTMOVEZ,
                SETTINGS_MENU_ID_INVERTTILT, SETTINGS_MENU_ID_LOOKSENSITIVITY, SETTINGS_MENU_ID_GAMEFONTSIZE,
                SETTINGS_MENU_ID_GAMEDIFFICULTY, SETTINGS_MENU_ID_CURRENTLEVEL, SETTINGS_MENU_ID_DISPLAYPREF,
                SETTINGS_MENU_ID_RESOLUTION, SETTINGS_MENU_ID_LANGUAGE, SETTINGS_MENU_ID_SAVEANDBACK, SETTINGS_MENU_ID_NOTE};
        float spacing = height * 0.049f;
        // This loop overwrites the y values given above with evenly spaced rows. For example,
        // height 1080 gives spacing 52.92, a first row at y -378 and a text size of 34 (0.65 x
        // 52.92, under the cap of 48).
        for (int i = 0; i < order.length; i++) {
            settingsMenuItems[order[i]].y = (int) (-height * 0.35f + i * spacing);
            settingsMenuItems[order[i]].textSize = (int) min(48.0f, spacing * 0.65f);
        }
        // The note is only a notice, so it is shown but cannot be selected.
        settingsMenuItems[SETTINGS_MENU_ID_NOTE].enabled = false;
    }

    /**
     * Needs createSettingsMenuItems to have run first.
     */
    public void updateCurrentLevelSettingsItem() {
        settingsMenuItems[SETTINGS_MENU_ID_CURRENTLEVEL].text = getCurrentLevelText();
    }

    /**
     * Needs displayCount of at least 1. With zero displays the string is empty and substring gets
     * a negative end index, which throws. Three displays give "1, 2, 3".
     */
    public String getDisplayPrefText() {
        String availableDisplays = "";
        for (int i = 0; i < displayCount; i++) {
            availableDisplays += (i + 1) + ", ";
        }
        availableDisplays = availableDisplays.substring(0, availableDisplays.length() - 2);// Remove last ", "
        return tr("Display: {0} · Available: {1}", preferredDisplay, availableDisplays);
    }

    public String getWindowedResolutionText() {
        // A width of 9999 stands for full screen
        return tr("Resolution: {0}", resolutionWidth == 9999 ? tr("Full screen") : resolutionWidth + " x " + resolutionHeight);
    }

    public String getSoundText() {
        return tr("Sound {0}", tr(soundOn ? "ON" : "OFF"));
    }

    public String getMusicText() {
        return tr("Music {0}", tr(musicOn ? "ON" : "OFF"));
    }

    public String getSoundVolText() {
        return tr("Sound volume {0}", soundVolume);
    }

    public String getMusicVolText() {
        return tr("Music volume {0}", musicVolume);
    }

    public String getInvertMovementXText() {
        return tr("Invert movement X {0}", tr(invertMovementX ? "ON" : "OFF"));
    }

    public String getInvertMovementZText() {
        return tr("Invert movement Z {0}", tr(invertMovementZ ? "ON" : "OFF"));
    }

    public String getInvertTiltText() {
        return tr("Invert tilt {0}", tr(invertTilt ? "ON" : "OFF"));
    }

    public String getLookSensitivityText() {
        return tr("Look sensitivity {0}", lookSensitivity);
    }

    public String getGameDifficultyText() {
        return waveAttack
                ? tr("Difficulty is fixed in Wave Attack")
                : tr("Game difficulty {0}", tr(gameDifficulty == GameDifficulty.EASY ? "Easy" : "Regular"));
    }

    public String getGameFontSizeText() {
        return tr("Game font size {0}", tr(gameFontSize == 24 ? "Small" : gameFontSize == 48 ? "Medium" : "Large"));
    }

    /**
     * The highest available entry is one past the highest passed, held at the last index once
     * everything is passed. For example, -1 (nothing passed) gives 0, and with 10 levels a highest
     * passed of 9 stays 9.
     */
    public String getCurrentLevelText() {
        return waveAttack
                ? tr("Wave {0} · Highest available: {1}", level, highestWavePassed + (highestWavePassed + 1 == waveAttackLevelCount ? 0 : 1))
                : tr("Level {0} · Highest available: {1}", level, highestLevelPassed + (highestLevelPassed + 1 == levels.length ? 0 : 1));
    }

    public void settingsMenu() {
        cam.beginHUD();
        background(0);
        translate(width / 2, height / 2);
        textFont(gameFont);
        // The title size scales with the window height up to a cap of 56. For example, height 720
        // gives 39.6.
        textSize(min(56.0f, height * 0.055f));
        textAlign(CENTER);
        uiText("Settings", 0, -height * 0.43f);
        for (menuItem mi : settingsMenuItems) {
            if (mi != null) {
                if (mi.mouseOver(mouseX, mouseY)) {
                    mi.display(g, true);
                } else {
                    mi.display(g, false);
                }
            }
        }
        drawStars(g);
        cam.endHUD();
    }

    public void settingsMenuHandler() {
        int selectedIndex = -1;
        for (menuItem mi : settingsMenuItems) {
            if (mi.mouseOver(mouseX, mouseY))
                selectedIndex = mi.index;
        }
        // -1 means no item is under the mouse. If items overlap, the last one hovered in array
        // order wins.
        switch (selectedIndex) {
            case -1 -> {
            }
            // Display numbers are 1-based and wrap back to 1 after displayCount.
            case SETTINGS_MENU_ID_DISPLAYPREF -> {
                preferredDisplay++;
                if (preferredDisplay > displayCount) {
                    preferredDisplay = 1;
                }
                prefs.setInt("preferredDisplay", preferredDisplay);
                settingsMenuItems[SETTINGS_MENU_ID_DISPLAYPREF].text = getDisplayPrefText();
            }
            case SETTINGS_MENU_ID_RESOLUTION -> {
                // Cycles through preset sizes, with 9999 standing for full screen. An unknown
                // stored width restarts the cycle at 1920 x 1080. The new size is only stored in
                // prefs, and nothing here resizes the window.
                switch (resolutionWidth) {
                    case 1024 -> {
                        resolutionWidth = 1280;
                        resolutionHeight = 720;
                    }
                    case 1280 -> {
                        resolutionWidth = 1366;
                        resolutionHeight = 768;
                    }
                    case 1366 -> {
                        resolutionWidth = 1920;
                        resolutionHeight = 1080;
                    }
                    case 1920 -> {
                        resolutionWidth = 2560;
                        resolutionHeight = 1440;
                    }
                    case 2560 -> {
                        resolutionWidth = 3840;
                        resolutionHeight = 2160;
                    }
                    case 3840 -> {
                        resolutionWidth = 9999;
                        resolutionHeight = 9999;
                    }
                    case 9999 -> {
                        resolutionWidth = 1024;
                        resolutionHeight = 768;
                    }
                    default -> {
                        resolutionWidth = 1920;
                        resolutionHeight = 1080;
                    }
                }
                prefs.setInt("resolutionWidth", resolutionWidth);
                prefs.setInt("resolutionHeight", resolutionHeight);
                settingsMenuItems[SETTINGS_MENU_ID_RESOLUTION].text = getWindowedResolutionText();
            }
            case SETTINGS_MENU_ID_SOUNDTOGGLE -> {
                soundOn = !soundOn;
                prefs.setBoolean("soundOn", soundOn);
                settingsMenuItems[SETTINGS_MENU_ID_SOUNDTOGGLE].text = getSoundText();
            }
            // Turning music off stops anything playing. Turning it on starts nothing here.
            case SETTINGS_MENU_ID_MUSICTOGGLE -> {
                musicOn = !musicOn;
                prefs.setBoolean("musicOn", musicOn);
                settingsMenuItems[SETTINGS_MENU_ID_MUSICTOGGLE].text = getMusicText();
                if (!musicOn) {
                    if (sndMenuAmbience != null)
                        sndMenuAmbience.stop();
                    if (currentSong != null)
                        currentSong.stop();
                }
            }
            // Rounding to two decimals removes drift from repeated 0.1f additions. The range check
            // uses the unrounded sum, and the value wraps to 0.1, never 0. For example, 1.0 steps
            // to 0.1.
            case SETTINGS_MENU_ID_SOUNDVOLUME -> {
                soundVolume += 0.1f;
                float roundedValue = Math.round(soundVolume * pow(10, 2)) / pow(10, 2);
                if (soundVolume > 1f) {
                    soundVolume = 0.1f;
                } else
                    soundVolume = roundedValue;
                prefs.setFloat("soundVolume", soundVolume);
                settingsMenuItems[SETTINGS_MENU_ID_SOUNDVOLUME].text = getSoundVolText();
            }
            case SETTINGS_MENU_ID_MUSICVOLUME -> {
                musicVolume += 0.1f;
                float roundedValue = Math.round(musicVolume * pow(10, 2)) / pow(10, 2);
                if (musicVolume > 1f) {
                    musicVolume = 0.1f;
                } else
                    musicVolume = roundedValue;
                prefs.setFloat("musicVolume", musicVolume);
                settingsMenuItems[SETTINGS_MENU_ID_MUSICVOLUME].text = getMusicVolText();
            }
            case SETTINGS_MENU_ID_INVERTMOVEX -> {
                invertMovementX = !invertMovementX;
                prefs.setBoolean("invertMovementX", invertMovementX);
                settingsMenuItems[SETTINGS_MENU_ID_INVERTMOVEX].text = getInvertMovementXText();
            }
            case SETTINGS_MENU_ID_INVERTMOVEZ -> {
                invertMovementZ = !invertMovementZ;
                prefs.setBoolean("invertMovementZ", invertMovementZ);
                settingsMenuItems[SETTINGS_MENU_ID_INVERTMOVEZ].text = getInvertMovementZText();
            }
            case SETTINGS_MENU_ID_INVERTTILT -> {
                invertTilt = !invertTilt;
                prefs.setBoolean("invertTilt", invertTilt);
                settingsMenuItems[SETTINGS_MENU_ID_INVERTTILT].text = getInvertTiltText();
            }
            // Same stepping as the volumes: steps of 0.05, wrapping back to 0.05 once the sum
            // passes 0.4.
            case SETTINGS_MENU_ID_LOOKSENSITIVITY -> {
                lookSensitivity += 0.05f;
                float roundedValue = Math.round(lookSensitivity * pow(10, 2)) / pow(10, 2);
                if (lookSensitivity > 0.4f) {
                    lookSensitivity = 0.05f;
                } else
                    lookSensitivity = roundedValue;
                prefs.setFloat("lookSensitivity", lookSensitivity);
                settingsMenuItems[SETTINGS_MENU_ID_LOOKSENSITIVITY].text = getLookSensitivityText();
            }
            // Only 24, 48 and 72 advance. Any other stored size is kept and saved again unchanged.
            case SETTINGS_MENU_ID_GAMEFONTSIZE -> {
                switch (gameFontSize) {
                    case 24 -> gameFontSize = 48;
                    case 48 -> gameFontSize = 72;
                    case 72 -> gameFontSize = 24;
                }
                prefs.setInt("gameFontSize", gameFontSize);
                settingsMenuItems[SETTINGS_MENU_ID_GAMEFONTSIZE].text = getGameFontSizeText();
            }
            // Difficulty is stored as 0 for EASY and 1 for REGULAR. getSettings reads any nonzero
            // value as REGULAR.
            case SETTINGS_MENU_ID_GAMEDIFFICULTY -> {
                if (!waveAttack) {
                    toggleCampaignDifficulty();
                    prefs.setInt("gameDifficulty", gameDifficulty == GameDifficulty.EASY ? 0 : 1);
                    settingsMenuItems[SETTINGS_MENU_ID_GAMEDIFFICULTY].text = getGameDifficultyText();
                }
            }
            // Steps the start level up to the highest available and then wraps to 0. The running
            // game is dropped because it no longer matches the selected level.
            case SETTINGS_MENU_ID_CURRENTLEVEL -> {
                if (waveAttack) {
                    if (level < highestWavePassed + (highestWavePassed + 1 == waveAttackLevels.length ? 0 : 1))
                        level++;
                    else
                        level = 0;
                } else {
                    if (level < highestLevelPassed + (highestLevelPassed + 1 == levels.length ? 0 : 1))
                        level++;
                    else
                        level = 0;
                }
                gameInProgress = false;
                paused = false;
                prefs.setInt("level", level);
                settingsMenuItems[SETTINGS_MENU_ID_CURRENTLEVEL].text = getCurrentLevelText();
            }
            // The other cases change prefs only in memory. This is the only place in the handler
            // that writes them to disk.
            case SETTINGS_MENU_ID_SAVEANDBACK -> {
                saveSettings(prefs);
                backToTitleScreen();
            }
            case SETTINGS_MENU_ID_LANGUAGE -> {
                showLanguagePicker();
            }
        }
    }

    /**
     * Creates the settings directory as a side effect, including when called only to load.
     */
    public String getSettingsPath() {
        String home = System.getProperty("user.home");
        String sep = System.getProperty("file.separator");
        String settingsDir = home + sep + ".n0rad";
        File dir = new File(settingsDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return settingsDir + sep + "settings.json";
    }

    public void saveSettings(JSONObject settings) {
        String path = getSettingsPath();
        saveJSONObject(settings, path);
    }

    /**
     * A missing file gives an empty object, so every getSettings default applies.
     */
    public JSONObject loadSettings() {
        String path = getSettingsPath();
        File f = new File(path);
        if (f.exists()) {
            return loadJSONObject(path);
        }
        return new JSONObject();
    }

    /**
     * Must run before any of the settings text getters. Until it runs, the Boolean fields are null
     * and unboxing them would throw. The defaults apply to keys missing from the file. A value of
     * -1 for highest passed means nothing is passed yet, so only entry 0 is available.
     */
    public void getSettings() {
        prefs = loadSettings();
        devMode = prefs.getBoolean("devMode", false);
        playerStatistics = prefs.hasKey("playerStatistics") ? prefs.getJSONObject("playerStatistics") : new JSONObject();
        soundOn = prefs.getBoolean("soundOn", true);
        musicOn = prefs.getBoolean("musicOn", false);
        soundVolume = prefs.getFloat("soundVolume", 1.0f);
        musicVolume = prefs.getFloat("musicVolume", 0.7f);
        invertMovementX = prefs.getBoolean("invertMovementX", true);
        invertMovementZ = prefs.getBoolean("invertMovementZ", true);
        invertTilt = prefs.getBoolean("invertTilt", false);
        lookSensitivity = prefs.getFloat("lookSensitivity", 0.1f);
        gameDifficulty = prefs.getInt("gameDifficulty", 0) == 0 ? GameDifficulty.EASY : GameDifficulty.REGULAR;
        gameFontSize = prefs.getInt("gameFontSize", 48);
        preferredDisplay = prefs.getInt("preferredDisplay", 1);
        resolutionWidth = prefs.getInt("resolutionWidth", 9999);
        resolutionHeight = prefs.getInt("resolutionHeight", 9999);
        highestLevelPassed = prefs.getInt("highestLevelPassed", -1);
        highestWavePassed = prefs.getInt("highestWavePassed", -1);
        level = prefs.getInt("level", 0);
    }

    /**
     * Writes straight to disk but leaves the in-memory fields unchanged. The reset values take
     * effect only when the settings are next read.
     */
    public void resetDisplaySettings() {
        prefs.setInt("gameFontSize", 48);
        prefs.setInt("preferredDisplay", 1);
        prefs.setInt("resolutionWidth", 1920);
        prefs.setInt("resolutionHeight", 1080);
        saveSettings(prefs);
    }

    public void loadShapes() {
        uap = createShape(SPHERE, 50);
        uap.setStroke(false);
        uap.setTexture(uapTexture);
        createRingCoreUap();
        createWhiteRingCoreUap();
        whiteUap = createShape(SPHERE, 55);
        whiteUap.setStroke(false);
        whiteUap.setTexture(whiteTex);
        // The fill alpha is 80 out of 255, which makes the explosion sphere partly see-through.
        float explosionAlpha = 80.0f;
        explosion = createShape(SPHERE, explosionSize);
        explosion.setStroke(false);
        explosion.setFill(color(255.0f, 128.0f, 0.0f, explosionAlpha));
        explosion.setTexture(explosionTex);
        uapBullet = createShape(SPHERE, 10);
        uapBullet.setStroke(false);
        uapBullet.setFill(color(255, 0, 0));
        buildQuadcopter();
        tunnel = createTunnel();
    }

    /**
     * Builds 24 boxes at 15 degree steps around a radius of 80 in the XY plane, each turned by its
     * own angle, with a radius 25 sphere as the core. For example, i = 6 gives an angle of 90
     * degrees and a position of (0, 80).
     */
    public void createRingCoreUap() {
        uap2 = createShape(GROUP);
        ring = createShape(GROUP);
        int segments = 24;
        float radius = 80;
        for (int i = 0; i < segments; i++) {
            float angle = TWO_PI * i / segments;
            PShape seg = createShape(BOX, 15, 8, 30);
            // Turned before it is moved: a shape's transforms apply in world space, in call order.
            seg.rotate(angle, 0, 0, 1);
            seg.translate(cos(angle) * radius, sin(angle) * radius, 0);
            seg.setTexture(ringTex);
            seg.setStroke(false);
            ring.addChild(seg);
        }
        uap2.addChild(ring);
        core = createShape(SPHERE, 25);
        core.setTexture(coreTex);
        core.setStroke(false);
        uap2.addChild(core);
    }




    /**
     * whiteTex must be loaded before this runs, because the texture is assigned when the shapes
     * are built. The ring is added to the group before the core.
     */
    public void createWhiteRingCoreUap() {

        // Construct UAP
        whiteUap2 = createShape(GROUP);

        // Ring
        whiteRing = createShape(GROUP);
        // This local count shadows the segments field (1024), so the tunnel is unaffected.
        int segments = 24;
        float r = 80;

        for (int i=0; i<segments; i++) {

            float a = (TWO_PI * i) / segments;

            PShape seg = createShape(BOX, 15, 8, 30);
            // A shape's transforms apply in world space, one after another, so the segment is
            // turned about its own centre before it is moved out onto the ring.
            seg.rotate(a, 0, 0, 1);
            seg.translate(cos(a)*r, sin(a)*r, 0);
            seg.setTexture(whiteTex);
            seg.setStroke(false);

            whiteRing.addChild(seg);
        }

        whiteUap2.addChild(whiteRing);

        // Core UAP.
        whiteCore = createShape(SPHERE, 25);
        whiteCore.setTexture(whiteTex);
        whiteCore.setStroke(false);
        whiteUap2.addChild(whiteCore);
    }





    public PShape createTunnel() {
        PShape sh = createShape();
        sh.beginShape(QUADS);
        sh.noStroke();

        for (int i = 0; i < segments; i++) {

            // Each segment is 320 units deep toward -z. With 1024 segments the tunnel reaches z =
            // -327,680, which still fits in int before the conversion to float.
            float z0 = -i * 320;
            float z1 = -(i + 1) * 320;

            // The centre wanders by up to ±120 in x and ±90 in y. The periods differ (about 62.8
            // and 89.8 segments), so the curve repeats slowly.
            PVector c0 = new PVector(
                    sin(i * 0.1f) * 120,
                    cos(i * 0.07f) * 90,
                    z0
            );

            // The far ring uses the same formula with i + 1, so it matches the near ring of the
            // next segment exactly and consecutive segments leave no gaps.
            PVector c1 = new PVector(
                    sin((i + 1) * 0.1f) * 120,
                    cos((i + 1) * 0.07f) * 90,
                    z1
            );

            // The whole tunnel is one shape of 1024 × 64 = 65,536 quads (262,144 vertices), built
            // once.
            for (int s = 0; s < sides; s++) {

                // For the last side a1 reaches TWO_PI, so the final quad closes back onto angle 0.
                float a0 = TWO_PI * s / sides;
                float a1 = TWO_PI * (s + 1) / sides;

                PVector p0 = ringPoint(c0, a0, radius);
                PVector p1 = ringPoint(c0, a1, radius);
                PVector p2 = ringPoint(c1, a1, radius);
                PVector p3 = ringPoint(c1, a0, radius);

                // The colour follows the parity of i + s, so it alternates both around the ring
                // and along the tunnel. This keeps a checkerboard only while sides is even; with
                // an odd count the quads s = sides-1 and s = 0 would share a colour at the seam.
                boolean even = ((i + s) % 2) == 0;
                sh.fill(even ? colorA : colorB);

                sh.vertex(p0.x, p0.y, p0.z);
                sh.vertex(p1.x, p1.y, p1.z);
                sh.vertex(p2.x, p2.y, p2.z);
                sh.vertex(p3.x, p3.y, p3.z);
            }
        }

        sh.endShape();
        return sh;
    }

    /**
     * Returns a point on a circle of radius r in the plane z = c.z. With radius 1540 the ±120
     * wander of the centre stays small next to the ring.
     */
    public PVector ringPoint(PVector c, float angle, float r) {
        return new PVector(
                c.x + cos(angle) * r,
                c.y + sin(angle) * r,
                c.z
        );
    }

    /**
     * The box is centred on the origin; for example, w = 100 spans x from -50 to 50. Every face
     * maps the full 0..1 texture range, which needs textureMode(NORMAL); in the default IMAGE mode
     * these coordinates address single texels.
     */
    public PShape createTexturedBox(float w, float h, float d, PImage tex) {

        PShape box = createShape();
        box.beginShape(QUADS);
        box.noStroke();
        box.texture(tex);

        float x = w * 0.5f;
        float y = h * 0.5f;
        float z = d * 0.5f;

        // Front
        box.vertex(-x, -y,  z, 0, 0);
        box.vertex( x, -y,  z, 1, 0);
        box.vertex( x,  y,  z, 1, 1);
        box.vertex(-x,  y,  z, 0, 1);

        // Back
        box.vertex( x, -y, -z, 0, 0);
        box.vertex(-x, -y, -z, 1, 0);
        box.vertex(-x,  y, -z, 1, 1);
        box.vertex( x,  y, -z, 0, 1);

        // Right
        box.vertex( x, -y,  z, 0, 0);
        box.vertex( x, -y, -z, 1, 0);
        box.vertex( x,  y, -z, 1, 1);
        box.vertex( x,  y,  z, 0, 1);

        // Left
        box.vertex(-x, -y, -z, 0, 0);
        box.vertex(-x, -y,  z, 1, 0);
        box.vertex(-x,  y,  z, 1, 1);
        box.vertex(-x,  y, -z, 0, 1);

        // Top
        box.vertex(-x, -y, -z, 0, 0);
        box.vertex( x, -y, -z, 1, 0);
        box.vertex( x, -y,  z, 1, 1);
        box.vertex(-x, -y,  z, 0, 1);

        // Bottom
        box.vertex(-x,  y,  z, 0, 0);
        box.vertex( x,  y,  z, 1, 0);
        box.vertex( x,  y, -z, 1, 1);
        box.vertex(-x,  y, -z, 0, 1);

        box.endShape();
        return box;
    }



    /**
     * x and z are centred, but y runs from 0 to depth, so with positive depth the cube hangs below
     * y = 0 (y points down).
     */
    public void drawTexturedCube(float side, PImage textureImg, float depth) {
        float halfSide = side * 0.5f;

        beginShape(QUADS);
        texture(textureImg);

// Front face
        vertex(-halfSide, 0, halfSide, 0, 0);
        vertex(halfSide, 0, halfSide, 1, 0);
        vertex(halfSide, depth, halfSide, 1, 1);
        vertex(-halfSide, depth, halfSide, 0, 1);

// Back face
        vertex(-halfSide, 0, -halfSide, 0, 0);
        vertex(halfSide, 0, -halfSide, 1, 0);
        vertex(halfSide, depth, -halfSide, 1, 1);
        vertex(-halfSide, depth, -halfSide, 0, 1);

// Left face
        vertex(-halfSide, 0, -halfSide, 0, 0);
        vertex(-halfSide, 0, halfSide, 1, 0);
        vertex(-halfSide, depth, halfSide, 1, 1);
        vertex(-halfSide, depth, -halfSide, 0, 1);

// Right face
        vertex(halfSide, 0, -halfSide, 0, 0);
        vertex(halfSide, 0, halfSide, 1, 0);
        vertex(halfSide, depth, halfSide, 1, 1);
        vertex(halfSide, depth, -halfSide, 0, 1);

// Top face
        vertex(-halfSide, 0, -halfSide, 0, 0);
        vertex(halfSide, 0, -halfSide, 1, 0);
        vertex(halfSide, 0, halfSide, 1, 1);
        vertex(-halfSide, 0, halfSide, 0, 1);

// Bottom face
        vertex(-halfSide, depth, -halfSide, 0, 0);
        vertex(halfSide, depth, -halfSide, 1, 0);
        vertex(halfSide, depth, halfSide, 1, 1);
        vertex(-halfSide, depth, halfSide, 0, 1);

        endShape();
    }

    public void drawIncompleteCube(float side, PImage textureImg, float depth) {
        drawTexturedCube(side, textureImg, depth);
    }


    /**
     * Corner heights go y1 (-x,-z), y2 (+x,-z), y3 (+x,+z), y4 (-x,+z). An index outside 0..3
     * leaves whatever fill was set before.
     */
    public void drawFlat(float side, int textureIdx, float y1, float y2, float y3, float y4) {
        float halfSide = side * 0.5f;

        beginShape(QUADS);
        // Check the texture index and set the fill color accordingly: grass, lava, stone, sand.
        switch (textureIdx) {
            case 0:
                fill(34, 139, 34); // Grass- light green.
                break;
            case 1:
                // Red color for lava.
                fill(255, 0, 0);
                break;
            case 2:
                // Gray color for stone.
                fill(112, 128, 144);
                break;
            case 3:
                // Tan color for sand.
                fill(195, 176, 145);
                break;
            default:
                break;
        }
        vertex(-halfSide, y1, -halfSide, 0, 0);
        vertex(halfSide, y2, -halfSide, 1, 0);
        vertex(halfSide, y3, halfSide, 1, 1);
        vertex(-halfSide, y4, halfSide, 0, 1);
        endShape();
    }

    public void drawFlat(float side, PImage textureImg, float y1, float y2, float y3, float y4) {
        float halfSide = side * 0.5f;

        beginShape(QUADS);
        texture(textureImg);
        vertex(-halfSide, y1, -halfSide, 0, 0);
        vertex(halfSide, y2, -halfSide, 1, 0);
        vertex(halfSide, y3, halfSide, 1, 1);
        vertex(-halfSide, y4, halfSide, 0, 1);
        endShape();
    }


    /**
     * The ground is drawn before the water, so the translucent water blends over it. Alpha 64 is
     * about 25% opacity.
     */
    public void drawTexturedFlatWithWaterSometimes(float side, PImage textureImg, float y1, float y2, float y3, float y4, boolean drawWater, float waterY1, float waterY2, float waterY3, float waterY4) {
        float halfSide = side * 0.5f;

        beginShape(QUADS);
        texture(textureImg);

        // Draw the textured flat.
        vertex(-halfSide, y1, -halfSide, 0, 0);
        vertex(halfSide, y2, -halfSide, 1, 0);
        vertex(halfSide, y3, halfSide, 1, 1);
        vertex(-halfSide, y4, halfSide, 0, 1);

        endShape();

        if (drawWater) {
            beginShape(QUADS);
            fill(0, 128, 255, 64); // Light blue color for water with transparency.

            // Draw the water surface at the given corner heights.
            vertex(-halfSide, waterY1, -halfSide);
            vertex(halfSide, waterY2, -halfSide);
            vertex(halfSide, waterY3, halfSide);
            vertex(-halfSide, waterY4, halfSide);
            endShape();
        }
    }

    public void drawWater(float side, float waterY1, float waterY2, float waterY3, float waterY4) {
        float halfSide = side * 0.5f;

        beginShape(QUADS);
        fill(0, 128, 255, 64); // Light blue color for water with transparency.
        vertex(-halfSide, waterY1, -halfSide, 0, 0);
        vertex(halfSide, waterY2, -halfSide, 1, 0);
        vertex(halfSide, waterY3, halfSide, 1, 1);
        vertex(-halfSide, waterY4, halfSide, 0, 1);
        endShape();
    }


    public void drawWaterWithColoredFlatBelow(float side, int textureIdx, float y1, float y2, float y3, float y4, float waterY1, float waterY2, float waterY3, float waterY4) {
        float halfSide = side * 0.5f;

        beginShape(QUADS);
        // Check the texture index and set the fill color accordingly: grass, lava, stone, sand.
        switch (textureIdx) {
            case 0:
                fill(60, 31, 2); // Dark brown.
                break;
            case 1:
                fill(30, 35, 0);   // Mid grade.
                break;
            case 2:
                fill(60, 34, 20); // Dark brown.
                break;
            case 3:
                fill(45, 30, 28); // Dark reddish brown.
                break;
            default:
                break;
        }

        vertex(-halfSide, y1, -halfSide, 0, 0);
        vertex(halfSide, y2, -halfSide, 1, 0);
        vertex(halfSide, y3, halfSide, 1, 1);
        vertex(-halfSide, y4, halfSide, 0, 1);

        endShape();

        // Draw the water above the colored flat.
        beginShape(QUADS);
        // Alpha 127 is about 50% opacity, so the flat drawn first stays visible underneath.
        fill(0, 128, 255, 127); // Light blue color for water with transparency.
        vertex(-halfSide, waterY1, -halfSide, 0, 0);
        vertex(halfSide, waterY2, -halfSide, 1, 0);
        vertex(halfSide, waterY3, halfSide, 1, 1);
        vertex(-halfSide, waterY4, halfSide, 0, 1);
        endShape();
    }


    public void drawWaterWithTexturedFlatBelow(float side, int textureIdx, float y1, float y2, float y3, float y4, float waterY1, float waterY2, float waterY3, float waterY4) {
        float halfSide = side * 0.5f;

        beginShape(QUADS);
        // textureIdx indexes the four-entry textures array. Any value outside 0..3 throws
        // ArrayIndexOutOfBoundsException.
        texture(textures[textureIdx]);

// Draw the textured flat below.
        vertex(-halfSide, y1, -halfSide, 0, 0);
        vertex(halfSide, y2, -halfSide, 1, 0);
        vertex(halfSide, y3, halfSide, 1, 1);
        vertex(-halfSide, y4, halfSide, 0, 1);

        endShape();

// Draw the water above the textured flat.
        beginShape(QUADS);
        fill(0, 128, 255, 127); // Light blue color for water with partial transparency.

        vertex(-halfSide, waterY1, -halfSide, 0, 0);
        vertex(halfSide, waterY2, -halfSide, 1, 0);
        vertex(halfSide, waterY3, halfSide, 1, 1);
        vertex(-halfSide, waterY4, halfSide, 0, 1);

        endShape();

    }

    /**
     * The rotation is applied to the current matrix without push/pop, so it stays in effect for
     * whatever the caller draws next. rotateY takes radians.
     */
    public void drawBoat(float rotY) {


        float boatLength = 80;
        float boatWidth = 100;
        float lipHeight = 20;



        // Set initial rotation and orientation.
        rotateY(rotY);


        // Offset the boat to make it symmetrical.
        float zFront = -boatLength / 2;
        float zBack = boatLength / 2;

        // Bottom.
        fill(139, 69, 19); // Brown color
        beginShape();
        vertex(-boatWidth / 2, 0, zFront);
        vertex(boatWidth / 2, 0, zFront);
        vertex(boatWidth / 2, 0, zBack);
        vertex(-boatWidth / 2, 0, zBack);
        endShape(CLOSE);

        fill(160, 82, 45); // Light brown color
        // Left.
        beginShape();
        vertex(-boatWidth / 2, 0, zFront);
        vertex(-boatWidth / 2, 0, zBack);
        vertex(-boatWidth / 2, -lipHeight, zBack);
        vertex(-boatWidth / 2, -lipHeight, zFront);
        endShape(CLOSE);

        // Right.
        beginShape();
        vertex(boatWidth / 2, 0, zFront);
        vertex(boatWidth / 2, 0, zBack);
        vertex(boatWidth / 2, -lipHeight, zBack);
        vertex(boatWidth / 2, -lipHeight, zFront);
        endShape(CLOSE);

        // Front side.
        beginShape();
        vertex(-boatWidth / 2, 0, zFront);
        vertex(boatWidth / 2, 0, zFront);
        vertex(boatWidth / 2, -lipHeight, zFront);
        vertex(-boatWidth / 2, -lipHeight, zFront);
        endShape(CLOSE);

        // Back side.
        beginShape();
        vertex(-boatWidth / 2, 0, zBack);
        vertex(boatWidth / 2, 0, zBack);
        vertex(boatWidth / 2, -lipHeight, zBack);
        vertex(-boatWidth / 2, -lipHeight, zBack);
        endShape(CLOSE);

    }

    // method draw health powerup.
    public void drawHealthPowerup() {

        // Size variables.
        float boxWidth = 24;   // Width of both boxes.
        float boxHeight = 64;  // Height of both boxes.
        float boxDepth = 24;   // Depth of both boxes.

// Push the current transformation matrix.
        pushMatrix();

        // Draw vertical box.
        fill(0, 0, 255, 191);
        box(boxWidth, boxHeight, boxDepth);
        popMatrix();

// Draw horizontal box.
        pushMatrix();
        // The second 24×64×24 box is turned 90° about z, so its long side lies along x and the two
        // boxes form a plus sign. The fill carries over because pushMatrix saves only the
        // transform.
        rotateZ(HALF_PI);  // Rotate by 90 degrees.
        box(boxWidth, boxHeight, boxDepth);
        popMatrix();

// Reset the fill to opaque white.
        fill(255, 255, 255, 255);
    }

    /**
     * x turns at 0.7 times the y rate, so the two spins drift apart and the cube tumbles. The
     * translucent fill is left set after the call.
     */
    public void drawFreezePowerup(float angle) {

        // Size variables.
        float boxSize = 64;   // Edge length

// Push the current transformation matrix.
        pushMatrix();

        // Rotate in a tumbling manner.
        rotateX(angle * 0.7f);
        rotateY(angle);

        // Draw cube with translucent light blue fill.
        fill(100, 150, 255, 128);
        box(boxSize);
        popMatrix();
    }

/**
 * The bulbs sit at x = ±35 and are stretched to 70 tall. The cone flipped by rotateX(PI) ends up
 * with its base at y = 15 (radius 80) and its point at y = 95. The pink fill is left set.
 */
public void drawHeart() {

    float r = 50;  // Size of the heart.

    fill(255, 105, 180);
    // Draw right bulb.
    pushMatrix();
    translate(r * 0.7f, 0, 0);
    rotateZ(PI / 8);  // Slight tilt.
    scale(1, 1.4f, 1);  // Elongate sphere to create heart shape.
    sphere(r);
    popMatrix();

    // Draw left bulb.
    pushMatrix();
    translate(-r * 0.7f, 0, 0);
    rotateZ(-PI / 8);  // Slight tilt the other way.
    scale(1, 1.4f, 1);  // Elongate sphere to create heart shape.
    sphere(r);
    popMatrix();


    // Draw bottom point.
    pushMatrix();
    translate(0, r * 1.9f, 0);
    rotateX(PI);  // Flip the cone to point downward.
    drawCone(r * 1.6f, r * 1.6f);
    popMatrix();
}


    /**
     * Marker spheres of radius 10 sit at the four corners at y = 0, not at top or bottom. The
     * Boolean flags are unboxed, so passing null throws NullPointerException.
     */
    public void drawBox(int left, int right, int back, int front, int top, int bottom, Boolean texture, PImage textureImg, Boolean drawLeftRight, Boolean drawBackFront, Boolean drawTopBottom) {

        pushMatrix();
        translate(left, 0, back);
        sphere(10);
        popMatrix();

        pushMatrix();
        translate(left, 0, front);
        sphere(10);
        popMatrix();

        pushMatrix();
        translate(right, 0, back);

        sphere(10);
        popMatrix();

        pushMatrix();
        translate(right, 0, front);

        sphere(10);
        popMatrix();

        // Tint is style, not transform. pushMatrix does not save it, so it stays in effect after
        // this method returns.
        tint(127, 127, 127, 64);

        // Fill in the box.
        pushMatrix();
        beginShape(QUADS);
        if (texture) {
            texture(textureImg);
        }
        fill(128, 128, 128, 128); // Light Gray color with alpha-based transparency.
        if (drawBackFront) {
            vertex(left, top, front, 0, 0); // Top left front

            vertex(right, top, front, 1, 0); // Top right front
            vertex(right, bottom, front, 1, 1); // Bottom right front
            vertex(left, bottom, front, 0, 1); // Bottom left front

            vertex(left, top, back, 0, 0); // Top left back
            vertex(right, top, back, 1, 0); // Top right back
            vertex(right, bottom, back, 1, 1); // Bottom right back
            vertex(left, bottom, back, 0, 1); // Bottom left back
        }

        if (drawLeftRight) {
            vertex(left, top, back, 0, 0); // Top left back
            vertex(left, top, front, 1, 0); // Top left front
            vertex(left, bottom, front, 1, 1); // Bottom left front
            vertex(left, bottom, back, 0, 1); // Bottom left back

            vertex(right, top, back, 0, 0); // Top right back
            vertex(right, top, front, 1, 0); // Top right front
            vertex(right, bottom, front, 1, 1); // Bottom right front
            vertex(right, bottom, back, 0, 1); // Bottom right back
        }

        if (drawTopBottom) {
            vertex(left, top, back, 0, 0); // Top left back
            vertex(right, top, back, 1, 0); // Top right back
            vertex(right, top, front, 1, 1); // Top right front
            vertex(left, top, front, 0, 1); // Top left front
            vertex(left, bottom, back, 0, 0); // Bottom left back
            vertex(right, bottom, back, 1, 0); // Bottom right back
            vertex(right, bottom, front, 1, 1); // Bottom right front
            vertex(left, bottom, front, 0, 1); // Bottom left front
        }

        endShape();
        popMatrix();
    }


  // method draw cylinder.
    public void drawCylinder(float topRadius, float bottomRadius, float tall, int sides) {
        float angle = 0;
        float angleIncrement = TWO_PI / sides;
        beginShape(QUAD_STRIP);
        // sides + 1 iterations repeat angle 0 (as 2π) to close the strip. sides must be positive;
        // zero gives an infinite increment and NaN vertices.
        for (int i = 0; i < sides + 1; ++i) {
            vertex(topRadius * cos(angle), 0, topRadius * sin(angle));
            vertex(bottomRadius * cos(angle), tall, bottomRadius * sin(angle));
            angle += angleIncrement;
        }
        endShape();
    }

    /**
     * Unlike the other overload, this tube is centred on y: h = 100 spans y from -50 to 50. Both
     * leave the ends open.
     */
    public void drawCylinder(float r, float h) {
        int sides = 24;  // Number of sides for the cylinder shape.
        float angle = TWO_PI / sides;  // Calculate the angle increment for each side.

        beginShape(QUAD_STRIP);  // Begin drawing a shape composed of quadrilaterals.

        for (int i = 0; i <= sides; i++) {
            // Calculate x and z coordinates of the circle.
            float x = cos(angle * i) * r;
            float z = sin(angle * i) * r;
            // Define vertices for the top and bottom of the cylinder.
            vertex(x, -h / 2, z);  // Top vertex.
            vertex(x, h / 2, z);   // Bottom vertex.
        }

        endShape();  // End drawing the shape.
    }





    // method cone.
    public void drawCone(float r, float h) {
        int sides = 24;  // Number of sides for the cone shape.
        float angle = TWO_PI / sides;  // Calculate the angle increment for each side.

        beginShape(TRIANGLE_FAN);  // Begin drawing a fan-shaped triangle list.

        // Apex of the cone.
        vertex(0, 0, 0);

        for (int i = 0; i <= sides; i++) {
            // Calculate x and z coordinates around the base circumference.
            float x = cos(angle * i) * r;
            float z = sin(angle * i) * r;
            // Add each point along the circumference to the shape.
            vertex(x, h, z);  // Point on the base circle.
        }

        endShape();  // End drawing the shape.
    }

 
 // method draw ellipse.
    public void drawFlatEllipse(float cx, float cy, float rx, float ry, int segments) {
        beginShape();

        fill(255, 255, 255, 128); // White color with 50% alpha transparency.
        stroke(191);

        for (int i = 0; i <= segments; i++) {

            float angle = TWO_PI * i / segments;  // Calculate the angle for each vertex.
            float x = cx + cos(angle) * rx;       // Calculate the x-coordinate of the vertex.
            float y = cy + sin(angle) * ry;       // Calculate the y-coordinate of the vertex.

            vertex(x, y, 0);                      // Add the vertex (x, y, 0).
        }
        endShape(CLOSE);                            // Close the shape to create an outline.
    }

	public void drawIcosahedron(float size) {
		// t is the golden ratio. The twelve points below are icosahedron corners, and normalizing
		// them puts each one on a sphere of radius size.
		float t = (1.0f + sqrt(5.0f)) / 2.0f;

		PVector[] verts = { new PVector(-1, t, 0), new PVector(1, t, 0), new PVector(-1, -t, 0), new PVector(1, -t, 0),
				new PVector(0, -1, t), new PVector(0, 1, t), new PVector(0, -1, -t), new PVector(0, 1, -t),
				new PVector(t, 0, -1), new PVector(t, 0, 1), new PVector(-t, 0, -1), new PVector(-t, 0, 1) };

		int[][] faces = { { 0, 11, 5 }, { 0, 5, 1 }, { 0, 1, 7 }, { 0, 7, 10 }, { 0, 10, 11 }, { 1, 5, 9 },
				{ 5, 11, 4 }, { 11, 10, 2 }, { 10, 7, 6 }, { 7, 1, 8 }, { 3, 9, 4 }, { 3, 4, 2 }, { 3, 2, 6 },
				{ 3, 6, 8 }, { 3, 8, 9 }, { 4, 9, 5 }, { 2, 4, 11 }, { 6, 2, 10 }, { 8, 6, 7 }, { 9, 8, 1 } };

		beginShape(TRIANGLES);
		for (int[] f : faces) {
			for (int v = 0; v < 3; v++) {
				PVector vert = verts[f[v]].copy().normalize().mult(size);
				vertex(vert.x, vert.y, vert.z);
			}
		}
		endShape();
	}

	/**
	 * The left edge is centred on y = 0 at x = 0. The right edge at x = w is shifted by y2 - y1.
	 * For example, y1 = 0 and y2 = 10 lowers the right edge by 10.
	 */
	public void drawParallelogram(float y1, float y2, float w, float h) {
		float dy = y2 - y1;
		beginShape();
		vertex(0, -h / 2);
		vertex(w, -h / 2 + dy);
		vertex(w, h / 2 + dy);
		vertex(0, h / 2);
		endShape(CLOSE);
	}

	public void drawLilyPad(float radius, float sliceAngle) {
		pushMatrix();
		beginShape(TRIANGLE_FAN);
		fill(34f, 139f, 34f);
		vertex(0, 0, 0);
		int numPoints = 24;
		float angleStep = TWO_PI / numPoints;

		// i runs up to numPoints so the fan ends at TWO_PI. Angles from 0 to sliceAngle are
		// skipped, which cuts a wedge from the pad.
		for (int i = 0; i <= numPoints; i++) {
			float angle = i * angleStep;
			if (angle >= 0 && angle <= sliceAngle) {
				continue;
			}
			float px = cos(angle) * radius;
			float pz = sin(angle) * radius;
			vertex(px, 0, pz);
		}
		endShape();
		popMatrix();
	}

	// Reset this frame's accumulated ship audio levels.
	public void beginShipAudioFrame() {
		shipHumGain = 0;
		shipBeamGain = 0;
	}

	// Add a visible UAP to the shared ship audio gain.
	public void collectShipAudio(UAP ship) {
		// player is checked for null because the distance below needs it.
		if (!soundOn || paused || currentScreen != GameScreen.GAME || player == null) {
			return;
		}

		// Ships that have not dispatched yet or are blowing up stay silent.
		if (!ship.hasDispatched || ship.isBlowingUp || ship.isBlowingUp2 || ship.isBlowedUp) {
			return;
		}

		// Only ships that project onto the visible screen are audible; a
		// visible ship becomes louder as it approaches the player.
		float sx = screenX(ship.loc.x, ship.loc.y, ship.loc.z);
		float sy = screenY(ship.loc.x, ship.loc.y, ship.loc.z);
		float sz = screenZ(ship.loc.x, ship.loc.y, ship.loc.z);
		// Ships outside the window, or with a depth outside 0..1, are skipped before any distance
		// math.
		if (sz < 0 || sz > 1 || sx < 0 || sx >= width || sy < 0 || sy >= height) {
			return;
		}

		float distance = PVector.dist(player, ship.loc);
		float near = 250;
		// far is kept at least near + 1 so the division below never divides by zero, even when the
		// draw area is tiny.
		float far = max(near + 1, min(lvl.drawWidth, lvl.drawDepth) * lvl.cubeSize);
		// proximity is 1 at 250 units or closer and 0 at far or beyond. With far = 1250 and
		// distance 750 it is 0.5; squared, that gives a gain of 0.25 and a hum level of 0.0175.
		float proximity = constrain((far - distance) / (far - near), 0, 1);
		float gain = proximity * proximity;

		// The loudest ship sets the level rather than the sum. Many ships on screen never push the
		// hum past 0.07 times the volume.
		shipHumGain = max(shipHumGain, gain * 0.07f);
		if (ship.tractorBeamOn && ship.tgtBlock != null && ship.tgtBlock.tractorBeaming && ship.tgtBlock.hasAnimal()
				&& !ship.froze) {
			shipBeamGain = max(shipBeamGain, gain * 0.10f);
		}
	}

	// Start, modulate or stop the hum and beam oscillators from the gains
	// collected this frame. They are silenced when sound is off, the game is
	// paused or the game screen is not shown.
	public void finishShipAudioFrame() {
		// Zeroing the gains here makes the branches below stop any oscillator that is still
		// playing.
		if (!soundOn || paused || currentScreen != GameScreen.GAME) {
			shipHumGain = 0;
			shipBeamGain = 0;
		}

		float volume = constrain(soundVolume, 0, 1);
		float hum = shipHumGain * volume;
		float beam = shipBeamGain * volume;
		float now = millis() / 1000.0f;

		if (hum > 0) {
			if (shipHum == null) {
				shipHum = new SinOsc(this);
			}
			// A low core tone with a gentle sinusoidal vibrato and tremolo.
			shipHum.freq(82 + 3.0f * sin(TWO_PI * 0.70f * now));
			shipHum.amp(hum * (0.85f + 0.15f * sin(TWO_PI * 2.0f * now)));
			// play() is issued only on the silent-to-audible transition; later frames only retune
			// freq and amp.
			if (!shipHumPlaying) {
				shipHum.play();
				shipHumPlaying = true;
			}
		} else if (shipHumPlaying) {
			shipHum.stop();
			shipHumPlaying = false;
		}

		if (beam > 0) {
			if (shipBeamTone == null) {
				shipBeamTone = new SinOsc(this);
			}
			// The beam has its own higher, wavering tone.
			shipBeamTone.freq(420 + 80 * sin(TWO_PI * 1.5f * now));
			shipBeamTone.amp(beam * (0.65f + 0.35f * sin(TWO_PI * 5f * now)));
			if (!shipBeamPlaying) {
				shipBeamTone.play();
				shipBeamPlaying = true;
			}
		} else if (shipBeamPlaying) {
			shipBeamTone.stop();
			shipBeamPlaying = false;
		}
	}

	public void createSkyhorseBody() {
		skyhorseBody = createShape();
		skyhorseBody.beginShape(TRIANGLES);
		skyhorseBody.noStroke();

		// Body and neck. Each path point carries its own radius.
		skyhorseTube(new float[][] { { 0, 34, 2.0f }, { 3, 23, 12.0f }, { 7, 5, 23.0f }, { 4, -13, 23.0f },
				{ -6, -30, 16.0f }, { -12, -45, 10.0f }, { -7, -59, 12.0f }, { 5, -67, 15.0f }, { 17, -64, 6.0f } },
				0.68f, 0xFF246978, 0xFFB5D5BA);

		skyhorseTube(new float[][] { { 6, -64, 10.0f }, { 19, -62, 7.0f }, { 32, -57, 5.5f }, { 43, -53, 5.0f },
				{ 45, -52, 4.0f } }, 0.85f, 0xFF327B88, 0xFFC0DDBB);

		// Rounded tip at the end of the snout.
		skyhorseOrb(45, -52, 0, 2, 3.5f, 3.5f, 0xFF183E4B, 0xFF285766);

		// Tail: three fixed points followed by a tapering spiral.
		float[][] tail = new float[3 + 26][3];
		tail[0] = new float[] { 0, 26, 10.0f };
		tail[1] = new float[] { -3, 43, 8.0f };
		tail[2] = new float[] { 0, 68, 6.5f };
		for (int i = 0; i < 26; i++) {
			float t = i / 25.0f;
			float a = PI - t * TWO_PI * .90f;
			float r = 24.0f * (1.0f - t * 0.83f);
			// At t = 0 the angle is PI, so the spiral starts at (0, 68), the same spot as tail[2].
			// The spiral radius shrinks from 24 to about 4.1, and the tube radius tapers from 6.6
			// to 0.6.
			tail[i + 3] = new float[] { 24.0f + cos(a) * r, 68.0f + sin(a) * r, (6.0f) * (1.0f - t) + 0.6f };
		}
		skyhorseTube(tail, 0.8f, 0xFF236574, 0xFFA4CDB0);

		// Thin tapered spikes.
		for (int i = 0; i < 5; i++) {
			float x = -15 + i * 5;
			// Spike bases sit at x = -15 to 5. The tips alternate between y = -79 and y = -84.
			skyhorseTube(new float[][] { { x, -67, 3.0f }, { x - 5, -79 - (i % 2) * 5, 0.4f } }, 0.8f, 0xFF936C37,
					0xFFE9CB83);
		}
		for (int i = 0; i < 6; i++) {
			float y = -36 + i * 11;
			float x = -23.0f + i * 1.3f;
			skyhorseTube(new float[][] { { x + 5, y, 3.0f }, { x - 8, y - 6, 0.3f } }, 0.7f, 0xFF8C723F, 0xFFDBC587);
		}

		// Eyes on both sides: outer orb, pupil and highlight.
		for (int s = -1; s <= 1; s += 2) {
			skyhorseOrb(7, -68, s * 10, 5.5f, 5.5f, 3.0f, 0xFF997D43, 0xFFF3D895);
			skyhorseOrb(8, -68, s * 12, 3.0f, 3.5f, 1.8f, 0xFF102F3E, 0xFF193E4A);
			skyhorseOrb(9, -69.5f, s * 13.3f, 0.9f, 1.0f, 0.6f, 0xFFECF8EF, 0xFFFFFFFF);
		}

		skyhorseBody.endShape();
	}

	public void skyhorseTube(float[][] path, float depth, int dark, int light) {
		// Each segment gets 10 sides of two triangles each. Side 10 lands on angle TWO_PI, the
		// same as side 0, which closes the tube. A path with fewer than two points draws nothing.
		for (int i = 0; i < path.length - 1; i++) {
			for (int s = 0; s < 10; s++) {
				skyhorseTubeVertex(path, i, s, depth, dark, light);
				skyhorseTubeVertex(path, i + 1, s, depth, dark, light);
				skyhorseTubeVertex(path, i + 1, s + 1, depth, dark, light);
				skyhorseTubeVertex(path, i, s, depth, dark, light);
				skyhorseTubeVertex(path, i + 1, s + 1, depth, dark, light);
				skyhorseTubeVertex(path, i, s + 1, depth, dark, light);
			}
		}
	}

	public void skyhorseTubeVertex(float[][] path, int i, int side, float depth, int dark, int light) {
		// The neighbour indices are clamped at the path ends, so the end tangents use a one-sided
		// difference.
		float[] before = path[max(0, i - 1)];
		float[] after = path[min(path.length - 1, i + 1)];
		float dx = after[0] - before[0];
		float dy = after[1] - before[1];
		// The 0.001 floor avoids dividing by zero when both neighbours share a position.
		float length = max(0.001f, sqrt(dx * dx + dy * dy));
		float a = side * TWO_PI / 10.0f;
		float r = path[i][2];
		float shade = 0.35f + 0.55f * abs(sin(a)) + 0.08f * cos(a);
		// Every third path point is darkened, which gives the tube its banding.
		if (i % 3 == 0) {
			shade *= 0.78f;
		}
		skyhorseBody.fill(lerpColor(dark, light, constrain(shade, 0, 1)));
		// The ring offset runs along (-dy, dx), perpendicular to the path in the xy plane.
		skyhorseBody.vertex(path[i][0] - (dy / length) * cos(a) * r, path[i][1] + (dx / length) * cos(a) * r,
				sin(a) * r * depth);
	}

	public void skyhorseOrb(float x, float y, float z, float rx, float ry, float rz, int dark, int light) {
		for (int band = 0; band < 6; band++) {
			for (int side = 0; side < 10; side++) {
				skyhorseOrbVertex(x, y, z, rx, ry, rz, band, side, dark, light);
				skyhorseOrbVertex(x, y, z, rx, ry, rz, band + 1, side, dark, light);
				skyhorseOrbVertex(x, y, z, rx, ry, rz, band + 1, side + 1, dark, light);
				skyhorseOrbVertex(x, y, z, rx, ry, rz, band, side, dark, light);
				skyhorseOrbVertex(x, y, z, rx, ry, rz, band + 1, side + 1, dark, light);
				skyhorseOrbVertex(x, y, z, rx, ry, rz, band, side + 1, dark, light);
			}
		}
	}

	public void skyhorseOrbVertex(float x, float y, float z, float rx, float ry, float rz, int band, int side, int dark,
			int light) {
		// Band 0 to 6 spans 0 to PI from pole to pole along y, and side 10 wraps onto side 0,
		// which closes the ellipsoid.
		float p = band * PI / 6.0f;
		float a = side * TWO_PI / 10.0f;
		skyhorseBody.fill(lerpColor(dark, light, 0.5f + 0.4f * sin(p) * abs(sin(a))));
		skyhorseBody.vertex(x + rx * sin(p) * cos(a), y + ry * cos(p), z + rz * sin(p) * sin(a));
	}

	// Draw the skyhorse; its body shape is built once and reused.
	public void drawSkyhorse(float phase) {
		// The body is built on first use and reused for every later draw.
		if (skyhorseBody == null) {
			createSkyhorseBody();
		}

		pushStyle();
		pushMatrix();
		noStroke();
		noTint();
		rotateZ(sin(phase) * 0.035f);
		shape(skyhorseBody);

		// Seven triangular wing ribs per side, flapping with the phase.
		for (int s = -1; s <= 1; s += 2) {
			pushMatrix();
			translate(-15, -10, s * 9);
			// Each wing swings between 0.25 and 0.85 rad, flapping five times as fast as the body
			// sways.
			rotateY(s * (0.55f + sin(phase * 5) * 0.3f));
			for (int i = 0; i < 7; i++) {
				// The seven ribs fan from -1.05 to 1.05 rad with a radius of 29.
				float a = -1.05f + i * 0.30f;
				float b = a + 0.30f;
				fill(i % 2 == 0 ? 0xFF8FC3B9 : 0xFF609EAA);
				beginShape(TRIANGLES);
				vertex(0, 0, 0);
				vertex(-cos(a) * 29, sin(a) * 29, s * 5);
				vertex(-cos(b) * 29, sin(b) * 29, s * 5);
				endShape();
			}
			popMatrix();
		}
		popMatrix();
		popStyle();
	}

	public void loadSounds() {
		sndFire = new SoundFile(this, "fire.wav");
		sndUapDamaged = new SoundFile(this, "uapdamaged.wav");
		sndExplode = new SoundFile(this, "explode.wav");
		sndExplode2 = new SoundFile(this, "explode2.wav");
		sndOw = new SoundFile(this, "ow.wav");
		sndPew = new SoundFile(this, "pew.wav");
		sndUapDescent = new SoundFile(this, "uapdescent.wav");
		// With music off, sndMenuAmbience stays null. playSound ignores a null clip.
		if (musicOn) {
			sndMenuAmbience = new SoundFile(this, "MenuAmbience.wav");
		}
		sndMenuMouseOver = new SoundFile(this, "MenuMouseOver.wav");
		sndFreezeUAPs = new SoundFile(this, "freezeuaps.wav");
		sndUnfreezeUAPs = new SoundFile(this, "unfreezeuaps.wav");
	}

	// helper method
	public void playSound(SoundFile snd) {
		if (soundOn && snd != null) {
			snd.amp(soundVolume);
			snd.play();
		}
	}

	// --- Sound methods -------------------------------------------------------

	// Each method below plays its clip only if sound is on and its cooldown
	// has passed, with a random pitch and volume so repeats sound less alike.
	// A level loads only its own animals' clips, so an animal method skips a
	// clip that is not loaded, as the loading screen's animals may ask for.
	// Animal sounds vary widely and play quietly.
	public void playMooSound() {
		if (!soundOn || sndMoo == null) {
			return;
		}
		int now = millis();
		// The last-play times start at 0, so no moo plays during the first 1250 ms after launch.
		if (now >= lastMooTime + mooCooldown) {
			// This local variable shadows the pitch field, which is left unchanged.
			float pitch = random(0.5f, 1.5f);
			float volume = soundVolume * random(0.25f, 0.45f);
			sndMoo.amp(volume);
			sndMoo.rate(pitch);
			sndMoo.play();
			lastMooTime = now;
		}
	}

	public void playBugawwwkSound() {
		if (!soundOn || sndBugawwwk == null) {
			return;
		}
		int now = millis();
		if (now >= lastBugawwwkTime + bugawwwkCooldown) {
			float pitch = random(0.5f, 1.5f);
			float volume = soundVolume * random(0.25f, 0.45f);
			sndBugawwwk.amp(volume);
			sndBugawwwk.rate(pitch);
			sndBugawwwk.play();
			lastBugawwwkTime = now;
		}
	}

	public void playBaaahSound() {
		if (!soundOn || sndBaaah == null) {
			return;
		}
		int now = millis();
		if (now >= lastBaaahTime + baaahCooldown) {
			float pitch = random(0.5f, 1.5f);
			float volume = soundVolume * random(0.25f, 0.45f);
			sndBaaah.amp(volume);
			sndBaaah.rate(pitch);
			sndBaaah.play();
			lastBaaahTime = now;
		}
	}

	public void playOinkSound() {
		if (!soundOn || sndOink == null) {
			return;
		}
		int now = millis();
		if (now >= lastOinkTime + oinkCooldown) {
			float pitch = random(0.5f, 1.5f);
			float volume = soundVolume * random(0.25f, 0.45f);
			sndOink.amp(volume);
			sndOink.rate(pitch);
			sndOink.play();
			lastOinkTime = now;
		}
	}

	public void playWhaleSound() {
		if (!soundOn || sndWhale == null) {
			return;
		}
		int now = millis();
		if (now >= lastWhaleTime + whaleCooldown) {
			float pitch = random(0.5f, 1.5f);
			float volume = soundVolume * random(0.25f, 0.45f);
			sndWhale.amp(volume);
			sndWhale.rate(pitch);
			sndWhale.play();
			lastWhaleTime = now;
		}
	}

	public void playCroakSound() {
		if (!soundOn || sndCroak == null) {
			return;
		}
		int now = millis();
		if (now >= lastCroakTime + croakCooldown) {
			float pitch = random(0.5f, 1.5f);
			float volume = soundVolume * random(0.25f, 0.45f);
			sndCroak.amp(volume);
			sndCroak.rate(pitch);
			sndCroak.play();
			lastCroakTime = now;
		}
	}

	// The remaining effects vary only slightly and play louder.
	public void playOwSound() {
		if (!soundOn) {
			return;
		}
		int now = millis();
		if (now >= lastOwTime + owCooldown) {
			float pitch = random(0.9f, 1.1f);
			float volume = soundVolume * random(0.7f, 1.0f);
			sndOw.amp(volume);
			sndOw.rate(pitch);
			sndOw.play();
			lastOwTime = now;
		}
	}

	public void playPewSound() {
		if (!soundOn) {
			return;
		}
		int now = millis();
		if (now >= lastPewTime + pewCooldown) {
			float pitch = random(0.9f, 1.1f);
			float volume = soundVolume * random(0.7f, 1.0f);
			sndPew.amp(volume);
			sndPew.rate(pitch);
			sndPew.play();
			lastPewTime = now;
		}
	}

	public void playUapDamagedSound() {
		if (!soundOn) {
			return;
		}
		int now = millis();
		if (now >= lastUapDamagedTime + uapDamagedCooldown) {
			float pitch = random(0.9f, 1.1f);
			float volume = soundVolume * random(0.7f, 1.0f);
			sndUapDamaged.amp(volume);
			sndUapDamaged.rate(pitch);
			sndUapDamaged.play();
			lastUapDamagedTime = now;
		}
	}

	public void playExplodeSound() {
		if (!soundOn) {
			return;
		}
		int now = millis();
		if (now >= lastExplodeTime + explodeCooldown) {
			float pitch = random(0.9f, 1.1f);
			float volume = soundVolume * random(0.7f, 1.0f);
			sndExplode.amp(volume);
			sndExplode.rate(pitch);
			sndExplode.play();
			lastExplodeTime = now;
		}
	}

	public void playExplode2Sound() {
		if (!soundOn) {
			return;
		}
		int now = millis();
		if (now >= lastExplode2Time + explode2Cooldown) {
			float pitch = random(0.9f, 1.1f);
			float volume = soundVolume * random(0.7f, 1.0f);
			sndExplode2.amp(volume);
			sndExplode2.rate(pitch);
			sndExplode2.play();
			lastExplode2Time = now;
		}
	}

	public void loadStartupAssets() {
		companyLogo = loadImage("company-logo.png");
		if (soundOn) {
			// Load the startup sound only if its file can be opened.
			InputStream input = createInput("deer-snort.wav");
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					println(e.getMessage());
				}
				startupSnort = new SoundFile(this, "deer-snort.wav");
			}
		}
	}

	// Opacity of the startup screen: fades in over the first second and
	// fades out over one second starting 3.8 seconds in.
	public float startupOpacity(int elapsed) {
		// At 500 ms the fade-in is 0.5. The smaller of the two fades wins, so the screen is fully
		// opaque only between 1000 and 3800 ms.
		float fadeIn = constrain(elapsed / (float) startupFadeInMillis, 0, 1);
		// Fade-out starts at 1600 + 2200 = 3800 ms. At 4300 ms the opacity is 0.5, and from 4800
		// ms on it is 0. Before 3800 ms the max() keeps the fade-out at 1.
		float fadeOut = constrain(1.0f - max(0, elapsed - startupTextSlideMillis - startupHoldMillis) / (float) startupFadeMillis, 0, 1);
		return min(fadeIn, fadeOut);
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
    float amberWidth = textWidth("Amber");
    float heronWidth = textWidth("Heron");
    float gap = textWidth(" ");
    float phraseLeft = (width - amberWidth - gap - heronWidth) / 2.0f;
    // Smoothstep over the first 1600 ms, so 800 ms gives eased 0.5. The first word slides in from
    // off the left edge and the second from the right edge until they meet as one centred phrase.
    float progress = constrain(elapsed / (float) startupTextSlideMillis, 0, 1);
    float eased = progress * progress * (3 - 2 * progress);
    float amberX = lerp(-amberWidth, phraseLeft, eased);
    float heronX = lerp(width, phraseLeft + amberWidth + gap, eased);
    text("Amber", amberX, height * 0.84f);   
    text("Heron", heronX, height * 0.84f);   
    popStyle();
    cam.endHUD();
    // The flag makes the sound fire exactly once, at the moment the words finish sliding.
    if (!startupSnortPlayed && elapsed >= startupTextSlideMillis) {
      startupSnortPlayed = true;
      playSound(startupSnort);
    }
    // Volume follows the visual opacity every frame, so the sound fades together with the logo.
    if (startupSnort != null && soundOn) startupSnort.amp(soundVolume * opacity);
    if (elapsed >= startupTextSlideMillis + startupHoldMillis + startupFadeMillis) finishStartup();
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
    titleScreenMenuItems[MAIN_MENU_ID_PLAY].text = "PLAY";
    titleScreenMenuItems[MAIN_MENU_ID_WAVEATTACK].text = "WAVE ATTACK";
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
    case MAIN_MENU_ID_PLAY:
      // Ambience only plays when music is on, so it is only stopped then.
      if (musicOn && sndMenuAmbience != null) sndMenuAmbience.stop();
      startGame();                        // Start the game
      break;
    case MAIN_MENU_ID_WAVEATTACK:
      if (musicOn && sndMenuAmbience != null) sndMenuAmbience.stop();
      startWaveAttack();                  // Start a wave attack
      break;
    case MAIN_MENU_ID_SETTINGS:
      showSettings();                     // Display settings
      break;
    case MAIN_MENU_ID_HOWTOPLAY:
      showHowToPlay();                    // Display how to play
      break;
    case MAIN_MENU_ID_ATTRIBUTIONS:
      showAttributions();
      break;
    case MAIN_MENU_ID_QUIT:
      { // Quit
        dialogText = "Are you sure you want to quit?";
        // All three outcomes except Yes simply dismiss the dialog.
        showDialogBox(new DialogCallback() {
          public void onYes() {
            shutdownGame();
          }
          public void onNo() {
            dialogText = "";
          }
          public void onOutsideTap() {
            dialogText = "";
          }
        });
      }
      break;
    case MAIN_MENU_ID_ACHIEVEMENTS:
      showLocalAchievements();
      break;
    case MULTI_MENU_ID_BACK:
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

    titleScreenMenuItems[MAIN_MENU_ID_PLAY] = new menuItem(0, -80, MAIN_MENU_ID_PLAY, "PLAY", mainMenuTextSize);
    titleScreenMenuItems[MAIN_MENU_ID_WAVEATTACK] = new menuItem(0, 10, MAIN_MENU_ID_WAVEATTACK, "WAVE ATTACK", mainMenuTextSize);
    titleScreenMenuItems[MAIN_MENU_ID_SETTINGS] = new menuItem(0, 100, MAIN_MENU_ID_SETTINGS, "SETTINGS", mainMenuTextSize);
    titleScreenMenuItems[MAIN_MENU_ID_HOWTOPLAY] = new menuItem(0, 190, MAIN_MENU_ID_HOWTOPLAY, "HOW TO PLAY", mainMenuTextSize);
    titleScreenMenuItems[MAIN_MENU_ID_ATTRIBUTIONS] = new menuItem(0, 280, MAIN_MENU_ID_ATTRIBUTIONS, "ATTRIBUTIONS", mainMenuTextSize);
    titleScreenMenuItems[MAIN_MENU_ID_QUIT] = new menuItem(0, 370, MAIN_MENU_ID_QUIT, "QUIT", mainMenuTextSize);
    titleScreenMenuItems[MAIN_MENU_ID_ACHIEVEMENTS] = new menuItem(0, 0, MAIN_MENU_ID_ACHIEVEMENTS, "ACHIEVEMENTS", mainMenuTextSize);
    // BACK selects the back-to-title case in the menu handler.
    menuBack  = new menuItem(0, (height / 4) + 200, MULTI_MENU_ID_BACK, "BACK", backTextSize);
    layoutTitleMenu();
  }

  
  public void generateTitleScreen() {
    titleScreen = createGraphics(width, height, P3D);
    n0radText = createGraphics(width, height / 2, P3D);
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
      // Menus act once, when the touch ends (touchEnded).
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
    tutorialShotFeedbackRemaining = TUTORIAL_SHOT_FEEDBACK_MS;
    tutorialFreezeCollected = tutorialHealthCollected = tutorialLookSample = false;
    tutorialReadRemaining = TUTORIAL_READ_MS;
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
    tutorialReadRemaining = TUTORIAL_READ_MS;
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
        // Each frame during the shake turns the camera a little away from the rotation it had
        // when the shake began.
        cam.setRotations(originalRotX + offsetX, originalRotY + offsetY, originalRotZ + offsetZ);
      } else {
        shakeScreen = false;
        // The rotation recorded at the start is restored, so the look direction and pitch and
        // yaw still agree.
        cam.setRotations(originalRotX, originalRotY, originalRotZ);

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
    PGraphics pg = createGraphics(width, height); // Create an off-screen buffer with the same size as the main canvas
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

    return pg.get();
  }

    // Jazz color generator
    //
    // Returns a random color whose palette depends on the level.
    public int getJazzColor(int level) {
        // A negative level gives a negative remainder in Java, which falls through to the default
        // branch.
        int levelMod = level % 10;
        switch (levelMod) {
            case 0:
                return color(random(200, 255), random(50), random(50));
            case 1:
                return color(random(50), random(200, 255), random(50));
            case 2:
                return color(random(50), random(50), random(200, 255));
            case 3:
                return color(random(200, 255), random(200, 255), random(50));
            case 4:
                return color(random(50), random(200, 255), random(200, 255));
            case 5:
                return color(random(200, 255), random(50), random(200, 255));
            case 6:
                return color(random(200, 255), random(200, 255), random(200, 255));
            case 7:
                return color(random(140, 160), random(50, 100), random(20));
            case 8:
                return color(random(40, 60), random(195, 205), random(40, 60));
            case 9:
                return color(random(64, 192), random(64, 192), random(64, 192));
            default:
                return color(random(255), random(255), random(255)); // random colors
        }

    }

    // This function handles the rotation from left to right during the game
    public void rotation() {

        if (sceneRotationLeft) {
            rotY += sceneRotationSpeed;
        }
        if (sceneRotationRight) {
            rotY -= sceneRotationSpeed;
        }
        // A single wrap is enough because each call moves rotY by only sceneRotationSpeed. This
        // keeps the angle, in radians, between 0 and a full turn instead of growing without limit.
        if (rotY > TWO_PI) {
            rotY -= TWO_PI;
        }
        if (rotY < 0) {
            rotY += TWO_PI;
        }
        rotateY(rotY);
    }

    public void resetWaveAtmosphere() {
        // The atmospheres are cached per level in a fixed array of 50. Each one is created once
        // and reused when the level is replayed. A level outside 0 to 49 throws an index
        // exception.
        if (waveAtmospheres == null) {
            waveAtmospheres = new WaveAtmosphere[waveAttackLevelCount];
        }
        if (waveAtmospheres[level] == null) {
            waveAtmospheres[level] = new WaveAtmosphere(level);
        }

        WaveAtmosphere a = waveAtmospheres[level];
        waveAtmosphere = a;
        tunnelRot = a.phase;
        // The zoom restarts at 600 on every wave, while the rotation starts at the wave's own
        // phase.
        tunnelZoom = 600;

        // Only 7% and 12% of the wave colours are mixed in, so the tunnel stays close to the dark
        // base checker.
        int tunnelColorA = lerpColor(colorA, a.accent, 0.07f);
        int tunnelColorB = lerpColor(colorB, a.secondary, 0.12f);
        // This assumes the tunnel was built four vertices per cell and sides cells per row; if
        // that layout changes, the pattern breaks.
        for (int i = 0; i < tunnel.getVertexCount(); i++) {
            // Each grid cell is stored as four consecutive vertices; coloring
            // by cell gives every wave its own checkered palette.
            int cell = i / 4;
            // cell / sides is the row and cell % sides the column, so the parity of their sum
            // alternates like a checkerboard. With 64 sides, cell 65 is row 1, column 1, which is
            // even and so gets colour A.
            boolean colorAfirst = (cell / sides + cell % sides) % 2 == 0;
            tunnel.setFill(i, colorAfirst ? tunnelColorA : tunnelColorB);
        }
    }

    public void drawWaveAtmosphere() {
        WaveAtmosphere a = waveAtmosphere;

        pushStyle();
        noLights();
        drawTunnel();

        cam.beginHUD();
        noStroke();
        ellipseMode(CENTER);
        rectMode(CORNER);

        if (a.haze) {
            // The ellipses are drawn from the largest to the smallest. Each adds 1/12 of the haze
            // alpha, so the centre, where they all overlap, is the densest.
            for (int i = 12; i >= 1; i--) {
                fill(a.accent, a.hazeStrength * a.opacity / 12);
                ellipse(width * 0.5f, height * 0.38f, width * (0.18f + i * 0.075f), height * (0.08f + i * 0.042f));
            }
            for (int i = 0; i < 3; i++) {
                // The modulo keeps the sum below 1.6, and the offset shifts it to start at -0.3,
                // so non-negative values run from -0.3 up to 1.3 before wrapping.
                float x = ((waveAtmosphereHash(i, 9) * 1.6f + duskTime * a.speed * 0.002f) % 1.6f) - 0.3f;
                drawLateCloud(x, 0.48f + i * 0.05f, 0.85f, 0.055f, a.seed + i, a.secondary, a.hazeStrength * 0.6f);
            }
        }

        if (a.ribbons) {
            for (int band = 0; band < a.ribbonCount; band++) {
                // Layers go from thickest to thinnest so the thin bright edge is drawn last.
                for (int layer = 2; layer >= 0; layer--) {
                    beginShape(QUAD_STRIP);
                    // Here 81 vertex pairs make 80 segments, and u runs from 0 to 1 across 82% of
                    // a full turn.
                    for (int j = 0; j <= 80; j++) {
                        float u = j / 80.0f;
                        float angle = u * TWO_PI * 0.82f + a.phase + band * 1.8f + duskTime * a.speed * 0.045f;
                        float r = height * (0.12f + band * 0.075f + u * 0.16f);
                        float thickness = height * (0.002f + layer * 0.003f);

                        // sin(u * PI) is zero at both ends, so each ribbon fades out at its tips.
                        fill(lerpColor(a.accent, a.secondary, u), sin(u * PI) * 12 * a.opacity);
                        // The horizontal radius is stretched by 1.65 and the vertical one squashed
                        // by 0.65, turning the circle into a flat ellipse.
                        vertex(width * 0.5f + cos(angle) * r * 1.65f, height * 0.32f + sin(angle) * r * 0.65f);
                        vertex(width * 0.5f + cos(angle) * (r + thickness) * 1.65f,
                                height * 0.32f + sin(angle) * (r + thickness) * 0.65f);
                    }
                    endShape();
                }
            }
        }
        cam.endHUD();

        // Fractures have meaningful depth; keep them depth-tested without
        // letting the HUD atmosphere occlude the play scene.
        clearWaveAtmosphereDepth();
        if (a.debris) drawWaveAtmosphereDebris();
        // The depth buffer is cleared again so the debris does not hide anything drawn after this
        // method.
        clearWaveAtmosphereDepth();
        popStyle();
    }

    public void clearWaveAtmosphereDepth() {
        // Every beginPGL must be paired with endPGL before normal drawing resumes.
        PGL atmosphereGL = beginPGL();
        atmosphereGL.clear(PGL.DEPTH_BUFFER_BIT);
        endPGL();
    }

    public float waveAtmosphereHash(int index, int salt) {
        return duskHash(index + waveAtmosphere.seed, salt);
    }

    public void drawWaveAtmosphereDebris() {
        WaveAtmosphere a = waveAtmosphere;
        hint(ENABLE_DEPTH_TEST);
        // Debris moves by 13% of the travel in X and dust by 18%, so the layers drift at different
        // rates.
        float travelX = (locX - lvl.gridWidth) * lvl.cubeSize;
        float travelZ = (locZ - lvl.gridDepth) * lvl.cubeSize;
        // Levels with falling blocks get five extra fractures, which are also larger (side factor
        // 115 instead of 65).
        int debrisCount = a.debrisCount + (lvl.fallingBlocks ? 5 : 0);

        // Each fracture loops through a phase that moves it through the sky
        // and fades it in and out.
        for (int i = 0; i < debrisCount; i++) {
            // The hashed divisor gives each fracture its own speed, and the added hash offsets its
            // starting point. For non-negative values the % 1 keeps the phase between 0 and 1.
            float phase = (duskTime * a.speed / (35 + waveAtmosphereHash(i, 31) * 40) + waveAtmosphereHash(i, 32)) % 1;
            // The fade is zero at phase 0 and 1 and peaks at 0.65, so the wrap back to the top is
            // never visible.
            float fade = sin(phase * PI) * 0.65f;

            pushMatrix();
            // As the phase goes from 0 to 1, the height sweeps from -2400 to 2900.
            translate((waveAtmosphereHash(i, 33) - 0.5f) * 10500 - travelX * 0.13f, -2400 + phase * 5300,
                    -3000 - waveAtmosphereHash(i, 34) * 2400 - travelZ * 0.06f);
            rotateX(i + duskTime * a.speed * 0.025f);
            rotateZ(i + phase);
            float side = 25 + waveAtmosphereHash(i, 35) * (lvl.fallingBlocks ? 115 : 65);
            drawFractureStone(side, side * 0.4f, fade, i + a.seed);
            popMatrix();
        }

        strokeWeight(1.5f);
        for (int i = 0; i < a.dustCount; i++) {
            float phase = (duskTime * a.speed / 55 + waveAtmosphereHash(i, 41)) % 1;
            stroke(a.secondary, 45 * sin(phase * PI) * a.opacity);
            point((waveAtmosphereHash(i, 42) - 0.5f) * 9500 - travelX * 0.18f, -2200 + phase * 4800,
                    -2600 - waveAtmosphereHash(i, 43) * 2300 - travelZ * 0.08f);
        }
    }

    public void drawWaveAtmosphereGround(Block b) {
        WaveAtmosphere a = waveAtmosphere;
        // This does nothing until resetWaveAtmosphere has set an atmosphere, and it skips falling
        // blocks.
        if (a == null || b.fallingOrFell()) return;

        // The sample depends only on block position and seed, so the same blocks show seams or
        // motes on every frame.
        float sample = duskHash(b.x + a.seed, b.z);
        // Seams use the low end of the sample and motes the high end. With a density of 0.2, seams
        // appear below 0.2 and motes above 0.92.
        boolean seam = a.seams && sample < a.groundDensity;
        boolean mote = a.motes && sample > 1 - a.groundDensity * 0.4f;
        boolean glow = a.beamGlow && b.tractorBeaming;
        if (!seam && !mote && !glow) return;

        pushStyle();
        noTint();
        emissive(a.accent);
        float h = lvl.cubeSize * 0.5f;
        float pulse = 0.8f + 0.2f * sin(duskTime * a.speed + sample * TWO_PI);

        if (seam) {
            noFill();
            stroke(a.accent, a.groundStrength * pulse);
            strokeWeight(1.2f);
            beginShape();
            vertex(-h * 0.8f, -0.8f, -h * 0.5f);
            vertex(-h * 0.2f, -0.8f, h * 0.1f);
            vertex(h * 0.25f, -0.8f, -h * 0.15f);
            vertex(h * 0.8f, -0.8f, h * 0.45f);
            endShape();
        }
        if (mote) {
            stroke(a.secondary, a.groundStrength * pulse);
            strokeWeight(2);
            point(h * sin(sample * 40), -8 - 12 * (0.5f + 0.5f * sin(duskTime * a.speed * 0.5f + sample * 70)),
                    h * cos(sample * 40));
        }
        if (glow) {
            noStroke();
            // This loop variable hides the ring shape field inside the loop. The discs are drawn
            // from the largest down, so the glow builds toward the centre.
            for (int ring = 4; ring >= 1; ring--) {
                fill(a.accent, a.groundStrength * 0.18f * pulse);
                float r = h * ring / 4;
                beginShape(TRIANGLE_FAN);
                vertex(0, -1, 0);
                // Index 20 lands on the same angle as 0, which closes the fan.
                for (int i = 0; i <= 20; i++)
                    vertex(cos(i * TWO_PI / 20) * r, -1, sin(i * TWO_PI / 20) * r);
                endShape();
            }
        }
        popStyle();
    }

    public void shuffleWaveEncounters() {
        // Each five-wave cycle holds types 0-3 in random order, followed by
        // type 4.
        waveEncounterOrder = new int[waveAttackLevelCount];
        for (int start = 0; start < waveAttackLevelCount; start += 5) {
            int[] bag = {0, 1, 2, 3};
            // This is a Fisher-Yates shuffle. Casting random(j + 1) truncates, so k falls in 0..j
            // inclusive.
            for (int j = bag.length - 1; j > 0; j--) {
                int k = (int) random(j + 1);
                int swap = bag[j];
                bag[j] = bag[k];
                bag[k] = swap;
            }
            for (int j = 0; j < 5 && start + j < waveAttackLevelCount; j++)
                waveEncounterOrder[start + j] = (j == 4) ? 4 : bag[j];
        }
    }

    public void applyWaveEncounter(Level encounter, int wave) {
        // Without a shuffle, wave % 5 still puts type 4 on every fifth wave. The wave must be
        // below 50.
        int type = waveEncounterOrder == null ? wave % 5 : waveEncounterOrder[wave];
        encounter.waveEncounter = type;
        // The variant count is (wave + 1) / 5 clamped to 1..3. Wave 4 allows only variant 0, while
        // wave 14 allows 0 to 2.
        encounter.waveBossVariant = (int) random(constrain((wave + 1) / 5, 1, 3));
        encounter.showHealths = true;
        encounter.showAnimals = true;
        encounter.showAbductions = true;
        encounter.fallingBlocks = false;
        // Waves 0 to 9 give one freeze, and waves 10 to 19 give two.
        encounter.freezes = 1 + wave / 10;
        encounter.healthsValue = 18;
        // The multiply happens before the integer divide, so wave 8 gives 10 + 24 / 4 = 16.
        encounter.uaps = 10 + (wave * 3) / 4;
        encounter.cows = 18;
        encounter.chickens = 18;
        encounter.sheep = 18;

        switch (type) {
        case 0: // Swarm: more craft with weaker tractor beams.
            encounter.uaps = min(64, round(encounter.uaps * 1.3f));
            // The *= and += steps adjust whatever values the Level already holds rather than
            // setting absolute values.
            encounter.minTractorBeamPower *= 0.7f;
            encounter.maxTractorBeamPower *= 0.7f;
            encounter.bulletDamage += 20;
            encounter.terrainHeightMultiplier = 180;
            break;
        case 1: // Raiders: fewer, faster craft.
            encounter.uaps = max(8, round(encounter.uaps * 0.8f));
            encounter.minUapSpeed *= 1.4f;
            encounter.maxUapSpeed = min(0.45f, encounter.maxUapSpeed * 1.4f);
            encounter.terrainHeightMultiplier = 320;
            break;
        case 2: // Rescue rush: stronger tractor beams.
            encounter.uaps = max(8, round(encounter.uaps * 0.85f));
            encounter.minTractorBeamPower *= 1.25f;
            encounter.maxTractorBeamPower *= 1.25f;
            encounter.uapOneInWhatChanceOfDecidingToFire += 3;
            encounter.freezes += 1;
            encounter.terrainHeightMultiplier = 240;
            break;
        case 3: // Supply break: more pickups, fewer enemies.
            encounter.uaps = max(6, round(encounter.uaps * 0.65f));
            encounter.healths += 4;
            encounter.healthsValue = 25;
            encounter.maxTractorBeamPower *= 0.75f;
            encounter.uapOneInWhatChanceOfDecidingToFire += 4;
            encounter.terrainHeightMultiplier = 140;
            break;
        case 4: // Siege: the Mothership appears on the regular fifth wave.
            encounter.uaps = min(64, round(encounter.uaps * 1.2f));
            encounter.uapOneInWhatChanceOfDecidingToFire = max(3, encounter.uapOneInWhatChanceOfDecidingToFire - 2);
            encounter.healths += 2;
            encounter.freezes += 1;
            encounter.terrainHeightMultiplier = 420;
            break;
        }

        // Scale animal counts with the number of UAPs, at least 18 of each.
        int animalsPerKind = max(18, (encounter.uaps + 5) / 3);
        encounter.sheep = animalsPerKind;
        encounter.chickens = animalsPerKind;
        encounter.cows = animalsPerKind;
    }

    public void prepareWaveMothership() {
        waveMothership = null;
        if (!waveAttack || (level + 1) % 5 != 0) return;

        waveMothership = new WaveMothership();
        // The fleet grows by one slot with the mothership last. This requires UAPs to already be
        // filled for this wave.
        UAP[] fleet = new UAP[UAPs.length + 1];
        arrayCopy(UAPs, fleet);
        fleet[UAPs.length] = waveMothership;
        UAPs = fleet;
    }

    public void drawWaveMothershipHud() {
        // The bar is shown only once the mothership has dispatched and until it starts exploding.
        if (waveMothership == null || !waveMothership.hasDispatched || waveMothership.isBlowingUp || waveMothership.isBlowedUp) return;

        WaveMothership m = waveMothership;
        pushStyle();
        float w = width * 0.5f;
        float x = (width - w) / 2, y = height - 115;
        fill(0, 190);
        noStroke();
        rect(x - 12, y - 40, w + 24, 115, 10);
        textFont(gameFont);
        textSize(22);
        textAlign(CENTER);
        fill(255);
        String label = tr(m.variants[m.variant]) + "  " + m.health + " / " + m.maxHealth;
        if (m.enraged()) label += "  " + tr("Enraged");
        uiText(label, width / 2, y - 12);
        fill(65);
        rect(x, y, w, 14);
        fill(m.enraged() ? color(255, 90, 60) : color(80, 220, 220));
        rect(x, y, w * m.health / m.maxHealth, 14);
        fill(255);
        textSize(18);
        uiText(tr(m.instruction()), width / 2, y + 42);
        popStyle();
    }

    public void refreshWindowLayout() {
        // This skips work before setup has built the buffers and on frames where the window size
        // has not changed.
        if (width <= 0 || height <= 0 || titleScreen == null) return;
        if (titleScreen.width == width && titleScreen.height == height) return;

        // The old buffers are disposed before rebuilding so their graphics resources are released.
        titleScreen.dispose();
        n0radText.dispose();
        generateTitleScreen();
        dialogBuffer.dispose();
        loadGraphicsBuffers();

        buttonA_pos.set(width / 2 - 220, height / 2 + 40);
        buttonB_pos.set(width / 2 + 20, height / 2 + 40);
        layoutTitleMenu();

        if (currentScreen == GameScreen.LANGUAGE) createLanguageMenu();
        createSettingsMenuItems();
        // The aim area is the rightmost 28.5% of the window, from 71.5% to the edge.
        aimAreaX = (int) (width * 0.715f);
        aimAreaWidth = (int) (width * 0.285f);
        attribsYoffset = -height / 2;
        droneZtranslate = height * 0.625f;
    }

    public static void main(String[] passedArgs) {
        // The sketch name comes last, so passed arguments follow it and are handed to the sketch.
        // settings() picks full screen or a window from the saved resolution, so no --full-screen here.
        String[] appletArgs = {"--bgcolor=#000000", "--stop-color=#cccccc", "n0rad"};
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }

    class uapBullet {
        PVector loc; // X,Y,Z location vector of bullet
        double xSpeed; // X speed, based on angle needed to hit drone
        double ySpeed; // Y speed, based on angle needed to hit drone
        double zSpeed; // Z speed, based on angle needed to hit drone
        n0radListener listener;
        Boolean done = false;
        int life; // remaining frames before the bullet expires

        uapBullet(PVector startLoc, double xSpd, double ySpd, double zSpd, int life, n0radListener listener) {
            loc = startLoc.copy();
            this.life = life;
            xSpeed = xSpd;
            ySpeed = ySpd;
            zSpeed = zSpd;
            this.listener = listener;
        }

        // Method to update position of UAP bullet
        public void update() {
            // Collision detection for user's drone
            if (loc.x > playerHitboxLeft && loc.x < playerHitboxRight && loc.y > playerHitboxTop && loc.y < playerHitboxBottom && loc.z > playerHitboxFront && loc.z < playerHitboxBack) {
                done = true;
                listener.onBulletHitUserEvent();
            }
            loc.x += xSpeed;
            loc.y += ySpeed;
            loc.z += zSpeed;
            life--;
            if (life <= 0) {
                done = true;
            }
        }

        public void display() {
            pushMatrix();
            translate(loc.x, loc.y, loc.z);
            shape(uapBullet, 0, 0);
            popMatrix();
        }
    }

    interface n0radListener {
        void onBulletHitUserEvent();
    }

  /*** MENU ITEM ***/
  class menuItem {
    int x, y, index, textSize;
    String text;
    boolean wasMouseOver;
    boolean enabled = true;
    boolean pulsating = false;

    menuItem(int x, int y, int idx, String txt, int textSize) {
      this.x = x;
      this.y = y;
      index = idx;
      text = txt;
      this.textSize = textSize;
    }
    public void display(PGraphics drawDest, boolean highlighted) {
      drawDest.pushMatrix();
      drawDest.textSize(textSize);
      drawDest.textAlign(CENTER);
      if (enabled) {
        if (highlighted) {
          // Highlighted items flicker in colour and position.
          drawDest.fill(223 + randomBetween(-32, 32), 223 + randomBetween(-32, 32), 223 + randomBetween(-32, 32));
          uiText(drawDest, text, x + randomBetween(-5, 5), y + randomBetween(-5, 5));
        } else {
          drawDest.fill(223, 159);
          uiText(drawDest, text, x, y);
        }
      } else {
        drawDest.fill(127, 159);
        uiText(drawDest, text, x, y);
      }
      drawDest.popMatrix();
    }
    public boolean mouseOver(int mousex, int mousey) {
      // Item coordinates are relative to the screen centre.
      int mx = mousex - width / 2;
      int my = mousey - height / 2;
      LocalizedRaster raster = rasterText(tr(text), textSize);
      // Wide text is scaled down to fit 90% of the screen, and the hit box uses the same scale. A
      // 2000 px raster on a 1000 px screen gives a fit of 0.45 and a half width of 450 + 16.
      float fit = min(1, width * 0.9f / raster.image.width);
      float flexWidth = raster.image.width * fit / 2 + 16;
      float top = y - raster.baseline * fit;
      float bottom = y + (raster.image.height - raster.baseline) * fit;
      if (mx > x - flexWidth && mx < x + flexWidth && my > top && my < bottom) {
        // The sound plays only when the pointer first moves onto the item, not on every frame it
        // stays there.
        if (!wasMouseOver) playSound(sndMenuMouseOver);
        wasMouseOver = true;
      } else {
        wasMouseOver = false;
      }
      return wasMouseOver;
    }
  }

  /*** UAP MOTHERSHIP WAVE BOSS ***/
  // A boss mothership that fires bursts, may launch escort ships and abducts animals with a tractor beam.
  class WaveMothership extends UAP {
    final int WAITING = 0, ARRIVAL = 1, WARNING = 2, FIRING = 3, APPROACH = 4, CHARGING = 5, BEAM = 6, RECOVERY = 7;
    String[] variants = {"Abductor", "Gunner", "Carrier"};
    int phase = WAITING, elapsed, lastTick, shotTimer, beamDamage, launched, maxHealth, variant;
    float visualOpenness;
    PVector lockedAim = new PVector();
    ArrayList<UAP> escorts = new ArrayList<UAP>();

    WaveMothership() {
      super(new PVector(0, -1600, -900), bulletHitListener, false);
      // At level 9, chunk is 2, so maxHealth is 1100 and the boss becomes enraged at 330 or below.
      int chunk = (level + 1) / 5;
      variant = lvl.waveBossVariant;
      maxHealth = 1000 + (chunk - 1) * 100;
      health = maxHealth;
      lastTick = millis();
    }
    public boolean enraged() { return health <= maxHealth * 0.3f; }
    public boolean exposed() { return phase == CHARGING || phase == BEAM || phase == RECOVERY; }
    public void enter(int next) { phase = next; elapsed = 0; shotTimer = 0; beamDamage = 0; }
    /**
     * Does nothing when there is no target.
     */
    public void releaseAnimal() { if (tgtBlock != null) { tgtBlock.targeted = false; tgtBlock.tractorBeaming = false; tgtBlock.animalReturningToGround = true; tgtBlock = null; } }
    public void interruptBeam() {
      // This relies on the phase numbers being in order: WAITING and ARRIVAL fall below WARNING
      // and cannot be interrupted.
      if (phase < WARNING || isBlowingUp || isBlowedUp) return;
      releaseAnimal();
      enter(RECOVERY);
    }
    @Override
    public void takeBulletDamage(int damage, PVector contact) {
      // Hits are ignored while the boss is exploding, so blowUp is not started a second time.
      if (!hasDispatched || phase == ARRIVAL || isBlowingUp || isBlowedUp) return;
      // The underside is the vulnerable surface; the rest of the hull tolerates only a small amount of chip damage.
      boolean weakPoint = exposed() && contact.y >= loc.y + 15 && abs(contact.x - loc.x) < 160;
      // Weak-point hits count double and hull hits count 0.18, with a floor of 1. Damage 10 gives
      // 20 or 2, and damage 2 on the hull still gives 1.
      int applied = max(1, round(damage * (weakPoint ? 2.0f : 0.18f)));
      health = max(0, health - applied);
      if (phase == BEAM || phase == CHARGING) {
        beamDamage += applied;
        // Enough damage while charging or beaming interrupts the abduction and stuns the boss.
        if (beamDamage >= 130) interruptBeam();
      }
      if (health == 0) {
        releaseAnimal();
        for (UAP escort : escorts) if (!escort.isBlowedUp && !escort.isBlowingUp) escort.blowUp();
        blowUp();
      }
    }
    @Override
    public void takeDamage(int damage) { takeBulletDamage(damage, loc); }
    public Block findAnimal(int xOffset, int zOffset) {
      // Choose the nearest animal that is not yet targeted or falling.
      Block best = null;
      float distance = Float.MAX_VALUE;
      for (Block b : animalBlocks) {
        if (!b.hasAnimal() || b.targeted || b.fallingOrFell()) continue;
        // Grid positions are turned into world x and z. Squared distance is enough to compare
        // them, so no square root is needed.
        float x = b.x * lvl.cubeSize + xOffset - lvl.drawWidth * lvl.cubeSize;
        float z = b.z * lvl.cubeSize + zOffset - lvl.drawDepth * lvl.cubeSize, d = x * x + z * z;
        if (d < distance) { distance = d; best = b; }
      }
      return best;
    }
    public void launchEscort(int xOffset, int zOffset) {
      int active = 0;
      for (UAP escort : escorts) if (!escort.isBlowedUp && !escort.isBlowingUp && !escort.isBlowingUp2) active++;
      // No more than 3 live escorts at a time, and 6 in total for each boss.
      if (active >= 3 || launched >= 6) return;
      Block target = findAnimal(xOffset, zOffset);
      if (target == null) return;
      for (int i = 0; i < UAPs.length; i++) {
        // An escort reuses the slot of a destroyed ship. If no slot is free, none is launched.
        if (!UAPs[i].isBlowedUp) continue;
        UAPs[i].dispose();
        UAP escort = new UAP(loc.copy(), bulletHitListener, false);
        escort.tgtBlock = target;
        // Marking the animal keeps findAnimal from giving the same one to the boss.
        target.targeted = true;
        escort.hasDispatched = true;
        escort.froze = uapsFrozen;
        UAPs[i] = escort;
        escorts.add(escort);
        launched++;
        break;
      }
    }
    @Override
    public void update(int xOffset, int zOffset) {
      // Frame time is held between 0 and 100 ms, so a stall cannot move the boss a long way at
      // once. lastTick is updated before the pause check, so paused time is never counted later.
      int now = millis(), dt = constrain(now - lastTick, 0, 100);
      lastTick = now;
      if (levelPassed || levelFailed || paused) return;
      visualOpenness = lerp(visualOpenness, exposed() ? 1 : 0, min(1, dt * 0.004f));
      if (phase == WAITING) {
        // Waits until every other ship is gone, then arrives.
        for (UAP ship : UAPs) if (ship != this && !ship.isBlowedUp && !ship.isBlowingUp && !ship.isBlowingUp2) return;
        hasDispatched = true;
        loc.set(0, -1600, -900);
        enter(ARRIVAL);
        playSound(sndUapDescent);
        return;
      }
      elapsed += dt;
      rotY += dt * 0.0004f;
      if (phase == ARRIVAL) {
        // The boss descends from -1600 to -180 between 3 and 5 seconds.
        if (elapsed > 3000) loc.y = lerp(-1600, -180, constrain((elapsed - 3000) / 2000.0f, 0, 1));
        if (elapsed >= 5000) enter(WARNING);
      } else if (phase == WARNING) {
        loc.lerp(new PVector(0, -180, -1000), min(1, dt * 0.0015f));
        if (elapsed >= (enraged() ? 1200 : 1800)) {
          // The aim is fixed when firing starts, so every burst follows this direction at speed 24
          // and does not track the player.
          lockedAim = PVector.sub(player, loc).normalize().mult(24);
          enter(FIRING);
        }
      } else if (phase == FIRING) {
        shotTimer -= dt;
        if (shotTimer <= 0) {
          // The Gunner variant fires 5 bullets per burst and the others fire 3, spread 4 apart in
          // x.
          int spread = variant == 1 ? 2 : 1;
          for (int i = -spread; i <= spread; i++) uapBullets.add(new uapBullet(loc.copy(), lockedAim.x + i * 4, lockedAim.y, lockedAim.z, 150, bulletHitListener));
          playPewSound();
          // A 2000 ms firing phase at 650 ms gives 4 bursts: at 0, 650, 1300 and 1950.
          shotTimer = enraged() ? 400 : 650;
        }
        if (elapsed >= 2000) {
          // The escort is launched before the boss picks its own target, so the escort takes the
          // nearest animal and the boss takes the next one.
          if (variant == 2) launchEscort(xOffset, zOffset);
          tgtBlock = findAnimal(xOffset, zOffset);
          if (tgtBlock != null) { tgtBlock.targeted = true; enter(APPROACH); } else enter(RECOVERY);
        }
      } else if (phase == APPROACH || phase == CHARGING || phase == BEAM) {
        if (tgtBlock == null || !tgtBlock.hasAnimal() || tgtBlock.fallingOrFell()) { releaseAnimal(); enter(RECOVERY); return; }
        PVector destination = new PVector(tgtBlock.x * lvl.cubeSize + xOffset - lvl.drawWidth * lvl.cubeSize, tgtBlock.y - 350, tgtBlock.z * lvl.cubeSize + zOffset - lvl.drawDepth * lvl.cubeSize);
        loc.lerp(destination, min(1, dt * 0.003f));
        // Approach moves on to charging after 6 seconds even if the boss has not reached its hover
        // point.
        if (phase == APPROACH && (PVector.dist(loc, destination) < 40 || elapsed > 6000)) enter(CHARGING);
        else if (phase == CHARGING && elapsed >= 1800) enter(BEAM);
        else if (phase == BEAM) {
          tgtBlock.tractorBeaming = true;
          tgtBlock.animalReturningToGround = false;
          // At 0.065 per ms the animal rises 65 units a second, or 78 when enraged.
          tgtBlock.animalY -= dt * (variant == 0 ? 0.065f : 0.045f) * (enraged() ? 1.2f : 1.0f);
          if (tgtBlock.animalActualY() <= loc.y + 60) {
            tgtBlock.hasCow = tgtBlock.hasChicken = tgtBlock.hasSheep = tgtBlock.hasWhale = tgtBlock.hasFrog = false;
            animals++;
            releaseAnimal();
            enter(RECOVERY);
            // Taking the last animal fails the level.
            if (animalCount() == 0) endLevel(false, "All animals were abducted.");
          } else if (elapsed >= 8000) { releaseAnimal(); enter(RECOVERY); }
        }
      } else if (phase == RECOVERY && elapsed >= (enraged() ? 1800 : 2600)) enter(WARNING);
    }
    public String instruction() {
      if (phase == ARRIVAL) return "Mothership incoming!";
      if (phase == WARNING) return "Attack charging - keep moving!";
      if (phase == FIRING) return "Dodge the burst!";
      if (phase == APPROACH) return "Intercept the mothership!";
      if (phase == CHARGING || phase == BEAM) return "Shoot the glowing underside to save the animal!";
      return "Mothership stunned - underside exposed!";
    }
    @Override
    public void display() {
      if (!hasDispatched || isBlowedUp) return;
      if (isBlowingUp || isBlowingUp2) { super.display(); return; }
      pushStyle(); pushMatrix(); translate(loc.x, loc.y, loc.z);
      drawMothershipHybrid(this);
      translate(0, 80, 0);
      if (phase == BEAM && tgtBlock != null) {
        stroke(80, 255, 225, 160); strokeWeight(20);
        line(0, 0, 0, 0, tgtBlock.animalActualY() - loc.y - 80, 0);
      }
      popMatrix(); popStyle();
    }
  }

  /*** WAVE ATMOSPHERE ***/
  // Per-wave visual settings derived from a seeded random generator.
  class WaveAtmosphere {
    boolean ribbons, debris, haze, seams, motes, beamGlow;
    int accent, secondary, seed, ribbonCount, debrisCount, dustCount;
    float speed, opacity, hazeStrength, groundDensity, groundStrength, phase;
    WaveAtmosphere(int wave) {
      this(wave, waveAtmosphereSeed); // Seeded by the per-session value, so a wave always gets the same settings.
    }
    WaveAtmosphere(int wave, long sessionSeed) {
      // Multiplying by a long keeps the wave offset from overflowing int.
      Random rng = new Random(sessionSeed + wave * 104729L);
      seed = rng.nextInt(100000);
      ribbons = rng.nextFloat() < 0.80f;
      debris = rng.nextFloat() < 0.75f;
      haze = rng.nextFloat() < 0.85f;
      seams = rng.nextFloat() < 0.70f;
      motes = rng.nextFloat() < 0.70f;
      beamGlow = rng.nextFloat() < 0.80f;
      int[] colors = {0xFF967CCB, 0xFF64ADA7, 0xFFC49A65, 0xFFBA697D};
      int palette = rng.nextInt(colors.length);
      accent = colors[palette];
      // The offset of 1 to 3, taken mod 4, never picks the accent colour again.
      secondary = lerpColor(accent, colors[(palette + 1 + rng.nextInt(3)) % 4], 0.35f);
      // Progression reaches its full value at wave 49.
      float progression = constrain(wave / 49.0f, 0, 1);
      speed = (0.60f + rng.nextFloat() * 0.65f) * (1 + progression * 0.25f);
      opacity = (0.65f + rng.nextFloat() * 0.30f) * (1 + progression * 0.15f);
      hazeStrength = 18 + rng.nextFloat() * 25;
      groundDensity = 0.025f + rng.nextFloat() * 0.045f;
      groundStrength = 28 + rng.nextFloat() * 30;
      phase = rng.nextFloat() * TWO_PI;
      ribbonCount = 2 + rng.nextInt(3);
      // Between 8 and 16 pieces, plus up to 5 more as waves progress.
      debrisCount = 8 + rng.nextInt(9) + (int)(progression * 5);
      dustCount = 18 + rng.nextInt(23);
    }
  }

  class UAP {
    PVector loc, bulletLoc, tgt;
    ArrayList<Particle> particles = new ArrayList<Particle>();
    ArrayList<BlockParticle> blockParticles = new ArrayList<BlockParticle>();
    volatile Block tgtBlock;       // used to lock onto blocks with animals
    boolean hasDispatched = false; // set once the UAP has received its first target
    Boolean tractorBeamOn = false;
    Boolean idling = false;        // set when there is nothing left to pull at the current target
    Boolean froze = false;         // when set, update() leaves the UAP where it is
    Boolean flashing = false;      // set when the UAP takes damage, causes this UAP to flash
    Boolean wasBlowingUp = false;  // set once the explosion has started
    Boolean isBlowingUp = false;   // when true, performs the explosion stuff
    Boolean isBlowingUp2 = false;
    Boolean isBlowedUp = false;    // set once the explosion has finished
    Boolean isAlarmed = false;     // determines if we're in the alarm zone
    Boolean isUapBulletDispatched = false;

    float speed;                // all UAPs roam at different speeds
    double uapBulletSpeedX;
    double uapBulletSpeedY;
    double uapBulletSpeedZ;
    float rotY;
    float rotZ;
    float explosionXscale;
    float explosionYscale;
    float explosionZscale;
    float explosionAlpha;

    float tractorBeamPower;     // how fast the uap lifts animals off the ground (higher is faster)

    int considerFiringDelay;         // how many draw frames to wait before each die roll check for dispatching a new uapBullet
    int considerFiringCounter;
    int shipType;               // picks between visually distinct ship models
    int health;                 // used to display ship health, and determine when it needs to blow up
    int tractorBeamIntensity;
    int tractorBeamIntensitySpeed;
    int xOffset;
    int zOffset;
    int animals;                // number of animals this ship has abducted
    int flashDuration;
    long flashStartTime;
    long flashEndTime;

    n0radListener listener;
    private ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> pickTargetFuture;

    UAP(PVector l, n0radListener listener) {
      this(l, listener, true);
    }

    /**
     * With autoTarget false no pick is scheduled, and the ship stays put until tgtBlock is set.
     */
    UAP(PVector l, n0radListener listener, boolean autoTarget) {
      speed = randomBetween(lvl.minUapSpeed, lvl.maxUapSpeed);
      uapBulletSpeedZ = randomBetween(lvl.minUapBulletSpeed, lvl.maxUapBulletSpeed);
      rotY = randomBetween(0f, 360f);
      rotZ = randomBetween(0f, 360f);
      explosionXscale = 0.3f;
      explosionYscale = 0.3f;
      explosionZscale = 0.3f;

      tractorBeamPower = randomBetween(lvl.minTractorBeamPower, lvl.maxTractorBeamPower);
      considerFiringDelay = randomBetween(lvl.uapDecisionCounterMin, lvl.uapDecisionCounterMax);
      considerFiringCounter = considerFiringDelay;
      health = 100;
      tractorBeamIntensity = 127;
      tractorBeamIntensitySpeed = 3;
      animals = 0;
      flashDuration = 100;
      loc = l.copy();
      shipType = randomBetween(0, 2);
      if (autoTarget) {
        // The first target is picked on the executor's thread after rotY * 45 ms, so ships start
        // moving at staggered times; with rotY in 0..360 the delay is at most about 16 s. tgtBlock
        // is volatile because that thread writes it. While every animal is taken, the pick is
        // tried again each second; pickNewTarget cancels the retries once it has a target. The
        // lock keeps two ships' first picks from taking the same animal at once.
        pickTargetFuture = exec.scheduleWithFixedDelay(() -> {
          synchronized (UAP.class) {
            if (tgtBlock == null && !allTargetableAnimalsGone()) pickNewTarget();
          }
        }, (long) (rotY * 45f), 1000, TimeUnit.MILLISECONDS);
      }
      this.listener = listener;
    }

    public void cancelPick() {
      if (pickTargetFuture != null) {
        // false lets a pick that is already running finish.
        pickTargetFuture.cancel(false);
      }

    }
    /**
     * Stops the executor thread and any pending target pick; without it the thread outlives the
     * ship.
     */
    public void dispose() {
      exec.shutdownNow();
    }

    public void pickNewTarget() {
      // Cancelling first stops a still-pending scheduled pick from later replacing the target
      // chosen here.
      cancelPick();
      // Release the old block so other ships may pick it again.
      if (tgtBlock != null) {
        tgtBlock.targeted = false;
      }
      int x, z;
      Block b;
      // This loop only ends once some block has an animal, is untargeted, is not falling and has a
      // texture, so callers check allTargetableAnimalsGone() first.
      do {
        z = randomBetween(0, lvl.gridDepth * 2);
        x = randomBetween(0, lvl.gridWidth * 2);
        b = blocks[z][x];
      } while (!b.hasAnimal() || b.targeted || b.fallingOrFell() || b.textureIndex == -1);
      tgtBlock = b;
      tgtBlock.targeted = true;
    }

    public void takeBulletDamage(int damage, PVector contact) {
      takeDamage(damage);
    }

   public void takeDamage (int damageToTake) {
      if (tutorialActive() && tutorialStep < 13) {
        return;
      }
      // hasDispatched is set in update() once a target exists, so ships waiting for their first
      // target cannot be damaged.
      if (!hasDispatched) { // all targets must be active before we can destroy them
        return;
      }
      health-=damageToTake;
      if (health <= 0 ) {
        if (randomBetween(0, 3) == 2) {
          blowUp2();
        } else {
          blowUp();
        }
      } else {
        flashing = true;
        flashStartTime = millis();
        triggerFlash();
        playUapDamagedSound();
      }
    }

    public void blowUp() {
      isBlowingUp = true;
      if (tgtBlock != null) {
        tgtBlock.targeted = false;
        tgtBlock.tractorBeaming = false;
        tgtBlock.animalReturningToGround = true;
      }
      playExplodeSound();
    }

    public void blowUp2() {
      isBlowingUp2 = true;
      if (tgtBlock != null) {
        tgtBlock.targeted = false;
        tgtBlock.tractorBeaming = false;
        tgtBlock.animalReturningToGround = true;
      }
      triggerFlash();
      playExplode2Sound();
    }

    public void update(int offsetX, int offsetZ) {
      if (flashing && millis() > flashStartTime + flashDuration ) {
        flashing = false;
      }

      // Flash expiry is checked above so a frozen or exploding ship still stops flashing.
      if (froze || isBlowingUp || isBlowingUp2) return;

      // Nothing moves or fires until the first target has been set.
      if (hasDispatched || tgtBlock != null) {
        if (tgtBlock != null) {
          hasDispatched = true;
          float tgtX, tgtY, tgtZ;
          // Converts grid columns to world units relative to the current offset; with cubeSize
          // 100, drawWidth 10, offsetX 0 and x 12, tgtX is 1200 - 1000 = 200.
          tgtX = tgtBlock.x * lvl.cubeSize + (offsetX - lvl.drawWidth * lvl.cubeSize);
          // Hover height: 250 above the water surface for cubeStyle 6, level 0 on heaving ground,
          // otherwise 300 above the block.
          tgtY =tgtBlock.cubeStyle == 6 ? tgtBlock.waterY - 250 : lvl.heavingGround ? 0 : tgtBlock.y - 300;
          tgtZ = tgtBlock.z * lvl.cubeSize + (offsetZ - lvl.drawWidth * lvl.cubeSize);
          tgt = new PVector(tgtX, tgtY, tgtZ);
          if (tgtBlock.fallingOrFell()) {
            idling = true;
          }

          // lerp moves a fixed fraction of the remaining distance each frame and slows near the
          // end, so arrival is taken as being within 20 units.
          if (PVector.dist(loc, tgt) < targetProximityRequirement) {
            if (!idling) {
              if (tgtBlock.hasAnimal()) {
                tractorBeamOn = true;
                tgtBlock.tractorBeaming = true;
                // During the tutorial the lift stops once the animal is within 100 units below the
                // ship, so it is never abducted there.
                if (!tutorialActive() || tgtBlock.animalActualY() > loc.y + 100) {
                  // on level 7 outside a wave attack, whales are pulled up three times as fast
                  tgtBlock.animalY -= tractorBeamPower * (!waveAttack && level == 7 && tgtBlock.hasWhale ? 3 : 1 );
                }
                // The animal counts as abducted once it rises above the ship's own height.
                if (tgtBlock.animalActualY() < loc.y) {
                  animals++;
                  if (tgtBlock.hasCow) {
                    tgtBlock.hasCow = false;
                    playMooSound();
                  }
                  if (tgtBlock.hasChicken) {
                    tgtBlock.hasChicken = false;
                    playBugawwwkSound();
                  }
                  if (tgtBlock.hasSheep) {
                    tgtBlock.hasSheep = false;
                    playBaaahSound();
                  }
                  if (tgtBlock.hasWhale) {
                    tgtBlock.hasWhale = false;
                    playWhaleSound();
                  }
                  if (tgtBlock.hasFrog) {
                    tgtBlock.hasFrog = false;
                    playCroakSound();
                  }
                  tractorBeamOn = false;
                  tgtBlock.tractorBeaming = false;
                  if (allTargetableAnimalsGone()) {
                    idling = true;
                    // The levelFailed check keeps endLevel from being called again by every idle
                    // ship.
                    if (!levelFailed && animalCount() == 0) {
                      endLevel(false, "All animals were abducted.");
                    }
                  } else {
                    pickNewTarget();
                  }
                }
              }
            } else {
              // An idle ship resumes as soon as any targetable animal appears again.
              if (!allTargetableAnimalsGone()) {
                idling = false;
                pickNewTarget();
              }
            }
          } else {
            loc.lerp(tgt, speed);
          }
        }

        // The spin angles are radians, so they wrap after a full turn.
        rotY+=uapRotationSpeed;
        if (rotY > TWO_PI) {
          rotY-=TWO_PI;
        }
        rotZ+=uapRotationSpeed;
        if (rotZ > TWO_PI) {
          rotZ-=TWO_PI;
        }
        // Bounces between 127 and 256 in steps of 3 to pulse the beam colour.
        tractorBeamIntensity += tractorBeamIntensitySpeed;
        if (tractorBeamIntensity > 255 || tractorBeamIntensity < 128) {
          tractorBeamIntensitySpeed*=-1;
        }

        Boolean amIinTargetableRange = loc.x > lvl.uapAlarmBoxLeft && loc.x < lvl.uapAlarmBoxRight
          && loc.y > lvl.uapAlarmBoxTop && loc.y < lvl.uapAlarmBoxBottom
          && loc.z > lvl.uapAlarmBoxBack && loc.z < lvl.uapAlarmBoxFront;

        // A ship becomes alarmed as soon as it enters the alarm box, but leaving it or ending the
        // level is only noticed when the firing counter runs out.
        if (!isAlarmed) {
          if (levelPassed || levelFailed || !amIinTargetableRange) {
            isAlarmed = false;
          } else {
            isAlarmed = true;
          }
        } else {
          considerFiringCounter--;
          if (considerFiringCounter == 0) {
            considerFiringCounter = considerFiringDelay;
            if (levelPassed || levelFailed || !amIinTargetableRange) {
              isAlarmed = false;
            } else {
              // Damaged ships get a one smaller bound, so they decide to fire more often.
              if (randomBetween(0, lvl.uapOneInWhatChanceOfDecidingToFire - (health < 100 ? 1 : 0)) == 0) {
                boolean deliberatelyMiss = randomBetween(0, lvl.uapOneInWhatChanceOfMissingShot) == 0;
                PVector velocity = aimedUapBulletVelocity(loc, (float)uapBulletSpeedZ, deliberatelyMiss);

                // The counter has already been reset, so the next shot is considered a full delay
                // later.
                if (velocity == null) {
                  return;
                }
                uapBulletSpeedX = velocity.x;
                uapBulletSpeedY = velocity.y;
                uapBullets.add(new uapBullet(loc, uapBulletSpeedX, uapBulletSpeedY, uapBulletSpeedZ, 100, listener));
                playPewSound();
              }
            }
          }
        }
      }
    }


   public void display() {
      // Ships outside the drawn area are skipped, except while exploding, so explosions always
      // finish.
      if (!hasDispatched || (loc.z < (-lvl.drawDepth * lvl.cubeSize) && !isBlowingUp && !isBlowingUp2) || (loc.z > lvl.drawDepth * lvl.cubeSize && !isBlowingUp && !isBlowingUp2) || (loc.x < (-lvl.drawWidth * lvl.cubeSize) && !isBlowingUp && !isBlowingUp2) || (loc.x > lvl.drawWidth * lvl.cubeSize && !isBlowingUp && !isBlowingUp2))
        return;

      float canvasWidth = 80;
      collectShipAudio(this);
      pushMatrix();
      translate(loc.x, loc.y, loc.z);
      noStroke();

      if (showHitbox) {
        box(uapHitboxWidth, uapHitboxHeight, uapHitboxDepth);
      }


      if (!isBlowingUp && !isBlowingUp2) {
        pushMatrix();
        // Type 0 is drawn squashed, including its health bar, and only spins around Y.
        if (shipType == 0) {
          scale(1.66f, .5f, 1.66f);
          textSize(32);
          fill(255, 255, 255, 64);
          rect(0 - canvasWidth / 2, -100, canvasWidth, 30, 5);
          fill(getHealthColor(), 127);
          // Health 0..100 maps to a bar of 0..70 wide; health 50 gives 35.
          float uapHealthWidth = map(health, 0, 100, 0, canvasWidth - 10);
          translate(0, 0, 5);
          rect(5 - canvasWidth / 2, -95, uapHealthWidth, 20, 5);
          translate(0, 0, -5);
          uiText(health, -canvasWidth / 2, -105);
          rotateY(rotY);
          if (flashing) {
            shape(whiteUap, 0, 0);
          } else {
            shape(uap, 0, 0);
          }
        } else {
          textSize(32);
          fill(255, 255, 255, 64);
          rect(0 - canvasWidth / 2, -100, canvasWidth, 30, 5);
          fill(getHealthColor(), 127);
          float uapHealthWidth = map(health, 0, 100, 0, canvasWidth - 10);
          translate(0, 0, 5);
          rect(5 - canvasWidth / 2, -95, uapHealthWidth, 20, 5);
          translate(0, 0, -5);
          uiText(health, -canvasWidth / 2, -105);
          rotateY(rotY);
          rotateX(rotZ);
          if (flashing) {
            shape(whiteUap2, 0, 0);
          } else {
            shape(uap2, 0, 0);
          }
        }

        if (devMode) {
          uiText(isAlarmed ? "Alarmed" : "", 0, -160);
          uiText(loc.x, 0, -130);
          uiText(loc.y, 0, -100);
          uiText(considerFiringCounter, 0, -200);
        }
        popMatrix();
      }

      // wasBlowingUp is set only after spawning, so particles are added exactly once per
      // explosion.
      if (!wasBlowingUp && isBlowingUp) { //we just started blowing up
        for (int i = 0; i < 50; i++) {
          particles.add(new Particle(new PVector()));
        }
      }

      if (!wasBlowingUp && isBlowingUp2) { //we just started blowing up
        for (int i = 0; i < 70; i++) {
          blockParticles.add(new BlockParticle(new PVector()));
        }
      }

      if (!wasBlowingUp && (isBlowingUp || isBlowingUp2)) {//we just started blowing up
        isUapBulletDispatched = false;
        explosionAlpha = 80;
        wasBlowingUp = true;
      }

      if (isBlowingUp) { // lets blow up that ship
        // Iterating backwards lets dead particles be removed without skipping the next one.
        for (int i = particles.size() - 1; i >= 0; i--) {
          Particle p = particles.get(i);
          if (!paused) {
            p.update();
          }
          p.display();
          if (p.isDead()) {
            particles.remove(i);
          }
        }
      } else if (isBlowingUp2) { // lets blow up that ship
        for (int i = blockParticles.size() - 1; i >= 0; i--) {
          BlockParticle p = blockParticles.get(i);
          if (!paused) {
            p.update();
          }
          p.display();
          if (p.isDead()) {
            blockParticles.remove(i);
          }
        }
      }

      if (isBlowingUp || isBlowingUp2) {
        // While paused the explosion stays on screen but stops growing.
        if (!paused) {
          explosionXscale += explosionSpeed;
          explosionYscale += explosionSpeed * 0.67f;
          explosionZscale += explosionSpeed;
          explosionAlpha -= 2;
        }
        scale(explosionXscale, explosionYscale, explosionZscale);
        shape(explosion, 0, 0);
        // Growing from 0.3 by 0.05 per frame, the explosion ends after about 35 unpaused frames.
        if (explosionXscale > 2.0f) {
          wasBlowingUp = false;
          isBlowingUp = false;
          isBlowingUp2 = false;
          isBlowedUp = true;
          explosionXscale = 0.2f;
          explosionYscale = 0.2f;
          explosionZscale = 0.2f;
        }
      } else if (!isBlowedUp && tgtBlock != null) { // draw the tractor beam
        if (tgtBlock.tractorBeaming) {
          blendMode(ADD);
          fill(tractorBeamIntensity * .66f, tractorBeamIntensity * .75f, 0, 100);
          pushMatrix();
          translate(0, 25, 0);
          drawCylinder(5, 33, 275, 6);
          popMatrix();
          blendMode(BLEND);
          fill(255, 255, 255, 255);
        }
      }

      popMatrix();
    }

    /**
     * Fades from red through yellow to green; health 25 gives g = 127, and health 75 gives r =
     * 127.
     */
    public int getHealthColor() {
      int r, g;
      // Health can drop below 0 after a hit, so it is clamped before mapping.
      int tmpHealth = constrain(health, 0, 100);
      if (tmpHealth < 50) {
        r = 255;
        g = parseInt(map(tmpHealth, 0, 50, 0, 255));
      } else {
        r = parseInt(map(tmpHealth, 50, 100, 255, 0));
        g = 255;
      }
      return color(r, g, 0);
    }
  }

  class Star {

    float x, y, z;

    Star() {
      x = random(-width, width);
      y = random(-height, height);
      z = random(width);
    }

    public void update() {
      // Stars fly toward the viewer at 10 units per frame; they respawn at the back before z
      // reaches 0, so x / z never divides by zero.
      z = z - 10;
      if (z < 1) {
        z = width;
        x = random(-width, width);
        y = random(-height, height);
      }
    }

    public void display(PGraphics pg) {
      // Perspective projection: screen position is x / z scaled by width.
      float sx = map(x / z, 0, 1, 0, width);
      float sy = map(y / z, 0, 1, 0, height);
      // Near stars are drawn up to 12 wide, far ones 1.
      float r = map(z, 0, width, 12, 1);
      pg.fill(255);
      pg.noStroke();
      pg.ellipse(sx, sy, r, r);
    }
  }

	class Skyhorse {
		int blockX, blockZ, sinePhase;

		PVector loc;
		float xMovementOffset, zMovementOffset;
		float xMovement, zMovement;

		Boolean isBlowingUp = false;
		Boolean isBlowedUp = false;
		ArrayList<ParticleFetti> skyhorseExplosion = new ArrayList<ParticleFetti>();

		Skyhorse(int blockX, int blockZ) {
			loc = new PVector(0, -200, 0);
			this.blockX = blockX;
			this.blockZ = blockZ;
			this.xMovement = randomBetween(-2.5f, 2.5f);
			this.zMovement = randomBetween(-2.5f, 2.5f);
			sinePhase = randomBetween(0, 360);
		}

		/**
		 * Y is reset to -300 each frame and then bobbed by up to 5 table units, so the bob never
		 * accumulates. The % 360 keeps the index in 0..359 whatever the starting phase.
		 */
		public void update(int xOffset, int zOffset) {
			loc.y = -300;
			loc.y += (sineTable[sinePhase % 360] * 5);
			sinePhase = (sinePhase + 1) % 360;

			// The position uses the drift offset from the previous frame, because the offsets are
			// advanced only after x and z are set.
			loc.x = (blockX * lvl.cubeSize) + (xOffset - (lvl.drawWidth * lvl.cubeSize)) + xMovementOffset - (lvl.gridWidth * lvl.cubeSize); 
			loc.z = (blockZ * lvl.cubeSize) + (zOffset - (lvl.drawWidth * lvl.cubeSize)) + zMovementOffset - (lvl.gridDepth * lvl.cubeSize);
			xMovementOffset += xMovement;
			zMovementOffset += zMovement;

			// abs() forces the direction away from the edge, so a skyhorse still outside ±2 grid
			// extents on the next frame keeps heading back rather than flipping again.
			if (loc.x > 2 * lvl.gridWidth * lvl.cubeSize) {xMovement = -abs(xMovement);}
			if (loc.x < -(2 * lvl.gridWidth * lvl.cubeSize)) {xMovement = abs(xMovement);}
			if (loc.z > 2 * lvl.gridDepth * lvl.cubeSize) {zMovement = -abs(zMovement);}
			if (loc.z < -(2 * lvl.gridDepth * lvl.cubeSize)) {zMovement = abs(zMovement);}
		}

		public void display() {
			if (		loc.z < -(lvl.drawDepth * lvl.cubeSize) 
					||	loc.z > (lvl.drawDepth * lvl.cubeSize)
					||	loc.x < -(lvl.drawWidth * lvl.cubeSize)
					||	loc.x > (lvl.drawWidth * lvl.cubeSize)) return;

			pushStyle();
			pushMatrix();
			translate(loc.x, loc.y, loc.z);

			if (isBlowingUp) {
				handleExplosion();
			} else {
				rotateY(0.25f * sin(sinePhase * radians(0.5f)));

				// Mirror the model so it faces its horizontal direction of travel.
				if (xMovement < 0) scale(-1, 1, 1);

				drawSkyhorse(radians(sinePhase));
			}

			popMatrix();

			popStyle();
		}

		public void blowUp() {
			isBlowingUp = true;
			skyhorsesDestroyed++;
			playSound(sndSplat);
			for (int i = 0; i < 50; i++) {
				// Particles start at the local origin, which display() has already translated to
				// the skyhorse.
				skyhorseExplosion.add(new ParticleFetti(new PVector()));
			}

			// On open-sky levels, losing any skyhorse fails the level.
			if (isOpenSkyLevel()) {
				endLevel(false, "A skyhorse exploded.");
			}
		}

		public void handleExplosion() {
			// The flags flip one frame after the last particle is removed, since the check runs
			// before the loop empties the list.
			if (skyhorseExplosion.size() == 0) {
				isBlowingUp = false;
				isBlowedUp = true;
			}

			// Backwards so removal does not interfere with iteration.
			for (int i = skyhorseExplosion.size() - 1; i >= 0; i--) {
				ParticleFetti p = skyhorseExplosion.get(i);

				// While paused, particles are still drawn but do not advance.
				if (!paused) {
					p.update();
				}

				p.display();

				if (p.isDead()) {
					skyhorseExplosion.remove(i);
				}
			}
		}	
	}

	class RapidBullet {
		PVector loc;
		PVector vel;
		float numX, bulletFinalZ;
		Boolean done;

		RapidBullet(PVector startLoc) {
			vel = new PVector(0, 0, 150);
			bulletFinalZ = -2500;
			numX = (mouseX - width / 2.0f) / (width / 308.0f);
			done = false;
			loc = startLoc.copy();

			vel.x = 0; vel.y = 0; vel.z = -100;

			// A misfire happens only when randomBetween returns 0. It then adds up to ±21 sideways
			// and vertical drift per frame.
			if (randomBetween(0, lvl.oneInWhatChanceOfMisfiringRapidBullet) == 0) {
				vel.x += randomBetween(-21.0f, 21.0f);
				vel.y += randomBetween(-21.0f, 21.0f); 
			}
		}

		public void update() {

			// During a boss fight, only the boss can be hit. UAPs and airplanes are ignored.
			if (!bossFightInProgress) {
				for (UAP u : UAPs) {
					if (			u.hasDispatched 
							&& 		loc.x > u.loc.x - uapHitboxWidth 	&& loc.x < u.loc.x + uapHitboxWidth 
							&& 		loc.y > u.loc.y - uapHitboxHeight 	&& loc.y < u.loc.y + uapHitboxHeight
							&& 		loc.z > u.loc.z - uapHitboxDepth 	&& loc.z < u.loc.z + uapHitboxDepth 
							&& 		!u.isBlowedUp && !u.isBlowingUp) {
						
						u.blowUp();
						done = true;
						// The level is passed as soon as the last UAP is hit.
						if (uapCount() == 0) endLevel(true, "");
					}
				}

				for (Airplane a : airplanes) {
					if (			loc.x > a.loc.x - airplaneHitboxWidth		&&		loc.x < a.loc.x + airplaneHitboxWidth
							&& 		loc.y > a.loc.y - airplaneHitboxHeight		&&		loc.y < a.loc.y + airplaneHitboxHeight
							&& 		loc.z > a.loc.z - airplaneHitboxDepth		&&		loc.z < a.loc.z + airplaneHitboxDepth
							&& 		!a.isBlowedUp && !a.isBlowingUp) {

						a.blowUp();	
						done = true;
					}
				}				
			} else {
				if (			loc.x > boss.loc.x - 120 	&& loc.x < boss.loc.x + 120
						&& 		loc.y > boss.loc.y - 55  	&& loc.y < boss.loc.y + 55
						&& 		loc.z > boss.loc.z - 120 	&& loc.z < boss.loc.z + 120
						&& 		!boss.isBlowedUp && !boss.isBlowingUp) {
					boss.bossHealth -= lvl.bossHealthLossPerHit;	
					playSound(sndExplode);
					done = true;

					if (boss.bossHealth <= 0) {
						boss.blowUp();
						endLevel(true, "");
					}
				}
			}

			// The hit tests above use the position from before this move.
			loc.add(vel);

			if (loc.z <= bulletFinalZ) done = true;
		}

		public void display() {				
			pushMatrix();
			translate(loc.x, loc.y, loc.z);
			fill(191);
			drawHeart();
			popMatrix();
		}
	}

	class Pig {
		LocVelAnglePitch locs[];

		int id, xBound, zBound, drawBoundX, drawBoundZ, sineIndex;
		int sineIndex2, oinkTicker;
		int pigTrailLength, headPig, trailUpdateTicker, considerFiringTicker;
		final int alarmBoxWidth = 1750;
		final int alarmBoxDepth = 1750;
		final int alarmBoxHeight = 1000;
		final int bulletSteps = 50;
		final int trailUpdateInterval = 7;
		final int considerFiringInterval = 150; // how often the pig can consider firing. But it doesn't always.
		final int oneInWhatChanceOfMisfire = 3;

		Pig(int id, int xUpperLimit, int yUpperLimit, int zUpperLimit, int drawWidth, int drawDepth) {
			xBound = xUpperLimit;
			zBound = zUpperLimit;
			drawBoundX = drawWidth;
			drawBoundZ = drawDepth;
			pigTrailLength = 7;
			// locs[headPig] is the live pose. Lower indices are older snapshots of it, with index
			// 0 the oldest.
			headPig = pigTrailLength - 1;

			locs = new LocVelAnglePitch[pigTrailLength];
			locs[headPig] = new LocVelAnglePitch(
					new PVector(randomBetween(-xUpperLimit, xUpperLimit), randomBetween(-yUpperLimit, yUpperLimit) - 300, randomBetween(-zUpperLimit, zUpperLimit)),
					PVector.random3D(),
					0.0f,
					0.0f
					);

			// Y is zeroed after random3D, so the horizontal speed is at most the 11.5–18.5
			// multiplier.
			locs[headPig].vel.y = 0;
			locs[headPig].vel.mult(randomBetween(11.5f, 18.5f));

			// Every trail entry starts as a copy of the head, so the trail is collapsed at spawn.
			for (int i = 0; i < headPig; i++) {
				locs[i] = locs[headPig].copy();
			}

			this.id = id;
			sineIndex = 0;
			// Starting 270 table steps apart keeps the pitch out of phase with the vertical bob.
			sineIndex2 = 270;
			oinkTicker = randomBetween(0, 10000);
		}

		public void update() {
			locs[headPig].loc.add(locs[headPig].vel);

			if (		(locs[headPig].loc.x < -xBound)
					|| 	(locs[headPig].loc.x > xBound)) {

				// Turned back toward the bounds, so a pig pushed far past one cannot flip every frame.
				locs[headPig].vel.x = locs[headPig].loc.x < -xBound ? abs(locs[headPig].vel.x) : -abs(locs[headPig].vel.x);
			}

			if (		(locs[headPig].loc.z < -zBound)
					|| 	(locs[headPig].loc.z > zBound)) {

				locs[headPig].vel.z = locs[headPig].loc.z < -zBound ? abs(locs[headPig].vel.z) : -abs(locs[headPig].vel.z);
			}

			// This turns velocity into a Y rotation. With it, sin(angle) and cos(angle) are the x
			// and z parts of the heading, which rainbowTrailPosition relies on.
			locs[headPig].angle = HALF_PI - atan2(locs[headPig].vel.z, locs[headPig].vel.x);

			sineIndex = (sineIndex + 1) % 360;
			sineIndex2 = (sineIndex2 + 1) % 360;

			float sineValue = sineTable[sineIndex];
			float sineValue2 = sineTable[sineIndex2];

			locs[headPig].loc.y = -300 + (sineValue * 2);
			locs[headPig].pitch = sineValue2 * 0.01f;

			trailUpdateTicker++;

			if (trailUpdateTicker >= trailUpdateInterval) {
				trailUpdateTicker = 0;

				// Each snapshot moves down one slot every 7 frames, so the 7 poses span about 42
				// frames of path. copy() keeps them from sharing vectors with the head.
				for (int i = 0; i < headPig; i++) {
					locs[i] = locs[i + 1].copy();
				}
			}

			// The ticker saturates at 150, so a pig can fire on the first frame a target enters
			// range. It resets only once a target has been found.
			considerFiringTicker = min(considerFiringTicker + 1, considerFiringInterval);
			if (considerFiringTicker < considerFiringInterval) return;

			// find closest UAP in range
			UAP target = null;
			float nearestDistance = Float.POSITIVE_INFINITY;

			for (UAP uap : UAPs) {
				// The alarm box ignores height.
				if (			uap.loc.x > locs[headPig].loc.x - alarmBoxWidth 	&&		uap.loc.x < locs[headPig].loc.x + alarmBoxWidth
						&& 		uap.loc.z > locs[headPig].loc.z - alarmBoxDepth	&&		uap.loc.z < locs[headPig].loc.z + alarmBoxDepth
						&& 		uap.hasDispatched && !uap.isBlowingUp && !uap.isBlowedUp && !uap.isBlowingUp2
						) {

					float distance = PVector.dist(locs[headPig].loc, uap.loc);

					if (distance < nearestDistance) {
						nearestDistance = distance;
						target = uap;
					}
				}
			}

			if (target == null) return;  // can't see any targets, don't fire

			considerFiringTicker = 0;

			if (randomBetween(0, oneInWhatChanceOfMisfire) != 0) return;

			float randVariationX = 0.0f;
			float randVariationY = 0.0f;
			float randVariationZ = 0.0f;

			if (randomBetween(0, oneInWhatChanceOfMisfire) == 0) {
				randVariationX = randomBetween(-.125f, .125f);
				randVariationY = randomBetween(-.125f, .125f);
				randVariationZ = randomBetween(-.125f, .125f);
			}

			// Dividing by 50 steps aims at the target's position at this moment. For example, a
			// target 1000 units away in x gives 20 per step. The ±0.125 jitter shifts the shot by
			// up to ±6.25 over 50 steps.
			float bulletXSpeed = (((target.loc.x - locs[headPig].loc.x) / bulletSteps) + randVariationX);
			float bulletYSpeed = (((target.loc.y - locs[headPig].loc.y) / bulletSteps) + randVariationY); 
			float bulletZSpeed = (((target.loc.z - locs[headPig].loc.z) / bulletSteps) + randVariationZ); 

			bullets.add(new Bullet(locs[headPig].loc, bulletXSpeed, bulletYSpeed, bulletZSpeed, 100));

			playOinkSound();
		}

		final int[] trailColors = {
			0xFFFF4560,
			0xFFFF982F,
			0xFFFFE54D,
			0xFF58EB87,
			0xFF43CFFF,
			0xFF6977FF,
			0xFFD56BFF,
		};

		public PVector rainbowTrailPosition(int index) {
			LocVelAnglePitch pose = locs[index];
			float localY = -44;
			// A point 44 up and 36 behind the pig, rotated by its pitch and then its heading.
			float localZ = -36;
			float y = localY * cos(pose.pitch) - localZ * sin(pose.pitch);
			float z = localY * sin(pose.pitch) + localZ * cos(pose.pitch);

			return new PVector(
					pose.loc.x + z * sin(pose.angle),
					pose.loc.y + y,
					pose.loc.z + z * cos(pose.angle)
					);
		}

		public void drawRainbowTrail() {
			pushStyle();
			colorMode(RGB, 255);
			noStroke();

			for (int band = 0; band < trailColors.length; band++) {
				emissive(trailColors[band]);
				beginShape(QUAD_STRIP);

				for (int i = 0; i <= headPig; i++) {
					PVector p = rainbowTrailPosition(i);
					// Freshness runs from 0 at the oldest pose to 1 at the head, so the trail
					// tapers to nothing at the tail.
					float freshness = i / (float)headPig;
					float width = 5.5f * freshness;
					fill(trailColors[band], 185.0f * freshness);

					// (band - 3.5) centres the seven bands on the path. Band 0 spans -3.5w to
					// -2.5w, and band 6 spans 2.5w to 3.5w.
					float edge = (band - 3.5f) * width;
					vertex(p.x, p.y + edge, p.z + edge * 0.55f);
					edge += width;
					vertex(p.x, p.y + edge, p.z + edge * 0.55f);
				}

				endShape();
			}

			emissive(255);

			for (int i = 0; i < headPig; i++) {
				PVector a = rainbowTrailPosition(i);
				PVector b = rainbowTrailPosition(i + 1);
				float freshness = (i + 0.5f) / (float)headPig;

				for (int star = 0; star < 3; star++) {
					// The seed is fixed per segment, star and pig, so star positions are steady
					// and only the brightness animates.
					float seed = i * 2.399f + star * 4.13f + id * 1.7f;
					// 12 cycles per 360 ticks, so the twinkle is continuous when sineIndex wraps.
					float twinkle = 0.5f + 0.5f * sin(sineIndex * 12 * radians(1) + seed);
					float along = (star + 0.5f) / 3.0f;
					float scatter = 12.0f + 16.0f * freshness;
					float x = lerp(a.x, b.x, along) + cos(seed) * scatter;
					float y = lerp(a.y, b.y, along) + sin(seed) * scatter;
					float z = lerp(a.z, b.z, along) + cos(seed * 1.7f) * scatter;
					float radius = (3.0f + 7.0f * twinkle) * freshness;
					stroke(trailColors[(i + star) % trailColors.length], 210.0f * freshness);
					strokeWeight(2.0f);
					line(x - radius, y, z, x + radius, y, z);
					line(x, y - radius, z, x, y + radius, z);
					line(x, y, z - radius, x, y, z + radius);
					stroke(255, (100.0f + 155.0f * twinkle) * freshness);
					strokeWeight(3.0f);
					point(x, y, z);
				}
			}

			popStyle();
		}

		public void display() {
			if (	locs[headPig].loc.x < -drawBoundX
					||	locs[headPig].loc.x > drawBoundX
					|| 	locs[headPig].loc.z < -drawBoundZ
					||  locs[headPig].loc.z > drawBoundZ) return;

			drawRainbowTrail();

			pushMatrix();
			translate(locs[headPig].loc.x, locs[headPig].loc.y, locs[headPig].loc.z);
			rotateY(locs[headPig].angle);
			rotateX(locs[headPig].pitch);
			drawPig(4);
			popMatrix();
		}

		/**
		 * Every trail pose is shifted, not only the head, so the trail stays attached when the
		 * world scrolls.
		 */
		public void move(int xChange, int zChange) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.x += xChange;
				locs[i].loc.z += zChange;
			}
		}

		public void moveLeft(int amt) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.x += amt;
			}
		}

		public void moveRight(int amt) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.x -= amt;
			}
		}

		public void moveForward(int amt) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.z += amt;
			}
		}

		public void moveBackward(int amt) {
			for (int i = 0; i < pigTrailLength; i++) {
				locs[i].loc.z -= amt;
			}
		}
	}

	class SpiralMissile {
		PVector loc, vel, target;
		float angle = 0;
		float spiralRadius = 4;
		float spiralSpeed = 0.3f;
		float forwardSpeed = 25;

		ArrayList<SmokeParticle> trail = new ArrayList<SmokeParticle>();

		boolean active = true;
		boolean firedByPlayer = false;

		SpiralMissile(PVector start, PVector target, boolean firedByPlayer) {
			this.loc = start.copy();
			this.target = target.copy();
			this.vel = PVector.sub(target, start).normalize().mult(forwardSpeed);
			this.firedByPlayer = firedByPlayer;
		}

		public void update() {
			if (!active) return;

			// forward motion
			loc.add(vel);

			// spiral rotation
			angle += spiralSpeed;
			// When vel is parallel to the Y axis, this cross product is zero and the missile flies
			// without spiralling.
			PVector right = vel.copy().cross(new PVector(0, 1, 0)).normalize();
			PVector up = right.copy().cross(vel).normalize();
			PVector spiralOffset = right.copy().mult(cos(angle) * spiralRadius)
					.add(up.copy().mult(sin(angle) * spiralRadius));
			// The rotating offset is added to loc each frame, not to a fixed centreline. Steps of
			// 4 turning 0.3 rad per frame trace a circle of radius about 4 / (2·sin 0.15) ≈ 13
			// around the forward path.
			loc.add(spiralOffset);

			// trail
			trail.add(new SmokeParticle(loc.copy()));

			// impact
			if (PVector.dist(loc, target) < 100) {
				triggerFlashRed();
				triggerShake();
				if (!levelPassed && !levelFailed) {
					decreasePlayerHealth(lvl.bossMissileDamage);
				}
				if (health == 0) endLevel(false, "Player dead.");
				// An inactive missile stops updating and drawing, so its remaining smoke vanishes
				// at once.
				active = false;
			}

			// update trail; backwards so removal does not interfere with iteration
			for (int i = trail.size() - 1; i >= 0; i--) {
				SmokeParticle sp = trail.get(i);
				sp.update();
				if (sp.isDead()) {
					trail.remove(i);
				}
			}
		}

		public void display() {
			if (!active) return;

			pushMatrix();
			translate(loc.x, loc.y, loc.z);
			fill(255, 0, 0);
			noStroke();
			sphere(10);
			popMatrix();

			for (SmokeParticle sp : trail) {
				sp.display();
			}
		}
	}

	class SmokeParticle {
		PVector pos;
		float size = 6;
		float alpha = 200;
		float decay = 12;

		SmokeParticle(PVector pos) {
			this.pos = pos;
		}

		public void update() {
			size += randomBetween(-0.04f, 0.06f);
			// At 12 per frame from 200, a puff lasts about 17 frames.
			alpha -= decay;
		}

		public void display() {
			if (alpha <= 0) return;
			pushMatrix();
			translate(pos.x, pos.y, pos.z);
			fill(150, alpha);
			noStroke();
			sphere(size);
			popMatrix();
		}

		public boolean isDead() {
			if (alpha <= 0) return true;
			else return false;
		}
	}


    class ParticleFetti {
        PVector pos;
        PVector vel;
        float lifespan;
        int col;

        ParticleFetti(PVector position) {
            pos = position.copy();
            float angle = random(TWO_PI);
            float speed = random(4, 8);
            vel = new PVector(cos(angle), sin(angle)).mult(speed);
            lifespan = 255;
            // Colour is set with the lifespan as its alpha. update rebuilds it each frame so the
            // alpha follows lifespan.
            col = color(random(100, 255), random(100, 255), random(100, 255), lifespan);
        }

        public void update() {
            pos.add(vel);
            // Speed drops 3% per frame, so the burst slows down.
            vel.mult(0.97f);
            // 255 falls by 5 per frame, so the particle is dead after 51 updates.
            lifespan -= 5;
            col = color(red(col), green(col), blue(col), lifespan);
        }

        public void display() {
            noStroke();
            fill(col);
            ellipse(pos.x, pos.y, 10, 10);
        }

        public boolean isDead() {
            return lifespan <= 0;
        }
    }


    class Missile {

        PVector pos; 
        PVector vel; 
        PVector target; 
        float angle = 0; 
        float forwardSpeed = 20; 
        ArrayList<SmokeParticle> trail = new ArrayList<SmokeParticle>(); 
        boolean active = true; 
        boolean firedByPlayer = false;

        Missile(PVector start, PVector target, boolean firedByPlayer) {
            pos = start.copy(); 
            this.target = target.copy(); 
            // Direction is fixed at launch. The missile flies straight at 20 units per update and
            // does not steer.
            vel = PVector.sub(target, start).normalize().mult(forwardSpeed); 
            this.firedByPlayer = firedByPlayer;
        }

        public void update() {

            // Once inactive, neither the missile nor its trail updates or draws.
            if (!active) return;

            pos.add(vel);

            // The new particle is updated in this same pass. Alpha falls 12 per update from 200,
            // so each particle dies on its 17th update and the trail stays at most 16 long.
            trail.add(new SmokeParticle(pos.copy()));

            if (PVector.dist(pos, target) < 10) {
                active = false;
            }

            for (Iterator<SmokeParticle> it = trail.iterator(); it.hasNext();) {
                SmokeParticle sp = it.next();
                sp.update();
                if (sp.isDead()) {
                    it.remove();
                }
            }
        }

        public void display() {

            if (!active) return;

            pushMatrix();
            translate(pos.x, pos.y, pos.z);
            fill(255, 0, 0);
            noStroke();
            sphere(10);
            popMatrix();

            for (SmokeParticle sp : trail) {
                sp.display();
            }
        } 
    }


    class LocVelAnglePitch {
        PVector loc;
        PVector vel;
        float angle;
        float pitch;
        LocVelAnglePitch(PVector loc, PVector vel, float angle, float pitch) {
            this.loc = loc; 
            this.vel = vel; 
            this.angle = angle; 
            this.pitch = pitch;
        }
        /**
         * Copies the vectors; the constructor only stores the references it is given.
         */
        public LocVelAnglePitch copy() {
            return new LocVelAnglePitch(loc.copy(), vel.copy(), angle, pitch);
        }
    }


    class Level {
        int waveEncounter;
        int waveBossVariant;

        int bgColor;
        float noiseScale;
        float noiseFalloff;
        float terrainSubtractor;
        float terrainHeightMultiplier;
        float waterLevel;
        float waterWaveAmplitude;

        float bulletSpeed;
        float minUapSpeed;
        float maxUapSpeed;
        float minUapBulletSpeed;
        float maxUapBulletSpeed;
        float bossSpeed;
        float bossBulletSpeed;

        float minTractorBeamPower;
        float maxTractorBeamPower;

        /**
         * These flags are boxed and start as null, so each must be set before being read as a
         * boolean.
         */
        Boolean fallingBlocks;
        Boolean drawBg;

        Boolean showHealths;
        Boolean showAnimals;
        Boolean showAbductions;
        Boolean water;
        Boolean clouds;
        Boolean reverseRain;
        Boolean drawBackground;
        Boolean heavingGround;
        Boolean flatGround;
        Boolean stickToGround;

        Boolean lightingRegular;
        Boolean lightingAmbient;
        Boolean lightingPointed;
        Boolean lightingDirectional;
        Boolean lightingSpot;

        String songFile;
        String backgroundImage;

        int bulletDamage;
        int bulletDamageVariation;
        int blockFallChance;
        int noiseOctaves;
        int waterWaveSpeed;
        int cows;
        int chickens;
        int sheep;
        int pigs;
        int whales;
        int frogs;
        int healths;
        int freezes;
        int freezeTime;
        int uaps;
        int emptyBlocks;
        int skyhorses;
        int airplanes;
        int cubeSize;
        int cubeStyle;
        int gridWidth;
        int gridDepth;
        int drawWidth;
        int drawDepth;
        int healthsValue;
        int ambientR;
        int ambientG;
        int ambientB;
        int pointR;
        int pointG;
        int pointB;
        int directionalR;
        int directionalG;
        int directionalB;
        int altWeaponTempIncreasePerShot;
        int oneInWhatChanceOfMisfiringRapidBullet;
        int bossHealth;
        int bossDecisionCounterMin;
        int bossDecisionCounterMax;
        int bossOneInWhatChanceOfDecidingToFire;
        int bossOneInWhatChanceOfMissingShot;
        int bossBulletDamage;
        int bossMissileDamage;
        int bossHealthLossPerHit;
        int uapBulletDamage;
        int uapDecisionCounterMin;
        int uapDecisionCounterMax;
        int uapOneInWhatChanceOfDecidingToFire;
        int uapOneInWhatChanceOfMissingShot;
        int bossOneInWhatChanceOfSpecialAttack;
        int uapAlarmBoxBack;
        int uapAlarmBoxLeft;
        int uapAlarmBoxRight;
        int uapAlarmBoxFront;
        int uapAlarmBoxTop;
        int uapAlarmBoxBottom;
    }




    class DesktopTextRenderer {

        final Map<String, Font> families = new LinkedHashMap<String, Font>();
        final FontRenderContext context = new FontRenderContext(null, true, true);

        DesktopTextRenderer(File folder) throws Exception {
            for (String name : new String[]{
                    "NotoSans", "NotoNaskhArabic", "NotoSansHebrew", "NotoSansDevanagari",
                    "NotoSansBengali", "NotoSansTamil", "NotoSansTelugu", "NotoSansThai"}) {
                families.put(name, Font.createFont(Font.TRUETYPE_FONT, new File(folder, name + "-Regular.ttf")));
            }
            // CJK faces are keyed by their English family name so the names built by cjkFamily
            // find them. Insertion order fixes the fallback order in fontFor.
            for (Font font : Font.createFonts(new File(folder, "NotoSansCJK-Regular.ttc"))) {
                families.put(font.getFamily(Locale.ENGLISH), font);
            }
        }

        /**
         * Anything other than "ja", "ko" or "zh-TW", including plain "zh", maps to the SC family.
         */
        public String cjkFamily(String language) {
            return "Noto Sans CJK " + (language.equals("ja") ? "JP" : language.equals("ko") ? "KR" : language.equals("zh-TW") ? "TC" : "SC");
        }

        /**
         * Picks a font for one code point. A script-specific family is tried first, then every
         * bundled font in load order, so NotoSans is the general fallback. It throws when no
         * bundled font has the glyph.
         */
        public Font fontFor(int codepoint, String language, Font previous) {
            String family = "NotoSans";
            switch (Character.UnicodeScript.of(codepoint)) {
                // Shared characters stay in the current run's font when it can show them
                case COMMON, INHERITED -> {
                    if (previous != null && previous.canDisplay(codepoint)) return previous;
                }
                case HAN, HIRAGANA, KATAKANA, HANGUL -> family = cjkFamily(language);
                case ARABIC -> family = "NotoNaskhArabic";
                case HEBREW -> family = "NotoSansHebrew";
                case DEVANAGARI -> family = "NotoSansDevanagari";
                case BENGALI -> family = "NotoSansBengali";
                case TAMIL -> family = "NotoSansTamil";
                case TELUGU -> family = "NotoSansTelugu";
                case THAI -> family = "NotoSansThai";
                default -> { }
            }
            Font preferred = families.get(family);
            if (preferred != null && preferred.canDisplay(codepoint)) return preferred;
            for (Font font : families.values()) if (font.canDisplay(codepoint)) return font;
            throw new IllegalArgumentException("Missing bundled glyph U+" + Integer.toHexString(codepoint));
        }

        public TextLayout layout(String value, float size, String language) {
            AttributedString text = new AttributedString(value);
            text.addAttribute(TextAttribute.LANGUAGE, Locale.forLanguageTag(language));
            Font previous = null;
            int runStart = 0;
            // Steps by code point rather than char, so a surrogate pair gets one font and is never
            // split across runs.
            for (int offset = 0; offset < value.length();) {
                int cp = value.codePointAt(offset);
                Font font = fontFor(cp, language, previous);
                // Reference comparison works because fontFor only returns instances held in
                // families, or previous itself.
                if (font != previous) {
                    if (previous != null) text.addAttribute(TextAttribute.FONT, previous.deriveFont(size), runStart, offset);
                    previous = font;
                    runStart = offset;
                }
                offset += Character.charCount(cp);
            }
            // The loop only closes a run when the font changes, so the last run is closed here.
            text.addAttribute(TextAttribute.FONT, previous.deriveFont(size), runStart, value.length());
            return new TextLayout(text.getIterator(), context);
        }

        public Raster render(String value, float size, String language) {
            TextLayout line = layout(value, size, language);
            // Scale down lines wider than the raster limit
            if (line.getAdvance() > 2020) line = layout(value, size * 2020 / line.getAdvance(), language);
            Rectangle2D bounds = line.getBounds();
            // The box spans both the logical extent (origin to advance, ascent to descent) and the
            // ink bounds, so glyphs overhanging either are not clipped.
            float left = (float) Math.min(0, bounds.getX());
            float top = (float) Math.min(-line.getAscent(), bounds.getY());
            float right = (float) Math.max(line.getAdvance(), bounds.getMaxX());
            float bottom = (float) Math.max(line.getDescent(), bounds.getMaxY());
            // Adds 4 px of padding on each side. The minimum of 1 keeps BufferedImage from
            // rejecting a zero size.
            int w = Math.max(1, (int) Math.ceil(right - left) + 8);
            int h = Math.max(1, (int) Math.ceil(bottom - top) + 8);
            BufferedImage bitmap = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = bitmap.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            graphics.setColor(Color.WHITE);
            line.draw(graphics, 4 - left, 4 - top);
            graphics.dispose();
            // Baseline is measured from the bitmap top, e.g. ascent 30 and no higher ink gives top
            // -30 and baseline 34.
            return new Raster(bitmap, 4 - top);
        }

        class Raster {
            BufferedImage bitmap;
            float baseline;
            Raster(BufferedImage image, float baseline) { this.bitmap = image; this.baseline = baseline; }
        }
    }

	class Cloud {
		int x;
		int y;
		int z;
		int state;
		int sinePhase;

		Cloud(int Xpos, int Ypos, int Zpos, int howOften) {
			x = Xpos;
			y = Ypos;
			z = Zpos;
			state = howOften;
			sinePhase = randomBetween(0, 360);
		}

		public void update() {
			if (!isOpenSkyLevel())
				sinePhase = (sinePhase + 1) % 360;
		}

		public float morphValue() {
			if (!isOpenSkyLevel()) {
				// The integer phase requires sineTable to hold at least 360 entries.
				return sineTable[sinePhase % 360];
			} else { // for the sky level
				// The sky level adds a fractional dusk phase and interpolates between neighbouring
				// entries, wrapping to index 0 at the end.
				float effectivePhase = (sinePhase + duskTime * 3.0f) % sineTable.length;
				int index = floor(effectivePhase);
				float frac = effectivePhase - index;
				return lerp(sineTable[index], sineTable[(index + 1) % sineTable.length], frac);
			}
		}

		public void display(int xOffset, int zOffset) {
			if (state == 0)
				return;

			// Grid cells become world units, shifted back by drawWidth cells. With cubeSize 100,
			// drawWidth 10, x=10 and offset 0, this gives 0.
			float tgtX = (x * lvl.cubeSize) + (xOffset - (lvl.drawWidth * lvl.cubeSize));
			float tgtY = y;
			float tgtZ = (z * lvl.cubeSize) + (zOffset - (lvl.drawWidth * lvl.cubeSize));

			pushStyle();
			pushMatrix();
			translate(tgtX, tgtY, tgtZ);

			if (isOpenSkyLevel()) {
				// The eye distance of a camera with a PI/3 field of view. Clouds scale from 0 at
				// distance 220 up to full size at 720, so at 470 they are half size.
				float eyeZ = (float) height / 2 / tan(PI / 6);
				float distance = sqrt(tgtX * tgtX + tgtY * tgtY + (tgtZ - eyeZ) * (tgtZ - eyeZ));
				scale(constrain((distance - 220) / 500, 0, 1));
				noStroke();
				fill(211, 226, 235);
			}

			sphereDetail(6);
			drawIcosahedron(15.0f + morphValue() * 3);
			popMatrix();
			popStyle();
		}
	}

	class Bullet {
		PVector loc;
		float xSpeed;
		float ySpeed;
		float zSpeed;
		float baseRadius = 15;
		boolean done = false;
		boolean userFired = false;
		int life;

		Bullet(PVector startLoc, float xSpd, float ySpd, float zSpd, int l) {
			loc = startLoc.copy();
			life = l;
			// All-zero speeds mark a player shot, so enemy bullets must pass at least one nonzero
			// speed.
			if (xSpd == 0 && ySpd == 0 && zSpd == 0) {
				userFired = true;
				// The mouse offset from the centre maps to speed. At the right edge this is
				// (width/2)/(width/308)=154 before scaling by bulletSpeed/150.
				xSpeed = (mouseX - (width / 2.0f)) / (width / 308.0f); // Sensitivity if we try change Desktop size
				ySpeed = (mouseY - (height / 2.0f)) / (height / 172.0f); // Sensitivity
				// [LEFT-RIGHT]
				// [UP-DOWN]
				xSpeed *= lvl.bulletSpeed / 150.0f;
				ySpeed *= lvl.bulletSpeed / 150.0f;
				zSpeed = -lvl.bulletSpeed;

				// Attract aim replaces only x and y; z keeps -bulletSpeed.
				if (attractActive) {
					xSpeed = attractAimX * lvl.bulletSpeed;
					ySpeed = attractAimY * lvl.bulletSpeed;
				}

			} else {
				xSpeed = xSpd;
				ySpeed = ySpd;
				zSpeed = zSpd;
			}
		}

		/**
		 * Slab test against an axis-aligned box with the given half sizes. It returns the fraction
		 * of this frame's step, from 0 to 1, at which the bullet first enters the box, or infinity
		 * if it does not enter during this step. For example, with z=0, zSpeed=-30 and a box at
		 * z=-150 with half 120, the entry is at t=1, the end of the step.
		 */
		public float hitTime(PVector target, float halfX, float halfY, float halfZ) {
			float tmin = 0;
			float tmax = 1;
			for (int axis = 0; axis < 3; axis++) {
				float pos = (axis == 0) ? loc.x : (axis == 1) ? loc.y : loc.z;
				float vel = (axis == 0) ? xSpeed : (axis == 1) ? ySpeed : zSpeed;
				float tpos = (axis == 0) ? target.x : (axis == 1) ? target.y : target.z;
				float half = (axis == 0) ? halfX : (axis == 1) ? halfY : halfZ;
				// With no motion on this axis there is no entry time, so the bullet only counts if
				// it already lies inside this slab.
				if (vel == 0) {
					if (pos < tpos - half || pos > tpos + half)
						return Float.POSITIVE_INFINITY;
				} else {
					float t1 = (tpos - half - pos) / vel;
					float t2 = (tpos + half - pos) / vel;
					tmin = max(tmin, min(t1, t2));
					tmax = min(tmax, max(t1, t2));
					if (tmin > tmax)
						return Float.POSITIVE_INFINITY;
				}
			}
			return tmin;
		}

		public void update() {
			if (done)
				return;

			// The nearest hit wins, and each later group clears the earlier picks, so exactly one
			// target is struck. Strict < keeps the first target found on a tie.
			float minT = Float.POSITIVE_INFINITY;
			UAP hitUap = null;
			Airplane hitAirplane = null;
			Skyhorse hitSkyhorse = null;

			for (UAP u : UAPs) {
				if (!u.hasDispatched || u.isBlowedUp || u.isBlowingUp || u.isBlowingUp2)
					continue;
				// Mothership half sizes become 360, 165, 360.
				float boxScale = (u instanceof WaveMothership) ? 3 : 1; // some motherships are big
				float t = hitTime(u.loc, uapHitboxWidth * boxScale, uapHitboxHeight * boxScale, uapHitboxDepth * boxScale);
				if (t < minT) {
					minT = t;
					hitUap = u;
				}
			}

			for (Airplane a : airplanes) {
				if (a.isBlowedUp || a.isBlowingUp)
					continue;
				float t = hitTime(a.loc, airplaneHitboxWidth, airplaneHitboxHeight, airplaneHitboxDepth);
				if (t < minT) {
					minT = t;
					hitAirplane = a;
					hitUap = null;
				}
			}

			if (lvl.skyhorses > 0) {
				for (Skyhorse s : skyhorses) {
					if (s.isBlowedUp || s.isBlowingUp)
						continue;
					float t = hitTime(s.loc, skyhorseHitboxWidth, skyhorseHitboxHeight, skyhorseHitboxDepth);
					if (t < minT) {
						minT = t;
						hitSkyhorse = s;
						hitAirplane = null;
						hitUap = null;
					}
				}
			}

			// The bullet moves only up to the impact point, so it stops on contact instead of
			// passing through.
			float tStop = (minT == Float.POSITIVE_INFINITY) ? 1.0f : minT;
			loc.x += xSpeed * tStop;
			loc.y += ySpeed * tStop;
			loc.z += zSpeed * tStop;

			if (minT != Float.POSITIVE_INFINITY) {
				done = true;
				if (hitUap != null) {
					int rawDamage = randomBetween((int) (lvl.bulletDamage / 2.0f), lvl.bulletDamage)
							- randomBetween(-lvl.bulletDamageVariation, lvl.bulletDamageVariation);
					hitUap.takeBulletDamage(rawDamage, loc);
					if (uapCount() == 0 && !levelFailed)
						endLevel(true, "");
				} else if (hitAirplane != null) {
					hitAirplane.blowUp();
				} else if (hitSkyhorse != null) {
					hitSkyhorse.blowUp();
				}
			} else {
				// Life counts down only on frames without a hit.
				life--;
				if (life <= 0) {
					done = true;
				}
			}
		}

		public void display() {
			pushMatrix();
			translate(loc.x, loc.y, loc.z);
			if (userFired)
				fill(0, 255, 0, 100);
			else {
				fill(255, 128, 0, 100);
			}

			sphere(baseRadius);

			fill(255, 50); // transparent glow
			sphere(baseRadius + 10);

			popMatrix();
		}

	}

	class Boss {
		PShape shape;
		PVector loc;
		PVector bulletLoc;
		PVector targetLoc;
		ArrayList<Particle> particles = new ArrayList<Particle>();
		Boolean idling = false;
		Boolean wasBlowingUp = false;
		Boolean isBlowingUp = false;
		Boolean isBlowedUp = false;
		Boolean isBulletDispatched = false;

		/**
		 * Field initializers read lvl, so lvl must be set before any Boss is built.
		 */
		float speed = lvl.bossSpeed;

		float bulletSpeedX;
		float bulletSpeedY;
		float bulletSpeedZ = lvl.bossBulletSpeed;

		float explosionXscale = 0.3f;
		float explosionYscale = 0.3f;
		float explosionZscale = 0.3f;
		float explosionAlpha;

		float noiseTimeX = random(1000);
		float noiseTimeZ = random(2000);

		float noiseSpeed = 0.01f;

// Represent the playable area in x/z
		float minX = -800;
		float maxX = 800;
		float minZ = -800;
		float maxZ = 800;

		float baseY = -150; // constant height for the boss inside the boundary area

		float rotationSpeed = 0.2f;
		float bobSpeed = random(0.1f, 0.3f); // Speed of up-down motion
		float bobHeight = 20; // Amplitude of up-down motion
		float rotY = randomBetween(0.0f, 100.0f);

		int considerFiringDelay;
		int considerFiringCounter;
		int bossId;
		int bossHealth;

		Boss(int bId) {
			considerFiringDelay = randomBetween(lvl.bossDecisionCounterMin, lvl.bossDecisionCounterMax);
			considerFiringCounter = considerFiringDelay;
			bossId = bId;
			bossHealth = lvl.bossHealth;
			// Starts far above and is pulled down by the lerp toward baseY.
			loc = new PVector(0, -5000, 0);
			shape = createUfoShape();

		}

		public void blowUp() {
			isBlowingUp = true;
		}

		public void update() {

			rotY += rotationSpeed;
			// rotY is in radians, so it wraps after a full turn.
			if (rotY > TWO_PI)
				rotY -= TWO_PI;
			loc.y += sin(frameCount * bobSpeed) * bobHeight;

			// below, for the standard random movement of the boss. consists of heading to randomized places in relation to picture frame

			noiseTimeX += noiseSpeed;
			noiseTimeZ += noiseSpeed;
			float noiseValX = noise(noiseTimeX);
			float noiseValZ = noise(noiseTimeZ);
			float destX = map(noiseValX, 0, 1, minX, maxX);
			float destZ = map(noiseValZ, 0, 1, minZ, maxZ);

			targetLoc = new PVector(destX, baseY, destZ);

			// Each frame covers the fraction speed of the remaining distance to the noise-driven
			// target.
			loc.lerp(targetLoc, speed);

			// After a failed level the bullet keeps moving and the firing countdown stops. A boss
			// that never fired has no bullet to move.
			if (isBulletDispatched || levelFailed) {
				if (bulletLoc == null) return;
				bulletLoc.x += bulletSpeedX;
				bulletLoc.y += bulletSpeedY;
				bulletLoc.z += bulletSpeedZ;

				if (bulletLoc.x > playerHitboxLeft && bulletLoc.x < playerHitboxRight && bulletLoc.y > playerHitboxTop && bulletLoc.y < playerHitboxBottom && bulletLoc.z > playerHitboxFront && bulletLoc.z < playerHitboxBack) {
					playOwSound();
					triggerFlashRed();
					triggerShake();
					if (!levelPassed)
						decreasePlayerHealth(lvl.bossBulletDamage);
					isBulletDispatched = false;
					if (health == 0) {
						endLevel(false, "Your vehicle was destroyed.");
					}
				}

				if (bulletLoc.z > 1000)
					isBulletDispatched = false;

			}

				else {
				considerFiringCounter--;
				// The countdown restarts on every expiry, whether or not the rolls lead to a shot.
				if (considerFiringCounter == 0) {
					considerFiringCounter = considerFiringDelay;

					if (randomBetween(0, lvl.bossOneInWhatChanceOfDecidingToFire) == 0) { // How often it focuses on the player

						// A roll of 0 here skips the normal shot.
						if (randomBetween(0, lvl.bossOneInWhatChanceOfSpecialAttack) != 0) {

							bulletLoc = loc.copy();
							// Frames needed to reach player.z. The +1 keeps the divisor nonzero
							// when truncation gives 0. For example, z from -200 to 800 at speed 50
							// gives 20+1=21.
							int traveltime = (int) ((player.z - bulletLoc.z) / bulletSpeedZ) + 1;

							if (randomBetween(0, lvl.bossOneInWhatChanceOfMissingShot) == 0) { // how often it will miss the player
								bulletSpeedX = (bulletLoc.x / -traveltime) + randomBetween(-0.25f, 0.25f);
								bulletSpeedY = (bulletLoc.y / -traveltime) + randomBetween(-0.25f, 0.25f);
							} else {
								// These speeds bring x and y to 0 on arrival.
								bulletSpeedX = bulletLoc.x / -traveltime;
								bulletSpeedY = bulletLoc.y / -traveltime;
							}

							isBulletDispatched = true;

						}

					}

				}
			}

		}

		public void display() {

			// Off-area bosses are not drawn, unless they are exploding, so the explosion always
			// plays to the end.
			if (loc.z < -lvl.drawDepth * lvl.cubeSize && !isBlowingUp)
				return;
			if (loc.z > lvl.drawDepth * lvl.cubeSize && !isBlowingUp)
				return;
			if (loc.x < -lvl.drawWidth * lvl.cubeSize && !isBlowingUp)
				return;
			if (loc.x > lvl.drawWidth * lvl.cubeSize && !isBlowingUp)
				return;

			pushMatrix();
			translate(loc.x, loc.y, loc.z);
			noStroke();
			if (showHitbox)
				box(bossHitboxWidth, bossHitboxHeight, bossHitboxDepth);
			if (!isBlowingUp) {

				pushMatrix();
				rotateY(rotY);
				scale(1.66f, 0.5f, 1.66f);
				shape(shape, 0, 0);
				if (devMode) {
					textSize(32);
					text(loc.x, 0, -130);
					text(loc.y, 0, -100);
					text(considerFiringCounter, 0, -200);

				}
				popMatrix();
			}

			// Edge check, so the particles spawn only once, at the local origin of the boss.
			if (!wasBlowingUp && isBlowingUp) {
				for (int i = 0; i < 50; i++) {
					particles.add(new Particle(new PVector()));
				}
				isBulletDispatched = false; // so that bullets shot just as the ship explodes can disappear
				explosionAlpha = 80.0f;
				wasBlowingUp = true;
			}

			if (isBlowingUp) {
				// Iterating backwards lets dead particles be removed during the loop.
				for (int i = particles.size() - 1; i >= 0; i--) {
					Particle p = particles.get(i);
					if (!paused)
						p.update();
					p.display();
					if (p.isDead()) {
						particles.remove(i);
					}
				}

				// While paused, the explosion is still drawn but does not grow.
				if (!paused) {
					explosionXscale = explosionXscale + explosionSpeed;
					explosionYscale = explosionYscale + explosionSpeed * 0.67f;
					explosionZscale = explosionZscale + explosionSpeed;
					explosionAlpha = explosionAlpha - 2.5f;
				}

				pushMatrix();
				scale(explosionXscale, explosionYscale, explosionZscale);
				explosion.setFill(color(255, 128, 0, explosionAlpha));
				explosion.setStroke(false);
				shape(explosion, 0, 0);
				popMatrix();

				// Growing from 0.3 by 0.05 per frame, this takes about 35 unpaused frames. By then
				// alpha has fallen from 80 to about 0.
				if (explosionXscale > 2.0f) {
					wasBlowingUp = false;
					isBlowingUp = false;
					isBlowedUp = true;

					explosionXscale = 0.2f;
					explosionYscale = 0.2f;
					explosionZscale = 0.2f;

				}
				directionalLight(255, 127, 0, loc.x, 0, loc.z);
			}
			popMatrix();

			if (isBulletDispatched) {

				pushMatrix();

				translate(bulletLoc.x, bulletLoc.y, bulletLoc.z);

				shape(uapBullet, 0, 0); // its the same uap/boss bullet
				pointLight(0, 255, 0, 0, 0, -0.1f);

				popMatrix();
			}
		}

		public PShape createUfoShape() {
			PShape s = createShape(GROUP);

// ---- Base disc ----
			PShape disc = createShape(ELLIPSE, 0, 0, 300, 100);
			disc.setFill(color(180)); // metallic gray
			disc.setStroke(false);
			disc.translate(0, 0, 0);
			s.addChild(disc);

			// ---- Dome ----
			PShape dome = createShape(SPHERE, 60);
			dome.setFill(color(200, 200, 255)); // light blue
			dome.setStroke(false);
			dome.translate(0, -30, 0);
			s.addChild(dome);

			// ---- Lights ----
			int lightCount = 12;
			float radius = 140;
			for (int i = 0; i < lightCount; i++) {
				float angle = TWO_PI * i / lightCount;
				float x = cos(angle) * radius;
				float z = sin(angle) * radius;
				PShape bulb = createShape(SPHERE, 10);
				bulb.setFill(color(random(200, 255), random(50, 150), 0)); // glowing orange
				bulb.setStroke(false);
				bulb.translate(x, 0, z);
				s.addChild(bulb);
			}

			return s;
		}

	}

	class BlockParticle {
		PVector loc;
		PVector vel;
		float lifespan;
		float size;
		float angleX, angleY, angleZ;
		float angleXmomentum, angleYmomentum, angleZmomentum;
		BlockParticle(PVector l) {
			loc = l.copy();
			vel = PVector.random3D();
			vel.mult(random(0.5f, 10));
			lifespan = 255.0f;
			size = randomBetween(5, 20);
			angleXmomentum = random(0.15f, 0.4f);
			angleYmomentum = random(0.15f, 0.4f);
			angleZmomentum = random(0.15f, 0.4f);
		}

		public void update() {
			loc.add(vel);
			lifespan -= 5.0f;
			size *= 0.95f;
			angleX += angleXmomentum;
			angleY += angleYmomentum;
			angleZ += angleZmomentum;
		}

		public void display() {
			noStroke();
			fill(255, 127.0f, 0, lifespan);
			pushMatrix();
			translate(loc.x, loc.y, loc.z);
			angleX += angleXmomentum;
			angleY += angleYmomentum;
			angleZ += angleZmomentum;
			rotateX(angleX);
			rotateY(angleY);
			rotateZ(angleZ);
			box(size * 4);
			popMatrix();
		}

		public boolean isDead() {
			if (lifespan < 0.0f) {
				return true;
			} else {
				return false;
			}
		}
	}


    /*
     * Block: an object that represents a box in the world
     */
    class Block {
        // block properties
        int x;
        int y;
        int z;
        int cubeStyle;
        int textureIndex;
        int state; // 1 - created, 0 - destroyed
        Boolean tractorBeaming;
        Boolean animalReturningToGround;
        Boolean targeted; // marks a block yellow before it is destroyed
        // block content properties
        Boolean hasCow;
        Boolean hasChicken;
        Boolean hasSheep;
        Boolean hasWhale;
        Boolean hasFrog;
        Boolean hasHealth;
        Boolean hasFreeze;
        Boolean hasBoat; 
        // animal animation properties
        Boolean animalAnimating;
        int animalAnimatingInterval;
        int animatingCounter = 250;
        float animalY;
        float rotY;
        // water properties
        float waterY; // water level for this block (based on the level properties)
        float waterSine; // fluctuating water level
        // boat properties
        float boatY; // boat's Y position on the surface of water
        // flat cube custom properties
        float y1, y2, y3, y4;
        float waterY1, waterY2, waterY3, waterY4;
        float terrainDepth;
        int duskGroundColor;
        int highlandGroundColor;
        // fall properties
        Boolean falling;
        float fallVel;
        float gravity = 0.2f;

        float originalY;

        Block(int xx, int yy, int zz, int cStyle, int texInd) {
            x = xx;
            y = yy;
            z = zz;
            cubeStyle = cStyle;
            textureIndex = texInd;
            state = 1;
            targeted = false;
            hasCow = false;
            hasChicken = false;
            hasSheep = false;
            hasWhale = false;
            hasFrog = false;
            hasHealth = false;
            hasFreeze = false;
            hasBoat = false;
            // lvl must be assigned before any Block is built, since the water level is read here.
            waterY = lvl.waterLevel;
            animalY = 0;
            // A random starting angle keeps powerups from spinning in step with each other.
            rotY = randomBetween(0, 100);
            tractorBeaming = false;
            animalReturningToGround = false;
            animalAnimating = false;
            // A random interval per block keeps animal animations out of step with each other.
            animalAnimatingInterval = randomBetween(500, 2500);
            // fall properties
            falling = false;
            fallVel = 0;
            originalY = yy;
        }

        public boolean hasAnimal() {
            if (hasCow || hasChicken || hasSheep || hasWhale || hasFrog) {
                return true;
            } else {
                return false;
            }
        }

        public boolean fallingOrFell() {
            if (falling || state == 0) {
                return true;
            } else {
                return false;
            }
        }

        public float animalActualY() {
            // Whales are placed relative to whaleLevel and frogs to the water level, so only land
            // animals follow the block's own y. The land offset is 100 on heaving ground and 50
            // otherwise.
            return hasWhale ? whaleLevel + 300 + animalY : hasFrog ? lvl.waterLevel + animalY : y + animalY - (lvl.heavingGround ? 100 : 50);
        }

        public void setYvalues(
                float newY1,
                float newY2,
                float newY3,
                float newY4,
                float newWaterY1,
                float newWaterY2,
                float newWaterY3,
                float newWaterY4,
                float sV
                ) {
            y1 = newY1;
            y2 = newY2;
            y3 = newY3;
            y4 = newY4;
            waterY1 = newWaterY1;
            waterY2 = newWaterY2;
            waterY3 = newWaterY3;
            waterY4 = newWaterY4;
            waterSine = sV;
            // boatY is the average of the water levels at the four corners
            boatY = (newWaterY1 + newWaterY2 + newWaterY3 + newWaterY4) / 4;
        }

        // Return the world Y where the boat hull should rest on this block.
        public float boatSurfaceY() {
            // Processing's Y axis grows downward, so min picks whichever of water and ground sits
            // higher. With boatY 40 and a highest corner of 30, the hull rests at 30 - 2.25 =
            // 27.75, on the ground rather than under it.
            float groundY = min(min(y1, y2), min(y3, y4));
            float surfaceY = min(boatY, groundY);
            return surfaceY - 2.25f;
        }

        public void update() {
            if (textureIndex == -1 || state == 0) {
                return;
            }

            if (animalReturningToGround) {
                if (animalY < (lvl.heavingGround ? sineValue - 200 : 0)
                        || (hasWhale && animalY < 0)) {
                    // Rising animals (animalY increasing) move 8 per frame while far below the
                    // rest point and 4 once within 20 of zero. The rest point is sineValue - 200
                    // on heaving ground and 0 otherwise; whales keep rising only while below 0.
                    float step = animalY > -20 ? 4 : animalFallSpeed;
                    animalY += step;
                } else {
                    animalReturningToGround = false;
                }
            }
            // Targeted blocks never start a fall, so a block marked for destruction stays in
            // place.
            if (!targeted) {
                if (lvl.fallingBlocks && !falling) {
                    // A fall starts only when the random value equals the midpoint of the range,
                    // so a larger blockFallChance makes falls rarer. With a chance of 100, the
                    // fall needs a roll of exactly 50.
                    if (randomBetween(0, lvl.blockFallChance) == lvl.blockFallChance / 2) {
                        falling = true;
                        // let the animal cry out before it is lost
                        if (hasCow) {
                            playMooSound();
                        } else if (hasChicken) {
                            playBugawwwkSound();
                        } else if (hasSheep) {
                            playBaaahSound();
                        } else if (hasFrog) {
                            playCroakSound();
                        }
                        // Animal flags are cleared as soon as the fall starts, so the animal is
                        // lost even before the block drops out of the world. Health and freeze
                        // pickups are not cleared.
                        hasCow = false;
                        hasChicken = false;
                        hasSheep = false;
                        hasWhale = false;
                        hasFrog = false;
                    }
                }
            }

            if (falling) {
                // Speed grows by 0.2 each update, so from rest y rises by 0.1·n(n+1) after n
                // frames and gains 1000 after about 100 frames. y is an int, so the whole fall is
                // taken from originalY each time rather than adding truncated steps.
                fallVel += gravity;
                y = (int) (originalY + fallVel * (fallVel + gravity) / (2 * gravity));
                animalY = y;

                if (y > universalFloorLevel) {
                    state = 0;
                    falling = false;
                    // The level ends only once, because levelFailed blocks a second endLevel from
                    // another falling block.
                    if (allTargetableAnimalsGone() && !levelFailed && animalCount() == 0) {
                        endLevel(false, "Animals gone.");
                    }
                }
            }
        }

        public void display(int camXshift, int camZshift, int sV) {
            // determine target coordinates in world space
            float tgtX = x * lvl.cubeSize + (camXshift - (lvl.drawWidth * lvl.cubeSize));
            float tgtY = y;
            float tgtZ = z * lvl.cubeSize + (camZshift - (lvl.drawDepth * lvl.cubeSize));

            if (textureIndex == -1 || state == 0) {
                return;
            }

            if (falling && !isPandemoniumLevel()) { // level 8 handles fall animation independent of grid data
                // All four corners collapse onto y, so a falling block drops as a level slab.
                y1 = y;
                y2 = y;
                y3 = y;
                y4 = y;
            }
            pushMatrix();

            // Blocks within drawDepth/drawWidth cells of the grid border fade out. Their alpha
            // equals their cell distance from that border, so z = -gridDepth + 3 gives alpha 3.
            Boolean front = (z < -lvl.gridDepth + lvl.drawDepth);
            Boolean back = (z > lvl.gridDepth - lvl.drawDepth);
            Boolean left = (x < -lvl.gridWidth + lvl.drawWidth);
            Boolean right = (x > lvl.gridWidth - lvl.drawWidth);

            // Tractor-beam color wins over the yellow target mark, which wins over the edge fade.
            if (tractorBeaming) {
                tint(spazR, spazG, spazB, 255);
            } else if (targeted) {
                tint(255, 255, 0, 255);
            } else if (front || back || left || right) {
                // fade out blocks near the edges of the grid
                tint(127, 127, 127, front ? z - -lvl.gridDepth : back ? lvl.gridDepth - z : left ? x - -lvl.gridWidth : right ? lvl.gridWidth - x : 0);
            } else {
                tint(127, 127, 127, 255);
            }

            noStroke();
            translate(tgtX, tgtY, tgtZ);

            // Level-specific ground drawers take precedence over the cubeStyle switch below.
            // Corner heights are passed relative to tgtY because of the translate above.
            if (isDuskLevel()) {
                drawDuskGround(this);
            } else if (isHighlandLevel()) {
                drawHighlandGround(this);
            } else if (isOpenSkyLevel() && cubeStyle == 2) {
                drawOpenSkyGround(this);
            } else if (isFractureLevel() && cubeStyle == 2) {
                drawFractureGround(this);
            } else if (isPigPatrolLevel() && cubeStyle == 2) {
                drawLevel6ObsidianGround(this);
            } else if (isPandemoniumLevel() && cubeStyle == 1) {
                drawLevel8BasaltGround(this);
            } else if (isMilkyWayLevel() && cubeStyle == 4) {

                drawBeachGround(this);
                if (hasBoat) {
                    // Sit the hull just above this block's shore/water line.
                    translate(0, boatSurfaceY() - tgtY, 0);
                    drawBoat(0);
                }
            } else {
                switch (cubeStyle) {
                    case 0: // textured terrain cube
                        drawTexturedCube(lvl.cubeSize, textures[textureIndex], terrainDepth);
                        break;
                    case 1: // incomplete textured terrain cube
                        drawIncompleteCube(lvl.cubeSize, textures[textureIndex], terrainDepth);
                        break;
                    case 2: // textured terrain flat cube
                        drawFlat(lvl.cubeSize, textures[textureIndex], y1 - tgtY, y2 - tgtY, y3 - tgtY, y4 - tgtY);
                        break;
                    case 3: // colored flat cube
                        drawFlat(lvl.cubeSize, textureIndex, y1 - tgtY, y2 - tgtY, y3 - tgtY, y4 - tgtY);
                        break;
                    case 4: // textured terrain flat cube with water on select blocks
                        // Only draw the transparent water plane when this block is
                        // actually submerged.
                        // y grows downward, so the lowest corner has the largest y.
                        float lowestTerrainY = max(max(y1 - tgtY, y2 - tgtY), max(y3 - tgtY, y4 - tgtY));
                        // Blocks whose terrain sits above the water skip the transparent water
                        // plane. Both heights are taken relative to the block.
                        boolean submergedTerrain = lowestTerrainY > waterY - tgtY;
                        drawTexturedFlatWithWaterSometimes(lvl.cubeSize, textures[textureIndex], y1 - tgtY, y2 - tgtY, y3 - tgtY, y4 - tgtY, submergedTerrain, waterY1 - tgtY, waterY2 - tgtY, waterY3 - tgtY, waterY4 - tgtY);
                        if (hasBoat) {
                            translate(0, boatSurfaceY() - tgtY, 0);
                            drawBoat(0);
                        }
                        break;
                    case 5: // water cube
                        drawWater(lvl.cubeSize, waterY1 - tgtY, waterY2 - tgtY, waterY3 - tgtY, waterY4 - tgtY);
                        break;
                    case 6: // frog lake cube
                        drawWaterWithColoredFlatBelow(lvl.cubeSize, textureIndex, y1 - tgtY, y2 - tgtY, y3 - tgtY, y4 - tgtY, waterY1 - tgtY, waterY2 - tgtY, waterY3 - tgtY, waterY4 - tgtY);

                        if (hasFrog) {
                            // Frogs are lifted onto the averaged water surface, and whales follow
                            // the water's sine motion.
                            translate(0, boatY - 2.25f - y, 0);
                        } else if (hasWhale) {
                            translate(0, -50.0f - waterSine, 0);
                        }
                        break;
                }
            }

            if (waveAttack) {
                drawWaveAtmosphereGround(this);
            }

            // Resets the tint so animals and pickups are not tinted like the ground.
            tint(255, 255);

            if (hasFrog) {
                drawLilyPad(75, PI / 3);
            }

            if (tractorBeaming || animalReturningToGround) {
                // While beamed up or returning, the animal is offset by animalY. On heaving ground
                // this is measured from the moving ground level.
                translate(0, animalY - (lvl.heavingGround ? sV - 200 : 0), 0);
            }

            if (hasCow) {
                drawCow(25);
            } else if (hasChicken) {
                drawChicken(0.125f, 0);
            } else if (hasSheep) {
                drawSheep(33);
            } else if (hasWhale) {
                drawWhale(25);
            } else if (hasFrog) {
                drawFrog(300);
            } else if (hasHealth) {
                pushMatrix();
                translate(0, -300, 0);
                // rotY advances 0.05 per drawn frame, so the pickup spins above the block.
                rotateY(((rotY += healthRotationSpeed) % 360));
                drawHealthPowerup();
                popMatrix();
            } else if (hasFreeze) {
                pushMatrix();
                translate(0, -300, 0);
                rotateY(((rotY += freezeRotationSpeed) % 360));
                drawFreezePowerup(rotY);
                popMatrix();
            }

            popMatrix();
        }

    }

    /*
     * Particle: individual particle of an explosion in the Airplane object
     */
    class Particle {
        PVector loc; // location vector
        PVector vel;
        float lifespan;
        float size;

        Particle(PVector l) {
            loc = l.copy();
            vel = PVector.random3D();
            vel.mult(random(0.5f, 10f));
            lifespan = 255;
            size = randomBetween(5, 20);
        }

        public void update() {
            loc.add(vel);
            // lifespan doubles as fill alpha. At 5 per update, a particle goes below zero and is
            // removed after 52 updates, while its size shrinks by 5% each update.
            lifespan -= 5;
            size *= 0.95f;
        }

        public void display() {

            noStroke();
            fill(255, 127, 0, lifespan);
            pushMatrix();
            translate(loc.x, loc.y, loc.z);
            sphere(size);
            popMatrix();
        }

        // Is the particle dead?
        public boolean isDead() {
            if (lifespan < 0.0f) {
                return true;
            } else {
                return false;
            }
        }
    }

    /*
     * Airplane: object that represents an airplane and its movement and explosion,
     * as well as the explosion effect of the level failing
     */
    class Airplane {
        PVector loc; // location vector
        PVector vel; // velocity vector
        boolean wasBlowingUp;
        boolean isBlowingUp;
        boolean isBlowedUp;

        ArrayList<Particle> particles;
        float explosionXscale;
        float explosionYscale;
        float explosionZscale;
        float explosionAlpha;

        Airplane(float xx, float yy, float zz) {
            particles = new ArrayList<Particle>();
            explosionXscale = 0.3f;
            explosionYscale = 0.3f;
            explosionZscale = 0.3f;
            loc = new PVector(xx, yy, zz);
            // The plane moves 10 units per update toward negative Z.
            vel = new PVector(0, 0, -10);
        }

        public void update() {
            loc.add(vel);
            // The plane wraps from one grid edge in Z to the other, so it keeps crossing the level
            // forever.
            if (loc.z > lvl.gridDepth * lvl.cubeSize) {
                loc.z = -(lvl.gridDepth * lvl.cubeSize);
            }
            if (loc.z < -(lvl.gridDepth * lvl.cubeSize)) {
                loc.z = lvl.gridDepth * lvl.cubeSize;
            }
        }

        public void blowUp() {
            isBlowingUp = true;
            playSound(sndExplode);
        }

        public void display() {

            // A plane outside the drawn window is culled, except while exploding, so its explosion
            // stays visible.
            if (loc.z < -lvl.drawDepth * lvl.cubeSize || loc.z > lvl.drawDepth * lvl.cubeSize || loc.x < -lvl.drawWidth * lvl.cubeSize || loc.x > lvl.drawWidth * lvl.cubeSize) {
                if (!isBlowingUp) {
                    return;
                }
            }

            pushMatrix();

            translate(loc.x, loc.y, loc.z);
            if (showHitbox) {
                box(airplaneHitboxWidth, airplaneHitboxHeight, airplaneHitboxDepth);
            }

            if (!isBlowingUp) {
                // fuselage
                pushMatrix();
                fill(150);
                rotateZ(radians(90));
                rotateX(radians(90));
                drawCylinder(10, 120);
                popMatrix();

                // nose
                pushMatrix();
                translate(0, 0, -85);
                fill(180);
                rotateZ(radians(90));
                rotateX(radians(90));
                drawCone(10, 25);
                popMatrix();

                // wings
                pushMatrix();
                fill(180);
                translate(0, 0, 0);
                box(80, 2, 20);
                popMatrix();

                // tail
                pushMatrix();
                fill(160);
                translate(0, 0, 55);
                rotateX(radians(90));
                box(2, 30, 10);
                popMatrix();

                // tail
                pushMatrix();
                fill(160);
                translate(0, 0, 55);
                box(30, 2, 10);
                popMatrix();
            }

            // wasBlowingUp makes this branch run once per explosion, spawning 50 particles at the
            // plane's local origin.
            if (!wasBlowingUp && isBlowingUp) {
                for (int i = 0; i < 50; i++) {
                    particles.add(new Particle(new PVector()));
                }
                wasBlowingUp = true;
                explosionAlpha = 80;
            }

            if (isBlowingUp) {
                // Iterating backwards lets remove(i) drop dead particles without skipping the next
                // one.
                for (int i = particles.size() - 1; i >= 0; i--) {
                    Particle p = particles.get(i);
                    // While paused, particles and the explosion stay frozen but are still drawn.
                    if (!paused) {
                        p.update();
                    }
                    p.display();
                    if (p.isDead()) {
                        particles.remove(i);
                    }
                }
                if (!paused) {
                    // Starting at 0.3 and growing by 0.05 per frame, the X scale passes 2 after
                    // about 35 unpaused frames, and alpha falls by 2.5 from 80 over the same span.
                    explosionXscale += explosionSpeed;
                    explosionYscale += explosionSpeed * 0.67f;
                    explosionZscale += explosionSpeed;
                    explosionAlpha -= 2.5;
                }

                pushMatrix();
                scale(explosionXscale, explosionYscale, explosionZscale);
                explosion.setFill(color(255, 128, 0, explosionAlpha));
                explosion.setStroke(false);
                shape(explosion, 0, 0);
                popMatrix();

                // When the explosion finishes, the flags and scales are reset, isBlowedUp is set,
                // and the level ends as failed.
                if (explosionXscale > 2) {
                    playSound(sndCrowdOhh);
                    wasBlowingUp = false;
                    isBlowingUp = false;
                    isBlowedUp = true;
                    explosionXscale = 0.2f;
                    explosionYscale = 0.2f;
                    explosionZscale = 0.2f;
                    endLevel(false, "An airplane exploded.");
                }

                //// Lighting:
                directionalLight(255, 127, 0, loc.x, 0, loc.z); // explosion

            }

            popMatrix();

        }
    }

}
