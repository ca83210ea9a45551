import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts AngelMid in MicroEmulator's headless mode on the 128x128 phone from stubs/, stops the
 * canvas's own loop and asks for its frames itself, so each test steps the game one frame at a time.
 */
public abstract class GameHarness {
    AngelMid midlet;
    AngelDefenseCanvas canvas;

    @Before
    public void startMidlet() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "--device", "phone/device.xml", "AngelMid"});
        midlet = (AngelMid) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        canvas.gameThread = null;
        Thread.sleep(300);
    }

    /**
     * One frame as the canvas's loop asks for it: painted by the emulator while the canvas is
     * shown, so it first waits for a setCurrent of the canvas to take effect.
     */
    void frame() {
        // This waits at most 100 x 20 ms, 2 s, then paints anyway.
        for (int i = 0; i < 100 && !canvas.isShown(); i++) {
            sleep(20);
        }
        canvas.repaint();
        // serviceRepaints returns only after the pending paint has run, so the frame is complete
        // when frame() returns.
        canvas.serviceRepaints();
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Paints frames until the canvas reaches the state, failing after a bound. */
    void until(int state) {
        // This is bounded at 5000 frames, so a state that is never reached fails the assert
        // instead of hanging.
        for (int i = 0; i < 5000 && canvas.screenState != state; i++) {
            frame();
        }
        org.junit.Assert.assertEquals(state, canvas.screenState);
    }

    /** Waits for the display to show the screen; setCurrent takes effect on the event thread. */
    void shown(Displayable screen) {
        // This waits at most 150 x 20 ms, 3 s.
        for (int i = 0; i < 150 && Display.getDisplay(midlet).getCurrent() != screen; i++) {
            sleep(20);
        }
        org.junit.Assert.assertSame(screen, Display.getDisplay(midlet).getCurrent());
    }

    /**
     * Waits for the screen that follows: a screen shown through the canvas is set by its paint,
     * which the emulator calls as soon as the canvas is shown.
     */
    Displayable next(Displayable from) {
        Displayable current = Display.getDisplay(midlet).getCurrent();
        // The canvas is skipped too, because a screen set by the canvas's paint is preceded by the
        // canvas itself.
        for (int i = 0; i < 150 && (current == from || current == canvas); i++) {
            sleep(20);
            current = Display.getDisplay(midlet).getCurrent();
        }
        org.junit.Assert.assertNotSame(from, current);
        org.junit.Assert.assertNotSame(canvas, current);
        return current;
    }

    /** From the splash to the main menu. */
    void toMainMenu() {
        until(canvas.STATE_MAIN_MENU);
        // While the canvas is still shown, one more paint sets the main menu as current.
        if (canvas.isShown()) {
            frames(1);
        }
        shown(canvas.mainMenu);
    }

    /** Chooses an item of the list once it is shown, as the list's select key does. */
    void select(List list, int index) {
        shown(list);
        list.setSelectedIndex(index, true);
        // setSelectedIndex fires no command, so the list's SELECT_COMMAND is sent by hand.
        canvas.commandAction(List.SELECT_COMMAND, list);
    }

    /** Main menu item 0, then play from the given level: it is built and in play. */
    void newGame(int level) {
        toMainMenu();
        select(canvas.mainMenu, 0);
        // The level is set after choosing item 0 and before any frame, so the frames that follow
        // build this level.
        canvas.level = level;
        shown(canvas);
        until(canvas.STATE_PLAYING);
        frames(1);
    }

    /** Paints frames until the egg reaches the exit or dies; true at the exit. */
    boolean playLevel() {
        int level = canvas.level;
        // State 6 ends the loop on a death. The loop is bounded at 1000 frames, and leaving at the
        // same level counts as not finishing.
        for (int i = 0; i < 1000 && canvas.level == level && canvas.ball.state != 6; i++) {
            frame();
        }
        return canvas.level == level + 1;
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    void press(int key) {
        canvas.keyPressed(key);
        // One frame runs between press and release, so the game sees the key held for exactly one
        // frame.
        frames(1);
        canvas.keyReleased(key);
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Key 1, then right to the strip's item (it stays where it was last chosen), then 5: the fairy takes that form. */
    void transform(int item) {
        press(KEY_1);
        // The +7 keeps the count non-negative on the 7-item strip. For example, from item 5 to
        // item 2 is (2 - 5 + 7) % 7 = 4 presses right.
        press(RIGHT, (item - canvas.selectedMenuItem + 7) % 7);
        press(KEY_5);
    }

    /**
     * 49 and 53 equal Canvas.KEY_NUM1 and KEY_NUM5.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, KEY_1 = 49, KEY_5 = 53;
}
