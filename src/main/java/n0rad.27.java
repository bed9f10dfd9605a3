import java.awt.image.BufferedImage;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PShape;
import processing.core.PVector;

public class n0rad extends PApplet {

	boolean attractActive = false;
	float attractAimX;
	float attractAimY;
	Boolean devMode = false;
	final Boolean showHitbox = false;
	Boolean levelPassed = false;
	Boolean levelFailed = false;
	Boolean paused = false;
	PVector player;
	int health = 100;
	float[] sineTable;
	Level lvl;
	UAP[] UAPs;
	ArrayList<Airplane> airplanes = new ArrayList<>();
	Skyhorse[] skyhorses;
	float duskTime;
	PShape uapBullet;
	PShape explosion;
	float explosionSpeed = 0.05f;

	class Particle {
		PVector loc;
		PVector vel;
		float lifespan;
		float size;

		Particle(PVector l) {
			loc = l.copy();
			vel = PVector.random3D();
			vel.mult(random(0.5f, 10));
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
			fill(255, 127.0f, 0, lifespan);
			pushMatrix();
			translate(loc.x, loc.y, loc.z);
			sphere(size);
			popMatrix();
		}

		/**
		 * Starting at 255 and losing 5 per update, a particle dies after 52 updates.
		 */
		public boolean isDead() {
			if (lifespan < 0.0f) {
				return true;
			} else {
				return false;
			}

		}
	}

	class DesktopTextRenderer {

		class Raster {
			BufferedImage bitmap;
			float baseline;

			Raster(BufferedImage image, float baseline) {
				bitmap = image;
				this.baseline = baseline;
			}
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

		public void display(int DesktopXoffset, int DesktopZoffset) {
			if (state == 0)
				return;

			// Grid cells become world units, shifted back by drawWidth cells. With cubeSize 100,
			// drawWidth 10, x=10 and offset 0, this gives 0.
			float tgtX = (x * lvl.cubeSize) + (DesktopXoffset - (lvl.drawWidth * lvl.cubeSize));
			float tgtY = y;
			float tgtZ = (z * lvl.cubeSize) + (DesktopZoffset - (lvl.drawWidth * lvl.cubeSize));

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
				float t = hitTime(u.loc, 120 * boxScale, 55 * boxScale, 120 * boxScale);
				if (t < minT) {
					minT = t;
					hitUap = u;
				}
			}

			for (Airplane a : airplanes) {
				if (a.isBlowedUp || a.isBlowingUp)
					continue;
				float t = hitTime(a.loc, 120, 55, 120);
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
					float t = hitTime(s.loc, 120, 55, 120);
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
			if (rotY > 360)
				rotY -= 360;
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

			// After a failed level the bullet keeps moving and the firing countdown stops.
			if (isBulletDispatched || levelFailed) {
				bulletLoc.x += bulletSpeedX;
				bulletLoc.y += bulletSpeedY;
				bulletLoc.z += bulletSpeedZ;

				if (bulletLoc.x > -250 && bulletLoc.x < 250 && bulletLoc.y > -100 && bulletLoc.y < 100 && bulletLoc.z > 750 && bulletLoc.z < 50) {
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
				box(320, 255, 320);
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

}
