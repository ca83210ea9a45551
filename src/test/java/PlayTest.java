/*
 * Plays levels frame by frame through the harness and checks the egg's state numbers, its
 * position, lives, score and timer as the game moves them. untilBall waits on the egg's state the
 * way until waits on the screen state. solve holds the moves for the levels that need the fairy:
 * it moves her with the arrow keys, picks a form with transform and uses it with key 5.
 * everyLevelCanBeFinished chains solve and playLevel over levels 1 to 20, so a change to any level
 * or form rule that blocks the exit fails there.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends GameHarness {
    /** Frames until the egg is in the state; fails after a bound. */
    void untilBall(int state) {
        // The 500-frame bound keeps a state that never comes from hanging the test; the assert
        // below then reports it.
        for (int i = 0; i < 500 && canvas.ball.state != state; i++) {
            frame();
        }
        assertEquals(state, canvas.ball.state);
    }

    @Test
    public void levelOneWaitWalkTurnVineFallAppleExit() throws Exception {
        newGame(1);
        assertEquals(8, canvas.levelMap.length);
        // Play begins with the egg in state 12. The asserts expect x 80 after twenty frames and x
        // 70 five frames after it starts walking in state 0.
        assertEquals(12, canvas.ball.state);
        frames(20);
        assertEquals(80, canvas.ball.x);
        untilBall(0);
        frames(5);
        assertEquals(70, canvas.ball.x);
        untilBall(1);
        // State 1 starts at x 30 with the score already at 50.
        assertEquals(30, canvas.ball.x);
        assertEquals(50, canvas.score);
        untilBall(2);
        int y = canvas.ball.y;
        untilBall(1);
        // Between state 2 and the next state 1 the egg rises more than 48 pixels.
        assertTrue(canvas.ball.y < y - 48);
        untilBall(0);
        untilBall(4);
        untilBall(5);
        untilBall(0);
        assertTrue(canvas.ball.y > 48);
        // Reaching the exit moves to level 2's intro with the score kept; the bound stops a level
        // that never ends.
        for (int i = 0; i < 100 && canvas.screenState == canvas.STATE_PLAYING; i++) {
            frame();
        }
        assertEquals(canvas.STATE_LEVEL_INTRO, canvas.screenState);
        assertEquals(2, canvas.level);
        assertEquals(50, canvas.score);
        until(canvas.STATE_PLAYING);
    }

    @Test
    public void fairyMovesNudgesAndTakesForms() throws Exception {
        newGame(1);
        int x = canvas.fairy.x, y = canvas.fairy.y;
        press(RIGHT);
        // Arrow keys and digit keys move the fairy alike: two steps right and one down give +16
        // and +8, so each step is 8 pixels; the four steps back restore the start.
        press(canvas.KEY_DIGIT_6);
        press(DOWN);
        assertEquals(x + 16, canvas.fairy.x);
        assertEquals(y + 8, canvas.fairy.y);
        press(LEFT);
        press(canvas.KEY_DIGIT_4);
        press(UP);
        press(canvas.KEY_DIGIT_2);
        press(canvas.KEY_DIGIT_8);
        assertEquals(x, canvas.fairy.x);
        assertEquals(y, canvas.fairy.y);
        press(DOWN);
        untilBall(0);
        // Waits until the egg is no more than 27 pixels right of the fairy, where 5 nudges it into
        // state 1.
        for (int i = 0; i < 100 && canvas.ball.x > canvas.fairy.x + 27; i++) {
            frame();
        }
        press(KEY_5);
        assertEquals(1, canvas.ball.state);

        press(KEY_1);
        assertEquals(canvas.STATE_TRANSFORM_MENU, canvas.screenState);
        // One right and two left land on item 6, so the seven-item strip wraps around; 1 then
        // closes it with form 0 kept.
        press(RIGHT);
        press(LEFT, 2);
        assertEquals(6, canvas.selectedMenuItem);
        press(KEY_1);
        assertEquals(canvas.STATE_PLAYING, canvas.screenState);
        assertEquals(0, canvas.fairy.form);

        // The sparkle catches up with the egg and takes it up.
        transform(4);
        // Strip item 4 gives form 5. Pushing right until the egg is in state 8 leaves the fairy in
        // form 8, after which the egg rises.
        assertEquals(5, canvas.fairy.form);
        for (int i = 0; i < 50 && canvas.ball.state != 8; i++) {
            press(RIGHT);
        }
        assertEquals(8, canvas.fairy.form);
        y = canvas.ball.y;
        frames(10);
        assertTrue(canvas.ball.y < y);
        press(KEY_1);
        // Key 1 returns the fairy to form 0 and leaves the egg in state 5.
        assertEquals(0, canvas.fairy.form);
        assertEquals(5, canvas.ball.state);
    }

    @Test
    public void nailAndEnemyTakeLivesUntilGameOver() throws Exception {
        newGame(2);
        // On level 2 the egg dies on the nail (state 6, alive false) and comes back in state 12
        // with one life fewer, at x 102.
        untilBall(6);
        frames(1);
        assertFalse(canvas.ball.alive);
        untilBall(12);
        frames(1);
        assertEquals(2, canvas.ball.lives);
        assertTrue(canvas.ball.alive);
        assertEquals(102, canvas.ball.x);

        // With the main menu state set, newGame's until passes at once, so a new game starts
        // without waiting for level 2 to end.
        canvas.screenState = canvas.STATE_MAIN_MENU;
        newGame(4);
        // On level 4 each of the three lives is lost while exactly one enemy is present; after the
        // last one the egg stays in state 6 until game over, and one frame later the main menu
        // follows.
        for (int life = 3; life > 0; life--) {
            assertEquals(life, canvas.ball.lives);
            untilBall(6);
            assertEquals(1, canvas.enemies.size());
            untilBall(life > 1 ? 12 : 6);
        }
        until(canvas.STATE_GAME_OVER);
        assertEquals(0, canvas.ball.lives);
        frames(1);
        assertEquals(canvas.STATE_MAIN_MENU, canvas.screenState);
    }

    @Test
    public void timeUpThenMainMenuOrGameOver() throws Exception {
        newGame(3);
        frames(60);
        // Level 3's timer shows 23 after sixty frames. TIME_UP outlasts thirty more frames, and
        // the next frame leaves it.
        assertEquals(23, canvas.levelTimeLeft);
        until(canvas.STATE_TIME_UP);
        assertEquals(0, canvas.levelTimeLeft);
        frames(30);
        assertEquals(canvas.STATE_TIME_UP, canvas.screenState);
        frames(1);
        assertEquals(canvas.STATE_MAIN_MENU, canvas.screenState);

        newGame(3);
        // A score of 100 sends the same timeout to the rank name form instead of the main menu.
        canvas.score = 100;
        until(canvas.STATE_TIME_UP);
        frames(30);
        assertEquals(canvas.STATE_TIME_UP, canvas.screenState);
        until(canvas.STATE_RANK_NAME);
    }

    /**
     * Moves for levels 2 to 6; the other levels are finished by playLevel with no input.
     */
    void solve(int level) {
        if (level == 2) {
            // The plank on the nail carries the egg over it; 1 sets it down past the nail.
            press(LEFT, 7);
            press(DOWN, 2);
            transform(0);
            assertEquals(1, canvas.fairy.form);
            untilBall(9);
            // Holding LEFT over frames while the egg rides the plank in state 9 carries it left
            // until x 30.
            canvas.keyPressed(LEFT);
            for (int i = 0; i < 100 && canvas.ball.x > 30; i++) {
                frame();
            }
            canvas.keyReleased(LEFT);
            press(KEY_1);
            assertEquals(5, canvas.ball.state);
        } else if (level == 3) {
            // The cannon on the bomb launches the egg onto the ledge.
            transform(2);
            assertEquals(3, canvas.fairy.form);
            untilBall(3);
        } else if (level == 4 || level == 5) {
            // The broom sweeps the urchin away, the flyswatter the bee.
            press(UP);
            transform(level == 4 ? 1 : 5);
            Enemy enemy = (Enemy) canvas.enemies.elementAt(0);
            // Steps toward the enemy until the form's striking area, set by these offsets from the
            // fairy, meets it, then strikes with 5; the 200-step bound keeps a miss from hanging.
            for (int i = 0; i < 200 && !enemy.hit; i++) {
                if (level == 4 ? enemy.intersects(canvas.fairy.x - 15, canvas.fairy.y + 24, 16, 13)
                        : enemy.intersects(canvas.fairy.x, canvas.fairy.y + 20, 20, 20)) {
                    press(KEY_5);
                } else {
                    press(canvas.fairy.x > enemy.x + 8 ? LEFT : RIGHT);
                }
            }
            assertTrue(enemy.hit);
            frames(10);
            assertEquals(0, canvas.enemies.size());
        } else if (level == 6) {
            // The sinker breaks the scrap (3 and 8 become 5); the cloud in the hole carries the egg.
            press(LEFT);
            press(UP, 6);
            transform(3);
            press(KEY_5);
            // The sinker's strike sets map cells [3][3] and [3][4] to 5.
            assertEquals(5, canvas.levelMap[3][3]);
            assertEquals(5, canvas.levelMap[3][4]);
            press(KEY_1);
            press(DOWN);
            transform(6);
            assertEquals(7, canvas.fairy.form);
            untilBall(9);
            canvas.keyPressed(LEFT);
            // Holding LEFT moves the cloud with the egg until the egg leaves state 9, which must
            // be for state 11.
            for (int i = 0; i < 100 && canvas.ball.state == 9; i++) {
                frame();
            }
            canvas.keyReleased(LEFT);
            assertEquals(11, canvas.ball.state);
        }
    }

    @Test
    public void everyLevelCanBeFinished() throws Exception {
        newGame(1);
        for (int level = 1; level <= 20; level++) {
            assertEquals(level, canvas.level);
            solve(level);
            assertTrue("level " + level, playLevel());
            if (level < 20) {
                until(canvas.STATE_PLAYING);
            }
        }
        // The score qualifies for the table, so its name form comes before the clear logo.
        until(canvas.STATE_RANK_NAME);
    }

    @Test
    public void gameClearAfterLevelTwenty() throws Exception {
        newGame(20);
        assertTrue(playLevel());
        // After level 20 the clear screen loads the logo and frees it on the way to the main menu,
        // while the saved level stays 20.
        until(canvas.STATE_GAME_CLEAR);
        frames(1);
        assertNotNull(canvas.imageLogo);
        until(canvas.STATE_MAIN_MENU);
        assertNull(canvas.imageLogo);
        canvas.loadProgress();
        assertEquals(20, canvas.level);
    }
}
