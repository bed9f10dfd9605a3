/*
 * Plays the level 0 tutorial through real key and mouse input, waiting on tutorialStep after each
 * action. Message steps advance with any key; action steps advance once the player moves, looks,
 * fires, collects or reaches a ship. Steering reads a target offset on the animation thread, then
 * presses whichever movement key closes the larger gap. The steps must run in this order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PVector;

/** Level 0 teaches by steps that advance as the player does what each asks. */
class TutorialTest extends SketchTest {
    static void waitForStep(int step) throws InterruptedException {
        waitFor("tutorial step " + step, () -> sketch.tutorialStep == step, 60);
    }

    /** Reads one message and continues with a key. */
    static void continueTo(int step) throws Exception {
        // Waiting for the message step first keeps the key from landing on an earlier step.
        waitForStep(step - 1);
        type('x');
        waitForStep(step);
    }

    /** Flies with the keys toward the block offset that the call gives, until done says so. */
    static void flyToward(java.util.concurrent.Callable<float[]> offset, java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out flying");
            // Computed on the animation thread between frames, so the offset sees one consistent
            // state.
            float[] d = onSketch(offset);
            // The larger axis wins: {3, -1} presses d, and {0, 0} presses a.
            if (Math.abs(d[0]) >= Math.abs(d[1])) type(d[0] > 0 ? 'd' : 'a');
            else type(d[1] > 0 ? 's' : 'w');
        }
    }

    static void collect(boolean freeze, java.util.function.BooleanSupplier collected) throws Exception {
        flyToward(() -> {
            // Returns the first matching block, scanning rows z and then columns x.
            for (int z = 0; z < sketch.blocks.length; z++)
                for (int x = 0; x < sketch.blocks[z].length; x++)
                    if (freeze ? sketch.blocks[z][x].hasFreeze : sketch.blocks[z][x].hasHealth)
                        return new float[] { x - sketch.locX, z - (sketch.locZ + sketch.droneZtranslate / sketch.lvl.cubeSize) };
            return new float[] { 0, 0 };
        }, collected);
    }

    @Test
    void stepsAdvanceAsThePlayerMovesLooksFiresCollectsAndReachesAShip() throws Exception {
        // Inversion is off so that d, a, w and s move the way flyToward assumes.
        start("{\"resolutionWidth\": 640, \"resolutionHeight\": 360, \"invertMovementX\": false, \"invertMovementZ\": false}");
        // With no level saved, the first title item leads into the tutorial.
        clickItem(sketch.titleScreenMenuItems[0]);
        waitFor("the tutorial", () -> sketch.currentScreen == n0rad.GameScreen.GAME && sketch.tutorialActive(), 90);

        continueTo(1);
        type('d');
        type('w');
        waitForStep(2);

        continueTo(3);
        moveTo(sketch.width / 2, sketch.height / 2);
        // A 60-pixel move on both axes counts as looking around.
        moveTo(sketch.width / 2 + 60, sketch.height / 2 + 60);
        waitForStep(4);

        continueTo(5);
        // Centres the aim before firing.
        moveTo(sketch.width / 2, sketch.height / 2);
        type(' ', 32);
        waitForStep(6);
        // Health now sits one health pickup below full, so the pickup at step 7 brings it back to
        // 100.
        assertEquals(100 - sketch.lvl.healthsValue, sketch.health);

        // Enemy fire costs nothing while the tutorial runs.
        shootQuadcopter(100 - sketch.lvl.healthsValue);
        frames(3);
        assertEquals(100 - sketch.lvl.healthsValue, sketch.health);

        continueTo(7);
        collect(false, () -> sketch.tutorialHealthCollected);
        assertEquals(100, sketch.health);
        waitForStep(8);

        continueTo(9);
        collect(true, () -> sketch.tutorialFreezeCollected);
        assertTrue(sketch.uapsFrozen);
        waitForStep(10);

        continueTo(11);
        flyToward(() -> {
            n0rad.UAP nearest = null;
            for (n0rad.UAP u : sketch.UAPs)
                if (u.hasDispatched && !u.isBlowingUp && (nearest == null || PVector.dist(u.loc, sketch.player) < PVector.dist(nearest.loc, sketch.player)))
                    nearest = u;
            // When no ship has been dispatched yet, the offset steers with s.
            if (nearest == null) return new float[] { 0, 1 };
            float dx = (nearest.loc.x - sketch.player.x) / sketch.lvl.cubeSize, dz = (nearest.loc.z - sketch.player.z) / sketch.lvl.cubeSize;
            // The first eight blocks of travel lead away, since only an approach after them counts.
            return sketch.tutorialMapTravel < 8 ? new float[] { -dx, -dz } : new float[] { dx, dz };
        }, () -> sketch.tutorialShipReached);
        // Reaching a ship advances the tutorial to step 12.
        waitForStep(12);

        continueTo(13);
        // Escape ends the tutorial and returns to the title.
        type(PApplet.ESC, PApplet.ESC);
        waitFor("the title", () -> sketch.currentScreen == n0rad.GameScreen.TITLE, 10);
    }
}
