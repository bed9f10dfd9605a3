import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PShape;
import processing.core.PVector;

/**
 * Controls the game
 */
public class n0rad extends PApplet {

  interface n0radListener {
    void onBulletHitUserEvent();
  }

  int level = 0;

  Boolean devMode = false;
  final Boolean showHitbox = false;

  Boolean levelPassed = false; // internal flag to let other parts of the program know we've completed the level
  Boolean levelFailed = false; // internal flag to let other parts of the program know we've failed the level
  Boolean paused = false; // used to freeze elements on the screen
  Boolean waveAttack = false;

  Level lvl;
  Block blocks[][];

  ArrayList<uapBullet> uapBullets = new ArrayList<uapBullet>();

  int gridWidth;
  int gridDepth;

  PShape uap;
  PShape uap2;
  PShape whiteUap;
  PShape whiteUap2;
  PShape uapBullet;
  PShape explosion;

  int tutorialStep = 0;
  float explosionSpeed = 0.05f;

  class Particle {
    PVector loc, vel;
    float lifespan, size;

    Particle(PVector l) {
      loc = l.copy();
      vel = PVector.random3D();
      vel.mult(random(0.5f, 10.0f));
      lifespan = 255.0f;
      size = randomBetween(5, 20);
    }

    public void update() {
      loc.add(vel);
      lifespan -= 5.0f;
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

    /**
     * Lifespan falls by 5 from 255, so a particle is dead after 52 updates; it also drives the
     * fill alpha.
     */
    public boolean isDead() {
      if (lifespan < 0.0f) {
        return true;
      }
      else {
        return false;
      }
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
        // is volatile because that thread writes it.
        pickTargetFuture = exec.schedule(() -> {
          pickNewTarget();
        }, (long) (rotY * 45f), TimeUnit.MILLISECONDS);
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
          if (PVector.dist(loc, tgt) < 20) {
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

        rotY+=0.25;
        if (rotY > 360) {
          rotY-=360;
        }
        rotZ+=0.25;
        if (rotZ > 360) {
          rotZ-=360;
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
                uapBullet uapBullet = new uapBullet(loc, uapBulletSpeedX, uapBulletSpeedY, uapBulletSpeedZ, 100, listener);
                uapBullets.add(uapBullet);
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
        box(120, 55, 120);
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
};
