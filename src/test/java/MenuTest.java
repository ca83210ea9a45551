/*
 * Drives the game's menus through the harness. Each test either starts a game or stops at the main
 * menu, then picks list items with select or calls commandAction directly with the canvas's
 * commands. It then checks screenState and which Displayable the display shows next. Commands the
 * canvas keeps in static fields are read by reflection through command. Pause, the game menu,
 * sound settings, help, about, resume and quit are covered; quit is checked by MIDletBridge no
 * longer reporting this midlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class MenuTest extends GameHarness {
    /**
     * Reads a static Command field of AngelDefenseCanvas by name. setAccessible lets the test
     * reach a private field, and get(null) only works because the field is static; an instance
     * field would throw.
     */
    Command command(String name) throws Exception {
        java.lang.reflect.Field field = AngelDefenseCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Command) field.get(null);
    }

    void toGameMenu() throws Exception {
        // The state changes as soon as the key is pressed, but the list appears only after one
        // more frame, because the canvas sets the next screen from its paint.
        press(canvas.KEY_SOFT_MENU);
        assertEquals(canvas.STATE_GAME_MENU, canvas.screenState);
        frames(1);
        shown(canvas.gameMenu);
    }

    @Test
    public void pauseFreezesTheGameUntilPressedAgain() throws Exception {
        newGame(1);
        frames(35);
        press(canvas.KEY_SOFT_PAUSE);
        assertEquals(canvas.STATE_PAUSE, canvas.screenState);
        // The pause box as the phone shows it: the canvas starts 22 pixels down its display.
        int[] edge = new int[2];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()
                .getRGB(edge, 0, 2, canvas.centerX - 40, canvas.centerY + 22, 2, 1);
        // The test expects black at the pause box's left edge and white one pixel right of it; the
        // mask drops the alpha byte that getRGB returns.
        assertEquals(0x000000, edge[0] & 0xffffff);
        assertEquals(0xffffff, edge[1] & 0xffffff);
        // While paused, ten frames must leave the egg's x unchanged.
        int x = canvas.ball.x;
        frames(10);
        assertEquals(x, canvas.ball.x);
        press(canvas.KEY_SOFT_PAUSE);
        assertEquals(canvas.STATE_PLAYING, canvas.screenState);
        // After unpausing, the press's own frame moves the egg once, two pixels to the left, so
        // the pause stopped the motion rather than skipping it.
        assertEquals(x - 2, canvas.ball.x);
        // The pause command toggles the state exactly as the soft key does.
        canvas.commandAction(command("PAUSE_COMMAND"), canvas);
        assertEquals(canvas.STATE_PAUSE, canvas.screenState);
        canvas.commandAction(command("PAUSE_COMMAND"), canvas);
        assertEquals(canvas.STATE_PLAYING, canvas.screenState);
    }

    @Test
    public void gameMenuResumesOrGoesToTheMainMenu() throws Exception {
        newGame(1);
        toGameMenu();
        // Five items, used below as follows: resume at 0, settings at 1, help at 2, main menu at 3
        // and quit at 4.
        assertEquals(5, canvas.gameMenu.size());
        assertEquals("Resume Game", canvas.gameMenu.getString(0));
        assertEquals("Quit", canvas.gameMenu.getString(4));
        // Back on the game menu resumes play, just as item 0 does further on.
        canvas.commandAction(canvas.backCommand, canvas.gameMenu);
        assertEquals(canvas.STATE_PLAYING, canvas.screenState);
        shown(canvas);
        canvas.commandAction(command("MENU_COMMAND"), canvas);
        assertEquals(canvas.STATE_GAME_MENU, canvas.screenState);
        frames(1);
        select(canvas.gameMenu, 0);
        assertEquals(canvas.STATE_PLAYING, canvas.screenState);
        shown(canvas);
        toGameMenu();
        select(canvas.gameMenu, 3);
        assertEquals(canvas.STATE_MAIN_MENU, canvas.screenState);
        assertSame(canvas.mainMenu, next(canvas.gameMenu));
    }

    /**
     * True when any of the canvas's players is started; used to check that nothing plays while
     * sound is off.
     */
    boolean anySoundStarted() {
        for (int i = 0; i < canvas.sounds.length; i++) {
            if (canvas.sounds[i].getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void setupTurnsSoundOnAndOff() throws Exception {
        newGame(1);
        // Runs until the egg is in state 5, whose sound (sounds[4]) is checked below once sound is
        // on.
        for (int i = 0; i < 200 && canvas.ball.state != 5; i++) {
            frame();
        }
        assertFalse(anySoundStarted());

        toGameMenu();
        select(canvas.gameMenu, 1);
        assertEquals(canvas.STATE_SETTINGS_MENU, canvas.screenState);
        assertSame(canvas.settingsMenu, next(canvas.gameMenu));
        // Settings item 0 turns sound on and goes back to the game menu; next returns that menu,
        // and its item 0 resumes play.
        select(canvas.settingsMenu, 0);
        assertTrue(canvas.soundEnabled);
        assertEquals(canvas.STATE_GAME_MENU, canvas.screenState);
        select((List) next(canvas.settingsMenu), 0);
        shown(canvas);
        frames(1);
        assertEquals(5, canvas.ball.state);
        // One frame in state 5 with sound on starts the fifth player.
        assertEquals(Player.STARTED, canvas.sounds[4].getState());

        toGameMenu();
        // Game menu 3 leads to the main menu, 2 there opens the same settings list, and its item 1
        // turns sound off and returns to the main menu.
        select(canvas.gameMenu, 3);
        select((List) next(canvas.gameMenu), 2);
        select((List) next(canvas.mainMenu), 1);
        assertFalse(canvas.soundEnabled);
        assertEquals(canvas.STATE_MAIN_MENU, canvas.screenState);
    }

    @Test
    public void helpAndAboutShowTheirTextsAndGoBack() throws Exception {
        toMainMenu();
        select(canvas.mainMenu, 3);
        Displayable help = next(canvas.mainMenu);
        assertSame(canvas.helpForm, help);
        assertEquals(AngelDefenseCanvas.HELP_TEXT, ((StringItem) canvas.helpForm.get(0)).getText());
        // Back from help returns to whichever menu opened it: the main menu here, and the game
        // menu at the end of this test.
        canvas.commandAction(canvas.backCommand, canvas.helpForm);
        assertEquals(canvas.STATE_MAIN_MENU, canvas.screenState);
        // Main menu item 5 opens About, which has its own back command.
        select((List) next(canvas.helpForm), 5);
        Form about = (Form) next(canvas.mainMenu);
        assertSame(canvas.aboutForm, about);
        assertEquals(AngelDefenseCanvas.ABOUT_TEXT, ((StringItem) about.get(0)).getText());
        canvas.commandAction(canvas.aboutBackCommand, about);
        assertEquals(canvas.STATE_MAIN_MENU, canvas.screenState);
        assertSame(canvas.mainMenu, next(about));

        newGame(1);
        toGameMenu();
        select(canvas.gameMenu, 2);
        help = next(canvas.gameMenu);
        assertSame(canvas.helpForm, help);
        canvas.commandAction(canvas.backCommand, canvas.helpForm);
        assertEquals(canvas.STATE_GAME_MENU, canvas.screenState);
    }

    @Test
    public void resumeGameNeedsASavedLevelAboveOne() throws Exception {
        toMainMenu();
        select(canvas.mainMenu, 1);
        // With no saved level above one, Resume Game shows a notice that outlasts ten frames, then
        // falls back to the main menu and leaves level 1 in place.
        assertEquals(canvas.STATE_NO_RECORD, canvas.screenState);
        shown(canvas);
        frames(10);
        assertEquals(canvas.STATE_NO_RECORD, canvas.screenState);
        until(canvas.STATE_MAIN_MENU);
        assertEquals(1, canvas.level);

        newGame(1);
        // Finishing level 1 saves level 2, so Resume Game now goes straight to that level's intro.
        assertTrue(playLevel());
        until(canvas.STATE_PLAYING);
        toGameMenu();
        select(canvas.gameMenu, 3);
        toMainMenu();
        select(canvas.mainMenu, 1);
        assertEquals(canvas.STATE_LEVEL_INTRO, canvas.screenState);
        assertEquals(2, canvas.level);
        shown(canvas);
        until(canvas.STATE_PLAYING);
        frames(1);
        // 102 is the same x that PlayTest's nail test finds for level 2's egg one frame into play.
        assertEquals(102, canvas.ball.x);
    }

    @Test
    public void quitFromTheMainMenuEndsTheMidlet() throws Exception {
        toMainMenu();
        select(canvas.mainMenu, 6);
        // Quit needs time to end the midlet before MIDletBridge is asked; the second quit test
        // waits the same way.
        Thread.sleep(300);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void quitFromTheGameMenuEndsTheMidlet() throws Exception {
        newGame(1);
        toGameMenu();
        select(canvas.gameMenu, 4);
        Thread.sleep(300);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
