/*
 * Starts the game, waits for the splash to pass step 1, taps to skip it, then checks the menu's
 * state, cursor and commands, and that the menu animation keeps changing eyeX.
 */
package com.norbetor.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class StartTest {
    @Test
    public void splashShowsAndATapSkipsItToTheMainMenu() throws Exception {
        SubGame game = Phone.start();
        Phone.await("the splash", () -> GameCanvas.splashStep > 1);
        assertEquals("the splash is still up", 0, game.getState());
        Phone.tap(120, 120);
        Phone.awaitState(900);
        assertEquals(0, SubGame.menuCursor);
        assertTrue(Phone.commands().contains(game.selectCommand));
        assertTrue(Phone.commands().contains(game.exitCommand));
        // the menu loop goes on drawing: a lost wake-up in repaintAndWait would stop it
        for (int frame = 0; frame < 5; frame++) {
            // Each pass waits for eyeX to differ from its value at the start of that pass.
            int step = SubGame.eyeX;
            Phone.await("the menu animation", () -> SubGame.eyeX != step);
        }
    }
}
