/*
 * Follows start-up from the splash through loading and a nine-frame intro to the seven-item main
 * menu, checking that loading runs in steps: the egg image by step 1, a later image by step 6.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void splashLoadingIntroThenMainMenu() {
        assertEquals(canvas.STATE_LOGO, canvas.screenState);
        until(canvas.STATE_LOADING);
        frames(1);
        assertEquals(1, canvas.loadStep);
        assertNotNull(canvas.imageEgg);
        until(canvas.STATE_INTRO);
        assertEquals(6, canvas.loadStep);
        assertNotNull(canvas.imageScrapB01);
        frames(9);
        assertEquals(canvas.STATE_MAIN_MENU, canvas.screenState);
        frames(1);
        shown(canvas.mainMenu);
        List menu = canvas.mainMenu;
        assertEquals(7, menu.size());
        assertEquals("New Game", menu.getString(0));
        assertEquals("Quit", menu.getString(6));
    }
}
