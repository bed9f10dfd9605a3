import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.sound.SinOsc;
import processing.sound.SoundFile;

public class n0rad extends PApplet {
    n0radTask N0radTask;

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
        // frames to stall. vy is not reset with y, so it carries over from one cycle to the next.
        vy += 0.01f;

        // Reset raindrop
        if (y < -1000) {
            y = startY;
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
            sphere(2.0f - (float) i * 0.15f);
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

}
