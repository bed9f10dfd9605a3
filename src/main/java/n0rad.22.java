import java.util.ArrayList;
import java.util.Random;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.sound.SoundFile;

public class n0rad extends PApplet {
  n0radTask N0radTask;

  /* - player progression */
  int level = 0;

  /* - level stuff */
  ArrayList<Block> animalBlocks = new ArrayList<Block>();
  Boolean levelPassed = false;
  Boolean levelFailed = false;
  Boolean uapsFrozen = false;

  /* - menu stuff */
  Boolean paused = false;

  /* - player stuff */
  PVector player;
  int health = 100;

  /* - camera stuff */
  float rotY;

  /* - game objects */
  Level lvl;
  UAP[] UAPs;
  ArrayList<uapBullet> uapBullets = new ArrayList<uapBullet>();
  PShape uapBullet;
  SoundFile sndUapDescent;
  SoundFile sndMenuMouseOver;

  /* - visual effects */
  final long waveAtmosphereSeed = new Random().nextLong();

  class LocalizedRaster {
    PImage image;
    float baseline;
    int bytes;

    LocalizedRaster(String text, float textSize) {
      DesktopTextRenderer.Raster raster = desktopText.render(text, textSize, languageCode);
      baseline = raster.baseline;
      image = createImage(raster.bitmap.getWidth(), raster.bitmap.getHeight(), ARGB);
      image.loadPixels();
      raster.bitmap.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
      image.updatePixels();
      // Four bytes per ARGB pixel, so a 200 by 50 raster counts as 40000 bytes.
      bytes = image.width * image.height * 4;
      // The pixels have already been copied into the image by this point, so the bitmap can be
      // released.
      raster.bitmap.flush();
    }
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
      super(new PVector(0, -1600, -900), N0radTask, false);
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
        UAP escort = new UAP(loc.copy(), N0radTask, false);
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
          for (int i = -spread; i <= spread; i++) uapBullets.add(new uapBullet(loc.copy(), lockedAim.x + i * 4, lockedAim.y, lockedAim.z, 150, N0radTask));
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

}
