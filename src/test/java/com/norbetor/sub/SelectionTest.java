/*
 * Drives the game from the main menu into a state where riders are placed, then checks that each
 * arrow key and each side tap moves the selection to a new holder or slot that still holds riders.
 */
package com.norbetor.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class SelectionTest {
    @Test
    public void arrowsAndSideTapsMoveTheSelection() throws Exception {
        SubGame game = Phone.startAtMenu();
        SubGame.highestLevel = 1;
        Phone.command(game.selectCommand);
        Phone.keys(GameCanvas.KEY_LEFT);
        Phone.command(game.selectCommand);
        Phone.awaitState(100);
        assertEquals(2, SubGame.riderTotal);
        Phone.keys(GameCanvas.KEY_DOWN);
        int[] moves = {GameCanvas.KEY_LEFT, GameCanvas.KEY_RIGHT, 30, 200};
        for (int move : moves) {
            int holder = SubGame.selectedHolder;
            int slot = SubGame.selectedSlot;
            // Positive entries are tap x positions at height 100; any other entry is sent as a key
            // code.
            if (move > 0) {
                Phone.tap(move, 100);
            } else {
                Phone.keys(move);
            }
            assertTrue(holder != SubGame.selectedHolder || slot != SubGame.selectedSlot);
            assertNotEquals(0, SubGame.riderCounts[SubGame.selectedHolder]);
        }
    }
}
