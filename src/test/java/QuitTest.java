import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Permission;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.MouseEvent;

/** QUIT asks first; No or a click outside keeps the game, Yes ends the program. */
class QuitTest extends SketchTest {
    static volatile Integer exitStatus;

    static void openQuitDialog() throws Exception {
        clickItem(sketch.titleScreenMenuItems[5]);
        waitFor("the quit dialog", () -> sketch.dialogText.equals("Are you sure you want to quit?"), 10);
    }

    @Test
    @SuppressWarnings("removal")
    void quitAsksThenNoOrOutsideCloseAndYesEndsTheProgram() throws Exception {
        start(WINDOWED);
        openQuitDialog();
        click((int) sketch.buttonB_pos.x + 10, (int) sketch.buttonB_pos.y + 10);
        assertEquals("", sketch.dialogText);
        openQuitDialog();
        click(10, 10);
        assertEquals("", sketch.dialogText);
        clickItem(sketch.titleScreenMenuItems[3]);
        waitFor("how to play", () -> sketch.currentScreen == n0rad.GameScreen.HOWTOPLAY, 10);
        click(10, 10);
        waitFor("the title", () -> sketch.currentScreen == n0rad.GameScreen.TITLE, 10);

        // The first System.exit, the sketch's, is recorded instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                if (exitStatus == null) {
                    exitStatus = status;
                    throw new SecurityException("exit recorded by the test");
                }
            }
        });
        openQuitDialog();
        // No frames are awaited after this click: the sketch stops drawing once it exits.
        int x = (int) sketch.buttonA_pos.x + 10, y = (int) sketch.buttonA_pos.y + 10;
        for (int action : new int[] { MouseEvent.MOVE, MouseEvent.PRESS, MouseEvent.RELEASE, MouseEvent.CLICK })
            mouse(action, x, y, PApplet.LEFT);
        waitFor("the program to exit", () -> exitStatus != null, 10);
        assertTrue(sketch.exitCalled());
        assertEquals(0, exitStatus);
    }
}
