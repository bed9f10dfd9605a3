import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class StartTest extends SketchTest {
    @Test
    void startsThroughTheSplashToTheTitleMenu() throws Exception {
        start(WINDOWED);
        assertEquals(1280, sketch.width);
        assertNotNull(sketch.gameFont);
        assertEquals("PLAY", sketch.titleScreenMenuItems[0].text);
    }
}
