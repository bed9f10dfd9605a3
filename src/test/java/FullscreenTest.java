/*
 * Checks that Alt+Enter moves a windowed sketch into desktop fullscreen and back, acting once per
 * press. altEnter posts a synthetic key event carrying the Alt modifier straight to the sketch.
 * Each switch is checked twice: first on the sketch's flags, then on the native GLWindow's size
 * and decoration. The test waits on both because the switch completes over later frames.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.jogamp.newt.opengl.GLWindow;

import processing.core.PApplet;
import processing.event.Event;
import processing.event.KeyEvent;

/** Alt+Enter switches between desktop fullscreen and a window. */
class FullscreenTest extends SketchTest {
    static void altEnter(int action) {
        sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, Event.ALT, '\n', PApplet.ENTER, false));
    }

    @Test
    void altEnterTogglesOncePerPress() throws Exception {
        start(WINDOWED);
        GLWindow window = (GLWindow) sketch.getSurface().getNative();
        altEnter(KeyEvent.PRESS);
        waitFor("desktop fullscreen", () -> sketch.desktopFullscreen && !sketch.fullscreenSwitchInProgress, 10);
        waitFor("the window to fill the screen", () -> window.getWidth() == 1920 && window.getHeight() == 1080, 10);
        assertTrue(window.isUndecorated());
        // A held Enter does not switch back.
        altEnter(KeyEvent.PRESS);
        frames(5);
        assertTrue(sketch.desktopFullscreen);
        // The release re-arms the toggle, and only the press that follows switches back.
        altEnter(KeyEvent.RELEASE);
        frames(2);
        altEnter(KeyEvent.PRESS);
        waitFor("a window", () -> !sketch.desktopFullscreen && !sketch.fullscreenSwitchInProgress, 10);
        waitFor("the window size", () -> window.getWidth() == 1280 && window.getHeight() == 720, 10);
        assertFalse(window.isUndecorated());
        altEnter(KeyEvent.RELEASE);
        // The switch leaves the title screen where it was.
        assertEquals(n0rad.GameScreen.TITLE, sketch.currentScreen);
    }
}
