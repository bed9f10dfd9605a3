import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.sound.SoundFile;

public class n0rad extends PApplet {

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
                    float step = animalY > -20 ? 4 : 8;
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
                // frames and gains 1000 after about 100 frames.
                fallVel += gravity;
                y += fallVel;
                animalY = y;

                if (y > 1000) {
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
                y1 = (float) y;
                y2 = (float) y;
                y3 = (float) y;
                y4 = (float) y;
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
                        float lowestTerrainY = min(min(y1 - tgtY, y2 - tgtY), min(y3 - tgtY, y4 - tgtY));
                        // Blocks whose terrain sits above the water skip the transparent water
                        // plane.
                        boolean submergedTerrain = waterY > lowestTerrainY;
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
                drawLilyPad(75, (float) Math.PI / 3);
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
                rotateY(((rotY += 0.05) % 360));
                drawHealthPowerup();
                popMatrix();
            } else if (hasFreeze) {
                pushMatrix();
                translate(0, -300, 0);
                rotateY(((rotY += 0.05) % 360));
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
                box(120f, 55f, 120f);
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

    // Audio Vars
    SoundFile sndExplode;
    SoundFile sndCrowdOhh;

    int sineValue = 0;
    final Boolean showHitbox = false;

    // Game Config Vars
    Boolean levelFailed = false;
    Boolean paused = false;
    Boolean waveAttack = false;
    float whaleLevel;
    
    // Grid Vars
    Level lvl;
    /**
     * Textured cube styles index this array, so their textureIndex must be 0 to 3. Styles 3 and 6
     * pass textureIndex as a color, and -1 marks an empty cell that is neither updated nor drawn.
     */
    PImage textures[] = new PImage[4];
    int gridWidth;
    int gridDepth;

    // Airplane Explosion Effect
    PShape explosion;
    float explosionSpeed = 0.05f;

    // Effects Vars
    int spazR, spazG, spazB;

}
