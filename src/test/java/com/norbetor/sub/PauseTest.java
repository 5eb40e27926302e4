package com.norbetor.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

/**
 * Pauses a running round with the menu command, which shows the pause menu in state 900. Select
 * resumes the same round with its riders kept. Moving to the item above the first one and
 * selecting it gives up the round for the level select.
 */
public class PauseTest {
    @Test
    public void menuKeyPausesTheRoundWhichResumesOrGivesWayToTheLevelSelect() throws Exception {
        SubGame game = Phone.startAtMenu();
        Phone.startRound();
        // The first FIRE starts the round and the second sets the waiting rider's mode to 1.
        Phone.keys(GameCanvas.KEY_FIRE, GameCanvas.KEY_FIRE);
        int[][][] riders = SubGame.stationRiders;
        Phone.command(game.menuCommand);
        Phone.awaitState(900);
        assertTrue(SubGame.paused);
        assertEquals(0, SubGame.menuCursor);
        // pauseStart holds a positive value while paused, and -1 once play has resumed.
        assertTrue(SubGame.pauseStart > 0L);

        Phone.command(game.selectCommand);
        Phone.awaitState(100);
        // Checking for the identical array shows the round was resumed, not rebuilt.
        assertSame("the same round goes on", riders, SubGame.stationRiders);
        assertEquals(1, SubGame.riderCounts[3]);
        assertEquals(1, SubGame.stationRiders[3][0][2]);
        // The resumed round stays paused until a key, here left, is pressed.
        Phone.keys(GameCanvas.KEY_LEFT);
        assertFalse(SubGame.paused);
        assertEquals(-1L, SubGame.pauseStart);

        Phone.command(game.menuCommand);
        Phone.awaitState(900);
        // Up from item 0 gives -1, the top item, whose select opens the level select (100).
        Phone.keys(GameCanvas.KEY_UP);
        assertEquals(-1, SubGame.menuCursor);
        Phone.command(game.selectCommand);
        assertEquals(100, SubGame.menuCursor);
        assertFalse(SubGame.paused);
    }
}
