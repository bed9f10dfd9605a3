import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.MouseEvent;

/** Twenty idle seconds on the title start the demo; any input ends it. */
class AttractTest extends SketchTest {
    static void waitForDemo() throws Exception {
        waitFor("the demo", () -> sketch.attractActive && sketch.currentScreen == n0rad.GameScreen.GAME && !sketch.firstLoop, 120);
    }

    static void waitForTitle() throws InterruptedException {
        waitFor("the title", () -> !sketch.attractActive && sketch.currentScreen == n0rad.GameScreen.TITLE, 20);
    }

    @Test
    void idleTitleStartsTheDemoAndAnyInputReturns() throws Exception {
        start("{\"resolutionWidth\": 640, \"resolutionHeight\": 360}");
        long idle = System.currentTimeMillis();
        waitForDemo();
        assertTrue(System.currentTimeMillis() - idle >= 15000, "the demo waits for idle time");
        // The pilot flies, aims and fires on its own.
        int x = sketch.locX, z = sketch.locZ;
        waitFor("the pilot to move", () -> sketch.locX != x || sketch.locZ != z, 60);
        waitFor("the pilot to fire", () -> !sketch.bullets.isEmpty(), 60);
        type('x');
        waitForTitle();
        assertFalse(sketch.gameInProgress);

        // The click that ends the demo opens nothing, even on PLAY.
        // The pointer rests on PLAY, so the window sends the click without a move.
        waitForDemo();
        int[] play = at(sketch.titleScreenMenuItems[0]);
        for (int action : new int[] { MouseEvent.PRESS, MouseEvent.RELEASE, MouseEvent.CLICK })
            mouse(action, play[0], play[1], PApplet.LEFT);
        waitForTitle();
        frames(5);
        assertEquals(n0rad.GameScreen.TITLE, sketch.currentScreen);

        waitForDemo();
        mouse(MouseEvent.MOVE, 10, 10, 0);
        waitForTitle();

        waitForDemo();
        sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.WHEEL, 0, 10, 10, 0, 1));
        waitForTitle();
    }
}
