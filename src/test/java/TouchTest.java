import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Touch screens: the test plays the part of Processing's touch runtime, which calls touchStarted,
 * touchMoved and touchEnded on the animation thread with mouseX and mouseY set.
 */
class TouchTest extends SketchTest {
    static void touch(int x, int y, Runnable phase) throws Exception {
        run(() -> {
            sketch.mouseX = x;
            sketch.mouseY = y;
            phase.run();
        });
        frames(1);
    }

    static void tap(int x, int y) throws Exception {
        touch(x, y, sketch::touchStarted);
        touch(x, y, sketch::touchEnded);
    }

    static void tapItem(n0rad.menuItem item) throws Exception {
        int[] p = at(item);
        tap(p[0], p[1]);
    }

    static void waitForScreen(n0rad.GameScreen screen) throws InterruptedException {
        waitFor(screen.toString(), () -> sketch.currentScreen == screen && !(screen == n0rad.GameScreen.GAME && sketch.firstLoop), 90);
    }

    @Test
    void touchesDriveTheMenusMoveAimPauseFireAndRetry() throws Exception {
        start("{\"resolutionWidth\": 640, \"resolutionHeight\": 360, \"level\": 1, \"highestLevelPassed\": 0,"
                + " \"invertMovementX\": false, \"invertMovementZ\": false}");
        tapItem(sketch.titleScreenMenuItems[3]);
        waitForScreen(n0rad.GameScreen.HOWTOPLAY);
        tap(10, 10);
        waitForScreen(n0rad.GameScreen.TITLE);
        tapItem(sketch.titleScreenMenuItems[0]);
        // A tap on the loading screen sounds its animal and shows the next one. Level 1 has no
        // pigs, so it never loads the pig's clip.
        waitForScreen(n0rad.GameScreen.LOADING);
        run(() -> sketch.loadingAnimal = 3);
        tap(sketch.width / 2, sketch.height / 2);
        assertEquals(0, sketch.loadingAnimal);
        waitForScreen(n0rad.GameScreen.GAME);

        // A swipe up left of the aim area flies forward and tilts the quadcopter for it.
        int z = sketch.locZ, x = sketch.locX;
        touch(100, 230, sketch::touchStarted);
        touch(100, 20, sketch::touchMoved);
        frames(2);
        assertNotEquals(0, sketch.vzTarget, 0.001);
        assertNotEquals(z, sketch.locZ);
        touch(100, 20, sketch::touchEnded);
        touch(100, 150, sketch::touchStarted);
        touch(300, 150, sketch::touchMoved);
        frames(2);
        assertNotEquals(x, sketch.locX);
        touch(300, 150, sketch::touchEnded);
        assertFalse(sketch.swiping);

        // Right of it, a swipe aims.
        float yaw = sketch.yaw, pitch = sketch.pitch;
        touch(sketch.aimAreaX + 50, 180, sketch::touchStarted);
        touch(sketch.aimAreaX + 120, 120, sketch::touchMoved);
        assertNotEquals(yaw, sketch.yaw);
        assertNotEquals(pitch, sketch.pitch);
        touch(sketch.aimAreaX + 120, 120, sketch::touchEnded);

        // A hit shakes the view, which then looks where it was aimed again.
        float[] aim = sketch.cam.getRotations();
        float aimedYaw = sketch.yaw;
        shootQuadcopter(100);
        waitFor("the hit", () -> sketch.health < 100, 10);
        waitFor("the shake to end", () -> !sketch.shakeScreen, 10);
        assertArrayEquals(aim, sketch.cam.getRotations(), 0.0001f);
        assertEquals(aimedYaw, sketch.yaw);

        // A double tap fires.
        int bullets = onSketch(() -> sketch.bullets.size());
        run(() -> {
            sketch.mouseX = sketch.width / 2;
            sketch.mouseY = sketch.height / 2;
            sketch.touchStarted();
            sketch.touchEnded();
            sketch.touchStarted();
            sketch.touchEnded();
        });
        assertTrue(sketch.bullets.size() > bullets);

        // The bottom-left corner pauses to the title; its first item resumes.
        tap(20, sketch.height - 20);
        waitForScreen(n0rad.GameScreen.TITLE);
        assertTrue(sketch.paused);
        tapItem(sketch.titleScreenMenuItems[0]);
        waitForScreen(n0rad.GameScreen.GAME);
        assertFalse(sketch.paused);

        // After a lost level a tap retries it.
        shootQuadcopter(sketch.lvl.uapBulletDamage);
        waitFor("the loss", () -> sketch.levelFailed, 10);
        tap(sketch.width / 2, sketch.height / 2);
        waitForScreen(n0rad.GameScreen.GAME);
        assertFalse(sketch.levelFailed);
        assertEquals(1, sketch.level);
    }
}
