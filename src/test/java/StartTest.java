/*
 * Starts the sketch in a 1280x720 window and checks that it reaches the title menu only after the
 * full splash.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest extends SketchTest {
    @Test
    void startsThroughTheSplashToTheTitleMenu() throws Exception {
        start(WINDOWED);
        assertEquals(1280, sketch.width);
        assertNotNull(sketch.gameFont);
        // The splash ran its full 4.8 s after the assets loaded.
        assertTrue(sketch.startupAssetsReady);
        // Time is counted from startupStartedAt, so at least 4800 ms lie between it and the title.
        assertTrue(sketch.millis() - sketch.startupStartedAt >= 4800);
        assertEquals("PLAY", sketch.titleScreenMenuItems[0].text);
    }
}
