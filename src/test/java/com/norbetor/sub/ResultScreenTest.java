/*
 * Loses a round twice and leaves its result screen once by each command. Select goes to the level
 * select and the menu command goes to the main menu. Either way the clock text, the
 * elapsed-seconds marker and the minutes offset are reset. The last part checks that a new round's
 * first tick shows 00:00 rather than carrying the earlier minute over.
 */
package com.norbetor.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class ResultScreenTest {
    /**
     * Pushes the clock past a minute, pauses and resumes through the host, then marks a rider lost
     * so the round ends with resultState 1.
     */
    private static void loseTheRound() throws Exception {
        Phone.keys(GameCanvas.KEY_FIRE);
        SubGame.startTime -= 65000L;
        // Waiting for "01:" ensures a full minute has been counted before the pause.
        Phone.await("the clock", () -> SubGame.clockText.startsWith("01:"));
        // a host pause leaves the clock in the offsets
        Phone.park();
        Phone.unpark();
        // The minute counted before the pause now sits in minutesOffset.
        assertEquals(1L, SubGame.minutesOffset);
        SubGame.lost = 1;
        Phone.awaitState(900);
        assertTrue(SubGame.showResult);
        assertEquals(1, SubGame.resultState);
    }

    @Test
    public void selectGoesToTheLevelSelectAndMenuToTheMainMenuBothResettingTheClock() throws Exception {
        SubGame game = Phone.startAtMenu();
        Phone.startRound();
        loseTheRound();
        Phone.command(game.selectCommand);
        assertFalse(SubGame.showResult);
        assertEquals(100, SubGame.menuCursor);
        assertEquals("00:00", SubGame.clockText);
        // -1 in elapsedSeconds is the reset marker that makes the next tick clear the offsets.
        assertEquals(-1L, SubGame.elapsedSeconds);
        assertEquals(0L, SubGame.minutesOffset);

        Phone.command(game.selectCommand);
        Phone.awaitState(100);
        loseTheRound();
        Phone.command(game.menuCommand);
        assertFalse(SubGame.showResult);
        assertEquals(0, SubGame.menuCursor);
        assertEquals("00:00", SubGame.clockText);
        // The main menu offers the exit command, which shows it is the main menu and not the pause
        // menu.
        assertTrue(Phone.commands().contains(game.exitCommand));
        Phone.command(game.selectCommand);
        Phone.command(game.selectCommand);
        Phone.awaitState(100);
        Phone.keys(GameCanvas.KEY_FIRE);
        // elapsedSeconds turns 0 on the first tick of the new round, and the clock must not show
        // the old minute then.
        Phone.await("a tick", () -> SubGame.elapsedSeconds == 0L);
        assertEquals("00:00", SubGame.clockText);
    }
}
