import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class n0rad extends PApplet {

    String languageCode = "en";

    DesktopTextRenderer desktopText;

    float pitch;

    class SmokeParticle    {
        PVector pos;
        float size = 6, alpha = 200.0f, decay = 12.0f;
        SmokeParticle(PVector pos) { this.pos = pos; }
        public void update() { size += randomBetween(-0.04f, 0.06f); alpha -= decay; }
        public void display() {
            if (alpha <= 0) return;
            pushMatrix(); translate(pos.x, pos.y, pos.z);
            fill(150, alpha); noStroke(); sphere(size); popMatrix();
        }
        public boolean isDead() { return alpha <= 0; }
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


    class Particle {
        PVector loc;
        PVector vel;
        float lifespan;
        float size;

        Particle(PVector location) {
            loc = location.copy();
            vel = PVector.random3D();
            vel.mult(random(0.5f, 10));
            lifespan = 255;
            size = randomBetween(5, 20);
        }

        public void update() {
            loc.add(vel);
            lifespan -= 5;
            // The sphere shrinks 5% per frame along with the fade.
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

        public boolean isDead() {
            // Strict comparison keeps the particle through lifespan 0, so it dies after 52
            // updates.
            return lifespan < 0;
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


    class LocalizedRaster {

        PImage image;
        float baseline;
        int bytes;

        LocalizedRaster(String value, float size) {
            DesktopTextRenderer.Raster raster = desktopText.render(value, size, languageCode);
            baseline = raster.baseline;
            image = createImage(raster.bitmap.getWidth(), raster.bitmap.getHeight(), ARGB);
            image.loadPixels();
            // TYPE_INT_ARGB ints go straight into the ARGB pixel array without conversion.
            raster.bitmap.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
            image.updatePixels();
            // Counts 4 bytes per pixel, e.g. 100x40 gives 16000.
            bytes = image.width * image.height * 4;
            raster.bitmap.flush();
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


    enum GameScreen { STARTUP, TITLE, LOADING, GAME, LEVELSTATS, SETTINGS, HOWTOPLAY, POWERUPS, ACHIEVEMENTS, ATTRIBUTIONS, VICTORY, LANGUAGE; }
    enum GameDifficulty { EASY, REGULAR; }


    interface DialogCallback {
        void onYes(); 
        void onNo(); 
        void onOutsideTap();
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

}
