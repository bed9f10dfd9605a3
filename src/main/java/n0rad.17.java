import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;

/**
 * The 3D vertex, box and sphere calls need a P3D renderer. Most helpers change fill, tint or
 * stroke without restoring them, so callers set their own style.
 */
public class n0rad extends PApplet {


    /**
     * These four textures line up with textureIdx 0..3 in drawWaterWithTexturedFlatBelow.
     */
    PImage[] textures = new PImage[4];

    PImage whiteTex;
    PShape whiteUap2, whiteRing, whiteCore;

    int segments = 1024;
    int sides = 64;
    int radius = 1540;
    int colorA = color(12, 12, 12);
    int colorB = color(24, 24, 24);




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
            seg.translate(cos(a)*r, sin(a)*r, 0);
            seg.rotate(a, 0, 0, 1);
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
    public void drawBoat(int rotY) {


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

}
